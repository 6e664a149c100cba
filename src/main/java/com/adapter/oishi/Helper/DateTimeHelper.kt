/*
 * Converts between wall-clock text and epoch milliseconds, using SimpleDateFormat in the device's
 * default time zone and locale.
 */
package com.adapter.oishi.Helper

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateTimeHelper {

    fun getCurrentTime(): Long {
        val sdfDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance()
        cal.timeInMillis = now
        val strDate = sdfDate.format(cal.time)
        // Formatting to whole seconds and parsing back drops the milliseconds, so a clock reading
        // of 12:00:05.789 returns the millis of 12:00:05.000.
        val dCurrent: Date = sdfDate.parse(strDate)
        DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(dCurrent.time))
        return dCurrent.time
    }

    fun parseString2Time(validActivate: String): Long {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Input must match yyyy-MM-dd HH:mm or parse throws ParseException; seconds and millis
        // come out as zero.
        val date = formatter.parse(validActivate)
        return date!!.time
    }

}
