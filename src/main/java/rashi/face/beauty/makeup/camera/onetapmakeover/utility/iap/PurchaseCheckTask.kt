/*
 * Chains subscription checks so each runCheck runs only after every earlier check finishes, on the
 * IO scheduler. Each check reads the premium, account-hold and delete flags when it runs. It then
 * does one of three things: queries collection items and stores them categorized, deletes the
 * makeup collection, or disables it. checkCompletable is the tail of that chain and
 * collectionItemGuid holds the latest categorized result. Both are volatile so other threads read
 * the newest instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap

import android.annotation.SuppressLint
import com.pf.common.rx.LogErrorConsumer
import com.pf.common.utility.Log
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.SubItemInfo
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import java.util.concurrent.Callable

object PurchaseCheckTask {
    private const val LOG_TAG = "CheckPurchaseTask"

    @Volatile
    var checkCompletable: Completable = Completable.complete()
        private set

    @Volatile
    private var collectionItemGuid =
        IAPWebStoreHelper.CategorizedItems()

    fun getCollectionItemGuid(): IAPWebStoreHelper.CategorizedItems {
        return collectionItemGuid
    }

    fun setCollectionItemGuid(collectionItemGuid: IAPWebStoreHelper.CategorizedItems) {
        PurchaseCheckTask.collectionItemGuid = collectionItemGuid
    }

    @SuppressLint("CheckResult")
    fun runCheck(): Completable {

        Log.d(LOG_TAG, "run()")
        // defer makes the flags be read when this link actually runs, not when runCheck is called.
        // cache makes the link run once and replay its result, so callers subscribing to the
        // returned Completable do not start a second check.
        checkCompletable = checkCompletable.andThen(Completable.defer(CollectionItemCallable)).cache().subscribeOn(Schedulers.io())
        // This subscription starts the work right away and only logs completion or errors.
        checkCompletable.subscribe(LogCompleteAction, LogErrorConsumer.INSTANCE)
        return checkCompletable
    }

    private object CollectionItemCallable : Callable<CompletableSource> {
        @Throws(Exception::class)
        override fun call(): CompletableSource {
            return checkSubscription()
        }

        private fun checkSubscription(): CompletableSource {
            val isSubscribed = IAPInfo.getInstance().isPremium()
            val isAccountHold = IAPPreferences.isAccountOnHold()
            val isNeedToDeleteMakeupCollection =
                IAPPreferences.isNeedToDeleteMakeupCollection()
            Log.d(LOG_TAG, "isSubscribed: $isSubscribed")
            Log.d(LOG_TAG, "isAccountHold: $isAccountHold")
            Log.d(LOG_TAG, "isNeedToDeleteMakeupCollection: $isNeedToDeleteMakeupCollection")
            // Account hold is handled like an active subscription, keeping the collection and
            // refreshing the stored categories. Example: not premium, not on hold, delete flag
            // true gives deleteMakeupCollection; all three false gives disableMakeupCollection.
            return if (isAccountHold || isSubscribed) {
                PanelDataCenter.queryCollectionItems().flatMapCompletable(CollectionToCompletableMapper)
            } else if (isNeedToDeleteMakeupCollection) {
                PanelDataCenter.deleteMakeupCollection()
            } else {
                PanelDataCenter.disableMakeupCollection()
            }
        }

        private object CollectionToCompletableMapper :
            Function<List<SubItemInfo>, Completable> {
            @Throws(Exception::class)
            override fun apply(list: List<SubItemInfo>): Completable {
                return toCompletable(list)
            }

            private fun toCompletable(it: List<SubItemInfo>): Completable {
                // The categorization runs only when this Completable is subscribed, after the
                // query has emitted its list.
                return Completable.fromRunnable(CollectionGuidRunnable(it))
            }

            private class CollectionGuidRunnable(val list: List<SubItemInfo>) : Runnable {
                override fun run() {
                    setCollectionItemGuid(IAPWebStoreHelper.categorizeItems(list))
                }
            }
        }
    }

    private object LogCompleteAction : Action {
        override fun run() {
            Log.d(LOG_TAG, "run() complete")
        }
    }
}
