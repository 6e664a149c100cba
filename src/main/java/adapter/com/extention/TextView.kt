/*
 * Extension functions that render values into a TextView: colored spans, a left-only padding,
 * color presets, Thai-locale dates parsed from "yyyy-MM-dd" input, thousands-grouped integers and
 * a countdown. Each date formatter parses its input with SimpleDateFormat and re-formats it with
 * Thai month names. It then splits the result on spaces and either rebuilds it with a shifted year
 * or puts it into a string resource at the "xxx" placeholder. Any exception inside these try
 * blocks leaves the raw input string shown instead, and several of them log it through
 * BaseOnActivity.
 */
package adapter.com.extention

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Extension.formatDateShot
import com.adapter.oishi.R
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Colors the characters of word from indexStart up to but not including indexEnd, sets the result
 * as the text and returns the same Spannable; indexes outside word make setSpan throw
 * IndexOutOfBoundsException.
 */
fun TextView.setTextColorBetweenString(indexStart: Int, indexEnd: Int, color: Int, word: String): Spannable {
    val spannable: Spannable = SpannableStringBuilder(word)
    spannable.setSpan(
        ForegroundColorSpan(color),
        indexStart,
        indexEnd,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    this.text = spannable
    return spannable
}

fun TextView.setPaddingLeft(leftPadding: Int) {
    this.setPadding(leftPadding, 0, 0, 0)
}

fun TextView.setTextColorTypeBlue() {
    this.setTextColor(this.resources!!.getColor(R.color.color_type_item_blue))
}

fun TextView.setTextColorTypeOrange() {
    this.setTextColor(this.resources!!.getColor(R.color.color_type_item_orange))
}

fun TextView.setTextColorTypePink() {
    this.setTextColor(this.resources!!.getColor(R.color.color_type_item_pink))
}

fun TextView.setTextColorTypeGreen() {
    this.setTextColor(this.resources!!.getColor(R.color.color_type_item_green))
}

fun TextView.setTextFormatDateShot(dString: String) {
    try {
        // If formatDateShot throws, the catch below shows dString unchanged.
        val dateString = dString.formatDateShot()
        this.text = dateString
    } catch (e: Exception) {
        this.text = dString
    }
}

fun TextView.setTextFormatShot(dString: String) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd")
        val reformatted: String = SimpleDateFormat("d MMM yyyy", Locale("th","TH"))
            .format(furmatter.parse(dString))
        // For "2024-03-05" the parts are "5", the abbreviated Thai month and "2024", so the text
        // becomes 5, the month and 2567.
        val d = reformatted.split(" ")
        // Year is shown in the Buddhist era (Gregorian + 543)
        this.text = "${d[0]} ${d[1]} ${d[2].toInt() + 543}"
    } catch (e: Exception) {
        this.text = dString
    }
}

fun TextView.setTextDate(dString: String) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd")
        // Same rebuilding as setTextFormatShot, but with the full Thai month name.
        val reformatted: String = SimpleDateFormat("d MMMM yyyy", Locale("th","TH"))
            .format(furmatter.parse(dString))
        val d = reformatted.split(" ")
        this.text = "${d[0]} ${d[1]} ${d[2].toInt() + 543}"
    } catch (e: Exception) {
        this.text = dString
    }
}


fun TextView.setTextDateTime(dString: String) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd hh:mm")
        val reformatted: String = SimpleDateFormat("d MMMM yyyy hh:mm", Locale("th","TH"))
            .format(furmatter.parse(dString))
        val d = reformatted.split(" ")
        // The time is cut from the raw input, not from the reformatted string, so "2024-03-05
        // 14:30" gives "14:30" for the "xxx" placeholder; input without a time part fails in parse
        // and falls back to dString.
        val time = dString.split(" ")[1].split(":")
        val timePlce = "${time[0]}:${time[1]}"
        val dstring = this.resources.getString(R.string.dlg_redeem_text_success_history_redeem_time_valid)
            .replace("xxx", timePlce)
        this.text = "${d[0]} ${d[1]} ${d[2].toInt() + 543} $dstring"
    } catch (e: Exception) {
        BaseOnActivity.getInstance().Log("ex = ${e.toString()}")
        this.text = dString
    }
}

fun TextView.setTextDateTimeActivateAuction(dString: String) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd hh:mm")
        val reformatted: String = SimpleDateFormat("d MMM yyyy hh:mm", Locale("th","TH"))
            .format(furmatter.parse(dString))
        val d = reformatted.split(" ")
        val time = dString.split(" ")[1].split(":")
        val timePlce = "${time[0]}.${time[1]}"
        // Only day and month are used here; the year is left out of the auction start text.
        var texBefore = "${d[0]} ${d[1]} "
        var textFinish = texBefore
        var dstring =
            this.resources.getString(R.string.auction_start_auction_text)
        // indexStart is where the date begins after replacement, so the red span covers the
        // inserted date and any template text after it; a template without "xxx" gives -1, setSpan
        // throws and the catch shows dString.
        val indexStart = dstring.indexOf("xxx")
        dstring = dstring.replace("xxx",textFinish+timePlce)
        this.text = dstring
        // Replaces the plain text set just above with the colored version of the same string.
        setTextColorBetweenString(indexStart,dstring.length,this.resources.getColor(R.color.red),dstring)
    } catch (e: Exception) {
        BaseOnActivity.getInstance().Log("ex = ${e.toString()}")
        this.text = dString
    }
}

fun TextView.setTextDateTimeFinishAuction(dString: String, isAuctionActivity : Boolean = false) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd hh:mm")
        val reformatted: String = SimpleDateFormat("d MMM yyyy hh:mm", Locale("th","TH"))
            .format(furmatter.parse(dString))
        val d = reformatted.split(" ")
        val time = dString.split(" ")[1].split(":")
        val year = "${d[2].toInt() + 543}"
        val timePlce = "${time[0]}.${time[1]}"

        val textFinish = "${d[0]} ${d[1]} "
        val textSpannale = SpannableStringBuilder()

        // On the auction screen only the date, time and suffix are shown, in black; elsewhere a
        // black lead-in text comes first, followed by the date, time and suffix in red.
        if(isAuctionActivity) {
            var start = textSpannale.length

            textSpannale.append(" ${textFinish+timePlce} " + "${this.resources.getString(R.string.auction_finish_auction_time_text)}")

            textSpannale.setSpan(
                ForegroundColorSpan(this.resources.getColor(R.color.color_black)),
                start,
                textSpannale.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            var indexStart = textSpannale.length
            textSpannale.append(this.context.getString(R.string.auction_end_auction_text))

            textSpannale.setSpan(
                ForegroundColorSpan(this.resources.getColor(R.color.color_black)),
                indexStart,
                textSpannale.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            indexStart = textSpannale.length
            textSpannale.append(
                " ${textFinish+timePlce} " + "${this.resources.getString(R.string.auction_finish_auction_time_text)}"
            )

            textSpannale.setSpan(
                ForegroundColorSpan(this.resources.getColor(R.color.red)),
                indexStart,
                textSpannale.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        this.text = textSpannale
    } catch (e: Exception) {
        BaseOnActivity.getInstance().Log("ex = ${e.toString()}")
        this.text = dString
    }
}

fun TextView.setTextDateTimeActivateFlashDeal(dString: String) {
    try {
        val furmatter = SimpleDateFormat("yyyy-MM-dd hh:mm")
        val reformatted: String = SimpleDateFormat("d MMM yyyy hh:mm", Locale("th","TH"))
            .format(furmatter.parse(dString))
        val d = reformatted.split(" ")
        val time = dString.split(" ")[1].split(":")
        // For 2024 this is "2567", so the substring below keeps "67".
        val year = "${d[2].toInt() + 543}"
        val timePlce = "${time[0]}:${time[1]}"

        // Only the last two digits of the Buddhist-era year are shown
        var texBefore = "${d[0]} ${d[1]} ${year.substring(2,4)} "
        var dstring =
            this.resources.getString(R.string.redeem_remain_flash_deal_time)
        dstring = dstring.replace("xxx",texBefore+timePlce)
        this.text = dstring
    } catch (e: Exception) {
        BaseOnActivity.getInstance().Log("ex = ${e.toString()}")
        this.text = dString
    }
}

fun TextView.setTextDecimal(decimal : String) {
    try {
        val mFormat = DecimalFormat("#,###")
        // For "1234567" this shows "1,234,567"; input that toInt cannot parse, such as "12.5" or a
        // value beyond the Int range, leaves the raw string.
        this.text = "${mFormat.format(decimal.toInt())}"
    } catch (e: Exception) {
        BaseOnActivity.getInstance().Log("ex = ${e.toString()}")
        this.text = decimal
    }
}

fun TextView.removeSpan() {
}

fun TextView.setTextDateTime(finishTime : Long) {
    // Whole seconds from milliseconds: 3,725,000 ms gives s = 3725, then hours 1, minutes 2 and
    // seconds 5, shown as "01:02:05".
    var s = (finishTime / 1000).toInt()
    var hours = 0
    var minutes = 0
    var sec = 0

    if(3600 <= s) {
        hours = s / 3600
        s -= (hours * 3600)
    }
    if(60 <= s) {
        minutes = s / 60
        s -= (minutes * 60)
    }
    // A negative finishTime skips both branches above and clamps seconds to 0, giving "00:00:00".
    sec = if(0 <= s) s else 0

    val s2 = StringBuilder()
    s2.clear()
    if(hours < 10) {
        s2.append("0").append(hours).append(":")
    } else s2.append(hours).append(":")

    if(minutes < 10) {
        s2.append("0").append(minutes).append(":")
    } else s2.append(minutes).append(":")

    if(sec < 10) {
        s2.append("0").append(sec)
    } else s2.append(sec)

    // 90,000,000 ms gives 25 hours, so the placeholder gets the day count "1" instead of the clock
    // text.
    var dstring =
        this.resources.getString(R.string.redeem_remain_flash_deal)

    // Below one day show HH:mm:ss, otherwise the number of whole days
    dstring =
        if(hours < 24) {
            dstring.replace("xxx", s2.toString())
        } else dstring.replace("xxx",(hours/24).toString())

    this.text = dstring
    s2.clear()
}
