/*
 * Holds the app's in-app-purchase state as three flags copied from IAPPreferences: subscribed from
 * isProPurchased, loggedIn from isSubscribed, and manualPro from isIapBcSubscribe. A lazily
 * created singleton loads them once. Each setter writes the preference first and then the flag,
 * and refresh reloads all three and queries billing for the given products. isPremium, isFree and
 * restrictionChecker all derive their answers from these flags.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.renvivel.billing.BillingCallbacks;
import com.torletro.beautycircle.utility.ListenerHolder;
import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;

public class IAPInfo {
    private static IAPInfo instance;
    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    private final AtomicBoolean loggedIn = new AtomicBoolean(false);
    private final AtomicBoolean manualPro = new AtomicBoolean(false);

    public static class PurchaseInfo extends Model {

        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }

        public ArrayList<Info> purchaseList;
    }

    private static final Object lock = new Object();

    public static ListenerHolder.CallbackListener restrictionChecker = IAPInfo::isRegionRestricted;

    private IAPInfo() {
        subscribed.set(IAPPreferences.isProPurchased());
        loggedIn.set(IAPPreferences.isSubscribed());
        manualPro.set(IAPPreferences.isIapBcSubscribe());
    }

    /**
     * Creates the instance on the first call, checking again under the lock so that two racing
     * callers do not both construct it.
     */
    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }

        }
        return instance;
    }

    public void setLoginInfo(String subscribedId, String orderId) {
        // Locking on the loggedIn object orders this update with isPremium, setManualPro and the
        // reload in refresh.
        synchronized (loggedIn) {
            IAPPreferences.setSubscribedId(subscribedId);
            IAPPreferences.setOrderId(orderId);
            // loggedIn becomes true only for a non-empty subscribedId.
            loggedIn.set(!TextUtils.isEmpty(subscribedId));
        }
    }

    /**
     * Only a subscription or the pro state the app was given counts: no test-config file (its fake
     * subscription) makes this true.
     */
    public boolean isPremium() {
        synchronized (loggedIn) {
            return loggedIn.get() || manualPro.get();
        }
    }

    public void setManualPro(boolean pro) {
        synchronized (loggedIn) {
            IAPPreferences.setIapBcSubscribe(pro);
            manualPro.set(pro);
        }
    }

    public boolean isFree() {
        // True only when none of the three flags is set; for example, manualPro alone makes
        // isPremium true and isFree false.
        return !(isPremium() || isSubscribed());
    }

    public boolean isSubscribed() {
        // Locks the subscribed object, a different monitor from the one the other flags use.
        synchronized (subscribed) {
            return subscribed.get();
        }
    }

    /**
     * Reads the flags again from IAPPreferences and asks billing about the given products. Nothing
     * is marked bought here: the state stays what the preferences and billing report.
     */
    public void refresh(java.util.List<IAPStruct.IapItem> pids) {
        synchronized (loggedIn) {
            subscribed.set(IAPPreferences.isProPurchased());
            loggedIn.set(IAPPreferences.isSubscribed());
            manualPro.set(IAPPreferences.isIapBcSubscribe());
        }
        final ArrayList<String> productIds = new ArrayList<>();
        // Null items and items with an empty pid are skipped, and billing is queried only if at
        // least one id remains.
        for (IAPStruct.IapItem item : pids) {
            if (item != null && !TextUtils.isEmpty(item.pid)) {
                productIds.add(item.pid);
            }
        }
        if (!productIds.isEmpty()) {
            new IAPUtils().queryInventory(productIds, new BillingCallbacks.QueryCallback() {
            });
        }
    }

    private static boolean isRegionRestricted() {
        // Restricted when the current store is China or when the user is not on the free tier.
        return StoreProvider.CURRENT.isChina() || !getInstance().isFree();
    }
}
