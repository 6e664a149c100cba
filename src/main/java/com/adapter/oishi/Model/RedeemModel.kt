package com.adapter.oishi.Model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills itemId from "itemId", "itemgroup" or "itemid"; unannotated properties use their own
 * names as keys. is_limit_redeem is computed once, when the constructor runs without it, and does
 * not follow later changes to the counts. For example, maxredeem 3 with userredeemcount 3 gives
 * true, and the defaults 0 and 0 also give true. Point, quantity and remaining counts stay as
 * strings. itemUrl holds the thumbnail (the list row's image) and itemUrlSmall the large image
 * (the redeem dialog's), as in AuctionModel and HistoryQRCodeRedeemModel.
 */
data class RedeemModel(
        @SerializedName(value = "itemId", alternate = arrayOf("itemgroup", "itemid")) var itemId: String,
        @SerializedName("titleth")   var itemName: String,
        @SerializedName("titleen")   var itemNameEng: String,
        @SerializedName("assetthumb") var itemUrl: String,
        @SerializedName("assetlarge")     var itemUrlSmall: String,
        @SerializedName("descth") var itemDesc: String,
        @SerializedName("descen") var itemDescEng: String,
        @SerializedName("termth") var itemCondition: String,
        @SerializedName("termen") var itemConditionEng: String,
        @SerializedName("finalscreen") var finalscreen: String,
        @SerializedName("point")   var itemPoint: String,
        @SerializedName("qty") var itemAmount: String,
        @SerializedName("type")var itemType: String,
        var remarken: String,
        var remarkth: String,
        @SerializedName("validend") var validend: String,
        var detailth: String,
        var detailen: String,
        var maxredeem:Int=0,
        var userredeemcount:Int=0,
        var is_limit_redeem:Boolean=(userredeemcount >= maxredeem),
        @SerializedName("redeemcount") var itemRemain: String,
        @SerializedName("validactivate")    var validactivate : String = "",
        @SerializedName("validbegin")    var validbegin : String = "",
        var isFlashDeal:Boolean = false,
        var endscreenth:String = "",
        var endscreenen:String = "",
        var codelinkout:String = "",
        var assetendscreen:String = "")  {

    // Lists only some fields, one per line; English texts, type, redeem limits and end-screen
    // asset are left out.
    override fun toString(): String {
        return "itemId :" + itemId + "\n" +
                "itemName:" + itemName + "\n" +
                "itemUrl:" + itemUrl + "\n" +
                "itemUrlSmall:" + itemUrlSmall + "\n" +
                "itemDesc :" + itemDesc + "\n" +
                "itemCondition :" + itemCondition + "\n" +
                "itemPoint :" + itemPoint + "\n" +
                "itemAmount :" + itemAmount + "\n" +
                "validend :" + validend + "\n" +
                "detailth :" + detailth + "\n" +
                "detailen :" + detailen + "\n" +
                "itemRemain :" + itemRemain + "\n" +
                "validactivate : " + validactivate + "\n" +
                "validbegin : " + validbegin+ "\n" +
                "isFlashDeal : " + isFlashDeal+"\n" +
                "endscreenth : " + endscreenth+"\n" +
                "endscreenen : " + endscreenen+"\n" +
                "codelinkout : " + codelinkout

    }



}
