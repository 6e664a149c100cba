/*
 * Loading runs as a chain: loadData asks for the lucky prizes, then, whether that succeeded or
 * not, asks the presenter for the whole auction list. refreshAuction stores that list and reads
 * the realtime database once so the presenter can merge each auction's status into it.
 * onUpdateStatusAuction, the view callback that is also every fallback here, binds the adapter,
 * stops both spinners and opens the page from the arguments. A tapped auction reuses the same
 * request with its item id while lookingUpItemId marks the lookup as pending. The fragment stays
 * registered on EventBus from onCreateView to onDestroy, so its handlers check for a live adapter,
 * and each onStart reruns the whole chain.
 */
package com.adapter.oishi.Fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Activity.AuctionActivity
import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.Adapter.PrizeAdapter
import com.adapter.oishi.Auction.AuctionLiveStatus
import com.adapter.oishi.Auction.IListAuction
import com.adapter.oishi.Auction.ListAuctionPresenterImplement
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.IsAuctionFirstEvent
import com.adapter.oishi.EventBusModel.UpdateAuctionEvent
import com.adapter.oishi.EventBusModel.bindAllProfileEvent
import com.adapter.oishi.Helper.AuctionRealTimeHelper
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.PrizeModel
import com.adapter.oishi.R
import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.orhanobut.hawk.Hawk

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Bundle keys for newInstance; onCreate reads them back and turns a missing value into "".
 */
private const val ARG_PAGE = "page"
private const val ARG_ITEM_ID = "itemId"

/**
 * The prizes tab: the lucky prizes (URL_LUCKY_LIST) and the auctions (URL_AUCTION_LIST, with the
 * status and latest bid of each merged from LoyaltyAuction/AuctionItems and followed live), in the
 * order ApiHelper.isAuctionFirst gives. A tapped auction is looked up again, its consent shown,
 * and once accepted the auction screen opens.
 *
 * page "auction" or "page_history_auction" with an item id opens that auction after the first load.
 */
class PrizesFragment : Fragment(), IListAuction.ListAuctionView {

    companion object {
        @JvmStatic
        fun newInstance(page: String, itemId: String) =
            PrizesFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PAGE, page)
                    putString(ARG_ITEM_ID, itemId)
                }
            }
    }

    private var page = ""
    private var itemId = ""
    /**
     * Set once in openPageIfNeeded and not reset anywhere in this class, so the page from the
     * arguments opens only after the first completed load of this instance, even though onStart
     * reloads every time.
     */
    private var isPageOpened = false
    /** The item id of a single auction being looked up to open it ("" while none is). */
    private var lookingUpItemId = ""

    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loading: ProgressBar? = null
    private var adapter: PrizeAdapter? = null
    private val lstPrizeModel = ArrayList<PrizeModel>()
    /**
     * Null until the first auction answer is bound; UpdateAuctionEvent is ignored while it is
     * null.
     */
    private var lstAuctionModel: ArrayList<AuctionModel>? = null
    private var listAuctionPresenter: ListAuctionPresenterImplement? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            page = it.getString(ARG_PAGE) ?: ""
            itemId = it.getString(ARG_ITEM_ID) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The guard is needed because onCreateView runs again when the view is recreated while
        // this instance, still registered until onDestroy, lives on.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        rootView = inflater.inflate(R.layout.fragment_prizes, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerViewPrizes)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshPrizes)
        loading = view.findViewById(R.id.pLoadingPrizes)

        // A new presenter is made for every view, bound to the current host activity.
        listAuctionPresenter = ListAuctionPresenterImplement(requireActivity(), this)
        (parentFragmentManager.findFragmentByTag("consentAuction") as? dlgConsentAuctionFragment)?.let {
            setConsentListener(it, Gson().fromJson(it.arguments?.getString("auctionModel"), AuctionModel::class.java))
        }

        // PrizeAdapter is given lstPrizeModel itself, so loadData refills that same list instead
        // of replacing it.
        adapter = PrizeAdapter(requireContext(), lstPrizeModel, object : PrizeAdapter.onClickListener {
            override fun onItemClick(prizeModel: PrizeModel) {
                BaseOnActivity.getInstance().Log("prize = ${prizeModel.prizeId}")
            }

            override fun onItemClickAuction(auctionModel: AuctionModel) {
                openAuction(auctionModel.itemId)
            }

            override fun onLogin(prizeModel: PrizeModel) {
                showDialogLogin()
            }

            override fun onLogin(auctionModel: AuctionModel) {
                showDialogLogin()
            }
        })
        val activity = activity
        // Only a TabActivity host supplies a tab height to the adapter; any other host leaves the
        // adapter's default.
        if (activity is TabActivity) {
            adapter!!.setHeightTabMenu(activity.getTabHeight())
        }
        recyclerView!!.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView!!.adapter = adapter

        // A pull reruns the full chain; the refreshing indicator is cleared in
        // onUpdateStatusAuction.
        swipeRefreshLayout!!.setOnRefreshListener { loadData() }
    }

    override fun onStart() {
        super.onStart()
        // Hawk is built in BaseApplication.onCreate; the isBuilt check keeps the write from
        // throwing if it is not.
        if (Hawk.isBuilt()) Hawk.put("currentDisplay", "prizesFragment")
        // Live auction status is restarted on every start but stopped only in onDestroy, not in
        // onStop.
        AuctionLiveStatus.restart()
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter and nulling the field make late callbacks skip binding:
        // onUpdateStatusAuction and the UpdateAuctionEvent handler return early without an
        // adapter.
        recyclerView?.adapter = null
        adapter = null
        rootView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        AuctionLiveStatus.stop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Null when the fragment is detached or the host is not a BaseOnActivity; every request in
     * this class then does nothing.
     */
    private fun getBaseActivity(): BaseOnActivity? = activity as? BaseOnActivity

    //------------------------------------------- loading ----------------------------------------//

    /** Lucky prizes first, then the auctions (whose status comes from the realtime database). */
    fun loadData() {
        if (getBaseActivity() == null) return
        loading?.visibility = View.VISIBLE
        callApiLuckyList(object : Listener.GetLuckyList {
            override fun onSuccess(listRewardList: ArrayList<PrizeModel>) {
                // Refilled in place so the adapter's reference stays valid; an empty answer clears
                // the prizes shown.
                lstPrizeModel.clear()
                lstPrizeModel.addAll(listRewardList)
                adapter?.isMockUpData(false)
                adapter?.notifyDataSetChanged()
                // The auction list loads after the prizes whichever way that call ended, so the
                // spinner gets cleared in both cases.
                callApiListAuction("")
            }

            override fun onCodeFail(result: String) {
                BaseOnActivity.getInstance().Log("lucky list: $result")
                callApiListAuction("")
            }
        })
    }

    fun callApiLuckyList(listener: Listener.GetLuckyList) {
        val base = getBaseActivity() ?: return
        // A missing URL counts as a failure without any request, and loading moves on to the
        // auctions.
        if (TextUtils.isEmpty(ApiHelper.URL_LUCKY_LIST)) {
            listener.onCodeFail("no url")
            return
        }
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_LUCKY_LIST
        params.isShowDialog = false
        // Unlike the auction call, this one sends the form-style request map of BaseOnActivity
        // through doPostSOAP.
        params.mHMRequest = base.getRequest()
        ApiManager(base, object : ApiManager.ApiManagerListener {
            override fun onSuccess(jResponse: JSONObject?) {
                try {
                    // Here the result must be exactly "complete", with no case folding; a null
                    // answer reports "" as the reason.
                    if (jResponse == null || jResponse.optString("result") != "complete") {
                        listener.onCodeFail(jResponse?.optString("detail") ?: "")
                        return
                    }
                    val gson = GsonBuilder().create()
                    val list = ArrayList<PrizeModel>()
                    // A complete answer without "items" gives an empty list, which clears the
                    // prizes section.
                    val items = jResponse.optJSONArray("items")
                    if (items != null) {
                        for (index in 0 until items.length()) {
                            list.add(gson.fromJson(items.get(index).toString(), PrizeModel::class.java))
                        }
                    }
                    listener.onSuccess(list)
                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log("ex = $e")
                    listener.onCodeFail(e.toString())
                }
            }

            override fun onSuccess(strData: String?) {}
            override fun onUpdateView(jResponse: JSONObject?) {}
            // Each failure path maps to a fixed reason string; loadData only logs it, so an
            // invalid token is not acted on from here.
            override fun onFail(er: JSONObject?) {
                listener.onCodeFail("fail")
            }

            override fun onDisconnect() {
                listener.onCodeFail("disconnect")
            }

            override fun onInvalidToken() {
                listener.onCodeFail("invalid_token")
            }
        }).doPostSOAP(params)
    }

    /** An empty item id asks for the whole list; an item id asks for that auction to open it. */
    private fun callApiListAuction(auctionItemId: String) {
        val base = getBaseActivity() ?: return
        // Without a URL no request is made and the list already held is bound again: null on the
        // first load, which the adapter receives as an empty list.
        if (TextUtils.isEmpty(ApiHelper.URL_AUCTION_LIST)) {
            onUpdateStatusAuction(lstAuctionModel)
            return
        }
        val params = ApiManager.ApiMangerParams()
        params.url = ApiHelper.URL_AUCTION_LIST
        params.isShowDialog = false
        // "itemid" is "" for the whole list and the tapped auction's id for a lookup, e.g. "" from
        // loadData but "123" from openAuction("123").
        val request = base.getRequestJson()
        request.put("itemid", auctionItemId)
        params.jRequest = request
        // A presenter exception is only logged; nothing here reports it to the view.
        try {
            listAuctionPresenter?.callApiAuction(params)
        } catch (e: Exception) {
            BaseOnActivity.getInstance().Log("ex = $e")
        }
    }

    private fun openAuction(auctionItemId: String) {
        // An empty id is ignored and leaves no lookup pending.
        if (TextUtils.isEmpty(auctionItemId)) return
        // Marks the next refreshAuction as the answer to this lookup rather than a new list.
        lookingUpItemId = auctionItemId
        callApiListAuction(auctionItemId)
    }

    /** The page named by the arguments (a push message or a banner), once. */
    private fun openPageIfNeeded() {
        // The flag is set before the page test, so arguments that match nothing are also dropped
        // after the first completed load.
        if (isPageOpened) return
        isPageOpened = true
        // Only these two page names open an auction; e.g. page "auction" with itemId "123" opens
        // it, while itemId "00000" is skipped like an empty one.
        if ((page == "auction" || page == "page_history_auction") && !TextUtils.isEmpty(itemId) && itemId != "00000") {
            openAuction(itemId)
        }
    }

    private fun mergeStatusFromDatabase() {
        // One-time read of the auction items; each path below ends in a bound list, merged or not.
        AuctionRealTimeHelper.getInstance().initial(object : Listener.GetURLFormFirebaseListener {
            override fun onSuccess(dataSnapshot: DataSnapshot?) {
                // the one-time read dropped the live listener
                AuctionLiveStatus.track()
                // Tracking restarts even when nothing is bound; the isAdded check drops answers
                // that arrive after the fragment left its host.
                if (dataSnapshot == null || !isAdded) return
                try {
                    listAuctionPresenter?.onMergeAuctionItemAndStatus(lstAuctionModel, dataSnapshot)
                } catch (e: Exception) {
                    BaseOnActivity.getInstance().Log("ex = $e")
                    // If merging throws, the unmerged list is bound so the auctions still show.
                    onUpdateStatusAuction(lstAuctionModel)
                }
            }

            override fun onCodeFail(result: String) {
                // A failed read binds the list without status rather than leaving the spinner up.
                onUpdateStatusAuction(lstAuctionModel)
            }
        })
    }

    //------------------------------------------- ListAuctionView --------------------------------//

    override fun refreshAuction(arlstAuction: ArrayList<AuctionModel>) {
        // While a lookup is pending the answer is not treated as a new full list, so the auctions
        // already shown stay in place.
        if (!TextUtils.isEmpty(lookingUpItemId)) {
            // the auction looked up to open it is no longer listed: keep the list as it is
            BaseOnActivity.getInstance().Log("auction $lookingUpItemId not found")
            lookingUpItemId = ""
            return
        }
        // The list is stored before the merge so that the fallbacks in mergeStatusFromDatabase can
        // bind it.
        lstAuctionModel = arlstAuction
        mergeStatusFromDatabase()
    }

    override fun showDialogConsentAuction(auctionModel: AuctionModel) {
        // Cleared before the isAdded check so a detached fragment does not leave the lookup
        // pending.
        lookingUpItemId = ""
        if (!isAdded) return
        val dialog = dlgConsentAuctionFragment()
        dialog.setAuctionModel(auctionModel)
        setConsentListener(dialog, auctionModel)
        // The tag must match the one searched for in onViewCreated, or a restored dialog loses its
        // accept listener.
        dialog.show(parentFragmentManager, "consentAuction")
    }

    /** Accept opens the auction; a consent restored with a recreated tab host gets this again. */
    private fun setConsentListener(dialog: dlgConsentAuctionFragment, auctionModel: AuctionModel) {
        dialog.setAcceptConditionListener(object : dlgConsentAuctionFragment.AcceptConditionListener {
            override fun onAccept() {
                // Allowing state loss keeps a dismiss after the state was saved from throwing.
                dialog.dismissAllowingStateLoss()
                listAuctionPresenter?.goToAuctionActivity(auctionModel)
            }

            override fun onDeny() {}
        })
    }

    override fun onStartAuctionActivity(auctionModel: AuctionModel) {
        if (!isAdded) return
        startActivity(AuctionActivity.newIntent(requireContext(), auctionModel))
    }

    override fun onUpdateStatusAuction(lstAuctionModel: ArrayList<AuctionModel>?) {
        // Storing the list handed in, merged or not, makes it the one later UpdateAuctionEvent
        // changes are applied to.
        this.lstAuctionModel = lstAuctionModel
        loading?.visibility = View.GONE
        swipeRefreshLayout?.isRefreshing = false
        // Without a view the list is still stored, but the page opening is not reached and waits
        // for the next bind.
        val adapter = adapter ?: return
        // A null list is shown as an empty one.
        adapter.setAuctionModel(lstAuctionModel ?: ArrayList())
        adapter.notifyDataSetChanged()
        openPageIfNeeded()
    }

    //------------------------------------------- events -----------------------------------------//

    /** One auction's status or latest bid changed in the realtime database. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateAuctionEvent) {
        // A change is applied only once a list is held and the view is alive; presenter errors are
        // logged and the change is dropped.
        val snapshot = event.dataSnapshot ?: return
        if (lstAuctionModel == null || adapter == null) return
        try {
            listAuctionPresenter?.onGetDataChangeItemFromFirebaseAuction(lstAuctionModel, snapshot)
        } catch (e: Exception) {
            BaseOnActivity.getInstance().Log("ex = $e")
        }
    }

    /** The order of the two sections changed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IsAuctionFirstEvent) {
        // Only redraws the rows; no data is reloaded.
        adapter?.notifyDataSetChanged()
    }

    //------------------------------------------- login ------------------------------------------//

    private fun showDialogLogin() {
        // Login and register share the "fragmentDialog" tag in the parent fragment manager.
        val fm = parentFragmentManager
        val dlgLogin = dlgLoginFragment.Builder()
            .header("HeaderDialogFragment")
            .message("I'm Fragment Dialog Kotlin")
            .build()
        // Not cancelable, so it closes only through its own listener calls.
        dlgLogin.isCancelable = false
        dlgLogin.show(fm, "fragmentDialog")
        dlgLogin.setDlgLoginListener(object : dlgLoginFragment.NewAccountListener {
            override fun onForgotPassword() {
                dlgLogin.dismissAllowingStateLoss()
            }

            override fun onCloseDialog() {
                dlgLogin.dismissAllowingStateLoss()
            }

            override fun onCreateAccount() {
                // Register is opened on top of the login dialog without dismissing it.
                showDialogRegister()
            }

            override fun onLoginSuccess() {
                onLoggedIn()
            }

            override fun onShowConsent() {}
        })
    }

    private fun showDialogRegister() {
        val dlgRegister = dlgRegisterFragment.Builder().header("HeaderDialogFragment").message("I'm Fragment Dialog Kotlin").build()
        dlgRegister.isCancelable = false
        dlgRegister.canCancel(false)
        dlgRegister.show(parentFragmentManager, "fragmentDialog")
        dlgRegister.setDlgRegisterListener(object : dlgRegisterFragment.NewAccountListener {
            override fun onCloseDialog() {
                dlgRegister.dismissAllowingStateLoss()
            }

            override fun onCreateAccount() {}

            override fun onLoginSuccess() {
                onLoggedIn()
            }
        })
    }

    private fun onLoggedIn() {
        // Profile views rebind from Hawk first, then the prizes reload only if this fragment is
        // still attached.
        EventBus.getDefault().post(bindAllProfileEvent())
        if (isAdded) loadData()
    }
}
