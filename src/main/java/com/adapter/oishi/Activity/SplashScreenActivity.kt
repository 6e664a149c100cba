/*
 * Prepares stored data and hands off to TabActivity. It installs ExceptionHandle as the default
 * handler for uncaught exceptions and keeps a device id. It stores the text of the bundled
 * address.json under jResponse before calling getAddress. It then initialises
 * FirebaseRealTimeHelper, and only its success callback starts the config trackers and opens the
 * tab host with the launch extras passed on.
 */
package com.adapter.oishi.Activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.BaseObject.ExceptionHandle
import com.adapter.oishi.BaseObject.SharePreferenceManager
import com.adapter.oishi.Helper.FirebaseRealTimeHelper
import com.adapter.oishi.InterfaceListener.Listener
import com.google.firebase.database.DataSnapshot
import digital.adapter.oishi.Activity.R

/**
 * The launcher: keeps the device id and the Thai address tree, loads the remote config, starts
 * its trackers, then opens the tab host with the extras it was started with.
 */
open class SplashScreenActivity : BaseOnActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandle().also { it.setActivity(this) })
        // The id is written only when none is stored, so it stays the same from one launch to the
        // next.
        if (TextUtils.isEmpty(SharePreferenceManager.getData("device_id"))) {
            SharePreferenceManager.save("device_id", getKeyUniqueDevice())
        }
        // The asset is read and stored again on every launch.
        SharePreferenceManager.save("jResponse", assets.open("address.json").bufferedReader().use { it.readText() })
        getAddress()

        FirebaseRealTimeHelper.getInstance().initial(object : Listener.GetURLFormFirebaseListener {
            override fun onSuccess(dataSnapshot: DataSnapshot?) {
                val helper = FirebaseRealTimeHelper.getInstance()
                helper.trackConsentVersion()
                helper.trackIsFirstAuction()
                helper.trackRemainItem()
                helper.trackMaxRegister()
                helper.trackMailboxToken()
                helper.trackMode()
                helper.trackActive()
                helper.trackActiveText()
                helper.trackeForceUpdate()
                helper.trackeAndroidVersion()
                helper.trackeAndroidVersionUpdate()
                // The tab host opens only after every tracker has been started.
                openTabHost()
            }

            override fun onCodeFail(result: String) {
                // A config failure is only logged; the splash stays open and TabActivity is not
                // started.
                Log("config: $result")
            }
        })
    }

    private fun openTabHost() {
        val intent = Intent(this, TabActivity::class.java)
        // Extras such as a push message's pagename are copied over, so TabActivity can open that
        // page.
        this.intent.extras?.let { intent.putExtras(it) }
        startActivity(intent)
        // finish removes the splash, so going back from the tab host does not return to it.
        finish()
    }
}
