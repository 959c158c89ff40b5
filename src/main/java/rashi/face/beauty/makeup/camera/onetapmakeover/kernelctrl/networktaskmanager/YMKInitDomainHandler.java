/*
 * Runs the app's init request and shares one pending future per handler: startTask creates or
 * reuses it, selectDomains orders three server domains, and initDomainAsync asks the primary alone
 * and then races the other two. A successful response is stored in a static field and pushed into
 * network, launch, switch and upgrade settings before the future completes with the response's
 * result string. A failure clears the pending future through a posted runnable, so a later
 * startTask call starts a new attempt. Each DomainRequest may repeat its call once against a test
 * server domain taken from its first response.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.StringTaskLauncher;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.LocaleNames;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.UpgradeNoticeDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;

public final class YMKInitDomainHandler implements StringTaskLauncher {
    /**
     * In-flight or finished init future; null means no attempt has started or the last one failed.
     * Volatile, so the unlocked read in startTask sees writes made under the lock.
     */
    private volatile ListenableFuture<String> pendingInit = null;
    /**
     * One static lock for every handler; it guards pendingInit writes and the store of
     * initResponse together with its settings.
     */
    private static final Object lock = new Object();
    /**
     * Last successful response, written under the lock; stays null until an init succeeds.
     */
    private static volatile AppUpdateResponse initResponse = null;

    public static AppUpdateResponse getInitResponse() {
        return initResponse;
    }

    public YMKInitDomainHandler() {
    }

    @Override
    public ListenableFuture<String> startTask(final NetworkTaskManager.TaskExecutor executor) {
        // Double-checked start: the unlocked read skips the lock once a future exists, and the
        // second check inside the lock keeps two callers from starting two requests.
        ListenableFuture<String> pending = pendingInit;
        if (pending == null) {
            synchronized (lock) {
                if (pendingInit == null) {
                    pendingInit = initDomainAsync(executor, selectDomains());
                    // Success leaves the future in place so later callers reuse its result; only
                    // failure resets it.
                    FutureUtils.attachOn(pendingInit, new DefaultFutureCallback<String>() {
                        @Override
                        public void onSuccess(final String s) {

                        }

                        @Override
                        public void onFailure(final Throwable throwable) {
                            // The reset is posted through Globals.post instead of being done in
                            // this callback, which may run on any thread.
                            Globals.post(clearPending());
                        }

                        private Runnable clearPending() {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        pendingInit = null;
                                    }
                                }
                            };
                        }
                    }, CallingThread.ANY);
                }
                // Read under the lock, so the caller gets either the future just made or the one
                // another thread made first.
                pending = pendingInit;
            }
        }
        return pending;
    }

    /**
     * Without a configured server: China is assumed when the store is the China store, when the consultation key equals the
     * China locale name, or when the country code is "CN" in any case. In that case the China
     * domain goes first; otherwise it is the first fallback.
     */
    private static DomainConfig selectDomains() {
        // The content server the setting names (this machine by default) is the only one asked.
        final String configured = YMKNetworkAPI.getServerDomain();
        // A configured server fills all three slots, so the primary and both fallbacks hit the
        // same domain.
        if (!TextUtils.isEmpty(configured)) {
            return new DomainConfig(configured, configured, configured);
        }
        final boolean isChina = StoreProvider.CURRENT.isChina() ||
                TextUtils.equals(ConsultationKeyProvider.currentKey(), LocaleNames.getLocaleName(Locale.CHINA)) ||
                "CN".equalsIgnoreCase(RegionUtils.getCountryCode());
        // The first two slots swap between the two orders; the tertiary domain is the same in
        // both.
        return isChina ? new DomainConfig(
                "https://app-api.service-cn.example",
                "https://app-api-01.service.example",
                "https://app-api-02.service.example")
                : new DomainConfig(
                "https://app-api-01.service.example",
                "https://app-api.service-cn.example",
                "https://app-api-02.service.example");
    }

    private static ListenableFuture<String> initDomainAsync(final NetworkTaskManager.TaskExecutor executor, final DomainConfig domainConfig) {
        // Bridges the Rx chain to the ListenableFuture the task manager expects; it is set with
        // the result string or the error.
        final SettableFuture<String> result = SettableFuture.create();
        // defer builds a fresh DomainRequest on subscription, and the trampoline scheduler
        // subscribes on the calling thread.
        Single
                .defer(() -> new DomainRequest(domainConfig.primaryUrl).execute(executor))
                .subscribeOn(Schedulers.trampoline())
                .onErrorResumeNext(e -> {
                    // A NoConnectionException fails at once without the fallbacks; any other
                    // error, such as a bad status, races the two fallback domains, where amb
                    // follows whichever source signals first, success or error.
                    if (shouldRetry(e)) {
                        // the first fallback domain to answer wins
                        return Single.amb(Arrays.asList(
                                requestDomain(executor, domainConfig.secondaryUrl),
                                requestDomain(executor, domainConfig.tertiaryUrl)
                        ));
                    } else {
                        ConsultationLogger.logInfoWithError("InitDomain", "init domain failed", e);
                        return Single.error(e);
                    }
                })
                .subscribe(
                        response -> {
                            // Response and settings change together under the lock, and the future
                            // is set only afterwards, so its listeners see the settings already
                            // applied.
                            synchronized (lock) {
                                initResponse = response;
                                applyInitSettings(response);
                            }
                            result.set(response.getResult());
                        },
                        result::setException
                );
        return result;
    }

    private static Single<AppUpdateResponse> requestDomain(final NetworkTaskManager.TaskExecutor executor, final String domain) {
        // defer makes a new DomainRequest per subscription, so its switch state starts empty each
        // time.
        return Single.defer(() -> new DomainRequest(domain).execute(executor));
    }

    private static boolean shouldRetry(final Throwable e) {
        // Only a missing connection stops the fallback step; every other error is retried
        // elsewhere.
        return !(e instanceof YMKNetworkAPI.NoConnectionException);
    }

    private static void applyInitSettings(final AppUpdateResponse response) {
            YMKNetworkAPI.applyInitResponse(response);

            QuickLaunchPreferenceHelper.setLaunchSetting(response.getLaunchSetting());
            QuickLaunchPreferenceHelper.setServerConfig(response.getServerConfig());

            // "on" in any case turns the switch on; any other value, including null, turns it off.
            Globals.isSwitchOn = !!"on".equalsIgnoreCase(response.getSwitchStatus());

            UpgradeNoticeDialog.setUpgradeInfo(response.getUpgradeInfo());
    }

    private static final class DomainRequest {
        private final String domain;
        /**
         * Test server domain from the first response; it replaces domain only after switched is
         * set.
         */
        private String overrideDomain;
        /**
         * Set by retryWhen when the switch exception arrives; once true, the switch check lets
         * responses pass, so each request switches at most once.
         */
        private boolean switched;

        private DomainRequest(final String domain) {
            this.domain = Preconditions2.checkNotNull(domain);
        }

        /**
         * overrideDomain is used only when switched and non-null; a null test domain falls back to
         * the original domain.
         */
        private String getActiveDomain() {
            if (switched) {
                if (overrideDomain != null) {
                    return overrideDomain;
                }
            }
            return domain;
        }

        /**
         * Builds a cold Single: each subscription, including the one retryWhen triggers, logs and
         * calls getActiveDomain anew, so the retry reaches the test domain.
         */
        Single<AppUpdateResponse> execute(final NetworkTaskManager.TaskExecutor executor) {
            return Single.defer(
                    (Callable<SingleSource<AppUpdateResponse>>) () -> {
                        ConsultationLogger.logInfo("InitDomain", "call init api with domain " + getActiveDomain());

                        return executor.execute(
                                RequestBuilderHelper.fetchDomainInfo(getActiveDomain())
                                        .build()
                        );
                    }).observeOn(Schedulers.trampoline())
                    .map(new Function<AppUpdateResponse, AppUpdateResponse>() {
                        @Override
                        public AppUpdateResponse apply(final AppUpdateResponse appUpdateResponse) throws Exception {
                            // Any status other than OK becomes StatusErrorException, which
                            // initDomainAsync treats as retryable on the fallbacks.
                            if (appUpdateResponse.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                                throw new YMKNetworkAPI.StatusErrorException();
                            }
                            return appUpdateResponse;
                        }
                    })
                    .map(new Function<AppUpdateResponse, AppUpdateResponse>() {
                        @Override
                        public AppUpdateResponse apply(final AppUpdateResponse appUpdateResponse) throws Exception {
                            // Trace: the first OK response with the switch on records its test
                            // domain and throws, retryWhen sets switched and resubscribes, and the
                            // second response passes through unchanged.
                            if (YMKNetworkAPI.shouldSwitchTestServer()) {
                                if (!switched) {
                                    overrideDomain = appUpdateResponse.getTestServerDomain();
                                    throw new ForceSwitchTestServerException();
                                }
                            }
                            return appUpdateResponse;
                        }
                    }).retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                        @Override
                        public Publisher<?> apply(final Flowable<Throwable> errors) throws Exception {
                            return errors.flatMap(new Function<Throwable, Publisher<?>>() {
                                @Override
                                public Publisher<?> apply(final Throwable throwable) throws Exception {
                                    // Only the switch exception resubscribes; any other error is
                                    // passed on and ends this request.
                                    if (throwable instanceof ForceSwitchTestServerException) {
                                        switched = true;
                                        return Flowable.just(0);
                                    } else {
                                        return Flowable.error(throwable);
                                    }
                                }
                            });
                        }
                    });
        }
    }
    /**
     * Private marker used only to signal the test server switch to retryWhen.
     */
    private static final class ForceSwitchTestServerException extends RuntimeException { }

    /**
     * Ordered domains: the primary is tried alone, then the secondary and tertiary race; none may
     * be null.
     */
    private static final class DomainConfig {
        private final String primaryUrl;
        private final String secondaryUrl;
        private final String tertiaryUrl;

        private DomainConfig(final String primary, final String secondary, final String tertiary) {
            this.primaryUrl = Preconditions2.checkNotNull(primary);
            this.secondaryUrl = Preconditions2.checkNotNull(secondary);
            this.tertiaryUrl = Preconditions2.checkNotNull(tertiary);
        }
    }
}
