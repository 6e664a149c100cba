package com.adapter.oishi.Activity

import android.os.Bundle
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.ChangeModeEvent
import com.adapter.oishi.EventBusModel.ConsentVersionEvent
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.EventBusModel.RefreshRedeemList
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Fragment.FriendGetFriedndFragment
import com.adapter.oishi.Fragment.PrizesFragment
import com.adapter.oishi.Fragment.RedeemFragment
import com.adapter.oishi.Fragment.dlgConditionFragment
import com.adapter.oishi.Fragment.dlgRedeemFragment
import com.adapter.oishi.Fragment.dlgSettingFragment
import com.adapter.oishi.Helper.GetLocationHelper
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.NotificationModel
import com.adapter.oishi.Model.RedeemModel
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import digital.adapter.oishi.Activity.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlinx.android.synthetic.main.activity_tab.*
import org.json.JSONObject

/**
 * The tab host: rewards home, prizes, friend-get-friend, and the profile menu that opens the
 * account dialogs.
 */
class TabActivity : BaseOnActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab)
        tabRewards.setOnClickListener { onClickMenu("redeemFragment") }
        tabPrizes.setOnClickListener { onClickMenu("prizesFragment") }
        tabFriends.setOnClickListener { onClickMenu("friendGetFriendFragment") }
        tabProfile.setOnClickListener { showProfileMenu() }
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        bindProfile()
        bindMenu()
        // Location for the requests: the helper is built from here (anew once location is granted).
        GetLocationHelper.getInstance(this)
        checkConsent()
        if (savedInstanceState == null) {
            requirePermission(0)
            openPageFromIntent()
        } else {
            // A recreated tab host (a language switch): the restored rewards home gets its listener.
            (supportFragmentManager.findFragmentById(R.id.contentContainer) as? RedeemFragment)?.let { redeemSetListener(it) }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Opens the rewards home, then the page that a tapped push message names (extras handed on by
     * the launcher): its web page, the auction history, or a reward.
     */
    private fun openPageFromIntent() {
        onClickMenu("redeemFragment")
        val pagename = intent.getStringExtra("pagename") ?: return
        val rewardId = intent.getStringExtra("rewardId") ?: ""
        val message = Gson().fromJson(intent.getStringExtra("notificationModel") ?: "{}", NotificationModel::class.java)
        when {
            message.urlLink.isNotEmpty() -> showDialogWebView(message.urlLink)
            pagename == "auction" -> onClickMenu("prizesFragment", "page_history_auction", rewardId)
            // The rewards home looks up a posted RedeemModel once it is shown.
            pagename == "reward" && rewardId.isNotEmpty() -> window.decorView.post {
                EventBus.getDefault().post(Gson().fromJson(JSONObject().put("itemid", rewardId).toString(), RedeemModel::class.java))
            }
        }
    }

    fun onClickMenu(menu: String) {
        onClickMenu(menu, "", "")
    }

    fun onClickMenu(menu: String, page: String, itemId: String) {
        when (menu) {
            "redeemFragment" -> showFragment(redeemCreateFragment(page, itemId))
            // Web pages: page holds the address (a push message or a banner naming a web page).
            "webview", "webView", "webViewFragment" -> showDialogWebView(page)
            "friendGetFriendFragment" -> showFragment(FriendGetFriedndFragment.newInstance(page, itemId))
            "prizesFragment" -> showFragment(PrizesFragment.newInstance(page, itemId))
        }
    }

    fun openAuctionByItemId(itemId: String) {
        onClickMenu("prizesFragment", "auction", itemId)
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.contentContainer, fragment).commitAllowingStateLoss()
    }

    private fun showProfileMenu() {
        val popupMenu = PopupMenu(this, tabProfile)
        popupMenu.menuInflater.inflate(R.menu.profile, popupMenu.menu)
        // Account entries follow the login state: log in while logged out, the profile's own
        // dialogs while logged in; contact us always.
        val isLogin = Hawk.get<GetInfoModel>("GetInfoModel") != null
        popupMenu.menu.findItem(R.id.menuLogin)?.isVisible = !isLogin
        popupMenu.menu.findItem(R.id.menuEditAddress)?.isVisible = isLogin
        popupMenu.menu.findItem(R.id.menuChangePassword)?.isVisible = isLogin
        popupMenu.menu.findItem(R.id.menuExpirePoints)?.isVisible = isLogin
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menuLanguage -> dlgSettingFragment().show(supportFragmentManager, "setting")
                R.id.menuLogin -> accountShowLogin()
                R.id.menuEditAddress -> accountShowAddress(false)
                R.id.menuChangePassword -> accountShowChangePassword()
                R.id.menuExpirePoints -> accountShowExpirePoints()
                R.id.menuContactUs -> accountShowContactUs()
                R.id.menuRedeemHistory -> showDialogWebView(ApiHelper.webview_history)
                R.id.menuCondition -> showDialogWebView(ApiHelper.webview_condition)
            }
            true
        }
        popupMenu.show()
    }

    fun getTabHeight(): Int = tabRewards.height

    /** Shows the points badge of the logged-in profile on the profile tab. */
    fun bindBadgeProfile() {
        val model: GetInfoModel? = Hawk.get("GetInfoModel")
        tabProfile.text =
            if (model == null) getString(R.string.tab_profile) else "${getString(R.string.tab_profile)} (${model.point})"
    }

    fun bindProfile() {
        bindBadgeProfile()
        // A logged-in profile without an address is asked to add one (forced address dialog).
        accountCheckForceUpdateAddress()
    }

    fun bindMenu() {
        tabFriends.isEnabled = Hawk.get<GetInfoModel>("GetInfoModel") != null
    }

    /**
     * The redeem dialog at page (dlgRedeemFragment.PAGE_*) for dataModel, the JSON of the model it
     * shows; a model given here is shown instead.
     */
    fun showDialogRedeem(page: Int, dataModel: String, model: RedeemModel?) {
        val data = if (model != null) Gson().toJson(model) else dataModel
        dlgRedeemFragment.newInstance(page, data)
            .show(supportFragmentManager, "dlgRedeemFragment")
    }

    /**
     * The consent dialog with the config's texts (consentTopic, termCondition, accept1, accept2).
     * Accepting sends the options to URL_CONSENT, then listener.onLogin runs. isAuto: the app asks
     * by itself rather than after a login answer, so URL_CHECK_CONSENT is asked first and the
     * dialog only shows when the user's consent revision is behind ApiHelper.consentVersion.
     */
    fun showDialogConsent(isAuto: Boolean, listener: Listener.LoginAutoListener) {
        val showConsent = {
            if (supportFragmentManager.findFragmentByTag("consentDialog") == null) {
                val dialog = dlgConditionFragment()
                // Not logged in yet (a login refused with "dConsent"): closing it just means no login.
                dialog.canCloseDialog = Hawk.get<GetInfoModel>("GetInfoModel") == null
                dialog.canCancel(false)
                dialog.setAcceptConditionListener(object : dlgConditionFragment.AcceptConditionListener {
                    override fun onViewCreated() {}

                    override fun onAccept(acceptPdpa: Int, acceptContact: Int) {
                        callApiConsent(acceptPdpa, acceptContact, object : Listener.ResponseConsentListener {
                            override fun onSuccess() {
                                dialog.dismissAllowingStateLoss()
                                listener.onLogin()
                                // What waited for the consent (the address prompt) comes now.
                                bindProfile()
                            }

                            override fun onCodeFail(result: String) {
                                listener.onCodeFail(result)
                            }
                        })
                    }

                    override fun onDeny() {
                        listener.onCodeFail("deny")
                    }
                })
                dialog.show(supportFragmentManager, "consentDialog")
            }
        }
        if (!isAuto) {
            showConsent()
            return
        }
        postConsentCall(ApiHelper.URL_CHECK_CONSENT, getRequest(), false, { jResponse ->
            // The same rule as after a login: an empty or lower revision needs consent.
            val consentrev = jResponse.optString("consentrev")
            val isBehind = try {
                consentrev.isEmpty() || consentrev.toBigDecimal() < ApiHelper.consentVersion.toBigDecimal()
            } catch (e: NumberFormatException) {
                true
            }
            if (isBehind) showConsent() else listener.onLogin()
        }, listener::onCodeFail)
    }

    /** While a user is logged in, asks for consent when the server's revision is behind the config's. */
    private fun checkConsent() {
        if (Hawk.get<GetInfoModel>("GetInfoModel") == null) return
        showDialogConsent(true, object : Listener.LoginAutoListener {
            override fun onLogin() {}

            override fun onCodeFail(result: String) {
                Log("consent: $result")
            }
        })
    }

    /**
     * Sends the consent options (accept: the terms, accept1: news and promotions, 1 or 0) with the
     * config's consent version to URL_CONSENT. Logged out (a login refused with "dConsent") the
     * token is empty and the server goes by the device id of that login.
     */
    fun callApiConsent(accept: Int, accept1: Int, listener: Listener.ResponseConsentListener) {
        val request = getRequest()
        request["accept"] = accept.toString()
        request["accept1"] = accept1.toString()
        if (ApiHelper.consentVersion > 0) request["consentversion"] = ApiHelper.consentVersion.toString()
        postConsentCall(ApiHelper.URL_CONSENT, request, true, { jResponse ->
            // The stored profile takes the new revision, so it is not asked again.
            val model: GetInfoModel? = Hawk.get("GetInfoModel")
            if (model != null && jResponse.has("consentrev")) {
                model.consentrev = jResponse.optString("consentrev")
                Hawk.put("GetInfoModel", model)
            }
            listener.onSuccess()
        }, listener::onCodeFail)
    }

    /**
     * Posts a consent call: a "complete" answer goes to onComplete; any other answer, a failed
     * connection or an invalid token goes to onCodeFail with its reason.
     */
    private fun postConsentCall(url: String, request: HashMap<String, String>, isShowDialog: Boolean,
                                onComplete: (JSONObject) -> Unit, onCodeFail: (String) -> Unit) {
        val params = ApiManager.ApiMangerParams()
        params.url = url
        params.isShowDialog = isShowDialog
        params.mHMRequest = request
        ApiManager(this, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                if (jResponse.optString("result") == "complete") onComplete(jResponse)
                else onCodeFail(jResponse.optString("detail", jResponse.optString("result")))
            }

            override fun onSuccess(strData: String) {}
            override fun onUpdateView(jResponse: JSONObject) {}
            override fun onFail(er: JSONObject) {
                onCodeFail("fail")
            }

            override fun onDisconnect() {
                onCodeFail("disconnect")
            }

            override fun onInvalidToken() {
                onCodeFail("invalid_token")
            }
        }).doPostSOAP(params)
    }

    /** Reloads the profile from URL_GET_INFO into Hawk's GetInfoModel. */
    @Subscribe
    fun onEvent(event: GetProfileInfoEvent) {
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_GET_INFO
        params.isShowDialog = false
        params.mHMRequest = getRequest()
        ApiManager(this, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject) {
                if (jResponse.optString("result") != "complete") return
                val model = Gson().fromJson(jResponse.toString(), GetInfoModel::class.java)
                Hawk.put("GetInfoModel", model)
                EventBus.getDefault().post(bindAllProfileEvent())
                // A pull to refresh while logged in comes here: the list reloads too.
                EventBus.getDefault().post(RefreshRedeemList())
            }

            override fun onSuccess(strData: String) {}
            override fun onUpdateView(jResponse: JSONObject) {}
            override fun onFail(er: JSONObject) {}
            override fun onDisconnect() {}
            override fun onInvalidToken() {}
        }).doPostSOAP(params)
    }

    @Subscribe
    fun onEvent(event: bindAllProfileEvent) {
        bindBadgeProfile()
        bindProfile()
        bindMenu()
    }

    /** The config's consent version was read or changed. */
    @Subscribe
    fun onEvent(event: ConsentVersionEvent) {
        checkConsent()
    }

    @Subscribe
    fun onEvent(event: ChangeModeEvent) {
        ApiHelper.mode = event.mode
    }
}
