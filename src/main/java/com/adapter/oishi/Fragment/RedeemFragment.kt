/*
 * Shows the rewards list screen. Each start with an inflated view loads flash deals, then regular
 * rewards, then banners, chaining the three requests through listener callbacks, and hands the
 * merged list to a new ListRedeemAdapter. Taps on a row come back through the adapter's listener,
 * which stores the tapped item's type and flash fields in the fragment. A later lookup by id
 * copies those fields onto the item it gets back before the redeem dialog opens. Login and
 * register dialogs route a successful login to that lookup, a reload or a restart of TabActivity,
 * chosen by the action code they were opened with. EventBus events trigger lookups, reloads and
 * redraws; registration happens in onCreateView and is undone in onDestroyView and onDestroy, and
 * the adapter's timers are cancelled before any adapter is dropped or replaced.
 */
package com.adapter.oishi.Fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.Adapter.ListRedeemAdapter
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.BaseObject.ShareData
import com.adapter.oishi.EventBusModel.ChangeModeEvent
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.EventBusModel.RefreshRedeemList
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Extension.formatDateTime
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.BannerButtonModel
import com.adapter.oishi.Model.BannerModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.ParamModel
import com.adapter.oishi.Model.RedeemModel
import com.adapter.oishi.R
import com.asksira.loopingviewpager.LoopingViewPager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Argument keys under which newInstance stores its two strings and onCreate reads them back; both
 * sides must use the same key.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RedeemFragment : Fragment() {
    /**
     * Action codes passed to the login and register dialogs, whose onLoginSuccess handlers compare
     * doAction against them. GO_TO_REDEEM runs a lookup for the serialized item in dataModel. In
     * the register dialog GO_TO_LOGIN reloads the list; in the login dialog any value other than
     * GO_TO_REDEEM restarts TabActivity.
     */
    val GO_TO_LOGIN = 0
    val GO_TO_REDEEM = 1
    /**
     * These three fields are copied from the last row the adapter reported through onLogin,
     * onInsufficientPoint, onRedeem or onLimitRedeem. callApiListRedeem and callApiListFlashDeal
     * paint the item returned by a by-id lookup with them, so that row's colour and flash-deal
     * state carry over into the dialog. They keep their last values until another tap overwrites
     * them.
     */
    private var itemType = ""
    private var isFlashDeal = false
    private var validactivate = ""

    /**
     * Set in onCreateView and cleared in onDestroyView; onStart returns early while it is null, so
     * views are only bound when an inflated layout exists.
     */
    private var rootView: View? = null
    private var param1: String? = null
    private var param2: String? = null
    private var listener: redeemOnClickListener? = null
    /**
     * Read from Hawk under "GetInfoModel" in initial and after a login. A null value selects the
     * Home_nonlogin screen name, and the invalid-token handler sets it back to null.
     */
    var profileModel: GetInfoModel? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loading: ContentLoadingProgressBar? = null
    /**
     * Replaced on every bindAdapter and set to null on refresh and teardown; each time, the old
     * instance's timers are cancelled before the reference is dropped.
     */
    private var adapter: ListRedeemAdapter? = null
    /**
     * Banner images and banner buttons handed to the adapter in bindAdapter. They are lateinit, so
     * onDestroyView checks isInitialized before clearing them; every banner callback assigns both
     * lists, using empty lists on failure.
     */
    lateinit var arLstBanner: ArrayList<BannerModel>
    lateinit var arLstBannerButtonModel : ArrayList<BannerButtonModel>
    var viewPager: LoopingViewPager? = null

    /**
     * Only pulls the two factory arguments; the views are looked up later in onStart, after
     * onCreateView has inflated the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (!EventBus.getDefault().isRegistered(this)) {
            // The guard matters because onCreateView runs again whenever the view is recreated,
            // and EventBus throws when the same subscriber registers twice. onDestroyView and
            // onDestroy unregister with the same kind of guard.
            EventBus.getDefault().register(this@RedeemFragment)
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_redeem, container, false)
        return rootView
    }

    /**
     * Runs on every start, so coming back to this screen looks the views up again and reloads all
     * three lists from the server.
     */
    override fun onStart() {
        super.onStart()
        BaseOnActivity.getInstance().Log("onStart")
        //----- Bind View -----//
        if (rootView == null) { BaseOnActivity.getInstance().Log("rootView == null"); return; }
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
        swipeRefreshLayout = rootView!!.findViewById(R.id.swipeRefreshLayout)
        loading = rootView!!.findViewById(R.id.loading)

        // initial runs before logFirebaseAnalytics, so within one start the screen name set last
        // is the class-based one, not Home_login or Home_nonlogin.
        initial()
        logFirebaseAnalytics()
        // Skipped when Hawk has not been built; onDestroy and onDestroyView reset this key when
        // the fragment goes away.
        if(Hawk.isBuilt()) Hawk.put("currentDisplay","redeemFragment")

    }

    override fun onStop() {
        super.onStop()
        BaseOnActivity.getInstance().Log("RedeemFragment->onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()

        // The adapter's timers are stopped before its reference is dropped, as on every other path
        // that discards the adapter.
        if(adapter != null){
            adapter!!.cancelAllTimers()
            adapter = null
        }
        if(Hawk.isBuilt()) Hawk.put("currentDisplay", "")

        // onDestroyView may already have unregistered this subscriber; the isRegistered check
        // skips a second unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this@RedeemFragment)
        }
        BaseOnActivity.getInstance().Log("RedeemFragment->onDestroy()")
    }

    /**
     * Reports the screen as "CurrentScreen: " plus the class's simple name, e.g. "CurrentScreen:
     * RedeemFragment". context!! and activity!! throw when the fragment is detached, so this may
     * only run while attached, as it does from onStart.
     */
    private fun logFirebaseAnalytics(){
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        firebaseAnalytics.setCurrentScreen(activity!!, "CurrentScreen: "+this::class.java.simpleName, null)
    }

    /**
     * Casts the host; a host other than TabActivity, or a null activity after detaching, makes
     * this throw. Navigation, dialogs and profile redraws all go through it.
     */
    fun getParentActivity(): TabActivity{
        return activity as TabActivity
    }

    /**
     * Reloads the whole list: reads the stored profile, sets the screen name, wires
     * pull-to-refresh, shows the spinner and starts the chained requests. It is re-entered from
     * refresh, events, failed lookups and the register dialog, and each completed run builds a
     * fresh adapter.
     */
    fun initial(){
        BaseOnActivity.getInstance().Log("-->initial<--")
        profileModel = Hawk.get("GetInfoModel")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        // The screen name depends only on whether a profile is stored under "GetInfoModel".
        if(profileModel == null)
            firebaseAnalytics.setCurrentScreen(activity!!, "Home_nonlogin", null)
        else
            firebaseAnalytics.setCurrentScreen(activity!!, "Home_login", null )

        // A refresh drops the adapter and both banner lists, then calls initial directly when no
        // profile is stored; with a stored profile it posts GetProfileInfoEvent instead of calling
        // initial here. The refresh indicator is turned off at once, not after the load finishes.
        swipeRefreshLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if(adapter != null){
                    adapter!!.cancelAllTimers()
                    adapter = null
                }
                arLstBanner = ArrayList()
                arLstBannerButtonModel = ArrayList()
                if (Hawk.get<GetInfoModel>("GetInfoModel") == null)
                    initial()
                else
                    EventBus.getDefault().post(GetProfileInfoEvent())
                swipeRefreshLayout!!.isRefreshing = false
            }
        })
        // Hidden again at the end of bindAdapter, or when a list request of the load fails.
        if(loading != null) loading!!.show()

        // Each request starts only in the previous one's success callback, so the list is bound
        // once, with flash deals first. A failure at either list step hides the spinner and binds
        // nothing, leaving the previous content in place.
        callApiListFlashDeal(null,object :
            Listener.GetFlashDealList {
            override fun onSuccess(listRewardList: ArrayList<RedeemModel>) {
                callApiListRedeem(null,object : Listener.GetRewardList {
                    override fun onSuccess(rewardList: ArrayList<RedeemModel>) {
                        // Regular rewards are appended to the flash-deal list object itself, so
                        // that one list is what the adapter receives.
                        listRewardList.addAll(rewardList)
                        // Colours cycle by position over the merged list: indexes 0, 1, 2, 3 get
                        // blue, red, green, pink and index 4 starts again at blue, so a flash deal
                        // at index 0 is blue and a reward at index 5 is red.
                        for (index in 0..listRewardList.size-1){
                            when (index%4) {
                                0 -> listRewardList[index].itemType = "blue"
                                1 -> listRewardList[index].itemType = "red"
                                2 -> listRewardList[index].itemType = "green"
                                3 -> listRewardList[index].itemType = "pink"
                            }
                        }

                        callApiBanner(object :
                            Listener.GetBannerList {
                            override fun onSuccess(lstBannerModel: ArrayList<BannerModel>, lstBannerButtonModel: ArrayList<BannerButtonModel>) {
                                arLstBanner = lstBannerModel;
                                arLstBannerButtonModel =lstBannerButtonModel
                                bindAdapter(listRewardList)
                            }
                            override fun onCodeFail(result: String) {
                                BaseOnActivity.getInstance().Log("onCodeFail")
                                // Without banners the rewards are still shown.
                                arLstBanner = ArrayList()
                                arLstBannerButtonModel = ArrayList()
                                // The activity check keeps bindAdapter's activity!! from running
                                // when the fragment has left its host while the banner request was
                                // out.
                                if (activity != null) bindAdapter(listRewardList)
                            }
                        })
                    }
                    // With a null model the list requests answer only through onSuccess or
                    // onCodeFail, so onValidEnd has nothing to do in full loads.
                    override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {}
                    override fun onCodeFail(result: String) { loading?.hide() }
                })
            }
            override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {
                callApiListRedeem(null,object : Listener.GetRewardList {
                    override fun onSuccess(rewardList: ArrayList<RedeemModel>) {
                        listRewardList.addAll(rewardList)
                        bindAdapter(listRewardList)
                    }
                    override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {}
                    override fun onCodeFail(result: String) { loading?.hide() }
                })
            }
            override fun onCodeFail(result: String) { loading?.hide() }
        })
    }



    /**
     * Logs "user_click_" plus the action name, so "prize_select" becomes the event
     * user_click_prize_select, with the item's id and name under the standard ITEM_ID and
     * ITEM_NAME parameters. Needs an attached activity.
     */
    fun trackClickAction(nameActionClick:String,itemid:String,itemName:String){
        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
        val bundle = Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemid);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        firebaseAnalytics.logEvent("user_click_"+nameActionClick, bundle);
    }


    /**
     * Hands the URL to whatever app handles ACTION_VIEW; when no app does, startActivity throws
     * ActivityNotFoundException.
     */
    private fun openBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Dispatches a page name coming from the adapter: "getfriend" goes to the host listener,
     * "register" opens the register dialog with GO_TO_LOGIN and no data, "reward" taps the
     * matching row, "auction" goes to the prizes menu or one auction. Any other name does nothing.
     */
    private fun gotoPage(pageName: String, idRedeem: String) {
        if (pageName == "getfriend") {
            if(listener != null)
                listener!!.onClickFriendGetFriend()

        } else if (pageName == "register") {
            showDialogRegister(GO_TO_LOGIN,"")
        }
        else if(pageName == "reward"){
            if (adapter != null) {
                val listRedeem = adapter!!.getItem()
                // Each row whose itemId equals idRedeem is scrolled to and tapped. Adapter
                // positions sit one ahead of list indexes, so the item at list index 2 is tapped
                // at position 3.
                for (i in 0..listRedeem.size - 1) {
                    if (listRedeem[i].itemId == idRedeem) {
                        // A row off screen has no view yet: it is scrolled to, then tapped once laid out.
                        recyclerView!!.scrollToPosition(i + 1)
                        recyclerView!!.post { recyclerView?.findViewHolderForAdapterPosition(i + 1)?.itemView?.performClick() }
                    }
                }
            }
        }else if (pageName == "auction") {
            // The id "00000" switches the host to the prizes menu; any other id opens that auction
            // through the host.
            if(idRedeem == "00000"){
                getParentActivity().onClickMenu("prizesFragment")
            }else{
                getParentActivity().openAuctionByItemId(idRedeem)
            }
        }
    }

    //------------------------------------------- Call API -----------------------------------------//

    fun callApiListRedeem(redeemModel: RedeemModel?,rewardListener: Listener.GetRewardList) {

        // Posts the reward-list request without a dialog. With a null model the whole list goes to
        // onSuccess, even when it is empty. With a model the answer is a lookup of that item: a
        // non-empty answer goes to onSuccess, an empty one goes to onValidEnd with the model
        // itself, and an empty itemId produces no callback. Fail and disconnect go to onCodeFail.
        val request = BaseOnActivity.getInstance().getRequest()

        val params = ApiManager.ApiMangerParams()
        // An empty itemid asks for the full list; the model's id asks for that one item. The key
        // is written into the map returned by getRequest.
        if(redeemModel == null)
            request["itemid"] = ""
        else
            request["itemid"] = redeemModel.itemId

        params.url = ApiHelper.URL_REWARD_LIST
        params.isShowDialog = false
        params.mHMRequest = request
        val apiManager = ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {
                val gson = GsonBuilder().create()
                val listRedeem: ArrayList<RedeemModel> = ArrayList()

                // The response is read as an object with an "items" array; each entry is turned
                // into a RedeemModel by Gson.
                val jsonArrayOfferItems = jResponse!!.getJSONArray("items")
                for (index in 0..jsonArrayOfferItems.length() - 1) {

                    val redeemData = gson.fromJson(jsonArrayOfferItems.get(index).toString(), RedeemModel::class.java)
                    if(!redeemData.isFlashDeal)
                        // A regular reward is marked limit-reached when the user's redeem count is
                        // at or above its maximum, with a null count or maximum taken as 0: count
                        // 3 with max 3 gives true, 2 with 3 gives false. Items already flagged as
                        // flash deals keep whatever value Gson gave them.
                        redeemData?.is_limit_redeem = (redeemData?.userredeemcount ?: 0 >= redeemData?.maxredeem ?: 0)
                    listRedeem.add(redeemData)
                }
                if(redeemModel == null){//---- bind adapter ----- //
                    rewardListener.onSuccess(listRedeem)
                }
                else{
                    if (!TextUtils.isEmpty(redeemModel.itemId)) {
                        try {
                            if (listRedeem.size > 0){
                                // Only the first returned item is painted with the fields stored
                                // from the last tap, and the flash fields are copied only when
                                // that tap was a flash deal; the listener still receives the whole
                                // list.
                                listRedeem.get(0).itemType = itemType
                                if(isFlashDeal){
                                    listRedeem.get(0).isFlashDeal = isFlashDeal
                                    listRedeem.get(0).validactivate = validactivate
                                }
                                rewardListener.onSuccess(listRedeem)
                            }
                            else{
                                // With no match the model passed in is returned instead, painted
                                // the same way, through onValidEnd so that callers can show the
                                // error page.
                                redeemModel.itemType = itemType
                                if(isFlashDeal){
                                    redeemModel.isFlashDeal = isFlashDeal
                                    redeemModel.validactivate = validactivate
                                }
                                listRedeem.add(redeemModel)
                                rewardListener.onValidEnd(listRedeem)
                            }
                        } catch (e: Exception) {
                            BaseOnActivity.getInstance().Log("ex = " + e)
                        }
                    }
                }

            }

            // This listener reads only the JSON form of the response and ignores the string form;
            // callApiBanner works the other way round.
            override fun onSuccess(response: String?) {}
            override fun onFail(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onFail()")
                rewardListener.onCodeFail("fail")
            }
            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView()")
            }
            override fun onDisconnect() {
                BaseOnActivity.getInstance().Log("onDisconnect()")
                rewardListener.onCodeFail("disconnect")
            }
            // onInvalidToken is empty here, so the listener receives no callback in that case.
            override fun onInvalidToken() {}
        })
        apiManager.doPostSOAP(params)
    }


    /**
     * Same callback contract as callApiListRedeem, but for flash deals: the id goes in itemgroup,
     * the API manager's dialog is shown, and only deals that are live at the current minute are
     * kept.
     */
    fun callApiListFlashDeal(redeemModel: RedeemModel?,flashDealListener: Listener.GetFlashDealList) {

        val request = BaseOnActivity.getInstance().getRequest()


        val params = ApiManager.ApiMangerParams()
        if(redeemModel == null)
            request["itemgroup"] = ""
        else
            request["itemgroup"] = redeemModel.itemId

        params.url = ApiHelper.URL_FLASH_DEAL_ITEM_LIST
        // Of the three requests only this one shows the dialog, so a full load displays it during
        // its first step.
        params.isShowDialog = true
        params.mHMRequest = request
        val apiManager = ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {
                val gson = GsonBuilder().create()
                val listRedeem: ArrayList<RedeemModel> = ArrayList()

                val jsonArrayOfferItems = jResponse!!.getJSONArray("items")
                for (index in 0..jsonArrayOfferItems.length() - 1) {
                    val itemJson = jsonArrayOfferItems.get(index).toString()
                    val redeemData = gson.fromJson(itemJson, RedeemModel::class.java)
                    // Both dates go through formatDateTime and are forced non-null. A deal is kept
                    // only when the current minute is strictly after validbegin and strictly
                    // before validend: with a begin of 10:00 and an end of 12:00 it is dropped at
                    // 10:00, kept at 10:01 and dropped at 12:00.
                    val beginDate =redeemData.validbegin.formatDateTime()!!
                    val endDate =redeemData.validend.formatDateTime()!!
                    val currentTime = getCurrentTime()
                    if(currentTime.after(beginDate) and currentTime.before(endDate)){
                        // Kept deals are flagged as flash deals and get the same limit test as
                        // regular rewards.
                        redeemData.isFlashDeal = true;
                        redeemData?.is_limit_redeem = (redeemData?.userredeemcount ?: 0 >= redeemData?.maxredeem ?: 0)
                        listRedeem.add(redeemData)
                    }
                }

            // Callback dispatch matches callApiListRedeem. The outer try also covers the
            // null-model path, so an exception thrown by the listener's onSuccess during a full
            // load is logged instead of escaping.
            try {
                if(redeemModel == null){//---- bind adapter ----- //
                    flashDealListener.onSuccess(listRedeem)
                }
                else{
                    if (!TextUtils.isEmpty(redeemModel.itemId)) {
                        try {
                            if (listRedeem.size > 0){
                                listRedeem.get(0).itemType = itemType
                                if(isFlashDeal){
                                    listRedeem.get(0).isFlashDeal = isFlashDeal
                                    listRedeem.get(0).validactivate = validactivate
                                }
                                flashDealListener.onSuccess(listRedeem)
                            }
                            else{
                                redeemModel.itemType = itemType
                                if(isFlashDeal){
                                    redeemModel.isFlashDeal = isFlashDeal
                                    redeemModel.validactivate = validactivate
                                }
                                listRedeem.add(redeemModel)
                                flashDealListener.onValidEnd(listRedeem)
                            }
                        } catch (e: Exception) {
                            BaseOnActivity.getInstance().Log("ex = " + e.toString())
                        }
                    }
                }
            } catch (ex:Exception){
                BaseOnActivity.getInstance().Log("ex = " + ex)
            }
            }

            override fun onSuccess(response: String?) {}
            override fun onFail(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onFail()")
                flashDealListener.onCodeFail("fail")
            }
            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView()")
            }
            override fun onDisconnect() {
                BaseOnActivity.getInstance().Log("onDisconnect()")
                flashDealListener.onCodeFail("disconnect")
            }
            override fun onInvalidToken() {}
        })
        apiManager.doPostSOAP(params)
    }

    /**
     * Posts the banner request with the shared request map and no dialog, and reads the raw string
     * response. Both lists go to onSuccess; a result other than "complete" goes to onCodeFail with
     * that result, and a fail or disconnect goes there with "fail" or "disconnect".
     */
    fun callApiBanner(bannerListener: Listener.GetBannerList) {
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_BANNER_LIST
        params.mHMRequest = BaseOnActivity.getInstance().getRequest()
        params.isShowDialog = false
        BaseOnActivity.getInstance().Log("--- Call Api Banner---")
        val apiManager = ApiManager(activity, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {}
            override fun onSuccess(response: String?) {
                var lstBannerModel = ArrayList<BannerModel>()
                var lstBannerButtonModel  = ArrayList<BannerButtonModel>()
                val jsonObject = JSONObject(response)
                // The banner lists are read only when result is "complete"; any other result
                // goes to onCodeFail.
                if (jsonObject.has("result") && jsonObject.getString("result") == "complete") {
                    // The "bannerimage" and "bannerbutton" keys are both read here; a missing one
                    // throws before either list is built.
                    val jArrBanner = jsonObject.getJSONArray("bannerimage")

                    val jArrBannerButton = jsonObject.getJSONArray("bannerbutton")
                    try {
                        // Each banner needs every listed key, its param entries included. The
                        // first entry that fails stops the loop: banners already parsed are kept
                        // and the rest are dropped.
                        for (index in 0..jArrBanner.length() - 1) {
                            val bannerid = jArrBanner.getJSONObject(index).getString("bannerid")
                            val titleth = jArrBanner.getJSONObject(index).getString("titleth")
                            val titleen = jArrBanner.getJSONObject(index).getString("titleen")
                            val descth = jArrBanner.getJSONObject(index).getString("descth")
                            val descen = jArrBanner.getJSONObject(index).getString("descen")
                            val type = jArrBanner.getJSONObject(index).getString("type")
                            val assetthumb = jArrBanner.getJSONObject(index).getString("assetthumb")
                            val assetlarge = jArrBanner.getJSONObject(index).getString("assetlarge")
                            val validbegin = jArrBanner.getJSONObject(index).getString("validbegin")
                            val validend = jArrBanner.getJSONObject(index).getString("validend")
                            val target = jArrBanner.getJSONObject(index).getString("target")
                            val jsonArrayOfferParam = jArrBanner.getJSONObject(index).getJSONArray("param")
                            val lstParam = ArrayList<ParamModel>()
                            for (i in 0..jsonArrayOfferParam.length() - 1) {
                                val id = jsonArrayOfferParam.getJSONObject(i).getInt("id")
                                val name = jsonArrayOfferParam.getJSONObject(i).getString("name")
                                val value = jsonArrayOfferParam.getJSONObject(i).getString("value")

                                val paramModel = ParamModel(id, name, value)
                                lstParam.add(paramModel)
                            }
                            val bannerModel = BannerModel(bannerid, titleth, titleen, descth, descen, type, assetthumb, assetlarge, validbegin, validend, target, lstParam)
                            lstBannerModel.add(bannerModel)
                        }
                    } catch (ex: Exception) {
                        BaseOnActivity.getInstance().Log("ex-->"+ex.toString())
                    }

                    // A button entry that fails to parse empties the whole button list, unlike the
                    // images, which keep the entries parsed before the error.
                    try {
                        if(jArrBannerButton.length() <=0){
                            lstBannerButtonModel =  arrayListOf()
                        }else{
                            for (index in 0..jArrBannerButton.length() - 1) {
                                val bannerid = jArrBannerButton.getJSONObject(index).getString("bannerid")
                                val titleth = jArrBannerButton.getJSONObject(index).getString("titleth")
                                val titleen = jArrBannerButton.getJSONObject(index).getString("titleen")
                                val descth = jArrBannerButton.getJSONObject(index).getString("descth")
                                val descen = jArrBannerButton.getJSONObject(index).getString("descen")
                                val type = jArrBannerButton.getJSONObject(index).getString("type")
                                val assetthumb = jArrBannerButton.getJSONObject(index).getString("assetthumb")
                                val assetlarge = jArrBannerButton.getJSONObject(index).getString("assetlarge")
                                val validbegin = jArrBannerButton.getJSONObject(index).getString("validbegin")
                                val validend = jArrBannerButton.getJSONObject(index).getString("validend")
                                val target = jArrBannerButton.getJSONObject(index).getString("target")
                                val jsonArrayOfferParam = jArrBannerButton.getJSONObject(index).getJSONArray("param")
                                val lstParam = ArrayList<ParamModel>()
                                for (i in 0..jsonArrayOfferParam.length() - 1) {
                                    val id = jsonArrayOfferParam.getJSONObject(i).getInt("id")
                                    val name = jsonArrayOfferParam.getJSONObject(i).getString("name")
                                    val value = jsonArrayOfferParam.getJSONObject(i).getString("value")

                                    val paramModel = ParamModel(id, name, value)
                                    lstParam.add(paramModel)
                                }
                                val bannerButtonModel = BannerButtonModel(bannerid, titleth, titleen, descth, descen, type, assetthumb, assetlarge, validbegin, validend, target, lstParam)
                                lstBannerButtonModel.add(bannerButtonModel)
                            }
                        }

                    }catch (ex:Exception){
                        BaseOnActivity.getInstance().Log(""+ex.toString())
                        lstBannerButtonModel =  arrayListOf()
                    }

                    bannerListener.onSuccess(lstBannerModel,lstBannerButtonModel)
                } else bannerListener.onCodeFail(jsonObject.optString("result"))
            }
            override fun onFail(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onFail()")
                bannerListener.onCodeFail("fail")
            }
            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView()")
            }
            override fun onDisconnect() {
                BaseOnActivity.getInstance().Log("onDisconnect()")
                bannerListener.onCodeFail("disconnect")
            }
            // Only logs; the banner listener receives neither callback in this case.
            override fun onInvalidToken() {
                BaseOnActivity.getInstance().Log("onInvalidToken()")
            }
        })
        apiManager.doPostSOAP(params)
    }




    /*-- Call API --*/
    /*---------------------------------- Dialog -------------------------------------*/
    fun getItemFlashDealById(model: RedeemModel) {

        // Looks up one flash deal by its id and opens the redeem dialog. The returned item,
        // serialized, goes to the normal page; when the deal is no longer live, the tapped model
        // goes to the error page. A failed request reloads the whole list.
        callApiListFlashDeal(model, object : Listener.GetFlashDealList {
            override fun onSuccess(listRewardList: ArrayList<RedeemModel>) {
                // A lookup's onSuccess always carries at least one item, so get(0) is present
                // here.
                val dataModel = Gson().toJson(listRewardList.get(0))
                try {
                    trackClickAction("prize_select",listRewardList[0].itemId,listRewardList[0].itemName)
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex)
                }
            }
            override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {
                // The model is serialized rather than the list entry; the list holds that same
                // model object, painted with the stored fields, so both carry the same values.
                val dataModel = Gson().toJson(model)
                try {
                    if(listRewardList.size > 0) trackClickAction("prize_select",listRewardList[0].itemId,listRewardList[0].itemName)
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM_ERROR, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex)
                }
            }
            override fun onCodeFail(result: String) {
                BaseOnActivity.getInstance().Log("result = " + result)
                // On failure the full list is reloaded, which shows the spinner again and builds a
                // new adapter.
                initial()
            }
        })

    }
    /**
     * Regular-reward counterpart of getItemFlashDealById: it opens the same dialog pages and
     * reloads on failure, but logs no tracking event. The error page gets the first list entry,
     * which is the painted model.
     */
    fun getItemRedeemById(model: RedeemModel) {

        callApiListRedeem(model,object : Listener.GetRewardList {
            override fun onSuccess(listRewardList: ArrayList<RedeemModel>) {
                val dataModel = Gson().toJson(listRewardList.get(0))
                try {
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex.toString())
                }
            }
            override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {
                val dataModel = Gson().toJson(listRewardList.get(0))
                try {
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM_ERROR, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex)
                }
            }
            override fun onCodeFail(result: String) {
                BaseOnActivity.getInstance().Log("result = " + result)
                initial()
            }
        })
    }

    /*---------------------------------- Event Bus -------------------------------------*/
    @Subscribe
    fun onEvent(redeemModel: RedeemModel) {
        // Any posted RedeemModel takes the regular-reward lookup, whatever its isFlashDeal flag.
        getItemRedeemById(redeemModel)
    }
    @Subscribe
    fun onEvent(modeEvent: ChangeModeEvent) {
        // Redraws all rows of the current adapter, if there is one, and stores the event's mode in
        // ApiHelper.
        bindMode()

        ApiHelper.mode = modeEvent.mode
    }
    @Subscribe
    fun onEvent(modelEvent: GetProfileInfoEvent.InvalidTokenModel){
        // deleteAll wipes every stored key, "GetInfoModel" and "currentDisplay" included, so the
        // initial call below finds no profile and sets the logged-out screen name.
        Hawk.deleteAll()
        profileModel = null
        EventBus.getDefault().post(bindAllProfileEvent()) // the tab host shows the logged-out state
        BaseOnActivity.getInstance().Log("InvalidTokenModel-->initial()")
        initial()
    }
    @Subscribe
    fun onEvent(modelEvent: RefreshRedeemList){
        BaseOnActivity.getInstance().Log("RefreshRedeemList-->initial()")
        initial()
    }

    /*---------------------------------- Bind Data ------------------------------------*/
    private fun bindMode() {
        // Rebinds every visible row without reloading any data; with no adapter yet nothing
        // happens.
        if (adapter != null) adapter!!.notifyDataSetChanged()
    }

    /**
     * Builds the adapter listener, then swaps in a new ListRedeemAdapter over listRewardList with
     * the tab height and the current banner lists. Both banner fields are lateinit, so they must
     * be assigned before this runs.
     */
    fun bindAdapter(listRewardList: ArrayList<RedeemModel>) {
        val adapterListener = object : ListRedeemAdapter.ItemRedeemListener {
            override fun onShowDialogRegister(doAction: Int, dataModel: String) {
                // The dataModel from the adapter is not passed on; the register dialog receives an
                // empty string.
                showDialogRegister(doAction, "")
            }
            override fun onShowDialogLogin(doAction: Int, dataModel: String) {
                showDialogLogin(doAction, dataModel)
            }

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
            }


            override fun onLogin(redeemModel: RedeemModel) {
                // The tapped row's fields are stored, but login opens with GO_TO_LOGIN and no
                // data, so a successful login restarts TabActivity instead of opening this item.
                itemType = redeemModel.itemType
                isFlashDeal = redeemModel.isFlashDeal
                validactivate = redeemModel.validactivate
                trackClickAction("prize_select",redeemModel.itemId,redeemModel.itemName)
                showDialogLogin(GO_TO_LOGIN, "")
            }

            // Opens the redeem page straight away with the tapped row as the adapter holds it,
            // without a fresh lookup.
            override fun onInsufficientPoint(redeemModel: RedeemModel) {
                itemType = redeemModel.itemType
                isFlashDeal = redeemModel.isFlashDeal
                validactivate = redeemModel.validactivate

                trackClickAction("prize_select",redeemModel.itemId,redeemModel.itemName)
                try {
                    val dataModel = Gson().toJson(redeemModel)
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex)
                }
            }

            override fun onRedeem(redeemModel: RedeemModel) {
                itemType = redeemModel.itemType
                isFlashDeal = redeemModel.isFlashDeal
                validactivate = redeemModel.validactivate
                // Flash deals and regular rewards are looked up through different requests; a
                // reward's tracking event is logged while the request is still in flight, a flash
                // deal's by getItemFlashDealById when its answer comes.
                if(redeemModel.isFlashDeal)
                    getItemFlashDealById(redeemModel)
                else
                    getItemRedeemById(redeemModel)
                if(!redeemModel.isFlashDeal) trackClickAction("prize_select",redeemModel.itemId,redeemModel.itemName)
            }

            override fun onSoldOut(redeemModel: RedeemModel) {

            }

            // Same as onInsufficientPoint, but without a tracking event.
            override fun onLimitRedeem(redeemModel: RedeemModel) {
                try {
                    itemType = redeemModel.itemType
                    isFlashDeal = redeemModel.isFlashDeal
                    validactivate = redeemModel.validactivate
                    val dataModel = Gson().toJson(redeemModel)
                    getParentActivity().showDialogRedeem(dlgRedeemFragment().PAGE_REDEEM, dataModel, null)
                } catch (ex: Exception) {
                    BaseOnActivity.getInstance().Log("ex = " + ex)
                }
            }

            override fun onOpenBrowser(url: String) {
                openBrowser(url)
            }

            override fun onGotoPage(pageName: String, idRedeem: String) {
                gotoPage(pageName, idRedeem)
            }

            // Forwarded only while a host listener is set; onDestroyView clears it.
            override fun onClickFriendGetFriend() {
                if(listener != null)
                    listener!!.onClickFriendGetFriend()
            }

            override fun onOpenWebView(url: String) {
                if(listener != null)
                    listener!!.onOpenWebView(url)
            }
        }
        // A new adapter is created on every bind; the old one's timers are stopped first.
        adapter?.cancelAllTimers()
        // Needs an attached activity: both activity!! and getParentActivity fail once the fragment
        // has left its host.
        adapter = ListRedeemAdapter(activity!!.baseContext, listRewardList, adapterListener)
        adapter!!.setHeightTabMenu(this.getParentActivity().getTabHeight())
        adapter!!.setBanner(arLstBanner,arLstBannerButtonModel)

        recyclerView!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.adapter = adapter
        recyclerView!!.visibility = View.VISIBLE

        // The spinner shown at the start of initial is hidden here, or when its load fails.
        if(listener != null) listener!!.onBindDataComplete()
        if(loading != null) loading!!.hide()
    }

    /**
     * The host's listener receives webview, friend and bind-complete callbacks. onDestroyView
     * drops it, so the host has to set it again when the view is recreated.
     */
    fun setListener(redeemListener: redeemOnClickListener){
        this.listener = redeemListener
    }

    /*------------------------------- Show Dialog -------------------------------*/
    interface redeemOnClickListener{
        /**
         * Implemented by the host. onBindDataComplete fires after each successful bind, before the
         * spinner hides; the other two forward row taps.
         */
        fun onOpenWebView(url: String)
        fun onBindDataComplete()
        fun onClickFriendGetFriend()
    }

    /**
     * Shows the register dialog under the tag "fragmentDialog" and sets its listener right after
     * show. fragmentManager!! throws when the fragment is detached.
     */
    fun showDialogRegister(doAction: Int, dataModel: String) {
        val ft = fragmentManager!!.beginTransaction()
        val dlgRegisterFragment = dlgRegisterFragment.Builder().header("HeaderDialogFragment").message("I'm Fragment Dialog Kotlin").build()

        // isCancelable false blocks back-press and outside taps, so the dialog closes through the
        // listener's onCloseDialog.
        dlgRegisterFragment.isCancelable = false
        dlgRegisterFragment.canCancel(false)
        dlgRegisterFragment.show(ft, "fragmentDialog")

        dlgRegisterFragment.setDlgRegisterListener(object : dlgRegisterFragment.NewAccountListener {
            override fun onCloseDialog() {
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // state.
                dlgRegisterFragment.dismissAllowingStateLoss()
            }
            override fun onCreateAccount() {

            }
            override fun onLoginSuccess() {
                // Parses dataModel as the tapped item and runs the flash-deal or regular lookup
                // for it.
                if (doAction == GO_TO_REDEEM) {
                    val redeemModel = Gson().fromJson(dataModel, RedeemModel::class.java)
                    if(redeemModel.isFlashDeal)
                        getItemFlashDealById(redeemModel)
                    else
                        getItemRedeemById(redeemModel)
                }
                else if (doAction == GO_TO_LOGIN) {
                    // With no item data the list is simply reloaded; this is the path taken from
                    // the adapter's register callback and from gotoPage's "register".
                    if(dataModel.isEmpty()) {
                        BaseOnActivity.getInstance().Log("GO_TO_LOGIN-->dataModel.isEmpty()-->initial()")
                        initial()
                        return
                    }

                    // Profile views in the tab host are redrawn, then the list is reloaded through
                    // the same flash-deal, reward and banner chain as initial, but without showing
                    // the spinner and with failures of the list steps ignored.
                    getParentActivity().bindBadgeProfile()
                    getParentActivity().bindProfile()
                    getParentActivity().bindMenu()
                    val redeemModel = Gson().fromJson(dataModel, RedeemModel::class.java)

                        callApiListFlashDeal(null,object :
                            Listener.GetFlashDealList {
                            override fun onSuccess(listRewardList: ArrayList<RedeemModel>) {
                                callApiListRedeem(null,object : Listener.GetRewardList {
                                    override fun onSuccess(rewardList: ArrayList<RedeemModel>) {
                                        listRewardList.addAll(rewardList)
                                        for (index in 0..listRewardList.size-1){
                                            when (index%4) {
                                                0 -> listRewardList[index].itemType = "blue"
                                                1 -> listRewardList[index].itemType = "red"
                                                2 -> listRewardList[index].itemType = "green"
                                                3 -> listRewardList[index].itemType = "pink"
                                            }
                                        }

                                        callApiBanner(object :
                                            Listener.GetBannerList {
                                            override fun onSuccess(lstBannerModel: ArrayList<BannerModel>, lstBannerButtonModel: ArrayList<BannerButtonModel>) {
                                                arLstBanner = lstBannerModel;
                                                arLstBannerButtonModel = lstBannerButtonModel
                                                bindAdapter(listRewardList)
                                            }

                                            override fun onCodeFail(result: String) {
                                                BaseOnActivity.getInstance().Log("onCodeFail")
                                                arLstBanner = ArrayList()
                                                arLstBannerButtonModel = ArrayList()
                                                if (activity != null) bindAdapter(listRewardList)
                                            }
                                        })
                                    }

                                    override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {}
                                    override fun onCodeFail(result: String) {}
                                })
                            }

                            override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {
                                callApiListRedeem(null,object : Listener.GetRewardList {
                                    override fun onSuccess(rewardList: ArrayList<RedeemModel>) {
                                        listRewardList.addAll(rewardList)

                                        callApiBanner(object :Listener.GetBannerList {
                                            override fun onSuccess(lstBannerModel: ArrayList<BannerModel>, lstBannerButtonModel: ArrayList<BannerButtonModel>) {
                                                arLstBanner = lstBannerModel;
                                                arLstBannerButtonModel = lstBannerButtonModel
                                                bindAdapter(listRewardList)
                                            }
                                            override fun onCodeFail(result: String) {
                                                BaseOnActivity.getInstance().Log("onCodeFail")
                                                arLstBanner = ArrayList()
                                                arLstBannerButtonModel = ArrayList()
                                                if (activity != null) bindAdapter(listRewardList)
                                            }
                                        })
                                    }
                                    override fun onValidEnd(listRewardList: ArrayList<RedeemModel>) {}
                                    override fun onCodeFail(result: String) {}
                                })
                            }
                            override fun onCodeFail(result: String) {}
                        })
                } else {
                    // Any other action restarts TabActivity in a new, cleared task and finishes
                    // the current activity.
                    val intentMain = Intent(activity, TabActivity::class.java)
                    intentMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intentMain)
                    activity!!.finish()
                }
            }
        })
    }
    /**
     * Runs the lookup for the serialized item, then redraws the host's badge, profile and menu;
     * these redraws start right after the lookup request is posted.
     */
    fun showDialogRedeem(dataModel: String) {
        val redeemModel = Gson().fromJson(dataModel, RedeemModel::class.java)

        if(redeemModel.isFlashDeal)
            getItemFlashDealById(redeemModel)
        else
            getItemRedeemById(redeemModel)

        getParentActivity().bindBadgeProfile()
        getParentActivity().bindProfile()
        getParentActivity().bindMenu()
    }

    /**
     * Shows a non-cancelable login dialog. Choosing to create an account opens the register dialog
     * with the same action and data, so a redeem started here can finish there.
     */
    fun showDialogLogin(doAction: Int, dataModel: String) {
        val ft = fragmentManager!!.beginTransaction()
        val dlgLoginFragment = dlgLoginFragment.Builder()
            .header("HeaderDialogFragment")
            .message("I'm Fragment Dialog Kotlin")
            .build()
        dlgLoginFragment.isCancelable = false
        dlgLoginFragment.show(ft, "fragmentDialog")
        dlgLoginFragment.setDlgLoginListener(object : dlgLoginFragment.NewAccountListener {
            override fun onForgotPassword() {
                dlgLoginFragment.dismissAllowingStateLoss()
            }

            override fun onCloseDialog() {
                dlgLoginFragment.dismissAllowingStateLoss()
            }

            override fun onCreateAccount() {
                // ShareData's isShowDialogLogin flag is cleared when this dialog hands over to
                // register or completes a login.
                ShareData.getInstance().isShowDialogLogin = false
                showDialogRegister(doAction, dataModel)
            }

            override fun onLoginSuccess() {
                ShareData.getInstance().isShowDialogLogin = false
                if (doAction == GO_TO_REDEEM) {
                    try {
                        // The consent check reads the profile stored by the login. An empty
                        // consentrev, or one below ApiHelper.consentVersion compared as decimals,
                        // shows the consent dialog first and redeems only after its onLogin.
                        // Example: "1.5" against version 2 needs consent, while "2.0" against 2
                        // does not, since compareTo ignores scale. A missing profile or a
                        // non-numeric value throws, and the exception is only logged.
                        profileModel = Hawk.get<GetInfoModel>("GetInfoModel")
                        if (TextUtils.isEmpty(profileModel!!.consentrev)
                            || BigDecimal(profileModel!!.consentrev).compareTo(BigDecimal(ApiHelper.consentVersion.toString())) < 0) {
                            getParentActivity().showDialogConsent(
                                false,
                                object : Listener.LoginAutoListener {
                                    override fun onLogin() {
                                        showDialogRedeem(dataModel)
                                    }

                                    override fun onCodeFail(result: String) {}
                                })
                        }
                        else {
                            showDialogRedeem(dataModel)
                        }
                    } catch (ex: Exception) {
                        BaseOnActivity.getInstance().Log("ex = " + ex.toString())
                    }
                } else {
                    // Any action other than GO_TO_REDEEM restarts TabActivity in a fresh task and
                    // finishes the current activity.
                    val intentMain = Intent(activity, TabActivity::class.java)
                    intentMain.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intentMain)
                    activity!!.finish()
                }
            }

            override fun onShowConsent() {}
        })
    }

    /**
     * Releases everything tied to the view: the adapter timers, the banner lists (only if ever
     * assigned), the root view, the host listener, the spinner and the EventBus registration, and
     * it clears "currentDisplay". onDestroy repeats the adapter, Hawk and EventBus steps behind
     * the same guards, so the later of the two finds the adapter and registration already gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if(adapter != null) {
            adapter!!.cancelAllTimers()
            adapter = null
        }

        if(this::arLstBannerButtonModel.isInitialized){
            arLstBannerButtonModel.clear()
        }
        if(this::arLstBanner.isInitialized) {
            arLstBanner.clear()
        }

        if (rootView != null) {
            rootView = null
        }

        if (listener != null) {
            listener = null
        }

        if(Hawk.isBuilt()) Hawk.put("currentDisplay","")

        if(loading != null){
            if(loading!!.isShown)
                loading!!.hide()
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this@RedeemFragment)
        }
        Log.e("RedeemFragment","RedeemFragment->onDestroyView()")
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RedeemFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            RedeemFragment().apply {
                // Both strings are kept in the fragment's arguments, which are read back in
                // onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /*------------------------------------ Method ----------------------------*/
    private fun getCurrentTime(): Date {
        // Returns the current time cut to the minute by formatting and re-parsing it in the
        // default time zone, so 10:15:42 becomes 10:15:00. Flash-deal windows are compared against
        // this value, so seconds never count.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val currentTimestamp = System.currentTimeMillis()
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(currentTimestamp)
        val currentTime = sdf.format(calendar.getTime())
        return sdf.parse(currentTime)
    }

}
