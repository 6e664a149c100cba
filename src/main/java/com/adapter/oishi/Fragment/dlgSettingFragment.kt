/*
 * Shows a full-screen dialog where the user picks Thai or English for their profile. On opening,
 * the current language button is marked active from the LanguageModel stored in Hawk under
 * "LanguageModel". Tapping a language button posts that code to the profile-language endpoint
 * through ApiManager. Only the String onSuccess callback applies the change: it tells the host
 * TabActivity, saves a new LanguageModel to Hawk and dismisses the dialog. The close icon
 * dismisses the dialog and then notifies the listener set through setListener.
 */
package com.adapter.oishi.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.LanguageModel
import com.adapter.oishi.R
import com.orhanobut.hawk.Hawk
import digital.adapter.oishi.Activity.R as ActivityR
import org.json.JSONObject

class dlgSettingFragment : BaseDialogFragment() {

    /**
     * Notified only when the close icon is tapped, not after a successful language change; if it
     * is null, closing happens without any notice.
     */
    var listenerActionFragment: ListenerActionFragment? = null

    interface ListenerActionFragment {
        fun onClose()
    }

    override fun onStart() {
        super.onStart()
        // Re-applied each time the dialog starts, so the window fills the screen again whenever it
        // is shown.
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_setting, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)
        requireDialog().window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        requireDialog().window?.setBackgroundDrawable(resources.getDrawable(R.drawable.background_balck_90))
        setStyle(DialogFragment.STYLE_NO_INPUT, android.R.style.Theme)
        // With the dim set to zero, only the window background drawable shades what lies behind
        // the dialog.
        requireDialog().window?.setDimAmount(0F)
        bindView()
        bindEvent()
    }

    fun bindEvent(){
        requireView().findViewById<ImageView>(ActivityR.id.ivClose).setOnClickListener(View.OnClickListener {
            dismissAllowingStateLoss()
            listenerActionFragment?.onClose()
        })
        requireView().findViewById<ImageView>(ActivityR.id.btnThai).setOnClickListener(View.OnClickListener
        {
            // The request needs an attached activity, because ApiManager is built from it and the
            // success path casts it to TabActivity.
            if(activity != null){
                callApiUpdateProfileLang("th")
            }
        })
        requireView().findViewById<ImageView>(ActivityR.id.btnEng).setOnClickListener(View.OnClickListener {
            if(activity != null){
                callApiUpdateProfileLang("en")
            }

        })
    }

    /**
     * Both buttons are first reset to their inactive images, and then exactly one is switched to
     * active. With nothing stored, Thai is shown as active. A stored "th" also marks Thai as
     * active. Any other stored value, for example "en" or "jp", marks English as active.
     */
    fun bindView(){
        requireView().findViewById<ImageView>(ActivityR.id.btnThai).setImageDrawable(resources.getDrawable(R.drawable.menu_setting_btn_thai))
        requireView().findViewById<ImageView>(ActivityR.id.btnEng).setImageDrawable(resources.getDrawable(R.drawable.menu_setting_btn_eng))
        var languageModel = Hawk.get<LanguageModel>("LanguageModel")
        if (languageModel == null){
            requireView().findViewById<ImageView>(ActivityR.id.btnThai).setImageDrawable(resources.getDrawable(R.drawable.menu_setting_btn_thai_active))
        }else {
            if (languageModel.language == "th"){
                requireView().findViewById<ImageView>(ActivityR.id.btnThai).setImageDrawable(resources.getDrawable(R.drawable.menu_setting_btn_thai_active))
            }else {
                requireView().findViewById<ImageView>(ActivityR.id.btnEng).setImageDrawable(resources.getDrawable(R.drawable.menu_setting_btn_eng_active))
            }

        }

    }


    private fun callApiUpdateProfileLang(lang : String) {
        // Starts from the shared request map supplied by BaseOnActivity and adds the chosen code
        // under the "lang" key.
        val mRequest = BaseOnActivity.getInstance().getRequest()
        val mParams = ApiManager.ApiMangerParams()

        mRequest["lang"] = lang
        mParams.url = ApiHelper.URL_UPDATE_PROFILE_LANG
        mParams.mHMRequest = mRequest
        mParams.isShowDialog = true


        // The JSONObject onSuccess overload does nothing. On fail, invalid token or disconnect the
        // result is only logged, so the dialog stays open and the stored language is unchanged.
        ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {

            }

            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView()")

            }

            override fun onFail(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onFail()")

            }

            override fun onInvalidToken() {
                BaseOnActivity.getInstance().Log("onInvalidToken()")

            }

            override fun onDisconnect() {
                BaseOnActivity.getInstance().Log("onDisconnect()")
            }

            override fun onSuccess(response: String?) {
                BaseOnActivity.getInstance().Log("onSuccess()")

                (activity as TabActivity).setLanguage(lang)
                var languageModel = LanguageModel()
                languageModel.language = lang
                Hawk.put("LanguageModel", languageModel)
                // Unlike the close icon, this dismissal does not call
                // listenerActionFragment.onClose().
                dismissAllowingStateLoss()
            }
        }).doPostSOAP(mParams)
    }

    fun setListener(listenerActionFragment: ListenerActionFragment) {
        this.listenerActionFragment = listenerActionFragment
    }




}
