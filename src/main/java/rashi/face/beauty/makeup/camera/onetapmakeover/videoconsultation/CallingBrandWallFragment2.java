/*
 * Shows a brand wall of one or two brand cards. From a card, a signed-in user either starts a free
 * or paid video call, or toggles a reminder for a brand that is offline or outside its service
 * hours. On resume the fragment asks for a login when no user is known. Once a user is known,
 * loadBrandWall zips the network manager config, the server time and the brand list, stores the
 * version and age limits and the server-time offset, and picks each card's brand. It then
 * refreshes credit, fetches the page title and finally binds each BrandCardHolder. Card clicks go
 * either through BrandCallClickListener, which runs startCall's checks before startMeeting, or
 * through RemindMeClickListener, which registers or unregisters a reminder and rebinds the cards;
 * the subscriptions for loading and reminders share one CompositeDisposable that is cleared on
 * destroy.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.FacebookEventLogger;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs.VideoFloatingDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneRemindService;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;

import ui.dialogs.AlertDialog;

public class CallingBrandWallFragment2 extends BaseConsultationFragment {
    private static final String TAG = "CallingBrandWallFragment";

    private SwipeRefreshLayout refreshLayout;

    private View mainPage;
    private TextView promptView;
    private TextView customerReviewView;
    private View redDotView;

    /**
     * The primary card exists in both layouts; secondaryCard is created only when onlyDefaultBrand
     * is false, so every use of it is guarded by that flag.
     */
    private BrandCardHolder primaryCard;
    private BrandCardHolder secondaryCard;

    /**
     * The default brand from the brand list. It is the fallback target when a card's own brand has
     * nobody active, and it is sent as the default brand id in every meeting.
     */
    private DoNetworkBrand.BrandResult listResult;
    /**
     * The brand bound to the primary card: the first listed brand, or the default brand when the
     * list is empty.
     */
    private DoNetworkBrand.BrandResult firstBrand;
    /**
     * The brand bound to the secondary card, or null when fewer than two brands are listed; it is
     * only assigned in the two-brand layout.
     */
    private DoNetworkBrand.BrandResult secondBrand;

    private UserInfo userInfo;
    /**
     * The sum of the user's credit and time-limited coins. startCall compares it against a brand's
     * fee; it is zero when the user has no credit object.
     */
    private long credit;
    /**
     * Server clock minus local clock in milliseconds. Adding it to System.currentTimeMillis gives
     * the estimated server time used for service-hour checks.
     */
    private long serverTimeOffset;
    /**
     * When true, onRefresh skips querying user info. initCredits sets it on the first load when
     * the default brand is free, so no credit lookup is made for free calls.
     */
    private boolean userFetchDone;
    private boolean onlyDefaultBrand;

    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Ensures initCredits seeds credit from the cached userInfo only once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Set true when a brand load starts and false when it finishes or bails out, so a
     * pull-to-refresh during a load is ignored instead of starting a second load.
     */
    private volatile boolean refreshing;
    private volatile boolean hasBeenSeen; // if page is viewed before.

    private View introVideoPlayIcon;
    private ImageView introVideoPreview;
    private final View.OnClickListener introClickListener = this::onIntroVideoClick;
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefreshRequested;

    private String minAppVersion;
    private int minAge;
    /**
     * Brand id mapped to whether that brand had an active advisor when it was first recorded. It
     * is filled by recordBrandShown and emptied by reportBrandsShown on each pause.
     */
    private final Map<String, Boolean> brandSeenMap = new HashMap<>();

    @Override
    public void onResume() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // The page counts as seen only if it is visible when resumed; onRelease can also mark it
        // seen later, and reportBrandsShown sends events only when this flag is set.
        hasBeenSeen = this.getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);

        // Every resume re-reads the account and either starts login or reloads the whole wall, so
        // returning from a call or a login screen always shows fresh brand state.
        userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            requireLogin();
        } else {
            loadBrandWall();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends one show event per POC brand bound since the last pause, then forgets them so the
        // next resume starts counting again.
        reportBrandsShown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRefresh();
        // Rotates one customer review into the review line every five seconds for as long as the
        // fragment lives. If the review list is empty or the request fails, the default review
        // text is shown instead and the rotation stops.
        disposables.add(fetchCustomerReviews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((String theCustomerReview) -> {
                    customerReviewView.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.customer_review), theCustomerReview)));
                    fadeIn(customerReviewView);
                }, (Throwable e) -> {
                    Log.e(TAG, "Something wrong when get customer review.", e);
                    customerReviewView.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
                }));
    }

    /**
     * Animates the view's alpha from 0 to 1 over 1000 ms, so the review text fades in on each new
     * value.
     */
    private static void fadeIn(View view) {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        fadeAnim.addUpdateListener(animation -> setAlphaFromAnimator(view, animation));
        fadeAnim.setTarget(view);
        fadeAnim.start();
    }

    private static void setAlphaFromAnimator(View view, ValueAnimator animation) {
        view.setAlpha((float) animation.getAnimatedValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This flag must be read before bindRemindMePopups runs, because it decides both the
        // layout and whether the secondary card and the red dot are created.
        onlyDefaultBrand = (getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND"));
        View viewResult;
        if (onlyDefaultBrand) {
            viewResult = inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false);
        } else {
            viewResult = inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        }

        refreshLayout = (SwipeRefreshLayout) viewResult.findViewById(R.id.pullToRefreshLayout);
        mainPage = viewResult.findViewById(R.id.mainPage);
        promptView = (TextView) viewResult.findViewById(R.id.prompt);
        customerReviewView = (TextView) viewResult.findViewById(R.id.customerReview);
        // The default review is set at once so the line is not empty while the review request is
        // in flight.
        customerReviewView.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        bindRemindMePopups(viewResult);

        introVideoPreview = (ImageView) viewResult.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = viewResult.findViewById(R.id.introVideoPlayIcon);

        // Waits for the network manager instance and then applies the intro cover and video
        // settings on the main thread; the load is independent of the brand wall load.
        disposables.add(DoNetworkManager.getInstanceTask()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((DoNetworkManager doNetworkManager) -> applyIntroMisc(doNetworkManager), LogErrorConsumer.INSTANCE));

        return viewResult;
    }

    /**
     * Leaves the intro views untouched when any level of the config is missing. A cover is loaded
     * whenever one is given, with the play icon hidden if there is no video; click handlers are
     * attached only when a video URL exists, so a cover without a video is not clickable.
     */
    private void applyIntroMisc(DoNetworkManager doNetworkManager) throws Exception {
        if (doNetworkManager == null ||
                doNetworkManager.response == null ||
                doNetworkManager.response.misc == null) {
            return;
        }

        String introVideo = doNetworkManager.response.misc.introVideo;
        String introCover = doNetworkManager.response.misc.introCover;

        if (!StringUtils2.isEmpty(introCover)) {
            loadIntroCover(introCover, StringUtils2.isEmpty(introVideo));
        }

        if (!StringUtils2.isEmpty(introVideo)) {
            introVideoPreview.setOnClickListener(introClickListener);
            introVideoPlayIcon.setOnClickListener(introClickListener);
        }
    }

    /**
     * Loading a cover hides the play icon when there is no video. The drawable replaces the
     * preview only once the image is ready.
     */
    private void loadIntroCover(String introCover, boolean noVideo) {
        introVideoPlayIcon.setVisibility(noVideo ? View.INVISIBLE : View.VISIBLE);
        Glide.with(this)
                .load(introCover)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadFailed(Drawable drawable) {

                    }

                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        introVideoPreview.setImageDrawable(drawable);
                    }
                });
    }

    /**
     * Hides the preview and its play icon while the floating video dialog is open and restores
     * both when it is dismissed. The analytics event is sent before the dialog is shown.
     */
    private void onIntroVideoClick(View view) {
        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO)
                .send();
        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);
        new VideoFloatingDialog.Builder(getActivity())
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        introVideoPreview.setVisibility(View.VISIBLE);
                        introVideoPlayIcon.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    /**
     * Reports are sent only if the page was seen, but the map is cleared either way, so brands
     * bound while the page was hidden are never reported later.
     */
    private void reportBrandsShown() {
        if (hasBeenSeen) {
            for (Map.Entry<String, Boolean> brandEntry : brandSeenMap.entrySet()) {
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                        .setBrandId(brandEntry.getKey())
                        .setBaOnline(brandEntry.getValue())
                        .send();
            }
        }
        brandSeenMap.clear();
    }

    /**
     * Only POC brands are tracked. The first record for an id wins, so a later rebind after the
     * brand's online state changed does not overwrite the reported flag.
     */
    private void recordBrandShown(DoNetworkBrand.BrandResult brandResult) {
        if (brandResult != null && brandResult.getExtraInfo() != null && brandResult.getExtraInfo().isPoc()) {
            if (!brandSeenMap.containsKey(String.valueOf(brandResult.getId()))) {
                brandSeenMap.put(String.valueOf(brandResult.getId()), brandResult.getActive() > 0);
            }
        }
    }

    /**
     * Both cards share one hide action, so clicking either card, or binding a call card, hides
     * both remind-me popups. The secondary popup view may be null in the one-brand layout, which
     * hidePopups allows for.
     */
    private void bindRemindMePopups(View viewResult) {
        View mainRemindMePopupPrompt = viewResult.findViewById(R.id.mainRemindMePopupPrompt);
        View secondaryRemindMePopupPrompt = viewResult.findViewById(R.id.secondaryRemindMePopupPrompt);

        Runnable hidePopups = () -> hidePopups(mainRemindMePopupPrompt, secondaryRemindMePopupPrompt);
        primaryCard = new BrandCardHolder(viewResult.findViewById(R.id.btnBrandCallMain), mainRemindMePopupPrompt, true, hidePopups);

        if (!onlyDefaultBrand) {
            secondaryCard = new BrandCardHolder(viewResult.findViewById(R.id.btnBrandCallSecondary), secondaryRemindMePopupPrompt, false, hidePopups);

            redDotView = viewResult.findViewById(R.id.redDotForPromoting);
            // The red dot shows unless a POC brand card was clicked today; the click time is
            // written by markBrandViewed, and the dot is only re-evaluated when the view is
            // created again.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getPocBrandClickTime()));
        }
    }

    private static void hidePopups(View mainRemindMePopupPrompt, View secondaryRemindMePopupPrompt) {
        mainRemindMePopupPrompt.setVisibility(View.GONE);
        if (secondaryRemindMePopupPrompt != null) {
            secondaryRemindMePopupPrompt.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean visible) {
        if (null == redDotView) {
            return;
        }

        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The review list is shared between the two stages. The flatMap fills it once from the
     * response, and each interval tick picks from it, which is why it is a local list captured by
     * both lambdas.
     */
    private static Observable<String> fetchCustomerReviews() {
        final List<String> reviewList = new ArrayList<>();

        return DoNetworkUser.listReviews(AccountManager.getLocale())
                .toSingle()
                .flatMapObservable((DoNetworkUser.Result<List<String>> theCustomerReview) -> reviewsFromResult(reviewList, theCustomerReview))
                .map((Long period) -> pickReview(reviewList, period));
    }

    /**
     * An empty or missing result is turned into an error so the subscriber falls back to the
     * default review. Otherwise the list is filled and a timer is returned that ticks immediately
     * and then every 5 seconds.
     */
    private static Observable<Long> reviewsFromResult(List<String> reviewList, DoNetworkUser.Result<List<String>> theCustomerReview) throws Exception {
        if (null == theCustomerReview || CollectionUtils.isEmpty(theCustomerReview.getResult())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }
        reviewList.addAll(theCustomerReview.getResult());
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Cycles through the reviews by tick count. For example, with 3 reviews, ticks 0, 1, 2, 3 and
     * 4 pick indexes 0, 1, 2, 0 and 1.
     */
    private static String pickReview(List<String> reviewList, Long period) throws Exception {
        Log.d(TAG, "period: " + period + ", reviewList: " + reviewList);
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * A pull while a load is running only stops the spinner, and the running load continues;
     * otherwise it starts a full reload.
     */
    private void onRefreshRequested() {
        if (!isRefreshing()) {
            loadBrandWall();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Setting true only records the flag, because the spinner is already shown by the pull
     * gesture; setting false also hides the spinner.
     */
    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Queries fresh user info and recomputes credit from it. Nothing is queried when no account id
     * is known or userFetchDone is set; a null result leaves the previous userInfo and credit
     * unchanged.
     */
    @Override
    public void onRefresh() {
        final Long accountId = AccountManager.getUserId();
        if (accountId == null || userFetchDone) {
            return;
        }

        final String accountToken = AccountManager.getAccountToken();
        NetworkUser.queryUserInfo(accountId, accountId, accountToken).then(new PromisedTask.ResultCallback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                handleUserInfo(userInfo);
            }

            protected void handleUserInfo(UserInfo userInfo) {
                if (userInfo == null) {
                    return;
                }

                CallingBrandWallFragment2.this.userInfo = userInfo;
                AccountManager.updateAccountInfo(accountToken, userInfo, false);
                // Credit is the plain credit plus the time-limited coins, each counted as zero
                // when absent; for example, 30 and null give 30. The whole value is 0 when the
                // user has no credit object.
                CallingBrandWallFragment2.this.credit = (userInfo.credit != null) ? (Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin)) : 0;
            }
        });
    }

    @Override
    public void onRelease() {
        Log.d(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * Replaces this screen with the launcher. It does nothing if the fragment is already detached.
     */
    private void returnToLauncher() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * Prompts for login with a call-specific message. After a successful login, business accounts
     * are sent back to the launcher and other users get the brand wall. A cancelled or failed
     * login also returns to the launcher.
     */
    private void requireLogin() {
        RegisterEvent.sources = "1to1call";
        AccountManager.requestAccountToken(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String string) {
                Long accountId = AccountManager.getUserId();
                if (accountId == null) {
                    returnToLauncher();
                    return;
                }

                DoNetworkBA.queryIsBA(accountId)
                        .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                            @Override
                            protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResult) {
                                handleBaResult(isBAResult);
                            }

                            // A null response or a null inner result counts as a non-business
                            // account, so the wall is loaded; any non-null result sends the user
                            // back to the launcher.
                            protected void handleBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResult) {
                                if (isBAResult == null || isBAResult.getResult() == null) {
                                    loadBrandWall();
                                } else {
                                    returnToLauncher();
                                }
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError taskError) {
                                DoNetworkManager.getLogger().logError(TAG, "[onError]isBA:" + taskError);
                                if (getActivity() != null) {
                                    VideoConsultationUtility.showCheckConnectionPrompt(getActivity(), this::onRetryClick);
                                }
                            }

                            private void onRetryClick(DialogInterface dialog, int which) {
                                returnToLauncher();
                            }
                        });
            }

            @Override
            public void onCancel() {
                returnToLauncher();
            }

            @Override
            public void onFail() {
                returnToLauncher();
            }
        });
    }

    /**
     * The refreshing flag is raised before the early exits, so each exit path must lower it again.
     * The three requests run in parallel and are combined by validateBrandWall; doFinally lowers
     * the flag after success or error.
     */
    private void loadBrandWall() {
        setRefreshing(true);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            setRefreshing(false);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNetworkNotAvailable(activity);
            return;
        }

        disposables.add(Single.zip(
                DoNetworkManager.getInstanceTask().toSingle(),
                DoNetworkMisc.fetchServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getLocale(), 0L, 2).toSingle(),
                this::validateBrandWall)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::onBrandsLoaded)
                .subscribe((DoNetworkBrand.ListBrandResult listBrandResult) -> applyBrands(listBrandResult),
                        (Throwable throwable) -> handleLoadError(throwable)));
    }

    /**
     * The server time offset is stored before the support check, so it is updated even when the
     * wall then fails. An unsupported config throws IllegalStateException, which handleLoadError
     * turns into the not-supported dialog. A missing brand list or default brand throws
     * IllegalArgumentException, which only triggers the retry path.
     */
    private DoNetworkBrand.ListBrandResult validateBrandWall(DoNetworkManager manager, DoNetworkMisc.ServerTime serverTime, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // For example, if the server reports 1,000,500 while the local clock reads 1,000,000, the
        // offset is 500 ms and later server-time estimates add 500.
        serverTimeOffset = serverTime.getTimestamp2() - System.currentTimeMillis();
        if (!isOneOnOneSupported(manager)) {
            throw new IllegalStateException("1 on 1 not supported");
        }
        minAppVersion = manager.response.misc.appVer.minimum;
        minAge = manager.response.misc.minAge;
        if (null == listBrandResult || null == listBrandResult.getDefBrand()) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }
        return listBrandResult;
    }

    private void onBrandsLoaded() throws Exception {
        DoNetworkManager.getLogger().logDebug(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    /**
     * With no listed brands, the default brand fills the primary card and secondBrand keeps
     * whatever it held before. With one listed brand, the secondary slot becomes null; with two or
     * more, the first two are used.
     */
    private void applyBrands(DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        listResult = listBrandResult.getDefBrand();
        if (CollectionUtils.isEmpty(listBrandResult.getBrands())) {
            firstBrand = listResult;
        } else {
            firstBrand = listBrandResult.getBrands().get(0);
            if (!onlyDefaultBrand) {
                secondBrand = listBrandResult.getBrands().size() > 1 ? listBrandResult.getBrands().get(1) : null;
            }
        }
        updateCards();
    }

    /**
     * Cards are bound in doFinally, so they appear whether the title request succeeds or fails.
     * isErrorHappen decides whether the cards show real brands or the disabled placeholder.
     */
    private void loadPageTitle(boolean isErrorHappen) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        disposables.add(DoNetworkMisc.fetchServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), Locales.getDefaultLocaleTag()).toSingle()
                .map((DoNetworkMisc.ServerTexts serverTexts) -> extractPageTitle(serverTexts))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> showBrandCards(isErrorHappen))
                .subscribe((String theCallPageTitleFromServer) -> showPageTitle(theCallPageTitleFromServer),
                        (Throwable throwable) -> showTitleError(throwable)));
    }

    /**
     * Uses only the first returned text. A missing response, an empty list or an empty first value
     * becomes an error, so the subscriber shows the built-in prompt instead.
     */
    private static String extractPageTitle(DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        if (null == serverTexts
                || CollectionUtils.isEmpty(serverTexts.getResults())
                || TextUtils.isEmpty(serverTexts.getResults().get(0).getStringValue())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return serverTexts.getResults().get(0).getStringValue();
    }

    /**
     * The main page stays hidden until this first bind, so users never see the cards in their
     * unbound state.
     */
    private void showBrandCards(boolean isErrorHappen) throws Exception {
        mainPage.setVisibility(View.VISIBLE);
        bindCards(isErrorHappen);
    }

    private void showPageTitle(String theCallPageTitleFromServer) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptView.setText(theCallPageTitleFromServer);
    }

    private void showTitleError(Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", throwable);
        promptView.setText(Html.fromHtml(DisplayUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    /**
     * Credit is seeded only on the first load, and user info is then re-queried unless the default
     * brand is free. The page title load finally binds the cards.
     */
    private void updateCards() {
        if (getActivity() == null) {
            return;
        }

        // Free mode is taken from the default brand's fee, not from the fees of the brands shown
        // on the cards.
        initCredits(listResult.getFee() == 0);
        onRefresh();

        loadPageTitle(false);
    }

    private void initCredits(boolean freeMode) {
        if (firstLoad) {
            firstLoad = false;
            credit = (userInfo != null && userInfo.credit != null) ?
                    (Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin)) : 0;
            userFetchDone = freeMode;
        }
    }

    /**
     * Each card gets the same server-time estimate taken at bind time, so service-hour checks
     * follow the server clock rather than the device clock. Only cards actually bound are recorded
     * for the show report.
     */
    private void bindCards(boolean isErrorHappen) {
        primaryCard.updateState(firstBrand, listResult, System.currentTimeMillis() + serverTimeOffset);
        primaryCard.bindBrand(isErrorHappen);
        recordBrandShown(firstBrand);

        if (!onlyDefaultBrand) {
            secondaryCard.updateState(secondBrand, listResult, System.currentTimeMillis() + serverTimeOffset);
            secondaryCard.bindBrand(isErrorHappen);
            recordBrandShown(secondBrand);
        }
    }

    /**
     * With show true, the dialog tells the user a reminder was registered and uses a message line;
     * otherwise it uses the no-title style with the unregister prompt. It cannot be cancelled, so
     * the listener on its only button always runs, which is what clears the reminder click's busy
     * state.
     */
    public void showRemindDialog(boolean show, DialogInterface.OnClickListener listener) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.StyledBuilder builder = new AlertDialog.StyledBuilder(getActivity());
        if (show) {
            builder.setMessageRes(R.string.reminded_register_title);
        } else {
            builder.useNoTitleStyle();
        }

        builder.setTitleRes(show ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                .setPositiveButton(R.string.dialog_Ok, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Only the IllegalStateException from validateBrandWall shows the not-supported dialog. Every
     * error also logs and then shows the cards as placeholders together with a connection prompt.
     */
    private void handleLoadError(Throwable throwable) {
        if (getActivity() == null) {
            return;
        }

        if (throwable instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }

        DoNetworkManager.getLogger().logError(TAG, "[onError] initUI listBrands: " + throwable);

        Globals.runOnUiThread(this::retryLoad);
    }

    /**
     * Loading the title with the error flag binds both cards as disabled placeholders, so the page
     * is still shown after a failed load.
     */
    private void retryLoad() {
        loadPageTitle(true);
        VideoConsultationUtility.showCheckConnectionPrompt(getActivity());
    }

    /**
     * The checks run in this order: network, minimum app version, login, minimum age and
     * permissions; any failure shows its own prompt and stops. After permissions are granted, a
     * free brand starts at once. A paid brand needs at least one fee's worth of credit, and a
     * warning is shown when fewer than 5 calls' worth remain.
     */
    private void startCall(final Activity activity, final DoNetworkBrand.BrandResult brand, final boolean isEnrich) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNetworkNotAvailable(activity);
            return;
        }

        if (VideoConsultationUtility.isVersionBelow(minAppVersion)) {
            VideoConsultationUtility.showUpdateRequired(activity, null);
            return;
        }

        if (userInfo == null) {
            requireLogin();
            return;
        }

        if (AccountManager.getUserAge(new Date()) < minAge) {
            VideoConsultationUtility.showMessage(activity, String.format(getString(R.string.min_age_prompt), minAge), null);
            return;
        }

        PermissionRequest permissionRequest = VideoConsultationUtility.buildCallPermission(activity).build();
        permissionRequest.requestObservable().subscribe(new PermissionRequest.ResultCallback(permissionRequest) {
            @Override
            public void onGranted() {
                int fee = brand.getFee();
                if (fee == 0) {
                    startMeeting(userInfo, brand, isEnrich);
                    return;
                }

                if (credit < fee) {
                    VideoConsultationUtility.showBalanceNotEnough(activity, null, null);
                    return;
                }

                // Integer division counts whole calls affordable. For example, with fee 10, credit
                // 49 gives 4 and shows the low-balance warning, whose confirm still starts the
                // call, while credit 50 gives 5 and starts directly.
                if (credit / fee < 5) {
                    VideoConsultationUtility.showLowBalance(activity, null, (DialogInterface.OnClickListener) this::onLowBalanceConfirmed, credit, fee);
                    return;
                }

                startMeeting(userInfo, brand, isEnrich);
            }

            private void onLowBalanceConfirmed(DialogInterface dialog, int which) {
                startMeeting(userInfo, brand, isEnrich);
            }
        }, LogErrorConsumer.INSTANCE);
    }

    /**
     * Requests a call id and builds the meeting from it. As a guest, the id, token and a generic
     * display name come from the response; otherwise they come from the signed-in account. The
     * hosting activity is finished once the meeting screen is entered.
     */
    private void startMeeting(UserInfo userInfo, DoNetworkBrand.BrandResult brand, boolean isFromEnrich) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        DoNetworkCall.getCallId()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                    @Override
                    public void accept(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                        onCallIdReceived(getCallIdResponse);
                    }

                    public void onCallIdReceived(DoNetworkCall.GetCallIdResponse getCallIdResponse) throws Exception {
                        YMKOneToOneCallingEvent.previousPage = isFromEnrich ? YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE.name : YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
                        // A guest is assumed only when no user is signed in and the response
                        // carries a guest id other than -1 together with an access token.
                        boolean isGuest = userInfo == null &&
                                getCallIdResponse != null &&
                                getCallIdResponse.getGuestId() != -1 &&
                                !StringUtils2.isEmpty(getCallIdResponse.getAccessToken());
                        if ((isGuest || userInfo != null) && !StringUtils2.isEmpty(getCallIdResponse.getCallId())) {
                            // Contact URL and POC tag are copied only for POC brands and are empty
                            // strings otherwise. The default brand id always comes from
                            // listResult, even when the call targets another brand.
                            MeetingInfo meetingInfo = new MeetingInfo.Builder()
                                    .setCallId(getCallIdResponse.getCallId())
                                    .setGuest(isGuest)
                                    .setIsBusinessAccount(false)
                                    .setAccountId(isGuest ? getCallIdResponse.getGuestId() : userInfo.id)
                                    .setAccountToken(isGuest ? getCallIdResponse.getAccessToken() : AccountManager.getAccountToken())
                                    .setDisplayName(isGuest ? PfCommon.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                                    .setConsultId(String.valueOf(brand.getId()))
                                    .setDefaultBrandId(String.valueOf(listResult.getId()))
                                    .setCallType(0)
                                    .setAvatarName(brand.getBrandInfo().getName())
                                    .setAvatarUrl(brand.getBrandInfo().getAvatar() != null ? brand.getBrandInfo().getAvatar() : "")
                                    .setFreeMode(brand.getFee() == 0)
                                    .setPocTag(brand.getExtraInfo() != null && brand.getExtraInfo().isPoc() ? brand.getExtraInfo().getPocTag() : "")
                                    .setContactUrl(brand.getExtraInfo() != null && brand.getExtraInfo().isPoc() ? brand.getExtraInfo().getContactUrl() : "")
                                    .build();
                            VideoConsultationUtility.enterMeeting(getActivity(), meetingInfo, false);
                            activity.finish();
                        } else {
                            Toasts.showDebug("Something wrong. !isGuest && userInfo == null");
                        }
                    }
                }, LogErrorConsumer.INSTANCE);
    }

    /**
     * One-on-one is allowed only when the config has a non-empty minimum app version, consultation
     * is enabled on the server, and the device camera supports the fast camera path. A null at any
     * level of the config means unsupported.
     */
    private static boolean isOneOnOneSupported(DoNetworkManager doNetworkManager) {
        return doNetworkManager != null &&
                doNetworkManager.response != null &&
                doNetworkManager.response.misc != null &&
                doNetworkManager.response.misc.appVer != null &&
                !TextUtils.isEmpty(doNetworkManager.response.misc.appVer.minimum) &&
                doNetworkManager.response.enableConsult &&
                CameraFeatures.supportsFastCamera();
    }

    /**
     * The dialog is shown only when the hang-up filter for the activity passes. Its OK button
     * opens home and finishes this activity.
     */
    private static void showNotSupportedDialog(final Activity activity) {
        if (HangupFilters.forActivity(activity).pass()) {
            new AlertDialog.StyledBuilder(activity)
                    .useNoTitleStyle()
                    .setTitleRes(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onNotSupportedOk(activity, dialog, which))
                    .show();
        }
    }

    private static void onNotSupportedOk(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityHelper.openHome((Context) activity);
        activity.finish();
    }

    /**
     * Holds one card's views and its bound state. updateState must run before bindBrand, because
     * bindBrand decides between the disabled, call and reminder appearances from the brand,
     * anyOnline and inServiceHours set there.
     */
    private class BrandCardHolder {
        private final View cardView;
        private final ImageView brandImage;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final View servicePromptMask;
        private final View descriptionContainer;
        private final TextView brandNameView;
        private final ImageView iconView;
        private final TextView serviceHoursView;
        private final TextView liveChatLink;
        private final View remindPromptView;
        private final boolean isMain;
        private final Runnable hidePopupsAction;

        private DoNetworkBrand.BrandResult brand;
        private boolean anyOnline;
        private boolean inServiceHours;

        BrandCardHolder(View cardView,
                        View remindPromptView,
                        Boolean isMain,
                        Runnable hidePopupsAction) {
            this.cardView = cardView;
            this.isMain = isMain;
            this.remindPromptView = remindPromptView;
            this.hidePopupsAction = hidePopupsAction;
            // Both cards share the same kinds of views under different ids; isMain selects the
            // main or the secondary id set.
            if (isMain) {
                brandImage = (ImageView) cardView.findViewById(R.id.mainBrandImage);
                callNowButton = (TextView) cardView.findViewById(R.id.mainCallNow);
                remindMeButton = (TextView) cardView.findViewById(R.id.mainRemindMe);
                servicePromptMask = cardView.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.mainDescriptionContainer);
                brandNameView = (TextView) cardView.findViewById(R.id.mainBrandName);
                iconView = (ImageView) cardView.findViewById(R.id.mainIcon);
                serviceHoursView = (TextView) cardView.findViewById(R.id.mainServiceHours);
                liveChatLink = (TextView) cardView.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) cardView.findViewById(R.id.secondaryBrandImage);
                callNowButton = (TextView) cardView.findViewById(R.id.secondaryCallNow);
                remindMeButton = (TextView) cardView.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = cardView.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.secondaryDescriptionContainer);
                brandNameView = (TextView) cardView.findViewById(R.id.secondaryBrandName);
                iconView = (ImageView) cardView.findViewById(R.id.secondaryIcon);
                serviceHoursView = (TextView) cardView.findViewById(R.id.secondaryServiceHours);
                liveChatLink = (TextView) cardView.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        /**
         * Both flags are reset first, so a null brand or default brand leaves the card offline and
         * outside service hours. The card counts as online if either its own brand or the default
         * brand has an active advisor, since a call can then fall back to the default brand.
         */
        void updateState(DoNetworkBrand.BrandResult brand, DoNetworkBrand.BrandResult listResult, long currentServerTime) {
            this.brand = brand;
            anyOnline = false;
            inServiceHours = false;
            if (brand == null || listResult == null) {
                return;
            }

            anyOnline = brand.getActive() > 0 || listResult.getActive() > 0;
            inServiceHours = VideoConsultationUtility.isInServiceHours(brand.getServiceHours(), currentServerTime);
        }

        /**
         * A missing brand or a load error gives the disabled card. Otherwise the name and the
         * layout-specific image are applied, and the card shows as callable only when it is both
         * in service hours and online; any other case shows the reminder card.
         */
        private void bindBrand(boolean isErrorHappen) {
            if (brand == null || isErrorHappen) {
                bindPlaceholder(true);
                return;
            }

            brandNameView.setText(brand.getBrandInfo().getName());
            if (brand.getExtraInfo() != null) {
                if (onlyDefaultBrand) {
                    if (TextUtils.isEmpty(brand.getExtraInfo().getSingleBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getExtraInfo().getSingleBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TextUtils.isEmpty(brand.getExtraInfo().getDualBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getExtraInfo().getDualBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (inServiceHours && anyOnline) {
                bindPlaceholder(false);
            } else {
                bindRemindCard();
            }
        }

        /**
         * With true this is the disabled card, and with false it is the live call card colored by
         * the brand's POC tag; both show Call Now. The click listener is installed even when brand
         * is null, and BrandCallClickListener then ignores the click. Binding also hides both
         * remind-me popups.
         */
        private void bindPlaceholder(boolean isBrandPlaceholder) {
            iconView.setImageResource(R.drawable.ico_1on1_phone_white_m);
            servicePromptMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            cardView.setOnClickListener(new RunnableClickListener(new BrandCallClickListener(brand), this::markBrandViewed));

            // Non-POC brands use an empty tag, so POCBrand.from receives an empty string for them.
            String label = brand != null && brand.getExtraInfo() != null && brand.getExtraInfo().isPoc() ? brand.getExtraInfo().getPocTag() : "";
            descriptionContainer.setBackgroundColor(isBrandPlaceholder ? getResources().getColor(R.color.call_btn_disable_background) : VideoConsultationUtility.POCBrand.from(label).getColor());
            finishCardUpdate(/*anyClick*/false);
        }

        /**
         * Shows the service hours and the remind button. A registered reminder gets the disabled
         * color and a different icon from an unregistered one. Clicking the card marks the brand
         * viewed, records that the popup was shown, hides both popups and then toggles the
         * reminder.
         */
        private void bindRemindCard() {
            final String brandId = String.valueOf(brand.getId());
            boolean isRemind = OneOnOneRemindService.isRegistered(brandId);
            cardView.setOnClickListener(new RunnableClickListener(new RemindMeClickListener(brandId), this::onCardAction));

            servicePromptMask.setVisibility(View.VISIBLE);
            // Only the first two parts of the service hour string are used, joined onto two lines;
            // for example "Mon-Fri, 10:00-18:00" becomes "Mon-Fri," then "10:00-18:00" on the next
            // line.
            String[] serviceHours = brand.getServiceHour().split(", ");
            String remindServiceHours = serviceHours[0] + ",\n" + serviceHours[1];
            // If reading the tag throws, for example because extra info is null, label stays null
            // and POCBrand.from receives null.
            String label = null;
            try {
                label = brand.getExtraInfo().getPocTag();
            } catch (Throwable ignored) {
            }
            serviceHoursView.setText(onlyDefaultBrand ?
                    VideoConsultationUtility.POCBrand.from(label).formatServiceHours(remindServiceHours) :
                    VideoConsultationUtility.POCBrand.from(label).formatServiceHoursWithBrand(remindServiceHours, brand.getBrandInfo().getName()));

            bindLiveChat();

            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);

            if (isRemind) {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
                iconView.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.rating_submit));
                iconView.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }

            // The remind-me popup appears only once per install: until any reminder card is
            // clicked, and only on the single card or on the secondary card of the two-brand
            // layout.
            if (!isRemind && !PreferenceHelper.isRemindPopupShown() && (onlyDefaultBrand || !isMain)) {
                remindPromptView.setVisibility(View.VISIBLE);
            }
        }

        private void onCardAction() {
            markBrandViewed();
            finishCardUpdate(/*anyClick*/true);
        }

        /**
         * The live chat link is shown only for a POC brand that has a contact URL while the
         * fragment is attached. Clicks pass through the activity's hang-up filter.
         */
        private void bindLiveChat() {
            Activity activity = getActivity();
            if (brand.getExtraInfo() == null ||
                    !brand.getExtraInfo().isPoc() ||
                    TextUtils.isEmpty(brand.getExtraInfo().getContactUrl()) ||
                    activity == null) {
                liveChatLink.setVisibility(View.GONE);
            } else {
                liveChatLink.setVisibility(View.VISIBLE);
                liveChatLink.setOnClickListener(HangupFilters.wrapClickListener(HangupFilters.forActivity(activity), (View.OnClickListener) view -> openLiveChat(activity, view)));
            }
        }

        /**
         * Opens the contact URL in the web viewer with a back target that leads to the
         * consultation user activity with the NO_SHOW_POU extra set.
         */
        private void openLiveChat(Activity activity, View view) {
            new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE)
                    .send();
            String url = brand.getExtraInfo().getContactUrl();
            Intent backLauncherIntent = new Intent(PfCommon.getContext(), VideoConsultationUserActivity.class);
            backLauncherIntent.putExtra("NO_SHOW_POU", true);
            Intent startIntent = new Intent(activity, WebViewerExActivity.class);
            startIntent.putExtra("RedirectUrl", url)
                    .putExtra("Title", PfCommon.getContext().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), backLauncherIntent);
            activity.startActivity(startIntent);
        }

        /**
         * Only clicks on POC brands update the click time that decides the red dot when the view
         * is next created.
         */
        private void markBrandViewed() {
            if (brand != null && brand.getExtraInfo() != null && brand.getExtraInfo().isPoc()) {
                PreferenceHelper.setPocBrandClickTime(System.currentTimeMillis());
            }
        }

        /**
         * anyClick persists that the remind popup was seen, so bindRemindCard never shows it
         * again; the popups are hidden in every case.
         */
        private void finishCardUpdate(boolean anyClick) {
            if (anyClick) {
                PreferenceHelper.setRemindPopupShown(true);
            }

            hidePopupsAction.run();
        }

        /**
         * Runs the card's bookkeeping before the delegate, so the click time and popup state are
         * saved even if the delegate then opens a dialog or leaves the screen.
         */
        private class RunnableClickListener implements View.OnClickListener {

            private final View.OnClickListener delegate;
            private final Runnable afterClick;

            RunnableClickListener(View.OnClickListener delegate, Runnable afterClick) {
                this.afterClick = afterClick;
                this.delegate = delegate;
            }

            @Override
            public void onClick(View v) {
                afterClick.run();
                delegate.onClick(v);
            }
        }

    }

    /**
     * One instance is created per reminder card bind, so the busy flag guards repeated clicks on
     * the same bound card only.
     */
    private class RemindMeClickListener implements View.OnClickListener {
        private final String brandId;
        private boolean busy;
        private boolean wantRemind;

        RemindMeClickListener(String brandId) {
            this.brandId = brandId;
        }

        @Override
        public void onClick(View v) {
            // Reads the current registration, toggles it through toggleRemind, checks the outcome
            // and then delivers true or false on the main thread. A false action result or a
            // filtered-out check becomes false through toSingle, and onRemindDone then does
            // nothing.
            disposables.add(Single.just(Boolean.valueOf(OneOnOneRemindService.isRegistered(brandId)))
                    .flatMap((Function) ((Function<Boolean, SingleSource>) remind -> toggleRemind(remind)))
                    .filter((Predicate<Boolean>) remindResult -> verifyRemindResult(remindResult))
                    .toSingle(Boolean.valueOf(false))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) remindResult -> onRemindDone(remindResult),
                            (Consumer<Throwable>) throwable -> onRemindError(throwable)));
        }

        /**
         * busy blocks overlapping toggles. It is set here and cleared when the result dialog or
         * the error prompt is dismissed, or when the action reports false. While it is set, a
         * click yields false and changes nothing.
         */
        private SingleSource toggleRemind(Boolean remind) throws Exception {
            if (busy) {
                return Single.just(Boolean.valueOf(false));
            }

            busy = true;
            wantRemind = !remind;
            if (wantRemind) {
                FacebookEventLogger.getInstance().logEvent("BA1on1_remind_me_click");
                FacebookEventLogger.getInstance().logCompleteRegistration("BA11");
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.REMIND_ME)
                        .setBrandId(brandId)
                        .send();

                return clearBusyOnFailure(OneOnOneRemindService.registerBrand(brandId));
            } else {
                FacebookEventLogger.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER)
                        .setBrandId(brandId)
                        .send();

                return clearBusyOnFailure(OneOnOneRemindService.unregisterBrand(brandId));
            }
        }

        /**
         * Clears busy as soon as the service reports anything other than TRUE, because no result
         * dialog will follow to clear it.
         */
        private SingleSource clearBusyOnFailure(SingleSource source) {
            return Single.wrap(source).doOnSuccess(result -> {
                if (!Boolean.TRUE.equals(result)) {
                    busy = false;
                }
            });
        }

        /**
         * A successful action must leave the registration matching the requested state. A mismatch
         * throws, which routes to the connection prompt, and that prompt clears busy on dismissal.
         */
        private boolean verifyRemindResult(Boolean actionResult) throws Exception {
            if (actionResult) {
                if (wantRemind != OneOnOneRemindService.isRegistered(brandId)) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return wantRemind == OneOnOneRemindService.isRegistered(brandId);
            } else {
                return false;
            }
        }

        /**
         * Rebinds both cards so the toggled card shows its new state, then shows the result dialog
         * whose OK clears busy.
         */
        private void onRemindDone(Boolean actionResult) throws Exception {
            if (actionResult) {
                bindCards(/*isErrorHappen*/false);
                showRemindDialog(wantRemind, this::onRemindDialogClosed);
            }
        }

        private void onRemindDialogClosed(DialogInterface dialog, int which) {
            busy = false;
        }

        private void onRemindError(Throwable throwable) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + throwable);
            VideoConsultationUtility.showCheckConnectionPrompt(getActivity(), this::onRemindErrorDismissed);
        }

        private void onRemindErrorDismissed(DialogInterface dialog, int which) {
            busy = false;
        }
    }

    /**
     * Handles a click on a callable or disabled card. The brand's own active advisors take
     * priority, then the default brand's; if neither has anyone active, only a message is shown.
     */
    private class BrandCallClickListener implements View.OnClickListener {
        private final DoNetworkBrand.BrandResult brandResult;

        BrandCallClickListener(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            // Placeholder cards carry a null brand, and listResult is null before the first
            // successful load; clicks are ignored in both cases.
            if (activity == null || brandResult == null || listResult == null) {
                return;
            }

            if (brandResult.getActive() > 0) {
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .setBaOnline(true)
                        .setBrandId(String.valueOf(brandResult.getId()))
                        .send();
                startCall(activity, brandResult, /*isEnrich*/false);
            } else if (listResult.getActive() > 0) {
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .setBaOnline(false)
                        .setBrandId(String.valueOf(brandResult.getId()))
                        .send();
                new YMKOneToOneCallOtherBAPopupEvent.CallOtherBAPopupBuilder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW)
                        .setBrandId(String.valueOf(brandResult.getId()))
                        .send();
                new AlertDialog.StyledBuilder(getActivity())
                        .useNoTitleStyle()
                        .setTitle(Html.fromHtml(String.format(DisplayUtils.getString(R.string.check_if_need_call_default_brand), brandResult.getBrandInfo().getName())))
                        .setPositiveButton(R.string.call_now, this::onCallNowConfirmed)
                        .setNegativeButton(R.string.later, null)
                        .setCancelable(false)
                        .show();
            } else {
                new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .setBaOnline(false)
                        .setBrandId(String.valueOf(brandResult.getId()))
                        .send();
                new AlertDialog.StyledBuilder(activity)
                        .useNoTitleStyle()
                        .setTitle(Html.fromHtml(String.format(DisplayUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand), brandResult.getBrandInfo().getName())))
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setCancelable(false)
                        .show();
            }
        }

        /**
         * Calls the default brand with isEnrich set, which marks the calling event's previous page
         * as the no-online-advisor path.
         */
        private void onCallNowConfirmed(DialogInterface dialog, int which) {
            new YMKOneToOneCallOtherBAPopupEvent.CallOtherBAPopupBuilder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW)
                    .setBrandId(String.valueOf(brandResult.getId()))
                    .send();
            startCall(getActivity(), listResult, /*isEnrich*/true);
        }
    }
}
