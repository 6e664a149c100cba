/*
 * Shows an auction's rules text in a dialog with a close icon. The caller must call
 * setAuctionModel before the view is created, because bindView reads itemCondition with !!.
 * Setting the listener is optional. Only the back-key path calls the listener's onClose; the close
 * icon dismisses without calling it.
 */
package com.adapter.oishi.Fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.Model.AuctionModel

import digital.adapter.oishi.Activity.R

class dlgRuleAuctionFragment : BaseDialogFragment() {
    private var auctionModel: AuctionModel? = null
    interface RuleListener {
        fun onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style for dialog
        setStyle(DialogFragment.STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dialog_rule_auction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindView()
    }

    private fun bindView() {
        // This throws if setAuctionModel was never called or was given null.
        requireView().findViewById<TextView>(R.id.tvRuleAuction).text = auctionModel!!.itemCondition
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // This requires the fragment to be shown as a dialog, or dialog!! throws. Returning true
        // consumes the back key so the default cancel doesn't also run, while other keys return
        // false and keep their normal handling.
        dialog!!.setOnKeyListener(DialogInterface.OnKeyListener{ dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                listener?.onClose()
                dismissAllowingStateLoss()
                true
            } else false
        } )
    }

    var listener: RuleListener? = null
    fun setRuleListener(ruleListener: RuleListener) {
        listener = ruleListener
    }
    fun setAuctionModel(auctionModel: AuctionModel?) {
        this.auctionModel = auctionModel
    }
}
