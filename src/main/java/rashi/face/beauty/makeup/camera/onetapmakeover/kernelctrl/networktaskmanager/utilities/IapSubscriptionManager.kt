/*
 * Decides whether the signed-in account counts as subscribed, either by asking the server or by
 * reading a locally cached flag, and reports active subscriptions back to the server.
 * checkIapStatus is the entry point: a signed-out user clears the manual pro flag and gets false,
 * while a signed-in user goes through queryIapStatus. queryIapStatus calls the server only when
 * forced or when isAccountChanged says the cache is stale. parseBcResult then writes the manual
 * pro flag and records the user id. registerAccountListener makes every account change run a
 * forced check on a computation thread, followed by updateIapAccount on the main thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities

import android.annotation.SuppressLint
import android.text.TextUtils
import com.torletro.beautycircle.model.network.NetworkUser
import com.torletro.beautycircle.utility.AccountManager
import com.renvivel.model.network.account.UserInfo
import com.pf.common.utility.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networkmanager.request.CheckAccountHoldTask
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences

object IapSubscriptionManager {
    /**
     * Holds the running forced check, so subscribeCheck starts no second one until this is
     * disposed.
     */
    private var disposable: Disposable? = null
    /**
     * Kept so that repeated registerAccountListener calls hand AccountManager the same listener
     * instance.
     */
    private var accountListener: AccountManager.AccountListener? = null

    /**
     * Storing the user id after reporting lets later non-forced checks for this user read the
     * cache, unless shouldSubscribeWithBcServer still asks for a server call.
     */
    fun updateIapAccount(subscribed: Boolean) {
        if (isBCSign() && subscribed) {
            Log.infoCode("Update Iap Start")
            NetworkUser.updateIAP(AccountManager.getAccountToken(), "SUBSCRIBE", CheckAccountHoldTask.buildAccountHoldToken())
            val userId: Long = AccountManager.getUserId()
            IAPPreferences.setLastUserIdSubscribedWithBcServer(userId)
        }
    }

    /**
     * Emits no error: a failure in the signed-in path is logged and turned into false, after the
     * manual pro flag is cleared.
     */
    fun checkIapStatus(bForce: Boolean): Single<Boolean> {
        return Single.just(isBCSign())
                .flatMap(Function { isSign: Boolean -> if (isSign) queryIapStatus(bForce) else Single.just(restoreFalse()) })
                .onErrorReturn(Function { throwable: Throwable ->
                    Log.infoCode(throwable)
                    restoreFalse()
                })
    }

    private fun queryIapStatus(isForce: Boolean): Single<Boolean> {
        // For example, a last recorded id of 42 and a current id of 57 send a network request even
        // when isForce is false.
        return if (isForce || isAccountChanged) {
            Log.infoCode("Check Iap Start bForce:$isForce")
            NetworkUser.checkIAP(AccountManager.getAccountToken())
                    .toSingle()
                    .map(Function { response: UserInfo.CheckIAPResponse ->
                        Log.infoCode("Receive server response : $response ")
                        response.results
                    })
                    .map(Function { list: ArrayList<UserInfo.CheckIAPInfo> -> parseBcResult(list) })
        }
        else {
            Log.infoCode("Check Iap by local cache, bForce:$isForce")
            Single.just(IAPPreferences.isIapBcSubscribe())
        }
    }

    private val isAccountChanged: Boolean
        private get() {
            Log.infoCode("is id change", !(IAPPreferences.getLastUserIdSubscribedWithBcServer() == AccountManager.getUserId()), " ; one day: ", IAPPreferences.shouldSubscribeWithBcServer())
            // The cache is treated as stale when the stored id differs from the current user or
            // the preference asks for a new server check.
            return IAPPreferences.getLastUserIdSubscribedWithBcServer() != AccountManager.getUserId() || IAPPreferences.shouldSubscribeWithBcServer()
        }

    // Only the first entry of the server response is evaluated.
    private fun parseBcResult(list: ArrayList<UserInfo.CheckIAPInfo>): Boolean {
        Log.infoCode("Server Response list size: $list")
        for (iapInfo in list) {
            // The manual pro flag follows the first entry's subscribed value, whether it is true
            // or false.
            IAPInfo.getInstance().setManualPro(iapInfo.subscribed)
            // An account hold, an order id or a product id marks the request time and stores the
            // user id, which lets the next non-forced check use the cache.
            if (iapInfo.accountHold
                    || !TextUtils.isEmpty(iapInfo.orderId) || !TextUtils.isEmpty(iapInfo.productId)) {
                IAPPreferences.markSubscribeBcServerRequest()
                val userId: Long = AccountManager.getUserId()
                IAPPreferences.setLastUserIdSubscribedWithBcServer(userId)
            }
            Log.infoCode("parseBcResult success.")
            return iapInfo.subscribed
        }
        // An empty list yields false and leaves the manual pro flag unchanged.
        return false
    }

    private fun restoreFalse(): Boolean {
        Log.infoCode("Restore false")
        IAPInfo.getInstance().setManualPro(false)
        return false
    }

    @SuppressLint("CheckResult")
    private fun subscribeCheck() {
        Log.infoCode("isBCSign:" + isBCSign() + " , isSubscribe:" + IAPPreferences.isSubscribed())
        if (disposable != null && !disposable!!.isDisposed) {
            return
        }
        // The check's own result is ignored; updateIapAccount receives the stored
        // IAPPreferences.isSubscribed() value instead.
        disposable = checkIapStatus(true)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { sub: Boolean -> updateIapAccount(IAPPreferences.isSubscribed()) },
                        Consumer { throwable: Throwable -> Log.infoCode(throwable) })
    }

    fun registerAccountListener() {
        val listener = accountListener ?: AccountManager.AccountListener { subscribeCheck() }
        accountListener = listener
        AccountManager.addAccountListener(listener)
    }

    /**
     * Signed in means only that the account token is not null.
     */
    fun isBCSign(): Boolean = AccountManager.getAccountToken() != null
}
