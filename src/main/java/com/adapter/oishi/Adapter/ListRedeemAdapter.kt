/*
 * Feeds a RecyclerView with one banner row at adapter position 0, followed by one row per
 * RedeemModel, so an item's list index is its adapter position minus one. The banner row holds a
 * looping image pager, a page indicator and an optional banner button. Item rows show points,
 * name, amount and remaining stock, and run a CountDownTimer while a flash deal's activation time
 * is still ahead. Each started timer is recorded in countDownMap so that cancelAllTimers can stop
 * them. Clicks on both row types are resolved here (stored login model, sold out, limit, points)
 * and passed on to the caller's ItemRedeemListener, and setBanner must run before the banner row
 * is created.
 */
package com.adapter.oishi.Adapter

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import adapter.com.extention.removeSpan
import adapter.com.extention.setTextColorBetweenString
import adapter.com.extention.setTextColorTypeBlue
import adapter.com.extention.setTextColorTypeGreen
import adapter.com.extention.setTextColorTypeOrange
import adapter.com.extention.setTextColorTypePink
import adapter.com.extention.setTextDateTime
import adapter.com.extention.setTextDateTimeActivateFlashDeal
import adapter.com.extention.setTextDecimal

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.Constraints
import androidx.recyclerview.widget.RecyclerView

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Extension.numberFormat
import com.adapter.oishi.Fragment.RedeemFragment
import com.adapter.oishi.Helper.DateTimeHelper
import com.adapter.oishi.Model.BannerButtonModel
import com.adapter.oishi.Model.BannerModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.RedeemModel
import com.adapter.oishi.R
import com.asksira.loopingviewpager.LoopingViewPager
import com.orhanobut.hawk.Hawk
import com.rd.PageIndicatorView

import kotlinx.android.synthetic.main.item_redeem.view.*
import kotlinx.android.synthetic.main.item_top.view.*

import java.text.SimpleDateFormat

/**
 * lstRedeemModel is held by reference and read again at bind time and at click time, so changing
 * that list changes what later binds and clicks see. itemRedeemListener receives every click
 * outcome from both row types.
 */
class ListRedeemAdapter(
    val context: Context,
    var lstRedeemModel: ArrayList<RedeemModel>,
    val itemRedeemListener: ItemRedeemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type returned for adapter position 0; onCreateViewHolder builds a VHBanner for it.
     */
    private var ITEM_VIEW_BANNER: Int = 0
    /**
     * View type for every position after 0; these rows map to lstRedeemModel[position - 1].
     */
    private val ITEM_VIEW_ITEM: Int = 1
    /**
     * Bottom margin in pixels given to the last item row so it can scroll clear of the tab menu; a
     * value of zero or less is replaced by 500 the first time the last row is bound.
     */
    var itemHeight: Int = 0
    /**
     * Both banner lists are lateinit: onCreateViewHolder reads them when it builds the banner
     * holder, so setBanner must be called before then or the access throws.
     */
    lateinit var lstBannerModel: ArrayList<BannerModel>
    lateinit var lstBannerButtonModel: ArrayList<BannerButtonModel>
    /**
     * Holds every CountDownTimer started by a VHItem, keyed by the hash code of that holder's
     * tvRemainDateTime view, so a rebound holder overwrites its own entry instead of adding
     * another one.
     */
    var countDownMap = SparseArray<CountDownTimer>()

    /**
     * Only position 0 is the banner; for example, position 3 is an item row bound to
     * lstRedeemModel[2].
     */
    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        return if (position <= 0) this.ITEM_VIEW_BANNER else this.ITEM_VIEW_ITEM
    }

    /**
     * Sets the bottom margin used for the last item row; it takes effect the next time that row is
     * bound.
     */
    fun setHeightTabMenu(height: Int) {
        this.itemHeight = height
    }

    /**
     * Callbacks to the hosting screen; onBindViewHolder decides which of the item callbacks fires
     * on a click, and it forwards the banner callbacks from VHBanner.BannerListener.
     */
    interface ItemRedeemListener {
        fun onTick(millisUntilFinished: Long)
        fun onFinish()
        fun onLogin(redeemModel: RedeemModel)
        fun onLimitRedeem(redeemModel: RedeemModel);
        fun onInsufficientPoint(redeemModel: RedeemModel)
        fun onSoldOut(redeemModel: RedeemModel)
        fun onRedeem(redeemModel: RedeemModel)
        fun onOpenBrowser(url: String)
        fun onOpenWebView(url: String)
        fun onClickFriendGetFriend()
        fun onShowDialogRegister(doAction: Int, dataModel: String)
        fun onShowDialogLogin(doAction: Int, dataModel: String)
        fun onGotoPage(pageName: String, idRedeem: String)
    }

    /**
     * Holds the references to the banner lists given at creation; a later setBanner call swaps the
     * adapter's lists but not the ones an existing holder already has.
     */
    class VHBanner(itemsView: View, lstBannerModel: ArrayList<BannerModel>, lstBannerButtonModel: ArrayList<BannerButtonModel>) :
        RecyclerView.ViewHolder(itemsView) {
        /**
         * viewPager and indicatorView are looked up once on the first bind and reused on later
         * binds.
         */
        var viewPager: LoopingViewPager? = null
        var indicatorView: PageIndicatorView? = null
        /**
         * Read only when a click happens, so it can be set after bind(), which onBindViewHolder
         * does.
         */
        var listenerBaner: BannerListener? = null
        var lstItemBanner: ArrayList<BannerModel>
        var lstItemBannerButton: ArrayList<BannerButtonModel>

        init {
            this.lstItemBanner = lstBannerModel
            this.lstItemBannerButton = lstBannerButtonModel
        }

        fun setBannerListener(listener: BannerListener) {
            listenerBaner = listener
        }

        /**
         * Picks the day or night drawables, builds a new pager adapter, and shows the arrows and
         * indicator only when there is more than one banner. It wires the indicator to the pager
         * and sets up the banner button. Any exception stops the rest of the binding and is only
         * logged.
         */
        fun bind() {
            try {
                // Any mode other than "day" gets the night drawables.
                if (ApiHelper.mode.equals("day")) {
                    itemView.ivPageName.loadImage(R.drawable.page_name_day_mode)
                    itemView.frame_front_banner!!.loadImage(R.drawable.frame_front_banner_day_mode)
                    itemView.ivLogo.loadImage(R.drawable.logo_oishi_redeem)
                } else {
                    itemView.ivPageName.loadImage(R.drawable.page_name_night_mode)
                    itemView.frame_front_banner!!.loadImage(R.drawable.frame_front_banner_night_mode)
                    itemView.ivLogo.loadImage(R.drawable.logo_oishi_redeem_night_mode)

                }
                // A new pager adapter is built on every bind, so a rebind shows the current
                // lstItemBanner from its first page.
                val pagerAdapter = DemoInfiniteAdapter(itemView.context, lstItemBanner, true)
                pagerAdapter.setAdapterListener(object : DemoInfiniteAdapter.AdapterListener {
                    override fun gotoTarget(bannerModel: BannerModel) {
                        // The target chooses the action: "url" and "webview" pass param[0] as the
                        // address, and "page" passes param[0] and param[1]. Any other target does
                        // nothing.
                        if (bannerModel.target.equals("url")) {
                            listenerBaner!!.openBrowser(bannerModel.param!!.get(0).value)
                        } else if (bannerModel.target.equals("page")) {
                            // page name and redeem id are both required
                            if (bannerModel.param!!.size < 2) return
                            listenerBaner!!.gotoPage(bannerModel.param!!.get(0).value, bannerModel.param!!.get(1).value)
                        } else if (bannerModel.target.equals("webview")) {
                            listenerBaner!!.openWebView(bannerModel.param!!.get(0).value)
                        }
                    }

                })

                // With one banner or none there is nothing to page through, so the arrows and the
                // indicator are hidden; with two or more, the arrow clicks are set up as well.
                if (lstItemBanner.size > 1) {
                    itemView.layoutBanner.llContainerIndicator!!.visibility = View.VISIBLE
                    itemView.layoutBanner.ivNext!!.visibility = View.VISIBLE
                    itemView.layoutBanner.ivPrevious!!.visibility = View.VISIBLE
                    bindEventBanner()
                } else {
                    itemView.layoutBanner.ivNext!!.visibility = View.GONE
                    itemView.layoutBanner.ivPrevious!!.visibility = View.GONE
                    itemView.layoutBanner.llContainerIndicator!!.visibility = View.GONE

                }
                if (viewPager == null) {
                    viewPager = itemView.layoutBanner.findViewById<View>(R.id.loopingPager) as LoopingViewPager
                }
                if (indicatorView == null) {
                    indicatorView = itemView.layoutBanner.findViewById<View>(R.id.indicator) as PageIndicatorView
                }

                // The adapter must be set before indicatorCount is read, because the count comes
                // from the pager's current adapter.
                viewPager!!.adapter = pagerAdapter
                indicatorView!!.count = viewPager!!.indicatorCount
                viewPager!!.setIndicatorPageChangeListener(object :
                    LoopingViewPager.IndicatorPageChangeListener {
                    override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {
                        indicatorView!!.setProgress(selectingPosition, progress)
                    }

                    override fun onIndicatorPageChange(newIndicatorPosition: Int) {
                        indicatorView!!.selection = newIndicatorPosition
                    }

                })

                // Only the first banner button is used; with an empty list the button frame is
                // hidden.
                if (lstItemBannerButton.size > 0) {
                    itemView.layoutBanner.ivFrameRegister!!.visibility = View.VISIBLE
                    itemView.layoutBanner.ivFrameRegister!!.loadImage(lstItemBannerButton.get(0).assetlarge)
                    itemView.layoutBanner.ivFrameRegister!!.SinglerClick {
                        // The first param's value chooses the action: "getfriend" needs a stored
                        // GetInfoModel, and without one the login dialog opens with action -1.
                        // "register" opens the register dialog with GO_TO_LOGIN, read from a new
                        // RedeemFragment instance; any other value does nothing.
                        var typeClick = lstItemBannerButton.get(0).param?.get(0)
                        if (typeClick!!.value.equals("getfriend")) {
                            //get friend
                            val model = Hawk.get<GetInfoModel>("GetInfoModel")
                            if (model == null) {
                                listenerBaner!!.showDialogLogin(-1, "")
                            } else {
                                if (listenerBaner != null) {
                                    listenerBaner!!.friendGetFriend()
                                }
                            }
                        } else {
                            if (lstItemBannerButton.get(0).param?.get(0)!!.value.equals("register")) {
                                if (listenerBaner != null) {
                                    listenerBaner!!.showDialogRegister(
                                        RedeemFragment().GO_TO_LOGIN,
                                        ""
                                    )
                                }
                            }
                        }

                    }
                } else {
                    itemView.layoutBanner.ivFrameRegister!!.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Errors are logged only, so a missing param or a failed lookup leaves the banner
                // half bound instead of crashing the list.
                BaseOnActivity.getInstance().Log("callApiBanner-->ex = " + e.toString())
            }
        }

        /**
         * Each arrow moves the pager by one page from its current item; the listeners are set
         * again on every bind with two or more banners.
         */
        private fun bindEventBanner() {
            itemView.layoutBanner.ivNext!!.setOnClickListener {
                viewPager!!.currentItem = viewPager!!.currentItem + 1
            }
            itemView.layoutBanner.ivPrevious!!.setOnClickListener {
                viewPager!!.currentItem = viewPager!!.currentItem - 1
            }
        }

        /**
         * Mirrors the banner part of ItemRedeemListener; onBindViewHolder supplies an
         * implementation that forwards each call unchanged.
         */
        interface BannerListener {
            fun openBrowser(url: String)
            fun openWebView(url: String)
            fun friendGetFriend()
            fun showDialogRegister(doAction: Int, dataModel: String)
            fun showDialogLogin(doAction: Int, dataModel: String)
            fun gotoPage(pageName: String, idRedeem: String)
        }
    }

    /**
     * Row for a single RedeemModel; it keeps its own flash-deal timer so that a rebind can cancel
     * the timer it started before.
     */
    class VHItem(itemsView: View) : RecyclerView.ViewHolder(itemsView) {
        /**
         * The timer this holder last started; it is cancelled before a new one starts.
         */
        var countDownTimer: CountDownTimer? = null

        /**
         * Lets the adapter record each started timer in countDownMap without the holder knowing
         * about the map.
         */
        interface CountDownTimerListener {
            fun onAddCountDownTimer(key: Int, countDownTimer: CountDownTimer)
        }

        @SuppressLint("SetTextI18n", "ResourceAsColor")
        fun bind(item: RedeemModel, isSoldOut: Boolean, listener: CountDownTimerListener) {
            try {
                itemView.ivItemRedeem!!.loadImage(item.itemUrl)
                itemView.tvPointSmall!!.setTextDecimal(item.itemPoint)
                itemView.tvNameProductSmall!!.text = item.itemName
                itemView.tvNameProduct!!.text = item.itemName
                itemView.tvDescProduct!!.text = item.itemDesc

                itemView.tvRemainProduct!!.visibility = View.VISIBLE
                val strRedeemproductAmount = itemView.resources.getString(R.string.redeem_amount_item)
                // The "xxx" placeholder in the string resource is replaced by the formatted
                // amount.
                val strAmountProduct = strRedeemproductAmount.replace("xxx", item.itemAmount.numberFormat())
                itemView.tvAmountProduct!!.removeSpan()
                itemView.tvAmountProduct!!.text = strAmountProduct
                itemView.tvAmountProduct!!.setTextColor(itemView.resources.getColor(R.color.color_black))

                // Sold out shows the sold-out text in red in place of the remaining count and
                // hides the amount.
                if (isSoldOut) {
                    itemView.tvAmountProduct!!.visibility = View.INVISIBLE
                    val strSoldOut = itemView.resources.getString(R.string.redeem_sold_out_item)
                    itemView.tvRemainProduct!!.text = strSoldOut
                    itemView.tvRemainProduct!!.setTextColor(itemView.resources.getColor(R.color.red))

                } else if (!isSoldOut) {
                    itemView.tvAmountProduct!!.visibility = View.VISIBLE
                    // The displayed remainder is itemAmount minus itemRemain; for example, an
                    // amount of 100 with itemRemain 30 shows 70.
                    val remain = item.itemAmount.toInt() - item.itemRemain.toInt()
                    itemView.tvRemainProduct!!.visibility = canShowRemainProduct(item)

                    val strRedeemproductRemain = itemView.resources.getString(R.string.redeem_remain_item)
                    // The placeholder index is taken before replacement, so the red span starts
                    // where "xxx" was and covers exactly the length of the formatted number that
                    // replaced it.
                    val indexof1 = strRedeemproductRemain.indexOf("xxx")
                    val strRemainProduct =
                        strRedeemproductRemain.replace("xxx", remain.toString().numberFormat())
                    itemView.tvRemainProduct!!.removeSpan()
                    itemView.tvRemainProduct!!.text = strRemainProduct
                    itemView.tvRemainProduct!!.setTextColor(itemView.resources.getColor(R.color.color_black))
                    itemView.tvRemainProduct!!.setTextColorBetweenString(
                        indexof1,
                        indexof1 + remain.toString().numberFormat().length,
                        itemView.resources.getColor(R.color.red),
                        strRemainProduct
                    )
                }

                // "red" maps to the orange drawable and orange text; any other value leaves
                // ivItemType and the name colour as this holder last had them.
                when (item.itemType) {
                    "red" -> {
                        itemView.ivItemType!!.loadImage(R.drawable.type_orange)
                        itemView.tvNameProductSmall!!.setTextColorTypeOrange()
                    }
                    "blue" -> {
                        itemView.ivItemType!!.loadImage(R.drawable.type_blue)
                        itemView.tvNameProductSmall!!.setTextColorTypeBlue()
                    }
                    "pink" -> {
                        itemView.ivItemType!!.loadImage(R.drawable.type_pink)
                        itemView.tvNameProductSmall!!.setTextColorTypePink()
                    }
                    "green" -> {
                        itemView.ivItemType!!.loadImage(R.drawable.type_green)
                        itemView.tvNameProductSmall!!.setTextColorTypeGreen()
                    }
                }
                if (item.isFlashDeal) {
                    itemView.ivBadgeFlashDeal.visibility = View.VISIBLE
                    // Milliseconds from now until validactivate, parsed as "yyyy-MM-dd HH:mm"; a
                    // value that does not parse throws and is caught below. For example, an
                    // activation two hours ahead gives 7,200,000.
                    val countDownTime =
                        SimpleDateFormat("yyyy-MM-dd HH:mm").parse(item.validactivate).time -
                                DateTimeHelper().getCurrentTime()
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                    }

                    // The deal is not active yet: the activation text replaces the stock labels
                    // and a timer runs until then. Otherwise the row looks like a normal item.
                    if (countDownTime > 0) {
                        itemView.tvRemainDateTime.setTextDateTimeActivateFlashDeal(item.validactivate)
                        itemView.tvAmountProduct.visibility = View.INVISIBLE
                        itemView.tvRemainDateTime.visibility = View.VISIBLE
                        itemView.tvRemainProduct.visibility = View.GONE
                        // Ticks once a second and counts down from the time left until activation.
                        countDownTimer = object : CountDownTimer(countDownTime, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // the remaining time is shown only in the last 24 hours
                                if ((millisUntilFinished / 1000).toInt() / 3600 < 24) {

                                    // For example, 90,000,000 ms left is 25 hours, so no update;
                                    // 86,399,000 ms is 23 hours, so the countdown text is shown.
                                    itemView.tvRemainDateTime.setTextDateTime(millisUntilFinished)
                                }
                            }

                            // At activation the row returns to the normal-item layout, using the
                            // isSoldOut value captured when the row was bound.
                            override fun onFinish() {
                                itemView.tvRemainProduct.visibility =
                                    canShowRemainProduct(item)

                                if (isSoldOut) {
                                    itemView.tvAmountProduct.visibility = View.INVISIBLE
                                } else {
                                    itemView.tvAmountProduct.visibility = View.VISIBLE
                                }
                                itemView.tvRemainDateTime.visibility = View.GONE
                            }
                        }.start()
                        itemView.tvRemainProduct.visibility = View.GONE
                        itemView.tvRemainDateTime.visibility = View.VISIBLE
                        // Registers the timer under this holder's view hash code, so
                        // cancelAllTimers can stop it later.
                        listener.onAddCountDownTimer(
                            itemView.tvRemainDateTime.hashCode(),
                            countDownTimer!!
                        )
                    } else {
                        itemView.tvRemainProduct.visibility = canShowRemainProduct(item)
                        itemView.tvRemainDateTime.visibility = View.GONE
                        if (isSoldOut) {
                            itemView.tvAmountProduct.visibility = View.INVISIBLE
                        } else {
                            itemView.tvAmountProduct.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // A timer left from a flash deal this holder showed before must not reach this row.
                    countDownTimer?.cancel()
                    itemView.ivBadgeFlashDeal!!.visibility = View.INVISIBLE
                    itemView.tvRemainProduct!!.visibility = canShowRemainProduct(item)
                    itemView.tvRemainDateTime!!.visibility = View.GONE
                    if (isSoldOut) {
                        itemView.tvAmountProduct!!.visibility = View.INVISIBLE
                    } else {
                        itemView.tvAmountProduct!!.visibility = View.VISIBLE
                    }
                }

            } catch (ex: Exception) {
                Log.e("LitsRedeemAdapter", "ex = " + ex.toString())
            }
        }

        /**
         * Visible only when itemAmount minus itemRemain is at most ApiHelper.remain_item; for
         * example, 100 - 95 = 5 with remain_item 10 gives VISIBLE, and 100 - 50 = 50 gives
         * INVISIBLE.
         */
        fun canShowRemainProduct(item: RedeemModel): Int {
            val qutity = item.itemAmount.toInt() - item.itemRemain.toInt()
            return if (qutity <= ApiHelper.remain_item) View.VISIBLE else View.INVISIBLE
        }
    }


    /**
     * Item rows read lstRedeemModel[position - 1] and get a click handler, plus a bottom margin if
     * they are the last row. The banner row is bound first and gets its listener afterwards, which
     * works because the banner reads the listener only at click time.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With an empty list getItemCount still returns 1: the banner row, which is still bound.
        if (lstRedeemModel == null) return
        if (lstRedeemModel!!.size == 0 && holder.getItemViewType() != ITEM_VIEW_BANNER) return
        val viewType: Int = holder.getItemViewType()
        var isSoldOut = false
        if (viewType == ITEM_VIEW_ITEM) {
            val item = holder as VHItem
            // Sold out means itemAmount minus itemRemain is 0 or less; this flag both shapes the
            // row and decides its click result.
            isSoldOut = isSoldOut(
                lstRedeemModel.get(position - 1).itemAmount.toInt(),
                lstRedeemModel.get(position - 1).itemRemain.toInt()
            )
            item.bind(lstRedeemModel.get(position - 1), isSoldOut,
                object : VHItem.CountDownTimerListener {
                    override fun onAddCountDownTimer(key: Int, countDownTimer: CountDownTimer) {
                        countDownMap.put(key, countDownTimer)
                    }
                })

            // The click captures position and isSoldOut as they were at bind time. The checks run
            // in this order: no stored GetInfoModel leads to onLogin, then sold out, then
            // is_limit_redeem, and then a point comparison decides between onRedeem and
            // onInsufficientPoint.
            item.itemView.SinglerClick {
                val model = Hawk.get<GetInfoModel>("GetInfoModel")
                if (model == null) {
                    itemRedeemListener.onLogin(lstRedeemModel.get(position - 1))
                } else {
                    //check soldout or not
                    if (isSoldOut) {
                        itemRedeemListener.onSoldOut(lstRedeemModel.get(position - 1))
                    } else {
                        if (lstRedeemModel.get(position - 1).is_limit_redeem) {
                            //check item limit
                            itemRedeemListener.onLimitRedeem(lstRedeemModel.get(position - 1))
                        } else {
                            //check point can redeem or not
                            if (canRedeem(
                                    lstRedeemModel.get(position - 1).itemPoint.toInt(),
                                    model.point.toInt()
                                )
                            ) {
                                itemRedeemListener.onRedeem(lstRedeemModel.get(position - 1))
                            } else {
                                itemRedeemListener.onInsufficientPoint(lstRedeemModel.get(position - 1))
                            }
                        }
                    }
                }
            }

            // Fresh params are built on every bind, so a recycled holder that was once the last
            // row loses the extra bottom margin when it is bound elsewhere.
            val params: Constraints.LayoutParams?

            params = Constraints.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // This is only the last list entry; for example, with 5 items, adapter position 5
            // (index 4) gets the bottom margin.
            if (position - 1 == lstRedeemModel!!.size - 1) {
                BaseOnActivity.getInstance().Log("position = " + (position - 1))
                if (itemHeight <= 0) {
                    itemHeight = 500
                }
                if (itemHeight > 0) {
                    params.bottomMargin = itemHeight
                } else {
                    params.bottomMargin = 500
                }
                item.itemView.layoutParams = params

            }
            item.itemView.layoutParams = params
        } else if (viewType == ITEM_VIEW_BANNER) {
            // bind() must run before setBannerListener only in the sense that clicks come later;
            // the listener is in place before any click can happen.
            val vhBanner = holder as VHBanner
            vhBanner.bind()
            vhBanner.setBannerListener(object : VHBanner.BannerListener {
                override fun gotoPage(pageName: String, idRedeem: String) {
                    itemRedeemListener.onGotoPage(pageName, idRedeem)
                }

                override fun openBrowser(url: String) {
                    itemRedeemListener.onOpenBrowser(url)
                }

                override fun openWebView(url: String) {
                    itemRedeemListener.onOpenWebView(url)
                }

                override fun friendGetFriend() {
                    itemRedeemListener.onClickFriendGetFriend()
                }

                override fun showDialogRegister(doAction: Int, dataModel: String) {
                    itemRedeemListener.onShowDialogRegister(doAction, dataModel)
                }

                override fun showDialogLogin(doAction: Int, dataModel: String) {
                    itemRedeemListener.onShowDialogLogin(doAction, dataModel)
                }

            })
        }
    }

    /**
     * Cancels every recorded timer but leaves the entries in the map, so getSizeTimer still counts
     * them afterwards.
     */
    fun cancelAllTimers() {
        if (countDownMap == null) {
            return
        }
        val size = countDownMap.size()
        for (i in 0 until size) {
            val timer = countDownMap.get(countDownMap.keyAt(i))
            if (timer != null) {
                timer.cancel()
            }
        }
    }

    /**
     * Only replaces the list reference; the caller must notify the adapter for the rows to
     * refresh.
     */
    fun setItem(lstItem: ArrayList<RedeemModel>) {
        lstRedeemModel = lstItem
    }

    /**
     * Counts the map entries, which means one per distinct holder view that has started a timer,
     * not the number of timers still running.
     */
    fun getSizeTimer(): Int {
        return countDownMap.size()
    }

    /**
     * Returns the live list, so changes made through it affect binding and clicks.
     */
    fun getItem(): ArrayList<RedeemModel> {
        return lstRedeemModel
    }

    /**
     * One extra row for the banner; for example, 4 items give 5 rows, and an empty list still
     * gives 1.
     */
    override fun getItemCount(): Int {
        if (lstRedeemModel == null) {
            return 0
        } else
            return lstRedeemModel.size + 1
    }

    /**
     * The banner holder takes the adapter's current banner lists, which must already be set. Any
     * unknown view type falls back to an item row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == this.ITEM_VIEW_BANNER) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_top, parent, false)
            holder = VHBanner(view, lstBannerModel, lstBannerButtonModel)
        } else if (viewType == this.ITEM_VIEW_ITEM) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_redeem, parent, false)
            holder = VHItem(view)
        } else {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_redeem, parent, false)
            holder = VHItem(view)
        }
        return holder
    }

    /**
     * True when the user's points cover the item's cost; for example, 250 points for a 250-point
     * item is true, and 249 is false.
     */
    private fun canRedeem(pointItem: Int, myPoint: Int): Boolean {
        val pointRemain = myPoint - pointItem
        if (pointRemain < 0) return false else return true
    }

    /**
     * For example, an amount of 10 with itemRemain 10 gives 0, which counts as sold out.
     */
    private fun isSoldOut(qutity: Int, itemRemain: Int): Boolean {
        return (qutity - itemRemain) <= 0
    }

    /**
     * Must be called before the banner row is created; holders that already exist keep the lists
     * they were given.
     */
    fun setBanner(
        listBannerModel: ArrayList<BannerModel>,
        lstBannerButtonModel: ArrayList<BannerButtonModel>
    ) {
        lstBannerModel = listBannerModel
        this.lstBannerButtonModel = lstBannerButtonModel
    }

    /**
     * Takes a list index, not an adapter position, and is true only while validactivate is still
     * in the future; it uses the same parse format as VHItem.bind.
     */
    private fun isCountDownFlashDeal(position: Int): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val countDownTime =
            sdf.parse(lstRedeemModel.get(position).validactivate).time - DateTimeHelper()
                .getCurrentTime()

        if (countDownTime > 0) {
            return true
        } else {
            return false
        }
    }
}
