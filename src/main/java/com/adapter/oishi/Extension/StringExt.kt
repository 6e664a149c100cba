/*
 * String extensions for MD5 hex, digit grouping, random UUIDs, Thai-locale date text, date parsing
 * and countdown text. Most catch any exception and return the receiver unchanged, or null for
 * formatDateTime, so bad input passes through instead of failing. Year conversion adds 543 to the
 * formatted year.
 */
package com.adapter.oishi.Extension

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@Throws(IOException::class, NoSuchAlgorithmException::class)
public fun String.md5(): String {
    // Each digest byte becomes two lowercase hex digits, with negative bytes formatted as
    // unsigned, giving 32 characters.
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString("") {
        "%02x".format(it)
    }
}


public fun String.numberFormat(): String {

    return try {
        // For example "1234567" becomes "1,234,567". Decimals or values outside Int range fail
        // toInt and return the receiver.
        val formatter = DecimalFormat("#,###")
        formatter.format(this.toInt())
    } catch (e: Exception) {
        this
    }


}

public fun String.getGUID(): String {
    // The receiver is ignored; each call returns a new random UUID.
    return UUID.randomUUID().toString()
}

public fun String.getConvertDate(): String {

    return try {

        val firstPatter = "yyyy-MM-dd"
        val sdo = SimpleDateFormat(firstPatter)
        // parse reads from the start and may stop early, so trailing text such as a time is
        // ignored.
        val sdt = sdo.parse(this)
        val secondPattern = "d MMMM yyyy"
        val sdf = SimpleDateFormat(secondPattern, Locale("th", "TH"))
        val year = sdf.format(sdt)
        // This split assumes the formatted month contains no space; if the year field reads 2020,
        // the result ends in 2563.
        val yearSplit = year.split(" ")

        "${yearSplit[0]} ${yearSplit[1]} ${(yearSplit[2].toInt() + 543)}"

    } catch (e: Exception) {
        this
    }

}

public fun String.formatDateShot(): String {
    return try {
        val firstPatter = "yyyy-MM-dd"
        val sdo = SimpleDateFormat(firstPatter)
        val sdt = sdo.parse(this)
        val secondPattern = "d MMM yyyy"
        val sdf = SimpleDateFormat(secondPattern, Locale("th", "TH"))
        val year = sdf.format(sdt)
        val yearSplit = year.split(" ")

        "${yearSplit[0]} ${yearSplit[1]} ${(yearSplit[2].toInt() + 543).toString().substring(2,4)}"

    } catch (e: Exception) {
        this
    }
}

public fun String.formatDateTimeHistoryAuction(): String {
    return try {
        val firstPatter = "yyyy-MM-dd HH:mm:ss"
        val sdo = SimpleDateFormat(firstPatter)
        val sdt = sdo.parse(this)
        // This output keeps day, month and time but drops the year.
        val secondPattern = "d MMM HH:mm:ss"
        val sdf = SimpleDateFormat(secondPattern, Locale("th", "TH"))
        sdf.format(sdt)

    } catch (e: Exception) {
        this
    }
}



public fun String.formatDatePointExpire(): String {
    return try {
        val firstPatter = "yyyy-MM-dd HH:mm:ss"
        val sdo = SimpleDateFormat(firstPatter)
        val sdt = sdo.parse(this)
        val secondPattern = "d MMMM"
        val sdf = SimpleDateFormat(secondPattern, Locale("th", "TH"))
        sdf.format(sdt)

    } catch (e: Exception) {
        this
    }
}

public fun String.formatMonthShot(): String {
    return try {
        val firstPatter = "yyyy-MM-dd"
        val sdo = SimpleDateFormat(firstPatter)
        val sdt = sdo.parse(this)
        val secondPattern = "d MMM yyyy"
        val sdf = SimpleDateFormat(secondPattern, Locale("th", "TH"))
        val year = sdf.format(sdt)
        val yearSplit = year.split(" ")

        "${yearSplit[0]} ${yearSplit[1]} ${(yearSplit[2].toInt() + 543)}"


    } catch (e: Exception) {
        this
    }
}

public fun String.formatDateTime(): Date? {
    return try {
        // Input must include hours and minutes, such as "2020-01-02 13:45"; seconds that follow
        // are ignored.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
      sdf.parse(this)

    } catch (e: Exception) {
        null
    }

}


public fun String.formatDateTime(pattern:String): Date? {
    return try {
        val sdf = SimpleDateFormat(pattern)
        sdf.parse(this)

    } catch (e: Exception) {
        null
    }

}



public fun String.countdownAuction(): String {
    // The receiver is milliseconds, and unlike the other helpers a non-numeric value throws here.
    // For example, 90061000 ms gives 90061 s, which is 1 day 1 h 1 min 1 s, so the result is "1
    // วัน 01:01:01".
    var seconds = this.toLong() / 1000
    var minutes = seconds / 60
    val hour = minutes / 60
    val day = hour / 24
    val hours = hour % 24
    minutes %= 60
    seconds %= 60



    val myTime = StringBuilder()
    myTime.clear()
    // The day prefix appears only for a full day or more.
    if (day > 0) {
        myTime.append(day)
        myTime.append(" วัน ")
    }
    if (hours < 10) {
        myTime.append("0")
        myTime.append(hours)
        myTime.append(":")
    } else {
        myTime.append(hours)
        myTime.append(":")
    }
    if (minutes < 10) {
        myTime.append("0")
        myTime.append(minutes)
        myTime.append(":")
    } else {
        myTime.append(minutes)
        myTime.append(":")
    }

    if (seconds < 10) {
        // Negative seconds print as "00".
        if (seconds >= 0) {
            myTime.append("0")
            myTime.append(seconds)
        } else {
            myTime.append("00")
        }
    } else {
        myTime.append(seconds)
    }

    return myTime.toString()

}
