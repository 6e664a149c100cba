/*
 * Groups the callback interfaces that asynchronous requests use to hand back results. A caller
 * implements one interface and the code doing the work calls back its methods. Every interface has
 * an onCodeFail that receives a String, beside success methods that carry the parsed models.
 */
package com.adapter.oishi.InterfaceListener

import com.adapter.oishi.Model.BannerButtonModel
import com.adapter.oishi.Model.BannerModel
import com.adapter.oishi.Model.GetInfoModel
import com.adapter.oishi.Model.PrizeModel
import com.adapter.oishi.Model.RedeemModel
import com.google.firebase.database.DataSnapshot

class Listener {
    interface LoginListener {
        fun onCodeSuccess(model: GetInfoModel)
        fun onCodeFail(result: String)
    }


    interface CheckTokenListener {
        fun onSuccess(success: Boolean)
        fun onCodeFail(result: String)
    }

    interface GetProfileInfoListener {
        fun onSuccess(profileModel: GetInfoModel)
        fun onCodeFail(result: String)
        /**
         * Besides plain success and failure, a profile result can take two more paths, and each of
         * them still delivers the full GetInfoModel.
         */
        fun onShowConsent(profileModel: GetInfoModel)
        fun onForceUpdateAddress(profileModel: GetInfoModel)
    }

    interface GetRewardList {
        fun onSuccess(listRewardList: ArrayList<RedeemModel>)
        fun onCodeFail(result: String)
        /**
         * onValidEnd still receives the reward list, so a caller can show the items while handling
         * that case differently.
         */
        fun onValidEnd(listRewardList: ArrayList<RedeemModel>)
    }

    interface GetFlashDealList {
        fun onSuccess(flashDealList: ArrayList<RedeemModel>)
        fun onCodeFail(result: String)
        fun onValidEnd(flashDealList: ArrayList<RedeemModel>)
    }

    interface GetLuckyList {
        fun onSuccess(listRewardList: ArrayList<PrizeModel>)
        fun onCodeFail(result: String)
    }

    interface GetBannerList {
        fun onSuccess(
            lstBannerModel: ArrayList<BannerModel>,
            lstBannerButtonModel: ArrayList<BannerButtonModel>
        )

        fun onCodeFail(result: String)
    }

    interface RedeemLucky {
        /**
         * Callers may leave out countDown and expiretime, which then become 0 and "".
         * Implementations cannot redeclare these defaults in their overrides.
         */
        fun onCodeSuccess(code: String, countDown: Int = 0, expiretime: String = "")

        fun onCodeFail(result: String)
        fun onItemSoldOut()
        fun onLimitRedeem()
        fun onValidEnd()
        fun onValidStart()
        fun onActivateStart()
        fun onInsufficientPoints()
    }

    interface ResponseConsentListener {
        fun onSuccess()
        fun onCodeFail(result: String)
    }

    interface LoginAutoListener {
        fun onLogin()
        fun onCodeFail(result: String)
    }

    interface GetURLFormFirebaseListener {
        /**
         * The snapshot is nullable, so implementations must check it before reading it.
         */
        fun onSuccess(dataSnapshot: DataSnapshot?)

        fun onCodeFail(result: String)
    }

}
