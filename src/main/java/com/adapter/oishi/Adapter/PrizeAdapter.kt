/*
 * Feeds a RecyclerView one scrolling list: a logo row at adapter position 0, then a block of
 * auction rows and a block of prize rows. ApiHelper.isAuctionFirst decides which block comes
 * first. getItemCount and getItemViewType split adapter positions into these three blocks, and
 * onBindViewHolder undoes the same split to turn a position back into an index in lstAuctionModel
 * or lstPrizeModel, so all three must be changed together. VHLogo and VHPrize only draw, while
 * VHAuction asks an AuctionAdapterPresenterImplement for the auction's state and redraws through
 * the callbacks it receives. Taps go to the onClickListener, routed by whether Hawk holds a
 * GetInfoModel.
 */
package com.adapter.oishi.Adapter

import adapter.com.extention.SinglerClick
import adapter.com.extention.loadImage
import adapter.com.extention.setTextDateTimeActivateAuction
import adapter.com.extention.setTextDateTimeFinishAuction
import adapter.com.extention.setTextDecimal

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Constraints
import androidx.recyclerview.widget.RecyclerView

import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.Auction.AuctionAdapterPresenterImplement
import com.adapter.oishi.Auction.IAuctionAdapter
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Model.AuctionModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.PrizeModel
import com.adapter.oishi.R
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R as ActivityR

/**
 * The prize list is fixed at construction; the auction list arrives later through setAuctionModel
 * and is null until then, in which case the list holds only the logo and the prizes.
 */
class PrizeAdapter(val context: Context, val lstPrizeModel : ArrayList<PrizeModel>, val listener : onClickListener ) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type values are prize 0, auction 1 and logo 3; they only need to be distinct, since
     * onCreateViewHolder and onBindViewHolder compare against these fields.
     */
    val ITEM_VIEW_PRIZE = 0
    val ITEM_VIEW_AUCTION = ITEM_VIEW_PRIZE+1
    val ITEM_VIEW_LOGO = ITEM_VIEW_AUCTION+2
    /**
     * Rows taken by the logo at the top; every position-to-index mapping subtracts it.
     */
    private val ITEM_COUNT_LOGO = 1



    /**
     * Null means no auction rows; getItemCount and getItemViewType both treat null as an empty
     * block.
     */
    var lstAuctionModel : ArrayList<AuctionModel>? = null
    /**
     * Starts true, so prize rows show the placeholder and ignore taps until isMockUpData(false) is
     * called.
     */
    var isMockUpData = true
    /**
     * Bottom margin in pixels for the final row of the list; the bind code replaces 0 or less with
     * 500 and stores it here.
     */
    private var itemHeight:Int =0

    /**
     * Takes effect only when the final row is next bound; a row already on screen keeps its old
     * margin.
     */
    fun setHeightTabMenu(height :Int){
        itemHeight = height
    }
    /**
     * Row tap callbacks; the onLogin overloads are called instead of the item callbacks when Hawk
     * holds no GetInfoModel.
     */
    interface onClickListener{
        fun onItemClick(prizeModel:PrizeModel)
        fun onItemClickAuction(auctionModel:AuctionModel)

        fun onLogin(prizeModel: PrizeModel)

        fun onLogin(auctionModel: AuctionModel)
    }

    /**
     * Maps the adapter position to a list index, binds the matching holder, wires its tap and sets
     * its margins. Any exception on this path, such as an index outside a list, is caught and only
     * logged, so the row keeps whatever the recycled view showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, positionOri: Int) {

        var position = positionOri
        try {

            when (holder.getItemViewType()) {
                ITEM_VIEW_PRIZE -> {
                    val prize = holder as VHPrize
                    if (ApiHelper.isAuctionFirst) {
                        // Auction-first layout: prizes follow the logo and all auctions. With 3
                        // auctions, adapter position 4 gives prize index 4 - (3 + 1) = 0, the
                        // first prize, which gets the header badge.
                        position = position - ((lstAuctionModel?.size ?: 0) + ITEM_COUNT_LOGO)
                        var prizeModel = lstPrizeModel.get(position)
                        prize.bind(prizeModel, isMockUpData, (position == 0))

                    } else {
                        // Prize-first layout: prizes start right after the logo, so adapter
                        // position 1 is prize index 0.
                        position = position - ITEM_COUNT_LOGO

                        var prizeModel = lstPrizeModel.get(position)
                        prize.bind(prizeModel, isMockUpData, (position == 0))
                    }



                    // The lambda reads position after it was turned into a list index above, so a
                    // tap reaches the same prize that was bound.
                    prize.itemView.SinglerClick {

                        // Placeholder rows do nothing when tapped; with real data, a missing
                        // GetInfoModel in Hawk sends the tap to onLogin instead of onItemClick.
                        if (!isMockUpData) {
                            var mGetInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
                            if (mGetInfoModel == null) {
                                listener.onLogin(lstPrizeModel.get(position))
                            } else {
                                listener.onItemClick(lstPrizeModel.get(position))


                            }//else
                        }
                    }

                    // Item margins
                    if (ApiHelper.isAuctionFirst) {
                        // With no height set, 500 px is stored in the shared field, so the auction
                        // branch and later binds also see 500.
                        if (itemHeight <= 0) {
                            itemHeight = 500
                        }
                        // Fresh LayoutParams on every bind mean a recycled view drops any margin
                        // from the position it showed before.
                        var lp = Constraints.LayoutParams(
                            Constraints.LayoutParams.MATCH_PARENT,
                            Constraints.LayoutParams.WRAP_CONTENT
                        )

                        // Prizes are the final block here, so only the last prize gets the bottom
                        // margin; with 5 prizes, index 4 gets it.
                        if (position == lstPrizeModel!!.size - 1) {
                            if (itemHeight > 0) {
                                lp.bottomMargin = itemHeight

                            } else {
                                lp.bottomMargin = 500
                            }
                            holder.itemView.layoutParams = lp

                        }

                        holder.itemView.layoutParams = lp


                    } else {
                        var lp = Constraints.LayoutParams(
                            Constraints.LayoutParams.MATCH_PARENT,
                            Constraints.LayoutParams.WRAP_CONTENT
                        )

                        // In prize-first layout, the first prize is pushed down by 200 dp from
                        // dpToPx.
                        if (position == 0) {
                            var lpPrize = Constraints.LayoutParams(
                                Constraints.LayoutParams.MATCH_PARENT,
                                Constraints.LayoutParams.WRAP_CONTENT
                            )

                            lpPrize.topMargin = dpToPx()
                            lp = lpPrize
                        }


                        holder.itemView.layoutParams = lp
                    }


                }

                ITEM_VIEW_AUCTION -> {
                    val auction = holder as VHAuction
                    if (ApiHelper.isAuctionFirst) {
                        // Auction-first: the auction index is the position minus the logo row, so
                        // adapter position 1 is auction index 0.
                        position = position - (ITEM_COUNT_LOGO)

                        var auctionModel = lstAuctionModel!!.get(position)
                        auction.bind(auctionModel, (position == 0))
                    } else {
                        // Prize-first: auctions follow the logo and all prizes; with 5 prizes,
                        // adapter position 6 gives auction index 6 - (5 + 1) = 0.
                        position = position - ((lstPrizeModel!!.size + ITEM_COUNT_LOGO))


                        var auctionModel = lstAuctionModel!!.get(position)
                        auction.bind(auctionModel, (position == 0))
                    }

                    // Auction taps are not gated by isMockUpData. After the login check, a tap
                    // reaches onItemClickAuction only when the auction has an auctionLatesBidding
                    // and its status is not STATUS_WAITING; in the other cases it is only logged.
                    auction.itemView.SinglerClick {
                        var mGetInfoModel = Hawk.get<GetInfoModel>("GetInfoModel")
                        if (mGetInfoModel == null) {
                            listener.onLogin(lstAuctionModel!!.get(position))
                        } else {
                            if (lstAuctionModel!!.get(position).auctionLatesBidding == null) {
                                BaseOnActivity.getInstance().Log("--auctionItemListModel == null--")
                            } else {
                                if (lstAuctionModel!!.get(position).status == AuctionModel.StatusAuction.STATUS_WAITING) {
                                    BaseOnActivity.getInstance()
                                        .Log("status = " + lstAuctionModel!!.get(position).status)
                                } else {
                                    listener.onItemClickAuction(lstAuctionModel!!.get(position))
                                }
                            }
                        }


                    }


                    // Item margins
                    if (!ApiHelper.isAuctionFirst) {
                        // Here the 500 px default for itemHeight is stored only when the first
                        // auction is bound; if itemHeight is still 0 at that point, the last
                        // auction gets no bottom margin.
                        if (position == 0) {
                            if (itemHeight <= 0) {
                                itemHeight = 500
                            }
                        }
                        var lp = Constraints.LayoutParams(
                            Constraints.LayoutParams.MATCH_PARENT,
                            Constraints.LayoutParams.WRAP_CONTENT
                        )

                        // Auctions are the final block in prize-first layout, so the last auction
                        // carries the bottom margin.
                        if (position == lstAuctionModel!!.size - 1) {
                            lp.bottomMargin = itemHeight
                            holder.itemView.layoutParams = lp

                        }

                        holder.itemView.layoutParams = lp

                    } else {
                        var lp = Constraints.LayoutParams(
                            Constraints.LayoutParams.MATCH_PARENT,
                            Constraints.LayoutParams.WRAP_CONTENT
                        )


                        // Auction-first: the first auction gets the 200 dp top margin, matching
                        // the first prize in the other layout.
                        if (position == 0) {
                            var lpAuction = Constraints.LayoutParams(
                                Constraints.LayoutParams.MATCH_PARENT,
                                Constraints.LayoutParams.WRAP_CONTENT
                            )

                            lpAuction.topMargin = dpToPx()

                            lp = lpAuction
                        }


                        holder.itemView.layoutParams = lp
                    }



                }

                ITEM_VIEW_LOGO -> {
                    val logo = holder as VHLogo
                    logo.bind()
                }


            }
        }catch (ex : Exception){
            // Catches cast, index and null-assertion failures from the branches above.
            BaseOnActivity.getInstance().Log("ex = " + ex)
        }


    }

    /**
     * Converts a fixed 200 dp to pixels with the system display density; at density 2.0 this gives
     * 400 px, truncated toward zero.
     */
    private fun dpToPx(): Int {
        return (200 * Resources.getSystem().displayMetrics.density).toInt()
    }
    /**
     * Switches prize rows between placeholder and real data. Nothing here notifies the adapter, so
     * rows already bound change only when RecyclerView rebinds them.
     */
    fun isMockUpData(isMockData : Boolean){
        isMockUpData = isMockData
    }


    /**
     * Stores the caller's list and sends no change notification; the caller must tell the
     * RecyclerView that the data changed.
     */
    fun setAuctionModel(lstAuctionModel : ArrayList<AuctionModel>){
        this.lstAuctionModel = lstAuctionModel
    }

    /**
     * Counts the logo row plus the sizes of the lists that are present. Example: 3 auctions and 5
     * prizes give 3 + 5 + 1 = 9 rows; with no auction list, 5 prizes give 6.
     */
    override fun getItemCount(): Int {

        var count = 0

        if(lstPrizeModel == null && lstAuctionModel == null){
            return ITEM_COUNT_LOGO
        }else {

            if (ApiHelper.isAuctionFirst) {
                if (lstAuctionModel == null) {
                    count = lstPrizeModel!!.size + ITEM_COUNT_LOGO
                } else {
                    if (lstPrizeModel == null) {
                        count = lstAuctionModel!!.size + ITEM_COUNT_LOGO
                    } else {
                        count = lstAuctionModel!!.size + lstPrizeModel!!.size + ITEM_COUNT_LOGO
                    }
                }

            } else {
                if (lstPrizeModel == null) {
                    count = lstAuctionModel!!.size + ITEM_COUNT_LOGO
                } else {
                    if (lstAuctionModel == null) {
                        count = lstPrizeModel!!.size + ITEM_COUNT_LOGO
                    } else {
                        count = lstAuctionModel!!.size + lstPrizeModel!!.size + ITEM_COUNT_LOGO
                    }
                }
            }
        }
        return count
    }

    /**
     * Inflates one layout per view type; the final branch pairs the prize layout with VHAuction
     * for any other value, and getItemViewType here returns only the three known types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder
        if(viewType == ITEM_VIEW_PRIZE) {
            var itemView: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_prize, parent, false)
            viewHolder = VHPrize(itemView)
        }else if(viewType == ITEM_VIEW_AUCTION) {
            var itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_auction, parent, false)
            viewHolder = VHAuction(itemView)
        }else if(viewType ==ITEM_VIEW_LOGO) {
            var itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_logo, parent, false)
            viewHolder = VHLogo(itemView)
        }else{
            var itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_prize,parent,false)
            viewHolder = VHAuction(itemView)
        }
        return viewHolder
    }

    /**
     * Position 0 is the logo. Positions 1 through the first block's size belong to the first
     * block, and the rest to the second. With auctions first and 3 auctions, positions 1–3 are
     * auctions and 4 onward are prizes; with prizes first and 5 prizes, positions 1–5 are prizes
     * and 6 onward are auctions.
     */
    override fun getItemViewType(position: Int): Int {

        super.getItemViewType(position)
        var viewType = 0
        if(position == 0){
            viewType= ITEM_VIEW_LOGO
        }else {

            if (ApiHelper.isAuctionFirst) {
                // With no auction list, every row after the logo is a prize.
                if(lstAuctionModel == null){
                  viewType=ITEM_VIEW_PRIZE
                }else {
                    if ((position >= 1 && (position <= lstAuctionModel!!.size))) {
                        viewType = ITEM_VIEW_AUCTION
                    } else {
                        viewType = ITEM_VIEW_PRIZE
                    }
                }
            } else {
                if(lstPrizeModel == null){
                    viewType = ITEM_VIEW_PRIZE

                }else{
                    if ((position >= 1 && (position <= lstPrizeModel!!.size))) {
                        viewType = ITEM_VIEW_PRIZE
                    } else {
                        viewType = ITEM_VIEW_AUCTION
                    }
                }

            }
        }


        return viewType
    }

    /**
     * Draws the logo row, using the day artwork when ApiHelper.mode equals "day" and the night
     * artwork for any other value.
     */
    class VHLogo (itemsView: View): RecyclerView.ViewHolder(itemsView){
        fun bind(){

            if(ApiHelper.mode == "day") {
                itemView.findViewById<ImageView>(ActivityR.id.ivLogoPrize).setImageDrawable(BaseOnActivity.getInstance().getDrawableWrapper(itemView.context,R.drawable.logo_oishi_redeem))
            }else{
                itemView.findViewById<ImageView>(ActivityR.id.ivLogoPrize).setImageDrawable(BaseOnActivity.getInstance().getDrawableWrapper(itemView.context,R.drawable.logo_oishi_redeem_night_mode))
            }
        }
    }
    /**
     * Draws one prize row; onBindViewHolder passes isHeader true only for prize index 0.
     */
    class VHPrize (itemsView: View): RecyclerView.ViewHolder(itemsView){
        fun bind(item : PrizeModel ,isMockData:Boolean , isHeader:Boolean) {
           try {
               // Placeholder mode hides the detail block and the prize image and shows only the
               // placeholder in ivPrizeType. The itemType switch below can still replace that
               // placeholder.
               if (isMockData) {
                   itemView.findViewById<LinearLayout>(ActivityR.id.llDetailPrize).visibility = View.GONE
                   itemView.findViewById<ImageView>(ActivityR.id.ivPrize).visibility = View.GONE
                   itemView.findViewById<ImageView>(ActivityR.id.ivPrizeType).loadImage(R.drawable.mock_prizes)
               } else {
                   itemView.findViewById<LinearLayout>(ActivityR.id.llDetailPrize).visibility = View.VISIBLE
                   itemView.findViewById<ImageView>(ActivityR.id.ivPrize).visibility = View.VISIBLE
                   itemView.findViewById<ImageView>(ActivityR.id.ivPrize).loadImage(item.url)
                   itemView.findViewById<TextView>(ActivityR.id.tvPointPrize).setTextDecimal(item.point)
                   itemView.findViewById<TextView>(ActivityR.id.tvDescProduct).setText(item.prizeDesc)
                   itemView.findViewById<TextView>(ActivityR.id.tvNameCampaign).setText(item.prizeName)


               }//else

               // Day/night badge
               if(ApiHelper.mode == "day") {
                   itemView.findViewById<ImageView>(ActivityR.id.ivBadgePageNamePrize).setImageDrawable(
                       BaseOnActivity.getInstance().getDrawableWrapper(
                           itemView.context,
                           R.drawable.page_name_prize_day
                       )
                   )
               }else{
                   itemView.findViewById<ImageView>(ActivityR.id.ivBadgePageNamePrize).setImageDrawable(
                       BaseOnActivity.getInstance().getDrawableWrapper(
                           itemView.context,
                           R.drawable.page_name_prize_night
                       )
                   )
               }

               // Only the first prize shows the page badge; every other row hides it, so a
               // recycled header view does not carry it over.
               if (isHeader) {
                   itemView.findViewById<ImageView>(ActivityR.id.ivBadgePageNamePrize).visibility = View.VISIBLE
               } else {
                   itemView.findViewById<ImageView>(ActivityR.id.ivBadgePageNamePrize).visibility = View.GONE
               }



              }catch (ex : Exception){
                   Log.e("PrizeAdapter", "ex = " + ex)
               }


            // Runs outside the try above, so it still happens after a failure there. The frame is
            // set invisible on each bind, and the branches below change only its image, not its
            // visibility.
            itemView.findViewById<ImageView>(ActivityR.id.ivTypeFramePrize).visibility = View.INVISIBLE

            // An itemType other than these four leaves ivPrizeType and the frame with the image
            // they already had, either the placeholder from above or one from a recycled row.
            when (item.itemType) {
                "red" -> {

                    itemView.findViewById<ImageView>(ActivityR.id.ivPrizeType).loadImage(R.drawable.prize_type_red)
                    itemView.findViewById<ImageView>(ActivityR.id.ivTypeFramePrize).loadImage(R.drawable.prize_frame_point_type_red)
                }
                "blue" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivPrizeType).loadImage(R.drawable.prize_type_blue)
                    itemView.findViewById<ImageView>(ActivityR.id.ivTypeFramePrize).loadImage(R.drawable.prize_frame_point_type_blue)
                }
                "pink" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivPrizeType).loadImage(R.drawable.prize_type_pink)
                    itemView.findViewById<ImageView>(ActivityR.id.ivTypeFramePrize).loadImage(R.drawable.prize_frame_point_type_red)                 }
                "green" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivPrizeType).loadImage(R.drawable.prize_type_green)
                    itemView.findViewById<ImageView>(ActivityR.id.ivTypeFramePrize).loadImage(R.drawable.prize_frame_point_type_green)
                }
            }


        }
    }

    /**
     * Draws one auction row. bind first resets the row to a neutral waiting look, then hands the
     * model to a presenter, whose callback redraws the date, the winner label and the status
     * button for the auction's state.
     */
    class VHAuction (itemsView: View): RecyclerView.ViewHolder(itemsView){

        /**
         * A new presenter replaces the old one on each bind; only the latest is kept.
         */
        private var auctionAdapterPresenter: IAuctionAdapter.AuctionAdapterPresenter? = null

        fun bind(item : AuctionModel, isHeader: Boolean) {
            try {
                //Item image
                itemView.findViewById<ImageView>(ActivityR.id.ivAuction).loadImage(item.itemUrl)
                itemView.findViewById<ImageView>(ActivityR.id.ivAuction).visibility = View.VISIBLE
                //Item ID
                itemView.findViewById<TextView>(ActivityR.id.tvItemId).setText(item.itemId)
                //DateTime
                itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                //Winner label
                itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                // Resets the state-dependent views because holders are recycled; the presenter
                // callbacks below start from this waiting look.
                itemView.findViewById<LinearLayout>(ActivityR.id.llContainerStatusOnProgress).visibility = View.GONE
                itemView.findViewById<LinearLayout>(ActivityR.id.llContainerStatusAuctionFinish).visibility = View.GONE
                itemView.findViewById<LinearLayout>(ActivityR.id.llContainerStatus).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).clearAnimation()
                itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).setImageResource(R.drawable.btn_waiting_auction)

                 // The badge marks the first auction row; onBindViewHolder passes true only for
                 // auction index 0.
                 if (isHeader) {
                    itemView.findViewById<ImageView>(ActivityR.id.ivBadgeItemAuction).visibility = View.VISIBLE
               } else {
                   itemView.findViewById<ImageView>(ActivityR.id.ivBadgeItemAuction).visibility = View.GONE
               }

                // Day/night badge
                if(ApiHelper.mode == "day") {
                    itemView.findViewById<ImageView>(ActivityR.id.ivBadgeItemAuction).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.page_name_auction_day
                        )
                    )
                }else{
                    itemView.findViewById<ImageView>(ActivityR.id.ivBadgeItemAuction).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.page_name_auction_night)
                    )
                }

                //Name product
                itemView.findViewById<TextView>(ActivityR.id.tvNameAuction).setText(item.itemName)

                //Minimum bid
                itemView.findViewById<TextView>(ActivityR.id.tvMinimumPointBid).setTextDecimal(item.itemPoint)
            }catch (ex : Exception){
                Log.e("PrizeAdapter","VHAuction->ex = " + ex)
            }
           //ivAuctionType
            when (item.itemType) {
                "red" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivAuctionType).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.auction_red))
                }
                "blue" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivAuctionType).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.auction_blue), )
                }
                "pink" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivAuctionType).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.auction_pink))
                }
                "green" -> {
                    itemView.findViewById<ImageView>(ActivityR.id.ivAuctionType).setImageDrawable(
                        BaseOnActivity.getInstance().getDrawableWrapper(
                            itemView.context,
                            R.drawable.auction_green))
                }
            }//when

            // The presenter gets this view's context and an anonymous view, and checkStatus(item)
            // then calls back one of the methods below. Most callbacks first hide the date and the
            // winner label and then show what their state needs, so the later visibility wins.
            try {
                auctionAdapterPresenter = AuctionAdapterPresenterImplement(itemView.context, object : IAuctionAdapter.AuctionAdapterView{
                    // Shows the activation time from the bound item's validactivate; the status
                    // button keeps the waiting image from the reset.
                    override fun validBegin(auctionModel: AuctionModel) {
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setTextDateTimeActivateAuction(item.validactivate)
                    }

                    // Same as validBegin, and also sets the waiting button image again.
                    override fun waiting(auctionModel: AuctionModel) {
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setTextDateTimeActivateAuction(item.validactivate)
                        itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).setImageDrawable(
                            BaseOnActivity.getInstance().getDrawableWrapper(
                                itemView.context,
                                R.drawable.btn_waiting_auction))
                    }

                    // In extra time, the finish time is hidden and its text cleared; otherwise the
                    // finish time from auctionLatesBidding is shown. The status button switches to
                    // the live image with a fade animation, which the next bind stops through
                    // clearAnimation.
                    override fun onProgress(auctionModel: AuctionModel) {
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                        if(auctionModel.auctionLatesBidding.isExtraTime) {
                            itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                            itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setText("")
                        }else{
                            itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setTextDateTimeFinishAuction(auctionModel.auctionLatesBidding.auctionfinish,false)
                        }
                        itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).setImageDrawable(
                            BaseOnActivity.getInstance().getDrawableWrapper(
                                itemView.context,
                                R.drawable.btn_auction))
                        itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).startAnimation(
                            AnimationUtils.loadAnimation(
                                itemView.context,
                                R.anim.animation_fade
                            ))
                    }

                    // Leaves the row as the reset above drew it.
                    override fun validEnd(auctionModel: AuctionModel) {

                    }

                    // Shows the winner label and the closed button; the date text is filled from
                    // validactivate while its view stays hidden.
                    override fun auctionEnd(auctionModel: AuctionModel) {
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setTextDateTimeActivateAuction(item.validactivate)
                        itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).setImageDrawable(
                            BaseOnActivity.getInstance().getDrawableWrapper(
                                itemView.context,
                                R.drawable.btn_close_auction))
                    }

                    // Draws the row the same way as auctionEnd.
                    override fun auctionFinish(auctionModel: AuctionModel) {
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).visibility = View.GONE
                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.GONE

                        itemView.findViewById<ImageView>(ActivityR.id.ivTxtWinnerAuction).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(ActivityR.id.tvAuctionDateTime).setTextDateTimeActivateAuction(item.validactivate)
                        itemView.findViewById<ImageView>(ActivityR.id.ivStatusAuction).setImageDrawable(
                            BaseOnActivity.getInstance().getDrawableWrapper(
                                itemView.context,
                                R.drawable.btn_close_auction))
                    }

                })
                // Failures while building the presenter or checking status are caught and logged,
                // so the row keeps the reset look.
                auctionAdapterPresenter!!.checkStatus(item)
            }catch (ex : Exception){

                BaseOnActivity.getInstance().Log("ex = "+ ex.toString())

            }



        }
    }

}
