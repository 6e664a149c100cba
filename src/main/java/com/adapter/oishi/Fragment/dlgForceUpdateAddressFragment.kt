/*
 * Shows a one-button dialog whose OK icon dismisses it and then calls the listener's onDismiss. It
 * has no state besides the listener. Nothing runs on close except that callback, and the callback
 * is skipped while no listener is set.
 */
package com.adapter.oishi.Fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.adapter.oishi.BaseObject.BaseDialogFragment

import digital.adapter.oishi.Activity.R

/**
 * The listener arrives through the constructor; its default gives the no-argument constructor
 * that a recreated activity needs, and the activity then sets the listener again.
 */
@SuppressLint("ValidFragment")
class dlgForceUpdateAddressFragment(var listener: ClickListener? = null) : BaseDialogFragment() {

    interface ClickListener{
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.adapter.oishi.R.style.dialog_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.adapter.oishi.R.layout.fragment_dlg_force_update_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ivOk).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The dismissal is requested before the callback runs. After recreation the
                // listener is null until the activity sets it again, and the safe call then skips
                // onDismiss.
                dismissAllowingStateLoss()
                listener?.onDismiss()
            }
        })
    }

}
