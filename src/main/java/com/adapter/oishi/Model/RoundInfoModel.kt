/*
 * Holds a round's eight string fields as mutable properties and prints them as labelled lines.
 */
package com.adapter.oishi.Model

data class RoundInfoModel(var roundstatus:String,var roundtitleth:String,var roundtitleen:String,var rounddescth:String
,var rounddescen:String,var roundbegin:String,var roundend:String,var rounddraw:String){

    /**
     * Replaces the generated data class toString with one "label:value" line per field, joined by
     * newlines, with no trailing newline after rounddraw.
     */
    override fun toString(): String {
        return "roundstatus :" + roundstatus + "\n" +
                "roundtitleth:" + roundtitleth + "\n" +
                "roundtitleen:" + roundtitleen + "\n" +
                "rounddescth:" + rounddescth + "\n" +
                "rounddescen :" + rounddescen + "\n" +
                "roundbegin:" + roundbegin + "\n" +
                "roundend:" + roundend + "\n" +
                "rounddraw:" + rounddraw
    }
}
