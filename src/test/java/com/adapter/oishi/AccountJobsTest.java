/*
 * Robolectric tests that drive the tab host through its profile popup menu and the dialog
 * fragments it opens, checking both the screen and what the test backend received. Each test
 * starts from TestEnv.fresh(), subscribes to the event bus to count profile reloads, launches
 * TabActivity, and works through helpers that find a showing dialog by its fragment tag and reach
 * its views by id. The logged-in state is read from the Hawk key "GetInfoModel", while the server
 * side is read from BackendServer's profiles, outbox and request log, where an empty request list
 * proves that a page's own checks sent nothing. Steps that wait on a server reply or a database
 * change are awaited with TestEnv.waitFor and a condition.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.adapter.oishi.TestEnv.click;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.EventBusModel.bindAllProfileEvent;
import com.adapter.oishi.Fragment.FriendGetFriedndFragment;
import com.adapter.oishi.Model.GetInfoModel;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.orhanobut.hawk.Hawk;

import digital.adapter.oishi.Activity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;

/**
 * The account jobs from the profile menu of the tab host the launcher opens: log in and consent
 * (8), forgot password (9), edit the address (12), change the password (13), the points-expiry
 * notice (14), contact us (15), friend-get-friend (16) and the prompt for a profile without an
 * address (17).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * These are the fragment tags the tab host gives its dialogs; dialog(), shown() and view() all
     * look dialogs up by these names.
     */
    private static final String LOGIN = "fragmentDialog";
    private static final String CONSENT = "consentDialog";
    private static final String ADDRESS = "addressDialog";
    private static final String FORCE_ADDRESS = "forceUpdateAddressDialog";
    private static final String PASSWORD = "changePasswordDialog";

    /**
     * Set by launch(); tearDown destroys it only when a test got that far, and tests that recreate
     * it must take tab from it again.
     */
    private ActivityController<TabActivity> controller;
    private TabActivity tab;
    /**
     * Counts the bindAllProfileEvent posts seen by onEvent; the address-prompt test waits for it
     * to be above zero before checking that the consent comes first.
     */
    private int profileReloads;

    /** Posted when a reloaded profile has been stored (TabActivity binds it on the same post). */
    @Subscribe
    public void onEvent(bindAllProfileEvent event) {
        profileReloads++;
    }

    @Before
    public void setUp() {
        TestEnv.fresh();
        // JUnit builds a new instance for each test, so the counter starts at zero and only this
        // test's reloads are counted.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The tab host stays subscribed to the event bus until it is destroyed.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 8: log in (an empty field and a wrong password shown), then accept the newer consent. */
    @Test
    public void logInShowsMistakesThenAsksForTheNewerConsent() throws Exception {
        launch();
        menu(R.id.menuLogin);
        // With both fields empty, only the email message shows; the page checks the email first.
        click(view(LOGIN, R.id.ivLogin));
        assertEquals(tab.getString(R.string.dialog_login_alert_email), text(LOGIN, R.id.tvError));

        type(LOGIN, R.id.edtEmail, "malee@example.com");
        type(LOGIN, R.id.edtPassword, "wrong-password");
        click(view(LOGIN, R.id.ivLogin));
        // The wrong password is refused by the server, so the message appears only after the
        // reply, and waitFor polls until it does.
        TestEnv.waitFor(() -> tab.getString(R.string.dialog_login_text_error_not_correct).equals(text(LOGIN, R.id.tvError)));
        // A refused login leaves no profile in Hawk.
        assertNull(profile());

        type(LOGIN, R.id.edtPassword, "malee1234");
        click(view(LOGIN, R.id.ivLogin));
        TestEnv.waitFor(() -> shown(CONSENT));
        // The account starts at revision 0.9, behind the live consent version; accepting raises it
        // to 1.0 on the server and in the Hawk profile, which the next wait checks.
        assertEquals("0.9", BackendServer.profileOf("malee@example.com").getString("consentrev"));
        acceptConsent();
        TestEnv.waitFor(() -> "1.0".equals(BackendServer.profileOf("malee@example.com").getString("consentrev"))
                && profile() != null && "1.0".equals(profile().getConsentrev()));
        assertFalse(shown(LOGIN));
        // The profile tab label carries the point balance in parentheses, here 300.
        assertEquals(tab.getString(R.string.tab_profile) + " (300)", ((TextView) tab.findViewById(R.id.tabProfile)).getText().toString());
    }

    /** Job 9: forgot password refuses an unknown email and mails a known one. */
    @Test
    public void forgotPasswordMailsOnlyAKnownEmail() throws Exception {
        launch();
        menu(R.id.menuLogin);
        click(view(LOGIN, R.id.tvForgotPassword));
        type(LOGIN, R.id.edtForgotEmail, "someone.else@example.com");
        click(view(LOGIN, R.id.ivReceivePassword));
        TestEnv.waitFor(() -> tab.getString(R.string.dialog_login_text_error_cannot_find_email).equals(text(LOGIN, R.id.tvErrorForgotPassword)));
        // The unknown email sends no mail at all.
        assertTrue(BackendServer.outbox().isEmpty());

        type(LOGIN, R.id.edtForgotEmail, "malee@example.com");
        click(view(LOGIN, R.id.ivReceivePassword));
        // Success closes the login dialog, then a toast confirms and exactly one mail goes to the
        // known address.
        TestEnv.waitFor(() -> !shown(LOGIN));
        assertEquals(tab.getString(R.string.account_forgot_password_sent), ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> mails = BackendServer.outbox();
        assertEquals(1, mails.size());
        assertEquals("malee@example.com", mails.get(0).get("to"));
    }

    /** Job 12: the address, edited with the Thai address lookup, is saved on the server. */
    @Test
    public void editedAddressIsSavedOnTheServer() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        menu(R.id.menuEditAddress);
        // The address dialog opens filled in from the stored profile.
        assertEquals("99/9", text(ADDRESS, R.id.edtHouseNumber));
        assertEquals("10110", text(ADDRESS, R.id.autoCompletePostCode));

        type(ADDRESS, R.id.autoCompletePostCode, "50200");
        click(view(ADDRESS, R.id.ivUpdateAddress));
        // Changing only the post code is refused with address_error, and the dialog stays open.
        assertEquals(tab.getString(R.string.address_error), text(ADDRESS, R.id.tvErrorUpdateAddress));

        // The suggestion text pairs the sub-district with its province after ">>"; picking it
        // fills the district and the post code from the lookup.
        TestEnv.pickSuggestion(view(ADDRESS, R.id.autoCompleteSubDistrict), "สีลม", "สีลม>>กรุงเทพมหานคร");
        assertEquals("บางรัก", text(ADDRESS, R.id.autoCompleteDistrict));
        assertEquals("10500", text(ADDRESS, R.id.autoCompletePostCode));
        type(ADDRESS, R.id.edtHouseNumber, "1/2");
        type(ADDRESS, R.id.edtRoad, "สีลม");
        click(view(ADDRESS, R.id.ivUpdateAddress));
        // Waits until the dialog has closed and Hawk holds the new post code, so the saved profile
        // was stored on the device as well.
        TestEnv.waitFor(() -> !shown(ADDRESS) && profile() != null && "10500".equals(profile().getPostcode()));
        assertEquals(tab.getString(R.string.account_address_updated), ShadowToast.getTextOfLatestToast());
        // On the server, address holds the house number, tambon the sub-district and amphore the
        // district.
        JSONObject saved = BackendServer.profileOf("somchai@example.com");
        assertEquals("1/2", saved.getString("address"));
        assertEquals("สีลม", saved.getString("road"));
        assertEquals("สีลม", saved.getString("tambon"));
        assertEquals("บางรัก", saved.getString("amphore"));
        assertEquals("กรุงเทพมหานคร", saved.getString("province"));
        assertEquals("10500", saved.getString("postcode"));
    }

    /** Job 13: change the password (a wrong current one refused), then log in with the new one. */
    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        menu(R.id.menuChangePassword);
        type(PASSWORD, R.id.edtCurrentPassword, "not-my-password");
        type(PASSWORD, R.id.edtNewPassword, "fresh-pass");
        type(PASSWORD, R.id.edtConfirmNewPassword, "fresh-pass");
        click(view(PASSWORD, R.id.ivChangePassword));
        // A wrong current password is refused by the server, so its message comes only after the
        // reply.
        TestEnv.waitFor(() -> tab.getString(R.string.dialog_register_text_warning_current_password).equals(text(PASSWORD, R.id.tvErrorChangePassword)));

        type(PASSWORD, R.id.edtCurrentPassword, "secret123");
        click(view(PASSWORD, R.id.ivChangePassword));
        TestEnv.waitFor(() -> !shown(PASSWORD));
        assertEquals(tab.getString(R.string.account_change_password_done), ShadowToast.getTextOfLatestToast());

        // logOut revokes the tokens and refreshes, so the next login really checks the password
        // again.
        logOut("somchai@example.com");
        logIn("somchai@example.com", "secret123");
        // The old password now fails, which shows the change reached the server.
        TestEnv.waitFor(() -> tab.getString(R.string.dialog_login_text_error_not_correct).equals(text(LOGIN, R.id.tvError)));
        // Only the password is typed again; the email is still in the login dialog.
        type(LOGIN, R.id.edtPassword, "fresh-pass");
        click(view(LOGIN, R.id.ivLogin));
        TestEnv.waitFor(() -> profile() != null && "somchai@example.com".equals(profile().getEmail()));
    }

    /** Job 14: the points-expiring notice shows the profile's points and date. */
    @Test
    public void expiringPointsNoticeShowsThePointsAndDate() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        menu(R.id.menuExpirePoints);
        String points = text("expirePointsDialog", R.id.tvExpirePoint);
        // The expiring points come from the profile and are followed by the point unit, here 200.
        assertEquals("200 " + tab.getString(com.adapter.oishi.R.string.text_oishi_point), points);

        Calendar date = Calendar.getInstance();
        date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                BackendServer.profileOf("somchai@example.com").getString("dateExpirePoint")));
        String month = new DateFormatSymbols(new Locale("th", "TH")).getMonths()[date.get(Calendar.MONTH)];
        // The expected text is built from the server's dateExpirePoint: the day of the month and
        // the Thai month name, put in place of xxx in date_expire_point.
        String expected = tab.getString(R.string.date_expire_point).replace("xxx", date.get(Calendar.DAY_OF_MONTH) + " " + month);
        assertEquals(expected, text("expirePointsDialog", R.id.tvDateExpirePoint));
        // A recreated tab host (a turned screen) shows the notice again with the same points.
        controller.recreate();
        // recreate() makes a new activity, so tab must be taken again before any dialog is looked
        // up.
        tab = controller.get();
        assertEquals(points, text("expirePointsDialog", R.id.tvExpirePoint));
        click(view("expirePointsDialog", R.id.ivClose));
        assertFalse(shown("expirePointsDialog"));
    }

    /** Job 15: contact us opens the Messenger link of the config. */
    @Test
    public void contactUsOpensTheConfiguredMessengerLink() throws Exception {
        launch();
        menu(R.id.menuContactUs);
        // No app is registered for the chat app's own scheme here, so the click opens the
        // configured web link with a VIEW intent and closes the dialog.
        click(view("contactUsDialog", R.id.llOpenFBMessenger));
        Intent opened = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://m.me/rewards.example"), opened.getData());
        assertFalse(shown("contactUsDialog"));
    }

    /** Job 16: friend-get-friend shows the share URL as text and QR, the friends, and copies the URL. */
    @Test
    public void friendsTabShowsAndCopiesTheShareUrl() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        click(tab.findViewById(R.id.tabFriends));
        View page = friendsPage();
        // The share URL is read from the server profile and compared with the text decoded from
        // the QR image and with the clipboard.
        String url = BackendServer.profileOf("somchai@example.com").getString("shareurl");
        assertEquals(url, qrText((ImageView) page.findViewById(R.id.ivQRCode)));
        // The highlight text puts 50 in place of xxx.
        assertEquals(tab.getString(com.adapter.oishi.R.string.account_friend_highlight).replace("xxx", "50"),
                ((TextView) page.findViewById(R.id.tvHilight)).getText().toString());

        RecyclerView friends = page.findViewById(R.id.recyclerView);
        // The friend list fills after the page appears, so the test waits for its single row
        // before reading the display name.
        TestEnv.waitFor(() -> friends.getChildCount() == 1);
        assertEquals("มาลี ส.", ((TextView) friends.getChildAt(0).findViewById(R.id.tvFriendName)).getText().toString());

        // Clicking the share URL copies it to the clipboard and shows a success toast.
        click(page.findViewById(R.id.tvShareUrl));
        ClipboardManager clipboard = (ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(tab.getString(com.adapter.oishi.R.string.friend_get_friend_text_share_url_copy_success), ShadowToast.getTextOfLatestToast());
    }

    /** Job 17: a profile without an address is asked for one, and the forced dialog saves it. */
    @Test
    public void profileWithoutAddressIsAskedToAddOne() throws Exception {
        launch();
        logIn("malee@example.com", "malee1234");
        // Waits for both the consent and at least one profile reload, so the address prompt has
        // had its chance to show and must not show yet.
        TestEnv.waitFor(() -> shown(CONSENT) && profileReloads > 0);
        assertFalse("the consent comes first", shown(FORCE_ADDRESS));
        acceptConsent();
        TestEnv.waitFor(() -> shown(FORCE_ADDRESS));
        // The prompt cannot be cancelled, so back cannot skip it.
        assertFalse(dialog(FORCE_ADDRESS).isCancelable());
        // A recreated tab host (a turned screen) shows the prompt again, and it still leads on.
        controller.recreate();
        tab = controller.get();
        TestEnv.waitFor(() -> shown(FORCE_ADDRESS));
        // OK swaps the prompt for the address dialog, which also cannot be cancelled and hides its
        // back button.
        click(view(FORCE_ADDRESS, R.id.ivOk));
        assertFalse(shown(FORCE_ADDRESS));
        assertFalse(dialog(ADDRESS).isCancelable());
        assertFalse(view(ADDRESS, R.id.ivBack).isShown());

        type(ADDRESS, R.id.edtHouseNumber, "7");
        // Picking the post code suggestion fills the province, district and sub-district; the
        // province saved here is Chiang Mai.
        TestEnv.pickSuggestion(view(ADDRESS, R.id.autoCompletePostCode), "50300", "50300>>ช้างม่อย");
        click(view(ADDRESS, R.id.ivUpdateAddress));
        TestEnv.waitFor(() -> !shown(ADDRESS) && profile() != null && "50300".equals(profile().getPostcode()));
        // The condition always holds, so nothing is checked here; the call only gives pending work
        // a turn before the test checks that the prompt has not come back.
        TestEnv.waitFor(() -> true);
        assertFalse(shown(FORCE_ADDRESS));
        JSONObject saved = BackendServer.profileOf("malee@example.com");
        assertEquals("เชียงใหม่", saved.getString("province"));
        // The server clears its forceupdateaddress flag once the address is saved.
        assertEquals("0", saved.getString("forceupdateaddress"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** The login page's own checks come one at a time and send nothing. */
    @Test
    public void loginChecksItsFieldsBeforeAsking() throws Exception {
        launch();
        menu(R.id.menuLogin);
        type(LOGIN, R.id.edtEmail, "malee@example.com");
        click(view(LOGIN, R.id.ivLogin));
        // With only the email typed, the password message shows.
        assertEquals(tab.getString(R.string.dialog_login_alert_password), text(LOGIN, R.id.tvError));
        type(LOGIN, R.id.edtEmail, "malee.example.com");
        type(LOGIN, R.id.edtPassword, "malee1234");
        click(view(LOGIN, R.id.ivLogin));
        // A well-formed password does not help a malformed email; neither attempt reached
        // /api/login.
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_format_email), text(LOGIN, R.id.tvError));
        assertTrue(requests("/api/login").isEmpty());
    }

    /** A login refused with dConsent shows the consent; closing keeps the user out, accepting lets them in. */
    @Test
    public void refusedConsentKeepsTheUserOutUntilAccepted() throws Exception {
        launch();
        logIn("niran@example.com", "niran1234");
        TestEnv.waitFor(() -> shown(CONSENT));
        click(view(CONSENT, R.id.ivCloseCondition));
        // Closing the consent keeps the login from finishing: no profile is stored.
        assertFalse(shown(CONSENT));
        assertNull(profile());

        // The login dialog is still open with its fields, so a second click sends the same login
        // again.
        click(view(LOGIN, R.id.ivLogin));
        TestEnv.waitFor(() -> shown(CONSENT));
        assertFalse("accept stays off until the terms are ticked", view(CONSENT, R.id.btnAcceptConsent).isEnabled());
        acceptConsent();
        // The login is sent again by itself once the consent is in.
        TestEnv.waitFor(() -> profile() != null && "niran@example.com".equals(profile().getEmail()));
        assertEquals("1.0", BackendServer.profileOf("niran@example.com").getString("consentrev"));
        assertFalse(shown(LOGIN));
    }

    /** Consent is asked only when the profile's revision is behind the config's live version. */
    @Test
    public void consentFollowsTheConfigVersion() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        assertFalse(shown(CONSENT));

        logOut("somchai@example.com");
        // Moving the live version in the database past the stored 1.0 makes the next login ask
        // again.
        FirebaseDatabase.getInstance().getReference("Loyalty2020/consent_version/value").setValue("1.1");
        TestEnv.waitFor(() -> true);
        logIn("somchai@example.com", "secret123");
        TestEnv.waitFor(() -> shown(CONSENT));
        click(view(CONSENT, R.id.ivAcceptCondition));
        click(view(CONSENT, R.id.ivAcceptCondition1));
        // Here both boxes are ticked, and the consent request carries accept and accept1 as "1".
        click(view(CONSENT, R.id.btnAcceptConsent));
        TestEnv.waitFor(() -> "1.1".equals(BackendServer.profileOf("somchai@example.com").getString("consentrev")));
        Map<String, String> sent = requests("/api/consent").get(0);
        assertEquals("1", sent.get("accept"));
        assertEquals("1", sent.get("accept1"));
    }

    /** Logged in, the tab host asks by itself: when the config's version moves on, and when it opens behind. */
    @Test
    public void theTabHostAsksForABehindConsentByItself() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        assertFalse(shown(CONSENT));
        // While the user is logged in, a version change in the database alone brings up the
        // consent, with no new login.
        FirebaseDatabase.getInstance().getReference("Loyalty2020/consent_version/value").setValue("1.1");
        TestEnv.waitFor(() -> shown(CONSENT));

        // The tab host is destroyed without accepting; the new one finds the stored revision
        // behind and asks on its own.
        controller.pause().stop().destroy();
        launch();
        TestEnv.waitFor(() -> shown(CONSENT));
        acceptConsent();
        // acceptConsent has already waited for the dialog to close, so the server holds the new
        // revision.
        assertEquals("1.1", BackendServer.profileOf("somchai@example.com").getString("consentrev"));
    }

    /** Forgot password checks the email on the page and sends nothing for a bad one; back returns. */
    @Test
    public void forgotPasswordChecksTheEmailFirst() throws Exception {
        launch();
        menu(R.id.menuLogin);
        click(view(LOGIN, R.id.tvForgotPassword));
        // The forgot-password form replaces the login form inside the same dialog.
        assertFalse(view(LOGIN, R.id.layoutLogin).isShown());
        click(view(LOGIN, R.id.ivReceivePassword));
        // An empty email gets alert_register_email, and a partial one gets the format message.
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_email), text(LOGIN, R.id.tvErrorForgotPassword));
        type(LOGIN, R.id.edtForgotEmail, "malee@");
        click(view(LOGIN, R.id.ivReceivePassword));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_format_email), text(LOGIN, R.id.tvErrorForgotPassword));
        assertTrue(requests("/api/forgotPassword").isEmpty());

        click(view(LOGIN, R.id.llContainerBack));
        // The back row brings the login form back and hides the forgot-password form.
        assertTrue(view(LOGIN, R.id.layoutLogin).isShown());
        assertFalse(view(LOGIN, R.id.layoutForgotPassword).isShown());
    }

    /** The profile menu follows the login state. */
    @Test
    public void profileMenuFollowsTheLoginState() throws Exception {
        launch();
        // Logged out, login and contact us are visible and the account items are hidden; logged
        // in, login is hidden and the account items are shown.
        PopupMenu out = openMenu();
        assertTrue(out.getMenu().findItem(R.id.menuLogin).isVisible());
        assertFalse(out.getMenu().findItem(R.id.menuEditAddress).isVisible());
        assertFalse(out.getMenu().findItem(R.id.menuChangePassword).isVisible());
        assertFalse(out.getMenu().findItem(R.id.menuExpirePoints).isVisible());
        assertTrue(out.getMenu().findItem(R.id.menuContactUs).isVisible());
        // Dismissed so the next openMenu finds a new popup.
        out.dismiss();

        logInAs("somchai@example.com", "secret123");
        PopupMenu in = openMenu();
        assertFalse(in.getMenu().findItem(R.id.menuLogin).isVisible());
        assertTrue(in.getMenu().findItem(R.id.menuEditAddress).isVisible());
        assertTrue(in.getMenu().findItem(R.id.menuChangePassword).isVisible());
        assertTrue(in.getMenu().findItem(R.id.menuExpirePoints).isVisible());
    }

    /** The address needs every field but the road, and each lookup fills the other parts. */
    @Test
    public void addressNeedsItsFieldsAndEachLookupFillsTheRest() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        menu(R.id.menuEditAddress);
        assertTrue(view(ADDRESS, R.id.ivBack).isShown());
        // A house number of one space counts as empty and gives address_alert.
        type(ADDRESS, R.id.edtHouseNumber, " ");
        click(view(ADDRESS, R.id.ivUpdateAddress));
        assertEquals(tab.getString(R.string.address_alert), text(ADDRESS, R.id.tvErrorUpdateAddress));

        // Each lookup field fills the other parts: a district fills the province and post code,
        // and a province fills the district and post code.
        TestEnv.pickSuggestion(view(ADDRESS, R.id.autoCompleteDistrict), "เมืองภูเก็ต", "เมืองภูเก็ต>>ราไวย์");
        assertEquals("ภูเก็ต", text(ADDRESS, R.id.autoCompleteProvince));
        assertEquals("83130", text(ADDRESS, R.id.autoCompletePostCode));
        TestEnv.pickSuggestion(view(ADDRESS, R.id.autoCompleteProvince), "เชียงใหม่", "เชียงใหม่>>สันทรายหลวง");
        assertEquals("สันทราย", text(ADDRESS, R.id.autoCompleteDistrict));
        assertEquals("50210", text(ADDRESS, R.id.autoCompletePostCode));
        // Neither the refusal nor the lookups sent anything to /api/updateAddress.
        assertTrue(requests("/api/updateAddress").isEmpty());

        // Back closes the dialog without saving, so the server keeps the old post code.
        click(view(ADDRESS, R.id.ivBack));
        assertFalse(shown(ADDRESS));
        assertEquals("10110", BackendServer.profileOf("somchai@example.com").getString("postcode"));
    }

    /** The password page's own checks: every field, six characters, the same new password twice. */
    @Test
    public void changePasswordChecksTheFieldsBeforeAsking() throws Exception {
        launch();
        logInAs("somchai@example.com", "secret123");
        menu(R.id.menuChangePassword);
        click(view(PASSWORD, R.id.ivChangePassword));
        // With every field empty, the current password is asked for first.
        assertEquals(tab.getString(com.adapter.oishi.R.string.dialog_change_password_alert_input_current_password), text(PASSWORD, R.id.tvErrorChangePassword));
        type(PASSWORD, R.id.edtCurrentPassword, "secret123");
        // "abc" is shorter than six characters, so the format message shows.
        type(PASSWORD, R.id.edtNewPassword, "abc");
        type(PASSWORD, R.id.edtConfirmNewPassword, "abc");
        click(view(PASSWORD, R.id.ivChangePassword));
        assertEquals(tab.getString(com.adapter.oishi.R.string.dialog_change_password_alert_format_password), text(PASSWORD, R.id.tvErrorChangePassword));
        // Both are seven characters and differ only in the last letter, so only the match check
        // fails.
        type(PASSWORD, R.id.edtConfirmNewPassword, "abcdefg");
        type(PASSWORD, R.id.edtNewPassword, "abcdefh");
        click(view(PASSWORD, R.id.ivChangePassword));
        assertEquals(tab.getString(com.adapter.oishi.R.string.dialog_change_password_alert_new_password_not_match), text(PASSWORD, R.id.tvErrorChangePassword));
        // None of the three refusals reached /api/updatePassword.
        assertTrue(requests("/api/updatePassword").isEmpty());
    }

    /** With Messenger installed, contact us opens the app's own link for the configured page. */
    @Test
    public void contactUsPrefersTheMessengerApp() throws Exception {
        launch();
        // Registers a handler for the chat app's own scheme; with it present, the click opens that
        // scheme instead of the web link.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.facebook.orca";
        messenger.activityInfo.name = "com.facebook.orca.Main";
        shadowOf(tab.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/rewards.example")), messenger);
        menu(R.id.menuContactUs);
        click(view("contactUsDialog", R.id.llOpenFBMessenger));
        assertEquals(Uri.parse("fb-messenger://user/rewards.example"), shadowOf(tab).getNextStartedActivity().getData());
    }

    /** The friends tab needs a login; a profile without friends gets no list. */
    @Test
    public void friendsTabNeedsALoginAndHidesAnEmptyList() throws Exception {
        launch();
        // Logged out, the friends tab is disabled.
        assertFalse(tab.findViewById(R.id.tabFriends).isEnabled());
        logInAs("anan@example.com", "anan1234");
        click(tab.findViewById(R.id.tabFriends));
        View page = friendsPage();
        // A profile without friends shows neither the list nor its heading.
        assertEquals(View.GONE, page.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ivTopicHistoryFriendGetFriend).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The launcher, then the tab host it opens. */
    private void launch() throws Exception {
        // setup() takes TabActivity through create, start and resume with TestEnv's intent, and
        // visible() attaches its window so views report as shown.
        controller = Robolectric.buildActivity(TabActivity.class, TestEnv.tabHostIntent(null)).setup().visible();
        tab = controller.get();
        TestEnv.waitFor(() -> true);
    }

    private PopupMenu openMenu() {
        // Clicking the profile tab shows a popup menu, and Robolectric hands back the most recent
        // one.
        click(tab.findViewById(R.id.tabProfile));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void menu(int itemId) {
        PopupMenu popup = openMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // A hidden item fails the test here, so a menu job can't run in the wrong login state.
        assertTrue(item.isVisible());
        // Calls the menu's click listener directly, then dismisses the popup and idles the main
        // looper so the dialog it opened gets shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        popup.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment dialog(String tag) {
        // Pending transactions run first, or a dialog that was just shown is not yet found by its
        // tag.
        tab.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) tab.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean shown(String tag) {
        DialogFragment dialog = dialog(tag);
        // A fragment that is found but whose dialog is absent or not showing counts as not shown.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String tag, int id) {
        // Fails with the tag in the message when the dialog isn't showing, before any view lookup.
        assertTrue(tag + " shown", shown(tag));
        return (T) dialog(tag).requireView().findViewById(id);
    }

    private String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    private void type(String tag, int id, String text) {
        EditText field = view(tag, id);
        // Focus comes first, as a user's would, and setText replaces any earlier text.
        field.requestFocus();
        field.setText(text);
    }

    private static GetInfoModel profile() {
        // Null when no one is logged in.
        return Hawk.get("GetInfoModel");
    }

    private void logIn(String email, String password) {
        menu(R.id.menuLogin);
        type(LOGIN, R.id.edtEmail, email);
        type(LOGIN, R.id.edtPassword, password);
        click(view(LOGIN, R.id.ivLogin));
    }

    private void logInAs(String email, String password) throws Exception {
        logIn(email, password);
        // Waits until Hawk holds this account's profile and the login dialog has closed.
        TestEnv.waitFor(() -> profile() != null && email.equals(profile().getEmail()) && !shown(LOGIN));
        TestEnv.waitFor(() -> true);
    }

    private void acceptConsent() throws Exception {
        // Only the first checkbox is ticked before accepting.
        click(view(CONSENT, R.id.ivAcceptCondition));
        click(view(CONSENT, R.id.btnAcceptConsent));
        TestEnv.waitFor(() -> !shown(CONSENT));
    }

    /** The server ends the session; the next profile reload (pull to refresh) logs the app out. */
    private void logOut(String email) throws Exception {
        // The tokens are revoked on the server first, so the profile reload that the refresh
        // starts fails and logs the app out.
        BackendServer.revokeTokens(email);
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestEnv.waitFor(() -> profile() == null);
    }

    private static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new java.util.ArrayList<>();
        // Keeps only the logged requests whose path matches exactly, in log order; an empty result
        // shows nothing was sent.
        for (Map<String, String> r : BackendServer.requestLog()) if (path.equals(r.get("path"))) found.add(r);
        return found;
    }

    private View friendsPage() throws Exception {
        // A one-slot array lets the lambda keep the fragment it found.
        Fragment[] page = new Fragment[1];
        // Waits until the content container holds the friends fragment with its view built and its
        // share-URL click wired.
        TestEnv.waitFor(() -> (page[0] = tab.getSupportFragmentManager().findFragmentById(R.id.contentContainer)) instanceof FriendGetFriedndFragment
                && page[0].getView() != null && page[0].getView().findViewById(R.id.tvShareUrl).hasOnClickListeners());
        return page[0].requireView();
    }

    /** The text of the QR code an image shows. */
    private static String qrText(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The bitmap's pixels, read row by row, become a luminance source that is binarized and
        // decoded as a QR code; a failed decode throws and fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
