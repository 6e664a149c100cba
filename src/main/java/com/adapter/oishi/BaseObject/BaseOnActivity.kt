/*
 * Base activity that app screens extend, so each screen gets the same locale switching, view
 * wrapping, analytics, runtime permission prompts and request parameters. Locale calls are
 * forwarded to a LocalizationActivityDelegate, and the context is wrapped by ViewPump before the
 * activity attaches. Address lookups all walk one shared JSON tree (provincelist > districtlist >
 * tumbonlist with tumbon and postalcode). That tree is parsed lazily into jResponse from the text
 * SharePreferenceManager stores under "jResponse". Permission prompts form a chain:
 * requirePermission asks, and onRequestPermissionsResult logs the answer and calls
 * requirePermission again using the shared countRequestPermission. Request maps combine the stored
 * device id and FCM value, the Hawk-held token and language, and the last location from
 * GetLocationHelper.
 */
package com.adapter.oishi.BaseObject

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.adapter.oishi.R
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.CallAPI.StatLog
import com.adapter.oishi.Helper.GetLocationHelper
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.LanguageModel
import com.adapter.oishi.Model.requestAddressModel
import com.adapter.oishi.Utils.utils
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

/**
 * Open so that screens inherit the shared behaviour; it also implements OnLocaleChangedListener so
 * the delegate can call back before and after a language switch.
 */
open class BaseOnActivity : AppCompatActivity(), OnLocaleChangedListener {

    /**
     * Google Analytics tracker taken from the application in initialTracker; it stays null until
     * that succeeds, and tracker() retries initialisation when it is still null.
     */
    private var mTracker: Tracker? = null
    private val NAVIGATOR_BAR = "navigation_bar_height"
    /**
     * Name of the Android framework dimen resource that getHeightStatusBar resolves through
     * getIdentifier.
     */
    private val STATUS_BAR = "status_bar_height"
    /**
     * Request codes only tell apart which prompt a result in onRequestPermissionsResult belongs
     * to, so they must stay distinct from each other.
     */
    private val REQUEST_CAMERA_PERMISSIONS = 999
    private val REQUEST_LOCATION_PERMISSIONS = 998
    private val REQUEST_STORAGE_PERMISSIONS = 997
    private val REQUEST_READ_PHONE_STATE_PERMISSIONS = 996
    internal val PICK_IMAGE_ID = 234
    val TAKE_PHOTO = 235

    private var myExternalFile: File? = null


    /**
     * Created with this activity at construction time; every locale, resources and
     * application-context override below goes through it.
     */
    private val localizationDelegate = LocalizationActivityDelegate(this)
    /**
     * Parsed address tree shared by every lookup method; it is null until the first lookup parses
     * the stored "jResponse" text, and later lookups reuse the same object.
     */
    var jResponse: JSONObject? = null

    /**
     * Sends a Firebase event named "user_click_" plus the given name, with the name also set as
     * ITEM_NAME; for example "login" becomes the event "user_click_login".
     */
    fun onClickAnalytics (nameActionClick: String){

        // Obtain the FirebaseAnalytics instance.
        var firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        var bundle: Bundle? = Bundle()
        bundle?.putString(FirebaseAnalytics.Param.ITEM_NAME, nameActionClick)
        firebaseAnalytics?.logEvent("user_click_$nameActionClick", bundle)

    }
    /**
     * Suggestion lists filled by getAddress; each entry is two names joined by ">>", and the order
     * of the pair differs per list.
     */
    var lstProvince = ArrayList<String>()
    var lstDistrict = ArrayList<String>()
    var lstSubDistrict = ArrayList<String>()
    var lstPostCode = ArrayList<String>()

    /**
     * runBlocking runs on the calling thread, and the four helpers never suspend, so the caller is
     * blocked while the whole tree is walked four times in sequence. Each helper gets "" so it
     * returns its complete list, and each list is written to Hawk under the same key as its field.
     */
    fun getAddress(){
        runBlocking {
            lstProvince = this@BaseOnActivity.getAddressByProvince("")
            Hawk.put("lstProvince", lstProvince)

           lstDistrict =  this@BaseOnActivity.getAddressByDistrict("")
            Hawk.put("lstDistrict", lstDistrict)

          lstSubDistrict =  this@BaseOnActivity.getAddressBySubDistrict("")
            Hawk.put("lstSubDistrict", lstSubDistrict)

          lstPostCode =  this@BaseOnActivity.getAddressByPostCode("")
            Hawk.put("lstPostCode", lstPostCode)

        }
    }

    @Throws(JSONException::class)
    fun validateAddressByProvince(keyWordProvince: String, keyWordDistrict: String, keyWordTumbon: String, keyWordPostalcode: String): JSONObject {
        var jObjReturn = JSONObject()
        // Parsing happens only when the cache is empty; stored text that is not valid JSON makes
        // the constructor throw JSONException.
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")
        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            // The district array was already read above, so a province entry without
            // "districtlist" throws even when it is not the one being searched.
            if (province != keyWordProvince) {
                continue
            }
            jObjReturn.put("province", province)
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")
                if (district != keyWordDistrict) {
                    continue
                }
                jObjReturn.put("district", district)
                // All tumbons of the matched district are scanned without an early exit, so with
                // duplicate names the value is simply put again.
                for (k in 0 until jTumbonArr.length()) {
                    //ดึง TUMBON จาก TUMBONLIST
                    val jTumbon = jTumbonArr.getJSONObject(k)
                    val tumbon = jTumbon.getString("tumbon")
                    val postalcode = jTumbon.getString("postalcode")

                    if (tumbon == keyWordTumbon) {
                        jObjReturn.put("tumbon", tumbon)
                    }

                    if (postalcode == keyWordPostalcode) {
                        jObjReturn.put("postalcode", postalcode)
                    }

                }//jTumbonArr
            } //jDistarricArr
        }//jProvinceArr
        return jObjReturn
    }

    /**
     * Lists "province>>tumbon" for every tumbon, and the district level does not appear in the
     * output. Example: province "P" with tumbons "T1" and "T2" gives ["P>>T1","P>>T2"].
     */
    private fun getAddressByProvince(query: String): ArrayList<String> {

        val jObjReturn = ArrayList<String>()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")
        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            // An empty query takes every province; otherwise only a province whose name equals the
            // query exactly is expanded.
            if (TextUtils.isEmpty(query)) {
                for (j in 0 until jDistarricArr.length()) {
                    //ดึง DISTARRICT จาก DISTARRICTLIST
                    val jDistarric = jDistarricArr.getJSONObject(j)
                    val district = jDistarric.getString("district")
                    //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                    val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                    for (k in 0 until jTumbonArr.length()) {
                        //ดึง TUMBON จาก TUMBONLIST
                        val jTumbon = jTumbonArr.getJSONObject(k)
                        val tumbon = jTumbon.getString("tumbon")
                        val posalCode = jTumbon.getString("postalcode")
                        jObjReturn.add("$province>>$tumbon")

                    }//jTumbonArr
                } //jDistarricArr
            } else {
                if (province == query) {
                    for (j in 0 until jDistarricArr.length()) {
                        //ดึง DISTARRICT จาก DISTARRICTLIST
                        val jDistarric = jDistarricArr.getJSONObject(j)
                        val district = jDistarric.getString("district")
                        //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                        val jTumbonArr = jDistarric.getJSONArray("tumbonlist")
                        for (k in 0 until jTumbonArr.length()) {
                            //ดึง TUMBON จาก TUMBONLIST
                            val jTumbon = jTumbonArr.getJSONObject(k)
                            val tumbon = jTumbon.getString("tumbon")
                            val posalCode = jTumbon.getString("postalcode")
                            jObjReturn.add("$province>>$tumbon")

                        }//jTumbonArr
                    } // jDistarricArr
                }

            }

        }//jProvinceArr
        return jObjReturn
    }

    /**
     * Lists every tumbon in the tree as "district>>tumbon", whatever the query argument holds.
     */
    private fun getAddressByDistrict(query: String): ArrayList<String> {

        val jObjReturn = ArrayList<String>()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")

        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                for (k in 0 until jTumbonArr.length()) {
                    //ดึง TUMBON จาก TUMBONLIST
                    val jTumbon = jTumbonArr.getJSONObject(k)
                    val tumbon = jTumbon.getString("tumbon")
                    val posalCode = jTumbon.getString("postalcode")
                    jObjReturn.add("$district>>$tumbon")
                }//jTumbonArr

            } //jDistarricArr


        }//jProvinceArr
        return jObjReturn
    }

    /**
     * Lists entries as "tumbon>>province"; an empty query takes all of them. Otherwise only
     * tumbons named exactly as the query are listed, which can still be several entries when the
     * same tumbon name occurs in different places.
     */
    private fun getAddressBySubDistrict(query: String): ArrayList<String> {

        val jObjReturn = ArrayList<String>()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")

        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                for (k in 0 until jTumbonArr.length()) {
                    //ดึง TUMBON จาก TUMBONLIST
                    val jTumbon = jTumbonArr.getJSONObject(k)
                    val tumbon = jTumbon.getString("tumbon")
                    val posalCode = jTumbon.getString("postalcode")

                    if (TextUtils.isEmpty(query)) {
                        jObjReturn.add("$tumbon>>$province")
                    } else if (query == tumbon) {
                        jObjReturn.add("$tumbon>>$province")
                    }


                }//jTumbonArr
            } //jDistarricArr
        }//jProvinceArr
        return jObjReturn
    }

    /**
     * Lists entries as "postalcode>>tumbon"; a postal code shared by several tumbons yields one
     * entry for each, e.g. query "10100" with two such tumbons gives two entries.
     */
    private fun getAddressByPostCode(query: String): ArrayList<String> {

        val jObjReturn = ArrayList<String>()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")

        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                for (k in 0 until jTumbonArr.length()) {
                    //ดึง TUMBON จาก TUMBONLIST
                    val jTumbon = jTumbonArr.getJSONObject(k)
                    val tumbon = jTumbon.getString("tumbon")
                    val posalCode = jTumbon.getString("postalcode")

                    if (TextUtils.isEmpty(query)) {
                        jObjReturn.add("$posalCode>>$tumbon")
                    } else if (query == posalCode) {
                        jObjReturn.add("$posalCode>>$tumbon")
                    }


                }//jTumbonArr
            } //jDistarricArr
        }//jProvinceArr
        return jObjReturn
    }

    /**
     * Returns the first tumbon named searchSubDistrict inside province searchProvince, in array
     * order, filled into a requestAddressModel with its district and postal code. A failed search
     * ends in a thrown NullPointerException rather than a null result, so callers have to catch
     * it.
     */
    fun getFullAddressByProvince(searchProvince: String, searchSubDistrict: String): requestAddressModel {

        val requestAddressModel = requestAddressModel()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")
        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")

            if (searchProvince == province) {
                for (j in 0 until jDistarricArr.length()) {
                    //ดึง DISTARRICT จาก DISTARRICTLIST
                    val jDistarric = jDistarricArr.getJSONObject(j)
                    val district = jDistarric.getString("district")
                    //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                    val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                    for (k in 0 until jTumbonArr.length()) {
                        //ดึง TUMBON จาก TUMBONLIST
                        val jTumbon = jTumbonArr.getJSONObject(k)
                        val tumbon = jTumbon.getString("tumbon")
                        val posalCode = jTumbon.getString("postalcode")
                        if (tumbon == searchSubDistrict) {
                            requestAddressModel.province = province
                            requestAddressModel.district = district
                            requestAddressModel.subDistrice = tumbon
                            requestAddressModel.postCode = posalCode
                            return requestAddressModel
                        }
                    }//jTumbonArr
                } // jDistarricArr
            }

        }//jProvinceArr
        // Reached only when no province and tumbon pair matched; this throw is the not-found
        // signal.
        throw NullPointerException()
    }

    /**
     * Performs the same province-then-tumbon search as getFullAddressByProvince, but the
     * parameters arrive in the opposite order, sub-district first.
     */
    fun getFullAddressBySubDistrict(searchSubDistrict: String, searchProvince: String): requestAddressModel {

        val requestAddressModel = requestAddressModel()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")
        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")

            if (searchProvince == province) {
                for (j in 0 until jDistarricArr.length()) {
                    //ดึง DISTARRICT จาก DISTARRICTLIST
                    val jDistarric = jDistarricArr.getJSONObject(j)
                    val district = jDistarric.getString("district")
                    //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                    val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                    for (k in 0 until jTumbonArr.length()) {
                        //ดึง TUMBON จาก TUMBONLIST
                        val jTumbon = jTumbonArr.getJSONObject(k)
                        val tumbon = jTumbon.getString("tumbon")
                        val posalCode = jTumbon.getString("postalcode")
                        if (tumbon == searchSubDistrict) {
                            requestAddressModel.province = province
                            requestAddressModel.district = district
                            requestAddressModel.subDistrice = tumbon
                            requestAddressModel.postCode = posalCode

                            return requestAddressModel
                        }
                    }//jTumbonArr
                } // jDistarricArr
            }

        }//jProvinceArr
        throw NullPointerException()
    }

    /**
     * Matches the district name in any province, then the tumbon inside that district; the first
     * pair in array order wins, and throws NullPointerException when none matches.
     */
    fun getFullAddressByDistrict(searchDistrict: String, searchSubDistrict: String): requestAddressModel {

        val requestAddressModel = requestAddressModel()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")
        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                if (searchDistrict == district) {
                    for (k in 0 until jTumbonArr.length()) {
                        //ดึง TUMBON จาก TUMBONLIST
                        val jTumbon = jTumbonArr.getJSONObject(k)
                        val tumbon = jTumbon.getString("tumbon")
                        val posalCode = jTumbon.getString("postalcode")
                        if (tumbon == searchSubDistrict) {
                            requestAddressModel.province = province
                            requestAddressModel.district = district
                            requestAddressModel.subDistrice = tumbon
                            requestAddressModel.postCode = posalCode

                            return requestAddressModel
                        }
                    }//jTumbonArr
                }

            } //jDistarricArr

        }//jProvinceArr
        throw NullPointerException()
    }

    /**
     * Ignores province and district and returns the first tumbon whose name and postal code both
     * match; for example, tumbon "T" listed under two postal codes is found only with the right
     * code.
     */
    fun getFullAddressByPostCode(searchPostCode: String, searchSubDistrict: String): requestAddressModel {

        val requestAddressModel = requestAddressModel()
        if (jResponse == null) {
            jResponse = JSONObject(SharePreferenceManager.getData("jResponse"))
        }
        val jRoot = jResponse!!
        val jProvinceArr = jRoot.getJSONArray("provincelist")

        for (i in 0 until jProvinceArr.length()) {
            //ดึง PROVINCE
            val jProvince = jProvinceArr.getJSONObject(i)
            val province = jProvince.getString("province")
            //ดึง DISTARRICTLIST ของ PROVINCE นั้น ๆ
            val jDistarricArr = jProvince.getJSONArray("districtlist")
            for (j in 0 until jDistarricArr.length()) {
                //ดึง DISTARRICT จาก DISTARRICTLIST
                val jDistarric = jDistarricArr.getJSONObject(j)
                val district = jDistarric.getString("district")
                //ดึง TUMBONLIST ของ DISTARRICT นั้น ๆ
                val jTumbonArr = jDistarric.getJSONArray("tumbonlist")

                for (k in 0 until jTumbonArr.length()) {
                    //ดึง TUMBON จาก TUMBONLIST
                    val jTumbon = jTumbonArr.getJSONObject(k)
                    val tumbon = jTumbon.getString("tumbon")
                    val posalCode = jTumbon.getString("postalcode")
                    if (tumbon == searchSubDistrict) {

                        if (searchPostCode == posalCode) {

                            requestAddressModel.province = province
                            requestAddressModel.district = district
                            requestAddressModel.subDistrice = tumbon
                            requestAddressModel.postCode = posalCode

                            return requestAddressModel

                        }


                    }
                }//jTumbonArr
            } //jDistarricArr

        }//jProvinceArr
        throw NullPointerException()
    }

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on every view this
     * activity inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Replaces any previously stored keyboard listener; passing null clears it.
     */
    fun addListenerKeyboard(listenerKeyBoard: ListenerKeyBoard?) {
        listenerKeyboard = listenerKeyBoard
    }

    /**
     * Replaces any previously stored focus listener; passing null clears it.
     */
    fun addListenerCurrentFocus(listenerCurrentFocus: ListenerCurrentFocus?) {
        this.listenerCurrentFocus = listenerCurrentFocus
    }

    var listenerKeyboard : ListenerKeyBoard? = null
    var listenerCurrentFocus : ListenerCurrentFocus? = null

    interface ListenerKeyBoard {
        fun onCloseKeyBoard(isCloseKeyboard : Boolean)
    }
    interface ListenerCurrentFocus {
        fun onLostFocus()
        fun onFocusEntryTelephone()
        fun onFocusEntryCode()
    }

    var permissionListener : PermissionListener? = null
    interface PermissionListener{
        fun onAllow()
        fun onDeny()
    }
    /**
     * Stores one permission listener, replacing any earlier one; null clears it.
     */
    public fun addPermisstionListener(permissionListener : PermissionListener?){
        this.permissionListener = permissionListener
    }


    /**
     * Forwarded to the delegate so it can react to a locale change made while this activity was
     * not in front.
     */
    public override fun onResume() {
        super.onResume()
        localizationDelegate.onResume(this)
    }

    /**
     * Passed through the delegate so application-level lookups use the chosen locale rather than
     * the system one.
     */
    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    /**
     * Every string and resource lookup in this activity goes through here, so they resolve against
     * the delegate's current locale.
     */
    override fun getResources(): Resources {
        return localizationDelegate.getResources(super.getResources())
    }

    /**
     * The delegate applies and stores the language for this activity; onBeforeLocaleChanged and
     * onAfterLocaleChanged, registered in onCreate, are its callbacks.
     */
    fun setLanguage(language: String?) {
        localizationDelegate.setLanguage(this, language)
    }

    fun setLanguage(locale: Locale?) {
        localizationDelegate.setLanguage(this, locale)
    }

    /**
     * Sets the language the delegate falls back on when none has been chosen.
     */
    fun setDefaultLanguage(language: String?) {
        localizationDelegate.setDefaultLanguage(language)
    }

    fun setDefaultLanguage(locale: Locale?) {
        localizationDelegate.setDefaultLanguage(locale)
    }

    fun getCurrentLanguage(): Locale {
        return localizationDelegate.getLanguage(this)
    }
    fun startActivityNoInternet (){
    }

    /**
     * Picks the drawable API by SDK level; on API 23 and above the result is forced non-null with
     * !!, so a missing drawable throws there.
     */
    fun getDrawableWrapper(context: Context, id : Int): Drawable {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getDrawable(id)!!
        } else {
            context.resources.getDrawable(id)
        }
    }
    /**
     * On API 23 and above the color is resolved through the context, which can apply its theme;
     * older devices use the Resources call without a theme.
     */
    fun getColorWrapper(context: Context, id : Int): Int {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getColor(id)
        } else {
            context.resources.getColor(id)
        }
    }
    companion object {
        const val GOOGLE_ANALYTIC_ACTION_OPEN = 1
        const val GOOGLE_ANALYTIC_ACTION_CLICKED = 2
        const val GOOGLE_ANALYTIC_ACTION_NONE = -1
        @JvmField
        val instance = BaseOnActivity()
        @JvmStatic
        fun getInstance() = instance
        /**
         * True only when external storage is mounted read-only; a fully writable mount returns
         * false.
         */
        fun isExternalStorageReadOnly(): Boolean {
            val extStorageState = Environment.getExternalStorageState()
            return if (Environment.MEDIA_MOUNTED_READ_ONLY == extStorageState) {
                true
            } else false
        }
        /**
         * True only in the fully mounted, read-write state.
         */
        private fun isExternalStorageAvailable(): Boolean {
            val extStorageState = Environment.getExternalStorageState()
            return if (Environment.MEDIA_MOUNTED == extStorageState) {
                true
            } else false
        }
    }
    var isForeground = false
    /**
     * The delegate is registered and created before super.onCreate so that the locale is in place
     * before the activity builds its configuration. requestWindowFeature must run before any
     * content view is set, which subclasses do after calling super.onCreate.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // An empty VmPolicy replaces the process-wide policy, turning off all VM-level StrictMode
        // checks.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        initialTracker()

        // R.integer.screen comes from qualifier-specific resources; the value 1 marks a small
        // screen, and the flag is stored on the ShareData singleton for other code to read.
        val resource = resources.getInteger(R.integer.screen)
        instance.Log("screen size = $resource")
        val smallScreen = resource == 1
        if (smallScreen) {
            ShareData.getInstance().isSmallScreen = true
        } else {
            ShareData.getInstance().isSmallScreen = false
        }

    }

    /**
     * Both callbacks are empty because the interface requires them; nothing extra happens around a
     * locale switch.
     */
    override fun onBeforeLocaleChanged() {}
    override fun onAfterLocaleChanged() {}
    /**
     * Step counter shared by requirePermission and onRequestPermissionsResult; it only ever grows,
     * and step 0 is decided by it rather than by the nCount argument.
     */
    private var countRequestPermission: Int = 0

    /**
     * Requests permissions step by step: 0 = location, camera and storage, 1 = camera, 2 = storage
     */
    protected fun requirePermission(nCount: Int) {
        // Runtime prompts exist only from API 23; on older devices permissions are granted at
        // install time, so nothing is asked. At step 0, all four permissions are requested as one
        // batch under the location code. The postfix ++ in the recursive calls passes the
        // counter's value from before the increment, e.g. counter 0 is passed as 0 and then
        // becomes 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (countRequestPermission == 0) {
                if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_LOCATION_PERMISSIONS)
                } else {
                    requirePermission(countRequestPermission++)
                }
            } else if (nCount == 1) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSIONS)
                } else {
                    requirePermission(countRequestPermission++)
                }
            } else if (nCount == 2) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSIONS)
                } else {
                    requirePermission(countRequestPermission++)
                }
            }
        }
    }
    var isRequestPermission = true
    /**
     * Each branch reads only grantResults[0], which for the batched request is fine location.
     * Granting it creates the GetLocationHelper tied to this activity, which getRequest later
     * reads coordinates from. An empty result array, as when the prompt is interrupted, logs
     * nothing but still advances the chain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {

            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log("Location permission")
                    GetLocationHelper.newInstance(this)
                } else {
                    Log("deny Location permission")
                }
            }
            requirePermission(countRequestPermission++)
        } else if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log("camera permission")
                } else {
                    Log("deny camera permission")
                }
            }
            requirePermission(countRequestPermission++)
        } else if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
            if (grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log("storage permission")
                } else {
                    Log("deny storage permission")
                }
            }
            requirePermission(countRequestPermission++)
        }
    }

    /**
     * Ensures a fixed folder exists directly under the external storage root: returns true if it
     * already exists or mkdirs creates it, and false if creation fails or anything throws. On
     * older API levels it needs the storage permission requested above.
     */
    fun createFile(): Boolean {
        try {
            val rootURI = Environment.getExternalStorageDirectory().toString()
            val dirFileName = "/Oishi"
            val myExternalFile = File("$rootURI$dirFileName")
            try {
                if (!myExternalFile.exists()) {
                    if (!myExternalFile.mkdirs()) {
                        return false
                    }
                }
                return true
            } catch (ex: Exception) {
                Log("ex = $ex")
            }
        } catch (e: Exception) {
            Log("" + e.toString())
        }
        return false
    }

    /**
     * Logs the message tagged with the caller's file and method
     */
    fun Log(message: String) {

        // On Android the first stack entries belong to the VM's stack capture,
        // Thread.getStackTrace and this method, so index 3 is the caller. A call from onCreate is
        // therefore tagged like "BaseOnActivity.kt-->onCreate". Every message is written at error
        // level.
        try {
            val currentThread = Thread.currentThread()
            val stackTrace = currentThread.stackTrace
            if (stackTrace != null) {
                if (stackTrace.size > 3) {
                    val methodName: String = stackTrace[3].methodName
                    val fileName: String? = stackTrace[3].fileName
                    Log.e("$fileName-->$methodName", message)
                } else {
                    Log.e("Log", "message = $message")
                }
            }
        } catch (ex: Exception) {
            Log.e("Log", "-->ex = $ex")
        }
    }

    /**
     * Returns the label the package manager reports for this package, or "" when the package
     * cannot be found.
     */
    fun getAppName(): String {
        val packageManager = this.packageManager
        var appInfo: ApplicationInfo?
        try {
            appInfo = packageManager.getApplicationInfo(applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            appInfo = null
        }

        return (if (appInfo != null) packageManager.getApplicationLabel(appInfo) else "") as String
    }

    /**
     * Reads a boolean resource whose value depends on which resource qualifiers match the device.
     */
    fun isTablet(): Boolean {
        return resources.getBoolean(R.bool.isTablet)
    }

    /**
     * getHeightStatusBar
     *
     * @return status bar height in pixels, or 0 if not found
     */
    fun getHeightStatusBar(identifier: String?): Int {
        val resourceId = resources.getIdentifier(STATUS_BAR, "dimen", "android")
        var result = 0
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        Log("result = $result")
        return result
    }

    /**
     * initial Tracker
     */
    private fun initialTracker() {
        // The Application is cast to BaseApplication, and the tracker is whatever its
        // getDefaultTracker returns.
        val baseApplication = application as BaseApplication
        if (baseApplication == null) {
            Log("application == null")
            return
        }

        mTracker = baseApplication.getDefaultTracker()
    }

    /**
     * tracker datas
     *
     * @param label  = page name
     * @param action = open , clicked
     */
    fun tracker(label: String, action: Int) {
            if (mTracker == null) initialTracker()
            try {

                if (GOOGLE_ANALYTIC_ACTION_OPEN == action) {
                    mTracker!!.send(
                        HitBuilders.EventBuilder()
                            .setCategory("page")
                            .setAction("opened")
                            .setLabel(label)
                            .build()
                    )
                    Log("label = $label--- GOOGLE_ANALYTIC_ACTION_OPEN ---")

                }
                if (GOOGLE_ANALYTIC_ACTION_CLICKED == action) {
                    var labelSourceRaw: String
                    // userLanguage is fixed to "th", so the label's last two characters are
                    // swapped for "th": "home_en" becomes "home_th". A label shorter than two
                    // characters makes substring throw, which the outer catch logs, and no event
                    // is sent.
                    var userLanguage = "th"
                    if (userLanguage == "th") {
                        labelSourceRaw = label.substring(label.length - 2, label.length)
                        labelSourceRaw = label.removeSuffix(labelSourceRaw) + "th"
                    } else {
                        labelSourceRaw = label.substring(label.length - 2, label.length)
                        labelSourceRaw = label.removeSuffix(labelSourceRaw) + "en"
                    }
                    mTracker!!.send(
                        HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("clicked")
                            .setLabel(labelSourceRaw)
                            .build()
                    )
                    Log("label = $labelSourceRaw---> GOOGLE_ANALYTIC_ACTION_CLICKED <----")
                    try {
                        callStatLog(labelSourceRaw)
                    } catch (ex: Exception) {
                        Log("ex = $ex")
                    }
                }
                // Runs after every call whatever the action, as long as nothing threw earlier.
                mTracker!!.enableAdvertisingIdCollection(true)
            } catch (ex: Exception) {
                Log(ex.toString())
            }
    }

    /**
     * Skips reporting when the stat URL is empty; otherwise a StatLog is constructed with this
     * activity and the label, and the object is not kept. Failures are logged with the label.
     */
    private fun callStatLog(nameStat: String) {
        try {
            if (!TextUtils.isEmpty(ApiHelper.URL_STAT)) {
                ApiManager.ApiMangerParams().url = ApiHelper.URL_STAT
                StatLog(this, nameStat)
            }
        } catch (ex: Exception) {
            Log("nameStat = $nameStat , ex = $ex")
        }
    }

    /**
     * get version name
     */
    fun getVersionName(): String {
        // The value is a literal, so it does not follow the versionName of the installed package.
        try {
            return "7.25.19" // appVersionName
        } catch (ex: Exception) {
            Log(ex.toString())
        }

        return ""
    }

    /**
     * Returns the Android ID, or a random UUID if it cannot be read
     */
    fun getKeyUniqueDevice(): String {
        // Falls back to a fresh random UUID when the secure setting cannot be read, including a
        // null result assigned to the non-null String. That fallback is not stored, so two failing
        // calls return different keys.
        var key: String
        try {
            key = android.provider.Settings.Secure.getString(
                this@BaseOnActivity.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
        } catch (ex: Exception) {
            key = UUID.randomUUID().toString()
        }

        return key
    }

    /**
     * request Parameter although recall request API
     */
    fun getRequest(): HashMap<String, String> {
        // Builds the common form parameters sent with API requests. The stored device id, FCM
        // value, token, language and a fixed app version are combined with constant access and
        // device markers.
        val uniqueKey = SharePreferenceManager.getData("device_id")
        val map = HashMap<String, String>()

        var fcm = SharePreferenceManager.getData("fcm")
        if (TextUtils.isEmpty(fcm)) fcm = ""
        if (getToken() == null) {
            map["token"] = ""
        } else {
            map["token"] = getToken()!!
        }
        map["fcm"] = fcm
        map["lang"] = getLanguage()
        map["deviceid"] = uniqueKey
        map["access"] = "mobileapp"
        map["appversion"] = getVersionName()
        map["device"] = "android"
        map["osversion"] = utils.getOSVersion()
        try {
            // Coordinates are sent as "" when there is no helper, no current fix, or any
            // exception; otherwise they are concatenated into strings, e.g. latitude 13.75 becomes
            // "13.75".
            if (GetLocationHelper.getInstance(this) == null) {
                map["lat"] = ""
                map["long"] = ""
            } else if (GetLocationHelper.getInstance(this)
                    .getCurrentLatLng() == null
            ) {
                map["lat"] = ""
                map["long"] = ""
            } else {
                map["lat"] = "" + GetLocationHelper.getInstance(this).getCurrentLatLng().getLatitude()
                map["long"] = "" + GetLocationHelper.getInstance(this).getCurrentLatLng().getLongitude()
            }
        } catch (ex: Exception) {
            map["lat"] = ""
            map["long"] = ""
        }

        return map
    }

    /**
     * request Parameter although recall request API
     */
    fun getRequestJson(): JSONObject {
        val uniqueKey = SharePreferenceManager.getData("device_id")
        val jObjReturn = JSONObject()

        var fcm = SharePreferenceManager.getData("fcm")
        if (TextUtils.isEmpty(fcm)) fcm = ""
        try {
            jObjReturn.put("token", if (getToken() == null) "" else getToken())
            jObjReturn.put("fcm", fcm)
            jObjReturn.put("lang", getLanguage())
            jObjReturn.put("deviceid", uniqueKey)
            jObjReturn.put("access", "mobileapp")
            jObjReturn.put("appversion", getVersionName())
            jObjReturn.put("device", "android")
            jObjReturn.put("osversion", utils.getOSVersion())
            if (GetLocationHelper.getInstance(this) == null) {
                jObjReturn.put("lat", "")
                jObjReturn.put("long", "")
            } else if (GetLocationHelper.getInstance(this)
                    .getCurrentLatLng() == null
            ) {
                jObjReturn.put("lat", "")
                jObjReturn.put("long", "")
            } else {
                jObjReturn.put("lat", "" + GetLocationHelper.getInstance(this).getCurrentLatLng().getLatitude())
                jObjReturn.put("long", "" + GetLocationHelper.getInstance(this).getCurrentLatLng().getLongitude())
            }
        } catch (ex: Exception) {
        }

        return jObjReturn
    }

    fun toastNotification(body: String?) {
    }

    fun toastSendCodeSuccess() {
    }

    /**
     * get Token user login
     *
     * @return token, or "" when there is no stored model or its token is empty
     */
    fun getToken(): String? {
        // Reads the logged-in model from Hawk; a stored model with an empty token shows a short
        // toast and returns "", and no stored model returns "" silently.
        val model: GetInfoModel? = Hawk.get("GetInfoModel")
        if (model != null) {
            if (TextUtils.isEmpty(model.token)) {
                Toast.makeText(this, "TOKEN == NULL!!!!", Toast.LENGTH_SHORT).show()
                return ""
            }
            return model.token
        }

        return ""
    }

    /**
     * get Language
     */
    fun getLanguage(): String {
        // Uses the LanguageModel stored in Hawk when present; otherwise the default is "th".
        if (Hawk.contains("LanguageModel")) {
            return Hawk.get<LanguageModel>("LanguageModel").language
        }
        return "th"
    }

    fun closeKeyboard(isCloseKeyboard : Boolean){
    }
}
