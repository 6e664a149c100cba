/*
 * Holds an item id plus an address split into street, tumbon, district, province, postal and
 * country, all as strings.
 */
package com.adapter.oishi.Model

data class requestRedeemModel (
    var itemid: String,

    var address: String,      //  ที่อยู่
    var street: String,
    var tumbon: String,
    var district: String,
    var province: String,
    var postal: String,
    var country: String           //ประเทศ
       ){
    /**
     * Prints one labelled line per field in declaration order, and the output ends with a newline.
     */
    override fun toString(): String {
        return "itemid :"+itemid+"\n"+
                "address :"+address+"\n"+
                "street :"+street+"\n"+
                "tumbon :"+tumbon+"\n"+
                "district :"+district+"\n"+
                "province :"+province+"\n"+
                "postal :"+postal+"\n"+
                "country :"+country+"\n"
    }
}
