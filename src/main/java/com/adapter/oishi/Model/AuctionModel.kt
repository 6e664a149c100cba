/*
 * Holds one auction item as Gson reads it from JSON. @SerializedName maps server keys such as
 * "titleth", "assetthumb" or "redeemcount" onto the Kotlin properties, and unannotated properties
 * match keys with their own names. Most text comes in Thai and English pairs, and points,
 * quantities and dates stay strings; only the redeem counters and the join count are Ints. The
 * status enum and the nested latest-bid object carry the live auction state. equals, hashCode and
 * toString are written by hand, and equals and hashCode walk the same property list in the same
 * order.
 */
package com.adapter.oishi.Model

import com.google.gson.annotations.SerializedName

/**
 * Only auctionLatesBidding lacks a default, so code that builds an instance must pass it. itemId
 * is read from "itemId", "itemgroup" or "itemid" and is written back as "itemId". itemUrl comes
 * from "assetthumb" and itemUrlSmall from "assetlarge". is_limit_redeem is worked out once, from
 * the constructor arguments: maxredeem 3 with userredeemcount 3 gives true, and the two defaults
 * of 0 also give true. Changing either counter later leaves it as it was unless it is set as well.
 */
data class AuctionModel(
    @field:SerializedName(
        value = "itemId",
        alternate = ["itemgroup","itemid"]
    )
    var itemId: String = "",
    @field:SerializedName("titleth")
    var itemName: String = "",
    @field:SerializedName("titleen")
    var itemNameEng: String = "",
    @field:SerializedName("assetthumb")
    var itemUrl: String = "",
    @field:SerializedName("assetlarge")
    var itemUrlSmall: String = "",
    @field:SerializedName("descth")
    var itemDesc: String = "",
    @field:SerializedName("descen")
    var itemDescEng: String = "",
    @field:SerializedName("termth")
    var itemCondition: String = "",
    @field:SerializedName("termen")
    var itemConditionEng: String = "",
    @field:SerializedName("finalscreen")
    var finalscreen: String = "",
    @field:SerializedName("point")
    var itemPoint: String = "",
    @field:SerializedName("qty")
    var itemAmount: String = "",
    @field:SerializedName("type")
    var itemType: String = "",
    var remarken: String = "",
    var remarkth: String = "",
    @field:SerializedName("validend")
    var validend: String = "",
    @field:SerializedName("auctionend")
    var auctionend: String = "",
    var detailth: String = "",
    var detailen: String = "",
    var maxredeem: Int = 0,
    var userredeemcount: Int = 0,
    var is_limit_redeem: Boolean = userredeemcount >= maxredeem,
    @field:SerializedName("redeemcount")
    var itemRemain: String = "",
    @field:SerializedName("validactivate")
    var validactivate: String = "",
    @field:SerializedName("validbegin")
    var validbegin: String = "",
    var isFlashDeal: Boolean = false,
    var isAcceptConsent: Boolean = false,
    var endscreenth: String = "",
    var endscreenen: String = "",
    var codelinkout: String = "",
    var assetendscreen: String = "",
    var status: StatusAuction = StatusAuction.STATUS_WAITING,
    var userauctionjoin: Int = 0,
    var isForceUpdateStatus: Boolean = false,
    var auctionLatesBidding: AuctionLatesBidding
) {
    // A new model starts as STATUS_WAITING unless a status is passed in or read from the JSON.
    enum class StatusAuction {
        STATUS_WAITING,
        STATUS_AUCTION_END,
        STATUS_ON_PROGRESS,
    }

    // Prints only some fields, one per line. The English text, remarks, finalscreen, itemType,
    // auctionend, the redeem counters, is_limit_redeem, isAcceptConsent, userauctionjoin and
    // isForceUpdateStatus are left out.
    override fun toString(): String {
        // The two branches match except for the last part: with no bid object the text ends in
        // "auction lastes : null", and otherwise it ends in that object's own toString.
        return if (auctionLatesBidding == null) {
            ("itemId :"
                    + itemId + "\n"
                    + "itemName:"
                    + itemName + "\n"
                    + "itemUrl:"
                    + itemUrl + "\n"
                    + "itemUrlSmall:"
                    + itemUrlSmall + "\n"
                    + "itemDesc :" + itemDesc + "\n"
                    + "itemCondition :" + itemCondition + "\n"
                    + "itemPoint :" + itemPoint + "\n"
                    + "itemAmount :" + itemAmount + "\n"
                    + "validend :" + validend + "\n"
                    + "detailth :" + detailth + "\n"
                    + "detailen :" + detailen + "\n"
                    + "itemRemain :" + itemRemain
                    + "\nvalidactivate : " + validactivate
                    + "\nvalidbegin : " + validbegin
                    + "\nisFlashDeal : " + isFlashDeal
                    + "\nendscreenth : " + endscreenth
                    + "\nendscreenen : " + endscreenen
                    + "\ncodelinkout : " + codelinkout
                    + "\nassetendscreen : " + assetendscreen
                    + "\nstatus : " + status + "\nauction lastes : null")
        } else {
            ("itemId :"
                    + itemId + "\n"
                    + "itemName:"
                    + itemName + "\n"
                    + "itemUrl:"
                    + itemUrl + "\n"
                    + "itemUrlSmall:"
                    + itemUrlSmall + "\n"
                    + "itemDesc :" + itemDesc + "\n"
                    + "itemCondition :" + itemCondition + "\n"
                    + "itemPoint :" + itemPoint + "\n"
                    + "itemAmount :" + itemAmount + "\n"
                    + "validend :" + validend + "\n"
                    + "detailth :" + detailth + "\n"
                    + "detailen :" + detailen + "\n"
                    + "itemRemain :" + itemRemain
                    + "\nvalidactivate : " + validactivate
                    + "\nvalidbegin : " + validbegin
                    + "\nisFlashDeal : " + isFlashDeal
                    + "\nendscreenth : " + endscreenth
                    + "\nendscreenen : " + endscreenen
                    + "\ncodelinkout : " + codelinkout
                    + "\nassetendscreen : " + assetendscreen
                    + "\nstatus : " + status + "\nauction lastes :" + auctionLatesBidding.toString())
        }
    }

    // Two models are equal only when all 35 constructor properties match. That includes the stored
    // is_limit_redeem value and the nested bid object, which is compared through its own equals.
    override fun equals(other: Any?): Boolean {
        // Same reference returns true at once, without comparing any field.
        if (this === other) return true
        // Rejects null and any object that is not an AuctionModel, and smart-casts other for the
        // comparisons below.
        if (other !is AuctionModel) return false

        val model = other

        // Conditions are checked left to right and stop at the first mismatch, so the cheap string
        // checks on itemId and itemName come before the nested bid object.
        return (itemId == model.itemId
                && itemName == model.itemName
                && itemNameEng == model.itemNameEng
                && itemUrl == model.itemUrl
                && itemUrlSmall == model.itemUrlSmall
                && itemDesc == model.itemDesc
                && itemDescEng == model.itemDescEng
                && itemCondition == model.itemCondition
                && itemConditionEng == model.itemConditionEng
                && finalscreen == model.finalscreen
                && itemPoint == model.itemPoint
                && itemAmount == model.itemAmount
                && itemType == model.itemType
                && remarken == model.remarken
                && remarkth == model.remarkth
                && validend == model.validend
                && auctionend == model.auctionend
                && detailth == model.detailth
                && detailen == model.detailen
                && maxredeem == model.maxredeem
                && userredeemcount == model.userredeemcount
                && is_limit_redeem == model.is_limit_redeem
                && itemRemain == model.itemRemain
                && validactivate == model.validactivate
                && validbegin == model.validbegin
                && isFlashDeal == model.isFlashDeal
                && isAcceptConsent == model.isAcceptConsent
                && endscreenth == model.endscreenth
                && endscreenen == model.endscreenen
                && codelinkout == model.codelinkout
                && assetendscreen == model.assetendscreen
                && status == model.status
                && userauctionjoin == model.userauctionjoin
                && isForceUpdateStatus == model.isForceUpdateStatus
                && auctionLatesBidding == model.auctionLatesBidding)
    }

    // Fields may still be null when filled in by Gson, so each hash falls back to 0
    override fun hashCode(): Int {
        // The hash starts from itemId and folds in each later property as 31 times the running
        // result plus that property's hash. Int overflow simply wraps around.
        var result = (itemId?.hashCode() ?: 0)
        result = 31 * result + (itemName?.hashCode() ?: 0)
        result = 31 * result + (itemNameEng?.hashCode() ?: 0)
        result = 31 * result + (itemUrl?.hashCode() ?: 0)
        result = 31 * result + (itemUrlSmall?.hashCode() ?: 0)
        result = 31 * result + (itemDesc?.hashCode() ?: 0)
        result = 31 * result + (itemDescEng?.hashCode() ?: 0)
        result = 31 * result + (itemCondition?.hashCode() ?: 0)
        result = 31 * result + (itemConditionEng?.hashCode() ?: 0)
        result = 31 * result + (finalscreen?.hashCode() ?: 0)
        result = 31 * result + (itemPoint?.hashCode() ?: 0)
        result = 31 * result + (itemAmount?.hashCode() ?: 0)
        result = 31 * result + (itemType?.hashCode() ?: 0)
        result = 31 * result + (remarken?.hashCode() ?: 0)
        result = 31 * result + (remarkth?.hashCode() ?: 0)
        result = 31 * result + (validend?.hashCode() ?: 0)
        result = 31 * result + (auctionend?.hashCode() ?: 0)
        result = 31 * result + (detailth?.hashCode() ?: 0)
        result = 31 * result + (detailen?.hashCode() ?: 0)
        // Int counters go in as their own value, so maxredeem 5 adds 5 after the running result is
        // multiplied by 31.
        result = 31 * result + maxredeem
        result = 31 * result + userredeemcount
        // Booleans count as 1 for true and 0 for false, so a model that differs only in
        // is_limit_redeem gets a different hash.
        result = 31 * result + (if (is_limit_redeem) 1 else 0).hashCode()
        result = 31 * result + (itemRemain?.hashCode() ?: 0)
        result = 31 * result + (validactivate?.hashCode() ?: 0)
        result = 31 * result + (validbegin?.hashCode() ?: 0)
        result = 31 * result + (if (isFlashDeal) 1 else 0).hashCode()
        result = 31 * result + (if (isAcceptConsent) 1 else 0).hashCode()
        result = 31 * result + (endscreenth?.hashCode() ?: 0)
        result = 31 * result + (endscreenen?.hashCode() ?: 0)
        result = 31 * result + (codelinkout?.hashCode() ?: 0)
        result = 31 * result + (assetendscreen?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + userauctionjoin
        result = 31 * result + (if (isForceUpdateStatus) 1 else 0).hashCode()
        // The nested bid object comes last, so equal models hash the same only if its hashCode
        // agrees with its equals.
        result = 31 * result + (auctionLatesBidding?.hashCode() ?: 0)
        // Every property is a var. Changing one after the model has gone into a HashSet or HashMap
        // key changes this value, and the collection will no longer find the entry.
        return result
    }
}
