/*
 * Checks that FirebaseRealTimeHelper copies config values from the realtime database under
 * Loyalty2020 into ApiHelper's static fields and keeps the mode value live. initial() reports
 * through a listener whose onSuccess sets the loaded flag the test waits on. trackMode() makes
 * later writes to the mode value update ApiHelper.mode and post a ChangeModeEvent, which this
 * object receives while registered.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.EventBusModel.ChangeModeEvent;
import com.adapter.oishi.Helper.FirebaseRealTimeHelper;
import com.adapter.oishi.InterfaceListener.Listener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** FirebaseRealTimeHelper fills ApiHelper from the realtime database and follows its changes. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeConfigTest {

    /**
     * Modes delivered by ChangeModeEvent while this object is registered on the default EventBus.
     */
    private final List<String> modes = new ArrayList<>();
    private boolean loaded;

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    @Subscribe
    public void onEvent(ChangeModeEvent event) {
        modes.add(event.mode);
    }

    @Test
    public void initialFillsApiHelperFromTheConfig() throws Exception {
        FirebaseRealTimeHelper.getInstance().initial(new Listener.GetURLFormFirebaseListener() {
            @Override public void onSuccess(DataSnapshot dataSnapshot) { loaded = true; }
            @Override public void onCodeFail(String result) {}
        });
        TestEnv.waitFor(() -> loaded);
        assertEquals(BackendServer.baseUrl() + "/api/login", ApiHelper.URL_LOGIN);
        assertEquals(BackendServer.baseUrl() + "/api/updateLang", ApiHelper.URL_UPDATE_PROFILE_LANG);
        assertEquals(5, ApiHelper.maxRegister);
        assertTrue(ApiHelper.webview_condition.startsWith(BackendServer.baseUrl()));
    }

    @Test
    public void emptyActiveAndRemainItemCountAsZero() throws Exception {
        // Empty strings are written first and both fields are preset to 1, so the zeros asserted
        // below can only come from initial() treating an empty value as 0.
        FirebaseDatabase.getInstance().getReference("Loyalty2020/active/value").setValue("");
        FirebaseDatabase.getInstance().getReference("Loyalty2020/remain_item/value").setValue("");
        ApiHelper.active = 1;
        ApiHelper.remain_item = 1;
        // Reuses the first test's flow, which waits on loaded and re-checks the URLs and limits
        // before the zeros are asserted.
        initialFillsApiHelperFromTheConfig();
        assertEquals(0, ApiHelper.active);
        assertEquals(0, ApiHelper.remain_item);
    }

    @Test
    public void aModeChangeReachesApiHelperAndSubscribers() throws Exception {
        EventBus.getDefault().register(this);
        try {
            // Tracking starts before the write, so the new value arrives as a change that must
            // reach both ApiHelper.mode and the subscriber.
            FirebaseRealTimeHelper.getInstance().trackMode();
            FirebaseDatabase.getInstance().getReference("Loyalty2020/mode/value").setValue("night");
            TestEnv.waitFor(() -> modes.contains("night"));
            assertEquals("night", ApiHelper.mode);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
