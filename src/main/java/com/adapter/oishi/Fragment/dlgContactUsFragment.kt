/*
 * Shows a contact dialog whose title text has the word "facebook" coloured, plus a button that
 * opens a Messenger chat with ApiHelper.fb_id. If no app handles the fb-messenger scheme, the
 * button opens the m.me web link instead. Opening the dialog records a "Contact" screen in
 * Firebase Analytics, and the button logs a "bt_contact" click through the host TabActivity. The
 * close icon only dismisses.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.setTextColorBetweenString

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.google.firebase.analytics.FirebaseAnalytics

import digital.adapter.oishi.Activity.R

class dlgContactUsFragment : BaseDialogFragment() {

    var listener: AcceptCondtionListener? = null
    var mActivity: BaseOnActivity? = null

    interface AcceptCondtionListener{
        fun onAccept()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dialog_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mActivity = activity as BaseOnActivity
        bindView()
        // The context and activity are non-null here because the view has just been created.
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context!!)
        mFirebaseAnalytics.setCurrentScreen(activity!!, "Contact", null)
    }

    private fun bindView() {

        val strCont = resources.getString(com.adapter.oishi.R.string.dialog_contact_up_topic)
        // The end index iIndex+8 covers the eight letters of "facebook". For "Contact us via
        // facebook" the range is 15 to 23. If the word is missing, indexOf gives -1 and the range
        // passed is -1 to 7.
        val iIndex = strCont.indexOf("facebook")

        requireView().findViewById<TextView>(R.id.tvTitle).text = strCont
        requireView().findViewById<TextView>(R.id.tvTitle).setTextColorBetweenString(iIndex,iIndex+8,resources.getColor(com.adapter.oishi.R.color.color_fb),strCont)

        requireView().findViewById<LinearLayout>(R.id.llOpenFBMessenger).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    // The dismissal is committed asynchronously, so the fragment is still attached
                    // when activity!! and startActivity run below.
                    trackClickAction("bt_contact")
                    dismissAllowingStateLoss()
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/" + ApiHelper.fb_id))
                    val packageManager = activity!!.packageManager
                    // With flags 0 this lists the activities able to open the fb-messenger URI. An
                    // empty list triggers the web fallback.
                    val activities: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
                    val isIntentSafe: Boolean = activities.isNotEmpty()
                    // Fall back to the web link when Messenger is not installed
                    if (!isIntentSafe) {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://m.me/" + ApiHelper.fb_id))
                    }
                    startActivity(intent)
                }catch (ex: java.lang.Exception) {
                    BaseOnActivity.getInstance().Log("ex = $ex")
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dismissAllowingStateLoss()
            }
        })

    }

    /**
     * In a host other than TabActivity the cast throws. The exception is caught and logged, so the
     * click still goes on.
     */
    private fun trackClickAction(nameActionClick:String){
        try {
            (activity as TabActivity).onClickAnalytics(nameActionClick)
        }catch (ex:java.lang.Exception){
            BaseOnActivity.getInstance().Log("$ex")
        }
    }



}
