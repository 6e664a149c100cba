/*
 * Carries the same fields, keys and defaults as BannerButtonModel, so the same JSON object can
 * fill either class.
 */
package com.adapter.oishi.Model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "bannerid" maps to bannerId; every other key matches its property name exactly.
 */
data class BannerModel (
    @SerializedName("bannerid")
    var bannerId : String,
    var titleth: String,
    var titleen: String,
    var descth: String,
    var descen: String,
    var type: String,
    var assetthumb: String,
    var assetlarge: String,
    var validbegin: String,
    var validend: String,
    var target: String,
    var param : ArrayList<ParamModel>? = null
)
