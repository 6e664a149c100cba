/*
 * Handles uncaught exceptions by scheduling MainActivity to relaunch with a "crash" extra about
 * 100 ms later through AlarmManager, then finishing the stored activity and exiting with status 2.
 * setActivity must receive a live activity first, since both the Intent and finish() depend on it.
 */
package com.adapter.oishi.BaseObject

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.adapter.oishi.Activity.MainActivity

class ExceptionHandle : Thread.UncaughtExceptionHandler {
    private var activity: Activity? = null
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val intent =
            Intent(activity, MainActivity::class.java)
        intent.putExtra("crash", true)
        // NEW_TASK is needed to start from a PendingIntent outside an activity, and CLEAR_TASK
        // discards the crashed task.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            BaseApplication.getInstance().baseContext,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val alarmManager =
            BaseApplication.getInstance().baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager!!.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        activity!!.finish()
        System.exit(2)
    }
}
