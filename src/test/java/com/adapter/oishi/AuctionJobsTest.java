/*
 * Runs the prize and auction screens end to end under Robolectric against the local BackendServer.
 * A test logs in by storing a profile in Hawk, launches TabActivity, opens the prizes tab and
 * finds rows by laying the list out on a tall screen. Tapping an auction and accepting its consent
 * yields the intent that start() turns into an AuctionActivity. BackendServer places the other
 * bidder's bids, shifts its clock and ends auctions, while the tests poll the screen with
 * TestEnv.waitFor. Every controller is kept in controllers and destroyed in tearDown, and click()
 * moves the system clock one second before each tap.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.adapter.oishi.Activity.AuctionActivity;
import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.Adapter.PrizeAdapter;
import com.adapter.oishi.EventBusModel.UpdateAuctionEvent;
import com.adapter.oishi.Fragment.PrizesFragment;
import com.adapter.oishi.Helper.AuctionRealTimeHelper;
import com.adapter.oishi.InterfaceListener.Listener;
import com.adapter.oishi.Model.AuctionModel;
import com.adapter.oishi.Model.GetInfoModel;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import digital.adapter.oishi.Activity.R;

/**
 * The prizes tab and live auctions from the launcher: the list with live status (18), consent and
 * rules (19), bidding (20), the end with the summary and the winner's address (21).
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobsTest {
    /**
     * Accounts seeded on the server: the first is the one logged in, the second bids against it
     * from outside the app.
     */
    private static final String SOMCHAI = "somchai@example.com";
    private static final String ANAN = "anan@example.com";
    /**
     * The terms the server holds for auction A001; the consent dialog and the rule dialog must
     * both show them verbatim.
     */
    private static final String A001_TERMS = "คะแนนที่ประมูลจะถูกกันไว้จนจบการประมูล ผู้ที่ไม่ชนะจะได้รับคะแนนคืน";
    /**
     * The winner's profile address, shown on the summary before any delivery address is saved.
     */
    private static final String SOMCHAI_ADDRESS = "99/9 สุขุมวิท 21 คลองเตยเหนือ วัฒนา กรุงเทพมหานคร 10110";

    /**
     * Every started activity, in start order, so tearDown can destroy them newest first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private TabActivity tab;
    /**
     * UpdateAuctionEvent posts collected by onEvent while a test has this instance registered.
     */
    private final List<UpdateAuctionEvent> updates = new ArrayList<>();

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    @After
    public void tearDown() {
        // Destroys from the last started backwards, so an AuctionActivity goes before the tab host
        // that opened it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).destroy();
            } catch (RuntimeException ignored) {
                // an activity that finished itself
            }
        }
    }

    // ------------------------------------------------------------------ jobs

    /** Job 18: lucky prizes and auctions with their status, following bids and the end live. */
    @Test
    public void prizesTabListsLuckyPrizesAndAuctionsWithTheirLiveStatus() throws Exception {
        launch(SOMCHAI);
        openPrizes();
        // Only the lucky prizes have a campaign name view, so two names come back although the
        // list holds six items.
        assertEquals("[ลุ้นทองคำหนัก 1 บาท, ลุ้นสมาร์ทโฟน]", prizeNames().toString());
        // Status icons compare by resource id: A001 is live, A002 not yet started, A003 closed,
        // and only the closed one shows the winner label.
        assertEquals(R.drawable.btn_auction, statusIcon("A001"));
        assertEquals(R.drawable.btn_waiting_auction, statusIcon("A002"));
        assertEquals(R.drawable.btn_close_auction, statusIcon("A003"));
        assertEquals(View.VISIBLE, row("A003").findViewById(R.id.ivTxtWinnerAuction).getVisibility());
        assertEquals(View.GONE, row("A001").findViewById(R.id.ivTxtWinnerAuction).getVisibility());

        BackendServer.placeBidAs(ANAN, "A001", 300);
        // The bid reaches the adapter's model through the live listener, with no refresh from the
        // test.
        TestEnv.waitFor(() -> auction("A001").getAuctionLatesBidding().getPoint() == 300);
        assertEquals(View.VISIBLE, row("A001").findViewById(R.id.tvAuctionDateTime).getVisibility());
        // A bid in the last minute (30 s before the end) moves the finish on: the row shows extra
        // time, without a date.
        BackendServer.setClockOffsetMillis(Duration.ofHours(2).minusSeconds(30).toMillis());
        BackendServer.placeBidAs(ANAN, "A001", 400);
        TestEnv.waitFor(() -> auction("A001").getAuctionLatesBidding().getPoint() == 400);
        assertEquals(View.GONE, row("A001").findViewById(R.id.tvAuctionDateTime).getVisibility());
        BackendServer.finishAuction("A001");
        // Ending the auction switches its icon to closed and shows the winner label, while A002
        // keeps its waiting icon.
        TestEnv.waitFor(() -> statusIcon("A001") == R.drawable.btn_close_auction);
        assertEquals(View.VISIBLE, row("A001").findViewById(R.id.ivTxtWinnerAuction).getVisibility());
        assertEquals(R.drawable.btn_waiting_auction, statusIcon("A002"));
    }

    /** Job 18: the live status keeps one listener, which getInstance().destroy() detaches after a one-time read. */
    @Test
    public void theLiveStatusHasOneListenerThatDestroyDetaches() throws Exception {
        EventBus.getDefault().register(this);
        try {
            AuctionRealTimeHelper helper = AuctionRealTimeHelper.getInstance();
            // Called twice: one bid must still produce one event, which shows the second call adds
            // no listener.
            helper.trackAuctionItemsList();
            helper.trackAuctionItemsList();
            BackendServer.placeBidAs(ANAN, "A001", 300);
            TestEnv.waitFor(() -> !updates.isEmpty());
            assertEquals(1, updates.size());

            boolean[] read = {false};
            helper.initial(new Listener.GetURLFormFirebaseListener() {
                @Override public void onSuccess(DataSnapshot dataSnapshot) { read[0] = true; }
                // Only the one-time read is awaited; its failure callback is left empty.
                @Override public void onCodeFail(String result) {}
            });
            TestEnv.waitFor(() -> read[0]);
            helper.trackAuctionItemsList();
            // destroy() on the shared instance detaches the listener attached after the one-time
            // read, so finishing A001 posts nothing and the count stays at one.
            AuctionRealTimeHelper.getInstance().destroy();
            BackendServer.finishAuction("A001");
            // A condition that is already true makes waitFor act as a pause before the count is
            // checked.
            TestEnv.waitFor(() -> true);
            assertEquals(1, updates.size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives events only while registered, which only
     * theLiveStatusHasOneListenerThatDestroyDetaches does.
     */
    @Subscribe
    public void onEvent(UpdateAuctionEvent event) {
        updates.add(event);
    }

    /** Job 19: the auction opens only after its consent is accepted; its rules show on the screen. */
    @Test
    public void anAuctionOpensOnlyAfterItsConsentAndShowsItsRules() throws Exception {
        launch(SOMCHAI);
        openPrizes();
        click(row("A001"));
        View consent = awaitDialog(tab, "consentAuction");
        assertEquals(A001_TERMS, text(consent, R.id.tvConsent));
        View accept = consent.findViewById(R.id.ivAcceptAuction);
        // The accept button starts disabled, and a tap on it starts nothing until the condition
        // box is ticked.
        assertFalse(accept.isEnabled());
        click(accept);
        assertNull(shadowOf(tab).getNextStartedActivity());

        click(consent.findViewById(R.id.ivAcceptCondition1));
        assertTrue(accept.isEnabled());
        click(accept);
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(AuctionActivity.class.getName(), next.getComponent().getClassName());
        // Accepting also removes the consent dialog from the tab host.
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("consentAuction"));

        AuctionActivity act = start(next);
        joined(act);
        assertEquals("A001", text(act.getWindow().getDecorView(), R.id.tvAuctionItemId));
        click(act.findViewById(R.id.ivRuleAuction));
        // The rule dialog on the auction screen repeats the consent terms.
        assertEquals(A001_TERMS, text(awaitDialog(act, "ruleAuction"), R.id.tvRuleAuction));
    }

    /** Job 20: join, countdown, raise and lower, confirm; outbid while confirming, then the retry. */
    @Test
    public void biddingPlacesTheBidAndRetriesWhenOutbid() throws Exception {
        launch(SOMCHAI);
        AuctionActivity act = openAuction("A001");
        joined(act);
        String countdown = text(act, R.id.tvCountdown);
        // A fresh join shows less than two hours left, as hh:mm:ss with minutes 50 to 59.
        assertTrue(countdown, countdown.matches("01:5\\d:\\d\\d"));
        assertTrue(text(act, R.id.tvLatestBid).startsWith("200 "));
        // The bid field shows points to add: the latest bid 200 plus one step of 50 gives 250, and
        // plus or minus moves by that step.
        assertEquals("250", text(act, R.id.tvBidPoint));
        click(act.findViewById(R.id.btnPlusAuction));
        assertEquals("300", text(act, R.id.tvBidPoint));
        click(act.findViewById(R.id.btnMinusAuction));
        assertEquals("250", text(act, R.id.tvBidPoint));

        click(act.findViewById(R.id.btnJoin));
        View confirm = awaitDialog(act, "confirmAuction");
        assertTrue(text(confirm, R.id.tvConfirmAddOnPoint).startsWith("250 "));
        click(confirm.findViewById(R.id.ivConfirmAuction));
        TestEnv.waitFor(() -> act.findViewById(R.id.tvMessageAuction).getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.auction_bid_success_text), text(act, R.id.tvMessageAuction));
        // After the confirmed bid, both the cached profile and the server hold 1500 − 250 = 1250
        // points.
        assertEquals("1250", cachedPoint());
        assertEquals("1250", BackendServer.profileOf(SOMCHAI).getString("point"));
        assertTrue(text(act, R.id.tvMyBidding).contains("250"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ShadowLooper.idleMainLooper();
        // Moving the clock five seconds and running the looper must change the countdown text.
        assertNotEquals(countdown, text(act, R.id.tvCountdown));

        // Outbid: one step over the new latest bid. Outbid again while confirming: the retry.
        BackendServer.placeBidAs(ANAN, "A001", 400);
        TestEnv.waitFor(() -> text(act, R.id.tvLatestBid).startsWith("400 "));
        // Outbid at 400, the minimum is 450; the user's own 250 counts, so only 200 more is asked.
        assertEquals("200", text(act, R.id.tvBidPoint));
        click(act.findViewById(R.id.btnJoin));
        View confirm2 = awaitDialog(act, "confirmAuction");
        // A higher bid lands while the confirm dialog is open, so the confirmation carries a stale
        // price.
        BackendServer.placeBidAs(ANAN, "A001", 900);
        TestEnv.waitFor(() -> text(act, R.id.tvLatestBid).startsWith("900 "));
        click(confirm2.findViewById(R.id.ivConfirmAuction));
        View retry = awaitDialog(act, "retryAuction");
        assertTrue(text(retry, R.id.tvPointBiddingLatest).startsWith("900"));
        // The retry proposes 950 − 250 = 700, and the server has charged nothing for the refused
        // bid.
        assertEquals("700", text(retry, R.id.edtInputPoint));
        assertEquals("1250", BackendServer.profileOf(SOMCHAI).getString("point"));
        // Two more seconds pass before the retry tap, on top of the one second click() adds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        click(retry.findViewById(R.id.btnJoinAuction));
        // Accepting the retry raises the own bid to 950 and charges 700: 1250 − 700 = 550.
        TestEnv.waitFor(() -> text(act, R.id.tvMyBidding).contains("950"));
        assertEquals("550", cachedPoint());
        assertEquals("550", BackendServer.profileOf(SOMCHAI).getString("point"));
        assertTrue(text(act, R.id.tvLatestBid).startsWith("950 "));
    }

    /** Job 20: bids answered after their dialog closed still count; a short tap is one step. */
    @Test
    public void aBidAnsweredAfterItsDialogClosedCountsAndATapIsOneStep() throws Exception {
        launch(SOMCHAI);
        AuctionActivity act = openAuction("A001");
        joined(act);
        click(act.findViewById(R.id.btnJoin));
        View confirm = awaitDialog(act, "confirmAuction");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Confirm and close are pressed in the same instant, without click()'s clock step, so the
        // bid's answer arrives with its dialog gone and must still update the screen.
        confirm.findViewById(R.id.ivConfirmAuction).performClick();
        confirm.findViewById(R.id.ivClose).performClick();
        act.getSupportFragmentManager().executePendingTransactions();
        TestEnv.waitFor(() -> text(act, R.id.tvMyBidding).contains("250"));
        // The late answer still updates the cached points.
        assertEquals("1250", cachedPoint());

        // The retry closed by back within its first second.
        retry(act, 900);
        ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("retryAuction")).getDialog()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds of looper time after the back key let the dismissal complete.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(act.getSupportFragmentManager().findFragmentByTag("retryAuction"));

        View retry = retry(act, 950);
        // Outbid at 950 with 250 already bid: 1000 − 250 = 750 proposed.
        assertEquals("750", text(retry, R.id.edtInputPoint));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A 120 ms press counts as one step of 50, so 750 becomes 800; plus then minus returns to
        // 800.
        press(retry.findViewById(R.id.btnPlus), 120);
        assertEquals("800", text(retry, R.id.edtInputPoint));
        press(retry.findViewById(R.id.btnPlus), 120);
        press(retry.findViewById(R.id.btnMinus), 120);
        assertEquals("800", text(retry, R.id.edtInputPoint));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        retry.findViewById(R.id.btnJoinAuction).performClick();
        retry.findViewById(R.id.ivClose).performClick();
        act.getSupportFragmentManager().executePendingTransactions();
        // The own bid becomes 250 + 800 = 1,050, and the points 1250 − 800 = 450.
        TestEnv.waitFor(() -> text(act, R.id.tvMyBidding).contains("1,050"));
        assertEquals("450", cachedPoint());
    }

    /** Job 21: the ended auction shows the winner and the bidders; the winner's address is saved. */
    @Test
    public void theEndShowsTheWinnerAndBiddersAndTheWinnerSavesTheAddress() throws Exception {
        launch(SOMCHAI);
        AuctionActivity act = openAuction("A003");
        // A003 has already ended with this account as winner, so the address block appears without
        // any bid.
        TestEnv.waitFor(() -> act.findViewById(R.id.llWinnerAddress).getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.auction_summary_you_win), text(act, R.id.tvSummaryWinnerTitle));
        assertEquals("0812345678", text(act, R.id.tvSummaryWinnerMobile));
        assertEquals(points(act, "800"), text(act, R.id.tvSummaryWinnerPoint));
        // The join list pairs each bidder's mobile with its points, with the other bidder's number
        // masked.
        assertEquals("[0812345678 " + points(act, "800") + ", 082xxxx444 " + points(act, "600") + "]",
                joinList(act).toString());
        assertEquals(SOMCHAI_ADDRESS, text(act, R.id.tvWinnerAddress));
        // No delivery address is stored until the winner confirms.
        assertEquals("", deliveryAddress("A003"));

        click(act.findViewById(R.id.tvConfirmAddress));
        TestEnv.waitFor(() -> act.findViewById(R.id.tvAddressSaved).getVisibility() == View.VISIBLE);
        // Once the address is saved, the row of address buttons is hidden.
        assertEquals(View.GONE, act.findViewById(R.id.llWinnerAddressButtons).getVisibility());
        assertEquals(SOMCHAI_ADDRESS, deliveryAddress("A003"));
    }

    // ------------------------------------------------------------------ rules and branches

    /** Jobs 18/19: taps that open no auction: logged out (login instead), waiting, consent closed. */
    @Test
    public void prizeRowsOpenNoAuctionLoggedOutWaitingOrWithTheConsentClosed() throws Exception {
        launch(null);
        openPrizes();
        click(row("A001"));
        Fragment login = tab.getSupportFragmentManager().findFragmentByTag("fragmentDialog");
        assertNotNull(login);
        // Logged out, the tap opens the login dialog and no consent.
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("consentAuction"));
        click(login.getView().findViewById(R.id.ivClose));
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("fragmentDialog"));

        loginAs(SOMCHAI);
        click(row("A002"));
        TestEnv.waitFor(() -> true);
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("consentAuction"));
        // A waiting auction is not even requested: no logged request names item A002.
        assertFalse(BackendServer.requestLog().toString().contains("itemid=A002"));

        click(row("A001"));
        View consent = awaitDialog(tab, "consentAuction");
        click(consent.findViewById(R.id.ivAcceptCondition1));
        // A recreated tab host (a turned screen) shows the consent again with the item's terms.
        controllers.get(0).recreate();
        // recreate() replaces the activity, so the field must point to the new instance.
        tab = (TabActivity) controllers.get(0).get();
        consent = awaitDialog(tab, "consentAuction");
        assertEquals(A001_TERMS, text(consent, R.id.tvConsent));
        click(consent.findViewById(R.id.ivCloseAuctionConsent));
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("consentAuction"));
        // Closing the consent starts no auction, even with its box ticked before the recreation.
        assertNull(shadowOf(tab).getNextStartedActivity());
        // Accepted after a recreation, it opens the auction.
        click(row("A001"));
        awaitDialog(tab, "consentAuction");
        controllers.get(0).recreate();
        tab = (TabActivity) controllers.get(0).get();
        consent = awaitDialog(tab, "consentAuction");
        // The box is ticked on the dialog shown after this recreation.
        click(consent.findViewById(R.id.ivAcceptCondition1));
        click(consent.findViewById(R.id.ivAcceptAuction));
        assertEquals(AuctionActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 20: the bid stays between one step over the latest bid and the user's points. */
    @Test
    public void theBidStaysBetweenOneStepOverTheLatestBidAndThePoints() throws Exception {
        launch(SOMCHAI);
        AuctionActivity act = openAuction("A001");
        joined(act);
        View plus = act.findViewById(R.id.btnPlusAuction);
        View minus = act.findViewById(R.id.btnMinusAuction);
        // At the minimum of 250, minus is disabled and a tap leaves the value unchanged.
        assertFalse(minus.isEnabled());
        click(minus);
        assertEquals("250", text(act, R.id.tvBidPoint));
        // At most 40 taps, stopping when plus disables: 250 plus 25 steps of 50 reaches all 1,500
        // points, with zero remaining.
        for (int i = 0; i < 40 && plus.isEnabled(); i++) click(plus);
        assertEquals("1,500", text(act, R.id.tvBidPoint));
        assertEquals(act.getString(R.string.auction_bidding_remain_point).replace("xxx", "0"),
                text(act, R.id.tvRemainPointAuction));
        click(plus);
        assertEquals("1,500", text(act, R.id.tvBidPoint));

        // Another bidder goes beyond what the user's points can top.
        BackendServer.placeBidAs(ANAN, "A001", 1500);
        // A latest bid of 1,500 needs 1,550, more than the 1,500 points, so the screen shows the
        // insufficient-points error and disables joining.
        TestEnv.waitFor(() -> act.findViewById(R.id.tvErrorAuction).getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.auction_response_error_item_insufficient_point_auction),
                text(act, R.id.tvErrorAuction));
        assertFalse(act.findViewById(R.id.btnJoin).isEnabled());
        click(act.findViewById(R.id.btnJoin));
        // A tap on the disabled join button opens no confirm dialog.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("confirmAuction"));
    }

    /** Job 20: points spent elsewhere: the server refuses the bid and the screen says why. */
    @Test
    public void aBidBeyondThePointsOnTheServerIsRefusedWithItsMessage() throws Exception {
        loginAs(SOMCHAI);
        BackendServer.placeBidAs(SOMCHAI, "A001", 1000); // from another device: 500 points left
        // launch(null) keeps the profile loginAs stored, so the cache still says 1500 points while
        // the server has 500.
        launch(null);
        AuctionActivity act = openAuction("A001");
        joined(act);
        assertTrue(text(act, R.id.tvMyBidding).contains("1,000"));
        // The own bid of 1,000 is also the latest, so one step of 50 is proposed; ten plus taps
        // make 550, beyond the 500 left.
        assertEquals("50", text(act, R.id.tvBidPoint));
        for (int i = 0; i < 10; i++) click(act.findViewById(R.id.btnPlusAuction));
        assertEquals("550", text(act, R.id.tvBidPoint));
        click(act.findViewById(R.id.btnJoin));
        click(awaitDialog(act, "confirmAuction").findViewById(R.id.ivConfirmAuction));
        TestEnv.waitFor(() -> act.findViewById(R.id.tvErrorAuction).getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.auction_response_error_item_insufficient_point_auction),
                text(act, R.id.tvErrorAuction));
        // The refusal changes nothing: 500 on the server, 1500 cached, own bid still 1,000.
        assertEquals("500", BackendServer.profileOf(SOMCHAI).getString("point"));
        assertEquals("1500", cachedPoint());
        assertTrue(text(act, R.id.tvMyBidding).contains("1,000"));
    }

    /** Job 21: the end reaches an open auction screen live, and on coming back to the app. */
    @Test
    public void theEndReachesTheAuctionScreenLiveAndOnReturn() throws Exception {
        launch(SOMCHAI);
        Intent intent = openAuctionIntent("A001");
        AuctionActivity act = start(intent);
        joined(act);
        BackendServer.finishAuction("A001");
        TestEnv.waitFor(() -> act.findViewById(R.id.llSummaryWinner).getVisibility() == View.VISIBLE);
        // The live end shows that this user lost to the other bidder.
        assertLostTo("082xxxx444", act);

        BackendServer.reset();
        ActivityController<AuctionActivity> again = Robolectric.buildActivity(AuctionActivity.class, intent).setup().visible();
        controllers.add(again);
        AuctionActivity act2 = again.get();
        joined(act2);
        again.pause().stop();
        BackendServer.finishAuction("A001");
        TestEnv.waitFor(() -> true);
        // While the screen is stopped, the end does not reach it.
        assertEquals(View.GONE, act2.findViewById(R.id.llAuctionSummary).getVisibility());
        again.restart().resume();
        // Resuming brings the summary up without further action from the test.
        TestEnv.waitFor(() -> act2.findViewById(R.id.llSummaryWinner).getVisibility() == View.VISIBLE);
        assertLostTo("082xxxx444", act2);
    }

    /** Jobs 20/21: a join answered with an error page, or an end check without its detail, still ends the wait. */
    @Test
    public void anAnswerTheScreenCannotReadStillEndsTheWait() throws Exception {
        launch(SOMCHAI);
        Intent intent = openAuctionIntent("A001");
        // The next join answer is an HTML page instead of JSON.
        BackendServer.answerOnce("/api/auctionJoin", "<html><body>Server error</body></html>");
        AuctionActivity act = start(intent);
        TestEnv.waitFor(() -> act.findViewById(R.id.pWaitingAuction).getVisibility() == View.GONE);
        // The spinner still hides, and the own bid stays empty.
        assertEquals("", text(act, R.id.tvMyBidding));

        ActivityController<AuctionActivity> again = Robolectric.buildActivity(AuctionActivity.class, intent).setup().visible();
        controllers.add(again);
        AuctionActivity act2 = again.get();
        joined(act2);
        again.pause().stop();
        // The next end check reports complete without the auction detail.
        BackendServer.answerOnce("/api/checkAuctionFinish", "{\"result\":\"complete\"}");
        again.restart().resume();
        // Resuming starts the end check at once, with the spinner visible until its answer.
        assertEquals(View.VISIBLE, act2.findViewById(R.id.pWaitingAuction).getVisibility());
        TestEnv.waitFor(() -> act2.findViewById(R.id.pWaitingAuction).getVisibility() == View.GONE);
    }

    /** Job 21: the winner has the prize sent elsewhere, found by the lookup; a blank house number is refused. */
    @Test
    public void theWinnerEditsTheAddressBeforeItIsSaved() throws Exception {
        launch(SOMCHAI);
        AuctionActivity act = openAuction("A003");
        TestEnv.waitFor(() -> act.findViewById(R.id.llWinnerAddress).getVisibility() == View.VISIBLE);
        click(act.findViewById(R.id.tvEditAddress));
        View address = awaitDialog(act, "addressAuction");
        EditText house = address.findViewById(R.id.edtHouseNumber);
        house.setText("");
        click(address.findViewById(R.id.ivUpdateAddress));
        // A blank house number shows the error and saves nothing.
        assertEquals(View.VISIBLE, address.findViewById(R.id.tvErrorUpdateAddress).getVisibility());
        assertEquals("", deliveryAddress("A003"));

        house.setText("123/4");
        ((EditText) address.findViewById(R.id.edtRoad)).setText("ถนนสีลม");
        // The lookup suggests the rest of the address from a part of it.
        TestEnv.pickSuggestion(address.findViewById(R.id.autoCompleteSubDistrict), "สีลม", "สีลม>>กรุงเทพมหานคร");
        // The suggestion fills district, province and postcode, giving the saved line built from
        // house, road and the four looked-up parts.
        click(address.findViewById(R.id.ivUpdateAddress));
        TestEnv.waitFor(() -> act.findViewById(R.id.tvAddressSaved).getVisibility() == View.VISIBLE);
        String saved = "123/4 ถนนสีลม สีลม บางรัก กรุงเทพมหานคร 10500";
        assertEquals(saved, deliveryAddress("A003"));
        assertEquals(saved, text(act, R.id.tvWinnerAddress));
    }

    // ------------------------------------------------------------------ helpers

    private void launch(String email) throws Exception {
        // null leaves whatever profile Hawk already holds.
        if (email != null) loginAs(email);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, TestEnv.tabHostIntent(null)).setup().visible();
        controllers.add(controller);
        tab = controller.get();
        // The tab host asks for its permissions first.
        shadowOf(tab).getNextStartedActivity();
        // With the permission intent consumed, the next recorded intent is one that the test
        // triggers.
        TestEnv.waitFor(() -> true);
    }

    /** The profile as the login stores it. */
    private static void loginAs(String email) throws Exception {
        JSONObject profile = BackendServer.profileOf(email).put("token", "seed-token-" + email.substring(0, email.indexOf('@')));
        // Stored through Gson as a GetInfoModel, the type cachedPoint() reads back.
        Hawk.put("GetInfoModel", new Gson().fromJson(profile.toString(), GetInfoModel.class));
    }

    private void openPrizes() throws Exception {
        click(tab.findViewById(R.id.tabPrizes));
        // Waits until the prizes fragment's adapter has its list and all six items.
        TestEnv.waitFor(() -> adapter() != null && adapter().getLstAuctionModel() != null && adapter().getItemCount() == 6);
    }

    /** Prizes tab, tap the auction, accept its consent: the intent of the auction screen. */
    private Intent openAuctionIntent(String itemId) throws Exception {
        openPrizes();
        click(row(itemId));
        View consent = awaitDialog(tab, "consentAuction");
        click(consent.findViewById(R.id.ivAcceptCondition1));
        click(consent.findViewById(R.id.ivAcceptAuction));
        // Fails here if the consent started no activity.
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private AuctionActivity openAuction(String itemId) throws Exception {
        return start(openAuctionIntent(itemId));
    }

    private AuctionActivity start(Intent intent) {
        ActivityController<AuctionActivity> controller = Robolectric.buildActivity(AuctionActivity.class, intent).setup().visible();
        controllers.add(controller);
        return controller.get();
    }

    /** The join answered: the user's own bid and the points to add are shown. */
    private static void joined(AuctionActivity act) throws Exception {
        TestEnv.waitFor(() -> text(act, R.id.tvMyBidding).length() > 0 && act.findViewById(R.id.pWaitingAuction).getVisibility() == View.GONE);
    }

    /** Join, outbid to point while the confirm dialog is up, confirm: the retry dialog. */
    private static View retry(AuctionActivity act, int point) throws Exception {
        click(act.findViewById(R.id.btnJoin));
        View confirm = awaitDialog(act, "confirmAuction");
        // The other bidder outbids once the confirm dialog is up, and the wait makes sure the
        // screen has seen it before confirming.
        BackendServer.placeBidAs(ANAN, "A001", point);
        TestEnv.waitFor(() -> text(act, R.id.tvLatestBid).startsWith(point + " "));
        click(confirm.findViewById(R.id.ivConfirmAuction));
        return awaitDialog(act, "retryAuction");
    }

    /** A press of ms on a plus or minus button. */
    private static void press(View button, long ms) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the down time and differ by ms in event time; the looper runs ms of
        // time in between, so any repeat while held can fire.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Buttons debounce their clicks: the clock moves on before each one. */
    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // performClick returns false when the view has no click listener, so this also fails for
        // views that do nothing.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static View awaitDialog(androidx.fragment.app.FragmentActivity activity, String tag) throws Exception {
        TestEnv.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment found by tag may not have its view yet; both are required.
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private PrizeAdapter adapter() {
        Fragment f = tab.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // null while another tab's fragment is shown or its view is not created, which the wait in
        // openPrizes relies on.
        if (!(f instanceof PrizesFragment) || f.getView() == null) return null;
        return (PrizeAdapter) ((RecyclerView) f.getView().findViewById(R.id.recyclerViewPrizes)).getAdapter();
    }

    private AuctionModel auction(String itemId) {
        for (AuctionModel a : adapter().getLstAuctionModel()) if (a.getItemId().equals(itemId)) return a;
        throw new AssertionError("no auction " + itemId);
    }

    /** The list's rows as laid out on a tall screen. */
    private List<View> rows() {
        View root = tab.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        Fragment f = tab.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        ViewGroup list = f.getView().findViewById(R.id.recyclerViewPrizes);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private View row(String itemId) {
        for (View row : rows()) {
            TextView id = row.findViewById(R.id.tvItemId);
            // contentEquals compares the item id with the TextView's CharSequence without
            // converting it first.
            if (id != null && itemId.contentEquals(id.getText())) return row;
        }
        throw new AssertionError("no row " + itemId);
    }

    private List<String> prizeNames() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            TextView name = row.findViewById(R.id.tvNameCampaign);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private int statusIcon(String itemId) {
        ImageView icon = row(itemId).findViewById(R.id.ivStatusAuction);
        // Robolectric's drawable shadow reports the resource id the drawable was created from, so
        // icons compare by id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String text(AuctionActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String points(AuctionActivity act, String point) {
        // Fills the xxx placeholder of the points string.
        return act.getString(R.string.auction_summary_point_text).replace("xxx", point);
    }

    private static String cachedPoint() {
        return ((GetInfoModel) Hawk.get("GetInfoModel")).getPoint();
    }

    /** "mobile points" of each row of the join list. */
    private static List<String> joinList(AuctionActivity act) {
        ViewGroup list = act.findViewById(R.id.llJoinList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.tvJoinMobile) + " " + text(list.getChildAt(i), R.id.tvJoinPoint));
        }
        return rows;
    }

    private static void assertLostTo(String mobile, AuctionActivity act) {
        assertEquals(act.getString(R.string.auction_summary_winner_text), text(act, R.id.tvSummaryWinnerTitle));
        assertEquals(mobile, text(act, R.id.tvSummaryWinnerMobile));
        assertEquals(View.GONE, act.findViewById(R.id.llWinnerAddress).getVisibility());
        assertEquals("[" + mobile + " " + points(act, "200") + "]", joinList(act).toString());
    }

    /** The delivery address the server keeps in somchai's history for the auction he won. */
    private static String deliveryAddress(String itemId) throws Exception {
        // Reads the reward history over plain HTTP with the seeded token, bypassing the app.
        try (InputStream in = new URL(BackendServer.baseUrl() + "/api/rewardLog?token=seed-token-somchai").openStream()) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Matches both the item id and the auction reward type; an entry with no
                // deliveraddress gives an empty string through optString.
                if (itemId.equals(item.optString("itemid")) && "auction".equals(item.optString("rewardlisttype"))) {
                    return item.optString("deliveraddress");
                }
            }
        }
        // A missing entry fails the test rather than returning null.
        throw new AssertionError("no auction " + itemId + " in the history");
    }
}
