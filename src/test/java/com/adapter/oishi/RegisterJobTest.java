/*
 * Walks the register dialog through its pages under Robolectric: email and passwords, then name
 * with birthday and gender, then mobile with province, then a verify page gated by the conditions
 * dialog, and finally a start page after success. Each test launches the tab host and opens the
 * register dialog through the profile menu's login dialog. It drives views found inside the
 * showing dlgRegisterFragment. Results are read back from the dialog's views, Hawk, shared
 * preferences, and BackendServer's stored profiles and request log. The limit test changes
 * max_register in the realtime database and compares it with the num_register count kept on the
 * device.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.adapter.oishi.TestEnv.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.Fragment.dlgConditionFragment;
import com.adapter.oishi.Fragment.dlgRegisterFragment;
import com.adapter.oishi.Model.GetInfoModel;
import com.google.firebase.database.FirebaseDatabase;
import com.orhanobut.hawk.Hawk;

import digital.adapter.oishi.Activity.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import backend.BackendServer;

/**
 * Job 10: the register wizard opened from the login dialog of the tab host's profile menu, its
 * pages' checks, and the device limit from the config.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    /**
     * Set by launch so tearDown can pause, stop and destroy the tab host; it stays null if a test
     * fails before launching.
     */
    private ActivityController<TabActivity> controller;
    private TabActivity tab;

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Job 10: every page (a taken email shown once), the conditions accepted, then logged in. */
    @Test
    public void registerThroughAllPagesLogsIn() throws Exception {
        launch();
        openRegister();
        type(R.id.edtEmail, "somchai@example.com");
        type(R.id.edtPassword, "dao12345");
        type(R.id.edtConfirmPassword, "dao12345");
        // This email is already registered on the backend, so the check answers asynchronously
        // with the email-registered error and the wizard stays on the email page.
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> tab.getString(com.adapter.oishi.R.string.alert_email_registed).equals(text(R.id.tvError)));
        assertTrue(view(R.id.layout_email).isShown());

        // Only the email changes; the passwords typed earlier are still in their fields.
        type(R.id.edtEmail, "dao@example.com");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> view(R.id.layout_name).isShown());
        type(R.id.edtName, "ดาว");
        type(R.id.edtLastName, "ประกาย");
        // The month is zero-based, so (1992, 2, 14) is 14 March, later stored as bhd 1992-03-14.
        pickBirthday(1992, 2, 14);
        pickGender(R.id.menuGenderFemale);
        click(view(R.id.ivNext));

        // No wait is needed here: the name page moves on at once, unlike the email page, which
        // waits for a server check.
        assertTrue(view(R.id.layout_tel).isShown());
        type(R.id.edtTel, "0855555555");
        // The province is taken from the suggestions by typing a prefix and choosing the full
        // name; a freely typed name is refused in the later-pages test.
        TestEnv.pickSuggestion(view(R.id.autoCompleteProvince), "เชียง", "เชียงใหม่");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> view(R.id.layout_verify).isShown());
        assertEquals("ดาว", text(R.id.tvName));
        assertEquals("0855555555", text(R.id.tvTel));
        assertEquals("เชียงใหม่", text(R.id.tvProvince));

        // Confirm stays disabled until the conditions dialog is opened from the verify page and
        // both its accept control and its consent button are tapped.
        assertFalse("confirm waits for the conditions", view(R.id.ivNext).isEnabled());
        click(view(R.id.llContainerCondition));
        click(conditionView(R.id.ivAcceptCondition));
        click(conditionView(R.id.btnAcceptConsent));
        assertTrue(view(R.id.ivNext).isEnabled());
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> view(R.id.layout_start).isShown());
        assertEquals(tab.getString(com.adapter.oishi.R.string.dialog_register_text_title_page_start), text(R.id.tvTitle));

        // After success, the profile is kept in Hawk under GetInfoModel and num_register counts
        // one registration on this device. The consent revision reaches the backend separately,
        // hence the wait before reading the saved profile.
        GetInfoModel profile = Hawk.get("GetInfoModel");
        assertEquals("dao@example.com", profile.getEmail());
        assertEquals("1992-03-14", profile.getBhd());
        assertEquals(1, SharePreferenceManager.getDataInt("num_register"));
        TestEnv.waitFor(() -> "1.0".equals(BackendServer.profileOf("dao@example.com").getString("consentrev")));
        JSONObject saved = BackendServer.profileOf("dao@example.com");
        assertEquals("ดาว", saved.getString("firstname"));
        assertEquals("female", saved.getString("gender"));
        assertEquals("1992-03-14", saved.getString("bhd"));
        assertEquals("0855555555", saved.getString("mobile"));
        assertEquals("เชียงใหม่", saved.getString("province"));

        // Tapping on from the start page closes the dialog. The profile tab then shows its label
        // with the saved profile's point balance in parentheses.
        click(view(R.id.ivNextSuccess));
        TestEnv.waitFor(() -> register() == null);
        TestEnv.waitFor(() -> (tab.getString(R.string.tab_profile) + " (" + saved.getString("point") + ")")
                .equals(((TextView) tab.findViewById(R.id.tabProfile)).getText().toString()));
    }

    /** The email page: the passwords must match and be long enough, and the email must be deliverable. */
    @Test
    public void emailPageRefusesBadPasswordsAndUndeliverableEmail() throws Exception {
        launch();
        openRegister();
        // Next with every field empty fails first on the email check.
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_email), text(R.id.tvError));
        type(R.id.edtEmail, "new.member@example.com");
        // abc12 fails the format check, while abc123 passes later, so the two differ only in
        // length.
        type(R.id.edtPassword, "abc12");
        type(R.id.edtConfirmPassword, "abc12");
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_format_password), text(R.id.tvError));
        // Confirm is typed before password here; in either order, a mismatch shows the warning.
        type(R.id.edtConfirmPassword, "abc123");
        type(R.id.edtPassword, "abc124");
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.dialog_register_text_warning_password), text(R.id.tvError));

        type(R.id.edtPassword, "abc123");
        // An address the deliverability check rejects keeps the wizard on the email page. The last
        // /api/check request records the email and access_key the app sent.
        type(R.id.edtEmail, "nobody@example.com");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> tab.getString(com.adapter.oishi.R.string.dialog_register_alert_email_not_valid).equals(text(R.id.tvError)));
        Map<String, String> check = last("/api/check");
        assertEquals("nobody@example.com", check.get("email"));
        assertEquals("stand-in-mailbox-key", check.get("access_key"));
        assertTrue(view(R.id.layout_email).isShown());
    }

    /** The later pages: birthday, mobile format, a taken mobile, a province from the list, the conditions. */
    @Test
    public void laterPagesRefuseMissingOrTakenDetails() throws Exception {
        launch();
        openRegister();
        type(R.id.edtEmail, "new.member@example.com");
        type(R.id.edtPassword, "abc123");
        type(R.id.edtConfirmPassword, "abc123");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> view(R.id.layout_name).isShown());
        type(R.id.edtName, "Kanda");
        type(R.id.edtLastName, "Dee");
        // Birthday is checked before gender, so each missing value gets its own message, in that
        // order.
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_birthday), text(R.id.tvError));
        pickBirthday(2000, 0, 1);
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_gender), text(R.id.tvError));
        pickGender(R.id.menuGenderMale);
        click(view(R.id.ivNext));

        // A nine-digit number without the leading 0 fails the format check.
        type(R.id.edtTel, "855555555");
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.alert_register_format_tel), text(R.id.tvError));
        type(R.id.edtTel, "0812345678");
        // A province typed freely instead of picked from the list is refused.
        type(R.id.autoCompleteProvince, "Bangkok");
        click(view(R.id.ivNext));
        assertEquals(tab.getString(com.adapter.oishi.R.string.address_error_province), text(R.id.tvError));
        // This number is already in use on the backend, which the app learns asynchronously, so
        // the wizard stays on the mobile page.
        type(R.id.autoCompleteProvince, "ภูเก็ต");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> tab.getString(com.adapter.oishi.R.string.alert_register_existing_tel).equals(text(R.id.tvError)));
        assertTrue(view(R.id.layout_tel).isShown());

        // Going back keeps what the name page held, and Next returns to the mobile page without
        // retyping.
        click(view(R.id.llContainerBack));
        assertEquals("Kanda", text(R.id.edtName));
        click(view(R.id.ivNext));
        type(R.id.edtTel, "0866666666");
        click(view(R.id.ivNext));
        TestEnv.waitFor(() -> view(R.id.layout_verify).isShown());
        // Closing the conditions without accepting leaves confirm disabled, and nothing has been
        // saved on the backend for this email.
        click(view(R.id.llContainerCondition));
        click(conditionView(R.id.ivCloseCondition));
        assertFalse(view(R.id.ivNext).isEnabled());
        assertNull(BackendServer.profileOf("new.member@example.com"));
    }

    /** The register limit per device comes from the config and is counted on the device. */
    @Test
    public void deviceLimitFromTheConfigIsHonoured() throws Exception {
        launch();
        // The config value reaches ApiHelper asynchronously, so the wait makes sure the dialog
        // opens against 2. With num_register also at 2, the limit is reached and the limitation
        // layout replaces the email page.
        FirebaseDatabase.getInstance().getReference("Loyalty2020/max_register/value").setValue("2");
        SharePreferenceManager.save("num_register", 2);
        TestEnv.waitFor(() -> com.adapter.oishi.API.ApiHelper.maxRegister == 2);
        openRegister();
        assertTrue(view(R.id.layout_register_limitation).isShown());
        assertFalse(view(R.id.layout_email).isShown());
        assertFalse(view(R.id.ivNext).isEnabled());
        click(view(R.id.ivClose));

        // Raising the limit to 3 lets the same device, with 2 registrations, register again.
        FirebaseDatabase.getInstance().getReference("Loyalty2020/max_register/value").setValue("3");
        TestEnv.waitFor(() -> com.adapter.oishi.API.ApiHelper.maxRegister == 3);
        openRegister();
        assertTrue(view(R.id.layout_email).isShown());
        assertTrue(view(R.id.ivNext).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    private void launch() throws Exception {
        // The tab host is made visible because the isShown assertions need views in a visible
        // window.
        controller = Robolectric.buildActivity(TabActivity.class, TestEnv.tabHostIntent(null)).setup().visible();
        tab = controller.get();
        TestEnv.waitFor(() -> true);
    }

    /** Profile menu, log in, then the login dialog's "no account" link. */
    private void openRegister() {
        click(tab.findViewById(R.id.tabProfile));
        // The popup's listener is called directly with the login item. Idling the main looper and
        // executing pending transactions then makes the login dialog findable by its tag.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem login = popup.getMenu().findItem(R.id.menuLogin);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(login);
        popup.dismiss();
        ShadowLooper.idleMainLooper();
        tab.getSupportFragmentManager().executePendingTransactions();
        DialogFragment loginDialog = (DialogFragment) tab.getSupportFragmentManager().findFragmentByTag("fragmentDialog");
        click(loginDialog.requireView().findViewById(R.id.tvNoAccount));
        // register() only counts a dlgRegisterFragment whose dialog is showing, so this confirms
        // the link opened it.
        assertNotNull(register());
    }

    private <T extends Fragment> T shownDialog(Class<T> type) {
        // Pending transactions run first, so a dialog just shown or dismissed is seen. The method
        // returns the first fragment of the type whose dialog exists and is showing, or null;
        // register() == null is how the tests know the wizard closed.
        tab.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) return type.cast(f);
        }
        return null;
    }

    private dlgRegisterFragment register() {
        return shownDialog(dlgRegisterFragment.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Every lookup goes through the showing register dialog. Ids from other screens give null,
        // and calling this after the dialog closes throws a NullPointerException.
        return (T) register().requireView().findViewById(id);
    }

    private View conditionView(int id) {
        return shownDialog(dlgConditionFragment.class).requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        EditText field = view(id);
        // Focus moves to the field before the text is set, as it would when a user types.
        field.requestFocus();
        field.setText(text);
    }

    /** Taps the birthday field and sets the date in the picker it opens (month from 0). */
    private void pickBirthday(int year, int month, int day) {
        click(view(R.id.edtBirthDay));
        // The picker is the latest dialog Robolectric recorded. updateDate takes a zero-based
        // month, and the positive button delivers the date to the field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateDate(year, month, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void pickGender(int itemId) {
        click(view(R.id.edtSex));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener gets the item directly, and afterwards the chosen item's title must appear
        // in the gender field.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        popup.dismiss();
        assertEquals(popup.getMenu().findItem(itemId).getTitle().toString(), text(R.id.edtSex));
    }

    private static Map<String, String> last(String path) {
        Map<String, String> found = null;
        // The whole log is scanned and the last matching request is kept, so later calls to the
        // same path win; the assert fails if none was made.
        for (Map<String, String> r : BackendServer.requestLog()) if (path.equals(r.get("path"))) found = r;
        assertNotNull(path + " requested", found);
        return found;
    }
}
