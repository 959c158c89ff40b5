/*
 * Process-wide set of purchase callbacks kept in insertion order without duplicates. Adding and
 * removing lock on the set itself, so threads do not change it at the same time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap

import com.renvivel.billing.BillingCallbacks
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

object IapCallbackRegistry {
    private var initialized = AtomicBoolean()
    private val callbacks: MutableSet<PurchaseCallback>

    fun addCallback(callback: PurchaseCallback) {
        synchronized(callbacks) { callbacks.add(callback) }
    }

    fun removeCallback(callback: PurchaseCallback) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }

    /**
     * Implementers get billing query results and whether an account hold was found.
     */
    interface PurchaseCallback {
        fun onPurchaseResult(queryCallback: BillingCallbacks.QueryCallback)

        fun onAccountHoldCallback(found: Boolean)
    }

    init {
        callbacks = LinkedHashSet()
    }
}
