package com.adapter.oishi.Auction

import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Model.AuctionModel
import com.google.firebase.database.DataSnapshot

import org.json.JSONException

/**
 * Contract of the auction list: loading it from the server, merging the live status from the
 * realtime database, and opening one auction after its consent.
 */
interface IListAuction {

    interface ListAuctionView {
        /** The whole list as the server gave it (before the live status is merged in). */
        fun refreshAuction(arlstAuction: ArrayList<AuctionModel>)
        /** One auction looked up by its item id, to be accepted before it opens. */
        fun showDialogConsentAuction(auctionModel: AuctionModel)
        fun onStartAuctionActivity(auctionModel: AuctionModel)
        /** The list with its status and latest bid taken from the realtime database. */
        fun onUpdateStatusAuction(lstAuctionModel: ArrayList<AuctionModel>?)
    }

    interface ListAuctionPresenter {
        @Throws(JSONException::class)
        fun callApiAuction(param: ApiManager.ApiMangerParams)
        fun goToAuctionActivity(auctionModel: AuctionModel)
        fun onMergeAuctionItemAndStatus(lstAuctionModel: ArrayList<AuctionModel>?, snapshot: DataSnapshot)
        fun onGetDataChangeItemFromFirebaseAuction(lstAuctionModel: ArrayList<AuctionModel>?, snapshot: DataSnapshot)
    }
}
