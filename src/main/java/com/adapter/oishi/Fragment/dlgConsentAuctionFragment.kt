/*
 * Shows an auction's item condition text in a dialog and asks the user to tick one checkbox before
 * accepting. setAuctionModel stores the model and also writes it as JSON into the arguments, so
 * onCreate can restore it after recreation. bindView reads the model once the view exists. The
 * checkbox state lives in its ImageView tag, and isAcceptConsent both reads that tag and re-tints
 * the accept button. The listener gets onAccept from the accept button and onDeny from the close
 * icon or the back key.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.setColorDisable
import adapter.com.extention.setColorEnable

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.AuctionModel
import com.google.gson.Gson

import digital.adapter.oishi.Activity.R

class dlgConsentAuctionFragment : BaseDialogFragment() {
    /**
     * Its itemCondition is the consent text. It is set by setAuctionModel or restored from the
     * arguments in onCreate.
     */
    private var auctionModel:AuctionModel? = null
    var mActivity: BaseOnActivity? = null
    /**
     * Set directly or through setAcceptConditionListener. It is not kept in the arguments, so it
     * is null after recreation until the host sets it again.
     */
    var listener: AcceptConditionListener? = null

    /**
     * onAccept fires only when the checkbox is checked; onDeny fires from the close icon or the
     * back key.
     */
    interface AcceptConditionListener{
        fun onAccept()
        fun onDeny()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
        // A dialog recreated with its activity takes the model back from its arguments.
        arguments?.getString("auctionModel")?.let { auctionModel = Gson().fromJson(it, AuctionModel::class.java) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_consent_auction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstance()
        // The `as` cast throws ClassCastException if the host activity is not a BaseOnActivity.
        mActivity = activity as BaseOnActivity
        bindView()
    }

    fun setAcceptConditionListener(listener: AcceptConditionListener){
        this.listener = listener
    }

    fun setAuctionModel(auctionModel: AuctionModel?){
        this.auctionModel = auctionModel
        // Storing the JSON in the arguments is what lets onCreate restore the model, so call this
        // before the dialog is shown.
        arguments = Bundle().apply { putString("auctionModel", Gson().toJson(auctionModel)) }
    }

    private fun initInstance() {
    }

    private fun bindView() {

        // setAuctionModel must be called with a non-null model before the view is created, or this
        // throws. A recreated dialog has it from its arguments.
        requireView().findViewById<TextView>(R.id.tvConsent).text = auctionModel!!.itemCondition

        val mIvAcceptAuction = requireView().findViewById<ImageView>(R.id.ivAcceptAuction)

        mIvAcceptAuction.isEnabled = isAcceptConsent()

        // The dialog is dismissed first, then onDeny runs if a listener is set.
        requireView().findViewById<ImageView>(R.id.ivCloseAuctionConsent).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dismissAllowingStateLoss()
                if(listener!=null){
                    listener!!.onDeny()
                }
            }
        })

        // The tag of the checkbox image holds its state: "check" or "uncheck"
        requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val imgCheckUnCheck = requireView().findViewById<ImageView>(R.id.ivAcceptCondition1)
                // A checkbox with a null or empty tag ignores clicks, and the accept button keeps
                // its tint.
                if(imgCheckUnCheck.tag != null && !TextUtils.isEmpty(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString())){
                    if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString() == "uncheck"){
                        check(imgCheckUnCheck)
                    }
                    else{
                        unCheck(imgCheckUnCheck)
                    }
                    // Called only to re-tint and enable or disable the accept button after the
                    // toggle. The result is discarded.
                    isAcceptConsent()
                }
            }
        })


        requireView().findViewById<ImageView>(R.id.ivAcceptAuction).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping accept while unchecked, or with no listener, does nothing except re-tint
                // the button. Accepting does not dismiss the dialog here; closing it is left to
                // the listener.
                if(isAcceptConsent() && listener != null ){
                    acceptConsent()
                }
            }
        })


    }

    /**
     * unCheck and check swap the drawable and the tag together, so the tag always matches the
     * image. Like the click handler, they leave an image with no tag untouched.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun unCheck(img:ImageView) {
        if(img.tag != null){
            img.setImageDrawable(resources.getDrawable(com.adapter.oishi.R.drawable.ic_unaccept))
            img.tag = "uncheck"
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun check(img:ImageView) {
        if(img.tag != null){
            img.setImageDrawable(resources.getDrawable(com.adapter.oishi.R.drawable.ic_accept))
            img.tag = "check"
        }
    }



    override fun onStart() {
        super.onStart()
        // The dialog exists once onStart runs, so it can take a key listener. Returning true
        // consumes the back key, so the default cancel does not also run.
        dialog!!.setOnKeyListener(object:DialogInterface.OnKeyListener{
            override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // The back key counts as denying the consent
                if ((isCancelable) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // A dialog recreated with its activity has no listener.
                    listener?.onDeny()
                    dismissAllowingStateLoss()
                    return true
                }else{
                    return false
                }
            }

        })
    }

    /**
     * Reads the checkbox tag and tints the accept button to match. A null tag becomes the text
     * "null" and counts as unchecked.
     */
    private fun isAcceptConsent() : Boolean {
        if(requireView().findViewById<ImageView>(R.id.ivAcceptCondition1).tag.toString() == "check"){
            requireView().findViewById<ImageView>(R.id.ivAcceptAuction).setColorEnable()
            return true
        }else {
            requireView().findViewById<ImageView>(R.id.ivAcceptAuction).setColorDisable()
            return false
        }

    }

    /**
     * Its only caller has already checked that listener is not null.
     */
    private fun acceptConsent() {
        listener!!.onAccept()
    }

}
