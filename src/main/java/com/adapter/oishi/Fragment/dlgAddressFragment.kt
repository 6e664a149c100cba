/*
 * Shows a full-screen dialog for editing a postal address. It first fills the fields from the
 * `GetInfoModel` cached in Hawk, and offers autocomplete lists for province, district, subdistrict
 * and postcode. Picking a suggestion asks `BaseOnActivity` to resolve the whole address, which
 * then fills all four fields at once. Confirming runs a blank check and then the activity's
 * `validateAddressByProvince`. After that, the address is either posted to the profile-update
 * endpoint or, when an auction summary was set, written into that summary and handed to
 * `listenerAddress`. `setListener` and `setAuctionSummaryModel` must be called before the view is
 * created, because `bindAddress` already fires `onBindAddressComplete` during `onViewCreated`.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import adapter.com.extention.loadProfile
import adapter.com.extention.setTextDecimal
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.DialogFragment
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.AuctionSummary.AuctionFirstPlaceModel
import com.adapter.oishi.Model.AuctionSummary.AuctionSummaryModel
import com.adapter.oishi.Model.AuctionSummary.UserAddressModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.requestAddressModel
import com.adapter.oishi.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.fragment_dialog_address.*
import org.json.JSONObject

/**
 * When `isForceUpdateAddress` is true, the back button is made invisible, so the dialog can only
 * close through a successful confirm.
 */
class dlgAddressFragment (var isForceUpdateAddress : Boolean = false) : BaseDialogFragment() {
    /**
     * Receives the dialog's outcome callbacks; every call on it is null-safe, so an unset listener
     * just means no notification.
     */
    var listenerAddress : ListenerAddress?=null
    /**
     * When non-null, confirming edits this summary in place instead of calling the update API.
     */
    var auctionSummary : AuctionSummary.AuctionSummaryModel?=null
    /**
     * Set by `bindAddress` from the cached profile, then replaced by each autocomplete pick; the
     * confirm path does not read it and sends the current field text instead.
     */
    var requestAddressModel : requestAddressModel?=null
    /**
     * The window size is set again here because `onStart` runs on every start, after the dialog's
     * window exists.
     */
    override fun onStart() {
        super.onStart()
        //fullscreen fragment
        dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_address, container)
    }

    /**
     * `bindAddress` runs synchronously between showing and hiding the progress bar, so the spinner
     * is shown and hidden within this one call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog!!.window?.setBackgroundDrawable(resources.getDrawable(R.drawable.backgound_menu))
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        //don't dim outside
        dialog!!.window?.setDimAmount(0.0f)

        view.findViewById<TextView>(R.id.tvErrorUpdateAddress).visibility = View.GONE
        view.findViewById<ContentLoadingProgressBar>(R.id.address_looking_up).show()
        view.findViewById<LinearLayout>(R.id.llContainer).visibility =  View.GONE
        view.findViewById<TextView>(R.id.tvErrorProvince).visibility =  View.GONE
        view.findViewById<TextView>(R.id.tvErrorDistrict).visibility =  View.GONE
        view.findViewById<TextView>(R.id.tvErrorSubDistrict).visibility =  View.GONE
        view.findViewById<TextView>(R.id.tvErrorPostCode).visibility =  View.GONE
        bindAddress()
        view.findViewById<LinearLayout>(R.id.llContainer).visibility =  View.VISIBLE
        view.findViewById<ContentLoadingProgressBar>(R.id.address_looking_up).hide()

        // `post` delays the scroll until after layout, so `fullScroll` works on measured content
        // and lands at the bottom.
        if(view.findViewById<ScrollView>(R.id.scrollView) != null){
            view.findViewById<ScrollView>(R.id.scrollView).post {
                BaseOnActivity.getInstance().Log("-->View.FOCUS_DOWN<--")
                view.findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
            }
        }

        bindEvent()
        bindProfile()

        // `context!!` and `activity!!` throw if the fragment is not attached when the view is
        // created.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        firebaseAnalytics.setCurrentScreen(activity!!, "Profile_editAddress", null)
    }

    /**
     * Any exception is caught and logged, for example a `ClassCastException` when the host
     * activity is not a `BaseOnActivity`, so a tracking failure never breaks the click.
     */
    internal fun trackClickAction(nameActionClick : String){
        try {
            (activity as BaseOnActivity).onClickAnalytics(nameActionClick)
        }catch (e:Exception){
            BaseOnActivity.getInstance().Log("$e")
        }
    }

    fun bindEvent(){
        if(isForceUpdateAddress){
            ivBack.visibility = View.INVISIBLE
        }else{
            ivBack.visibility = View.VISIBLE
        }
        // Dismisses first and only then calls `onCloseAddress`; state loss is allowed so
        // dismissing after `onSaveInstanceState` does not throw.
        ivBack.setOnClickListener {
            dismissAllowingStateLoss()
            listenerAddress?.onCloseAddress()
        }
        ivUpdateAddress.SinglerClick {
            // The checks run in order: the blank check must pass before
            // `validateAddressByProvince` is consulted, and each failure shows its own message in
            // `tvErrorUpdateAddress`.
            if(isValidAddress()){
                if(isValidData()){
                    tvErrorUpdateAddress.visibility = View.GONE
                    trackClickAction("bt_profile_confirmaddress")
                    // With no auction summary, the address goes to the server; the dialog closes
                    // and `onUpdateAddress` fires only after a successful reply.
                    if(auctionSummary == null){
                        callApiAddress(object : addressListener {
                            override fun onSuccess() {
                                dismissAllowingStateLoss()
                                listenerAddress?.onUpdateAddress()
                            }
                            override fun onFail() {
                                Toast.makeText(context,"Update address fail",Toast.LENGTH_SHORT).show()
                            }

                        })
                    }else{
                        // The model is built from the text now in the fields, not from
                        // `requestAddressModel`, so hand edits made after a pick are kept.
                        var userAddressModel : UserAddressModel = UserAddressModel()
                        userAddressModel.address = edtHouseNumber.text.toString()
                        userAddressModel.street = edtRoad.text.toString()
                        userAddressModel.tumbon = autoCompleteSubDistrict.text.toString()
                        userAddressModel.district = autoCompleteDistrict.text.toString()
                        userAddressModel.province = autoCompleteProvince.text.toString()
                        userAddressModel.postal = autoCompletePostCode.text.toString()
                        userAddressModel.country = "th"
                        // Only the first `firstplace` entry is updated; `get(0)` throws if that
                        // list is empty.
                        var auctionFirstPlaceModel : AuctionFirstPlaceModel = auctionSummary!!.firstplace.get(0)
                        auctionFirstPlaceModel.useraddress = userAddressModel
                        // This branch neither dismisses the dialog nor calls the API; closing is
                        // left to the listener.
                        listenerAddress?.onClickConfirmAddress(auctionSummary!!)
                    }
                }else{
                    tvErrorUpdateAddress.visibility = View.VISIBLE
                    tvErrorUpdateAddress.text = resources.getString(R.string.address_error)
                }
            }else{
                tvErrorUpdateAddress.visibility = View.VISIBLE
                tvErrorUpdateAddress.text = resources.getString(R.string.address_alert)
            }
        }
    }

    /**
     * `edtRoad` is not checked, so an empty road is allowed. `isBlank` treats whitespace-only text
     * as empty, so "  " fails just like "".
     */
    internal fun isValidAddress() : Boolean{
        if(edtHouseNumber.text.toString().isBlank()){
            return false
        }
        if(autoCompleteSubDistrict.text.toString().isBlank()){
            return false
        }
        if(autoCompleteDistrict.text.toString().isBlank()){
            return false
        }
        if(autoCompleteProvince.text.toString().isBlank()){
            return false
        }
        if(autoCompletePostCode.text.toString().isBlank()){
            return false
        }
        return true
    }

    /**
     * Asks the activity to match the four entered values and reads the returned JSON key by key:
     * province, then district, then tumbon, then postalcode. The first missing key shows its error
     * and returns false, and errors for later fields keep their earlier visibility. Example: a
     * result with province and district but no tumbon hides the province and district errors,
     * shows the subdistrict error, leaves the postcode error as it was, and returns false.
     */
    internal fun isValidData() : Boolean{
        // Falls back to the `BaseOnActivity` singleton when the host activity is a different type.
        var jResult : JSONObject = (activity as? BaseOnActivity ?: BaseOnActivity.getInstance()).validateAddressByProvince(autoCompleteProvince.text.toString()
        ,autoCompleteDistrict.text.toString(),autoCompleteSubDistrict.text.toString(),autoCompletePostCode.text.toString())
        if(jResult.has("province")){
            tvErrorProvince.visibility = View.GONE
            var province : String = jResult.getString("province")
            if(jResult.has("district")){
                var district : String = jResult.getString("district")
                tvErrorDistrict.visibility = View.GONE
                if(jResult.has("tumbon")){
                    var tumbon : String = jResult.getString("tumbon")
                    tvErrorSubDistrict.visibility = View.GONE
                    if(jResult.has("postalcode")){
                        var postalcode : String = jResult.getString("postalcode")
                        tvErrorPostCode.visibility = View.GONE
                        BaseOnActivity.getInstance().Log("province = $province,district = $district,tumbon = $tumbon,postalcode = $postalcode")
                        return true
                    }else{
                        tvErrorPostCode.visibility = View.VISIBLE
                    }
                }else{
                    tvErrorSubDistrict.visibility = View.VISIBLE
                }
            }else{
                tvErrorDistrict.visibility = View.VISIBLE
            }
        }else{
            tvErrorProvince.visibility = View.VISIBLE
        }
        return false
    }

    /**
     * Without a cached `GetInfoModel`, the header shows the default image and "-" for points and
     * names.
     */
    private fun bindProfile() {
        var getInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
        if(getInfoModel == null){
            ivProfile.loadImage(R.drawable.ic_defult)
            tvPoint.text ="-"
            tvName.text =  "-"
            tvLastName.text = "-"
        }else{

            ivProfile.loadProfile(getInfoModel.profilepic)
            tvPoint.setTextDecimal(getInfoModel.point)
            tvName.text = getInfoModel.firstname
            tvLastName.text = getInfoModel.lastname
        }
    }

    /**
     * The fields and `requestAddressModel` are pre-filled only when a cached `GetInfoModel`
     * exists; otherwise the fields start as the layout left them and the model stays null.
     */
    private fun bindAddress(){
        var getInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
        if (getInfoModel!=null){
            edtHouseNumber.setText(getInfoModel.address)
            edtRoad.setText(getInfoModel.road)
            autoCompleteSubDistrict.setText(getInfoModel.tambon)
            autoCompleteDistrict.setText(getInfoModel.amphore)
            autoCompleteProvince.setText(getInfoModel.province)
            autoCompletePostCode.setText(getInfoModel.postcode)
            requestAddressModel = requestAddressModel()
            requestAddressModel!!.province = getInfoModel.province
            requestAddressModel!!.postCode = getInfoModel.postcode
            requestAddressModel!!.subDistrice = getInfoModel.tambon
            requestAddressModel!!.district = getInfoModel.amphore
        }

        // These tags choose which lookup `bindAdapterAddress` calls when a suggestion is picked.
        autoCompleteProvince.tag = "province"
        autoCompletePostCode.tag = "postcode"
        autoCompleteSubDistrict.tag = "subdistrict"
        autoCompleteDistrict.tag = "district"
        var lstProvince : ArrayList<String>
        var lstDistrict : ArrayList<String>
        var lstSubDistrict : ArrayList<String>
        var lstPostCode : ArrayList<String>
        // Suggestion lists come from the host activity when it is a `BaseOnActivity`, and
        // otherwise from the lists saved in Hawk under the same names.
        if(activity is BaseOnActivity){
            lstProvince = (activity as BaseOnActivity).lstProvince
            lstDistrict = (activity as BaseOnActivity).lstDistrict
            lstSubDistrict = (activity as BaseOnActivity).lstSubDistrict
            lstPostCode = (activity as BaseOnActivity).lstPostCode
        }else{
            lstProvince = Hawk.get<ArrayList<String>>("lstProvince")
            lstDistrict = Hawk.get<ArrayList<String>>("lstDistrict")
            lstSubDistrict = Hawk.get<ArrayList<String>>("lstSubDistrict")
            lstPostCode = Hawk.get<ArrayList<String>>("lstPostCode")
        }

        // All four pick listeners behave the same: the resolved address overwrites all four
        // fields, whichever field the pick came from, and becomes the new `requestAddressModel`.
        bindAdapterAddress(autoCompleteProvince,lstProvince,object  : selectAddressListener{

            override fun onSelectAddress(requestAddressModel: requestAddressModel) {
                autoCompleteProvince.setText(requestAddressModel.province)
                autoCompletePostCode.setText(requestAddressModel.postCode)
                autoCompleteSubDistrict.setText(requestAddressModel.subDistrice)
                autoCompleteDistrict.setText(requestAddressModel.district)
                this@dlgAddressFragment.requestAddressModel = requestAddressModel
            }
        })

        bindAdapterAddress(autoCompleteDistrict,lstDistrict,object  : selectAddressListener{

            override fun onSelectAddress(requestAddressModel: requestAddressModel) {
                autoCompleteProvince.setText(requestAddressModel.province)
                autoCompletePostCode.setText(requestAddressModel.postCode)
                autoCompleteSubDistrict.setText(requestAddressModel.subDistrice)
                autoCompleteDistrict.setText(requestAddressModel.district)
                this@dlgAddressFragment.requestAddressModel = requestAddressModel
            }
        })

        bindAdapterAddress(autoCompleteSubDistrict,lstSubDistrict,object  : selectAddressListener{

            override fun onSelectAddress(requestAddressModel: requestAddressModel) {
                autoCompleteProvince.setText(requestAddressModel.province)
                autoCompletePostCode.setText(requestAddressModel.postCode)
                autoCompleteSubDistrict.setText(requestAddressModel.subDistrice)
                autoCompleteDistrict.setText(requestAddressModel.district)
                this@dlgAddressFragment.requestAddressModel = requestAddressModel
            }
        })

        bindAdapterAddress(autoCompletePostCode,lstPostCode,object  : selectAddressListener{

            override fun onSelectAddress(requestAddressModel: requestAddressModel) {
                autoCompleteProvince.setText(requestAddressModel.province)
                autoCompletePostCode.setText(requestAddressModel.postCode)
                autoCompleteSubDistrict.setText(requestAddressModel.subDistrice)
                autoCompleteDistrict.setText(requestAddressModel.district)
                this@dlgAddressFragment.requestAddressModel = requestAddressModel
            }
        })
        // Asks for the soft keyboard to be shown when the dialog window gets focus.
        dialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // Fires on every view creation, so the listener must already be set by then to receive it.
        listenerAddress?.onBindAddressComplete()
    }

    /**
     * With a threshold of 1, suggestions appear after one typed character. Each suggestion string
     * is split on ">>", and its first two parts are passed to the activity's lookup for the
     * field's tag. Example: an entry "A>>B" gives `lst` = ["A", "B"] and a call like
     * `getFullAddressByPostCode("A", "B")`. An entry without ">>" yields one part, and
     * `lst.get(1)` throws.
     */
    private fun bindAdapterAddress(autoCompleteTextView: AutoCompleteTextView,lstResult : ArrayList<String>,listener: selectAddressListener){
        var baseOnActivity = activity as? BaseOnActivity ?: BaseOnActivity.getInstance()
        val adapter = ArrayAdapter(context!!, R.layout.item_address_update, lstResult)
        autoCompleteTextView.threshold = 1
        autoCompleteTextView.setAdapter(adapter)

        autoCompleteTextView.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                val selected = parent.getItemAtPosition(position) as String
                // With no tag, nothing is resolved and the pick is only logged.
                if(autoCompleteTextView.tag!=null){
                    var lst = selected.split(">>")
                    if(autoCompleteTextView.tag.toString().equals("postcode")){
                        listener.onSelectAddress(baseOnActivity.getFullAddressByPostCode(lst.get(0),lst.get(1)))
                    }else if(autoCompleteTextView.tag.toString().equals("province")){
                        listener.onSelectAddress(baseOnActivity.getFullAddressByProvince(lst.get(0),lst.get(1)))
                    }else if(autoCompleteTextView.tag.toString().equals("subdistrict")){
                        listener.onSelectAddress(baseOnActivity.getFullAddressBySubDistrict(lst.get(0),lst.get(1)))
                    }else if(autoCompleteTextView.tag.toString().equals("district")){
                        listener.onSelectAddress(baseOnActivity.getFullAddressByDistrict(lst.get(0),lst.get(1)))
                    }else{
                        listener.onSelectAddress(baseOnActivity.getFullAddressBySubDistrict(lst.get(0),lst.get(1)))
                    }
                }
                BaseOnActivity.getInstance().Log(selected)
            }
        }
    }

    /**
     * Sends the current field text under the same keys the auction path uses, with country fixed
     * to "th", added to the common request map from `getRequest`. `doPostSOAP` starts the call,
     * and `listener` hears the outcome through the callbacks below.
     */
    internal fun callApiAddress(listener: addressListener){
        var mParams = ApiManager.ApiMangerParams()
        var params = BaseOnActivity.getInstance().getRequest()
        params.put("address", edtHouseNumber.text.toString())
        params.put("street", edtRoad.text.toString())
        params.put("tumbon", autoCompleteSubDistrict.text.toString())
        params.put("district", autoCompleteDistrict.text.toString())
        params.put("province", autoCompleteProvince.text.toString())
        params.put("postal", autoCompletePostCode.text.toString())
        params.put("country", "th")

        mParams.url = ApiHelper.URL_UPDATE_PROFILE_ADDRESS
        mParams.mHMRequest = params
        ApiManager(activity, object : ApiManager.ApiManagerListener {

            override fun onInvalidToken() {
                listener.onSuccess()
            }

            override fun onFail(jResponse: JSONObject?) {
                listener.onFail()
            }

            // The JSON-object success overload does nothing; only the string overload below
            // decides the outcome.
            override fun onSuccess(jResponse: JSONObject?) {
            }

            override fun onSuccess(response: String?) {
                // `JSONObject(String)` throws `JSONException` if the reply is not a JSON object.
                var jResponse = JSONObject(response)
                // A reply without a "result" key calls neither `onSuccess` nor `onFail`, so the
                // dialog simply stays open.
                if( jResponse.has("result")){
                    // Only the exact value "complete" counts as success; any other value reports
                    // failure.
                    when(jResponse.getString("result")){
                        "complete" ->{
                            listener.onSuccess()
                        }
                        else ->{
                            listener.onFail()
                        }
                    }
                }
            }

            override fun onUpdateView(jResponse: JSONObject?) {
            }

            // A lost connection is reported the same way as a server failure.
            override fun onDisconnect() {
                listener.onFail()
            }
        }).doPostSOAP(mParams)
    }

    /**
     * Switches the confirm button from the API update to filling in this summary; call it before
     * the user confirms.
     */
    fun setAuctionSummaryModel(auctionSummary: AuctionSummaryModel){
        this.auctionSummary = auctionSummary
    }

    fun setListener(listenerAddress: ListenerAddress){
        this.listenerAddress = listenerAddress
    }

    /**
     * Receives the full address resolved from an autocomplete pick.
     */
    interface selectAddressListener{
        fun onSelectAddress(requestAddressModel: requestAddressModel)
    }
    /**
     * Outcome of `callApiAddress`.
     */
    interface addressListener{
        fun onSuccess()
        fun onFail()
    }
    /**
     * Callbacks to the host. `onClickConfirmAddress` carries the edited auction summary,
     * `onCloseAddress` follows the back button, `onBindAddressComplete` ends `bindAddress`, and
     * `onUpdateAddress` follows a successful server update.
     */
    interface ListenerAddress{
        fun onClickConfirmAddress(auctionSummary: AuctionSummaryModel)
        fun onCloseAddress()
        fun onBindAddressComplete()
        fun onUpdateAddress()
    }
}
