package com.adapter.oishi.Model

import java.io.Serializable

/**
 * The logged-in user's profile as URL_GET_INFO and the login / register calls answer it.
 * Kept in Hawk under "GetInfoModel"; its absence means logged out.
 */
class GetInfoModel : Serializable {
    var token: String = ""
    var email: String = ""
    var firstname: String = ""
    var lastname: String = ""
    var mobile: String = ""
    var gender: String = ""
    var bhd: String = ""
    var profilepic: String = ""
    var point: String = "0"
    var expirePoint: String = "0"
    var dateExpirePoint: String = ""
    var consentrev: String = ""
    var address: String = ""
    var road: String = ""
    var tambon: String = ""
    var amphore: String = ""
    var province: String = ""
    var postcode: String = ""
}
