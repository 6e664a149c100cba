/*
 * Shows a consent dialog whose topic, body and two acceptance texts are HTML strings read from
 * ApiHelper, with two tappable checkbox icons that keep their state in their view tags.
 * onViewCreated fills and wires the views, then bindView attaches the click handlers. Each
 * checkbox tap flips that icon's tag and calls isAcceptConsent, which recolors the accept button
 * from the first checkbox alone. The accept button reports both states to the listener only while
 * the first box is checked. The close icon dismisses the dialog and reports a denial.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.loadImage
import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable
import adapter.com.extention.toInt

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity

import digital.adapter.oishi.Activity.R

class dlgConditionFragment : BaseDialogFragment() {

    /**
     * Read once, in bindView while the view is being built, so changing it afterwards neither
     * shows nor hides the close icon.
     */
    var canCloseDialog: Boolean = false
    /**
     * Read at click time and once at the end of onViewCreated; each call is skipped while it is
     * null.
     */
    var listener: AcceptConditionListener? = null
    /**
     * Set by casting the host activity in onViewCreated; the cast throws if the fragment is not
     * attached to a BaseOnActivity.
     */
    var mActivity: BaseOnActivity? = null
    interface AcceptConditionListener {
        /**
         * acceptPdpa carries the first checkbox and acceptContact the second, each as 1 or 0.
         */
        fun onAccept(acceptPdpa: Int, acceptContact: Int)
        fun onDeny()
        /**
         * Fires once the texts are filled and every click handler is attached.
         */
        fun onViewCreated()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_register_condition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mActivity = activity as BaseOnActivity
        initInstance()
        BaseOnActivity.getInstance().Log("dlgConditionFragment-->Show")
        // From API 24 the overload that takes flags is used, and older releases use the
        // single-argument form; both branches fill the same views and enable nested scrolling on
        // both scroll views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<TextView>(R.id.tvContentCondition).text = Html.fromHtml(ApiHelper.termCondition, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<TextView>(R.id.tvTextCondition1).text = Html.fromHtml(ApiHelper.accept2, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<TextView>(R.id.tvTextCondition).text = Html.fromHtml(ApiHelper.accept1, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<TextView>(R.id.tvTopicCondition).text = Html.fromHtml(ApiHelper.consentTopic, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<NestedScrollView>(R.id.rootScrollView).isNestedScrollingEnabled = true
            requireView().findViewById<NestedScrollView>(R.id.scrollViewCondition).isNestedScrollingEnabled = true
        } else {
            requireView().findViewById<TextView>(R.id.tvContentCondition).text =  Html.fromHtml(ApiHelper.termCondition)
            requireView().findViewById<TextView>(R.id.tvTextCondition1).text =  Html.fromHtml(ApiHelper.accept2)
            requireView().findViewById<TextView>(R.id.tvTextCondition).text =  Html.fromHtml(ApiHelper.accept1)
            requireView().findViewById<TextView>(R.id.tvTopicCondition).text = Html.fromHtml(ApiHelper.consentTopic)
            requireView().findViewById<NestedScrollView>(R.id.rootScrollView).isNestedScrollingEnabled = true
            requireView().findViewById<NestedScrollView>(R.id.scrollViewCondition).isNestedScrollingEnabled = true
        }
        requireView().findViewById<ImageView>(R.id.ivBgPopupConsent).loadImage(com.adapter.oishi.R.drawable.bg_popup_consent)

        requireView().findViewById<TextView>(R.id.tvContentCondition).isClickable = true
        // Lets links inside the parsed HTML respond to taps; without a movement method the link
        // spans are drawn but do nothing.
        requireView().findViewById<TextView>(R.id.tvContentCondition).movementMethod = LinkMovementMethod.getInstance()

        requireView().findViewById<TextView>(R.id.tvTextCondition1).isClickable = true
        requireView().findViewById<TextView>(R.id.tvTextCondition1).movementMethod = LinkMovementMethod.getInstance()

        requireView().findViewById<TextView>(R.id.tvTextCondition).isClickable = true
        requireView().findViewById<TextView>(R.id.tvTextCondition).movementMethod = LinkMovementMethod.getInstance()

        // Evaluated when the view is created; each later toggle enables or disables the button
        // again through isAcceptConsent (setColorEnable / setColorDisable), and the click handler
        // checks again.
        requireView().findViewById<ImageView>(R.id.btnAcceptConsent).isEnabled = isAcceptConsent()
        bindView()
        listener?.onViewCreated()
    }

    /**
     * Same effect as assigning listener directly; it must happen before the view is created for
     * onViewCreated to be reported.
     */
    fun setAcceptConditionListener(acceptConditionListener: AcceptConditionListener) {
        this.listener = acceptConditionListener
    }

    private fun bindView(){
        // The accept button is visible in both branches; only the close icon depends on
        // canCloseDialog.
        if (canCloseDialog) {
            requireView().findViewById<ImageView>(R.id.btnAcceptConsent).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivCloseCondition).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.btnAcceptConsent).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivCloseCondition).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.ivCloseCondition).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Dismisses first and then notifies; allowing state loss keeps the dismissal from
                // throwing when the host has already saved its state.
                dismissAllowingStateLoss()
                if(listener != null){
                    listener!!.onDeny()
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.ivAcceptCondition).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                // A null or empty tag makes the tap do nothing; any tag other than "uncheck"
                // counts as checked, so a tag of "check" goes through unCheck and becomes
                // "uncheck".
                if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition).tag != null
                    && !TextUtils.isEmpty(requireView().findViewById<ImageView>(R.id.ivAcceptCondition).tag.toString())){
                    if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition).tag.toString() == "uncheck"){
                        check(requireView().findViewById(R.id.ivAcceptCondition))
                    }else{
                        unCheck(requireView().findViewById(R.id.ivAcceptCondition))
                    }

                    // The result is ignored; the call recolors and enables or disables the accept
                    // button to match the first checkbox.
                    isAcceptConsent()

                }
            }
        })
        // Toggles the same way as the first box, but it has no effect on whether accepting is
        // possible, because isAcceptConsent reads only the first icon; the call below just redraws
        // the button.
        requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {

                if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag != null
                    && !TextUtils.isEmpty(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString())){
                    if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString() == "uncheck"){
                        check(requireView().findViewById(R.id.ivAcceptCondition1))
                    }else{
                        unCheck(requireView().findViewById(R.id.ivAcceptCondition1))
                    }
                    isAcceptConsent()
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.btnAcceptConsent).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // With the first box unchecked the tap only recolors the button as disabled. With
                // the first checked and the second unchecked, the listener gets onAccept(1, 0).
                // This handler never dismisses the dialog.
                if(isAcceptConsent()){
                    if(listener != null){
                        // Each checkbox state is passed on as 1 (checked) or 0 (unchecked)
                        listener!!.onAccept((requireView().findViewById<ImageView>(R.id.ivAcceptCondition).tag.toString() == "check").toInt(), (requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString() == "check")
                            .toInt())
                    }
                }
            }
        })
    }

    // The icon's tag holds its state: "check" or "uncheck"
    private fun unCheck(icon: ImageView){
        // An icon whose tag is null is left untouched, so each checkbox needs a starting tag from
        // the layout before it can be toggled.
        if(icon.tag != null){
            icon.setImageDrawable(resources.getDrawable(com.adapter.oishi.R.drawable.ic_unaccept))
            icon.tag = "uncheck"
        }
    }
    /**
     * Mirror of unCheck; it swaps in the accepted drawable and sets the tag that isAcceptConsent
     * and the accept handler compare against.
     */
    private fun check(icon: ImageView){
        if(icon.tag != null){
            icon.setImageDrawable(resources.getDrawable(com.adapter.oishi.R.drawable.ic_accept))
            icon.tag = "check"
        }
    }

    /**
     * Each call also recolors the button through setColorEnable or setColorDisable. A null tag
     * becomes the string "null" through Kotlin's nullable toString, so that case returns false.
     */
    private fun isAcceptConsent(): Boolean{
        if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition).tag.toString() == "check"){
            requireView().findViewById<ImageView>(R.id.btnAcceptConsent).setColorEnable()
            return true
        }else{
            requireView().findViewById<ImageView>(R.id.btnAcceptConsent).setColorDisable()
            return false
        }
    }
    /**
     * Runs from onViewCreated before any view content is set, and currently does nothing.
     */
    private fun initInstance() {

    }
}
