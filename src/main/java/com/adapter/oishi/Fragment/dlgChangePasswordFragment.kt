/*
 * A full-screen dialog for changing the user's password. It shows the cached profile, checks three
 * password fields on the device, then posts them to the server and reports the outcome to a
 * listener. onViewCreated styles the window, wires the click handlers through bindEvent, fills the
 * header from the GetInfoModel stored in Hawk, and masks all three fields. Each eye icon's tag,
 * "SHOW" or "HIDE", records the mask state: showPassword and hidePassword write it and the click
 * handlers read it. Only a "complete" server result closes the dialog; any other result is shown
 * in tvErrorChangePassword.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.loadImage
import adapter.com.extention.loadProfile
import adapter.com.extention.setTextDecimal

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk

import java.util.HashMap
import java.util.Objects

import kotlinx.android.synthetic.main.fragment_dialog_change_password.*

import org.json.JSONObject

class dlgChangePasswordFragment : BaseDialogFragment() {

    /**
     * Sizes the window to fill the screen once the dialog starts; onViewCreated applies the same
     * size earlier.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With the two-argument inflate, a non-null container becomes the parent and is what gets
        // returned.
        return inflater.inflate(R.layout.fragment_dialog_change_password, container)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog?.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        if (window != null) {
            window.setBackgroundDrawable(resources.getDrawable(R.drawable.backgound_menu))
        }
        setStyle(STYLE_NO_INPUT, android.R.style.Theme)
        // A dim amount of zero leaves whatever is behind the dialog undarkened.
        dialog?.window?.setDimAmount(0f)

        // The error line stays hidden until a local check or a server reply fills it.
        tvErrorChangePassword?.visibility = View.GONE

        bindEvent()
        bindProfile()

        // hidePassword does nothing when an icon's tag is null, so an icon with no tag from the
        // layout never gets the "HIDE" tag and its click handler never toggles.
        hidePassword(ivNewShowPassword, edtNewPassword)
        hidePassword(ivCurrentShowPassword, edtCurrentPassword)
        hidePassword(ivConfirmShowPassword, edtConfirmNewPassword)

        // requireNonNull throws if the fragment has no context or activity at this point.
        FirebaseAnalytics.getInstance(Objects.requireNonNull<Context>(context))
            .setCurrentScreen(
                Objects.requireNonNull<FragmentActivity>(activity),
                "Profile_editPassword",
                null
            )
    }

    fun bindProfile() {
        // A null model means no profile is cached, so the header shows a default picture and
        // dashes.
        val getInfoModel: GetInfoModel? = Hawk.get<GetInfoModel>("GetInfoModel")
        if (getInfoModel == null) {
            ivProfile.loadImage(R.drawable.ic_defult)
            tvPoint.setText("-")
            tvName.setText("-")
            tvLastName.setText("-")
        } else {
            ivProfile.loadProfile(getInfoModel.profilepic)
            // point is force-unwrapped, so a cached model with a null point throws here.
            tvPoint.setTextDecimal(getInfoModel.point!!)
            tvName.setText(getInfoModel.firstname)
            tvLastName.setText(getInfoModel.lastname)
        }
    }
    /**
     * If the activity is null or not a TabActivity, the cast throws; the catch only logs it, so
     * analytics can never stop the button's action.
     */
    private fun trackClickAction(nameActionClick: String) {
        try {
            (activity as TabActivity?)!!.onClickAnalytics(nameActionClick)
        } catch (e: Exception) {
            BaseOnActivity.getInstance().Log("" + e.toString())
        }
    }

    fun bindEvent() {
        // Closing dismisses without saving state first, then tells the listener through
        // onClosePassword.
        ivBack.setOnClickListener {
            dismissAllowingStateLoss()
            listenerChangePassword?.onClosePassword()
        }
        ivChangePassword.setOnClickListener {
            // Checks run in order and the first failure shows its message and stops. Trimming
            // makes a field holding only spaces count as empty.
            if (TextUtils.isEmpty(edtCurrentPassword.text.toString().trim())) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_input_current_password)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edtNewPassword.text.toString().trim())) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_input_new_password)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edtConfirmNewPassword.text.toString().trim())) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_input_confirm_new_password)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(edtConfirmNewPassword.text.toString().trim())) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_input_confirm_new_password)
                return@setOnClickListener
            }

            // Lengths are measured after trimming: "abc12" (5) fails and "abc123" (6) passes.
            // callApiUpdatePassword sends the untrimmed text, so " abc123" passes here and is sent
            // with its leading space.
            if (edtConfirmNewPassword.text.toString().trim().length < 6 || edtNewPassword.text.toString().trim().length < 6) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_format_password)
                return@setOnClickListener
            }
            if (edtConfirmNewPassword.text.toString().trim() != edtNewPassword.text.toString().trim()) {
                tvErrorChangePassword?.visibility = View.VISIBLE
                tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_new_password_not_match)
                return@setOnClickListener
            }

            // The click is logged only after every local check has passed.
            trackClickAction("bt_profile_confirmpassword")

            callApiUpdatePassword()
        }
        ivNewShowPassword.setOnClickListener {
            // A null or empty tag ignores the tap. "SHOW" means the text is visible, so the tap
            // masks it. Any other tag, such as "HIDE", reveals it.
            if (ivNewShowPassword.tag != null) {
                if (TextUtils.isEmpty(ivNewShowPassword.tag.toString())) {
                    return@setOnClickListener
                }
                if (ivNewShowPassword.tag.toString() == "SHOW") {
                    hidePassword(ivNewShowPassword, edtNewPassword)
                } else {
                    showPassword(ivNewShowPassword, edtNewPassword)
                }
            }
        }
        ivCurrentShowPassword.setOnClickListener {
            if (ivCurrentShowPassword.tag != null) {
                if (TextUtils.isEmpty(ivCurrentShowPassword.tag.toString())) {
                    return@setOnClickListener
                }
                if (ivCurrentShowPassword.tag.toString() == "SHOW") {
                    hidePassword(ivCurrentShowPassword, edtCurrentPassword)
                } else {
                    showPassword(ivCurrentShowPassword, edtCurrentPassword)
                }
            }
        }

        ivConfirmShowPassword.setOnClickListener {
            if (ivConfirmShowPassword.tag != null) {
                if (TextUtils.isEmpty(ivConfirmShowPassword.tag.toString())) {
                    return@setOnClickListener
                }
                if (ivConfirmShowPassword.tag.toString() == "SHOW") {
                    hidePassword(ivConfirmShowPassword, edtConfirmNewPassword)
                } else {
                    showPassword(ivConfirmShowPassword, edtConfirmNewPassword)
                }
            }
        }
    }

    /**
     * Compares the raw text without trimming, unlike the checks in the confirm handler.
     */
    private fun validatePassword(): Boolean {

        return edtNewPassword.text.toString() == edtConfirmNewPassword.text.toString()

    }

    /**
     * Reveals the field's text and swaps the icon. It does nothing when the icon has no tag, which
     * matches the click handlers' null check.
     */
    private fun showPassword(icon: ImageView, edt: EditText) {

        if (icon.tag != null) {
            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_show_password))
            // Assigning the text back to itself re-sets the field's content before the input type
            // changes.
            edt.text = edt.text
            edt.inputType = InputType.TYPE_CLASS_TEXT
            icon.tag = "SHOW"
            edt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            // Changing the input type can replace the font, so the asset font is set last.
            // activity is force-unwrapped and throws if the fragment is detached.
            edt.typeface =
                Typeface.createFromAsset(activity!!.assets, "fonts/DB_HelvethaicaMon_X_Med.ttf")
        }

    }

    /**
     * Masks the field and marks the icon "HIDE"; onViewCreated calls it once for each field to set
     * the starting state.
     */
    private fun hidePassword(icon: ImageView, edt: EditText) {

        if (icon.tag != null) {
            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_hide_password))
            edt.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Puts the cursor after the last character, so typing continues at the end once the
            // input type has changed.
            edt.setSelection(edt.text.length)
            icon.tag = "HIDE"
            edt.transformationMethod = PasswordTransformationMethod.getInstance()
            edt.typeface =
                Typeface.createFromAsset(activity!!.assets, "fonts/DB_HelvethaicaMon_X_Med.ttf")
        }

    }

    private fun callApiUpdatePassword() {
        // Starts from the shared base request map, whose null result is force-unwrapped, and adds
        // the three raw field values under the server's key names.
        val mHMRequest: HashMap<String, String> = BaseOnActivity.getInstance()?.getRequest()!!
        mHMRequest["currentpassword"] = edtCurrentPassword.text.toString()
        mHMRequest["password"] = edtNewPassword.text.toString()
        mHMRequest["confirmpassword"] = edtConfirmNewPassword.text.toString()

        val mParams = ApiManager.ApiMangerParams()
        mParams.url = ApiHelper.URL_UPDATE_PROFILE_PASSWORD
        mParams.mHMRequest = mHMRequest
        // Only the JSON success callback acts. The other callbacks are empty, so a failure, a
        // disconnect or an invalid token leaves the dialog open with no message.
        ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {
                // A reply without a "result" key changes nothing on screen.
                if (jResponse!!.has("result")) {
                    // Only "complete" closes the dialog and notifies the listener through
                    // onUpdatePassword.
                    if (jResponse.getString("result") == "complete") {
                        dismissAllowingStateLoss()
                        listenerChangePassword?.onUpdatePassword()
                    } else {
                        // getString throws a JSONException if "detail" is missing. A detail that
                        // matches none of the three known codes still shows the error view, with
                        // whatever text it last held.
                        var detail = jResponse.getString("detail")

                        if (detail == "password_notematch") {
                            tvErrorChangePassword.text = resources.getText(R.string.dialog_change_password_alert_new_password_not_match)
                        } else if (detail == "password_required") {
                            tvErrorChangePassword.text = resources.getText(R.string.alert_register)
                        } else if (detail == "current_password_notmatch") {
                            tvErrorChangePassword.text = resources.getText(R.string.dialog_register_text_warning_current_password)
                        }
                        tvErrorChangePassword.visibility = View.VISIBLE
                    }
                }
            }

            override fun onSuccess(response: String?) {

            }

            override fun onFail(jResponse: JSONObject?) {

            }

            override fun onDisconnect() {

            }

            override fun onInvalidToken() {

            }

            override fun onUpdateView(jResponse: JSONObject?) {

            }
        }).doPostSOAP(mParams)
    }

    /**
     * Lets the host hear about a successful change or a close. Both calls come after the dialog
     * has been dismissed.
     */
    interface ListenerChangePassword {
        fun onUpdatePassword()
        fun onClosePassword()
    }

    /**
     * Stays null until setListener is called; calls go through ?. so, with no listener, closing
     * and success happen silently.
     */
    var listenerChangePassword: ListenerChangePassword? = null
    fun setListener(listenerChangePassword: ListenerChangePassword) {
        this.listenerChangePassword = listenerChangePassword
    }
}
