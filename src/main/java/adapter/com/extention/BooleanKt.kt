/*
 * Compares auction timestamps by parsing "yyyy-MM-dd HH:mm:ss.SSS" strings into millisecond
 * values, and maps a Boolean to 1 or 0.
 */
package adapter.com.extention

import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.Extension.formatDateTime
import com.adapter.oishi.Model.AuctionModel

fun Boolean.isExtraTime(
    auctionModel: AuctionModel,
    auctionFinish: String
)
        : Boolean {
    // Stays false when auctionLatesBidding is null, so an auction with no latest bid never has
    // extra time.
    var isExtraTime: Boolean = false
    auctionModel.auctionLatesBidding?.let {
        val timeStamp = it.auctionfinish
        // extra time when the latest bid's finish is earlier than the given finish
        isExtraTime = timeStamp.formatDateTime("yyyy-MM-dd HH:mm:ss.SSS")!!
            .time < auctionFinish.formatDateTime("yyyy-MM-dd HH:mm:ss.SSS")!!.time
    }

    return isExtraTime
}

fun Boolean.isTimeoutAuction(
    auctionFinishFromFirebase: String,
    serverTime: String
): Boolean {
    // The !! throws if either string yields null from formatDateTime.
    val serverTimeMilliseconds = serverTime.formatDateTime(
        "yyyy-MM-dd HH:mm:ss.SSS"
    )!!.time
    val auctionFinishFromFirebaseMilliseconds =
        auctionFinishFromFirebase.formatDateTime("yyyy-MM-dd HH:mm:ss.SSS")!!.time
    BaseOnActivity.getInstance().Log(
        "serverTime-->${serverTimeMilliseconds}"
    )
    BaseOnActivity.getInstance()
        .Log("auctionFinishFromFirebase-->${auctionFinishFromFirebaseMilliseconds}")
    // Equal times already count as timed out, e.g. finish and server both at 10:00:00.000 returns
    // true.
    return serverTimeMilliseconds >= auctionFinishFromFirebaseMilliseconds

}

fun Boolean.toInt() = if (this) 1 else 0;
