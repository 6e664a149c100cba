/*
 * Sends ApiManager requests to the local BackendServer and checks which listener callbacks fire.
 * The listener built by manager() records each callback name in calls, in order, and keeps the
 * last JSON answer or failure in answer. Because answers arrive asynchronously, tests poll with
 * TestEnv.waitFor. Invalid-token events also arrive on the default EventBus, which this instance
 * subscribes to between setUp and tearDown. TestEnv.fresh() runs first, before the activity is
 * built.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.API.ApiManager;
import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.CallAPI.StatLog;
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** ApiManager's answer dispatch, its encrypted post, and StatLog, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private BaseOnActivity activity;
    /**
     * Callback names in firing order; a test clears it before reusing a manager so earlier calls
     * do not match.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The JSON passed to onSuccess(JSONObject) or onFail; a test sets it back to null before a
     * second request and waits for it to become non-null again.
     */
    private JSONObject answer;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestEnv.fresh();
        activity = Robolectric.buildActivity(BaseOnActivity.class).setup().get();
        // Registering lets onEvent receive InvalidTokenModel posts; tearDown unregisters so the
        // bus keeps no reference to this instance across tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(GetProfileInfoEvent.InvalidTokenModel event) {
        events.add(event);
    }

    private ApiManager manager() {
        return new ApiManager(activity, new ApiManager.ApiManagerListener() {
            @Override public void onInvalidToken() { calls.add("invalidToken"); }
            @Override public void onDisconnect() { calls.add("disconnect"); }
            @Override public void onSuccess(String strData) { calls.add("successText"); }
            @Override public void onSuccess(JSONObject jResponse) { calls.add("success"); answer = jResponse; }
            @Override public void onUpdateView(JSONObject jResponse) { calls.add("updateView"); }
            @Override public void onFail(JSONObject er) { calls.add("fail"); answer = er; }
        });
    }

    /**
     * Builds a form request from alternating key/value arguments, e.g. ("token", "x") gives the
     * map {token=x}; an odd count throws ArrayIndexOutOfBoundsException on the last key. The
     * progress dialog is off for these requests.
     */
    private ApiManager.ApiMangerParams form(String path, String... keyValues) {
        ApiManager.ApiMangerParams params = new ApiManager.ApiMangerParams();
        params.url = BackendServer.baseUrl() + path;
        params.isShowDialog = false;
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        params.mHMRequest = map;
        return params;
    }

    @Test
    public void completeAndErrorAnswersReachOnSuccess() throws Exception {
        ApiManager api = manager();
        api.doPostSOAP(form("/api/getInfo", "token", "seed-token-somchai"));
        TestEnv.waitFor(() -> answer != null);
        assertEquals("complete", answer.getString("result"));
        assertEquals("somchai@example.com", answer.getString("email"));

        answer = null;
        calls.clear();
        // the same manager sends the next request too
        api.doPostSOAP(form("/api/login", "email", "somchai@example.com", "password", "wrong"));
        TestEnv.waitFor(() -> answer != null);
        assertEquals("error", answer.getString("result"));
        // An error result still goes through onSuccess, first as text and then parsed as JSON;
        // onFail is not called.
        assertEquals(List.of("successText", "success"), calls);
    }

    @Test
    public void invalidTokenLogsOutInsteadOfAnswering() throws Exception {
        manager().doPostSOAP(form("/api/getInfo", "token", "unknown-token"));
        TestEnv.waitFor(() -> calls.contains("invalidToken"));
        // An unknown token produces onInvalidToken alone, with no success or fail callback, plus
        // exactly one event on the bus.
        assertEquals(List.of("invalidToken"), calls);
        assertEquals(1, events.size());
    }

    @Test
    public void failedConnectionReportsFail() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiManager.ApiMangerParams params = form("/api/getInfo", "token", "x");
        params.url = "http://127.0.0.1:" + port + "/api/getInfo";
        manager().doPostSOAP(params);
        TestEnv.waitFor(() -> calls.contains("fail"));
        // The failure JSON carries the exception text under the key ex.
        assertTrue(answer.getString("ex").contains("ConnectException"));

        // a GET (no body) that fails is reported too
        calls.clear();
        params.mHMRequest = null;
        manager().doPostSOAP(params);
        TestEnv.waitFor(() -> calls.contains("fail"));
    }

    @Test
    public void encryptedPostIsReadByTheServer() throws Exception {
        ApiManager.ApiMangerParams params = new ApiManager.ApiMangerParams();
        params.url = BackendServer.baseUrl() + "/api/registerEnc";
        params.isShowDialog = false;
        // Starts from the activity's base request JSON and adds the registration fields;
        // doPostDataRaw sends jRequest rather than a form map.
        JSONObject request = activity.getRequestJson();
        request.put("email", "new.user@example.com").put("password", "pass1234").put("confirmpassword", "pass1234")
                .put("firstname", "New").put("lastname", "User").put("mobile", "0899990001")
                .put("gender", "m").put("bhd", "1990-01-01").put("province", "เชียงใหม่");
        params.jRequest = request;
        manager().doPostDataRaw(params);
        TestEnv.waitFor(() -> answer != null);
        // The whole answer is the failure message, so a refused registration prints the server's
        // reason.
        assertEquals(answer.toString(), "complete", answer.getString("result"));
        assertNotNull(BackendServer.profileOf("new.user@example.com"));
    }

    @Test
    public void statLogPostsItsForm() throws Exception {
        // URL_STAT is static, so pointing it at the local server affects every StatLog in this JVM
        // until it is changed.
        ApiHelper.URL_STAT = BackendServer.baseUrl() + "/api/stat";
        new StatLog(activity, "home_th");
        // Constructing StatLog is enough to send the post; the test waits until the server has
        // logged it, then reads the first entry.
        TestEnv.waitFor(() -> !BackendServer.statLog().isEmpty());
        Map<String, String> stat = BackendServer.statLog().get(0);
        assertEquals("oishipromo", stat.get("stat"));
        assertEquals("android", stat.get("param1"));
        assertEquals("home_th", stat.get("param2"));
    }
}
