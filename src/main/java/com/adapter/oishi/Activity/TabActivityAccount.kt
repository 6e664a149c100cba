package com.adapter.oishi.Activity

import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.adapter.oishi.BaseObject.BaseDialogFragment
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.Fragment.dlgAddressFragment
import com.adapter.oishi.Fragment.dlgChangePasswordFragment
import com.adapter.oishi.Fragment.dlgContactUsFragment
import com.adapter.oishi.Fragment.dlgExpirePointsFragment
import com.adapter.oishi.Fragment.dlgForceUpdateAddressFragment
import com.adapter.oishi.Fragment.dlgLoginFragment
import com.adapter.oishi.Fragment.dlgRegisterFragment
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.AuctionSummary
import com.adapter.oishi.Model.GetInfoModel
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R

import org.greenrobot.eventbus.EventBus

/*
 * The account dialogs that TabActivity's profile menu and bindProfile open: login (with forgot
 * password and the way to register), the delivery address, the password, the points-expiry
 * notice, contact us, and the prompt for a profile without an address.
 */

private const val TAG_DIALOG_LOGIN = "fragmentDialog"
private const val TAG_DIALOG_ADDRESS = "addressDialog"
private const val TAG_DIALOG_FORCE_UPDATE_ADDRESS = "forceUpdateAddressDialog"

/** The logged-in profile, or null when logged out. */
private fun accountProfile(): GetInfoModel? = Hawk.get<GetInfoModel>("GetInfoModel")

/**
 * Login from the profile menu. A successful login stores the profile and asks the host to reload
 * it (the dialog posts GetProfileInfoEvent); when the profile's consent revision is behind the
 * config's consent version, the consent dialog follows.
 */
internal fun TabActivity.accountShowLogin() {
    val dialog = dlgLoginFragment.Builder()
        .header("HeaderDialogFragment")
        .message("login")
        .build()
    dialog.isCancelable = false
    dialog.setDlgLoginListener(object : dlgLoginFragment.NewAccountListener {
        override fun onCreateAccount() {
            accountShowRegister()
        }

        override fun onLoginSuccess() {
            bindBadgeProfile()
            bindMenu()
        }

        override fun onForgotPassword() {
            Toast.makeText(this@accountShowLogin, R.string.account_forgot_password_sent, Toast.LENGTH_LONG).show()
        }

        override fun onShowConsent() {
            showDialogConsent(false, object : Listener.LoginAutoListener {
                override fun onLogin() {
                    EventBus.getDefault().post(GetProfileInfoEvent())
                }

                override fun onCodeFail(result: String) {
                    Log("consent: $result")
                }
            })
        }

        override fun onCloseDialog() {
            dialog.dismissAllowingStateLoss()
        }
    })
    dialog.show(supportFragmentManager, TAG_DIALOG_LOGIN)
}

/** The register wizard, opened from the login dialog's "no account" link. */
private fun TabActivity.accountShowRegister() {
    val dialog = dlgRegisterFragment.Builder()
        .header("HeaderDialogFragment")
        .message("register")
        .build()
    dialog.isCancelable = false
    dialog.canCancel(false)
    dialog.setDlgRegisterListener(object : dlgRegisterFragment.NewAccountListener {
        override fun onCreateAccount() {}

        override fun onLoginSuccess() {
            bindBadgeProfile()
            bindMenu()
            EventBus.getDefault().post(GetProfileInfoEvent())
        }

        override fun onCloseDialog() {
            dialog.dismissAllowingStateLoss()
        }
    })
    dialog.show(supportFragmentManager, TAG_DIALOG_LOGIN)
}

/**
 * The address dialog takes its suggestion lists from its activity: the launcher activity builds
 * them from the address tree, and an activity that opens the dialog builds its own the first time.
 */
internal fun BaseOnActivity.buildAddressLists() {
    if (lstProvince.isEmpty()) {
        try {
            getAddress()
        } catch (e: Exception) {
            Log("address lists: $e")
        }
    }
}

/**
 * The delivery address with the Thai address lookup. Forced (a profile without an address), it
 * has no way back but saving. A saved address is reloaded into the stored profile.
 */
internal fun TabActivity.accountShowAddress(isForceUpdateAddress: Boolean) {
    buildAddressLists()
    val dialog = dlgAddressFragment(isForceUpdateAddress)
    if (isForceUpdateAddress) dialog.canCancel(false)
    dialog.setListener(object : dlgAddressFragment.ListenerAddress {
        override fun onClickConfirmAddress(auctionSummary: AuctionSummary.AuctionSummaryModel) {}

        override fun onCloseAddress() {}

        override fun onBindAddressComplete() {}

        override fun onUpdateAddress() {
            // An invalid token also ends here, after the profile has been dropped.
            if (accountProfile() != null) {
                Toast.makeText(this@accountShowAddress, R.string.account_address_updated, Toast.LENGTH_SHORT).show()
                EventBus.getDefault().post(GetProfileInfoEvent())
            }
        }
    })
    dialog.show(supportFragmentManager, TAG_DIALOG_ADDRESS)
}

internal fun TabActivity.accountShowChangePassword() {
    val dialog = dlgChangePasswordFragment()
    dialog.setListener(object : dlgChangePasswordFragment.ListenerChangePassword {
        override fun onUpdatePassword() {
            Toast.makeText(this@accountShowChangePassword, R.string.account_change_password_done, Toast.LENGTH_SHORT).show()
        }

        override fun onClosePassword() {}
    })
    dialog.show(supportFragmentManager, "changePasswordDialog")
}

/** The points of the stored profile that are about to expire, and their date. */
internal fun TabActivity.accountShowExpirePoints() {
    val dialog = dlgExpirePointsFragment()
    dialog.setGetInfoModel(accountProfile())
    dialog.setListener(object : dlgExpirePointsFragment.onClickListener {
        override fun onCloseDialog(dialogFragment: BaseDialogFragment) {
            dialogFragment.dismissAllowingStateLoss()
        }
    })
    dialog.show(supportFragmentManager, "expirePointsDialog")
}

internal fun TabActivity.accountShowContactUs() {
    dlgContactUsFragment().show(supportFragmentManager, "contactUsDialog")
}

/**
 * A logged-in profile without a delivery address (no house number, province or postcode) is
 * asked to add one: the prompt leads to the forced address dialog. Nothing shows while either of
 * them is already there, or while the consent dialog is up.
 */
internal fun TabActivity.accountCheckForceUpdateAddress() {
    val model = accountProfile() ?: return
    val hasAddress = !model.address.isNullOrBlank() && !model.province.isNullOrBlank() && !model.postcode.isNullOrBlank()
    if (hasAddress) return
    // Dialogs still waiting to be added (the consent dialog of the same login) count too.
    try {
        supportFragmentManager.executePendingTransactions()
    } catch (e: IllegalStateException) {
        Log("force update address: $e")
    }
    val listener = object : dlgForceUpdateAddressFragment.ClickListener {
        override fun onDismiss() {
            accountShowAddress(true)
        }
    }
    // A prompt restored with a recreated tab host gets its listener again.
    (supportFragmentManager.findFragmentByTag(TAG_DIALOG_FORCE_UPDATE_ADDRESS) as? dlgForceUpdateAddressFragment)?.listener = listener
    if (supportFragmentManager.findFragmentByTag(TAG_DIALOG_FORCE_UPDATE_ADDRESS) != null
        || supportFragmentManager.findFragmentByTag(TAG_DIALOG_ADDRESS) != null) return
    // Consent comes first: showDialogConsent binds the profile again once it is accepted.
    val consent = supportFragmentManager.findFragmentByTag("consentDialog") as? DialogFragment
    if (consent?.dialog?.isShowing == true) return
    val dialog = dlgForceUpdateAddressFragment(listener)
    dialog.canCancel(false)
    dialog.show(supportFragmentManager, TAG_DIALOG_FORCE_UPDATE_ADDRESS)
}
