/*
 * A base DialogFragment that listens on the default EventBus for NotificationCommingEvent while it
 * exists and, when its name is "collectPointFragment", shows a Banner inside the dialog's root
 * view. onCreate registers the subscriber and onDestroy unregisters it. onViewCreated captures the
 * root view that showNotification needs, so events that arrive before that are dropped. Tapping
 * the banner sends the host TabActivity to the prizes history page and closes the dialog. The Hawk
 * key "currentDisplay" is written on create and in dismissAllowingStateLoss, and show commits its
 * own add transaction.
 */
package com.adapter.oishi.BaseObject

import adapter.com.extention.SinglerClick
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.EventBusModel.NotificationCommingEvent
import com.adapter.oishi.R
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class BaseDialogFragment : DialogFragment() {
    var viewGroup: ViewGroup? = null
    var fragmentName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // EventBus.register throws if the subscriber is already registered, so this check keeps a
        // repeated onCreate from crashing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Only dismissAllowingStateLoss writes the matching "dialog hide" value; no other dismiss
        // path here resets it.
        Hawk.put("currentDisplay", "dialog")

    }

    open override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // rootView is the top of the hierarchy that holds the dialog's content, and it becomes
            // the banner's parent in showNotification.
            viewGroup = view.rootView as ViewGroup?
            if (viewGroup == null) {
                BaseOnActivity.getInstance().Log("rootview == null")
            }else{
                BaseOnActivity.getInstance().Log("rootview != null")
            }
        } catch (e: Exception) {

            BaseOnActivity.getInstance().Log("onViewCreated-->" + e.toString())
        }
    }

    /**
     * onEvent passes event.box as body, event.txt as title and event.itemId as auctionId.
     */
    private fun showNotification(body:String,title:String,auctionId:String){
        try {

            // Without a root view, because onViewCreated has not run or its cast failed, the
            // notification is silently skipped.
            if (viewGroup == null) {
                return
            }

            // Only a dialog named through setName("collectPointFragment") shows banners; all
            // others ignore the event.
            if (fragmentName == "collectPointFragment") {
               Banner.make(viewGroup, activity, Banner.TOP, R.layout.layout_notification).show()
               val tvTitle = Banner.getInstance().bannerView.findViewById(R.id.tvTitle) as TextView
               val tvBody = Banner.getInstance().bannerView.findViewById(R.id.tvBody) as TextView
               val llRootNotification = Banner.getInstance().bannerView.findViewById(R.id.llRootNotification) as LinearLayout
               tvTitle.text = title
               tvBody.text = body
               llRootNotification.SinglerClick {
                   // This is checked again at click time because setName may change fragmentName
                   // after the banner appears; in that case the tap only dismisses the banner.
                   if (fragmentName == "collectPointFragment") {
                     if(activity != null){
                         (activity as TabActivity).onClickMenu("prizesFragment","page_history_auction",auctionId)
                     }
                       Banner.getInstance().dismissBanner()
                       dismissAllowingStateLoss()
                   }else{
                       Banner.getInstance().dismissBanner()
                   }
               }


          }
        } catch (e: Exception) {
            BaseOnActivity.getInstance().Log("showNotification-->" + e.toString())
        }
    }

    override fun onStart() {
        super.onStart()

        dialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface, eventKey: Int, event: KeyEvent?): Boolean {
                // When the dialog is not cancelable, false is returned and the back key gets
                // default handling. Otherwise the key down event already closes the dialog through
                // dismissAllowingStateLoss, so the Hawk state is updated.
                if (isCancelable()) {
                    if (eventKey == KeyEvent.KEYCODE_BACK) {
                        dismissAllowingStateLoss()
                        return true
                    }
                }
                return false
            }
        })


    }

    /**
     * With the default posting thread mode this runs on the poster's thread, hence the hop to the
     * UI thread below; the fragment must still be attached.
     */
    @Subscribe
    fun onEvent(event: NotificationCommingEvent) {
        activity!!.runOnUiThread(Runnable{
            if (event != null) {
                showNotification(event.box,event.txt,event.itemId)
            }
            })
    }



    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // If state is already saved, commit throws IllegalStateException; it is logged and the
            // dialog is simply not shown.
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()

        Hawk.put("currentDisplay", "dialog hide")

    }

    /**
     * This must be set before an event arrives for the banner logic to apply.
     */
    fun setName(tag: String) {
        fragmentName = tag
    }

    /**
     * Calling this with no argument makes the dialog non-cancelable, which also disables the
     * back-key close in onStart.
     */
    fun canCancel(can: Boolean = false) {
        setCancelable(can)
    }

}
