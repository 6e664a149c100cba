/*
 * Holds a campaign's title, description and terms as paired th and en strings.
 */
package com.adapter.oishi.Model

data class CampaignModel(
    var titleth: String,
    var titleen: String,
    var descth: String,
    var descen: String,
    var termth: String,
    var termen: String
) {
    /**
     * Replaces the generated toString with one labelled line per field.
     */
    override fun toString(): String {
        return "titleth :" + titleth + "\n" +
                "titleen:" + titleen + "\n" +
                "descth:" + descth + "\n" +
                "descen:" + descen + "\n" +
                "termth :" + termth + "\n" +
                "termen:" + termen
    }
}
