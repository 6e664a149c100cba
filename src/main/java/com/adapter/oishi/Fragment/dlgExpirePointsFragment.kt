/*
 * Shows how many of the user's points are expiring and on which date, taken from a GetInfoModel.
 * setGetInfoModel stores the model as a Serializable in the arguments, so onCreate can restore it
 * after recreation. bindView styles the point count, fills the date into a string resource, and
 * wires the clicks. The close icon and the back key dismiss the dialog directly. A tap on the root
 * view only notifies the listener, which decides what to do with the dialog.
 */
package com.adapter.oishi.Fragment

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Extension.formatDatePointExpire
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.Model.GetInfoModel

import digital.adapter.oishi.Activity.R

class dlgExpirePointsFragment : BaseDialogFragment() {

    var mActivity: BaseOnActivity? = null
    /**
     * Set through setListener and not kept in the arguments, so it is null after recreation until
     * set again.
     */
    private var listener: onClickListener? = null
    private var getInfoModel:GetInfoModel? = null

    interface onClickListener {
        fun onCloseDialog(dialogFragment: BaseDialogFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses STYLE_NO_TITLE with the DialogAlpha95 theme, unlike the other dialogs, which use
        // STYLE_NORMAL.
        setStyle(STYLE_NO_TITLE, com.adapter.oishi.R.style.DialogAlpha95)
        // A dialog recreated with its activity takes the profile back from its arguments.
        arguments?.let { getInfoModel = it.getSerializable("getInfoModel") as GetInfoModel? }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_expire_point, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mActivity = activity as BaseOnActivity
        initInstance()
        bindView()
    }

    fun setListener(listener: onClickListener) {
        this.listener = listener
    }

    fun setGetInfoModel(getInfoModel: GetInfoModel?) {
        this.getInfoModel = getInfoModel
        arguments = Bundle().apply { putSerializable("getInfoModel", getInfoModel) }
    }

    private fun initInstance(){
    }

    private fun bindView() {


        // The builder is empty, so index, index1 and index2 are all 0. All three spans therefore
        // cover exactly the formatted number: for a five-character number they span 0 to 5.
        var spannable = SpannableStringBuilder()
        // The expiring points are shown red, double size and bold
        val foregroundSpan = ForegroundColorSpan(mActivity!!.getColorWrapper(mActivity!!.applicationContext,com.adapter.oishi.R.color.red))
        var index = spannable.length

        var index1 = spannable.length
        val sizeSpan = RelativeSizeSpan(2.0f)

        var index2 = spannable.length

        // Throws if the model or its expirePoint is null, so setGetInfoModel must supply both
        // before the view is created.
        spannable.append(getInfoModel?.expirePoint?.toString()!!.numberFormat())
        spannable.setSpan(StyleSpan(Typeface.BOLD), index2, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(sizeSpan, index1, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(foregroundSpan, index, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // The suffix is appended after the spans are set. Because SPAN_INCLUSIVE_EXCLUSIVE does
        // not grow at its end, the suffix stays plain.
        spannable.append(" " + resources.getString(com.adapter.oishi.R.string.text_oishi_point))
        requireView().findViewById<TextView>(R.id.tvExpirePoint).text = spannable

        var strExpireDate = resources.getString(com.adapter.oishi.R.string.date_expire_point)
        // Each "xxx" in the resource string is replaced by the formatted expiry date.
        strExpireDate = strExpireDate.replace("xxx",getInfoModel!!.dateExpirePoint.formatDatePointExpire())
        requireView().findViewById<TextView>(R.id.tvDateExpirePoint).text = strExpireDate


        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                dismissAllowingStateLoss()
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.vRoot).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The dialog passes itself so the listener can dismiss it. With no listener, a tap
                // on the background does nothing.
                listener?.onCloseDialog(this@dlgExpirePointsFragment)
            }
        })

    }

    override fun onStart() {
        super.onStart()
        dialog!!.setOnKeyListener(object: DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // The back key closes the dialog
                if ((isCancelable) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    dismissAllowingStateLoss()
                    return true
                }else{
                    return false
                }
            }

        })
    }

}
