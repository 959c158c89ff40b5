/*
 * Wraps a billing client for inventory queries, purchase flows and activity results, and adds
 * static helpers for one-time billing setup and purchase checks. initialize runs setup on a
 * computation thread. Setup builds the product id list from stored preferences and queries
 * inventory on the main thread. getPurchaseStatus first looks the style up among panel listings on
 * an io thread. Only when no listing contains the style does it check the active state's pattern
 * guids against the pattern database for premium patterns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.billing.GoogleBillingClient;
import com.renvivel.billing.IabConfig;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.IapSubscriptionManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateHelper;

public class IAPUtils {

    static {
        // Runs once when the class loads: beta builds and IAP test mode set hasPurchased to true
        // before any billing call.
        IabConfig.hasPurchased = PackageUtils.isBetaBuild(Globals.getAppContext()) || TestConfigHelper.getInstance().isEnableIapTestMode();
    }

    /**
     * Result of a purchase check; collectionGuid holds the matching listing's collection, or is
     * empty when the look was found through a premium pattern or not at all.
     */
    public static final class PurchaseStatus {
        public final boolean purchased;
        public final String collectionGuid;

        public PurchaseStatus(final boolean purchased, final String collectionGuid) {
            this.purchased = purchased;
            this.collectionGuid = collectionGuid;
        }
    }

    /**
     * Set on the first initialize call so later calls return early unless forceSetupBilling is
     * true.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Shared "not purchased" result with an empty collection guid.
     */
    public static final PurchaseStatus defaultStatus = new PurchaseStatus(false, "");

    //initialize iap utils
    public static void initialize(final boolean forceSetupBilling) {
        if (initialized.get() && !forceSetupBilling) {
            return;
        }
        initialized.set(true);
        // Any exception from setup is swallowed by onErrorComplete, so callers never see it.
        Completable.fromAction(() -> {
            IAPUtils.runInitialization();
        }).onErrorComplete().subscribeOn(Schedulers.computation()).subscribe();
    }

    private static void runInitialization() throws Exception {
        Log.debugToCrashlytics("IAPUtils", "iapUtilsInitialize start");
        final IAPUtils iapUtils = new IAPUtils();
        final ArrayList<String> productIds = new ArrayList<>();
        // The pro product is always queried. The subscribed id is added when a subscription is
        // recorded; otherwise the account-hold purchase id is added, if one is stored.
        productIds.add(IapKeys.getProProductId());
        if (IAPPreferences.isSubscribed()) {
            productIds.add(IAPPreferences.getSubscribedId());
        } else {
            AccountHoldInfo accountHoldInfo = IAPPreferences.getAccountHoldInfo();
            if (accountHoldInfo != null) {
                productIds.add(accountHoldInfo.getPurchaseId());
            }
        }
        // The inventory query is posted to the main thread, and its callback ignores the result
        // code and message.
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                iapUtils.setupBilling(false, productIds, new BillingCallbacks.QueryCallback() {
                    @Override
                    public void OnQueryCallback(final int resultCode, final String message) {
                    }
                });
                IapSubscriptionManager.INSTANCE.registerAccountListener();
                Log.debugToCrashlytics("IAPUtils", "iapUtilsInitialize end");
            }
        });
        // These run on the computation thread without waiting for the posted runnable.
        IapSubscriptionManager.INSTANCE.registerAccountListener();
        Log.debugToCrashlytics("IAPUtils", "iapUtilsInitialize end");
    }

    /**
     * The billing client found the purchase that was on account hold paid for: it becomes the
     * recorded subscription and the hold is dropped. Only called with a purchase the billing
     * query reported as paid.
     */
    public static void onActivitySuccess(final String purchaseId) {
        IAPPreferences.setSubscribedId(purchaseId);
        IAPPreferences.setAccountHoldInfo(null);
    }

    private final GoogleBillingClient billingClient;

    public IAPUtils() {
        // Each instance owns its own client built with the application context and the generic
        // key; dispose releases it.
        billingClient = new GoogleBillingClient(Globals.getAppContext(), IapKeys.getGenericKey());
    }

    public void setupBilling(final boolean isAsync, final ArrayList<String> productIds, final BillingCallbacks.QueryCallback callback) {
        // Forwards to the client's inventory query, just like queryInventory.
        billingClient.queryInventory(productIds, callback);
    }


    public void launchPurchase(final Activity activity, final String productId, final boolean isSubscription, final BillingCallbacks.PurchaseCallback callback) {
        billingClient.launchPurchaseFlow(activity, productId, isSubscription, callback);
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryInventory(final ArrayList<String> productIds, final BillingCallbacks.QueryCallback callback) {
        billingClient.queryInventory(productIds, callback);
    }

    public void dispose() {
        billingClient.release();
    }

    public void queryDefaultSku() {
        // Queries only the pro product and discards the outcome.
        billingClient.queryInventory(Lists.newArrayList(IapKeys.getProProductId()), new BillingCallbacks.QueryCallback() {
            @Override
            public void OnQueryCallback(final int resultCode, final String message) {
            }
        });
    }

    public static ListenableFuture<PurchaseStatus> getPurchaseStatus(final MakeupState state) {
        // A null state gives the default result at once, without touching listings or the
        // database.
        if (state == null) {
            return Futures.immediateFuture(defaultStatus);
        }
        return FluentFuture
                .from(lookupPurchaseStatus(state.getStyleName()))
                .transform(new Function<PurchaseStatus, PurchaseStatus>() {
                    @Override
                    public PurchaseStatus apply(final PurchaseStatus input) {
                        // A listing match is returned as is, carrying its collection GUID.
                        if (input.purchased) {
                            return input;
                        }
                        // The pattern check runs on a copy of the active part of the state.
                        return findPurchaseStatus(state.copyActive());
                    }

                    private PurchaseStatus findPurchaseStatus(final MakeupState s) {
                        final List<YMKPrimitiveData.Effect> effects = TemplateHelper.toEffects(s);
                        Collection<String> guids = new ArrayList<>();
                        for (final YMKPrimitiveData.Effect effect : effects) {
                            // Null effects and effects without a pattern guid are skipped; if none
                            // remain, the result is the default.
                            if (effect != null && !TextUtils.isEmpty(effect.patternGuid)) {
                                guids.add(effect.patternGuid);
                            }
                        }
                        if (CollectionUtils.isEmpty(guids)) {
                            return defaultStatus;
                        }
                        // Example: pattern guids A (not premium) and B (premium) give (true, "")
                        // at B; a guid with no database row is treated as not premium.
                        for (final String guid : guids) {
                            com.pf.ymk.template.PatternInfo pattern = PatternInfoDao.getById(YmkDatabase.getReadableDb(), guid);
                            if (pattern != null && pattern.isPremium()) {
                                return new PurchaseStatus(true, "");
                            }

                        }
                        return defaultStatus;
                    }
                }, CallingThread.ANY);
    }

    private static ListenableFuture<PurchaseStatus> lookupPurchaseStatus(final CharSequence makeupGuid) {
        // Bridges the Rx listing load to a future. A load error is set as the future's exception
        // and so fails the transformed future in getPurchaseStatus.
        final SettableFuture<PurchaseStatus> statusFuture = SettableFuture.create();

        IAPListingHelper.getPanelListings()
                .doOnSuccess(items -> completeLookup(makeupGuid, statusFuture, items))
                .doOnError(statusFuture::setException)
                .subscribeOn(Schedulers.io())
                .subscribe(RxConsumers.ignore());
        return statusFuture;
    }

    private static void completeLookup(final CharSequence makeupGuid, final SettableFuture<PurchaseStatus> statusFuture, final Collection<IAPListingHelper.ListingItem> items) throws Exception {
        // Example: if a listing with collection C has a sub-item whose guid equals the style name,
        // the result is (true, C). The first match wins, and with no match the result is the
        // default.
        for (IAPListingHelper.ListingItem item : items) {
            for (IAPWebStoreHelper.SubItemInfo sub : item.getPayload().subItems) {
                if (TextUtils.equals(sub.guid, makeupGuid)) {
                    statusFuture.set(new PurchaseStatus(true, item.getPayload().collectionGUID));
                    return;
                }
            }
        }
        statusFuture.set(defaultStatus);
    }
}
