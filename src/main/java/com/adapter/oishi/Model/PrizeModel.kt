/*
 * Holds one prize record whose fields map to JSON keys through Gson's SerializedName, keeping Thai
 * and English text, large and thumbnail asset links, point cost, quantity, redemption limits and
 * the related round and campaign models.
 */
package com.adapter.oishi.Model

import com.google.gson.annotations.SerializedName

/**
 * Fields without SerializedName use their own names as keys. The is_limit_redeem default is
 * computed once at construction, so maxredeem 3 with userredeemcount 3 gives true, and both left
 * at 0 also give true. Later changes to either count do not update it.
 */
data class PrizeModel(
    @SerializedName("itemid")
    var prizeId: String = "",
    @SerializedName("titleth")
    var prizeName: String = "",
    @SerializedName("titleen")
    var prizeNameEn: String = "",
    @SerializedName("assetlarge")
    var url: String = "",
    @SerializedName("assetthumb")
    var urlSmall: String = "",
    @SerializedName("descth")
    var prizeDesc: String = "",
    @SerializedName("descen")
    var prizeDescEn: String = "",
    @SerializedName("termth")
    var condition: String = "",
    @SerializedName("termen")
    var itemConditionEng: String = "",
    @SerializedName("finalscreen")
    var finalscreen: String = "",
    @SerializedName("point")
    var point: String = "",
    @SerializedName("qty")
    var itemAmount: String = "",
    @SerializedName("type")
    var itemType: String = "",
    var remarken: String = "",
    var remarkth: String = "",
    var validend: String = "",
    var detailth: String = "",
    var detailen: String = "",
    var maxredeem: Int = 0,
    var userredeemcount: Int = 0,
    var is_limit_redeem: Boolean = (userredeemcount >= maxredeem),
    @SerializedName("redeemcount")
    var itemRemain: String,
    var validactivate: String = "",
    var anounceDate: String = "",
    @SerializedName("currentprivilege")
    var myPrivilege: String = "",
    var roundInfModel: RoundInfoModel,
    var campaignModel: CampaignModel
) {

    /**
     * Lists only ten fields, one "label:value" pair per line, leaving out English text, redemption
     * counts and the nested models.
     */
    override fun toString(): String {
        return "prizeId :${prizeId}\n" +
                "prizeName:${prizeName}\n" +
                "prizeDesc:${prizeDesc}\n" +
                "anounceDate:${anounceDate}\n" +
                "myPrivilege :${myPrivilege}\n" +
                "Url:${url}\n" +
                "urlSmall:${urlSmall}\n" +
                "condition:${condition}\n" +
                "point:${point}\n" +
                "itemType:${itemType}"
    }
}
