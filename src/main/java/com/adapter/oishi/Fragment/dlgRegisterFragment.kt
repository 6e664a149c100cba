/*
 * Runs a multi-page sign-up dialog that takes email and password, then name, birthday and gender,
 * then phone and province, then shows a summary to confirm before the account is created. The
 * `page` field picks the step: bindView shows only that step's section, isValidDateRegister checks
 * its inputs, and save copies them into registerModel, which later steps and callApiRegister read
 * back. Server checks for an existing email, a deliverable email and an existing mobile report
 * back through small listener interfaces, while the register call maps error keys back to the step
 * that holds the faulty field. A stored "num_register" counter is compared with
 * ApiHelper.maxRegister to open the dialog straight on the limitation page. The outcome reaches
 * the host through NewAccountListener.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.BaseObject.BaseOnActivity.Companion.getInstance
import com.adapter.oishi.BaseObject.CustomDatePickerDialog
import com.adapter.oishi.BaseObject.SharePreferenceManager
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.RegisterModel
import com.adapter.oishi.Model.requestAddressModel
import com.adapter.oishi.R
import com.google.gson.Gson
import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog
import com.orhanobut.hawk.Hawk

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_dlg_register.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Full-screen dialog fragment that holds all sign-up state in its own fields and views; it is also
 * the listener for the spinner birthday picker, which is why it implements OnDateSetListener.
 */
class dlgRegisterFragment : BaseDialogFragment() , SupportedDatePickerDialog.OnDateSetListener {

    /**
     * Bundle keys, used both for the creation arguments and for the saved instance state, so
     * header and message come back under the same keys after recreation.
     */
    val ARGS_HEADER = "dialog_header"
    val ARGS_MESSAGE = "dialog_message"
    private val DEFAULT_DIALOG_HEADER = "HelloDialogFragment"
    private val DEFAULT_DIALOG_MESSAGE = "I'm a DialogFragment"
    /**
     * Step numbers in the order the user moves through them; the back button subtracts one and
     * clamps at PAGE_EMAIL_AND_PASSWORD, so these must stay consecutive starting at 1.
     */
    val PAGE_EMAIL_AND_PASSWORD = 1
    val PAGE_NAME_BOF_SEX = 2
    val PAGE_TEL = 3
    val PAGE_VERIFY = 4
    val PAGE_REGISTER_SUCCESS = 5
    val PAGE_REGISTER_LIMITATION = 6
    /**
     * Filled from the arguments on first creation or from the saved state afterwards; the defaults
     * stay only when no arguments were given.
     */
    var header: String? = DEFAULT_DIALOG_HEADER
    var message: String? = DEFAULT_DIALOG_MESSAGE
    /**
     * Holds the last key recorded by one of the error-key views' click handlers set up in
     * initInstance.
     */
    var messageError = ""
    /**
     * Created blank in initInstance; save fills it one step at a time and bindView reads it back,
     * so going back to a step shows what was typed before.
     */
    var registerModel: RegisterModel? = null
    /**
     * Province names loaded when the phone step is bound; the typed province must equal one of
     * them exactly to pass validation.
     */
    var provinces: ArrayList<String> = ArrayList()
    /**
     * Holds the chosen birthday; it is reset to the current time in onViewCreated, so the pickers
     * open on today until a date is picked.
     */
    var myCalendar = Calendar.getInstance()
    /**
     * Today's year, zero-based month and day of month, captured when the view is created.
     */
    var maxYear: Int = 0
    var maxMonth: Int = 0
    var maxDay: Int = 0
    var newAccountListener: NewAccountListener? = null
    var accept: Int = 0
    var accept1: Int = 0
    /**
     * The host activity, set in onViewCreated and handed to every ApiManager this class creates.
     */
    var mActivity: BaseOnActivity? = null
    /**
     * Current step; starts on the first page and is replaced in onViewCreated once the
     * registration limit has been checked.
     */
    var page = PAGE_EMAIL_AND_PASSWORD

    /**
     * Result from the spinner picker opened by showSpinnerDatePickerDialog; monthOfYear is
     * zero-based like Calendar.MONTH, so it is stored as is, then updateDate refreshes the field
     * text and its tag.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, monthOfYear)
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDate()
    }

    /**
     * setStyle has to run before the dialog itself is created, which is why the theme is applied
     * here and not in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
        // On first creation the values come from the arguments set by newInstance; after
        // recreation they come from what onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            arguments?.run {
                onInitInstance(this)  //savedInstanceState was null, navigate to an initialize method
            }
        } else {
            onRestoreInstanceState(savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dlg_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a BaseOnActivity or this cast throws; the value is kept for the API
        // calls.
        mActivity = activity as BaseOnActivity
        // Must run before bindView, because bindView reads registerModel with !! and initInstance
        // is what creates it.
        initInstance()
        tvError.visibility = View.GONE
        llContainerErrorMessage.visibility = View.GONE

        // The picker starting date and the max fields are taken from the moment the view is built.
        myCalendar = Calendar.getInstance()
        myCalendar.timeInMillis = System.currentTimeMillis()
        maxYear = myCalendar.get(Calendar.YEAR)
        maxMonth = myCalendar.get(Calendar.MONTH)
        maxDay = myCalendar.get(Calendar.DATE)
        // If the stored counter has reached ApiHelper.maxRegister, the dialog opens on the
        // limitation page instead of the first step; for example a counter equal to the maximum
        // already counts as reached because the check uses >=.
        page = if (isMaxRegister()) PAGE_REGISTER_LIMITATION else PAGE_EMAIL_AND_PASSWORD
        bindView(page)
    }

    /**
     * Compares the persisted "num_register" count with the configured maximum; bindView for the
     * limitation page writes the maximum into that count, so once reached this stays true.
     */
    private fun isMaxRegister(): Boolean {//true when the number of registrations has reached the max register

        return (SharePreferenceManager.getDataInt("num_register")) >= ApiHelper.maxRegister
    }

    /**
     * Creates an empty model with all eight fields set to "" and wires every click handler in the
     * dialog; called once per view creation.
     */
    private fun initInstance() {
        registerModel = RegisterModel( "",
                "",
                "",
                "", "",
                "",
                "",
                "")

        // Each of these error-key views only records its key string in messageError when clicked.
        registered.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="registered"
            }

        })

        firstname_required.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="firstname_required"
            }

        })
        lastname_required.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="lastname_required"
            }

        })
        email_required.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="email_required"
            }

        })
        invalid_email.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="invalid_email"
            }

        })
        mobile_required.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="mobile_required"
            }

        })
        mobile_invalid.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="mobile_invalid"
            }

        })
        password_required.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="password_required"
            }

        })
        password_notematch.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="password_notematch"
            }

        })
        other.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                messageError="other"
            }

        })
        // The icon's tag holds the current state: "SHOW" means the text is visible, so a click
        // hides it, and any other non-empty tag shows it; a null or empty tag makes the click do
        // nothing.
        ivShowPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ivShowPassword.tag != null) {
                    if (TextUtils.isEmpty(ivShowPassword.tag.toString())) {
                        return
                    }
                    val edt = edtPassword
                    if (ivShowPassword.tag.toString() == "SHOW") {
                        hidePassword(ivShowPassword, edt)
                    } else {
                        showPassword(ivShowPassword, edt)
                    }
                }
            }

        })
        // Same toggle as above for the confirm field, driven by its own icon tag so both fields
        // switch separately.
        ivConfirmShowPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ivConfirmShowPassword.tag != null) {
                    if (TextUtils.isEmpty(ivConfirmShowPassword.tag.toString())) {
                        return
                    }
                    val edt = edtConfirmPassword
                    if (ivConfirmShowPassword.tag.toString() == "SHOW") {
                        hidePassword(ivConfirmShowPassword, edt)
                    } else {
                        showPassword(ivConfirmShowPassword, edt)
                    }
                }
            }

        })
        // Dismisses first and then tells the host; dismissAllowingStateLoss does not throw if the
        // host state has already been saved.
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissAllowingStateLoss()
                if (newAccountListener != null) {
                    newAccountListener!!.onCloseDialog()
                }
            }
        })
        // Moving forward from each step is delegated to RegisterNextClickListener, which receives
        // this fragment.
        ivNext.setOnClickListener(RegisterNextClickListener(this))
        // Only visible on the success page; it closes the dialog and reports a successful login to
        // the host.
        ivNextSuccess.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissAllowingStateLoss()
                if (newAccountListener != null) {
                    newAccountListener!!.onLoginSuccess()
                }
            }

        })

        edtBirthDay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSpinnerDatePickerDialog()
            }

        })
        // Gender picking is delegated to GenderPopupClickListener with this fragment.
        edtSex.setOnClickListener(GenderPopupClickListener(this))

        // The terms text is stored as HTML in a string resource and parsed into styled text before
        // display.
        val htmlAsSpannedTermOfUse = resources.getString(R.string.dialog_register_text_condition)
        tvCondition.setText(Html.fromHtml(htmlAsSpannedTermOfUse))


        // SinglerClick is a project extension; each click builds a RecheckConditionAction for this
        // fragment and invokes it.
        llContainerCondition.SinglerClick { RecheckConditionAction(this)() }
        // Steps back one page and clamps at the first page, for example PAGE_VERIFY (4) goes to
        // PAGE_TEL (3) and page 1 stays on 1; the error line is hidden so a message from the later
        // step does not carry over.
        llContainerBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                page -= 1
                if (page <= PAGE_EMAIL_AND_PASSWORD)
                    page = PAGE_EMAIL_AND_PASSWORD
                tvError.visibility = View.GONE
                bindView(page)
            }

        })
    }

    /**
     * Forwards a click name to the host's analytics; if the host is not a TabActivity the cast
     * throws and the exception is only logged.
     */
    fun trackClickAction(nameActionClick: String) {
        try {
            (activity as TabActivity).onClickAnalytics(nameActionClick)
        } catch (e: Exception) {
            getInstance().Log("" + e.toString())
        }
    }

    /**
     * Opens the calendar style picker on the currently stored date, with today as the latest
     * selectable day; its callback stores the date the same way onDateSet does.
     */
    private fun openDatePicker() {
        val listener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateDate()
        }
        val year = myCalendar.get(Calendar.YEAR)
        val month = myCalendar.get(Calendar.MONTH)
        val day = myCalendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = CustomDatePickerDialog(context!!, listener, year, month, day)
        datePickerDialog.setMaxDate(System.currentTimeMillis())
        datePickerDialog.show()
    }

    /**
     * Opens the spinner style picker on the date held in myCalendar, with this fragment as the
     * listener so the choice arrives in onDateSet.
     */
    private fun showSpinnerDatePickerDialog() {

        val year = myCalendar.get(Calendar.YEAR)
        val month = myCalendar.get(Calendar.MONTH)
        val day = myCalendar.get(Calendar.DAY_OF_MONTH)
        SupportedDatePickerDialog(context!!, R.style.SpinnerDatePickerDialogTheme, this, year, month, day).show()
    }


    /**
     * Update Date
     */

    private fun updateDate() {
        //18 mar 2016
        var strSDF = "d MMM yyyy"
        // The display text is built from a Thai-locale format and then splits[2] is taken as the
        // year, so the formatted day and month must contain no spaces; a year part of 2016 is
        // shown as 2559 after adding 543.
        var sdf: SimpleDateFormat = SimpleDateFormat(strSDF, Locale("th", "TH"))
        val orgDateStr = sdf.format(myCalendar.time)
        var splits = orgDateStr.split(" ")
        // Buddhist calendar year
        var nYearThai = Integer.parseInt(splits[2]) + 543

        val birthDayText = splits[0] + " " + splits[1] + " " + nYearThai
        edtBirthDay.setText(birthDayText)

        // The tag keeps a fixed US-locale yyyy-MM-dd form, for example 18 March 2016 gives
        // "2016-03-18"; save copies this tag, not the displayed text, into registerModel.birthDay.
        var strSDF1 = "yyyy-MM-dd"
        var sdf1: SimpleDateFormat = SimpleDateFormat(strSDF1, Locale.US)
        val orgDateStr1 = sdf1.format(myCalendar.time)
        edtBirthDay.tag = orgDateStr1

    }

    /**
     * Checks only the given step, stops at the first failing rule, shows its message in tvError
     * and returns false; steps with no rules here, such as success or limitation, return true.
     */
    fun isValidDateRegister(page: Int): Boolean {

        if (page == PAGE_EMAIL_AND_PASSWORD) {

            // On the first step, emptiness of email, password and confirmation is checked first,
            // then email format, then length, then equality, so the user sees one message at a
            // time in that order.
            val emailText = edtEmail.text.toString()
            if (TextUtils.isEmpty(emailText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_email)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }

            val passwordText = edtPassword.text.toString()
            if (TextUtils.isEmpty(passwordText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_password)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
            val confirmPasswordText = edtConfirmPassword.text.toString()
            if (TextUtils.isEmpty(confirmPasswordText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_confirm_password)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }


            // The email pattern is matched against the untrimmed text, so an address with a
            // leading or trailing space fails here even though it passed the emptiness check.
            val pattern = Patterns.EMAIL_ADDRESS
            if (!pattern.matcher(emailText).matches()) {
                var messageAlert = resources.getString(R.string.alert_register_format_email)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }

            // Length counts after trimming, so "  abc12 " has 5 characters and is rejected, while
            // "abc123" passes.
            if (passwordText.trim().length < 6 || confirmPasswordText.trim().length < 6) {
                var messageAlert = resources.getString(R.string.alert_register_format_password)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }

            // Compares the trimmed values, so passwords that differ only by surrounding spaces are
            // treated as matching.
            if (edtPassword.text.trim().toString() != edtConfirmPassword.text.trim().toString()) {
                var messageAlert = resources.getString(R.string.dialog_register_text_warning_password)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }

        } else if (page == PAGE_NAME_BOF_SEX) {
            // The second step requires name, last name, birthday and gender to be non-blank; the
            // birthday is checked through its displayed text, not its tag.
            val nameText = edtName.text.toString()
            if (TextUtils.isEmpty(nameText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_name)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
            val lastNameText = edtLastName.text.toString()
            if (TextUtils.isEmpty(lastNameText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_lastname)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
            val birthDayText = edtBirthDay.text.toString()
            if (TextUtils.isEmpty(birthDayText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_birthday)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
            val sexText = edtSex.text.toString()
            if (TextUtils.isEmpty(sexText.trim())) {
                var messageAlert = resources.getString(R.string.alert_register_gender)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }


        } else if (page == PAGE_TEL) {
            // The phone must be non-empty, start with '0' and have at least 10 characters; for
            // example "0812345678" passes, "812345678" fails the first-character rule and
            // "081234567" fails the length rule. Reading mobile[0] is only reached after the empty
            // case has returned.
            val mobile = edtTel.text.toString()
            if (TextUtils.isEmpty(mobile.trim())) {
                val messageAlert = resources.getString(R.string.alert_register_input_tel)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
            val isValidPattern = mobile[0] == '0'
            if (!isValidPattern) {
                tvError.visibility = View.VISIBLE
                tvError.text = resources.getText(R.string.alert_register_format_tel)
                return false
            }
            if (mobile.length < 10) {
                tvError.visibility = View.VISIBLE
                tvError.text = resources.getText(R.string.alert_register_format_tel)
                return false
            }

            // The province must match an entry in provinces exactly, including case and spacing;
            // an empty field gets the same error.
            val addressProvince = autoCompleteProvince.text.toString()
            if (addressProvince.isNotEmpty()) {
                val listTemp = ArrayList<String>()
                for (address in provinces) {
                    if (address == addressProvince) {
                        listTemp.add(address)
                    }
                }
                if (listTemp.isEmpty()) {
                    tvError.visibility = View.VISIBLE
                    tvError.text = resources.getText(R.string.address_error_province)
                    return false
                }
            } else {
                tvError.visibility = View.VISIBLE
                tvError.text = resources.getText(R.string.address_error_province)
                return false
            }

        } else if (page == PAGE_VERIFY) {
            // The confirm step only passes once the accept box tag reads "check".
            if (!checkAccepted()) {
                var messageAlert = resources.getString(R.string.alert_register_accept)
                tvError.visibility = View.VISIBLE
                tvError.text = messageAlert
                return false
            }
        }

        return true
    }

    fun setDlgRegisterListener(newAccountListener: NewAccountListener) {
        this.newAccountListener = newAccountListener
    }

    /**
     * Copies the given step's inputs into registerModel; steps other than the first three change
     * nothing.
     */
    fun save(page: Int) {
        when (page) {
            PAGE_EMAIL_AND_PASSWORD -> {
                val mEmail = edtEmail.text.toString()
                registerModel!!.email =mEmail
                val mPassword = edtPassword.text.toString()
                registerModel!!.password =mPassword
            }

            PAGE_NAME_BOF_SEX -> {
                val mName = edtName.text.toString()
                registerModel!!.name =mName
                val mLastName = edtLastName.text.toString()
                registerModel!!.lastName = mLastName
                // Gender is "female" only when the field equals the female label text; any other
                // value, including an empty field, is stored as "male".
                val sex = resources.getString(R.string.dialog_register_text_gender_female)
                val mSex = edtSex.text.toString()
                if (mSex == sex) {
                    registerModel!!.gender ="female"
                } else {
                    registerModel!!.gender ="male"
                }
                // The birthday comes from the tag written by updateDate; if no date was ever
                // picked the tag is null, the old value is kept and a log line is written.
                if (edtBirthDay.tag != null) {
                    registerModel!!.birthDay = edtBirthDay.tag.toString()
                } else {
                    getInstance().Log(" edtBirthDay.getTag() == null")
                }
            }

            PAGE_TEL -> {
                val tel = edtTel.text.toString()
                registerModel!!.tel =tel
                val province = autoCompleteProvince.text.toString()
                registerModel!!.province =province
            }
        }
    }

    /**
     * First resets the whole dialog to a neutral state, with all sections hidden, indicator shown,
     * the next button enabled with its default image and all three indicator dots unselected, then
     * turns on only what the given step needs.
     */
    fun bindView(page: Int) {

        layout_email.visibility = View.GONE
        layout_name.visibility = View.GONE
        layout_tel.visibility = View.GONE
        layout_verify.visibility = View.GONE
        layout_start.visibility = View.GONE
        layout_register_limitation.visibility = View.GONE
        llContainerIndicator.visibility = View.VISIBLE
        llRootRegister.visibility = View.GONE
        ivNext.visibility = View.VISIBLE
        ivNextSuccess.visibility = View.GONE
        ivNext.setColorEnable()
        ivNext.setImageDrawable(resources.getDrawable(R.drawable.btn_next_active))
        ivIndicatorPage1.setImageDrawable(resources.getDrawable(R.drawable.unselect_register))
        ivIndicatorPage2.setImageDrawable(resources.getDrawable(R.drawable.unselect_register))
        ivIndicatorPage3.setImageDrawable(resources.getDrawable(R.drawable.unselect_register))
        // The first three steps focus their first field, ask for the keyboard and refill fields
        // from registerModel, so data survives moving back and forth.
        if (page == PAGE_EMAIL_AND_PASSWORD) {
            edtEmail.requestFocus()
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(edtEmail, InputMethodManager.SHOW_IMPLICIT)
            // The password is always masked again when this step is shown, whatever the toggle
            // state was before.
            hidePassword(ivShowPassword, edtPassword)
            llRootRegister.visibility = View.VISIBLE
            layout_email.visibility = View.VISIBLE
            edtEmail.setText(registerModel!!.email)
            edtPassword.setText(registerModel!!.password)
            // Only one password is kept in the model, so the confirmation field is refilled with
            // that same value.
            edtConfirmPassword.setText(registerModel!!.password)
            llContainerBack.visibility = View.GONE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title);
            ivIndicatorPage1.setImageDrawable(resources.getDrawable(R.drawable.select_register))


        } else if (page == PAGE_NAME_BOF_SEX) {
            edtName.requestFocus()
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(edtName, InputMethodManager.SHOW_IMPLICIT)
            llRootRegister.visibility = View.VISIBLE
            layout_name.visibility = View.VISIBLE
            edtName.setText(registerModel!!.name)
            edtLastName.setText(registerModel!!.lastName)
            llContainerBack.visibility = View.VISIBLE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title_page_name)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title_page_name);
            ivIndicatorPage2.setImageDrawable(resources.getDrawable(R.drawable.select_register))

        } else if (page == PAGE_TEL) {
            edtTel.requestFocus()
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(edtTel, InputMethodManager.SHOW_IMPLICIT)
            llRootRegister.visibility = View.VISIBLE
            layout_tel.visibility = View.VISIBLE
            edtTel.setText(registerModel!!.tel)
            llContainerBack.visibility = View.VISIBLE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title_page_tel)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title_page_tel);
            ivIndicatorPage3.setImageDrawable(resources.getDrawable(R.drawable.select_register))
            // The list is reloaded from the cached response each time the phone step is shown, and
            // the autocomplete adapter is rebuilt with it.
            provinces = getListProvince()
            bindAdapterAddress(autoCompleteProvince, provinces, object : selectAddressListener {
                override fun onSelectAddress(requestAddressModel: requestAddressModel) {

                    // A picked suggestion writes its province into the field, which is the exact
                    // text validation later compares against provinces.
                    autoCompleteProvince.setText(requestAddressModel.province)

                }
            })
        } else if (page == PAGE_VERIFY) {
            // The summary step hides the keyboard, shows the stored phone, names and province, and
            // swaps the next image for the confirm one.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            if (scrollviewVerify != null) {
                // Posted so the scroll runs after the layout has been measured; scrolling at once
                // could use stale sizes.
                scrollviewVerify.post(object : Runnable {
                    override fun run() {
                        // This moves the scroll bar to the bottom of the page
                        getInstance().Log("-->View.FOCUS_DOWN<--")
                        scrollviewVerify.fullScroll(View.FOCUS_DOWN)
                    }
                })
            }
            llRootRegister.visibility = View.VISIBLE
            layout_verify.visibility = View.VISIBLE
            tvTel.setText(registerModel!!.tel)
            tvName.text = registerModel!!.name
            tvLastName.text = registerModel!!.lastName
            tvProvince.text = registerModel!!.province
            llContainerIndicator.visibility = View.GONE
            llContainerBack.visibility = View.VISIBLE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title_page_verify)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title_page_verify)
            ivNext.setImageDrawable(getInstance().getDrawableWrapper(activity!!, R.drawable.btn_confirm_active))
            // The confirm button's enabled look follows the accept box here, while check and
            // unCheck switch it again when the box is toggled.
            if (checkAccepted()) {
                ivNext.setColorEnable()
            } else {
                ivNext.setColorDisable()
            }

        } else if (page == PAGE_REGISTER_SUCCESS) {
            // Success step: the next button is replaced by ivNextSuccess and the subtitle greets
            // the user with the stored first and last name.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            llRootRegister.visibility = View.VISIBLE
            layout_start.visibility = View.VISIBLE
            ivNextSuccess.visibility = View.VISIBLE
            llContainerIndicator.visibility = View.GONE
            llContainerBack.visibility = View.GONE
            ivNext.visibility = View.GONE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title_page_start)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title_page_start).toString() +
                    " " + registerModel!!.name + " " + registerModel!!.lastName;
            tvTitle.visibility = View.VISIBLE
            tvSubTitle.visibility = View.VISIBLE
        } else if (page == PAGE_REGISTER_LIMITATION) {
            // Limitation step: next is greyed out and the stored counter is set to the maximum, so
            // isMaxRegister stays true on later openings and they start here too.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            llRootRegister.visibility = View.VISIBLE
            layout_register_limitation.visibility = View.VISIBLE
            llContainerIndicator.visibility = View.GONE
            llContainerBack.visibility = View.GONE
            tvError.visibility = View.GONE
            ivNext.setColorDisable()
            tvTitle.text = resources.getText(R.string.dialog_register_text_title)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title)
            saveNumRegister(ApiHelper.maxRegister)

        } else {
            // Any page number not handled above falls back to the email step contents.
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            layout_email.visibility = View.VISIBLE
            edtEmail.setText(registerModel!!.email)
            edtPassword.setText(registerModel!!.password)
            edtConfirmPassword.setText(registerModel!!.password)
            llContainerBack.visibility = View.GONE
            tvTitle.text = resources.getText(R.string.dialog_register_text_title)
            tvSubTitle.text = resources.getText(R.string.dialog_register_text_sub_title);
            ivIndicatorPage1.setImageDrawable(resources.getDrawable(R.drawable.select_register))
        }
    }


    /**
     * Parses the JSON text cached under "jResponse" and collects each entry's "province" string in
     * array order; a missing "provincelist" array or "province" key makes org.json throw
     * JSONException.
     */
    private fun getListProvince(): ArrayList<String> {
        val jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        val jsonArray = jResponse.getJSONArray("provincelist")
        var arrayList: ArrayList<String> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            arrayList.add(jsonArray.getJSONObject(i).getString("province"))
        }
        return arrayList
    }


    /**
     * A threshold of 1 shows suggestions from the first typed character; with no context the
     * adapter is null. Item clicks are passed to AddressItemClickListener together with the
     * callback and the host.
     */
    private fun bindAdapterAddress(autoCompleteTextView: AutoCompleteTextView, lstResult: ArrayList<String>, listener: selectAddressListener) {
        val activity = activity as BaseOnActivity
        val autoCompleteAddressAdapter = if (context != null)
            ArrayAdapter(context!!, R.layout.item_address_update, lstResult)
        else
            null
        autoCompleteTextView.threshold = 1
        autoCompleteTextView.setAdapter(autoCompleteAddressAdapter)
        autoCompleteTextView.onItemClickListener = AddressItemClickListener(autoCompleteTextView, listener, activity)
    }

    interface selectAddressListener {
        fun onSelectAddress(requestAddressModel: requestAddressModel)
    }

    /**
     * True only when the accept icon's tag is exactly "check"; a null or empty tag counts as not
     * accepted.
     */
    fun checkAccepted(): Boolean {
        val tag = ivAccept.tag
        if (tag != null) {
            if (TextUtils.isEmpty(ivAccept.tag.toString())) {
                return false
            }
            return ivAccept.tag.toString() == "check"

        }
        return false
    }

    /**
     * Switches the field to plain text and marks the icon "SHOW"; the custom typeface is set again
     * because changing the input type can change the field's typeface. Nothing happens if the icon
     * has no tag.
     */
    private fun showPassword(icon: ImageView, edt: EditText) {
        if (icon.tag != null) {
            val drawable = resources.getDrawable(R.drawable.ic_show_password)
            icon.setImageDrawable(drawable)
            edt.setText(edt.text)
            edt.inputType = InputType.TYPE_CLASS_TEXT
            icon.tag = "SHOW"
            val method = HideReturnsTransformationMethod.getInstance()
            edt.setTransformationMethod(method)
            val fontPath = "fonts/DB_HelvethaicaMon_X_Med.ttf"
            var tf = Typeface.createFromAsset(activity!!.assets, fontPath)
            edt.setTypeface(tf);
        }
    }

    /**
     * Switches the field back to password input, keeps the cursor at the end and marks the icon
     * "HIDE"; like showPassword it does nothing when the icon has no tag and sets the typeface
     * again afterwards.
     */
    private fun hidePassword(icon: ImageView, edt: EditText) {
        if (icon.tag != null) {
            val drawable = resources.getDrawable(R.drawable.ic_hide_password)
            icon.setImageDrawable(drawable)
            edt.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            edt.setSelection(edt.text.length)
            icon.tag = "HIDE"
            val method = PasswordTransformationMethod.getInstance()
            edt.setTransformationMethod(method)
            val fontPath = "fonts/DB_HelvethaicaMon_X_Med.ttf"
            var tf = Typeface.createFromAsset(activity!!.assets, fontPath)
            edt.setTypeface(tf);
        }

    }


    /**
     * Clears the accept box by setting its tag to "uncheck" and greys the next button;
     * checkAccepted then returns false.
     */
    fun unCheck(icon: ImageView) {
        if (icon.tag != null) {
            ivNext.setColorDisable()

            val drawable = resources.getDrawable(R.drawable.ic_uncheck)
            icon.setImageDrawable(drawable)
            icon.tag = "uncheck"

        }
    }

    /**
     * Ticks the accept box by setting its tag to "check" and enables the next button look, which
     * checkAccepted and the confirm step rely on.
     */
    fun check(icon: ImageView) {
        if (icon.tag != null) {
            ivNext.setColorEnable()

            val drawable = resources.getDrawable(R.drawable.ic_check_condition)
            icon.setImageDrawable(drawable)
            icon.tag = "check"

        }
    }

    /**
     * Only header and message are saved; the step and typed values are not written here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //Save the fragment's instance
        outState.putString(ARGS_HEADER, header)
        outState.putString(ARGS_MESSAGE, message)

    }

    /**
     * Reads the values that newInstance put into the arguments; a missing key gives null.
     */
    private fun onInitInstance(args: Bundle) {
        this.header = args.getString(ARGS_HEADER)
        this.message = args.getString(ARGS_MESSAGE)

    }

    /**
     * Same keys as onSaveInstanceState, so a recreated fragment gets back the values it saved.
     */
    private fun onRestoreInstanceState(args: Bundle?) {
        this.header = args?.getString(ARGS_HEADER)
        this.message = args?.getString(ARGS_MESSAGE)
    }

    companion object {
        /**
         * Inside apply the receiver is the new fragment, which is how the instance-level ARGS_
         * keys are reachable from the companion.
         */
        fun newInstance(header: String, message: String) = dlgRegisterFragment().apply {
            val args = Bundle()
            args.putString(ARGS_HEADER, header)
            args.putString(ARGS_MESSAGE, message)
            arguments = args
        }
    }

    /**
     * Callback for the email checks: onValid when the address is accepted, onFalse with the text
     * to show otherwise.
     */
    interface CheckEmailValidListener {
        fun onValid()
        fun onFalse(message: String)
    }

    /**
     * Posts the typed email in the shared request map. A result of "error" calls onFalse, with the
     * already-registered text when detail is "email_existing" and the generic email text for other
     * details; any other result calls onValid. A response without "result", or a failure or
     * disconnect, reaches no listener method because those handlers only log.
     */
    fun callApiCheckExistingEmail(checkEmailValidListener: CheckEmailValidListener) {
        val request = getInstance().getRequest()
        request.put("email", edtEmail.text.toString())
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_CHECK_EXISTING_EMAIL
        params.mHMRequest = request
        val apiManager = ApiManager(mActivity as Activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                getInstance().Log("onSuccess")
            }

            override fun onSuccess(response: String) {
//                {"result":"error","detail":"email_existing"}
                val jObj = JSONObject(response)
                if (jObj.has("result")) {
                    if (jObj.getString("result") == "error") {
                        val detail = jObj.getString("detail")
                        val textAlert =
                                if (detail == "email_existing") {
                                    resources.getText(R.string.alert_email_registed).toString()
                                } else
                                    resources.getText(R.string.alert_register_email).toString()

                        checkEmailValidListener.onFalse(textAlert)
                    } else {
                        checkEmailValidListener.onValid()
                    }
                }
            }

            override fun onFail(jResponse: JSONObject) {
                getInstance().Log("onFail")
            }

            override fun onUpdateView(jResponse: JSONObject) {
                getInstance().Log("onUpdateView")
            }

            override fun onDisconnect() {
                getInstance().Log("onDisconnect")
            }

            override fun onInvalidToken() {
                getInstance().Log("onInvalidToken")
            }
        })

        apiManager.doPostSOAP(params)
    }


    /**
     * Asks an external email check service whether the typed address is deliverable, sending the
     * access key, the encoded address and flags in the query string, and passes the result to the
     * listener.
     */
    fun callApiCheckValidEmail(checkEmailValidListener: CheckEmailValidListener) {
        val accessKey = ApiHelper.mailboxToken
        val email = URLEncoder.encode(edtEmail.text.toString(), "UTF-8")
        // The checking service's base address is a setting (system property oishi.emailcheck).
        val baseUrl = System.getProperty("oishi.emailcheck", "https://apilayer.net/api/check")
        val url = baseUrl + "?access_key=" + accessKey + "&email=" + email + "&smtp=1&format=1"
        val params = ApiManager.ApiMangerParams()
        params.url = url
        // The access key is left out of the log
        getInstance().Log("callApiCheckValidEmail-->url = " + baseUrl + "?access_key=***&email=" + email + "&smtp=1&format=1")
        val apiManager = ApiManager(mActivity as Activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                getInstance().Log("callApiCheckValidEmail-->response = " + jResponse)
            }


            // All three flags must be true for onValid: format_valid, then mx_found, then
            // smtp_check; the first false one stops the chain with the same not-valid message, and
            // a missing flag makes getBoolean throw.
            override fun onSuccess(response: String) {
                val jObj = JSONObject(response)
                val isValidEmail = jObj.getBoolean("format_valid")
                if (!isValidEmail) {//invalid email
                    checkEmailValidListener.onFalse(resources.getText(R.string.dialog_register_alert_email_not_valid).toString())
                } else {//valid email
                    val mxFound = jObj.getBoolean("mx_found")
                    if (!mxFound) {//invalid email
                        checkEmailValidListener.onFalse(resources.getText(R.string.dialog_register_alert_email_not_valid).toString())
                    } else {
                        val smtpCheck = jObj.getBoolean("smtp_check")
                        if (!smtpCheck) {//invalid email
                            checkEmailValidListener.onFalse(resources.getText(R.string.dialog_register_alert_email_not_valid).toString())
                        } else {//valid email

                            checkEmailValidListener.onValid()
                        }
                    }
                }
            }

            override fun onFail(jResponse: JSONObject) {
                getInstance().Log("onFail")
            }

            override fun onUpdateView(jResponse: JSONObject) {
                getInstance().Log("onUpdateView")
            }

            override fun onDisconnect() {
                getInstance().Log("onDisconnect")
            }

            override fun onInvalidToken() {
                getInstance().Log("onInvalidToken")
            }
        })

        apiManager.doPostSOAP(params)
    }

    interface CheckExistingListener {
        fun onSuccess()
        fun onFail(messageAlert: String)
    }

    /**
     * Posts the mobile number and reports back: "complete" calls onSuccess, while
     * "mobile_existing" or "mobile_required" call onFail with the matching text. Any other detail,
     * a missing "result" or a network failure reaches neither method.
     */
    fun callApiCheckExistingMobile(mobile: String, checkExistingListener: CheckExistingListener) {
        val request = getInstance().getRequest()
        request.put("mobile", mobile)
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_CHECK_EXISTING_MOBILE
        params.mHMRequest = request
        val apiManager = ApiManager(mActivity as Activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                getInstance().Log("onSuccess-->" + jResponse)
            }

            override fun onSuccess(response: String) {
//                {"result":"error","detail":"mobile_existing"}
                val jObj = JSONObject(response)
                if (jObj.has("result")) {
                    if (jObj.getString("result") == "complete") {
                        checkExistingListener.onSuccess()
                    } else {
                        val detail = jObj.getString("detail")
                        if (detail == "mobile_existing") {
                            val textAlert = resources.getString(R.string.alert_register_existing_tel)
                            checkExistingListener.onFail(textAlert)
                        } else if (detail == "mobile_required") {
                            val textAlert = resources.getString(R.string.alert_register_input_tel)
                            checkExistingListener.onFail(textAlert)
                        }
                    }
                }
            }

            override fun onFail(jResponse: JSONObject) {
                getInstance().Log("onFail")
            }

            override fun onUpdateView(jResponse: JSONObject) {
                getInstance().Log("onUpdateView")
            }

            override fun onDisconnect() {
                getInstance().Log("onDisconnect")
            }

            override fun onInvalidToken() {
                getInstance().Log("onInvalidToken")
            }
        })

        apiManager.doPostSOAP(params)
    }

    /**
     * Maps a server error key to its message, clears the accept box and moves to the step that
     * holds the field. For example "mobile_invalid" sets the phone format text and shows PAGE_TEL.
     * An unknown key only shows the generic failure text and stays on the current step.
     */
    private fun bindMessageError(errorDetail: String) {
        when (errorDetail) {
            "firstname_required" -> {
                tvError.text = resources.getText(R.string.alert_register_name)
                tvError.visibility = View.VISIBLE
                // Clearing the accept box means the user has to tick it again when they come back
                // to the confirm step.
                unCheck(ivAccept)
                page = PAGE_NAME_BOF_SEX
                bindView(page)
                return
            }
            "lastname_required" -> {
                tvError.text = resources.getText(R.string.alert_register_lastname)
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_NAME_BOF_SEX
                bindView(page)
                return
            }
            "register_limitation" -> {
                tvError.text = resources.getText(R.string.alert_register_limitation).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_REGISTER_LIMITATION
                // bindView for the limitation page hides tvError, so the text set just above is
                // not left showing.
                bindView(page)
                ivNext.setColorDisable()
                return
            }
            "mobile_invalid" -> {
                tvError.text = resources.getText(R.string.alert_register_format_tel).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_TEL
                bindView(page)
                return
            }
            "mobile_required" -> {
                tvError.text = resources.getText(R.string.alert_register_input_tel).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_TEL
                bindView(page)
                return
            }
            "password_required" -> {
                tvError.text = resources.getText(R.string.alert_register_password).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_EMAIL_AND_PASSWORD
                bindView(page)
                return
            }

            "password_notematch" -> {
                tvError.text = resources.getText(R.string.dialog_register_text_warning_password).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_EMAIL_AND_PASSWORD
                bindView(page)
                return
            }
            "registered" -> {
                tvError.text = resources.getText(R.string.alert_email_registed)
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_EMAIL_AND_PASSWORD
                bindView(page)
                return
            }
            "email_required" -> {
                tvError.text = resources.getText(R.string.alert_register_email)
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_EMAIL_AND_PASSWORD
                bindView(page)
                return
            }
            "email_invalid" -> {
                tvError.text = resources.getText(R.string.dialog_register_alert_email_not_valid).toString()
                tvError.visibility = View.VISIBLE
                unCheck(ivAccept)
                page = PAGE_EMAIL_AND_PASSWORD
                bindView(page)
                return
            }
        }
        tvError.text = resources.getText(R.string.alert_register_not_success).toString()
        tvError.visibility = View.VISIBLE
    }

    interface NewAccountListener {
        fun onCreateAccount()
        fun onLoginSuccess()
        fun onCloseDialog()
    }

    /**
     * Persists the registration counter that isMaxRegister and the limitation page read and write.
     */
    private fun saveNumRegister(numRegister: Int) {
        SharePreferenceManager.save("num_register", numRegister)
    }

    /**
     * Builds the JSON body from registerModel, sending the single stored password as both password
     * and confirmation, and posts it raw to the encrypted register endpoint.
     */
    fun callApiRegister(registerModel: RegisterModel, registerListener: RegisterListener) {
        val jRequest = getInstance().getRequestJson()
        jRequest.put("pkey", "")
        jRequest.put("pkey2", "")
        jRequest.put("firstname", registerModel.name)
        jRequest.put("lastname", registerModel.lastName)
        jRequest.put("mobile", registerModel.tel)
        jRequest.put("email", registerModel.email)
        jRequest.put("password", registerModel.password)
        jRequest.put("confirmpassword", registerModel.password)
        jRequest.put("gender", registerModel.gender)
        jRequest.put("bhd", registerModel.birthDay)
        jRequest.put("province", registerModel.province)
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_REGISTER_ENC
        params.jRequest = jRequest
        // Passwords are left out of the log
        val jRequestLog = JSONObject(jRequest.toString())
        jRequestLog.remove("password")
        jRequestLog.remove("confirmpassword")
        getInstance().Log("callApiRegister-->" + jRequestLog)
        val apiManager = ApiManager(mActivity as Activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                getInstance().Log("onSuccess-->" + jResponse)
            }

            // "error" goes to bindMessageError with the detail key. "complete" hides the error,
            // raises the stored counter by one, for example from 2 to 3, parses the whole response
            // as GetInfoModel and stores it in Hawk. Only then is the event posted and the
            // listener called, so a subscriber reading "GetInfoModel" during the event finds the
            // new profile. Any other result does nothing.
            override fun onSuccess(response: String) {
                val jObj = JSONObject(response)
                if (jObj.has("result")) {
                    if (jObj.getString("result") == "error") {
                        bindMessageError(jObj.getString("detail"))
                    } else {
                        if (jObj.getString("result") == "complete") {
                            tvError.visibility = View.GONE
                            val numRegister = SharePreferenceManager.getDataInt("num_register")
                            saveNumRegister(numRegister + 1)
                            val profileModel = Gson().fromJson(jObj.toString(), GetInfoModel::class.java)
                            Hawk.put("GetInfoModel", profileModel)
                            EventBus.getDefault().post(GetProfileInfoEvent())
                            registerListener.onCodeSuccess(profileModel)
                        }
                    }
                }
            }

            override fun onFail(jResponse: JSONObject) {
                getInstance().Log("onFail")
            }

            override fun onUpdateView(jResponse: JSONObject) {
                getInstance().Log("onUpdateView")
            }

            override fun onDisconnect() {
                getInstance().Log("onDisconnect")
            }

            override fun onInvalidToken() {
                getInstance().Log("onInvalidToken")
            }
        })

        apiManager.doPostDataRaw(params)
    }

    interface RegisterListener {
        fun onCodeSuccess(getInfoModel: GetInfoModel)
        fun onCodeFail(result: String)
    }

    /**
     * Collects header and message and only builds when both are set, going through newInstance.
     */
    class Builder {
        private var header: String? = null
        private var message: String? = null

        fun header(header: String): Builder {
            this.header = header
            return this
        }

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * Header is checked first, so with both missing the error says header; with a header but
         * no message, the let block yields null and the message error is thrown. The return inside
         * let leaves build directly with the new fragment.
         */
        fun build(): dlgRegisterFragment {
            header?.run {
                message?.let { nonNullMessage ->
                    return newInstance(this, nonNullMessage)
                } ?: throw NullPointerException("Message must not be null.")

            } ?: throw NullPointerException("Header must not be null.")
        }
    }
}
