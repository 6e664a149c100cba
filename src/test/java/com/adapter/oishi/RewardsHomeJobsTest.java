package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.Activity.SplashScreenActivity;
import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.Adapter.ListRedeemAdapter;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.Fragment.RedeemFragment;
import com.adapter.oishi.Model.GetInfoModel;
import com.adapter.oishi.Model.RedeemModel;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import digital.adapter.oishi.Activity.R;

/** The rewards home from the launcher: config, list, pull to refresh, invalid token. */
@RunWith(RobolectricTestRunner.class)
public class RewardsHomeJobsTest {
    private static final String SOMCHAI = "somchai@example.com";

    private ActivityController<TabActivity> controller;
    private TabActivity tab;

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 1: the launcher loads the config, keeps the device id and address tree, opens the rewards home. */
    @Test
    public void launcherOpensTheRewardsHome() throws Exception {
        launch();
        assertTrue(ApiHelper.URL_REWARD_LIST.startsWith(BackendServer.baseUrl()));
        assertTrue(SharePreferenceManager.getData("device_id").length() > 0);
        assertTrue(SharePreferenceManager.getData("jResponse").contains("provincelist"));
        assertTrue(((List<?>) Hawk.get("lstProvince")).size() > 10);
        assertTrue(content() instanceof RedeemFragment);
        assertEquals("แฟลชดีล ชาเขียว 1 แพ็ค", text(row("F001"), R.id.tvNameProduct));
        assertEquals(SharePreferenceManager.getData("device_id"), last("/api/rewardList").get("deviceid"));
    }

    /** Job 4: flash deals inside their window, rewards and banners; pull to refresh reloads, logged out and in. */
    @Test
    public void homeListsDealsRewardsBannersAndRefreshes() throws Exception {
        launch();
        assertEquals("[F001, F002, R001, R002, R003, R005]", ids().toString());
        assertEquals(4, pager().getAdapter().getCount() - 2);
        int loads = count("/api/rewardList");
        pullToRefresh();
        TestEnv.waitFor(() -> count("/api/rewardList") == loads + 1 && adapter() != null);
        assertEquals(6, ids().size());

        loginAs(SOMCHAI, "seed-token-somchai");
        pullToRefresh();
        TestEnv.waitFor(() -> count("/api/rewardList") == loads + 2 && adapter() != null);
        assertEquals("seed-token-somchai", last("/api/rewardList").get("token"));
        assertTrue(item("R005").is_limit_redeem());
    }

    /** Job 11: an invalid_token answer logs the user out and the list reloads without a token. */
    @Test
    public void invalidTokenLogsOutAndReloads() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        assertTrue(tabText().contains("1,500") || tabText().contains("1500"));
        BackendServer.revokeTokens(SOMCHAI);
        int loads = count("/api/rewardList");
        pullToRefresh();
        TestEnv.waitFor(() -> Hawk.get("GetInfoModel") == null && count("/api/rewardList") > loads && adapter() != null);
        assertEquals("", last("/api/rewardList").get("token"));
        assertEquals(tab.getString(R.string.tab_profile), tabText());
    }

    // ------------------------------------------------------------------ helpers

    private void launch() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(TabActivity.class.getName(), next[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(TabActivity.class, next[0]).setup().visible();
        tab = controller.get();
        TestEnv.waitFor(() -> adapter() != null);
        settle();
    }

    private void loginAs(String email, String token) throws Exception {
        JSONObject profile = BackendServer.profileOf(email).put("token", token);
        Hawk.put("GetInfoModel", new Gson().fromJson(profile.toString(), GetInfoModel.class));
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private Fragment content() {
        return tab.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private RecyclerView list() {
        Fragment f = content();
        return f instanceof RedeemFragment && f.getView() != null ? f.getView().findViewById(R.id.recyclerView) : null;
    }

    private ListRedeemAdapter adapter() {
        RecyclerView rv = list();
        return rv == null ? null : (ListRedeemAdapter) rv.getAdapter();
    }

    private List<String> ids() {
        List<String> out = new ArrayList<>();
        for (RedeemModel m : adapter().getItem()) out.add(m.getItemId());
        return out;
    }

    private RedeemModel item(String id) {
        for (RedeemModel m : adapter().getItem()) if (m.getItemId().equals(id)) return m;
        return null;
    }

    private View row(String id) {
        int p = ids().indexOf(id) + 1;
        assertTrue(id, p > 0);
        list().scrollToPosition(p);
        settle();
        RecyclerView.ViewHolder vh = list().findViewHolderForAdapterPosition(p);
        assertNotNull(id, vh);
        return vh.itemView;
    }

    private com.asksira.loopingviewpager.LoopingViewPager pager() {
        list().scrollToPosition(0);
        settle();
        return list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.loopingPager);
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout srl = content().getView().findViewById(R.id.swipeRefreshLayout);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        settle();
    }

    private String tabText() {
        return ((TextView) tab.findViewById(R.id.tabProfile)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int count(String path) {
        int n = 0;
        for (Map<String, String> r : BackendServer.requestLog()) if (path.equals(r.get("path"))) n++;
        return n;
    }

    private static Map<String, String> last(String path) {
        Map<String, String> found = null;
        for (Map<String, String> r : BackendServer.requestLog()) if (path.equals(r.get("path"))) found = r;
        return found;
    }
}
