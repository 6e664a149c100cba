/*
 * Reopens the terms dialog from the register dialog and matches the accept checkbox and the two
 * consent options to the user's answer. Only onAccept stores the options, so onDeny unchecks the
 * box but keeps any earlier values.
 */
package com.adapter.oishi.Fragment

import android.widget.ImageView

import digital.adapter.oishi.Activity.R

class RecheckConditionAction(private val owner:dlgRegisterFragment) : () -> Unit{
    override fun invoke() {
        owner.trackClickAction("Register_recheck")
        // The fragmentManager must be non-null, so the owner has to still be attached when this
        // action runs.
        val fragmentManager = owner.fragmentManager
        val transaction = fragmentManager!!.beginTransaction()
        val conditionFragment = dlgConditionFragment()
        conditionFragment.setAcceptConditionListener(object : dlgConditionFragment.AcceptConditionListener {
            override fun onViewCreated() {}

            override fun onAccept(option1: Int, option2: Int) {
                owner.trackClickAction("Register_t&c")
                // These two values are later sent to callApiConsent once registration succeeds.
                owner.accept = option1
                owner.accept1 = option2

                val ivCheckbox = owner.requireView().findViewById<ImageView>(R.id.ivAccept)
                owner.check(ivCheckbox)
                conditionFragment.dismissAllowingStateLoss()
            }

            override fun onDeny() {
                val ivCheckbox = owner.requireView().findViewById<ImageView>(R.id.ivAccept)
                owner.unCheck(ivCheckbox)
                conditionFragment.dismissAllowingStateLoss()
            }

        })
        conditionFragment.canCloseDialog = true
        conditionFragment.canCancel(true)
        conditionFragment.show(transaction, "fragmentDialog")
    }
}
