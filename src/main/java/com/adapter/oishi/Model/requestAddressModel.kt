package com.adapter.oishi.Model

import java.io.Serializable

/**
 * One Thai address as found in the province tree: province, district, sub-district, post code.
 */
class requestAddressModel : Serializable {
    var province: String = ""
    var district: String = ""
    var subDistrice: String = ""
    var postCode: String = ""
}
