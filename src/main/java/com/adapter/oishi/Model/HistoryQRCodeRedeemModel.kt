/*
 * Holds one record of reward text in Thai and English, expiry, code, points and redeem counts,
 * which Gson fills from JSON. @SerializedName maps JSON keys onto differently named properties,
 * and unannotated properties use their own names as keys.
 */
package com.adapter.oishi.Model

import com.google.gson.annotations.SerializedName

/**
 * The limit flag is computed from the two counts passed in, so leaving both at 0 yields true, and
 * maxredeem 5 with userredeemcount 2 yields false. Gson builds this class without calling its
 * constructor, so defaults are skipped and absent keys stay null, zero or false.
 */
data class HistoryQRCodeRedeemModel(
    var titleth: String,
    @SerializedName("expiretime")
    var expireDateTime: String,
    var code: String,
    var isExpired: String = "",
    @SerializedName("itemid")
    var itemId: String,
    @SerializedName("titleen")
    var itemNameEng: String,
    @SerializedName("assetthumb")
    var itemUrl: String,
    @SerializedName("assetlarge")
    var itemUrlSmall: String,
    @SerializedName("descth")
    var itemDesc: String,
    @SerializedName("descen")
    var itemDescEng: String,
    @SerializedName("termth")
    var itemCondition: String,
    @SerializedName("termen")
    var itemConditionEng: String,
    @SerializedName("finalscreen")
    var finalscreen: String,
    @SerializedName("point")
    var itemPoint: String,
    @SerializedName("qty")
    var itemAmount: String,
    @SerializedName("type")
    var itemType: String,

    var remarken: String,
    var remarkth: String,
    var validend: String,
    var detailth: String,
    var detailen: String,

    var maxredeem: Int = 0,
    var userredeemcount: Int = 0,
    // By default the limit counts as reached once the user has redeemed the maximum
    var is_limit_redeem: Boolean = userredeemcount >= maxredeem,

    @SerializedName("redeemcount")
    var itemRemain: String,

    var validactivate: String = "",
    var isFlashDeal: Boolean = false,
    var endscreenth: String = "",
    var endscreenen: String = "",
    var codelinkout: String = "",
    var assetendscreen: String = "",
    var rewardlisttype: String = "",
    var deliveraddress: String = ""
) {
    /**
     * Replaces the data-class output, which lists every property, with only these four fields, one
     * per line.
     */
    override fun toString(): String {
        return "titleth:$titleth\nexpireDateTime:$expireDateTime\ncode:$code\nisExpired:$isExpired"
    }
}
