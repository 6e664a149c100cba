/*
 * Handles Firebase Cloud Messaging data messages by copying each payload's keys into a
 * NotificationModel, bumping a stored counter, and then either sending an EventBus event or
 * showing a system notification. A foreground flag, set by process lifecycle callbacks registered
 * in onCreate and removed in onDestroy, picks the route. In the foreground an auction message
 * never reaches the tray and may go over EventBus instead, while other messages, and all messages
 * in the background, become notifications. Tapping one opens SplashScreenActivity with pagename,
 * rewardId and the model's JSON as extras. The channel id is generated once and read back from
 * SharePreferenceManager, so every notification uses the same channel.
 */
package com.adapter.oishi.Helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.adapter.oishi.Activity.SplashScreenActivity
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.BaseObject.SharePreferenceManager
import com.adapter.oishi.EventBusModel.NotificationCommingEvent
import com.adapter.oishi.Model.NotificationModel
import com.adapter.oishi.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.greenrobot.eventbus.EventBus

class MyFirebaseMessagingService() : FirebaseMessagingService(), LifecycleObserver {

    private val TAG = "Message"
    @Volatile
    private var isAppInForeground = false
    private var currentActivity = ""

    /**
     * Start observing the process lifecycle to track whether the app is in the foreground
     */
    override fun onCreate() {
        super.onCreate()
        // The observer is bound to this service's lifetime; without the matching removeObserver in
        // onDestroy the process lifecycle would keep holding the destroyed service.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        // ProcessLifecycleOwner sends ON_START when the first activity of the process starts and
        // ON_STOP shortly after the last one stops, so this flag follows the whole app, not one
        // screen.
        isAppInForeground = true
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
    }

    /**
     * Callers when there is a new cloud messaging token generated
     * Keep token for later user interaction
     */
    override fun onNewToken(newToken: String) {
        // Each new token overwrites the previous one under the key fcm.
        SharePreferenceManager.save("fcm", newToken)
    }

    /**
     * Callers when we receive new notification
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Every field starts as an empty string, so a key missing from the payload shows up as ""
        // in the JSON, in the event and in the notification extras.
        var notificationModel = NotificationModel("", "", "", "", "", "", "")
        var txt = ""
        var box = ""
        var url = ""
        var urlLink = ""
        var target = ""
        var pagename = ""
        var rewardId = ""
        var notiImage: Bitmap? = null

        if (remoteMessage.data.containsKey("txt")) {
            // The !! cannot throw here, because the data map holds non-null strings and
            // containsKey was just checked.
            txt = remoteMessage.data["txt"]!!
            notificationModel.txt = txt
        }

        if (remoteMessage.data.containsKey("box")) {
            box = remoteMessage.data["box"]!!
            notificationModel.box = box
        }

        if (remoteMessage.data.containsKey("url")) {
            url = remoteMessage.data["url"]!!
            // The image is downloaded synchronously before anything is shown. If the download or
            // decoding fails, notiImage stays null and the text-only notification is used below.
            notiImage = getBitmapFromUrl(url)
            notificationModel.url = url
        }


        if (remoteMessage.data.containsKey("urlLink")) {
            urlLink = remoteMessage.data["urlLink"]!!
            notificationModel.urlLink = urlLink
        }

        if (remoteMessage.data.containsKey("target")) {
            target = remoteMessage.data["target"]!!
            notificationModel.target = target
        }

        if (remoteMessage.data.containsKey("pagename")) {
            pagename = remoteMessage.data["pagename"]!!
            notificationModel.pagename = pagename
        }

        if (remoteMessage.data.containsKey("reward_id")) {
            rewardId = remoteMessage.data["reward_id"]!!
            notificationModel.reward_id = rewardId
        }

        // The counter is stored as a string. Empty or missing starts it at "1", "4" becomes "5",
        // and a value that does not parse as Int, such as "abc", resets it to "0".
        val countNoti = SharePreferenceManager.getData("countNotification")
        if (TextUtils.isEmpty(countNoti)) {
            SharePreferenceManager.save("countNotification", "1")
        } else {
            try {
                SharePreferenceManager.save(
                    "countNotification", (countNoti.toInt() + 1).toString()
                )
            } catch (ex: Exception) {
                SharePreferenceManager.save("countNotification", "0")
            }
        }

        // This JSON is serialized once and reused both as the notificationModel extra and, through
        // its hashCode, as the PendingIntent request code.
        val notificationModelStr: String = Gson().toJson(notificationModel)
        Log.e("", "notificationModel = $notificationModelStr")
        Log.e("", "pagename = $pagename")
        Log.e("", "reward_id = $rewardId")

        val mainLooper = Looper.getMainLooper()
        // The BaseOnActivity logging is posted to the main looper, so it runs on the main thread
        // and not on the messaging thread.
        Handler(mainLooper).post {
            try {
                BaseOnActivity.getInstance().Log("reward_id = $rewardId")
            } catch (ex: Exception) {
                BaseOnActivity.getInstance().Log("ex = $ex")
            }
            val handler = Handler()
            handler.removeCallbacksAndMessages(this@MyFirebaseMessagingService)
        }

        // Only the foreground path can keep a message out of the tray. In the background, every
        // message becomes a notification, with or without an image.
        if (isAppInForeground) {
            BaseOnActivity.getInstance().Log("notificationModel = $notificationModel")

            if (pagename == "auction") {
                val auctionEvent = NotificationCommingEvent()
                auctionEvent.box = box
                auctionEvent.txt = txt
                // reward_id reaches EventBus subscribers as itemId; they also get the full model
                // in data.
                auctionEvent.itemId = rewardId
                auctionEvent.pagename = pagename
                auctionEvent.data = notificationModel

                // If Hawk is not built, or currentDisplay is auctionActivity, the auction message
                // is dropped: nothing goes to EventBus and no notification is shown.
                if (Hawk.isBuilt()) {
                    val currentDisplay: String? = Hawk.get("currentDisplay")

                    // A missing currentDisplay reads as null, which differs from auctionActivity,
                    // so the event is posted.
                    if (currentDisplay != "auctionActivity") {
                        BaseOnActivity.getInstance().Log("onMessageReceived-->currentDisplay = $currentDisplay")
                        EventBus.getDefault().post(auctionEvent)
                    }
                }


            } else {
                if (notiImage == null) {
                    notification(txt, box, pagename, rewardId, notificationModelStr)
                } else {
                    notificationLargeImage(
                        txt,
                        box,
                        url,
                        notiImage,
                        pagename,
                        rewardId,
                        notificationModelStr
                    )
                }
            }

        } else {
            if (notiImage == null) {
                notification(txt, box, pagename, rewardId, notificationModelStr)
            } else {
                notificationLargeImage(
                    txt,
                    box,
                    url,
                    notiImage,
                    pagename,
                    rewardId,
                    notificationModelStr
                )
            }
        }
    }

    /**
     * Take image from URL for notification. Return Bitmap if success, null is one or more exception
     * happen.
     */
    private fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
        // Declared outside the try so that finally can disconnect even when connect or reading
        // throws.
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(imageUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val input: InputStream = connection.getInputStream()
            // use closes the stream after decoding. decodeStream returns null for data it cannot
            // decode, and callers treat that the same as a failed download.
            input.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("", "" + e.toString())
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Generate CHANNEL_ID that supports when OS is Oreo and later version. This CHANNEL_ID will be
     * used later as `notificationChannel`. It is made once and kept, so every message goes to the
     * same channel.
     */
    private fun getChannelId(): String? {
        // A stored non-empty id is returned at once. Only the first call, or a call after the
        // value is cleared, builds a new one, so the result is never null.
        val kept = SharePreferenceManager.getData("channelId")
        if (!TextUtils.isEmpty(kept)) return kept
        var text = ""
        val possible = ("0123456789abcdefghijklmnopqrstuvwxyz"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ")
        // Builds 32 characters, each drawn from the 62 digits and letters. Flooring Math.random()
        // times 62 gives an index from 0 to 61.
        for (i in 0..31) text += possible.get(
            Math.floor(Math.random() * possible.length).toInt()
        )
        // Saving before returning is what makes later calls, and every NotificationChannel created
        // from the result, reuse this id.
        SharePreferenceManager.save("channelId", text)
        return text
    }

    private fun notificationLargeImage(
        txt: String?,
        box: String?,
        url: String?,
        bmp: Bitmap,
        pagename: String?,
        rewardId: String?,
        notiModel: String?
    ) {
        // Both branches build the same big-picture notification; the second branch only attaches
        // the content intent after the builder chain instead of inside it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val intent = Intent(this, SplashScreenActivity::class.java)
            intent.putExtra("pagename", pagename)
            intent.putExtra("rewardId", rewardId)
            intent.putExtra("notificationModel", notiModel)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code is the hashCode of the JSON, so identical payloads get the same
            // PendingIntent, different payloads usually get different ones, and a null string
            // gives 0. FLAG_ONE_SHOT lets each PendingIntent be sent only once.
            val pendingIntent = PendingIntent.getActivity(
                this, notiModel.hashCode() /* Request code: one per message */, intent,
                PendingIntent.FLAG_ONE_SHOT
            )

            val channelId = getChannelId()
            // getChannelId never returns null, so this !! does not throw.
            val notificationBuilder = NotificationCompat.Builder(this, channelId!!)
            notificationBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(txt)
                .setContentText(box)
                .setContentIntent(pendingIntent)
                .setLargeIcon(bmp)
                .setStyle(
                    NotificationCompat
                        .BigPictureStyle()
                        .bigPicture(bmp)
                        .bigLargeIcon(null)
                )

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Oishi",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // The fixed id 0 means each new image notification replaces the previous one. It also
            // shares id 0 with the auction summary that notification() posts, so the two replace
            // each other.
            val notificationId = 0
            notificationManager.notify(notificationId, notificationBuilder.build())
        } else {
            //Oreo and later, notification brand new way

            val intent = Intent(this, SplashScreenActivity::class.java)
            intent.putExtra("pagename", pagename)
            intent.putExtra("rewardId", rewardId)
            intent.putExtra("notificationModel", notiModel)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(
                this, notiModel.hashCode() /* Request code: one per message */, intent,
                PendingIntent.FLAG_ONE_SHOT
            )

            val channelId = getChannelId()
            val notificationBuilder = NotificationCompat.Builder(this, channelId!!)
            notificationBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(txt)
                .setContentText(box)
                .setLargeIcon(bmp)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat
                        .BigPictureStyle()
                        .bigPicture(bmp)
                        .bigLargeIcon(null)
                )
            notificationBuilder.setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists leaves a single channel, so repeating
            // this for every message does not add channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Oishi",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            val notificationId = 0
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }

    private fun notification(
        txt: String,
        box: String,
        pagename: String?,
        rewardId: String?,
        notiModel: String?
    ) {
        val channelId = getChannelId()
        // Before O, one notification flagged as a group summary is posted for each message. From O
        // on, a child notification and a separate summary are posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val intent = Intent(this, SplashScreenActivity::class.java)
            intent.putExtra("pagename", pagename)
            intent.putExtra("rewardId", rewardId)
            intent.putExtra("notificationModel", notiModel)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(
                this, notiModel.hashCode() /* Request code: one per message */, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
            val notificationBuilder = NotificationCompat.Builder(this, channelId!!)
            notificationBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(txt)
                .setContentText(box)
                .setStyle(NotificationCompat.BigTextStyle().bigText(box))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setGroup(pagename)
                .setGroupSummary(true)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Oishi",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            val notificationManagerCompat: NotificationManagerCompat =
                NotificationManagerCompat.from(this)

            // toInt keeps the low 32 bits of the clock, so the id may be negative. Messages
            // handled in different milliseconds get different ids, while two in the same
            // millisecond share one and the second replaces the first.
            val id: Int = System.currentTimeMillis().toInt()
            notificationManagerCompat.notify(id, notificationBuilder.build())
        } else {
            //Oreo and later, notification brand new way

            val intent = Intent(this, SplashScreenActivity::class.java)
            intent.putExtra("pagename", pagename)
            intent.putExtra("rewardId", rewardId)
            intent.putExtra("notificationModel", notiModel)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(
                this, notiModel.hashCode() /* Request code: one per message */, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // In this branch notificationBuilder becomes the group summary. It shares the channel,
            // text, pending intent and group key with the child built below, and adds the big-text
            // style and the summary flag.
            val notificationBuilder = NotificationCompat.Builder(this, channelId!!)
            notificationBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(txt)
                .setContentText(box)
                .setStyle(NotificationCompat.BigTextStyle().bigText(box))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setGroup(pagename)
                .setGroupSummary(true)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Oishi",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // This child carries the group key but not the summary flag; the summary built above
            // is posted right after it.
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_noti)
                .setContentTitle(txt)
                .setContentText(box)
                .setGroup(pagename)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            val notificationManagerCompat: NotificationManagerCompat =
                NotificationManagerCompat.from(this)

            val id: Int = System.currentTimeMillis().toInt()
            notificationManagerCompat.notify(id, notification)
            // Summaries use fixed ids, 0 for auction and 1 for every other page name. Each new
            // message therefore replaces the earlier summary instead of adding another, and
            // different non-auction page names share id 1.
            if (pagename == "auction") {
                notificationManagerCompat.notify(0, notificationBuilder.build())
            } else {
                notificationManagerCompat.notify(1, notificationBuilder.build())
            }

        }
    }

    /**
     * Posts a child and a summary in group type, both titled with the app name. Unlike
     * notification(), it attaches no content intent and no extras.
     */
    private fun showNotification(body: String, type: String) {
        val channelId = getChannelId()

        val notification = NotificationCompat.Builder(this, channelId!!)
            .setSmallIcon(R.drawable.icon_noti)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(body)
            .setGroup(type)
            .setAutoCancel(true)
            .build()

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val summary = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.icon_noti)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(body)
            .setGroup(type)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()
        val notificationManagerCompat: NotificationManagerCompat =
            NotificationManagerCompat.from(this)

        // This uses the same id scheme as notification(): a clock-derived id for the child, and 0
        // or 1 for the summary depending on whether type is auction.
        val id = System.currentTimeMillis().toInt()
        notificationManagerCompat.notify(id, notification)
        if (type == "auction") {
            notificationManagerCompat.notify(0, summary)
        } else {
            notificationManagerCompat.notify(1, summary)
        }
    }

}
