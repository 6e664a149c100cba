package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.Activity.AuctionActivity;
import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.Adapter.PrizeAdapter;
import com.adapter.oishi.Helper.AuctionRealTimeHelper;
import com.adapter.oishi.Helper.FirebaseRealTimeHelper;
import com.adapter.oishi.InterfaceListener.Listener;
import com.adapter.oishi.Model.AuctionModel;
import com.adapter.oishi.Model.GetInfoModel;
import com.google.firebase.database.DataSnapshot;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class T3ScratchAuctionTest {
    private boolean loaded;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestEnv.fresh();
        AuctionRealTimeHelper.getInstance().destroy();
        try { com.squareup.picasso.Picasso.get(); } catch (IllegalStateException e) { com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(org.robolectric.RuntimeEnvironment.getApplication()).build()); }
        FirebaseRealTimeHelper.getInstance().initial(new Listener.GetURLFormFirebaseListener() {
            @Override public void onSuccess(DataSnapshot dataSnapshot) { loaded = true; }
            @Override public void onCodeFail(String result) {}
        });
        TestEnv.waitFor(() -> loaded);
        System.out.println("URL_AUCTION_LIST=" + ApiHelper.URL_AUCTION_LIST + " lucky=" + ApiHelper.URL_LUCKY_LIST
                + " join=" + ApiHelper.URL_AUCTION_JOIN + " time=" + ApiHelper.URL_SERVER_TIME);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    private void login(String point) throws Exception {
        JSONObject p = BackendServer.profileOf("somchai@example.com");
        System.out.println("profile=" + p);
        GetInfoModel m = new GetInfoModel();
        m.setToken("seed-token-somchai");
        m.setPoint(point == null ? p.optString("point", "1500") : point);
        m.setMobile(p.optString("mobile"));
        Hawk.put("GetInfoModel", m);
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
    }

    static void shot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 540, 1400);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(540, 1400, android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/shot-" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void idle(int ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        ShadowLooper.idleMainLooper();
    }

    private void pump(int n) throws Exception {
        for (int i = 0; i < n; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
    }

    @Test
    public void prizesTab() throws Exception {
        login(null);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().visible().get();
        tab.onClickMenu("prizesFragment");
        pump(5);
        RecyclerView rv = tab.findViewById(R.id.recyclerViewPrizes);
        assertNotNull(rv);
        TestEnv.waitFor(() -> { layout(tab.getWindow().getDecorView()); return ((PrizeAdapter) rv.getAdapter()).getLstAuctionModel() != null && rv.getAdapter().getItemCount() > 3; });
        pump(20);
        layout(tab.getWindow().getDecorView());
        PrizeAdapter adapter = (PrizeAdapter) rv.getAdapter();
        System.out.println("count=" + adapter.getItemCount() + " prizes=" + adapter.getLstPrizeModel().size() + " auctions=" + adapter.getLstAuctionModel());
        print(rv, "  ");
        for (AuctionModel a : adapter.getLstAuctionModel()) System.out.println(a.getItemId() + " " + a.getStatus() + " " + a.getAuctionLatesBidding().getPoint());
        JSONObject r = BackendServer.placeBidAs("anan@example.com", "A001", 300);
        System.out.println("bid as anan: " + r);
        TestEnv.waitFor(() -> { for (AuctionModel a : adapter.getLstAuctionModel()) if (a.getItemId().equals("A001")) return a.getAuctionLatesBidding().getPoint() == 300; return false; });
        BackendServer.finishAuction("A001");
        TestEnv.waitFor(() -> { for (AuctionModel a : adapter.getLstAuctionModel()) if (a.getItemId().equals("A001")) return a.getStatus() == AuctionModel.StatusAuction.STATUS_AUCTION_END; return false; });
        layout(tab.getWindow().getDecorView());
        shot(tab.getWindow().getDecorView(), "prizes");
        System.out.println("after finish:");
        print(rv, "  ");
    }

    @Test
    public void consentAndBidding() throws Exception {
        login(null);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().visible().get();
        tab.openAuctionByItemId("A001");
        pump(5);
        TestEnv.waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("consentAuction") != null);
        pump(5);
        Fragment consent = tab.getSupportFragmentManager().findFragmentByTag("consentAuction");
        View cv = consent.getView();
        print(cv, "consent: ");
        shot(((androidx.fragment.app.DialogFragment) consent).getDialog().getWindow().getDecorView(), "consent");
        ImageView accept = cv.findViewById(R.id.ivAcceptAuction);
        System.out.println("accept enabled=" + accept.isEnabled());
        accept.performClick();
        assertTrue(shadowOf(tab).getNextStartedActivity() == null);
        cv.findViewById(R.id.ivAcceptCondition1).performClick();
        System.out.println("accept enabled=" + accept.isEnabled());
        accept.performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertNotNull(next);
        AuctionActivity act = Robolectric.buildActivity(AuctionActivity.class, next).setup().visible().get();
        TestEnv.waitFor(() -> ((TextView) act.findViewById(R.id.tvMyBidding)).getText().length() > 0);
        pump(10);
        layout(act.getWindow().getDecorView());
        print(act.getWindow().getDecorView(), "auction: ");
        shot(act.getWindow().getDecorView(), "auction");
        // rules
        act.findViewById(R.id.ivRuleAuction).performClick();
        pump(3);
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("ruleAuction"));
        print(act.getSupportFragmentManager().findFragmentByTag("ruleAuction").getView(), "rule: ");
        // plus / minus
        act.findViewById(R.id.btnPlusAuction).performClick();
        System.out.println("after plus: " + ((TextView) act.findViewById(R.id.tvBidPoint)).getText() + " minus=" + act.findViewById(R.id.btnMinusAuction).isEnabled());
        act.findViewById(R.id.btnMinusAuction).performClick();
        System.out.println("after minus: " + ((TextView) act.findViewById(R.id.tvBidPoint)).getText());
        idle(500);
        act.findViewById(R.id.btnJoin).performClick();
        pump(3);
        Fragment confirm = act.getSupportFragmentManager().findFragmentByTag("confirmAuction");
        assertNotNull(confirm);
        print(confirm.getView(), "confirm: ");
        shot(((androidx.fragment.app.DialogFragment) confirm).getDialog().getWindow().getDecorView(), "confirm");
        idle(500);
        confirm.getView().findViewById(R.id.ivConfirmAuction).performClick();
        TestEnv.waitFor(() -> act.findViewById(R.id.tvMessageAuction).getVisibility() == View.VISIBLE);
        pump(10);
        System.out.println("hawk point=" + ((GetInfoModel) Hawk.get("GetInfoModel")).getPoint() + " server=" + BackendServer.profileOf("somchai@example.com").optString("point"));
        layout(act.getWindow().getDecorView());
        print(act.getWindow().getDecorView(), "after bid: ");
        // outbid
        System.out.println("anan: " + BackendServer.placeBidAs("anan@example.com", "A001", 400));
        TestEnv.waitFor(() -> ((TextView) act.findViewById(R.id.tvLatestBid)).getText().toString().startsWith("400"));
        System.out.println("bid point now " + ((TextView) act.findViewById(R.id.tvBidPoint)).getText());
        // lost challenge: confirm open while anan bids higher
        idle(500);
        act.findViewById(R.id.btnJoin).performClick();
        pump(3);
        Fragment confirm2 = act.getSupportFragmentManager().findFragmentByTag("confirmAuction");
        System.out.println("anan: " + BackendServer.placeBidAs("anan@example.com", "A001", 900));
        pump(5);
        idle(500);
        confirm2.getView().findViewById(R.id.ivConfirmAuction).performClick();
        TestEnv.waitFor(() -> act.getSupportFragmentManager().findFragmentByTag("retryAuction") != null);
        pump(5);
        Fragment retry = act.getSupportFragmentManager().findFragmentByTag("retryAuction");
        print(retry.getView(), "retry: ");
        shot(((androidx.fragment.app.DialogFragment) retry).getDialog().getWindow().getDecorView(), "retry");
        idle(1200);
        idle(500);
        retry.getView().findViewById(R.id.btnJoinAuction).performClick();
        TestEnv.waitFor(() -> retry.isRemoving() || !retry.isAdded());
        pump(10);
        System.out.println("hawk point=" + ((GetInfoModel) Hawk.get("GetInfoModel")).getPoint() + " server=" + BackendServer.profileOf("somchai@example.com").optString("point"));
        layout(act.getWindow().getDecorView());
        print(act.getWindow().getDecorView(), "after retry: ");
        // insufficient on the server: the app believes it has many points
        GetInfoModel m = Hawk.get("GetInfoModel");
        m.setPoint("99999");
        Hawk.put("GetInfoModel", m);
        // recalc with new points
        java.lang.reflect.Field f = AuctionActivity.class.getDeclaredField("myPoint");
        f.setAccessible(true);
        f.setInt(act, 99999);
        java.lang.reflect.Field pf = AuctionActivity.class.getDeclaredField("auctionPresenter");
        pf.setAccessible(true);
        ((com.adapter.oishi.Auction.AuctionPresenterImplement) pf.get(act)).onSetMyPoint(99999);
        for (int i = 0; i < 40; i++) act.findViewById(R.id.btnPlusAuction).performClick();
        System.out.println("bid point now " + ((TextView) act.findViewById(R.id.tvBidPoint)).getText());
        idle(500);
        act.findViewById(R.id.btnJoin).performClick();
        pump(3);
        Fragment confirm3 = act.getSupportFragmentManager().findFragmentByTag("confirmAuction");
        idle(500);
        confirm3.getView().findViewById(R.id.ivConfirmAuction).performClick();
        TestEnv.waitFor(() -> act.findViewById(R.id.tvErrorAuction).getVisibility() == View.VISIBLE);
        System.out.println("error: " + ((TextView) act.findViewById(R.id.tvErrorAuction)).getText());
        // the end
        BackendServer.finishAuction("A001");
        TestEnv.waitFor(() -> act.findViewById(R.id.llAuctionSummary).getVisibility() == View.VISIBLE && ((ViewGroup) act.findViewById(R.id.llJoinList)).getChildCount() > 0);
        pump(5);
        layout(act.getWindow().getDecorView());
        print(act.getWindow().getDecorView(), "summary: ");
    }

    @Test
    public void winnerSummaryAndAddress() throws Exception {
        login(null);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().visible().get();
        tab.openAuctionByItemId("A003");
        pump(5);
        TestEnv.waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("consentAuction") != null);
        pump(5);
        View cv = tab.getSupportFragmentManager().findFragmentByTag("consentAuction").getView();
        cv.findViewById(R.id.ivAcceptCondition1).performClick();
        cv.findViewById(R.id.ivAcceptAuction).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        AuctionActivity act = Robolectric.buildActivity(AuctionActivity.class, next).setup().visible().get();
        TestEnv.waitFor(() -> act.findViewById(R.id.llWinnerAddress).getVisibility() == View.VISIBLE);
        pump(5);
        layout(act.getWindow().getDecorView());
        print(act.getWindow().getDecorView(), "summary: ");
        shot(act.getWindow().getDecorView(), "summary");
        idle(500);
        act.findViewById(R.id.tvConfirmAddress).performClick();
        TestEnv.waitFor(() -> act.findViewById(R.id.tvAddressSaved).getVisibility() == View.VISIBLE);
        System.out.println("saved; log: " + BackendServer.requestLog().get(BackendServer.requestLog().size() - 1));
    }

    @Test
    public void finishWhileInBackground() throws Exception {
        login(null);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().visible().get();
        tab.openAuctionByItemId("A001");
        pump(5);
        TestEnv.waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("consentAuction") != null);
        pump(5);
        View cv = tab.getSupportFragmentManager().findFragmentByTag("consentAuction").getView();
        cv.findViewById(R.id.ivAcceptCondition1).performClick();
        cv.findViewById(R.id.ivAcceptAuction).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<AuctionActivity> ctl = Robolectric.buildActivity(AuctionActivity.class, next).setup().visible();
        AuctionActivity act = ctl.get();
        TestEnv.waitFor(() -> ((TextView) act.findViewById(R.id.tvMyBidding)).getText().length() > 0);
        ctl.pause().stop();
        BackendServer.finishAuction("A001");
        pump(10);
        System.out.println("summary visible while stopped: " + (act.findViewById(R.id.llAuctionSummary).getVisibility() == View.VISIBLE));
        ctl.restart().start().resume();
        TestEnv.waitFor(() -> act.findViewById(R.id.llAuctionSummary).getVisibility() == View.VISIBLE);
        pump(10);
        print(act.findViewById(R.id.llAuctionSummary), "bg-summary: ");
        System.out.println("last requests: " + BackendServer.requestLog().subList(Math.max(0, BackendServer.requestLog().size() - 3), BackendServer.requestLog().size()));
    }
}
