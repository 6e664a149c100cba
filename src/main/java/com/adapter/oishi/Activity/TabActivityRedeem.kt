package com.adapter.oishi.Activity

import android.text.TextUtils

import com.adapter.oishi.Fragment.RedeemFragment
import com.adapter.oishi.Fragment.dlgRedeemFragment
import com.adapter.oishi.Fragment.dlgWebViewFragment
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.HistoryQRCodeRedeemModel
import com.adapter.oishi.Model.RedeemModel
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/*
 * The rewards side of TabActivity: the rewards home's listener and the web view dialog with the
 * page events it acts on.
 */

private const val TAG_DIALOG_WEB_VIEW = "dlgWebViewFragment"

/** The rewards home with its listener set. */
internal fun TabActivity.redeemCreateFragment(page: String, itemId: String): RedeemFragment =
    RedeemFragment.newInstance(page, itemId).also { redeemSetListener(it) }

/** The rewards home's listener: web pages open in the web view dialog. */
internal fun TabActivity.redeemSetListener(fragment: RedeemFragment) {
    fragment.setListener(object : RedeemFragment.redeemOnClickListener {
        override fun onOpenWebView(url: String) {
            showDialogWebView(url)
        }

        override fun onBindDataComplete() {}

        override fun onClickFriendGetFriend() {
            onClickMenu("friendGetFriendFragment")
        }
    })
}

/**
 * Opens url in the web view dialog. The page's events: "url" opens the browser (in the dialog),
 * "page" getfriend / register / reward, and the history entries ("finalscreen") that show a code
 * again in the redeem dialog or open the auction history.
 */
internal fun TabActivity.showDialogWebView(url: String) {
    val dialog = dlgWebViewFragment()
    dialog.setUrl(url)
    dialog.setListener(object : dlgWebViewFragment.ListenerActionFragment {
        override fun onClose() {}

        override fun gotoRegister() {
            dialog.dismissAllowingStateLoss()
            val fragment = redeemCurrentFragment() ?: return
            fragment.showDialogRegister(fragment.GO_TO_LOGIN, "")
        }

        override fun onClickFriendGetFriend() {
            dialog.dismissAllowingStateLoss()
            // A guest logs in first, as from the banner button.
            if (Hawk.get<GetInfoModel>("GetInfoModel") == null) redeemCurrentFragment()?.showDialogLogin(-1, "")
            else onClickMenu("friendGetFriendFragment")
        }

        override fun gotoAuctionHistory(idItem: String) {
            dialog.dismissAllowingStateLoss()
            onClickMenu("prizesFragment", "page_history_auction", idItem)
        }

        override fun gotoReward(idReward: String) {
            dialog.dismissAllowingStateLoss()
            redeemCurrentFragment() ?: return
            if (TextUtils.isEmpty(idReward)) return
            // The rewards home looks up any RedeemModel posted on the bus and opens its dialog.
            val model = Gson().fromJson(JSONObject().put("itemid", idReward).toString(), RedeemModel::class.java)
            EventBus.getDefault().post(model)
        }

        override fun gotoRedeemQRCodeHistory(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel) {
            showDialogRedeem(dlgRedeemFragment().PAGE_HISTORY_QR, Gson().toJson(historyQRCodeRedeemModel), null)
        }

        override fun gotoRedeemHistoryCodeText(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel) {
            showDialogRedeem(dlgRedeemFragment().PAGE_HISTORY_CODE_TEXT, Gson().toJson(historyQRCodeRedeemModel), null)
        }

        override fun gotoRedeemHistory(historyQRCodeRedeemModel: HistoryQRCodeRedeemModel) {
            showDialogRedeem(dlgRedeemFragment().PAGE_HISTORY, Gson().toJson(historyQRCodeRedeemModel), null)
        }
    })
    dialog.show(supportFragmentManager, TAG_DIALOG_WEB_VIEW)
}

/** The rewards home shown in the content area, opened first when another page is shown. */
private fun TabActivity.redeemCurrentFragment(): RedeemFragment? {
    var fragment = supportFragmentManager.findFragmentById(R.id.contentContainer)
    if (fragment !is RedeemFragment) {
        onClickMenu("redeemFragment")
        supportFragmentManager.executePendingTransactions()
        fragment = supportFragmentManager.findFragmentById(R.id.contentContainer)
    }
    return fragment as? RedeemFragment
}
