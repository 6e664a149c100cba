/*
 * Drives the register dialog's Next button as a step machine over owner.page. Each step checks the
 * current page with isValidDateRegister and runs any server checks through callbacks. It then
 * saves the page, moves forward with a cap at PAGE_VERIFY, rebinds the view, and writes any
 * failure into tvError. The verify step registers the user and then stores the profile, logs
 * analytics and sends consent. Page changes happen only inside the callbacks, so the step stays
 * put until the server answers.
 */
package com.adapter.oishi.Fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.adapter.oishi.Activity.TabActivity
import com.adapter.oishi.EventBusModel.GetProfileInfoEvent
import com.adapter.oishi.InterfaceListener.Listener
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.RegisterModel
import com.facebook.appevents.AppEventsLogger
import com.orhanobut.hawk.Hawk

import digital.adapter.oishi.Activity.R

import org.greenrobot.eventbus.EventBus

class RegisterNextClickListener(private val owner:dlgRegisterFragment) : View.OnClickListener{
    override fun onClick(v: View?) {
        // On the email page, two server checks are chained: existing-email first, then
        // valid-email. The page advances only when both report onValid.
        if (owner.page == owner.PAGE_EMAIL_AND_PASSWORD) {
            if (owner.isValidDateRegister(owner.page)) {
                owner.callApiCheckExistingEmail(object : dlgRegisterFragment.CheckEmailValidListener {
                    override fun onValid() {
                        owner.callApiCheckValidEmail(object : dlgRegisterFragment.CheckEmailValidListener {
                            override fun onValid() {
                                owner.trackClickAction("Register_start")
                                owner.save(owner.page)
                                // The page goes up by one and is clamped back if it passes
                                // PAGE_VERIFY, so this path never goes beyond verify.
                                // PAGE_REGISTER_SUCCESS is reached only through the register
                                // callback.
                                owner.page++
                                if (owner.page > owner.PAGE_VERIFY) {
                                    owner.page = owner.PAGE_VERIFY
                                }
                                // Clearing the error before rebinding stops a message from a
                                // failed attempt carrying over to the next page.
                                owner.requireView().findViewById<TextView>(R.id.tvError).text = ""
                                owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
                                owner.bindView(owner.page)

                            }

                            // If either check fails, the server's detail is shown and the page
                            // stays the same, so the user can press Next again.
                            override fun onFalse(errorDetail: String) {
                                owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                                owner.requireView().findViewById<TextView>(R.id.tvError).text = errorDetail
                            }

                        })
                    }

                    override fun onFalse(errorDetail: String) {
                        owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                        owner.requireView().findViewById<TextView>(R.id.tvError).text = errorDetail
                    }

                })
            }
        } else {
            if (owner.page == owner.PAGE_NAME_BOF_SEX) {

                if (owner.isValidDateRegister(owner.page)) {
                    owner.trackClickAction("Register_fillname")
                    owner.requireView().findViewById<TextView>(R.id.tvError).text = ""
                    owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
                    // This page needs no server call, so it saves and advances right after local
                    // validation.
                    owner.save(owner.page)
                    owner.page++
                    if (owner.page > owner.PAGE_VERIFY) {
                        owner.page = owner.PAGE_VERIFY
                    }
                    owner.bindView(owner.page)
                }
            } else if (owner.page == owner.PAGE_TEL) {
                if (owner.isValidDateRegister(owner.page)) {
                    var edtTel = owner.requireView().findViewById<EditText>(R.id.edtTel)
                    // The raw text of edtTel is what gets checked. Advancing waits for the
                    // existing-mobile check's onSuccess.
                    owner.callApiCheckExistingMobile(edtTel.text.toString(), object : dlgRegisterFragment.CheckExistingListener {
                        override fun onSuccess() {
                            owner.trackClickAction("Register_fillmob")
                            owner.requireView().findViewById<TextView>(R.id.tvError).text = ""
                            owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.GONE
                            owner.save(owner.page)
                            owner.page++
                            if (owner.page > owner.PAGE_VERIFY) {
                                owner.page = owner.PAGE_VERIFY
                            }
                            owner.bindView(owner.page)

                        }

                        override fun onFail(result: String) {
                            owner.requireView().findViewById<TextView>(R.id.tvError).text = result
                            owner.requireView().findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                        }

                    })
                }
            } else if (owner.page == owner.PAGE_VERIFY) {
                if (owner.isValidDateRegister(owner.page)) {
                    // Reassigning the same page keeps the user on verify while the request runs.
                    owner.page = owner.PAGE_VERIFY
                    // When checkAccepted is false, nothing further happens here and this code
                    // shows no error.
                    if (owner.checkAccepted()) {
                        // The registerModel must already have been filled by the earlier save
                        // calls, or the !! throws.
                        var registerModel: RegisterModel = owner.registerModel!!
                        owner.callApiRegister(registerModel, object : dlgRegisterFragment.RegisterListener {
                            override fun onCodeSuccess(profileModel: GetInfoModel) {
                                owner.page = owner.PAGE_REGISTER_SUCCESS
                                owner.bindView(owner.page)

                                // Stores the profile with Hawk under the key "GetInfoModel" so it
                                // outlasts this dialog.
                                Hawk.put("GetInfoModel", profileModel)

                                val activity = owner.activity as TabActivity
                                activity.onClickAnalytics("register_complete")
                                AppEventsLogger.newLogger(activity).logEvent("register_complete")
                                (owner.mActivity as TabActivity).callApiConsent(owner.accept, owner.accept1, object : Listener.ResponseConsentListener {
                                    override fun onSuccess() {
                                        EventBus.getDefault().post(GetProfileInfoEvent())
                                    }

                                    override fun onCodeFail(result: String) {

                                    }

                                })
                            }

                            override fun onCodeFail(result: String) {
                                // A failed registration only shows a toast. The page stays on
                                // verify, so Next can be pressed again.
                                Toast.makeText(owner.mActivity, result, Toast.LENGTH_LONG).show()
                            }

                        })
                    }
                }
            } else if (owner.page >= owner.PAGE_REGISTER_SUCCESS) {
                // Any page at or after the success page closes the dialog and then reports the new
                // account to newAccountListener, if one is set.
                owner.trackClickAction("Register_startapp")
                owner.dismissAllowingStateLoss()

                if (owner.newAccountListener != null) {
                    owner.newAccountListener!!.onLoginSuccess()
                }
            } else {
                // Any other page just advances, with no validation or saving, under the same cap
                // at PAGE_VERIFY.
                owner.page++
                if (owner.page > owner.PAGE_VERIFY) {
                    owner.page = owner.PAGE_VERIFY
                }
                owner.bindView(owner.page)
            }
        }
    }

}
