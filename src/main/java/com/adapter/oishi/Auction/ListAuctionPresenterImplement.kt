/*
 * Loads the auction list through APIAuction and merges live Firebase snapshot data into that list,
 * then passes the updated list to the list view. The API response either refreshes the whole list
 * or opens a consent dialog for one item, depending on the request's "itemid". Two snapshot
 * handlers share the same steps. Each matches children by key against AuctionModel.itemId, sets
 * the status, attaches a freshly built AuctionLatesBidding, and then calls onUpdateStatusAuction.
 */
package com.adapter.oishi.Auction

import adapter.com.extention.isExtraTime

import android.app.Activity

import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.CallAPI.APIAuction
import com.adapter.oishi.Model.AuctionLatesBidding
import com.adapter.oishi.Model.AuctionModel
import com.google.firebase.database.DataSnapshot

import java.util.ArrayList

import org.json.JSONException

class ListAuctionPresenterImplement(val activity: Activity, val listAuctionView: IListAuction.ListAuctionView?) : IListAuction.ListAuctionPresenter {
    @Throws(JSONException::class)
    override fun callApiAuction(param: ApiManager.ApiMangerParams) {
        if (activity == null) {
            BaseOnActivity.getInstance().Log("########## ListAuctionPresenterImplement-->activity==null ############")
            return
        }
        if (param.url.isNullOrEmpty()) {
            BaseOnActivity.getInstance().Log("########## ListAuctionPresenterImplement-->param.url ############")
            return
        }

        // The anonymous object is both an APIAuction and its ResponseApi callback. It is passed as
        // the callback to the separate APIAuction created at the end of this method.
        val callApiAuction = object : APIAuction(), APIAuction.ResponseApi {
            override fun onPrepare() {
                BaseOnActivity.getInstance().Log("onPrepare()")
            }

            override fun onSuccess(arlstAuction: ArrayList<AuctionModel>?) {
                BaseOnActivity.getInstance().Log("onSuccess()")
                if (arlstAuction == null) return

                try{
                    if (listAuctionView == null) {
                        BaseOnActivity.getInstance().Log("auctionView == null")
                    } else if (arlstAuction.size <= 0) {
                        BaseOnActivity.getInstance().Log("arlstAuction.size <= 0")
                        listAuctionView.refreshAuction(arlstAuction)
                    } else {
                        // When the request has "itemid", an empty id refreshes the whole list, and
                        // a non-empty id opens the consent dialog for the first returned auction
                        // only. When the request has no "itemid" key, the view gets no call.
                        if (param.jRequest.has("itemid")) {
                            val currentAuctionId = param.jRequest.getString("itemid")
                            if(currentAuctionId.isEmpty()){
                                listAuctionView.refreshAuction(arlstAuction)
                            }else{
                                listAuctionView.showDialogConsentAuction(arlstAuction[0])
                            }
                        }
                    }
                }catch(e:Exception){BaseOnActivity.getInstance().Log("ex = ${e.toString()}")}
            }

            override fun onInvalidToken() {
                BaseOnActivity.getInstance().Log("onInvalidToken()")
            }
        }
        APIAuction(activity, param, callApiAuction)
    }

    override fun goToAuctionActivity(auctionModel: AuctionModel) {
        listAuctionView!!.onStartAuctionActivity(auctionModel)
    }

    /**
     * Maps the raw status text to the enum. For example, "WAITING" becomes STATUS_WAITING, while
     * any other text, including "null" from a missing child, becomes STATUS_AUCTION_END.
     */
    private fun getStatus(status: String): AuctionModel.StatusAuction {
        return when (status) {
            "WAITING" -> AuctionModel.StatusAuction.STATUS_WAITING
            "ONPROGRESS" ->  AuctionModel.StatusAuction.STATUS_ON_PROGRESS
            else -> AuctionModel.StatusAuction.STATUS_AUCTION_END
        }
    }

    /**
     * Handles a snapshot whose children are auctions keyed by item id. The view is notified once
     * after all children are merged, or straight away with the list unchanged when the snapshot
     * has no children.
     */
    override fun onMergeAuctionItemAndStatus(lstAuctionModel: ArrayList<AuctionModel>?, snapshot: DataSnapshot)  {
        if (snapshot.hasChildren()) {
            for (itemList in snapshot.children) {
                // The list is asserted non-null only when children exist. getAuction returns the
                // list's own instance, so writing it back at index i keeps the same object in
                // place.
                val auctionModel=getAuction(lstAuctionModel!!, itemList.key!!)
                if (auctionModel != null) {
                    for (i in 0 until lstAuctionModel.size) {
                        if (lstAuctionModel[i].itemId == auctionModel.itemId) {
                            auctionModel.status = getStatus(itemList.child("status").value.toString())
                            lstAuctionModel[i] = auctionModel
                            //setup AuctionLatesBidding
                            val bidding = AuctionLatesBidding()
                            bidding.auctionid = itemList.key.toString()
                            bidding.status = itemList.child("status").value.toString()
                            // isExtraTime is derived from the current model and the raw
                            // "auctionfinish" text before auctionfinish itself is stored on the
                            // bidding.
                            bidding.isExtraTime = bidding.isExtraTime.isExtraTime(lstAuctionModel[i], itemList.child("auctionfinish").value.toString())
                            bidding.auctionfinish = itemList.child("auctionfinish").value.toString()
                            bidding.lastupdate = itemList.child("lastupdate").value.toString()
                            // A missing or non-numeric "point" child gives text such as "null",
                            // which makes toInt throw a NumberFormatException that this method
                            // does not catch.
                            bidding.point = itemList.child("point").value.toString().toInt()
                            bidding.mobile = itemList.child("mobile").value.toString()
                            bidding.profileid = itemList.child("profileid").value.toString()
                            lstAuctionModel[i].auctionLatesBidding = bidding
                        }
                    }
                }
            }
            listAuctionView!!.onUpdateStatusAuction(lstAuctionModel)
        } else {
            listAuctionView!!.onUpdateStatusAuction(lstAuctionModel)
        }
    }

    /**
     * Handles a snapshot for a single auction, whose own key is the item id. Unlike the merge
     * handler, this calls the view inside the loop once for each matching entry.
     */
    override fun onGetDataChangeItemFromFirebaseAuction(lstAuctionModel: ArrayList<AuctionModel>?, snapshot: DataSnapshot) {
        if (snapshot.hasChildren()) {
            for (i in 0 until lstAuctionModel!!.size) {
                if (lstAuctionModel[i].itemId == snapshot.key.toString()) {
                    lstAuctionModel[i].status = getStatus(snapshot.child("status").value.toString())
                    //setup AuctionLatesBidding
                    val bidding = AuctionLatesBidding()
                    bidding.auctionid = snapshot.key.toString()
                    bidding.status = snapshot.child("status").value.toString()
                    bidding.isExtraTime = bidding.isExtraTime.isExtraTime(lstAuctionModel[i], snapshot.child("auctionfinish").value.toString())
                    bidding.auctionfinish = snapshot.child("auctionfinish").value.toString()
                    bidding.lastupdate = snapshot.child("lastupdate").value.toString()
                    bidding.point = snapshot.child("point").value.toString().toInt()
                    bidding.mobile = snapshot.child("mobile").value.toString()
                    bidding.profileid = snapshot.child("profileid").value.toString()
                    lstAuctionModel[i].auctionLatesBidding = bidding
                    listAuctionView!!.onUpdateStatusAuction(lstAuctionModel)
                }
            }
        } else {
            listAuctionView!!.onUpdateStatusAuction(lstAuctionModel)
        }
    }

    /**
     * Linear scan that returns the first model whose itemId equals the key, or null if none match.
     */
    private fun getAuction(lstAuctionModel: ArrayList<AuctionModel>, itemId: String): AuctionModel? {
        for (i in 0 until lstAuctionModel.size) {
            if (lstAuctionModel.get(i).itemId == itemId) {
                return lstAuctionModel.get(i)
            }
        }
        return null
    }


}
