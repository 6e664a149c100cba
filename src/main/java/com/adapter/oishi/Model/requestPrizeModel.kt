/*
 * Holds a prize id, its point amount and a privilege, all kept as strings.
 */
package com.adapter.oishi.Model

data class requestPrizeModel (
    var idPrize: String,
    var pointPrize: String,      //จำนวนคะแนน
    var privilege: String
       ){
    /**
     * Every labelled line ends with a newline, including the last one.
     */
    override fun toString(): String {
        return "idPrize :"+idPrize+"\n"+
                "pointPrize:"+pointPrize+"\n"+
                "privilege:"+privilege+"\n"
    }
}
