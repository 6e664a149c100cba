package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.Adapter.ListRedeemAdapter;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.Fragment.FriendGetFriedndFragment;
import com.adapter.oishi.Fragment.PrizesFragment;
import com.adapter.oishi.Fragment.RedeemFragment;
import com.adapter.oishi.Fragment.dlgLoginFragment;
import com.adapter.oishi.Fragment.dlgRegisterFragment;
import com.adapter.oishi.Model.GetInfoModel;
import com.adapter.oishi.Model.LanguageModel;
import com.adapter.oishi.Model.RedeemModel;
import com.adapter.oishi.WonderUtil.WonderWebView;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import digital.adapter.oishi.Activity.R;

/**
 * The rewards home from the launcher: config (jobs 1, 2), language (3), the list and pull to refresh
 * (4), banners (5), redeeming (6), web pages (7) and the invalid-token logout (11).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsHomeJobsTest {
    private static final String SOMCHAI = "somchai@example.com";

    private ActivityController<TabActivity> controller;
    private TabActivity tab;

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    // ------------------------------------------------------------------ job 1: launcher

    /** Job 1: the launcher loads the config, keeps the device id and address tree, opens the rewards home. */
    @Test
    public void launcherOpensTheRewardsHome() throws Exception {
        launch();
        assertTrue(ApiHelper.URL_REWARD_LIST.startsWith(BackendServer.baseUrl()));
        assertTrue(SharePreferenceManager.getData("jResponse").contains("provincelist"));
        assertFalse(((List<?>) Hawk.get("lstProvince")).isEmpty());
        assertFalse(((List<?>) Hawk.get("lstPostCode")).isEmpty());
        assertTrue(content() instanceof RedeemFragment);
        assertEquals("แฟลชดีล ชาเขียว 1 แพ็ค", text(row("F001"), R.id.tvNameProduct));
        String deviceId = SharePreferenceManager.getData("device_id");
        assertEquals(deviceId, last("/api/rewardList").get("deviceid"));
        assertFalse(deviceId.isEmpty());
    }

    /** The device id is made once: a second launch keeps it. */
    @Test
    public void aSecondLaunchKeepsTheDeviceId() throws Exception {
        SharePreferenceManager.save("device_id", "device-kept");
        launch();
        assertEquals("device-kept", SharePreferenceManager.getData("device_id"));
        assertEquals("device-kept", last("/api/flashDealList").get("deviceid"));
    }

    // ------------------------------------------------------------------ job 2: live config

    /** Job 2: remain_item changed in the database reaches ApiHelper and the list rows that follow it. */
    @Test
    public void remainItemChangeReachesTheList() throws Exception {
        launch();
        assertEquals(View.INVISIBLE, row("F001").findViewById(R.id.tvRemainProduct).getVisibility()); // 18 left > 10
        FirebaseDatabase.getInstance().getReference("Loyalty2020/remain_item/value").setValue("20");
        TestEnv.waitFor(() -> ApiHelper.remain_item == 20);
        reload(this::pullToRefresh);
        assertEquals(View.VISIBLE, row("F001").findViewById(R.id.tvRemainProduct).getVisibility());
        assertEquals("18", text(row("F001"), R.id.tvRemainProduct).replaceAll("\\D", ""));
    }

    /** max_register and isAuctionFirst: the register dialog and the prizes tab follow the new values. */
    @Test
    public void maxRegisterAndAuctionOrderFollowTheDatabase() throws Exception {
        launch();
        FirebaseDatabase.getInstance().getReference("Loyalty2020/max_register/value").setValue("0");
        TestEnv.waitFor(() -> ApiHelper.maxRegister == 0);
        tap(bannerButton());
        Fragment register = dialog("fragmentDialog");
        assertTrue(register instanceof dlgRegisterFragment);
        assertEquals(View.VISIBLE, register.getView().findViewById(R.id.layout_register_limitation).getVisibility());

        tab.findViewById(R.id.tabPrizes).performClick();
        settle();
        TestEnv.waitFor(() -> prizes() != null && prizes().getAdapter() != null && prizes().getAdapter().getItemCount() > 3);
        assertEquals("VHPrize", prizeRowType(1));
        FirebaseDatabase.getInstance().getReference("Loyalty2020/isAuctionFirst/value").setValue("true");
        TestEnv.waitFor(() -> ApiHelper.isAuctionFirst);
        assertEquals("VHAuction", prizeRowType(1));
        FirebaseDatabase.getInstance().getReference("Loyalty2020/isAuctionFirst/value").setValue("");
        TestEnv.waitFor(() -> !ApiHelper.isAuctionFirst);
        assertEquals("VHPrize", prizeRowType(1));
    }

    // ------------------------------------------------------------------ job 3: language

    /** Job 3: Thai / English from the settings dialog: sent to the backend, strings and LanguageModel follow. */
    @Test
    public void languageSwitchIsSentAndApplied() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        chooseLanguage(R.id.btnThai);
        assertEquals("th", last("/api/updateLang").get("lang"));
        assertEquals("th", ((LanguageModel) Hawk.get("LanguageModel")).getLanguage());
        assertTrue(tabText().startsWith("โปรไฟล์"));

        chooseLanguage(R.id.btnEng);
        assertEquals("en", BackendServer.profileOf(SOMCHAI).getString("lang"));
        assertEquals("en", ((LanguageModel) Hawk.get("LanguageModel")).getLanguage());
        assertTrue(tabText().startsWith("Profile"));
        TestEnv.waitFor(() -> adapter() != null);
        assertEquals("en", last("/api/rewardList").get("lang"));
        // The restored rewards home still acts on its taps.
        tap(bannerButton());
        assertTrue(content() instanceof FriendGetFriedndFragment);
    }

    /** A refused update (the session ended) changes nothing: no stored language, same strings, dialog open. */
    @Test
    public void aRefusedLanguageUpdateKeepsTheLanguage() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        BackendServer.revokeTokens(SOMCHAI);
        menu(R.id.menuLanguage);
        int sent = count("/api/updateLang");
        tap(dialog("setting").getView().findViewById(R.id.btnThai));
        TestEnv.waitFor(() -> count("/api/updateLang") > sent && Hawk.get("GetInfoModel") == null);
        settle();
        assertNull(Hawk.get("LanguageModel"));
        assertSame(tab, controller.get());
        assertNotNull(dialog("setting"));
        assertEquals("Profile", tab.getString(R.string.tab_profile));
    }

    // ------------------------------------------------------------------ job 4: rewards home

    /** Job 4: flash deals inside their window, rewards and banners; pull to refresh reloads, logged out and in. */
    @Test
    public void homeListsDealsRewardsBannersAndRefreshes() throws Exception {
        launch();
        assertEquals("[F001, F002, R001, R002, R003, R005]", ids().toString()); // F003 not yet in its window
        assertEquals(4, pager().getIndicatorCount());
        assertEquals("50", text(row("F001"), R.id.tvPointSmall));
        int loads = count("/api/rewardList");
        reload(this::pullToRefresh);
        assertEquals(loads + 1, count("/api/rewardList"));

        loginAs(SOMCHAI, "seed-token-somchai");
        reload(this::pullToRefresh);
        assertEquals("seed-token-somchai", last("/api/rewardList").get("token"));
        assertTrue(item("R005").is_limit_redeem());
    }

    /** A failed banner list still shows the rewards, without banners. */
    @Test
    public void aFailedBannerListStillShowsTheRewards() throws Exception {
        FirebaseDatabase.getInstance().getReference("Loyalty2020/api_getBanner/value").setValue(none());
        launch();
        assertEquals("[F001, F002, R001, R002, R003, R005]", ids().toString());
    }

    /** A failed flash deal list, or reward list, on a pull to refresh: the spinner it showed goes. */
    @Test
    public void aFailedDealListHidesTheSpinner() throws Exception {
        launch();
        ApiHelper.URL_FLASH_DEAL_ITEM_LIST = none();
        failedReloadHidesTheSpinner();
    }

    @Test
    public void aFailedRewardListHidesTheSpinner() throws Exception {
        launch();
        ApiHelper.URL_REWARD_LIST = none();
        failedReloadHidesTheSpinner();
    }

    /** A path the backend does not serve. */
    private static String none() {
        return BackendServer.baseUrl() + "/api/none";
    }

    private void failedReloadHidesTheSpinner() throws Exception {
        pullToRefresh();
        View spinner = content().getView().findViewById(R.id.loading);
        TestEnv.waitFor(() -> {
            settle();
            return count("/api/none") > 0 && spinner.getVisibility() == View.GONE;
        });
    }

    /** Rows: a sold-out reward says so; a flash deal not yet open counts down instead of its stock. */
    @Test
    public void rowsShowSoldOutAndOpeningDeals() throws Exception {
        launch();
        View soldOut = row("R002");
        assertEquals(tab.getString(R.string.redeem_sold_out_item), text(soldOut, R.id.tvRemainProduct));
        assertEquals(View.INVISIBLE, soldOut.findViewById(R.id.tvAmountProduct).getVisibility());
        View opening = row("F002");
        assertEquals(View.VISIBLE, opening.findViewById(R.id.ivBadgeFlashDeal).getVisibility());
        assertEquals(View.VISIBLE, opening.findViewById(R.id.tvRemainDateTime).getVisibility());
        assertEquals(View.INVISIBLE, opening.findViewById(R.id.tvAmountProduct).getVisibility());
        View open = row("F001");
        assertEquals(View.GONE, open.findViewById(R.id.tvRemainDateTime).getVisibility());
        assertEquals(View.VISIBLE, open.findViewById(R.id.tvAmountProduct).getVisibility());
    }

    // ------------------------------------------------------------------ job 5: banners

    /** Job 5: the first banner (page reward R001) opens that reward. */
    @Test
    public void bannerTapOpensItsReward() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        tap(bannerPage("ชาเขียวฟรี"));
        TestEnv.waitFor(() -> dialog("dlgRedeemFragment") != null);
        assertEquals("ชาเขียว 500 มล. ฟรี 1 ขวด", text(dialog("dlgRedeemFragment").getView(), R.id.tvRedeemName));
    }

    /** The other banner targets: web view, browser, the prizes tab; the arrows page through. */
    @Test
    public void bannerPagesLeadToTheirTargets() throws Exception {
        launch();
        arrow(R.id.ivNext);
        tap(bannerPage("ข่าวสาร"));
        assertEquals(ApiHelper.webview_noti, shadowOf(webView()).getLastLoadedUrl());
        dialog("dlgWebViewFragment").getView().findViewById(R.id.ivClose).performClick();
        settle();

        arrow(R.id.ivNext);
        tap(bannerPage("เว็บไซต์"));
        Intent browser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/promotion", browser.getDataString());

        arrow(R.id.ivPrevious);
        arrow(R.id.ivPrevious);
        arrow(R.id.ivPrevious); // wraps from the first banner to the last
        tap(bannerPage("ประมูล"));
        assertTrue(content() instanceof PrizesFragment);
    }

    /** The banner button follows the audience: register for guests, invite friends for members. */
    @Test
    public void bannerButtonFollowsTheLoginState() throws Exception {
        launch();
        tap(bannerButton());
        assertTrue(dialog("fragmentDialog") instanceof dlgRegisterFragment);
        ((dlgRegisterFragment) dialog("fragmentDialog")).dismissAllowingStateLoss();
        settle();

        loginAs(SOMCHAI, "seed-token-somchai");
        reload(this::pullToRefresh);
        tap(bannerButton());
        assertTrue(content() instanceof FriendGetFriedndFragment);
    }

    // ------------------------------------------------------------------ job 6: redeem

    /** Job 6: a logged-in redeem shows the code and the points drop in the app and on the server. */
    @Test
    public void redeemShowsTheCodeAndTakesThePoints() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        tap(row("R001"));
        View d = redeemDialog();
        assertEquals(tab.getString(R.string.dlg_redeem_btn_redeem), text(d, R.id.btnRedeem));
        tap(d.findViewById(R.id.btnRedeem));
        TestEnv.waitFor(() -> d.findViewById(R.id.layoutRedeemCode).getVisibility() == View.VISIBLE);
        assertTrue(text(d, R.id.tvRedeemCode).startsWith("R001-"));
        assertEquals(1400, BackendServer.profileOf(SOMCHAI).getInt("point"));
        assertEquals("1400", ((GetInfoModel) Hawk.get("GetInfoModel")).getPoint());
        assertTrue(text(d, R.id.tvRedeemPointLeft).contains("1,400"));
    }

    /** The refusals: not enough points, limit reached, sold out, not open yet (answered by the server). */
    @Test
    public void refusalsAreShown() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        tap(row("R003"));
        assertEquals(tab.getString(R.string.dlg_redeem_text_insufficient_point), message());
        closeRedeemDialog();
        tap(row("R005"));
        assertEquals(tab.getString(R.string.dlg_redeem_text_limit), message());
        closeRedeemDialog();
        menu(R.id.menuCondition); // sold out: the row says so; opened from a page, the dialog does
        page("{\"target\":\"page\",\"param\":[{\"value\":\"reward\"},{\"value\":\"R002\"}]}");
        assertEquals(tab.getString(R.string.dlg_redeem_text_sold_out), message());
        closeRedeemDialog();

        tap(row("F002"));
        View d = redeemDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvRedeemSubMessage).getVisibility());
        tap(d.findViewById(R.id.btnRedeem));
        TestEnv.waitFor(() -> d.findViewById(R.id.tvRedeemMessage).getVisibility() == View.VISIBLE);
        assertEquals(tab.getString(R.string.dlg_redeem_text_activate_start), message());
        assertEquals(1500, BackendServer.profileOf(SOMCHAI).getInt("point"));
        ListRedeemAdapter before = adapter();
        CountDownTimer countdown = before.getCountDownMap().valueAt(0); // F002's opening
        closeRedeemDialog();
        TestEnv.waitFor(() -> adapter() != before); // the list reloads after a server refusal
        assertTrue(shadowOf(countdown).isCancelled()); // and the replaced list's countdown stops
    }

    /** Points shown in the app that are out of date: the server refuses and the app takes its balance. */
    @Test
    public void staleBalanceIsRefusedAndReloaded() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        GetInfoModel stale = Hawk.get("GetInfoModel");
        stale.setPoint("5000");
        Hawk.put("GetInfoModel", stale);
        launch();
        tap(row("R003"));
        View d = redeemDialog();
        tap(d.findViewById(R.id.btnRedeem));
        TestEnv.waitFor(() -> "1500".equals(((GetInfoModel) Hawk.get("GetInfoModel")).getPoint()));
        assertEquals(tab.getString(R.string.dlg_redeem_text_insufficient_point), message());
        assertTrue(tabText().contains("1500"));
    }

    /** Logged out, a reward tap opens the login dialog instead. */
    @Test
    public void loggedOutTapOpensLogin() throws Exception {
        launch();
        tap(row("R001"));
        assertTrue(dialog("fragmentDialog") instanceof dlgLoginFragment);
        assertNull(dialog("dlgRedeemFragment"));
    }

    // ------------------------------------------------------------------ job 7: web view

    /** Job 7: the redeem history from the menu gets the session, and a code tapped there is shown again. */
    @Test
    public void historyPageFromTheMenuShowsACode() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        menu(R.id.menuRedeemHistory);
        assertEquals(ApiHelper.webview_history, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("seed-token-somchai"));
        page(eventOf(ApiHelper.webview_history + "?token=seed-token-somchai", "R005-K7M2Q9XP"));
        View d = redeemDialog();
        assertEquals("R005-K7M2Q9XP", text(d, R.id.tvRedeemCode));
        assertEquals(tab.getString(R.string.dlg_redeem_text_expired), message());
    }

    /** Page events: a reward, friends, a browser link, an auction entry; unreadable events are dropped. */
    @Test
    public void pageEventsOpenTheirScreens() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        menu(R.id.menuCondition);
        assertEquals(ApiHelper.webview_condition, shadowOf(webView()).getLastLoadedUrl());
        page("{");
        assertNotNull(dialog("dlgWebViewFragment"));
        page(eventOf(ApiHelper.webview_noti, "\"R001\""));
        assertNull(dialog("dlgWebViewFragment"));
        assertEquals("ชาเขียว 500 มล. ฟรี 1 ขวด", text(redeemDialog(), R.id.tvRedeemName));
        closeRedeemDialog();

        menu(R.id.menuCondition);
        page(eventOf(ApiHelper.webview_noti, "promotion"));
        assertNull(dialog("dlgWebViewFragment"));
        assertEquals("https://www.example.com/promotion", shadowOf(tab).getNextStartedActivity().getDataString());

        menu(R.id.menuRedeemHistory);
        page(eventOf(ApiHelper.webview_history + "?token=seed-token-somchai", "\"auction\""));
        assertTrue(content() instanceof PrizesFragment);

        menu(R.id.menuCondition);
        page(eventOf(ApiHelper.webview_noti, "getfriend"));
        assertTrue(content() instanceof FriendGetFriedndFragment);

        // A link that no installed app opens closes the page and opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.menuCondition);
        page("{\"target\":\"url\",\"param\":[{\"value\":\"line://ti/p/oishi\"}]}");
        assertNull(dialog("dlgWebViewFragment"));
        assertTrue(content() instanceof FriendGetFriedndFragment);
    }

    /** A guest's getfriend page event asks for a login instead of opening the friends page. */
    @Test
    public void aGuestsGetFriendEventAsksForALogin() throws Exception {
        launch();
        menu(R.id.menuCondition);
        page(eventOf(ApiHelper.webview_noti, "getfriend"));
        assertTrue(dialog("fragmentDialog") instanceof dlgLoginFragment);
        assertTrue(content() instanceof RedeemFragment);
    }

    // ------------------------------------------------------------------ job 11: invalid token

    /** Job 11: an invalid_token answer logs the user out and the list reloads without a token. */
    @Test
    public void invalidTokenLogsOutAndReloads() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        assertTrue(tabText().contains("1500"));
        BackendServer.revokeTokens(SOMCHAI);
        reload(this::pullToRefresh);
        assertNull(Hawk.get("GetInfoModel"));
        assertEquals("", last("/api/rewardList").get("token"));
        assertEquals(tab.getString(R.string.tab_profile), tabText());
    }

    /** The redeem call answering invalid_token closes the dialog and logs out. */
    @Test
    public void invalidTokenOnRedeemClosesTheDialog() throws Exception {
        loginAs(SOMCHAI, "seed-token-somchai");
        launch();
        tap(row("R001"));
        View d = redeemDialog();
        BackendServer.revokeTokens(SOMCHAI);
        tap(d.findViewById(R.id.btnRedeem));
        TestEnv.waitFor(() -> dialog("dlgRedeemFragment") == null && Hawk.get("GetInfoModel") == null);
        assertEquals(1500, BackendServer.profileOf(SOMCHAI).getInt("point"));
    }

    // ------------------------------------------------------------------ job 25: location

    /** Job 25: the tab host asks for location; once granted, a guest's list requests carry the device's until the tab host ends. */
    @Test
    public void grantedLocationGoesWithTheRequests() throws Exception {
        launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(tab.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.5);
        shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        reload(this::pullToRefresh);
        assertEquals("13.75", last("/api/rewardList").get("lat"));
        assertEquals("100.5", last("/api/rewardList").get("long"));

        // the tab host's end ends its location updates
        controller.pause().stop().destroy();
        assertTrue(shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private void launch() throws Exception {
        Intent next = TestEnv.tabHostIntent(null);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(TabActivity.class, next).setup().visible();
        tab = controller.get();
        TestEnv.waitFor(() -> adapter() != null);
        settle();
    }

    /** Logged in as the app leaves it after a login: the profile answer, with the token, in Hawk. */
    private void loginAs(String email, String token) throws Exception {
        JSONObject profile = BackendServer.profileOf(email).put("token", token);
        Hawk.put("GetInfoModel", new Gson().fromJson(profile.toString(), GetInfoModel.class));
    }

    /** Lets layout, animations and posted work run (the clock moves on). */
    private static void settle() {
        for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A tap as a user makes it: after the click debounce, then the screen settles. */
    private static void tap(View v) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertTrue(v.performClick());
        settle();
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs action and waits until the rewards list is bound again. */
    private void reload(Action action) throws Exception {
        ListRedeemAdapter before = adapter();
        action.run();
        TestEnv.waitFor(() -> adapter() != null && adapter() != before);
        settle();
    }

    private Fragment content() {
        return tab.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private Fragment dialog(String tag) {
        Fragment f = tab.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null && !f.isRemoving() ? f : null;
    }

    private View redeemDialog() throws Exception {
        TestEnv.waitFor(() -> dialog("dlgRedeemFragment") != null);
        settle();
        return dialog("dlgRedeemFragment").getView();
    }

    private String message() throws Exception {
        View d = redeemDialog();
        assertEquals(View.GONE, d.findViewById(R.id.btnRedeem).getVisibility());
        return text(d, R.id.tvRedeemMessage);
    }

    private void closeRedeemDialog() throws Exception {
        tap(redeemDialog().findViewById(R.id.ivClose));
        TestEnv.waitFor(() -> dialog("dlgRedeemFragment") == null);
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
        return adapter().getItem().get(ids().indexOf(id));
    }

    /** The row of reward id, scrolled into view. */
    private View row(String id) {
        int p = ids().indexOf(id) + 1;
        assertTrue(id, p > 0);
        list().scrollToPosition(p);
        settle();
        RecyclerView.ViewHolder vh = list().findViewHolderForAdapterPosition(p);
        assertNotNull(id, vh);
        return vh.itemView;
    }

    private View top() {
        list().scrollToPosition(0);
        settle();
        return list().findViewHolderForAdapterPosition(0).itemView;
    }

    private LoopingViewPager pager() {
        return top().findViewById(R.id.loopingPager);
    }

    /** Taps the banner arrow id; the frames drawn meanwhile move the pager to the new page. */
    private void arrow(int id) {
        tap(top().findViewById(id));
        for (int i = 0; i < 20; i++) {
            pager().computeScroll();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private View bannerButton() {
        View button = top().findViewById(R.id.ivFrameRegister);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    /** The banner page on screen, which must be the one titled title. */
    private View bannerPage(String title) {
        LoopingViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                assertEquals(title, page.findViewById(R.id.ivBanner).getContentDescription());
                return page;
            }
        }
        throw new AssertionError("no banner page on screen");
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout srl = content().getView().findViewById(R.id.swipeRefreshLayout);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    }

    /** Taps the profile tab and the menu item id in the menu it opens. */
    private void menu(int id) {
        tap(tab.findViewById(R.id.tabProfile));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        settle();
    }

    /** Chooses a language in the settings dialog and waits for the tab host to show it. */
    private void chooseLanguage(int button) throws Exception {
        menu(R.id.menuLanguage);
        TabActivity before = tab;
        tap(dialog("setting").getView().findViewById(button));
        TestEnv.waitFor(() -> controller.get() != before);
        tab = controller.get();
        settle();
    }

    private WebView webView() throws Exception {
        TestEnv.waitFor(() -> dialog("dlgWebViewFragment") != null);
        return dialog("dlgWebViewFragment").getView().findViewById(R.id.webView);
    }

    /** The page in the web view dialog sends evt through the bridge. */
    private void page(String evt) throws Exception {
        ((WonderWebView) webView()).dispatchFromPage(WonderWebView.HANDLER_FROM_PAGE, evt);
        settle();
    }

    /** The event of the first link on the backend page url whose event contains part. */
    private static String eventOf(String url, String part) throws Exception {
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("data-event=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            String evt = m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&");
            if (evt.contains(part)) return evt;
        }
        throw new AssertionError("no event with " + part + " on " + url);
    }

    private RecyclerView prizes() {
        Fragment f = content();
        return f instanceof PrizesFragment && f.getView() != null ? f.getView().findViewById(R.id.recyclerViewPrizes) : null;
    }

    private String prizeRowType(int position) {
        settle();
        RecyclerView.ViewHolder vh = prizes().findViewHolderForAdapterPosition(position);
        return vh.getClass().getSimpleName();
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
