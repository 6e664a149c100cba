/*
 * Shows a login dialog with two pages, a sign-in form and a forgot-password form, which bindView
 * swaps in place. initInstance wires the clicks once the view exists. Each submit runs isValidate
 * for its page, then posts a request through ApiManager, and the API method turns the JSON reply
 * into a LoginListener or ForgotPasswordListener callback. Those callbacks update the error text,
 * store the profile with Hawk, post a GetProfileInfoEvent and report to the NewAccountListener set
 * through setDlgLoginListener. Header and message travel in the fragment arguments and the saved
 * state under the ARGS_ keys.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.setTextColorBetweenString

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.BaseObject.KeyboardHelper
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.requestForgotPasswordModel
import com.adapter.oishi.Model.requestLoginModel
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.fragment_dlg_login.view.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class dlgLoginFragment : BaseDialogFragment() {

    /**
     * Bundle keys shared by newInstance, onSaveInstanceState and the restore methods. They are
     * instance values, so newInstance has to create the dialog before it can read them.
     */
    val ARGS_HEADER = "dialog_header"
    val ARGS_MESSAGE = "dialog_message"


    /**
     * Internal codes that callApiLogin passes to LoginListener.onCodeFail; onCodeFail compares
     * against ERROR_CONSENT to pick the consent branch.
     */
    val ERROR_INVALID_USER_OR_EMAIL = "invalid_username_password"
    val ERROR_CONSENT = "dConsent"

    private val DEFAULT_DIALOG_HEADER = "HelloDialogFragment"
    private val DEFAULT_DIALOG_MESSAGE = "I'm a DialogFragment"

    /**
     * Overwritten from the arguments or the saved state in onCreate, so these defaults last only
     * until then; a missing key leaves null.
     */
    var header: String? = DEFAULT_DIALOG_HEADER
    var message: String? = DEFAULT_DIALOG_MESSAGE

    /**
     * Current page: 1 is sign-in, 2 is forgot-password. The tvForgotPassword and llContainerBack
     * clicks set it before calling bindView.
     */
    var page: Int = 1
    /**
     * Set in onViewCreated by casting the host activity. ApiManager receives it, and the consent
     * path casts it further to TabActivity.
     */
    var mActivity: BaseOnActivity? = null

    /**
     * Every call on this listener is null-checked, so if setDlgLoginListener was never called, the
     * dialog only dismisses itself or stays open.
     */
    var newAccountListener: NewAccountListener? = null

    class Builder {
        private var header: String? = null
        private var message: String? = null


        fun header(header: String) = apply { this.header = header }

        fun message(message: String) = apply { this.message = message }

        /**
         * Fails with NullPointerException unless both header and message were set, then delegates
         * to newInstance so the values land in the arguments bundle.
         */
        fun build(): dlgLoginFragment {
            val header = header ?: throw NullPointerException("Header must not be null.")
            val message = message ?: throw NullPointerException("Message must not be null.")
            return newInstance(header, message)
        }
    }

    /**
     * Host callbacks. ivClose only calls onCloseDialog and leaves any dismissal to the host, while
     * onCreateAccount and onForgotPassword are called around this dialog's own
     * dismissAllowingStateLoss.
     */
    interface NewAccountListener {
        fun onCreateAccount()
        fun onLoginSuccess()
        fun onForgotPassword()
        fun onShowConsent()
        fun onCloseDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle is called here because a DialogFragment style has to be set before its dialog
        // is created.
        setStyle(DialogFragment.STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
        // Restore last state
        if (savedInstanceState == null) {
            val args = arguments
            if (args != null) {
                // Arguments are read only on a fresh start; after recreation the saved state wins,
                // because onSaveInstanceState wrote the current values.
                onInitInstance(args)
            }
        } else {
            onRestoreInstanceState(savedInstanceState)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the host is not a BaseOnActivity.
        mActivity = activity as BaseOnActivity
        // Listeners are attached here, not in onCreateView, because initInstance and bindView
        // reach every widget through requireView(), which is only valid from this point.
        initInstance()
        // Posted so that fullScroll runs after the layout pass; scrolling before the children are
        // measured would have no content height to move to.
        requireView().scrollView .post(object : Runnable {
            override fun run() {
                requireView().scrollView .fullScroll(View.FOCUS_DOWN)
            }
        })
    }

    /**
     * Checks one page's fields in order and stops at the first failure, showing only that message
     * in the page's error view. For page 1 the emptiness checks trim, but the format check reads
     * the raw text. Any page value other than 1 or 2 returns true.
     */
    fun isValidate(page: Int): Boolean {
        if (page == 1) {
            requireView().edtEmail .text.toString().apply {
                if (TextUtils.isEmpty(this.trim())){
                    requireView().tvError .visibility = View.VISIBLE
                    requireView().tvError .text = resources.getText(com.adapter.oishi.R.string.dialog_login_alert_email)
                    return false
                }
            }
            requireView().edtPassword .text.toString().apply {
                if (TextUtils.isEmpty(this.trim())){
                    requireView().tvError .visibility = View.VISIBLE
                    requireView().tvError .text = resources.getText(com.adapter.oishi.R.string.dialog_login_alert_password)
                    return false
                }
            }

            requireView().edtEmail .text.toString().apply {
                if (!Patterns.EMAIL_ADDRESS.matcher(this).matches()) {
                    requireView().tvError .visibility = View.VISIBLE
                    requireView().tvError .text = resources.getString(com.adapter.oishi.R.string.alert_register_format_email)
                    return false
                }
            }
        } else if (page == 2) {
            requireView().edtForgotEmail .text.toString().trim().apply {
                if (TextUtils.isEmpty(this)) {
                    requireView().tvErrorForgotPassword.visibility = View.VISIBLE
                    requireView().tvErrorForgotPassword.text = resources.getText(com.adapter.oishi.R.string.alert_register_email)
                    return false
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(this).matches()) {
                    requireView().tvErrorForgotPassword.visibility = View.VISIBLE
                    requireView().tvErrorForgotPassword.text = resources.getString(com.adapter.oishi.R.string.alert_register_format_email)
                    return false
                }
            }
        }


        return true
    }


    /**
     * Attaches every click handler once; bindView(1) runs first so the sign-in page is showing
     * before any handler can fire.
     */
    private fun initInstance() {

        bindView(1)
        requireView().ivLogin .SinglerClick {
            // Sends the email and password as typed, untrimmed. The reply comes back through the
            // LoginListener below.
            if (isValidate(1)) {
                val requestLogin = requestLoginModel(
                    requireView().edtEmail .text.toString(),
                    requireView().edtPassword .text.toString()
                )
                callApiLogin(requestLogin, object : LoginListener {

                    override fun onCodeSuccess(getInfoModel: GetInfoModel) {
                        requireView().tvError .text = ""
                        requireView().tvError .visibility = View.GONE
                        // Stores the profile under the same key that callApiLogin already wrote,
                        // then posts GetProfileInfoEvent so subscribers reload it.
                        Hawk.put("GetInfoModel", getInfoModel)
                        EventBus.getDefault().post(GetProfileInfoEvent())
                        if (newAccountListener != null) {
                            newAccountListener!!.onLoginSuccess()
                            // Consent is re-shown when consentrev is empty or numerically below
                            // ApiHelper.consentVersion. Both are compared as BigDecimal, so "1.5"
                            // against "2.0" shows consent, while "1.2" against "1.10" does not,
                            // because 1.2 > 1.10. This check sits inside the listener null check,
                            // so without a listener nothing here runs except the dismiss.
                            if (!TextUtils.isEmpty(getInfoModel.consentrev)) {
                                if (getInfoModel.consentrev.toBigDecimal() < ApiHelper.consentVersion
                                        .toBigDecimal()) {
                                    newAccountListener!!.onShowConsent()
                                }
                            } else {
                                newAccountListener!!.onShowConsent()
                            }
                        }
                        dismissAllowingStateLoss()
                    }

                    override fun onCodeFail(result: String) {
                        // ERROR_CONSENT means the server refused the login until consent is given.
                        // The consent dialog is shown, and its onLogin simulates a tap on ivLogin,
                        // which re-runs validation and the whole login request. Every other
                        // failure shows the generic incorrect-credentials text.
                        if (result.equals(ERROR_CONSENT)) {
                            (mActivity as TabActivity).showDialogConsent(false, object : Listener.LoginAutoListener {
                                override fun onLogin() {
                                    requireView().ivLogin .performClick()
                                }

                                override fun onCodeFail(result: String) {
                                    BaseOnActivity.getInstance().Log(
                                        "result = " + result
                                    )
                                }

                            })
                        } else {
                            requireView().tvError .visibility = View.VISIBLE
                            requireView().tvError .text = resources.getText(com
                                .adapter.oishi.R.string.dialog_login_text_error_not_correct)
                        }
                    }

                })
            }

        }

        // The icon's tag holds the toggle state as "SHOW" or "HIDE". With a null or empty tag the
        // click does nothing, and showPassword and hidePassword also skip themselves when the tag
        // is null.
        requireView().ivShowPassword .SinglerClick {


            if (requireView().ivShowPassword .tag != null) {
                if (!TextUtils.isEmpty(requireView().ivShowPassword .tag.toString())) {
                    if (requireView().ivShowPassword .tag.toString() == "SHOW") {
                        hidePassword(
                            requireView().ivShowPassword ,
                            requireView().edtPassword
                        )
                    } else {
                        showPassword(
                            requireView().ivShowPassword ,
                            requireView().edtPassword
                        )
                    }

                }
            }

        }

        // The email is trimmed both for validation and for the request, unlike the sign-in page.
        requireView().ivReceivePassword .SinglerClick {
            if (isValidate(2)) {
                val requestForgotPassword = requestForgotPasswordModel(
                    requireView().edtForgotEmail .text.toString().trim()
                )
                callApiForgotPassword(requestForgotPassword, object : ForgotPasswordListener {
                    override fun onCodeSuccess(result: String) {
                        requireView().tvErrorForgotPassword.visibility = View.GONE
                        // Dismisses before notifying the host, so onForgotPassword runs after the
                        // dismiss request has been issued.
                        dismissAllowingStateLoss()
                        if (newAccountListener != null) {
                            newAccountListener!!.onForgotPassword()
                        }
                    }

                    override fun onCodeFail(result: String) {
                        requireView().tvErrorForgotPassword.visibility = View.VISIBLE
                        // Shows the text passed by callApiForgotPassword, which is the localized
                        // cannot-find-email string.
                        requireView().tvErrorForgotPassword.text = result
                    }

                })
            }

        }

        requireView().tvForgotPassword .setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                page = 2
                bindView(page)
            }
        })
        requireView().ivClose .setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                newAccountListener?.onCloseDialog()
            }
        })
        requireView().llContainerBack .setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                page = 1
                bindView(page)
            }
        })
        // Dismisses first and then lets the host open account creation.
        requireView().tvNoAccount .setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                dismissAllowingStateLoss()
                newAccountListener?.onCreateAccount()
            }
        })


    }

    /**
     * Re-setting the text and switching to HideReturnsTransformationMethod reveals the characters.
     * The asset font is applied after the transformation change so the field keeps that font. The
     * tag is set to "SHOW" so the next click hides.
     */
    private fun showPassword(icon: ImageView, edt: EditText) {
        if (icon.tag != null) {
            icon.setImageDrawable(resources.getDrawable((com.adapter.oishi.R.drawable.ic_show_password)))
            edt.setText(edt.text)
            edt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            edt.typeface = Typeface.createFromAsset(activity!!.assets, "fonts/DB_HelvethaicaMon_X_Med.ttf")
            icon.tag = "SHOW"

        }

    }

    /**
     * The password input type and PasswordTransformationMethod mask the text, and the cursor is
     * moved to the end. The typeface is reapplied last, because a password input type can replace
     * the field's font. The tag is set to "HIDE" so the next click reveals.
     */
    private fun hidePassword(icon: ImageView, edt: EditText) {
        if (icon.tag != null) {
            icon.setImageDrawable(resources.getDrawable((com.adapter.oishi.R.drawable.ic_hide_password)))
            edt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            edt.setSelection(edt.text.length)
            icon.tag = "HIDE"
            edt.transformationMethod = PasswordTransformationMethod.getInstance()
            edt.typeface = Typeface.createFromAsset(activity!!.assets, "fonts/DB_HelvethaicaMon_X_Med.ttf")

        }

    }

    @SuppressLint("ResourceType")
    private fun bindView(page: Int) {

        requireView().layoutLogin .visibility = View.GONE
        requireView().layoutForgotPassword .visibility = View.GONE
        requireView().tvNoAccount .visibility = View.GONE
        when (page) {
            1 -> {
                requireView().edtEmail .requestFocus()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The soft keyboard is requested after focus so that it targets the focused field;
                // the cast fails if the fragment has no activity.
                imm.showSoftInput(requireView().edtEmail , InputMethodManager.SHOW_IMPLICIT)

                // The sign-in page always starts with the password masked and the old error
                // cleared, so returning from page 2 resets both.
                hidePassword(requireView().ivShowPassword , requireView().edtPassword)
                requireView().tvError .visibility = View.GONE
                requireView().layoutLogin .visibility = View.VISIBLE
                requireView().tvNoAccount .visibility = View.VISIBLE


                requireView().tvTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_title)
                requireView().tvSubTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_subtitle)
                val string1 = resources.getString(com.adapter.oishi.R.string.dialog_login_text_not_account_1)
                val string2 = resources.getString(com.adapter.oishi.R.string.dialog_login_text_not_account_2)
                // The two strings are joined, and only the second part is coloured and underlined.
                // If string1 has 10 characters and string2 has 6, the range is 10 until 16.
                // setTextColorBetweenString returns a nullable span, so the underline is added
                // only when one comes back.
                val notAccountText: String = string1 + string2
                val spannable: Spannable? = requireView().tvNoAccount .setTextColorBetweenString(string1.length, notAccountText.length, Color.RED, notAccountText)
                spannable?.setSpan(UnderlineSpan(), string1.length, notAccountText.length, 0)
                requireView().tvNoAccount .text = spannable
            }
            2 -> {
                requireView().edtForgotEmail .requestFocus()
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(requireView().edtForgotEmail , InputMethodManager.SHOW_IMPLICIT)

                // The receive button is re-enabled every time page 2 is shown, and the previous
                // forgot-password error is hidden.
                requireView().ivReceivePassword.isEnabled = true
                requireView().tvErrorForgotPassword.visibility = View.GONE
                requireView().layoutForgotPassword .visibility = View.VISIBLE
                requireView().llContainerBack .visibility = View.VISIBLE

                requireView().tvTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_forgot_password_title)
                requireView().tvSubTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_forgot_password_sub_title)
            }
            else -> {
                requireView().layoutLogin .visibility = View.VISIBLE
                requireView().tvNoAccount .visibility = View.VISIBLE


                requireView().tvTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_title)
                requireView().tvSubTitle .text = resources.getText(com.adapter.oishi.R.string.dialog_login_text_subtitle)
                val string1 = resources.getString(com.adapter.oishi.R.string.dialog_login_text_not_account_1)
                val string2 = resources.getString(com.adapter.oishi.R.string.dialog_login_text_not_account_2)
                val notAccountText: String = string1 + string2
                // The colour here comes from the red colour resource instead of Color.RED; the
                // range and the underline work as on page 1.
                val spannable: Spannable? = resources.getColor(com.adapter.oishi.R.color.red).let { requireView().tvNoAccount .setTextColorBetweenString(string1.length, notAccountText.length, it, notAccountText) }
                spannable?.setSpan(UnderlineSpan(), string1.length, notAccountText.length, 0)
                requireView().tvNoAccount .text = spannable
            }
        }


    }

    /**
     * Saves the current header and message under the same keys the arguments use, so
     * onRestoreInstanceState reads them back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARGS_HEADER, header)
        outState.putString(ARGS_MESSAGE, message)
    }

    private fun onInitInstance(args: Bundle) {
        header = args.getString(ARGS_HEADER)
        message = args.getString(ARGS_MESSAGE)
    }

    private fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // The null-safe reads leave both fields null when no bundle is given.
        header = savedInstanceState?.getString(ARGS_HEADER)
        message = savedInstanceState?.getString(ARGS_MESSAGE)
    }

    interface RegisterListener {
        fun onCodeSuccess(response: GetInfoModel)
        fun onCodeFail(result: String)
    }

    /**
     * Result of callApiLogin. onCodeFail receives one of the ERROR_ codes, not text meant for
     * display.
     */
    interface LoginListener {
        fun onCodeSuccess(getInfoModel: GetInfoModel)
        fun onCodeFail(result: String)
    }

    /**
     * Result of callApiForgotPassword. onCodeFail receives a localized message that is shown
     * directly.
     */
    interface ForgotPasswordListener {
        fun onCodeSuccess(result: String)
        fun onCodeFail(result: String)
    }


    /**
     * Adds the email to the base request map from getRequest() and posts it to
     * URL_FORGOT_PASSWORD. Only the JSONObject onSuccess acts: a result of "complete" is success
     * with an empty string, any other result is failure with the localized message. The other
     * ApiManager callbacks are empty, so those outcomes reach neither listener method.
     */
    fun callApiForgotPassword(requestForgotPassword: requestForgotPasswordModel, listener: ForgotPasswordListener) {
        val mHMRequest = BaseOnActivity.getInstance().getRequest()
        mHMRequest["email"] = requestForgotPassword.email

        val mParams = ApiManager.ApiMangerParams()
        mParams.url = ApiHelper.URL_FORGOT_PASSWORD
        mParams.mHMRequest = mHMRequest

        ApiManager(mActivity, object : ApiManager.ApiManagerListener {

            override fun onInvalidToken() {

            }

            override fun onUpdateView(jResponse: JSONObject?) {

            }

            override fun onDisconnect() {

            }

            override fun onSuccess(response: String) {
            }

            override fun onSuccess(jResponse: JSONObject) {

                // getString throws JSONException if the reply has no "result" key, so neither
                // listener method is called then.
                val result = jResponse.getString("result")

                if (result == "complete") {
                    listener.onCodeSuccess("")
                } else {
                    val errorMsg = getString(com.adapter.oishi.R.string.dialog_login_text_error_cannot_find_email)
                    listener.onCodeFail(errorMsg)
                }

            }

            override fun onFail(jResponse: JSONObject) {

            }
        }).doPostSOAP(mParams)


    }


    /**
     * Adds email and password to the base request map and posts it to URL_LOGIN. Only the String
     * onSuccess acts. It parses the body itself and maps error replies to the ERROR_ codes, so the
     * caller can tell the consent case apart.
     */
    fun callApiLogin(requestLogin: requestLoginModel, listener: LoginListener) {
        val mHMRequest = BaseOnActivity.getInstance().getRequest()
        mHMRequest["email"] = requestLogin.email
        mHMRequest["password"] = requestLogin.password
        val mParams = ApiManager.ApiMangerParams()
        mParams.url = ApiHelper.URL_LOGIN
        mParams.mHMRequest = mHMRequest
        ApiManager(mActivity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {}

            override fun onInvalidToken() {

            }

            override fun onUpdateView(jResponse: JSONObject?) {

            }

            override fun onDisconnect() {

            }

            override fun onSuccess(response: String) {

                val jResponse = JSONObject(response)
                // A reply without "result" triggers no callback at all.
                if (jResponse.has("result")) {
                    // Only a msg of exactly "dConsent" becomes ERROR_CONSENT; a missing, empty or
                    // different msg becomes ERROR_INVALID_USER_OR_EMAIL.
                    if (jResponse.getString("result") == "error") {
                        if (jResponse.has("msg")) {
                            val msg: String = jResponse.getString("msg")
                            if (TextUtils.isEmpty(msg)) {
                                listener.onCodeFail(ERROR_INVALID_USER_OR_EMAIL)
                            } else {
                                if (msg.equals("dConsent")) {
                                    listener.onCodeFail(ERROR_CONSENT)
                                } else {
                                    listener.onCodeFail(ERROR_INVALID_USER_OR_EMAIL)
                                }
                            }

                        } else {
                            listener.onCodeFail(ERROR_INVALID_USER_OR_EMAIL)
                        }

                    } else {
                        // Any result other than "error" counts as success, and the whole reply is
                        // mapped onto GetInfoModel by Gson. The keyboard is hidden before the
                        // listener runs, because the success path then dismisses the dialog.
                        val getInfoModel: GetInfoModel = Gson().fromJson(jResponse.toString(), GetInfoModel::class.java)

                        // Save the model
                        Hawk.put("GetInfoModel", getInfoModel)
                        KeyboardHelper.hideSoftKeyboard(context, requireView().edtEmail )
                        listener.onCodeSuccess(getInfoModel)
                    }
                }


            }

            override fun onFail(jResponse: JSONObject) {

            }

        }).doPostSOAP(mParams)

    }


    /**
     * Should be set before the user can act, because callbacks fired without a listener are
     * skipped.
     */
    fun setDlgLoginListener(newAccountListener: NewAccountListener) {
        this.newAccountListener = newAccountListener
    }

    companion object {
        /**
         * Create a new instance with the given header and message as arguments.
         */
        fun newInstance(header: String, message: String): dlgLoginFragment {
            // The dialog is built first only so its instance key values can be read. The bundle
            // becomes the arguments that onCreate reads on a fresh start.
            val dialog = dlgLoginFragment()
            val bundle = Bundle()
            bundle.putString(dialog.ARGS_HEADER, header)
            bundle.putString(dialog.ARGS_MESSAGE, message)
            dialog.arguments = bundle
            return dialog
        }
    }
}
