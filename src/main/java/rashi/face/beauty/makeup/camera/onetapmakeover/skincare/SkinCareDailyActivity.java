/*
 * Runs a skin diary screen with two line charts, one for skin scores and one for acne grades over
 * a chosen period, plus the scores of the selected record and product suggestions with a shopping
 * cart. loadChartData reads the records off the main thread. showSkinPeriod, setAcneRecords and
 * showAcnePeriod then filter them into per-period maps and draw both charts, and the SkinCareDaily
 * and AcneDaily record listeners redraw when refreshed data arrives. Tapping a point on either
 * chart selects the same-day record on the other chart, and the selected skin record decides which
 * brands and products are offered. The fields selectedScore, selectedPeriod, showingDailyData and
 * openedFromDiary are shared by nearly every method and decide which tab, period and chart point
 * are active. setUpContent runs from onCreate, from onNewIntent and after sign-in, and it rebuilds
 * the whole layout each time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.Models;
import com.torletro.beautycircle.utility.RecyclerViewUtils;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;

import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkinCareFeatureName;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkinCareProductDetailImpression;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SkincarePreviewEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneDiagnosticEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSkinDiary;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.AcneDetailDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.AcneGeaTipBubbleDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinCareBrandListingDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinCareDetailDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily.AcneRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.BrandCount;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.Product;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.ProductMenuAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrand;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrandCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily.Period;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily.Score;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily.SkinRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.VisibleItemTracker;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CountryPickerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import w.ScrollView;
import ui.dialogs.AlertDialog;
import utility.AlignStartLinearSnapHelper;

/**
 * The activity is itself the record listener for both diaries and the scroll listener of its
 * scroll view, so record refresh callbacks and scroll events arrive on these methods directly.
 */
public final class SkinCareDailyActivity extends BaseFragmentActivity implements AcneDaily.RecordListener,
        SkinCareDaily.RecordListener, ScrollView.OnScrollChangedListener {
    /**
     * Tag passed to every Log call in this activity.
     */
    private static final String FILE_NAME = "SkinCareDailyActivity";
    /**
     * One throttler wraps the score tab, period tab, back, home, brand icon, back-menu and avatar
     * listeners.
     */
    private final ClickThrottler clickThrottler = new ClickThrottler();
    private ScrollView skinScrollView;

    private View gradeTipView;
    private View acnePanel;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private View acneRedDot;
    private View skinRedDot;
    private View detectAcneButton;
    private TextView bottomBarText;
    private View analyzeSkinButton;
    private View scrollButton;

    private View scorePanel;
    private View skinChartPanel;
    private View productPanel;
    /**
     * Maps the three face thumbnails to face indexes 0 (left), 1 (front) and 2 (right), which
     * selectFace passes to AcneDetailDialog.
     */
    private final View.OnClickListener faceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == leftFaceButton) {
                selectFace(0);
            } else if (v == frontFaceButton) {
                selectFace(1);
            } else if (v == rightFaceButton) {
                selectFace(2);
            }
        }
    };
    private View leftFaceButton;
    private View frontFaceButton;
    private View rightFaceButton;

    private TextView recordDateText;
    private TextView skinAgeText;
    private ImageView avatarView;

    private LineChartView skinChart;
    private LineChartData skinChartData;
    private LineChartView acneChart;
    private LineChartData acneChartData;
    private TextView skinNoDataText;
    private TextView acneNoDataText;

    private ShoppingCartWidget cartWidget;

    private TextView cartCount;
    /**
     * Full skin map as last loaded or refreshed; buildPeriodRecords filters it for the chosen
     * period.
     */
    private TreeMap<Date, SkinRecord> skinRecords;
    /**
     * Period-filtered skin map that the skin chart is drawn from; it can start with a null padding
     * entry, so chart x positions are indexes into this map.
     */
    private TreeMap<Date, SkinRecord> skinRecordsCurrent;
    /**
     * Full acne map as last handed to setAcneRecords; it is the source that buildPeriodRecords
     * filters.
     */
    private TreeMap<Date, AcneRecord> acneRecordsAll;
    /**
     * Period-filtered acne map that the acne chart is drawn from; like skinRecordsCurrent it can
     * contain a null padding entry.
     */
    private TreeMap<Date, AcneRecord> acneRecordsCurrent;
    /**
     * Skin record whose scores are on the tabs; showSkinRecord is the only method that writes it,
     * and brands, products and the avatar all read it.
     */
    private SkinRecord selectedSkinRecord;
    private AcneRecord selectedAcneRecord;
    /**
     * Dialog opened by selectFace; onAcneDialogDismiss sets it back to null.
     */
    private AcneDetailDialog acneDetailDialog;
    private SkinCareDetailDialog previewDialog;
    /**
     * Date of a record deleted from the preview dialog; showSkinPeriod uses it once to reselect
     * that point and then clears it.
     */
    private Date pendingSelectDate;
    private SkinCareBrandListingDialog brandDialog;
    /**
     * Becomes true after the first 1D skin refresh callback; until then, tapping the 1D tab also
     * requests a 1D refresh.
     */
    private boolean skinDaySynced;
    /**
     * A single null record keyed at epoch zero, so an empty period still draws one blank axis
     * slot; formatDateLabel turns that key into a blank label.
     */
    private TreeMap<Date, SkinRecord> skinEmptyRecords;
    private TreeMap<Date, AcneRecord> acneEmptyRecords;
    private boolean skinDataPresent = true; // false when there is no skin record yet
    /**
     * acneEnabledLast records whether acne was supported when the content was last set up, so
     * checkAcneAvailability can notice that support was lost after an account change.
     */
    private boolean acneEnabledLast;
    /**
     * True while the charts hold 1D data; the record callbacks compare it with the granularity of
     * the incoming data before redrawing.
     */
    private boolean showingDailyData;

    /**
     * Period whose tab is highlighted; selectPeriodView sets it, and touch handling and refresh
     * choices read it.
     */
    private Period selectedPeriod = Period.TITLE_1D;
    private Score selectedScore;
    /**
     * Score the skin chart was last drawn with; while the acne tab is selected, selectPeriodView
     * redraws the skin chart with this score instead.
     */
    private Score chartScore;
    /**
     * Offset subtracted when auto-scrolling to the acne panel, so the bottom edge of the skin
     * chart stays in view.
     */
    private final int scrollOffsetPx = DisplayUtils.getDimensionPixelSize(R.dimen.t25dp);

    /**
     * Index i of both period tab arrays corresponds to Period.values()[i], that is 1D, 1W, 1M and
     * 3M.
     */
    private final TextView[] periodTextViews = new TextView[4];
    private final TextView[] acnePeriodTextViews = new TextView[4];
    private Date today;

    /**
     * Set by showProducts when the list to show is null or empty; the product panel is hidden
     * then.
     */
    private boolean noProducts;
    /**
     * Products returned by the acne product query for the selected acne record; shown only while
     * the acne tab is selected.
     */
    private List<Product> acneProducts = Collections.emptyList();
    /**
     * nullBrand means that no brand has been chosen yet; updateBrandsFor then picks one
     * automatically.
     */
    private SkinCareBrand selectedBrand = SkinCareBrand.nullBrand;
    private Models.Item cartSummary;
    private ImageView brandIcon;
    private View brandIndicator;
    private View brandBorder;
    private View backMenu;
    private RecyclerView productRecycler;
    /**
     * Reports which product positions became visible; trackProductImpressions reads it and then
     * resets it.
     */
    private VisibleItemTracker productImpressionTracker;
    private View bottomLeftContainer;
    private ProductMenuAdapter productMenuAdapter;

    /**
     * Source of brands and filtered products; setUpContent reuses the center named in the intent
     * or creates and loads a new one.
     */
    private SkinCareBrandCenter brandCenter;
    /**
     * Set once checkNewerRecord finds a record newer than the selected one; the show event reports
     * it as the view-past flag, and no line in this file sets it back to false.
     */
    private boolean needsRefresh;
    /**
     * Requests one automatic scroll on the next layout of the scroll view; score tab clicks and
     * diary-mode setAcneRecords set it.
     */
    private boolean scrollPending;
    /**
     * Makes the next pending automatic scroll do nothing; period tab clicks set it so that
     * changing the period keeps the scroll position.
     */
    private boolean skipScroll;
    private View cartContainer;
    private final Random random = new Random();
    /**
     * Brands that match the selected skin record's age and scores; empty when no record is
     * selected.
     */
    private List<SkinCareBrand> brandsForScore = Collections.emptyList();
    /**
     * Snaps product cards to the start edge, attached only while the product list is in detail
     * mode.
     */
    private final AlignStartLinearSnapHelper snapHelper = new AlignStartLinearSnapHelper();
    /**
     * Routine ids already reported in this visit; onPause clears the list so a routine is reported
     * again on the next visit.
     */
    private final List<String> routineShownSet = new ArrayList<>();
    /**
     * Product ids and brand ids already reported, so each impression is sent once until
     * clearShownTracking runs on resume or after a deletion.
     */
    private final List<String> productShownList = new ArrayList<>();
    private final List<String> brandShownList = new ArrayList<>();
    /**
     * Only ever cleared here, on resume.
     */
    private final Map<String, String> pendingParams = new TreeMap<>();

    /**
     * Brand listing statistics; the brand dialog replaces both maps on dismiss, and onPause sends
     * them and clears them.
     */
    private Map<String, BrandCount> brandListShown = new HashMap<>();
    private Map<String, BrandCount> brandListClicked = new HashMap<>();

    /**
     * Cart id from the last cart query or add-to-cart response.
     */
    private Long cartId;
    /**
     * Set when the user leaves for the cart or a buyable product page; onResume consumes it with a
     * single reload of the cart contents.
     */
    private final AtomicBoolean pendingCartRefresh = new AtomicBoolean(false);
    /**
     * URL of the cart page last opened; loadCartContents reads that page's cookies once and then
     * clears it.
     */
    private String pendingCartUrl;

    /**
     * Taken from the INIT_ACNE extra; when true, the screen opens on the acne tab and the acne
     * chart leads point selection.
     */
    private boolean openedFromDiary;

    /**
     * Passing null to super.onCreate skips restoring saved instance state, so the screen is always
     * rebuilt from the intent and from stored records.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        Log.d(FILE_NAME, "Create");
        // Must be read before setUpContent, because loadChartData chooses acne mode from it.
        openedFromDiary = getIntent().getBooleanExtra(INIT_ACNE, false);
        // Removed again in onDestroy; it reloads the screen when a user signs in.
        AccountManager.addAccountListener(accountListener);
        setUpContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed because setUpContent and loadChartData read their extras through
        // getIntent().
        setIntent(intent);
        // Recomputed for the new intent, so a second launch can switch between acne mode and skin
        // mode.
        openedFromDiary = intent.getBooleanExtra(INIT_ACNE, false);
        setUpContent();
    }

    /**
     * Builds the screen from the current intent: brand center, acne resources, layout, views,
     * chart data, cart and the connectivity receiver. It also runs again after sign-in through
     * checkAcneAvailability, and each run replaces the layout and every view reference.
     */
    private void setUpContent() {
        // An empty or absent brand center key skips the lookup and keeps the current brandCenter
        // field.
        String brandCenterId = getIntent().getStringExtra(BRAND_CENTER_KEY);
        if (!TextUtils.isEmpty(brandCenterId)) {
            // If the id is unknown, brandCenter becomes null and the block below creates a new
            // center.
            Optional<SkinCareBrandCenter> brandCenterOpt = SkinCareBrandCenter.find(brandCenterId);
            brandCenter = brandCenterOpt.isPresent() ? brandCenterOpt.get() : null;
        }
        // A new center starts loading at once; the subscription is tied to the activity through
        // addDisposable, and load errors are only logged.
        if (brandCenter == null) {
            brandCenter = new SkinCareBrandCenter();
            addDisposable(brandCenter.observeLoad()
                    .subscribe(Functions.emptyConsumer(), LogErrorConsumer.INSTANCE));
        }

        // Acne animation resources are downloaded only when acne is supported and their folder
        // does not exist yet.
        File file = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isAcneSupported() && !file.exists()) {
            addDisposable(LauncherFragment.downloadAcneResources());
        }
        // Snapshot that checkAcneAvailability compares against after a later account change.
        acneEnabledLast = AcneDaily.isAcneSupported();
        // Replaces the whole view hierarchy, so bindViews must run next, before any view field is
        // used.
        setContentView(R.layout.activity_skin_care_acne_daily);
        bindViews();
        // The records are loaded off the main thread from the local ones, so the pending uploads
        // are made local first.
        SkinCareDaily.promoteUploadRecords();
        AcneDaily.promoteUploadRecords();
        // Reads records on a background thread; the charts appear when that load finishes on the
        // main thread.
        loadChartData();
        // Returns early when the cart views are missing; otherwise it builds a new cart widget and
        // queries the cart.
        refreshCart();

        // Warns only when the device is offline and there are skin records still waiting to be
        // uploaded.
        if (!NetworkErrorUtils.isNetworkAvailable(Globals.getInstance()) && SkinCareDaily.hasPendingUploads()) {
            Toasts.showResource(R.string.skin_care_no_network_connection);
        }

        // A repeated setUpContent would otherwise register a second receiver, so the previous one
        // is unregistered first.
        if (connectivityReceiver != null) {
            Globals.getInstance().unregisterReceiver(connectivityReceiver);
        }
        // Registered on the application-wide Globals context and unregistered in onDestroy; it
        // pushes pending uploads when connectivity comes back.
        Globals.getInstance().registerReceiver(connectivityReceiver = new ConnectivityReceiver(getApplicationContext()),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * On sign-in, waits for the network service and then rechecks acne support, which can rebuild
     * the screen; a null user, meaning sign-out, is ignored.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (userInfo != null) {
                NetworkService.ready().then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object service) {
                        checkAcneAvailability();
                    }
                });
            }
        }
    };

    /**
     * && binds tighter than ||, so the button hides when it is visible and the user scrolls up, or
     * whenever the view is back at the top. Example: y going from 300 to 250 gives -50 and hides a
     * visible button; 250 to 300 shows a hidden one.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
        if (scrollButton.getVisibility() == View.VISIBLE && y - oldY < 0 || y == 0) {
            hideScrollButton();
        } else if (scrollButton.getVisibility() != View.VISIBLE && y - oldY > 0) {
            showScrollButton();
        }
    }

    /**
     * Chooses the initial score tab, loads recent records on a computation thread, picks the
     * period to open on, then draws both charts on the main thread and starts server refreshes.
     */
    @SuppressLint("CheckResult")
    private void loadChartData() {
        // SELECT_SCORE holds a Score ordinal; -1 means the extra is absent. Acne mode then
        // defaults to the acne tab, and otherwise selectedScore stays as it was.
        int selectedScoreInt = getIntent().getIntExtra(SELECT_SCORE, -1);
        if (selectedScoreInt != -1) {
            selectedScore = Score.values()[selectedScoreInt];
        } else if (openedFromDiary) {
            selectedScore = Score.ACNE;
        }

        // Both diaries must be set up before the background loads below read their records.
        SkinCareDaily.registerAccountListener();
        AcneDaily.initRecords();
        // map runs on the computation scheduler and the subscriber runs on the main thread, so all
        // view work happens in accept.
        Single.just(getIntent())
                .map(new Function<Intent, PeriodLoadResult>() {
                    @Override
                    public PeriodLoadResult apply(Intent intent) throws Exception {
                        // showLatest starts from the QUERY_WHOLE_LOG extra and becomes true when
                        // the newest record is from today.
                        boolean showLatest = intent.getBooleanExtra(QUERY_WHOLE_LOG, false);
                        Period originalPeriod = Period.TITLE_1W;
                        // The 1W load is filtered again to the last three months, only to find the
                        // most recent record and decide whether any recent data exists.
                        TreeMap<Date, SkinRecord> skinRecords = SkinCareDaily.loadRecords(Period.TITLE_1W);
                        TreeMap<Date, SkinRecord> recentSkinRecords = SkinCareDaily.filterRecords(new Date(), skinRecords,
                                Period.TITLE_3M, false);
                        TreeMap<Date, AcneRecord> acneRecords = AcneDaily.loadRecords(Period.TITLE_1W);
                        TreeMap<Date, AcneRecord> recentAcneRecords = AcneDaily.filterRecords(new Date(), acneRecords,
                                Period.TITLE_3M, false);

                        // Written on the background thread and read in accept, which runs after it
                        // on the main thread.
                        if (recentSkinRecords == null || recentSkinRecords.isEmpty()) {
                            skinDataPresent = false;
                        }

                        // In acne mode the acne records decide the period, otherwise the skin
                        // records do; if the deciding map is empty the period stays at 1W.
                        if (openedFromDiary) {
                            if (recentAcneRecords != null && !recentAcneRecords.isEmpty()) {
                                // A record from today switches to 1D data and marks the charts as
                                // showing daily data; an older record lets getPeriodFor choose a
                                // period that covers it.
                                AcneRecord lastRecord = recentAcneRecords.lastEntry().getValue();
                                if (lastRecord != null && DateUtils2.isSameDay(lastRecord.date, new Date())) {
                                    acneRecords = AcneDaily.loadRecords(Period.TITLE_1D);
                                    originalPeriod = Period.TITLE_1D;
                                    showingDailyData = true;
                                    showLatest = true;
                                } else {
                                    // lastRecord can only be null here if the map stores a null
                                    // value, and it is passed to getPeriodFor as it is.
                                    originalPeriod = AcneDaily.getPeriodFor(lastRecord);
                                }
                            }
                        } else {
                            // Same decision as in the acne branch above, but based on the skin
                            // records.
                            if (recentSkinRecords != null && !recentSkinRecords.isEmpty()) {
                                SkinRecord lastRecord = recentSkinRecords.lastEntry().getValue();
                                if (lastRecord != null && DateUtils2.isSameDay(lastRecord.date, new Date())) {
                                    skinRecords = SkinCareDaily.loadRecords(Period.TITLE_1D);
                                    originalPeriod = Period.TITLE_1D;
                                    showingDailyData = true;
                                    showLatest = true;
                                } else {
                                    originalPeriod = SkinCareDaily.getPeriodFor(lastRecord);
                                }
                            }
                        }

                        // Only the map that was switched to 1D holds daily data; the other still
                        // holds the 1W load.
                        return new PeriodLoadResult(skinRecords, acneRecords, originalPeriod, showLatest);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PeriodLoadResult>() {
                    @Override
                    public void accept(PeriodLoadResult result) throws Exception {
                        // Without any skin record in the last three months the whole skin chart
                        // panel is hidden.
                        if (!skinDataPresent) {
                            skinChartPanel.setVisibility(View.GONE);
                        }
                        // showSkinPeriod stores the skin map and selects the skin record first;
                        // setAcneRecords must come before showAcnePeriod, because
                        // buildPeriodRecords filters acneRecordsAll.
                        showSkinPeriod(result.period, result.skinRecords);
                        setAcneRecords(result.acneRecords, result.period);
                        showAcnePeriod(result.period, true);
                        // Listeners are added only after the first draw, so refresh callbacks
                        // never find the maps unset.
                        SkinCareDaily.addRecordListener(SkinCareDailyActivity.this);
                        AcneDaily.addRecordListener(SkinCareDailyActivity.this);
                        // Signed in: refresh the 1D data, plus the 1W data when the latest view
                        // was chosen, so the charts get server records through the listeners.
                        if (AccountManager.getUserInfo() != null) {
                            if (result.showLatest) {
                                SkinCareDaily.refreshRecords(Period.TITLE_1W, false);
                                AcneDaily.refreshRecords(Period.TITLE_1W, false);
                            }
                            SkinCareDaily.refreshRecords(Period.TITLE_1D, false);
                            AcneDaily.refreshRecords(Period.TITLE_1D, false);
                        } else if (hasSkinRecords()) {
                            SkinRecord lastRecord = skinRecords.lastEntry().getValue();
                            getIntent().putExtra(AVATAR_THUMBNAIL, lastRecord.avatarUrl.toString());
                        }
                    }
                });
    }

    /**
     * Looks up every view of the newly set layout and wires the listeners; it also resets today
     * and the empty placeholder maps, so it must follow each setContentView.
     */
    private void bindViews() {
        skinScrollView = findViewById(R.id.skinDetailListView);
        skinScrollView.setOnScrollViewListener(this);
        // Performs the scroll requested by scrollPending once the product panel has a layout. The
        // flag is cleared first, so at most one scroll happens per request.
        skinScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // While the product panel is GONE the request stays pending until a later layout
                // pass.
                if (scrollPending && productPanel.getVisibility() != View.GONE) {
                    scrollPending = false;

                    // A skip request uses up the pending scroll without moving.
                    if (skipScroll) {
                        skipScroll = false;
                        return;
                    }

                    // The acne tab scrolls so that the acne panel below the skin chart comes into
                    // view and shows the scroll hint; every other tab scrolls to the end of the
                    // content.
                    switch (selectedScore) {
                        case ACNE:
                            skinScrollView.smoothScrollTo(0, skinChartPanel.getBottom() - scrollOffsetPx);
                            showScrollButton();
                            break;
                        default:
                            skinScrollView.smoothScrollTo(0, skinScrollView.getBottom());
                            break;
                    }
                }
            }
        });
        View ageHeader = findViewById(R.id.ageHeader);
        skinChartPanel = findViewById(R.id.skinLineChart);
        scorePanel = findViewById(R.id.scorePanel);
        productPanel = findViewById(R.id.productPanel);
        productRecycler = findViewById(R.id.productGridView);
        // The tracker is created once per layout; trackProductImpressions asks it for newly
        // visible positions.
        productImpressionTracker = new VisibleItemTracker(productRecycler);
        acnePanel = findViewById(R.id.acnePanel);
        // Acne support controls the acne panel here and also the detect button, the grade tip and
        // the acne tab further down.
        acnePanel.setVisibility(AcneDaily.isAcneSupported() ? View.VISIBLE : View.GONE);

        leftFaceButton = findViewById(R.id.leftFace);
        frontFaceButton = findViewById(R.id.frontFace);
        rightFaceButton = findViewById(R.id.rightFace);
        leftFaceButton.setOnClickListener(faceButtonClickListener);
        frontFaceButton.setOnClickListener(faceButtonClickListener);
        rightFaceButton.setOnClickListener(faceButtonClickListener);

        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }
        View hamburgerButton = findViewById(R.id.back_home);
        if (hamburgerButton != null) {
            hamburgerButton.setOnClickListener(homeClickListener);
        }

        cartContainer = findViewById(R.id.cartContainer);
        cartCount = findViewById(R.id.cartCount);
        recordDateText = ageHeader.findViewById(R.id.record_date);
        skinAgeText = ageHeader.findViewById(R.id.record_skin_age);
        avatarView = ageHeader.findViewById(R.id.post_avatar);

        // Holder index i equals the Score ordinal, so the last holder, index 5, is the acne tab;
        // it is hidden when acne is not supported.
        for (int i = 0; i < scoreHolders.length; ++i) {
            scoreHolders[i] = new ScoreHolder(scorePanel.findViewById(SkinCareDaily.skinCareTabIds[i]), i);
            scoreHolders[i].getView().setOnClickListener(clickThrottler.throttleClick(scoreTabClickListener));
            if (!AcneDaily.isAcneSupported() && i == scoreHolders.length - 1) { // hide the acne tab when acne is not supported
                scoreHolders[i].getView().setVisibility(View.GONE);
            }
        }

        // Skin and acne period tabs with the same index are paired, so selectPeriodView highlights
        // both and the two charts always show one period.
        for (int i = 0; i < periodTextViews.length; ++i) {
            periodTextViews[i] = skinChartPanel.findViewById(periodButtonIds[i]);
            periodTextViews[i].setOnClickListener(clickThrottler.throttleClick(periodClickListener));
            periodTextViews[i].setEnabled(true);
            acnePeriodTextViews[i] = acnePanel.findViewById(acnePeriodButtonIds[i]);
            acnePeriodTextViews[i].setOnClickListener(clickThrottler.throttleClick(acnePeriodClickListener));
            acnePeriodTextViews[i].setEnabled(true);
        }

        skinNoDataText = skinChartPanel.findViewById(R.id.no_data_text);
        acneNoDataText = acnePanel.findViewById(R.id.no_data_text_acne);

        skinChart = skinChartPanel.findViewById(R.id.line_chart_view);
        skinChart.setOnValueTouchListener(new SkinChartTouchListener());
        // Automatic viewport calculation is turned off because setChartViewport sets fixed ranges
        // after every draw.
        skinChart.setViewportCalculationEnabled(false);
        acneChart = acnePanel.findViewById(R.id.acne_line_chart_view);
        acneChart.setOnValueTouchListener(new SkinCareDailyActivity.AcneChartTouchListener());
        acneChart.setViewportCalculationEnabled(false);
        // today is fixed when the views are bound, and buildPeriodRecords uses it as the end of
        // every period filter.
        today = new Date(System.currentTimeMillis());

        // Rebuilt on each bind; drawSkinChart and drawAcneChart receive these maps when a period
        // has no data.
        skinEmptyRecords = new TreeMap<>();
        skinEmptyRecords.put(new Date(0), null);

        acneEmptyRecords = new TreeMap<>();
        acneEmptyRecords.put(new Date(0), null);

        // Tapping the brand icon opens the brand listing dialog, unless only one brand is
        // available.
        brandIcon = productPanel.findViewById(R.id.brandIcon);
        brandIcon.setOnClickListener(brandIconClickListener);
        brandIndicator = productPanel.findViewById(R.id.brandIndicator);
        brandBorder = productPanel.findViewById(R.id.brandBorder);
        backMenu = productPanel.findViewById(R.id.backMenu);
        // The back-menu arrow leaves product detail mode.
        backMenu.setOnClickListener(clickThrottler.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProductDetail();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);

        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);
        detectAcneButton = findViewById(R.id.detectAcneBtn);
        // Opens the acne camera; both acne event sources are set to the diary button before the
        // launch.
        detectAcneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.operation("detect_acne").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);
                Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                // BACK_TARGET_FINISH asks the started screen to finish and return here instead of
                // opening another back target.
                intent.putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });
        // The button is only made visible here; when acne is not supported it keeps its layout
        // visibility.
        if (AcneDaily.isAcneSupported()) {
            detectAcneButton.setVisibility(View.VISIBLE);
        }

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        analyzeSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.operation("analyze_skin").send();
                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });
        detectAcneText = findViewById(R.id.detectAcneText);
        analyzeSkinText = findViewById(R.id.analyzeSkinText);
        bottomBarText = findViewById(R.id.bottomBarTextSample);
        SkinCareCtrl.setAnalyzeLabel(bottomBarText);
        // Once the sample text has been laid out, its auto-fitted pixel size is copied to both
        // button labels. While the detect button is not visible the listener stays and waits for a
        // later layout.
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (detectAcneButton.getVisibility() != View.VISIBLE) {
                    return;
                }

                // Removed after the first copy, so the sizes are set only once.
                bottomBarText.removeOnLayoutChangeListener(this);
                float textSize = bottomBarText.getTextSize();
                detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        gradeTipView = findViewById(R.id.gradeTip);
        // Anchors the grade tip bubble at the horizontal center and the top edge of the tip icon,
        // in window coordinates.
        gradeTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] location = new int[2];
                gradeTipView.getLocationInWindow(location);
                new AcneGeaTipBubbleDialog(SkinCareDailyActivity.this, location[0] + gradeTipView.getWidth() / 2, location[1]).show();
            }
        });
        gradeTipView.setVisibility(AcneDaily.isAcneSupported() ? View.VISIBLE : View.GONE);

        scrollButton = findViewById(R.id.scrollBtn);
    }

    /**
     * Kept so that showScrollButton does not start a second animation and hideScrollButton can
     * cancel the running one.
     */
    private ObjectAnimator scrollAnimator;

    /**
     * Shows the scroll hint and bobs it 5dp down and back without end after an 800 ms delay; while
     * an animation is running the call does nothing.
     */
    private void showScrollButton() {
        if (scrollAnimator != null && scrollAnimator.isStarted()) {
            return;
        }

        // Signed-out users and devices without acne support do not get the hint.
        if (AccountManager.getUserInfo() == null || !AcneDaily.isAcneSupported()) { // only shown when signed in and acne is supported
            return;
        }

        scrollAnimator = ObjectAnimator.ofFloat(scrollButton, "translationY",
                0.f, DisplayUtils.getDimensionPixelSize(R.dimen.t5dp));
        scrollAnimator.setInterpolator(new AccelerateInterpolator());
        scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scrollAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scrollAnimator.setStartDelay(800);
        scrollButton.setVisibility(View.VISIBLE);
        scrollAnimator.start();
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its place in the layout.
     */
    private void hideScrollButton() {
        scrollButton.setVisibility(View.INVISIBLE);
        if (scrollAnimator != null && scrollAnimator.isStarted()) {
            scrollAnimator.cancel();
        }
    }

    /**
     * Opens the full-size acne result for one face of the selected acne record; it needs all three
     * face result images.
     */
    @SuppressLint("CheckResult")
    private void selectFace(int face) {
        if (selectedAcneRecord == null) {
            return;
        }

        // If any one of the three result images is empty, the photos are treated as deleted and
        // only a toast is shown.
        if (TextUtils.isEmpty(selectedAcneRecord.leftFaceResultImg) || TextUtils.isEmpty(selectedAcneRecord.frontFaceResultImg)
                || TextUtils.isEmpty(selectedAcneRecord.rightFaceResultImg)) {
            Toasts.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
            return;
        }

        // support comes from the base activity and is passed through unchanged.
        acneDetailDialog = new AcneDetailDialog(this, support, selectedAcneRecord, face);
        acneDetailDialog.show();
        // The dismiss handler reads acneDetailDialog, which is still set at that point and is
        // cleared at the end of the handler.
        acneDetailDialog.setOnDismissListener(this::onAcneDialogDismiss);
    }

    /**
     * When the dialog changed the record, the edited record is taken over and the selected period
     * is fetched again, so the chart reflects the edit or the deletion.
     */
    private void onAcneDialogDismiss(DialogInterface dialog) {
        if (acneDetailDialog.isDataChanged()) {
            Date prevDate = selectedAcneRecord.date;
            selectedAcneRecord = acneDetailDialog.getRecord();

            AcneDaily.fetchRecords(selectedPeriod)
                    .subscribe(this::onAcnePeriodLoaded);
        }

        // Cleared on every dismiss, whether or not the data changed.
        acneDetailDialog = null;
    }

    /**
     * A deleted record is selected again, which redraws the panel with its cleared thumbnails.
     * Otherwise the other granularity is refreshed with the true flag and the current period with
     * false.
     */
    private void onAcnePeriodLoaded(TreeMap<Date, AcneRecord> records) throws Exception {
        if (selectedAcneRecord.isDeleted) {
            selectAcneRecord(selectedAcneRecord, true);
        } else {
            // Example: while on 1D, the 1W data is refreshed; on any other period the 1D data is
            // refreshed.
            switch (selectedPeriod) {
                case TITLE_1D: {
                    AcneDaily.refreshRecords(Period.TITLE_1W, true);
                    break;
                }
                default: {
                    AcneDaily.refreshRecords(Period.TITLE_1D, true);
                    break;
                }
            }

            AcneDaily.refreshRecords(selectedPeriod, false);
        }
    }

    /**
     * Switches both charts to the tapped period. 1D loads daily maps; leaving 1D reloads the
     * target period for both diaries; a change between two longer periods only filters the maps
     * already loaded.
     */
    private void onPeriodClicked(View view) {
        // one-day tab
        if (view == periodTextViews[0] || view == acnePeriodTextViews[0]) {
            // The skin and acne daily maps are fetched separately, and each sets showingDailyData
            // when it arrives.
            SkinCareDaily.fetchRecords(Period.TITLE_1D)
                    .subscribe(new Consumer<TreeMap<Date, SkinRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, SkinRecord> daily) throws Exception {
                            showSkinPeriod(Period.TITLE_1D, daily);
                            showingDailyData = true;
                            // Until the first 1D callback has set skinDaySynced, a daily refresh
                            // is also requested so the local data gets server records.
                            if (!skinDaySynced) {
                                SkinCareDaily.refreshRecords(Period.TITLE_1D, false);
                            }
                        }
                    }, LogErrorConsumer.INSTANCE);
            // setAcneRecords must run before showAcnePeriod, because buildPeriodRecords reads
            // acneRecordsAll.
            AcneDaily.fetchRecords(Period.TITLE_1D)
                    .subscribe(new Consumer<TreeMap<Date, AcneRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, AcneRecord> daily) throws Exception {
                            setAcneRecords(daily, Period.TITLE_1D);
                            showAcnePeriod(Period.TITLE_1D, true);
                            showingDailyData = true;
                            if (!skinDaySynced) {
                                AcneDaily.refreshRecords(Period.TITLE_1D, false);
                            }
                        }
                    }, LogErrorConsumer.INSTANCE);
        } else {
            // Cleared at once, so 1D callbacks that arrive from now on no longer redraw the
            // charts.
            showingDailyData = false;

            // The maps hold only 1D data, so the longer period must be fetched before it can be
            // filtered.
            if (selectedPeriod == Period.TITLE_1D) {
                Period selected = Period.TITLE_1D;
                for (int i = 0; i < periodTextViews.length; ++i) {
                    if (view == periodTextViews[i] || view == acnePeriodTextViews[i]) {
                        selected = Period.values()[i];
                    }
                }

                // The zip callback fills these local maps; the main-thread subscriber then draws
                // from them. Tab highlighting follows from showSkinPeriod or setAcneRecords,
                // depending on openedFromDiary.
                TreeMap<Date, SkinRecord> target1 = new TreeMap<>();
                TreeMap<Date, AcneRecord> target2 = new TreeMap<>();
                final Period currentPeriod = selected;
                Single.zip(SkinCareDaily.fetchRecords(selected), AcneDaily.fetchRecords(selected), (skins, acnes) -> {
                    target1.putAll(skins);
                    target2.putAll(acnes);
                    return true;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean done) throws Exception {
                        // Acne records are set first, so the buildPeriodRecords calls inside
                        // showSkinPeriod and showAcnePeriod use the new acne data.
                        setAcneRecords(target2, currentPeriod);
                        showSkinPeriod(currentPeriod, target1);
                        showAcnePeriod(currentPeriod, true);
                    }
                }, LogErrorConsumer.INSTANCE);
            } else {
                // The loaded maps already cover the longer periods, so highlighting the tab
                // re-filters and redraws both charts.
                selectPeriodView(view);
            }
        }

        // Only taps on the skin chart's period tabs are matched below; a tap on an acne period tab
        // leaves index at -1 and sends no event.
        trackPeriodEvent(view);
    }

    /**
     * Sends the diary event named after the tapped period tab.
     */
    private void trackPeriodEvent(View view) {
        int index = -1;
        for (int i = 0; i < periodTextViews.length; ++i) {
            if (periodTextViews[i] == view) {
                index = i;
                break;
            }
        }

        String source = null;
        if (index == 0) {
            source = "one_day";
        } else if (index == 1) {
            source = "one_week";
        } else if (index == 2) {
            source = "one_month";
        } else if (index == 3) {
            source = "three_month";
        } else if (index == 4) {
            source = "six_month";
        }

        if (source != null) {
            YMKSkinDiary.operation(source).send();
        }
    }

    /**
     * Taps on the tab that is already selected are ignored; skipScroll keeps the scroll position
     * while the period changes.
     */
    private final View.OnClickListener periodClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }

            skipScroll = true;
            onPeriodClicked(v);
        }
    };

    /**
     * Unlike the skin tabs, this listener does not set skipScroll.
     */
    private final View.OnClickListener acnePeriodClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }
            onPeriodClicked(v);
        }
    };

    /**
     * Switches the score tab, asks for a scroll to the product panel on the next layout, and sends
     * the event named after the new score.
     */
    private final View.OnClickListener scoreTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }

            // Set before selectScoreTab, because the panel layout that follows performs the
            // scroll.
            scrollPending = true;
            selectScoreTab(v);
            String source;
            // Reads selectedScore after selectScoreTab has updated it.
            switch (selectedScore) {
                case ACNE:
                    source = "acne";
                    break;
                case SPOT:
                    source = "spot";
                    break;
                case WRINKLE:
                    source = "wrinkle";
                    break;
                case TEXTURE:
                    source = "texture";
                    break;
                case DARK_CIRCLE:
                    source = "dark_circle";
                    break;
                default:
                    source = "all";
                    break;
            }
            YMKSkinDiary.operation(source).send();
        }
    };

    /**
     * Stores the given map as the full skin map, shows its newest record, and draws the skin chart
     * for the period with the selected score, using ALL while the acne tab is selected.
     */
    private void showSkinPeriod(Period period, TreeMap<Date, SkinRecord> skinRecords) {
        this.skinRecords = skinRecords;
        // Local records are merged in before any filtering, so records that have not been uploaded
        // still appear on the chart.
        SkinCareDaily.mergeLocalRecords(this.skinRecords);
        // In skin mode, highlighting the score tab and the period tab also runs selectPeriodView,
        // which redraws both charts; in acne mode setAcneRecords does the highlighting.
        if (!openedFromDiary) {
            selectScoreTab(scoreHolders[(selectedScore == null ? Score.ALL : selectedScore).ordinal()].getView());
            selectPeriodView(periodTextViews[period.ordinal()]);
        }
        // The acne score cannot be drawn on the skin chart, so the acne tab falls back to ALL.
        showPeriodScore(period, selectedScore != null && selectedScore != Score.ACNE ? selectedScore : Score.ALL);

        // hasSkinRecords needs both the full map and the filtered map to be non-empty; otherwise
        // the score tabs are cleared with a null record.
        SkinRecord last = null;
        if (hasSkinRecords()) {
            last = this.skinRecords.lastEntry().getValue();
        }

        showSkinRecord(last, null);
        // After a deletion in the preview dialog, the point with the remembered date is selected
        // on the redrawn chart, and the date is then cleared.
        if (pendingSelectDate != null) {
            TreeMap<Date, SkinRecord> treeMap = SkinCareDaily.filterRecords(new Date(), skinRecords, period, false);
            selectSkinRecordOnChart(treeMap, pendingSelectDate);
            pendingSelectDate = null;
        }
    }

    /**
     * Finds the position of the record with exactly this date among the map's values and selects
     * that point on the last line of the chart.
     */
    private void selectSkinRecordOnChart(Map<Date, SkinRecord> skinMap, Date curDate) {
        Log.d(FILE_NAME, "selectCurSkinRecord start");
        // Counts every value in iteration order; a null value would stop the loop when it is
        // dereferenced.
        int index = 0;
        for (SkinRecord item : skinMap.values()) {
            Log.d(FILE_NAME, "selectCurSkinRecord");
            if (item.date.equals(curDate)) {
                Log.d(FILE_NAME, "selectCurSkinRecord mLineChart selectValue");
                // The series index is lines.size() - 1, which is 0 because drawSkinChart builds
                // one line.
                skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, index, SelectedValue.SelectedValueType.LINE));
                break;
            }
            ++index;
        }
    }

    /**
     * Both the full map and the filtered map must be non-empty; showSkinRecord and showAcneScore
     * use this to choose a zero or a placeholder.
     */
    private boolean hasSkinRecords() {
        return skinRecordsCurrent != null && !skinRecordsCurrent.isEmpty()
                && skinRecords != null && !skinRecords.isEmpty();
    }

    private boolean hasAcneRecords() {
        return acneRecordsCurrent != null && !acneRecordsCurrent.isEmpty()
                && acneRecordsAll != null && !acneRecordsAll.isEmpty();
    }

    /**
     * Hides the product panel when the list is null or empty; otherwise it rebuilds the list and
     * keeps the current mode, detail or overview.
     */
    private void showProducts(List<Product> products) {
        noProducts = CollectionUtils.isEmpty(products);
        productPanel.setVisibility(noProducts ? View.GONE : View.VISIBLE);

        if (!noProducts) {
            // A missing adapter counts as overview mode.
            if (productMenuAdapter != null && productMenuAdapter.isDetailMode()) {
                showProductDetail();
            } else {
                hideProductDetail();
            }
        }
    }

    /**
     * Asks the server for acne products matching the record's grade, pimple score and count, and
     * other fields; the result is shown only while the acne tab is still selected.
     */
    private void loadAcneProducts(AcneRecord record) {
        // A null record clears the acne products at once and sends no request.
        if (record == null) {
            acneProducts = Collections.emptyList();
            return;
        }

        // The account token, device id and country code go with the request; the two null
        // arguments are passed as they are.
        NetworkUser.queryAcneProducts(AccountManager.getAccountToken(), record.geaGrade,
                AcneDaily.getPimpleScore(record), AcneDaily.getPimpleCount(record),
                false, record.doctor, record.tight, Value.getDeviceId(),
                null, null, RegionUtils.getCountryCode())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                    @Override
                    protected List<SkinCareDaily.Product> run(String s) throws PromisedTask.TaskError {
                        List<SkinCareDaily.Product> empty = Collections.emptyList();
                        // An empty response body becomes an empty list instead of being parsed.
                        return !TextUtils.isEmpty(s) ? Model.modelListFromJson(SkinCareDaily.Product.class, s) : empty;
                    }
                }).then(new PromisedTask.ResultCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    protected void onDone(Object result) {
                        List<SkinCareDaily.Product> list = (List<SkinCareDaily.Product>) result;
                        // An empty result returns early and leaves acneProducts as it was.
                        if (CollectionUtils.isEmpty(list)) {
                            return;
                        }

                        ImmutableList.Builder<Product> builder = ImmutableList.builder();
                        for (SkinCareDaily.Product product : list) {
                            builder.add(new Product(product));
                        }
                        // Each server product is wrapped in the Product class that the menu
                        // adapter uses.
                        acneProducts = builder.build();

                        // The user may have changed tabs while the request ran, so only the acne
                        // tab shows the result.
                        if (selectedScore == Score.ACNE) {
                            showProducts(acneProducts);
                        }
                    }
                });
    }

    /**
     * Returns the product list for the selected tab, or null when there is nothing to show. Skin
     * tabs need a chosen brand and a selected record; the acne tab needs loaded acne products.
     */
    private List<Product> getCurrentProducts() {
        List<Product> products = null;
        // For skin scores the products come from the brand center; for acne they come from the
        // server list.
        if (selectedScore != Score.ACNE) {
            // Without a chosen brand or a selected record, products stays null and showProducts
            // hides the panel.
            if (selectedBrand != SkinCareBrand.nullBrand && selectedSkinRecord != null) {
                List<Product> allProducts = new ArrayList<>();
                // The "all" brand concatenates the products of every brand that matches the
                // record, in brandsForScore order.
                if (selectedBrand.getBrandId().equals(SkinCareBrand.allBrand.getBrandId())) {
                    for (SkinCareBrand skinCareBrand : brandsForScore) {
                        allProducts.addAll(fetchBrandProducts(skinCareBrand));
                    }

                    products = allProducts;
                } else {
                    // A single brand that yields nothing is swapped for a random matching brand
                    // that has products.
                    products = fetchBrandProducts(selectedBrand);

                    if (products.isEmpty()) {
                        products = fallbackProducts(products);
                    }
                }
                // applyBrand refreshes the icon and border; after a fallback it runs a second time
                // with the originally selected brand.
                applyBrand(selectedBrand);
            }
        } else {
            // The acne tab with no products returns null, and the panel is hidden.
            if (CollectionUtils.isEmpty(acneProducts)) {
                return products;
            }

            // The acne tab hides the brand indicator and uses the first product's brand image as
            // the icon.
            brandIndicator.setVisibility(View.GONE);
            brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);
            // Glide is started with this activity only while the hang-up filter for the activity
            // passes.
            if (HangupFilters.forActivity(this).pass()) {
                Glide.with(this).load(Uri.parse(acneProducts.get(0).getBrandImageUrl())).into(brandIcon);
                trackBrandIconShown(acneProducts.get(0).getBrandName());
            }
            products = acneProducts;
        }

        return products;
    }

    /**
     * Picks a random brand from brandsForScore that has products and applies it; if none has
     * products, the given list is returned unchanged.
     */
    private List<Product> fallbackProducts(List<Product> products) {
        Optional<SkinCareBrand> brandOptional = pickRandomBrand(new ArrayList<>(brandsForScore));
        if (brandOptional.isPresent()) {
            SkinCareBrand brand = brandOptional.get();
            products = fetchBrandProducts(brand);
            applyBrand(brand);
        }

        return products;
    }

    /**
     * Draws brands at random, drops each one that has no products, and returns the first one that
     * has some. Example: from [A, B, C], drawing an empty B leaves [A, C] for the next draw. It
     * removes items from the list it is given, so callers pass a copy.
     */
    private Optional<SkinCareBrand> pickRandomBrand(List<SkinCareBrand> brands) {
        while (!brands.isEmpty()) {
            SkinCareBrand brand = brands.get(random.nextInt(brands.size()));
            if (!fetchBrandProducts(brand).isEmpty()) {
                return Optional.of(brand);
            }
            // remove(Object) drops the first equal element, so each pass makes the list shorter
            // and the loop ends.
            brands.remove(brand);
        }
        return Optional.absent();
    }

    /**
     * Products of one brand for the selected score, filtered by the selected record's skin age and
     * that score's value; it needs a non-null selectedSkinRecord.
     */
    private List<Product> fetchBrandProducts(SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();
        // selectedScore must be set, since a switch on a null enum throws.
        switch (selectedScore) {
            case SPOT:
                products = brandCenter.getFilteredProducts(brand.getBrandId(),
                        Product.Type.SPOT, selectedSkinRecord.skinAge, selectedSkinRecord.spot);
                break;
            case WRINKLE:
                products = brandCenter.getFilteredProducts(brand.getBrandId(),
                        Product.Type.WRINKLE, selectedSkinRecord.skinAge, selectedSkinRecord.wrinkle);
                break;
            case TEXTURE:
                products = brandCenter.getFilteredProducts(brand.getBrandId(),
                        Product.Type.TEXTURE, selectedSkinRecord.skinAge, selectedSkinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = brandCenter.getFilteredProducts(brand.getBrandId(),
                        Product.Type.DARK_CIRCLE, selectedSkinRecord.skinAge, selectedSkinRecord.darkCircle);
                break;
            // ALL sorts the brand's products by all four scores instead of filtering by one.
            case ALL:
                products = brandCenter.getSortedProducts(brand.getBrandId(), selectedSkinRecord.skinAge,
                        selectedSkinRecord.spot, selectedSkinRecord.wrinkle, selectedSkinRecord.texture, selectedSkinRecord.darkCircle);
                break;
            // ACNE and any other score give an empty list, because acne products come from the
            // server.
            default:
                break;
        }

        return products;
    }

    /**
     * Builds a new cart widget on the cart views. A successful checkout opens the returned cart
     * URL, marks the cart for reload on resume, and reports the item count.
     */
    private void initShoppingCart() {
        cartWidget = new ShoppingCartWidget.Builder(this, cartContainer)
                .setCountView(cartCount)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String cartUrl) {
                        // Only an opened URL sets the pending reload and cookie URL.
                        if (openCartUrl(cartUrl)) {
                            pendingCartUrl = cartUrl;
                            pendingCartRefresh.set(true);
                            // getId of the snapshot is reported as the item count, or 0 when there
                            // is no snapshot.
                            cartSummary = cartWidget.getCartStore().getCartSnapshot();

                            YMKSkinDiary.operation("shop_cart")
                                    .setNumItem(cartSummary != null ? cartSummary.getId() : 0)
                                    .send();
                        }
                    }

                    // Checkout failures are logged and shown as a server error when the network is
                    // up, or as a no-network message otherwise.
                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(FILE_NAME, "shoppingCartWidget checkout cart server response error.", t);
                        if (YMKNetworkAPI.isNetworkAvailable()) {
                            Toasts.showResource(R.string.network_server_not_available);
                        } else {
                            Toasts.showResource(R.string.network_not_available);
                        }
                    }
                }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Builds the cart widget and queries the cart; it does nothing if the cart views are missing
     * from the layout.
     */
    private void refreshCart() {
        if (cartContainer == null || cartCount == null) {
            return;
        }

        // The widget must exist first, because loadCartContents reads its cart id.
        initShoppingCart();
        loadCartContents();
    }

    /**
     * Runs when a user is found on resume: restores the saved country, refreshes 1W and 1D data of
     * both diaries, reloads the cart and pushes pending uploads.
     */
    private void refreshAfterLogin() {
        // support is the same value that selectFace passes to AcneDetailDialog.
        CountryPickerActivity.restoreSavedCountry(this, support);
        SkinCareDaily.refreshRecords(Period.TITLE_1W, false);
        SkinCareDaily.refreshRecords(Period.TITLE_1D, false);
        AcneDaily.refreshRecords(Period.TITLE_1W, false);
        AcneDaily.refreshRecords(Period.TITLE_1D, false);
        refreshCart();
        SkinCareDaily.promoteUploadRecords();
        AcneDaily.promoteUploadRecords();
    }

    /**
     * Opens the cart page and returns true if it started. http and https open in the in-app web
     * viewer; any other scheme goes to Intents.openUri.
     */
    private boolean openCartUrl(String cartUrl) {
        // A hung-up activity opens nothing and reports false, so no cart reload is scheduled.
        if (!HangupFilters.forActivity(this).pass()) {
            return false;
        }
        try {
            Uri cartUri = Uri.parse(cartUrl);
            String scheme = cartUri.getScheme();
            // The scheme comparison is case-sensitive and null-safe; a URL without a scheme takes
            // the openUri path.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // The redirect URL is built from the raw string and the parsed Uri, with both
                // extra arguments null.
                String redirectUrlString = BcUtils.buildUrl(cartUrl, cartUri, null, null);
                Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", redirectUrlString);
                intent.putExtra("Title", Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                intent.putExtra("PULL_TO_REFRESH", false);
                startActivity(intent);
            } else {
                // Any exception while parsing or launching is logged, and the method returns
                // false.
                Intents.openUri(this, cartUri, "ymk", "");
            }
        } catch (Exception e) {
            Log.e(FILE_NAME, "", e);
            return false;
        }
        return true;
    }

    /**
     * Highlights the tapped score tab. When the score changes, it recolors the skin chart, shows
     * or hides the acne panel and the cart, and reloads the product list.
     */
    private void selectScoreTab(View view) {
        int selectedIndex = -1;
        // Every holder is updated, so exactly the tab that was tapped ends up selected; a view
        // that is not a tab selects none and returns -1.
        for (int i = 0; i < scoreHolders.length; ++i) {
            if (scoreHolders[i].updateSelection(view)) {
                selectedIndex = i;
            }
        }

        // A view that belongs to no tab changes nothing else.
        if (selectedIndex == -1) {
            return;
        }

        // Index 5 is the acne tab, so the acne no-data text takes the acne color; any other tab
        // colors the skin no-data text.
        if (selectedIndex == 5) {
            acneNoDataText.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
        } else {
            skinNoDataText.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
        }

        // Re-selecting the same score keeps the charts and products as they are.
        if (selectedScore == null || selectedIndex != selectedScore.ordinal()) {
            selectedScore = Score.values()[selectedIndex];
            // A skin score recolors the existing chart points in place instead of redrawing the
            // chart.
            if (selectedIndex != 5) {
                updateSkinChartColors(selectedScore);
                acnePanel.setVisibility(View.GONE);
                // The count text is what setCartCount wrote: digits or "99+". Example: "3" or
                // "99+" shows the cart, "0" leaves it as it is.
                String countText = cartCount.getText().toString();
                if ("99+".equals(countText) || Integer.parseInt(countText) > 0) {
                    cartContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // The acne tab shows the acne panel and always hides the cart.
                acnePanel.setVisibility(View.VISIBLE);
                cartContainer.setVisibility(View.GONE);
            }
            // getCurrentProducts reads the new selectedScore, so it must run after the assignment
            // above.
            showProducts(getCurrentProducts());
        }
    }

    /**
     * Shows the registration overlay to signed-out users and returns whether a user is signed in;
     * the overlay consumes every touch so the diary below cannot be used.
     */
    private boolean updateRegisterPanel() {
        boolean signedIn = AccountManager.getUserInfo() != null;
        // The register event source is set to the diary only for signed-out users.
        if (!signedIn) {
            RegisterEvent.sources = "my_skin_diary";
        }
        View regPanel = findViewById(R.id.register_panel);
        regPanel.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        // Returning true from onTouch stops touches from reaching the views underneath.
        regPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        regPanel.findViewById(R.id.promote_back_button)
                .setOnClickListener(backClickListener);
        PromoteRegisterView promoteView = regPanel.findViewById(R.id.bc_promote_register_view);
        // The promote view is shown even when the panel is hidden for a signed-in user.
        promoteView.show(this, null, null);
        return signedIn;
    }

    /**
     * setPausedPage(null) clears the marker set in onPause. While the preview dialog is open a
     * preview event is sent instead of the diary show event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The registration overlay is reconsidered on every resume, so signing in elsewhere hides
        // it.
        updateRegisterPanel();
        // The image path is set to this screen's tag on each resume.
        StatusManager.getInstance().setImagePath("skinCareDailyActivity");

        // getAndSet logic split in two: the flag is cleared before the reload so a new request
        // during the load is kept.
        if (pendingCartRefresh.get()) {
            pendingCartRefresh.set(false);
            loadCartContents();
        }

        // The cast picks the String overload of setPausedPage.
        Globals.getInstance().setPausedPage((String) null);
        // The show event depends on whether the preview dialog covers the diary.
        if (previewDialog != null && previewDialog.isShowing()) {
            SkincarePreviewEvent.operation("show")
                    .withPage("diary_preview")

                    .send();
        } else {
            YMKSkinDiary.operation("show")
                    .setAcneRingShow(scoreHolders[Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                    .setTookAcnePhotos(openedFromDiary)
                    .send();
        }

        // Impression lists are cleared so products and brands are reported again on this visit.
        clearShownTracking();
        // Looks the user up on an io thread; if one is signed in, records and the cart are
        // refreshed.
        checkAccount();
    }

    /**
     * Fetches the user on an io thread and hands the result to onUserInfo on the main thread;
     * errors are only logged.
     */
    private void checkAccount() {
        // fromCallable turns a null user into an error in RxJava 2, so a signed-out user goes to
        // onAccountError instead of onUserInfo.
        Single.fromCallable(AccountManager::getUserInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserInfo,
                        SkinCareDailyActivity::onAccountError);
    }

    /**
     * Refreshes diary records and the cart only for a signed-in user.
     */
    private void onUserInfo(UserInfo userInfo) throws Exception {
        Log.d(FILE_NAME, "check account userInfo: " + userInfo);
        if (userInfo != null) {
            refreshAfterLogin();
        }
    }

    /**
     * Static because it only logs and does not touch the activity.
     */
    private static void onAccountError(Throwable e) throws Exception {
        Log.e(FILE_NAME, "check account error: ", e);
    }

    /**
     * Marks the page as paused, sends the show summary, and sends the brand list statistics
     * collected during this visit.
     */
    @Override
    protected void onPause() {
        // onResume clears this marker again.
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        // Skipped while the preview dialog is open, because the avatar click already sent the
        // summary before opening it.
        if (previewDialog == null || !previewDialog.isShowing()) {
            trackShowEvent();
        }

        super.onPause();
        // Both brand maps are sent if non-empty and then cleared, so each visit is reported once.
        trackBrandListShown();
        trackBrandListClicked();
        // Routines are reported again after the next resume.
        routineShownSet.clear();
    }

    /**
     * Summary event with the cart's visibility and whether a newer record than the selected one
     * was found.
     */
    private void trackShowEvent() {
        YMKSkinDiary.operation(null)
                .setShopCartShow(cartContainer.getVisibility() == View.VISIBLE)
                .setViewPast(needsRefresh)
                .send();
    }

    /**
     * Releases acne resources and removes every listener and receiver registered in onCreate or
     * setUpContent.
     */
    @Override
    protected void onDestroy() {
        // Runs before the listeners are removed and before super.onDestroy.
        AcneDaily.release();
        SkinCareDaily.removeRecordListener(this);
        AcneDaily.removeRecordListener(this);
        Globals.getInstance().unregisterReceiver(connectivityReceiver);
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    /**
     * Back on key release is handled here only when no fragment is on the back stack and the press
     * was tracked and not canceled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With fragments on the back stack, the framework pops them instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Track whether the KEYCODE_BACK was down at least once
            if (event.isTracking() && !event.isCanceled()) {
                handleBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Goes to the back target class from the intent, if there is one, and finishes; otherwise
     * ActivityHelper decides.
     */
    public boolean openBackTarget() {
        Class targetClass;
        boolean toCamera;
        // The extra key is a string resource, and the same key marks the camera target on the new
        // intent.
        String btk = getResources().getString(R.string.BACK_TARGET_CLASS);
        targetClass = (Class) getIntent().getSerializableExtra(btk);
        // When set, the target screen is told to go back to the camera in turn.
        toCamera = getIntent().getBooleanExtra(SKINCAM_BACK_TO_MAKEUPCAM, false);
        if (targetClass != null) {
            Intent intent = new Intent(getApplicationContext(), targetClass);
            if (toCamera) {
                intent.putExtra(btk, CameraActivity.class);
            }

            // The camera facing extra is passed on so the camera reopens with the same lens.
            intent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(intent);
            finish();
            return true;
        }

        // Without a target class, ActivityHelper.handleBack decides, and its result is returned.
        return ActivityHelper.handleBack(this);
    }

    /**
     * Sends the back event and leaves the screen; it always returns true, so back is consumed.
     */
    public boolean handleBack() {
        YMKSkinDiary.operation("back").send();
        // Back goes to the back target; without one the diary closes.
        if (!openBackTarget()) {
            finish();
        }
        return true;
    }

    /**
     * Skin records refreshed for a period. Only data of the granularity now shown redraws the
     * chart, and the red dot is updated for every callback.
     */
    @Override
    public void onRecordsChanged(Period period, TreeMap<Date, SkinRecord> records) {
        // The first daily callback stops the 1D tab from asking for more daily refreshes.
        if (Period.TITLE_1D == period) {
            skinDaySynced = true;
        }
        // Redraws on a daily callback while daily data is shown, or on a longer-period callback
        // while it is not. Example: viewing 1W, a 1D callback only updates the red dot.
        if (period == Period.TITLE_1D && showingDailyData || period != Period.TITLE_1D && !showingDailyData) {
            SkinRecord record = selectedSkinRecord;
            showSkinPeriod(selectedPeriod, records);
        }

        // The dot uses the keys of the callback's own map, whatever the period.
        setDotVisibility(skinRedDot, records.keySet());
    }

    /**
     * Acne version of onRecordsChanged, with the same redraw rule; it does not touch
     * skinDaySynced.
     */
    @Override
    public void onAcneRecordsChanged(Period period, TreeMap<Date, AcneRecord> records) {
        // Same rule as the skin callback above.
        if (period == Period.TITLE_1D && showingDailyData || period != Period.TITLE_1D && !showingDailyData) {
            setAcneRecords(records, period);
            showAcnePeriod(selectedPeriod, true);
        }

        setDotVisibility(acneRedDot, records.keySet());
    }

    /**
     * Shows the dot when none of the dates is today and hides it once a record from today exists.
     */
    private void setDotVisibility(View dot, Set<Date> keys) {
        Date today = new Date();
        boolean hasToday = false;
        for (Date date : keys) {
            if (DateUtils2.isSameDay(today, date)) {
                hasToday = true;
                break;
            }
        }

        // INVISIBLE keeps the dot's space in the layout.
        dot.setVisibility(hasToday ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Value of one score from a skin record for the chart; ACNE, any other score and a null record
     * give 0.
     */
    private static int scoreOf(SkinRecord record, Score score) {
        if (record != null) {
            switch (score) {
                case SPOT:
                    return record.spot;
                case WRINKLE:
                    return record.wrinkle;
                case TEXTURE:
                    return record.texture;
                case DARK_CIRCLE:
                    return record.darkCircle;
                case ALL:
                    return record.totalScore;
                default:
                    break;
            }
        }

        // A null record and the acne score fall through to 0.
        return 0;
    }

    /**
     * -1 marks a missing record; drawAcneChart adds no point for it.
     */
    private static int acneGradeOf(AcneRecord record) {
        return record != null ? record.geaGrade : -1;
    }

    /**
     * First record in date order that falls on the same day as date, ignoring the time of day, or
     * null.
     */
    private SkinRecord findSkinRecordByDate(Date date) {
        if (skinRecordsCurrent == null) {
            return null;
        }

        SkinRecord find = null;
        for (SkinRecord record : skinRecordsCurrent.values()) {
            // Null padding entries are skipped.
            if (record != null && DateUtils2.isSameDay(date, record.date)) {
                find = record;
                break;
            }
        }
        return find;
    }

    /**
     * Position of the record among the non-null entries, which matches its index in the chart's
     * point list. Example: {d0: null, d1: A, d2: B} gives index 1 for B, although B sits at x = 2.
     */
    private int indexOfSkinRecord(SkinRecord skinRecord) {
        if (skinRecord == null) {
            return -1;
        }

        int j = 0;
        // Dates must match exactly; comparing only the day would not be enough when a day has more
        // than one record.
        for (SkinRecord record : skinRecordsCurrent.values()) {
            if (record == null) {
                continue;
            }

            if (record.date.equals(skinRecord.date)) {
                return j;
            } else {
                ++j;
            }
        }

        return -1;
    }

    /**
     * Acne counterpart of findSkinRecordByDate, searching the period-filtered acne map.
     */
    private AcneRecord findAcneRecordByDate(Date date) {
        if (acneRecordsCurrent == null) {
            return null;
        }

        AcneRecord find = null;
        for (AcneRecord record : acneRecordsCurrent.values()) {
            if (record != null && DateUtils2.isSameDay(date, record.date)) {
                find = record;
                break;
            }
        }
        return find;
    }

    /**
     * Acne counterpart of indexOfSkinRecord; the index matches the acne chart's point list, which
     * skips null entries and grades below zero.
     */
    private int indexOfAcneRecord(AcneRecord acneRecord) {
        if (acneRecord == null) {
            return -1;
        }

        int j = 0;
        for (AcneRecord record : acneRecordsCurrent.values()) {
            if (record == null) {
                continue;
            }

            if (record.date.equals(acneRecord.date)) {
                return j;
            } else {
                ++j;
            }
        }

        return -1;
    }

    /**
     * Loads the skin records on a background task and checks whether the newest record in the last
     * three months differs in time from lastRecord; if so, needsRefresh is set.
     */
    private void checkNewerRecord(SkinRecord lastRecord) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void param) throws PromisedTask.TaskError {
                // The same 1W load and 3M filter that loadChartData uses, so both find the same
                // newest record.
                TreeMap<Date, SkinRecord> treeMap = SkinCareDaily.loadRecords(Period.TITLE_1W);
                treeMap = SkinCareDaily.filterRecords(new Date(), treeMap, Period.TITLE_3M, false);
                try {
                    SkinRecord last = treeMap.lastEntry().getValue();
                    // Times are compared in milliseconds; any exception, such as lastEntry() being
                    // null on an empty map, counts as no newer record.
                    return last.time.getTime() != lastRecord.time.getTime();
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute(null).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                // The flag is only ever set, not cleared.
                if ((Boolean) result) {
                    needsRefresh = true;
                }
            }
        });
    }

    /**
     * Queries the cart with the widget's cart id and updates the count and the widget; without a
     * cart id the count is set to 0, which hides the cart.
     */
    private void loadCartContents() {
        // The widget must have been created by initShoppingCart.
        cartId = cartWidget.getCartId();
        if (cartId == null) {
            setCartCount(0);
            return;
        }

        // The hang-up filter is taken before the request, so the callback is filtered for this
        // activity.
        HangupFilters.HangupFilter filter = HangupFilters.forActivity(this);
        String cookies = null;
        // After a checkout, the cookies of the opened cart page are sent with the query once, and
        // the URL is cleared.
        if (!TextUtils.isEmpty(pendingCartUrl)) {
            CookieManager manager = CookieManager.getInstance();
            cookies = manager.getCookie(pendingCartUrl);
            pendingCartUrl = null;
        }

        // The callback runs through the activity's hang-up filter.
        FutureUtils.attach(
                NetworkStore.INSTANCE.queryShoppingCart(cartId, cookies),
                HangupFilters.wrapCallback(filter, new FutureCallback<QueryShoppingCartResponse>() {
                    @Override
                    public void onSuccess(QueryShoppingCartResponse response) {
                        // A response without a cart id hides the cart and keeps the old count
                        // text.
                        if (response == null || response.cartId == null) {
                            cartContainer.setVisibility(View.GONE);
                            return;
                        }

                        // The response's cart id is stored as a Long.
                        cartId = Long.valueOf(response.cartId);
                        setCartCount(response.totalQuantity);
                        cartWidget.updateCartItem(response.cartId, response.totalQuantity);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(FILE_NAME, "", t);
                    }
                }));
    }

    /**
     * Shows the cart only for a positive count. Example: 5 shows "5", 150 shows "99+", 0 hides the
     * cart and shows "0".
     */
    private void setCartCount(int count) {
        cartContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The "99+" text is also recognised by selectScoreTab when it decides whether to show the
        // cart.
        cartCount.setText(count < 100 ? String.valueOf(count) : "99+");
    }

    /**
     * Forgets which products and brands were already reported, so they are sent again on the next
     * impression.
     */
    private void clearShownTracking() {
        if (!CollectionUtils.isEmpty(pendingParams)) {
            pendingParams.clear();
        }
        brandShownList.clear();
        productShownList.clear();
    }

    /**
     * Applies a brand picked from the dialog; for a real brand it also switches to the ALL tab
     * through the tab listener.
     */
    public void onBrandPicked(SkinCareBrand brand) {
        applyBrand(brand);

        // If the ALL tab is already selected, the listener returns early and the products are not
        // reloaded here.
        if (selectedBrand != SkinCareBrand.nullBrand) {
            scoreTabClickListener.onClick(scoreHolders[Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Acne chart touch: selects the acne record under the point and, outside 1D, selects the
     * same-day skin record on the skin chart.
     */
    private class AcneChartTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
            // A point's x is its position in acneRecordsCurrent, because drawAcneChart numbers the
            // entries in map order, including null padding.
            int index = (int) point.getX();
            if (index >= 0 && acneRecordsCurrent != null && index < acneRecordsCurrent.size()) {
                // Copies the values to an array to index them by position; a padding entry gives a
                // null record, and the panel then shows an empty score.
                AcneRecord acneRecord = acneRecordsCurrent.values().toArray(new AcneRecord[0])[index];
                selectAcneRecord(acneRecord, true);

                // In 1D the charts do not share days, so the skin chart is left alone.
                if (selectedPeriod != Period.TITLE_1D && acneRecord != null) {
                    SkinRecord skinRecord = findSkinRecordByDate(acneRecord.date);
                    showSkinRecord(skinRecord, acneRecord.date);
                    int skinIndex = indexOfSkinRecord(skinRecord);
                    if (skinChart != null && skinChartData != null) {
                        skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1,
                                skinIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Skin chart touch: shows the skin record under the point, checks whether a newer record
     * exists, and outside 1D selects the same-day acne record on the acne chart.
     */
    private class SkinChartTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
            // x is the entry position in skinRecordsCurrent, null padding included.
            int index = (int) point.getX();
            if (index >= 0 && skinRecordsCurrent != null && index < skinRecordsCurrent.size()) {
                SkinRecord record = skinRecordsCurrent.values().toArray(new SkinRecord[0])[index];
                showSkinRecord(record, null);
                // The newer-record check runs only until needsRefresh has been set once.
                if (selectedSkinRecord != null && !needsRefresh) {
                    checkNewerRecord(selectedSkinRecord);
                }

                // When the acne map has no record that day, indexOfAcneRecord gives -1 and
                // selectAcneRecord shows the empty acne score.
                if (selectedPeriod != Period.TITLE_1D && record != null) {
                    AcneRecord acneRecord = findAcneRecordByDate(record.date);
                    selectAcneRecord(acneRecord, true);
                    int acneIndex = indexOfAcneRecord(acneRecord);
                    if (acneChart != null && acneChartData != null) {
                        acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1,
                                acneIndex, SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Carries the maps, the chosen period and the showLatest flag from the background load in
     * loadChartData to its main-thread subscriber.
     */
    private class PeriodLoadResult {
        TreeMap<Date, SkinRecord> skinRecords;
        TreeMap<Date, AcneRecord> acneRecords;
        Period period;
        boolean showLatest;

        PeriodLoadResult(TreeMap<Date, SkinRecord> skinRecords,
                         TreeMap<Date, AcneRecord> acneRecords,
                         Period period,
                         boolean showLatest) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.showLatest = showLatest;
        }
    }

    /**
     * Fills the acne panel from one record: score, thumbnails of all three faces, and per-face
     * counts. With selectValue false the call does nothing.
     */
    private void selectAcneRecord(final AcneRecord acneRecord, boolean selectValue) {
        // showAcnePeriod passes false while in skin mode, so only a chart touch or acne mode
        // updates the panel.
        if (!selectValue) {
            return;
        }

        // A null record shows the empty acne score for the selected skin record's day, or for
        // today.
        if (acneRecord == null) {
            showAcneScore(null, selectedSkinRecord != null ? selectedSkinRecord.date : new Date());
        } else {
            selectedAcneRecord = acneRecord;
            showAcneScore(selectedAcneRecord, selectedAcneRecord.date);
            // A record whose date is listed as deleted is marked as deleted here and has its
            // thumbnails cleared.
            if (AcneDaily.getDeletedRecords().keySet().contains(acneRecord.date)) {
                markDeleted(acneRecord);
            }

            // Null thumbnails skip the load, so the image view keeps what it showed before.
            ImageView fontFaceView = acnePanel.findViewById(R.id.frontFaceImage);
            if (acneRecord.frontFaceThumbnail != null) {
                Glide.with(this)
                        .load(acneRecord.frontFaceThumbnail)
                        .into(fontFaceView);
            }

            ImageView leftFaceView = acnePanel.findViewById(R.id.leftFaceImage);
            if (acneRecord.leftFaceThumbnail != null) {
                Glide.with(this)
                        .load(acneRecord.leftFaceThumbnail)
                        .into(leftFaceView);
            }

            ImageView rightFaceView = acnePanel.findViewById(R.id.rightFaceImage);
            if (acneRecord.rightFaceThumbnail != null) {
                Glide.with(this)
                        .load(acneRecord.rightFaceThumbnail)
                        .into(rightFaceView);
            }

            TextView frontFaceInfoText = acnePanel.findViewById(R.id.frontFaceInfo);
            TextView leftFaceInfoText = acnePanel.findViewById(R.id.leftFaceInfo);
            TextView rightFaceInfoText = acnePanel.findViewById(R.id.rightFaceInfo);
            // The format string gets the pimple, blackhead and pigmented mark counts in that order
            // and is rendered as HTML.
            frontFaceInfoText.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.frontFacePimple,
                    acneRecord.frontFaceBlackhead,
                    acneRecord.frontFacePigmentedMark)));
            leftFaceInfoText.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.leftFacePimple,
                    acneRecord.leftFaceBlackhead,
                    acneRecord.leftFacePigmentedMark)));
            rightFaceInfoText.setText(Html.fromHtml(String.format(getString(R.string.acne_detail_info),
                    acneRecord.rightFacePimple,
                    acneRecord.rightFaceBlackhead,
                    acneRecord.rightFacePigmentedMark)));
        }
    }

    /**
     * Deletes the record on the server when it has a uid, then marks it deleted locally and clears
     * the three thumbnails.
     */
    private void markDeleted(AcneRecord record) {
        // Records without a uid only change locally.
        if (!TextUtils.isEmpty(record.uid)) {
            AcneDaily.deleteServerRecord(record.uid);
        }

        // isDeleted is what onAcnePeriodLoaded checks to decide whether to re-select the record.
        record.isDeleted = true;
        record.frontFaceThumbnail = "";
        record.leftFaceThumbnail = "";
        record.rightFaceThumbnail = "";
    }

    /**
     * Shows one skin record on the five skin score tabs, the date and the skin age, then updates
     * brands, avatar and products from it. A null record shows placeholders.
     */
    private void showSkinRecord(SkinRecord record, Date date) {
        selectedSkinRecord = record;
        // True only for a null record on today's date, which the acne touch handler passes when
        // today has no skin record.
        boolean selectedToday = record == null && date != null && DateUtils2.isToday(date);
        // Records exist and the empty slot is not today: the tabs show 0. Otherwise they show the
        // -1 placeholder.
        boolean placeholder = hasSkinRecords() && !selectedToday;
        // Example: no records at all gives -1, and the tabs show camera buttons; records exist but
        // the tapped day has none, which gives 0 on disabled tabs.
        int placeholderScore = placeholder ? 0 : Place_Holder_Score;
        scoreHolders[Score.ALL.ordinal()].setScore(record != null ? record.totalScore : placeholderScore, record != null);
        scoreHolders[Score.SPOT.ordinal()].setScore(record != null ? record.spot : placeholderScore, record != null);
        scoreHolders[Score.WRINKLE.ordinal()].setScore(record != null ? record.wrinkle : placeholderScore, record != null);
        scoreHolders[Score.TEXTURE.ordinal()].setScore(record != null ? record.texture : placeholderScore, record != null);
        scoreHolders[Score.DARK_CIRCLE.ordinal()].setScore(record != null ? record.darkCircle : placeholderScore, record != null);
        // The date and time of the record, or empty text.
        recordDateText.setText(record != null ? DateUtils2.formatMediumDate(record.date) + " " + DateUtils2.formatTime(record.date) : "");
        skinAgeText.setText(record != null ? String.valueOf(record.skinAge) : "0");

        // Brands must be recomputed before getCurrentProducts, because updateBrandsFor can pick a
        // brand for the new record.
        updateBrandsFor(record);
        updateAgeLabel(record);
        setAvatar(record);
        showProducts(getCurrentProducts());
    }

    /**
     * Shows or hides the acne info panel; while the acne tab is selected, the product panel
     * follows it, but stays hidden when there are no acne products.
     */
    private void setAcneInfoVisibility(int visibility) {
        View acneInfoPanel = acnePanel.findViewById(R.id.acneInfoPanel);
        acneInfoPanel.setVisibility(visibility);

        // Other tabs keep their own product panel state.
        if (selectedScore == Score.ACNE) {
            productPanel.setVisibility(CollectionUtils.isEmpty(acneProducts) ? View.GONE : visibility);
        }
    }

    /**
     * Starts loading products for the record, then shows its grade or a placeholder on the acne
     * tab and toggles the info panel.
     */
    private void showAcneScore(AcneRecord record, Date date) {
        // Runs for a null record too, which clears acneProducts.
        loadAcneProducts(record);

        // Today without a record shows the -1 placeholder, and the tab offers the camera.
        if (DateUtils2.isToday(date) && record == null) {
            scoreHolders[Score.ACNE.ordinal()].setScore(Place_Holder_Score, false);
            setAcneInfoVisibility(View.GONE);
        } else if (hasAcneRecords()) {
            if (record == null) {
                scoreHolders[Score.ACNE.ordinal()].setScore(0, false);
                setAcneInfoVisibility(View.GONE);
            } else {
                // Setting a score can clear the selected state, so the acne tab is selected again
                // below when it is the active tab.
                scoreHolders[Score.ACNE.ordinal()].setScore(record.geaGrade, true);
                if (selectedScore == Score.ACNE) {
                    View view = scoreHolders[Score.ACNE.ordinal()].getView();
                    scoreHolders[Score.ACNE.ordinal()].updateSelection(view);
                }
                setAcneInfoVisibility(View.VISIBLE);
            }

        } else {
            // Without any acne data the tab shows 0 and the info panel is hidden.
            scoreHolders[Score.ACNE.ordinal()].setScore(0, false);
            setAcneInfoVisibility(View.GONE);
        }
    }

    /**
     * Recomputes which brands match the record; if no brand is chosen yet, it picks one with
     * products.
     */
    private void updateBrandsFor(SkinRecord record) {
        if (brandCenter != null && record != null) {
            brandsForScore = brandCenter.filterBrands(record.skinAge, record.spot, record.wrinkle, record.texture, record.darkCircle);
        } else {
            brandsForScore = Collections.emptyList();
        }

        // An earlier choice stays even when it no longer matches the new record.
        if (selectedBrand == SkinCareBrand.nullBrand && !brandsForScore.isEmpty()) {
            selectRandomBrandIndex();
        }
    }

    /**
     * Applies the brand found by pickBrandIndex, if any; onBrandPicked also switches to the ALL
     * tab.
     */
    private void selectRandomBrandIndex() {
        int index = pickBrandIndex();
        if (index >= 0) {
            onBrandPicked(brandsForScore.get(index));
        }
    }

    /**
     * Returns the index in brandsForScore of the first enabled brand that has products; if none,
     * it picks a random brand with products from those left over; -1 if nothing has products.
     */
    private int pickBrandIndex() {
        // Works on a copy so that removals do not change brandsForScore.
        List<SkinCareBrand> brands = new ArrayList<>(brandsForScore);
        for (Iterator<SkinCareBrand> iterator = brands.iterator(); iterator.hasNext(); ) {
            SkinCareBrand brand = iterator.next();
            // Disabled brands are skipped but stay in the copy, so the random pick below can still
            // choose them.
            if (!brand.getEnabled()) {
                continue;
            }

            List<Product> products = fetchBrandProducts(brand);
            if (!products.isEmpty()) {
                return brandsForScore.indexOf(brand);
            }
            // Enabled brands without products are removed. Example: [A disabled, B empty, C with
            // products] returns C's index; [A disabled, B empty] leaves [A] for the random pick.
            iterator.remove();
        }

        if (brands.isEmpty()) {
            return -1;
        }

        // pickRandomBrand removes brands from the copy as it goes, so only brands with products
        // can be returned.
        Optional<SkinCareBrand> brandOptional = pickRandomBrand(brands);
        if (brandOptional.isPresent()) {
            return brandsForScore.indexOf(brandOptional.get());
        }

        return -1;
    }

    private void updateAgeLabel(SkinRecord record) {
        int age = AccountManager.getUserAge(record != null ? record.date : new Date());

        String.valueOf(age <= 0 ? 0 : age);
    }

    /**
     * Loads the record's avatar photo, or the default mugshot when the selected record has no
     * original photo, and wires the avatar clicks.
     */
    private void setAvatar(SkinRecord record) {
        // Avatar photo
        if (selectedSkinRecord != null && selectedSkinRecord.originalUrl != null && !selectedSkinRecord.originalUrl.toString().isEmpty()) {
            // selectedSkinRecord is checked, but record is loaded; showSkinRecord stores record
            // into selectedSkinRecord just before, so both are the same object.
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(record.avatarUrl)
                    .apply(new RequestOptions()
                            .placeholder(avatarView.getDrawable())
                            .error(R.drawable.bc_avatar_mugshot)
                            .dontAnimate())

                    .into(avatarView);
        } else {
            // Integer.valueOf makes Glide load the drawable resource id.
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.bc_avatar_mugshot))
                    .into(avatarView);
        }

        // Listeners are set again on each call; the long click that saves the record to a file is
        // added only when the test config enables it.
        avatarView.setOnClickListener(avatarClickListener);
        if (TestConfigHelper.getInstance().isEnableRetrieveSkincare())
            avatarView.setOnLongClickListener(avatarLongClickListener);
    }

    /**
     * Filters the full skin and acne maps to the period ending today and stores the results as the
     * current maps. Outside 1D, the two maps are padded so that both charts begin on the same day.
     */
    private void buildPeriodRecords(Period period) {
        TreeMap<Date, SkinRecord> subs = SkinCareDaily.filterRecords(today, skinRecords, period, true);
        TreeMap<Date, AcneRecord> subs2 = AcneDaily.filterRecords(today, acneRecordsAll, period, true);

        this.skinRecordsCurrent = new TreeMap<>();
        this.acneRecordsCurrent = new TreeMap<>();

        // Pad so both charts start on the same date when the first skin and acne dates differ
        if (period != Period.TITLE_1D && subs != null && !subs.isEmpty() && subs2 != null && !subs2.isEmpty()) {
            // When the two first days differ, one null entry is added to one map at the other
            // map's first date, chosen by the sign of diffMillis.
            if (!DateUtils2.isSameDay(subs.firstKey(), subs2.firstKey())) {
                if (DateUtils2.diffMillis(subs.firstKey(), subs2.firstKey()) > 0) {
                    acneRecordsCurrent.put(subs.firstKey(), null);
                } else {
                    skinRecordsCurrent.put(subs2.firstKey(), null);
                }
            }
        }

        // The filtered records go in after the padding, so a real record on the same key would
        // replace the null.
        if (subs != null) {
            skinRecordsCurrent.putAll(subs);
        }
        if (subs2 != null) {
            acneRecordsCurrent.putAll(subs2);
        }
    }

    /**
     * Rebuilds the period maps and draws the skin chart, or a single blank slot with the no-data
     * text when the period holds no skin records.
     */
    private void showPeriodScore(Period period, Score score) {
        if (period == null || score == null) {
            return;
        }

        // Also rebuilds acneRecordsCurrent, which showAcnePeriod rebuilds again.
        buildPeriodRecords(period);

        // This branch does not change the selected record; the no-data branch clears the tabs
        // through showSkinRecord.
        if (skinRecordsCurrent != null && !skinRecordsCurrent.isEmpty()) {
            drawSkinChart(skinRecordsCurrent, period, score);
            skinChartPanel.setVisibility(View.VISIBLE);
            setSkinNoDataVisible(false);
        } else {
            // The null record clears the score tabs and the avatar before the blank chart is
            // drawn.
            showSkinRecord(null, null);
            drawSkinChart(skinEmptyRecords, period, score);
            setSkinNoDataVisible(true);
        }
    }

    /**
     * Stores the full acne map; in acne mode it also highlights the period tab and the acne tab
     * and requests a scroll to the acne panel.
     */
    private void setAcneRecords(TreeMap<Date, AcneRecord> records, Period period) {
        this.acneRecordsAll = records;

        // selectPeriodView redraws both charts here, so callers that call showAcnePeriod next draw
        // the acne chart a second time.
        if (openedFromDiary) {
            scrollPending = true;
            selectPeriodView(periodTextViews[period.ordinal()]);
            selectScoreTab(scoreHolders[Score.ACNE.ordinal()].getView());
        }
    }

    /**
     * Rebuilds the period maps, draws the acne chart or a blank slot, and selects an acne record:
     * in skin mode outside 1D the one on the selected skin record's day, otherwise the newest.
     */
    private void showAcnePeriod(Period period, boolean selectValue) {
        // Rebuilds skinRecordsCurrent as well, so the touch handlers and the index lookups see
        // matching maps.
        buildPeriodRecords(period);

        TreeMap<Date, AcneRecord> tree = acneRecordsCurrent;
        // tree is the padded current map, so it can contain a null first entry.
        if (tree != null && !tree.isEmpty()) {
            drawAcneChart(tree, period);
            setAcneNoDataVisible(false);

            // In skin mode with a longer period, the acne panel follows the selected skin day.
            if (!openedFromDiary && selectedSkinRecord != null && selectedPeriod != Period.TITLE_1D) {
                selectAcneRecord(findAcneRecordByDate(selectedSkinRecord.date), selectValue);
            } else {
                // The newest record comes from the full map, not from the filtered one.
                selectAcneRecord(acneRecordsAll.lastEntry().getValue(), selectValue);
            }
        } else {
            // An empty period draws one blank slot, and the null record shows the placeholder
            // score.
            drawAcneChart(acneEmptyRecords, period);
            setAcneNoDataVisible(true);
            selectAcneRecord(null, true);
        }
    }

    /**
     * The null check covers calls made before bindViews has found the view.
     */
    private void setSkinNoDataVisible(boolean visible) {
        if (skinNoDataText == null) {
            return;
        }

        skinNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setAcneNoDataVisible(boolean visible) {
        if (acneNoDataText == null) {
            return;
        }

        acneNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * After sign-in: if acne support was lost while in acne mode, a dialog sends the user to skin
     * analysis; otherwise the brand choice is reset and the screen is rebuilt.
     */
    private void checkAcneAvailability() {
        // All three must hold: acne was supported, is no longer, and the screen opened in acne
        // mode.
        if (acneEnabledLast && !AcneDaily.isAcneSupported() && openedFromDiary) {
            new AlertDialog.StyledBuilder(this)
                    .useNoTitleStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).setTitleRes(R.string.account_not_support_acne).show();
        } else {
            // Resetting to nullBrand lets updateBrandsFor pick a brand for the new account's
            // records.
            selectedBrand = SkinCareBrand.nullBrand;
            // An empty key makes setUpContent skip the lookup and keep the current brand center.
            getIntent().putExtra(BRAND_CENTER_KEY, "");
            setUpContent();
        }
    }

    /**
     * Indexes line up with Period ordinals for the tabs, and scoreColors and scoreLightColors line
     * up with Score ordinals 0 to 5, acne last.
     */
    private final int[] periodButtonIds = new int[]{R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M};
    private final int[] acnePeriodButtonIds = new int[]{R.id.daily_1D_acne, R.id.daily_1W_acne, R.id.daily_1M_acne, R.id.daily_3M_acne};
    private final int[] scoreColors = new int[]{R.color.skin_care_main_style_color, R.color.skin_care_color_generic_red, R.color.skin_care_color_generic_green, R.color.skin_care_color_generic_purple, R.color.skin_care_color_generic_yellow, R.color.skin_care_acne_main_color};
    private final int[] scoreLightColors = new int[]{R.color.skin_care_light_blue, R.color.skin_care_color_light_red, R.color.skin_care_color_light_green, R.color.skin_care_color_light_purple, R.color.skin_care_color_light_yellow, R.color.skin_care_acne_light_color};
    private final int[] noDataStrings = new int[]{R.string.skin_care_no_data_for_this_period_D1, R.string.skin_care_no_data_for_this_period_D7, R.string.skin_care_no_data_for_this_period_D30, R.string.skin_care_no_data_for_this_period_D90, R.string.skin_care_no_data_for_this_period_D180};

    /**
     * Six holders, one per Score ordinal, filled in bindViews.
     */
    private final ScoreHolder[] scoreHolders = new ScoreHolder[6];

    /**
     * Saves the selected record to a file; it is attached only when the test config allows it.
     */
    private View.OnLongClickListener avatarLongClickListener = clickThrottler.throttleLongClick(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Toasts.showText("Processing...");
            SkinCareDaily.saveRecordToFile(selectedSkinRecord);
            return true;
        }
    });
    /**
     * Opens the preview dialog for the selected skin record. If the dialog deleted the record, the
     * period is fetched again and the chart point is reselected; the show event is sent again on
     * close.
     */
    private View.OnClickListener avatarClickListener = clickThrottler.throttleClick(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No record or no photo URL does nothing; an empty URL means the photo was deleted.
            if (selectedSkinRecord == null || selectedSkinRecord.originalUrl == null) {
                return;
            }

            if (selectedSkinRecord.originalUrl.toString().isEmpty()) {
                Toasts.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                return;
            }

            YMKSkinDiary.operation("click_photo").send();

            // The summary is sent now, because onPause skips it while the preview dialog is
            // showing.
            trackShowEvent();
            // The activity is passed twice, once as the context and once as a second argument.
            previewDialog = new SkinCareDetailDialog(SkinCareDailyActivity.this, selectedSkinRecord, SkinCareDailyActivity.this, selectedScore);
            previewDialog.show();
            // The listener is set after show and reads previewDialog before setting it to null.
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // pendingSelectDate is read by showSkinPeriod to reselect the point.
                    if (previewDialog.isDeleted()) {
                        pendingSelectDate = selectedSkinRecord.date;
                        SkinCareDaily.fetchRecords(selectedPeriod)
                                .subscribe(new Consumer<TreeMap<Date, SkinRecord>>() {
                                    @Override
                                    public void accept(TreeMap<Date, SkinRecord> records) throws Exception {
                                        // If the fetched map already marks the record deleted, the
                                        // chart is redrawn from it; otherwise a forced refresh of
                                        // the other granularity and a normal refresh of the
                                        // current period follow.
                                        SkinRecord deletedRecord = records.get(pendingSelectDate);
                                        if (deletedRecord != null && deletedRecord.isDeleted) {
                                            showSkinPeriod(selectedPeriod, records);
                                        } else {
                                            // Example: on 1D the 1W data is forced; on other
                                            // periods the 1D data is forced.
                                            switch (selectedPeriod) {
                                                case TITLE_1D: {
                                                    SkinCareDaily.refreshRecords(Period.TITLE_1W, true);
                                                    break;
                                                }
                                                default: {
                                                    SkinCareDaily.refreshRecords(Period.TITLE_1D, true);
                                                    break;
                                                }
                                            }
                                            SkinCareDaily.refreshRecords(selectedPeriod, false);
                                        }

                                        // Impressions are reset so the changed product list is
                                        // reported again.
                                        clearShownTracking();
                                    }
                                });
                    }
                    // Set to null before the show event, so onPause and onResume stop treating the
                    // dialog as open.
                    previewDialog = null;

                    YMKSkinDiary.operation("show")
                            .setAcneRingShow(scoreHolders[Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                            .setTookAcnePhotos(openedFromDiary)
                            .send();
                }
            });
        }
    });

    /**
     * Watches connectivity broadcasts and pushes pending skin and acne uploads when the device
     * goes from offline to online, as tracked by the connected flag.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Starts from the network state when the receiver is created, so an already-online device
         * does not upload on the first broadcast.
         */
        private boolean connected;

        public ConnectivityReceiver(Context context) {
            connected = NetworkErrorUtils.isNetworkAvailable(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connect = NetworkErrorUtils.isNetworkAvailable(context);
            // The uploads happen only when the flag was false and the network is now available.
            if (!connected && connect) {
                connected = true;
                SkinCareDaily.promoteUploadRecords();
                AcneDaily.promoteUploadRecords();
            }
        }
    }

    /**
     * Replaced on each setUpContent after the old one is unregistered; onDestroy unregisters the
     * current one.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * View holder for one score tab: the score value, its label, the container and a camera button
     * shown while there is no score.
     */
    private class ScoreHolder {
        private final View view;
        /**
         * The acne tab shows "4+" for high grades and opens the acne camera instead of skin
         * analysis.
         */
        private final boolean isAcne;
        private TextView scoreValue;
        private TextView scoreText;
        private View scoreContainer;
        private View cameraButton;

        /**
         * index is the Score ordinal of the tab, and the camera button's event name is chosen by
         * it.
         */
        ScoreHolder(View view, int index) {
            this.view = view;
            // Compared with the acne ordinal, so the holder's position in scoreHolders decides
            // whether it is the acne tab.
            isAcne = index == Score.ACNE.ordinal();
            if (this.view != null) {
                scoreValue = this.view.findViewById(R.id.score_value);
                scoreText = this.view.findViewById(R.id.score_text);
                scoreContainer = this.view.findViewById(R.id.score_container);
                cameraButton = this.view.findViewById(R.id.camera_button);
            }

            // Tabs without a camera button get no click handler here.
            if (cameraButton != null) {
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackClick();
                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);
                        // Both acne event sources are set to the ring even when the skin camera
                        // opens.
                        Intent intent = new Intent(SkinCareDailyActivity.this,
                                isAcne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }

                    private void trackClick() {
                        // Event names are indexed by the Score ordinal: all, spot, wrinkle,
                        // texture, dark circle, acne.
                        YMKSkinDiary.operation(new String[]{"all", "spot", "wrinkle", "texture", "dark_circle", "acne"}[index])
                                .send();
                    }
                });
            }
        }

        /**
         * Shows the score, switches between score and camera button, and enables the tab when the
         * score is positive or a record exists.
         */
        public void setScore(int score, boolean hasRecord) {
            if (scoreValue != null) {
                // Example: acne 5 shows "4+", skin 5 shows "5", and -1 shows empty text.
                scoreValue.setText(score >= 0 ? isAcne && score >= 4 ? "4+" : String.valueOf(score) : "");
            }
            setEmpty(score < 0);
            // A 0 from a real record stays enabled; a 0 placeholder is disabled.
            setEnabledState(score, score > 0 || hasRecord);
        }

        /**
         * Selects this tab when its view is the given one, and deselects it otherwise; the label
         * turns bold only when the selection actually changes.
         */
        boolean updateSelection(View selectedView) {
            boolean selected = false;
            if (view != null) {
                selected = view == selectedView;
                // Tabs whose state already matches are left as they are.
                if (selected != view.isSelected()) {
                    view.setSelected(selected);
                    scoreText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
            return selected;
        }

        /**
         * Enables or disables the tab, deselecting it first when it is being disabled.
         */
        public void setEnabledState(int score, boolean enabled) {
            if (view == null) {
                return;
            }

            // A disabled tab cannot stay selected.
            if (view.isSelected() && !enabled) {
                view.setSelected(false);
            }
            view.setEnabled(enabled);
            if (scoreContainer != null) {
                scoreContainer.setEnabled(enabled);
            }
            if (scoreValue != null) {
                scoreValue.setEnabled(enabled);
            }
            if (scoreText != null) {
                // The label stays enabled for the -1 placeholder, so the empty tab reads as active
                // next to its camera button.
                scoreText.setEnabled(score == -1 || enabled);
            }
        }

        /**
         * Swaps the score container for the camera button when empty, and back again when not
         * empty.
         */
        private void setEmpty(boolean empty) {
            if (cameraButton != null) {
                cameraButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            if (scoreContainer != null) {
                scoreContainer.setVisibility(!empty ? View.VISIBLE : View.GONE);
            }
            // A selected tab that becomes empty loses its selection; a non-empty one stays
            // selected.
            if (view != null && view.isSelected()) {
                view.setSelected(!empty);
            }
            if (scoreText != null) {
                Typeface typeface = scoreText.getTypeface();
                // Keeps the current style of the label for a score; empty tabs go back to normal
                // weight.
                scoreText.setTypeface(null, !empty && typeface != null ? typeface.getStyle() : Typeface.NORMAL);
            }
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Highlights the paired skin and acne tabs for the view's index, sets the no-data texts,
     * stores the period, and redraws both charts.
     */
    private void selectPeriodView(View view) {
        Period period = null;
        for (int i = 0; i < periodTextViews.length; ++i) {
            // The view can come from either tab row; both rows are updated together.
            boolean select = view == periodTextViews[i] || view == acnePeriodTextViews[i];
            periodTextViews[i].setSelected(select);
            periodTextViews[i].setTypeface(null, select ? Typeface.BOLD : Typeface.NORMAL);

            acnePeriodTextViews[i].setSelected(select);
            acnePeriodTextViews[i].setTypeface(null, select ? Typeface.BOLD : Typeface.NORMAL);

            if (select) {
                period = Period.values()[i];
            }
        }

        // A view that belongs to no period tab changes nothing after the highlight loop.
        if (period != null) {
            skinNoDataText.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));
            acneNoDataText.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));
            selectedPeriod = period;
            // While the acne tab is selected, the skin chart keeps the score it was last drawn
            // with.
            showPeriodScore(selectedPeriod, selectedScore == Score.ACNE ? chartScore : selectedScore);
            // Only acne mode selects the acne record as part of a period change.
            showAcnePeriod(selectedPeriod, openedFromDiary);
        }
    }

    /**
     * Axis label for an entry date: empty for the placeholder keys 0 and Long.MAX_VALUE, the time
     * for 1D, otherwise month/day.
     */
    private String formatDateLabel(Date date, Period period) {
        // A single space instead of an empty string keeps the slot's label height.
        if (date.getTime() == 0 || date.getTime() == Long.MAX_VALUE) {
            return " ";
        }

        if (Period.TITLE_1D == period) {
            return DateUtils2.formatTime(date);
        } else {
            // Locale.US keeps the digits and the order the same on every device. Example: 5 March
            // becomes "03/05".
            return new SimpleDateFormat("MM/dd", Locale.US).format(date);
        }
    }

    /**
     * Decides whether the entry at position point gets a date label.
     */
    private boolean shouldLabel(Period period, int point, int size) {
        if (period == Period.TITLE_1W) {
            return true;
        }

        // 1D labels every entry when there are at most 7; otherwise only the second and the
        // second-to-last.
        if (period == Period.TITLE_1D) {
            if (size <= 7) {
                return true;
            } else if (point == 1 || point == size - 2) {
                return true;
            }
        } else if (point == 0 || point == period.getDays() - 1) {
            return true;
        } else if (point % (period.getDays() / 6) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Builds and shows the skin chart for one score: one bottom-axis slot per entry, a point for
     * each non-null record, and fixed score labels on the left axis.
     */
    private void drawSkinChart(Map<Date, SkinRecord> records, Period period, Score score) {
        if (records == null || score == null) {
            return;
        }

        // Remembered so that selectPeriodView can redraw the same score while the acne tab is
        // selected.
        chartScore = score;

        // yValues holds the bottom-axis date labels and xValues the left-axis score labels.
        List<AxisValue> yValues = new ArrayList<>();
        List<AxisValue> xValues = new ArrayList<>();
        List<PointValue> pointValues = new ArrayList<>();
        int pointMax = 0, pointMin = 100;

        // x is the entry position including null padding, which the touch listeners rely on to
        // find the record.
        int i = 0, size = records.size();
        for (Map.Entry<Date, SkinRecord> item : records.entrySet()) {
            if (shouldLabel(period, i, size)) {
                AxisValue axisValue = new AxisValue(i);
                yValues.add(axisValue.setLabel(formatDateLabel(item.getKey(), period)));
            } else {
                AxisValue axisValue = new AxisValue(i);
                yValues.add(axisValue.setLabel(""));
            }

            // Null entries get an axis slot but no point.
            if (item.getValue() != null) {
                int value = scoreOf(item.getValue(), score);
                pointValues.add(new PointValue(i, value));

                if (value < pointMin) {
                    pointMin = value;
                }
                if (value > pointMax) {
                    pointMax = value;
                }
            }

            ++i;
        }

        // Outside 1D the x range covers the whole period, so a few records do not stretch across
        // the chart.
        int lastX;
        if (period == Period.TITLE_1D) {
            lastX = yValues.size() - 1;
        } else {
            lastX = period.getDays() - 1;
        }

        // Labels 20, 40, 60 and 80 on the left axis.
        for (i = 20; i < 100; i += 20) {
            xValues.add(new AxisValue(i).setLabel("" + i));
        }

        // The only line in the chart, so lines.size() - 1 in the selection calls is 0.
        Line line = new Line(pointValues);
        line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setFillColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        // Value labels show only when the x range is shorter than 30.
        line.setHasLabels(lastX + 0 < 30);
        line.setStrokeWidth(4);
        line.setPointRadius(2);

        // A new data object replaces the previous one; updateSkinChartColors later edits its
        // points in place.
        skinChartData = new LineChartData(Collections.singletonList(line));
        skinChartData.setAxisXBottom(new Axis(yValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        skinChartData.setAxisYLeft(new Axis(xValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent)));
        skinChart.setChartRenderer(skinChart.getChartRenderer());
        skinChart.setPadding(20, 0, 20, 0);
        skinChart.setLineChartData(skinChartData);

        // In skin mode, or on 1D, the newest point is selected and its axis label highlighted.
        if (!openedFromDiary || selectedPeriod == Period.TITLE_1D) {
            skinChart.setValueSelectionEnabled(true);
            // The highlighted label index is the last entry, even if that entry has no point.
            skinChart.getAxesRenderer().setSelectedLabelIndex(records.size() - 1);
            skinChart.selectValue(new SelectedValue(skinChartData.getLines()
                    .size() - 1, pointValues.size() - 1, SelectedValue.SelectedValueType.LINE));
        }

        skinChart.setZoomEnabled(false);
        skinChart.setScrollEnabled(false);

        // Sets the visible x range to 0..lastX and the y range to 0..100.
        setChartViewport(0, lastX, -1, -1, skinChart);
    }

    /**
     * Builds and shows the acne chart: one bottom-axis slot per entry and a point for each record
     * with a grade of 0 or higher, placed by scoreToPosition.
     */
    private void drawAcneChart(Map<Date, AcneRecord> records, Period period) {
        if (records == null) {
            return;
        }

        List<AxisValue> yValues = new ArrayList<>();
        List<AxisValue> xValues = new ArrayList<>();
        List<PointValue> pointValues = new ArrayList<>();

        // x is the position in the map, as on the skin chart, so AcneChartTouchListener can index
        // the map by it.
        int i = 0, size = records.size();
        for (Map.Entry<Date, AcneRecord> item : records.entrySet()) {
            if (shouldLabel(period, i, size)) {
                AxisValue axisValue = new AxisValue(i);
                yValues.add(axisValue.setLabel(formatDateLabel(item.getKey(), period)));
            } else {
                AxisValue axisValue = new AxisValue(i);
                yValues.add(axisValue.setLabel(""));
            }

            // Records with grade -1 get a slot but no point.
            if (item.getValue() != null) {
                int value = acneGradeOf(item.getValue());
                if (value > -1) {
                    pointValues.add(new PointValue(i, scoreToPosition(value)));
                }
            }

            ++i;
        }

        int lastX;
        if (period == Period.TITLE_1D) {
            lastX = yValues.size() - 1;
        } else {
            lastX = period.getDays() - 1;
        }

        // Left-axis labels 0 to 3 and "4+", each at its chart height.
        for (i = 0; i <= 4; ++i) {
            if (i == 4) {
                xValues.add(new AxisValue(scoreToPosition(i)).setLabel(i + "+"));
            } else {
                xValues.add(new AxisValue(scoreToPosition(i)).setLabel(i + ""));
            }
        }

        Line line = new Line(pointValues);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setFillColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        line.setHasLabels(lastX + 0 < 30);
        line.setStrokeWidth(4);
        line.setPointRadius(2);

        acneChartData = new LineChartData(Collections.singletonList(line));
        acneChartData.setAxisXBottom(new Axis(yValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
        acneChartData.setAxisYLeft(new Axis(xValues).setTextSize(9).setMaxLabelChars(0)
                .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                .setLineColor(ContextCompat.getColor(this, R.color.transparent)));
        acneChart.setChartRenderer(acneChart.getChartRenderer());
        acneChart.setPadding(20, 0, 20, 0);
        acneChart.setLineChartData(acneChartData);

        // Selection here is the opposite of the skin chart: acne mode or 1D picks the newest
        // point, and skin mode picks the point on the selected skin day.
        if (openedFromDiary || selectedPeriod == Period.TITLE_1D) {
            acneChart.setValueSelectionEnabled(true);
            acneChart.getAxesRenderer().setSelectedLabelIndex(records.size() - 1);
            acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, pointValues.size() - 1, SelectedValue.SelectedValueType.LINE));
        } else {
            // Outside acne mode and 1D, nothing is selected unless a skin record is selected and
            // the acne map has a record on its day.
            if (selectedSkinRecord != null) {
                int acneIndex = indexOfAcneRecord(findAcneRecordByDate(selectedSkinRecord.date));
                if (acneIndex > -1) {
                    acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, acneIndex, SelectedValue.SelectedValueType.LINE));
                }
            }
        }

        acneChart.setZoomEnabled(false);
        acneChart.setScrollEnabled(false);

        setChartViewport(0, lastX, -1, -1, acneChart);
    }

    /**
     * minY and maxY become the left and right x bounds, y always spans 0..100, and minX/maxX apply
     * only when both are above -1.
     */
    private void setChartViewport(float minY, float maxY, float minX, float maxX, final LineChartView view) {
        // Viewport arguments are left, top, right and bottom. Example: maxY 6 gives x from 0 to 6
        // and y from 0 to 100.
        Viewport maxViewport = new Viewport(0, 100, maxY, 0);
        // Every call here passes -1 for minX and maxX, so the current viewport equals the maximum
        // one.
        Viewport currentViewport = minX > -1 && maxX > -1 ? new Viewport(minY, (maxX + 100) / 2f, maxY, maxX * 0.9f) : new Viewport(minY, 100, maxY, 0);
        view.setMaximumViewport(maxViewport);
        view.setCurrentViewport(currentViewport);
    }

    /**
     * Switches the skin chart to another score by rewriting the y values of the existing points,
     * then recolors the line and redraws.
     */
    private void updateSkinChartColors(Score score) {
        if (skinRecordsCurrent != null && !skinRecordsCurrent.isEmpty()) {
            int pointMax = 0, pointMin = 100;
            // i counts only non-null entries, which matches the chart's point list.
            int i = 0;
            for (Map.Entry<Date, SkinRecord> item : skinRecordsCurrent.entrySet()) {
                if (item.getValue() == null) {
                    continue;
                }

                // Each point keeps its x, and only its y value changes to the new score.
                PointValue point = skinChartData.getLines().get(0).getValues().get(i);
                int value = scoreOf(item.getValue(), score);
                point.set(point.getX(), value);
                if (value < pointMin) {
                    pointMin = value;
                }
                if (value > pointMax) {
                    pointMax = value;
                }

                ++i;
            }

            // The current left and right bounds are passed back in, so the x range stays as it
            // was.
            setChartViewport(skinChart.getCurrentViewport().left, skinChart.getCurrentViewport().right,
                    -1, -1, skinChart);
        }

        // This line is reached even when the period had no data, so the blank chart also takes the
        // new colors.
        if (skinChartData != null && skinChartData.getLines().get(0) != null) {
            skinChartData.getLines().get(0)
                    .setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]))
                    .setFillColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]))
                    .setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        }

        if (skinChart != null) {
            skinChart.invalidate();
        }
    }

    private void animateRandomChart() {
        for (Line line : skinChartData.getLines()) {
            for (PointValue pointValue : line.getValues()) {
                pointValue.set(pointValue.getX(), (float) Math.random() * 80);
            }
        }
    }

    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            animateRandomChart();
            skinChart.invalidate();
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(), 300);
        }
    };

    /**
     * Back button and the registration panel's back button both go through handleBack.
     */
    private View.OnClickListener backClickListener = clickThrottler.throttleClick(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleBack();
        }
    });
    /**
     * Opens the home screen, closes the diary, and sends the home event.
     */
    private View.OnClickListener homeClickListener = clickThrottler.throttleClick(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityHelper.openHome(SkinCareDailyActivity.this);
            finish();

            YMKSkinDiary.operation("home").send();
        }
    });

    /**
     * Makes brand the selected brand, loads its tag image into the icon, and sets the icon border
     * color for the selected score.
     */
    public void applyBrand(SkinCareBrand brand) {
        selectedBrand = brand;
        // The brand tag is parsed as a URI for Glide.
        Glide.with(this)
                .load(Uri.parse(selectedBrand.getBrandTag()))

                .into(brandIcon);

        trackBrandIconShown(selectedBrand.getBrandId());
        // The dropdown indicator appears only when there is more than one matching brand to choose
        // from.
        if (brandsForScore.size() > 1) {
            brandIndicator.setVisibility(View.VISIBLE);
        } else {
            brandIndicator.setVisibility(View.GONE);
        }

        // The acne tab keeps its own border, which getCurrentProducts sets.
        switch (selectedScore) {
            case SPOT:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the brand listing dialog just under the icon, leaving detail mode first. A picked
     * brand switches to the ALL tab; a brand that is only selected updates the products.
     */
    private final View.OnClickListener brandIconClickListener = clickThrottler.throttleClick(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With one brand or none, or on the acne tab, there is nothing to choose.
            if (brandsForScore.size() <= 1 || selectedScore == Score.ACNE) {
                return;
            }

            // Detail mode is left first, so the list behind the dialog shows the overview.
            if (productMenuAdapter != null && productMenuAdapter.isDetailMode()) {
                hideProductDetail();
            }

            YMKSkinDiary.operation("product_filter").send();
            getIntent().getStringExtra(BRAND_CENTER_KEY);
            // The dialog receives the current brand listing maps and returns updated ones on
            // dismiss.
            brandDialog = new SkinCareBrandListingDialog(SkinCareDailyActivity.this, brandsForScore, selectedBrand,
                    brandCenter, selectedScore, selectedSkinRecord,
                    windowY(view), brandListShown, brandListClicked,
                    new SkinCareBrandListingDialog.OnBrandSelectedListener() {
                        @Override
                        public void onBrandSelected(SkinCareBrand brand, boolean picked) {
                            // picked goes through onBrandPicked; otherwise the brand is applied
                            // and the products are reloaded without changing the tab.
                            if (picked) {
                                onBrandPicked(brand);
                            } else {
                                applyBrand(brand);
                                showProducts(getCurrentProducts());
                            }
                        }
                    });
            brandDialog.show();
            // On close the products are reloaded and the brand maps taken over; impressions held
            // back while the dialog was open are then reported.
            brandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showProducts(getCurrentProducts());

                    // The maps are replaced, not merged, with the dialog's results.
                    brandListShown = brandDialog.getSelectedBrandProducts();
                    brandListClicked = brandDialog.getMarkedBrandProducts();
                    trackProductImpressions();
                }
            });
        }

        // Top of the view in window coordinates, passed to the dialog as its position.
        private int windowY(View view) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            return location[1];
        }
    });

    // Maps an acne grade (capped at 4) to its height on the acne chart
    private int scoreToPosition(int score) {
        // Example: grade 0 is at 90, 2 at 50, and 4 or any higher grade at 10, so higher grades
        // sit lower on the chart.
        int clamped = score > 4 ? 4 : score;
        // The 20-step spacing matches the left-axis labels built in drawAcneChart.
        return (4 - clamped) * 20 + 10;
    }

    /**
     * Rebuilds the horizontal product list in overview or detail mode, trying a random brand first
     * when a skin tab has no products.
     */
    private void showProductMenu(List<Product> products, boolean detailMode) {
        // Only skin tabs fall back to another brand; an empty acne list stays empty.
        if (CollectionUtils.isEmpty(products) && selectedScore != Score.ACNE) {
            products = fallbackProducts(products);
        }
        // An empty result hides the panel, and the adapter is still created below.
        if (CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.GONE);
        }

        // A new adapter and layout manager are created on each call, so the selection starts
        // fresh.
        productMenuAdapter = new ProductMenuAdapter(this, products,
                detailMode, selectedScore, productClickListener, moreClickListener);
        productRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        productRecycler.setAdapter(productMenuAdapter);
        // used for product impression tracking
        productRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                trackProductImpressions();
                trackRoutineShown();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            }
        });

        // Snapping to the start is attached only in detail mode; passing null detaches it.
        if (detailMode) {
            snapHelper.attachToRecyclerView(productRecycler);
        } else {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * Forwards a product tap to onProductClicked with its position.
     */
    private final ProductMenuAdapter.OnProductClickListener productClickListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(int productIndex) {
            onProductClicked(productIndex);
        }
    };
    /**
     * Selects the product and opens its page.
     */
    private final ProductMenuAdapter.OnMoreClickListener moreClickListener = new ProductMenuAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(int productIndex) {
            // Selection comes first, so getFirstSelectedItem returns the tapped product.
            productMenuAdapter.selectSingle(productIndex);
            openProduct(((ProductMenuAdapter.ProductItem) productMenuAdapter.getFirstSelectedItem()).getProduct());
        }
    };

    /**
     * Opens a product page; products without a detail URL do nothing.
     */
    private void openProduct(Product product) {
        if (TextUtils.isEmpty(product.getDetailUrl())) {
            return;
        }

        // Skin tabs open the detail page in the shop viewer; the acne tab opens the store finder
        // page.
        if (selectedScore != Score.ACNE) {
            YMKSkinDiary.operation("more_info")
                    .setProductId(product.getProductId())
                    .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                    .send();

            Intent intent = new Intent(this, PfWebShopActivity.class);
            intent.putExtra("RedirectUrl", product.getDetailUrl());
            // Non-buyable products get the app name as their title.
            if (!product.isBuyable()) {
                intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
            } else {
                // Buyable products show their page without the top bar and mark the cart for
                // reload on resume, because the user may add items there.
                pendingCartRefresh.set(true);
                intent.putExtra("HideTopBar", true);
            }
            startActivity(intent);
        } else {
            // The acne branch checks only the detail URL, but opens the find-store URL.
            YMKSkinDiary.operation("find_store")
                    .setProductId(product.getProductId())
                    .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                    .send();
            Intent intent = new Intent(this, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", product.getFindStoreUrl());
            startActivity(intent);
        }
    }

    /**
     * The first tap enters detail mode on the tapped product; a tap in detail mode opens the
     * product page or adds the product to the cart.
     */
    private void onProductClicked(int productIndex) {
        // showProductDetail rebuilds the adapter, so the selection and the scroll run on the new
        // adapter.
        if (!productMenuAdapter.isDetailMode()) {
            YMKSkinDiary.operation("product_detail_show").send();
            showProductDetail();
            productMenuAdapter.selectSingle(productIndex);
            RecyclerViewUtils.scrollToPosition(productRecycler, productIndex);
            Product product = ((ProductMenuAdapter.ProductItem) productMenuAdapter.getFirstSelectedItem()).getProduct();
            new SkinCareProductDetailImpression(SkinCareFeatureName.findByScore(selectedScore), product.getProductId()).send();
        } else {
            // Selecting first makes getFirstSelectedItem return the tapped product.
            productMenuAdapter.selectSingle(productIndex);
            Product product = ((ProductMenuAdapter.ProductItem) productMenuAdapter.getFirstSelectedItem()).getProduct();
            // Non-buyable products and all acne products open their detail page instead of being
            // added to the cart.
            if (!product.isBuyable() || selectedScore == Score.ACNE) {
                YMKSkinDiary.operation("more_info")
                        .setProductId(product.getProductId())
                        .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                        .send();
                Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getDetailUrl());
                startActivity(intent);
            } else {
                // A sold-out product only shows a toast.
                if (product.isSoldOut()) {
                    Toasts.showResource(R.string.ycs_sold_out);
                    return;
                }

                // The local cartId is the widget's id; a successful response updates the field
                // through the qualified reference.
                Long cartId = cartWidget.getCartId();
                FutureUtils.attach(NetworkStore.INSTANCE.addProduct(product.getProductId(), cartId), new FutureCallback<AddProductResponse>() {
                    @Override
                    public void onSuccess(AddProductResponse response) {
                        // A response without a cart id changes nothing.
                        if (response == null || response.cartId == null) {
                            return;
                        }

                        // The response's cart id and quantity update the field, the badge and the
                        // widget.
                        SkinCareDailyActivity.this.cartId = Long.valueOf(response.cartId);
                        setCartCount(response.totalQuantity);
                        cartWidget.updateCartItem(response.cartId, response.totalQuantity);
                        Toasts.showResource(R.string.skin_add_to_cart);

                        YMKSkinDiary.operation("add_cart")
                                .setProductId(product.getProductId())
                                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                                .send();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (YMKNetworkAPI.isNetworkAvailable()) {
                            Toasts.showResource(R.string.skin_add_to_cart_failed);
                        } else {
                            Toasts.showResource(R.string.network_not_available);
                        }
                    }
                });
            }
        }
    }

    /**
     * Leaves detail mode: moves the left container back, hides the back arrow, and rebuilds the
     * list in overview mode.
     */
    private void hideProductDetail() {
        bottomLeftContainer.setTranslationX(0);
        backMenu.setVisibility(View.INVISIBLE);
        showProductMenu(getCurrentProducts(), false);
    }

    /**
     * Enters detail mode: shows the back arrow, shifts the left container by f_40dp, and rebuilds
     * the list in detail mode.
     */
    private void showProductDetail() {
        // f_40dp is a dimension resource read as pixels.
        final float targetTranslationX = (float) DisplayUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(targetTranslationX);
        showProductMenu(getCurrentProducts(), true);
    }

    /**
     * Reports the acne routine of the first product once per visit while the acne tab is shown.
     */
    private void trackRoutineShown() {
        // The adapter must exist, because getItem is called on it.
        if (selectedScore != Score.ACNE || productMenuAdapter.getItem(0) == null) {
            return;
        }
        String routineId = ((ProductMenuAdapter.ProductItem) productMenuAdapter.getItem(0)).getProduct().getRoutineId();
        // routineShownSet is a list; contains prevents a second report until onPause clears it.
        if (routineShownSet.contains(routineId)) {
            return;
        }

        YMKSkinDiary.operation("product_routine_show")
                .setRoutineId(routineId)
                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                .send();
        routineShownSet.add(routineId);
    }

    /**
     * Reports each product that became visible once, tagged with the score page and, on skin tabs,
     * the brand; then resets the tracker.
     */
    private void trackProductImpressions() {
        if (productImpressionTracker == null) {
            return;
        }
        // Nothing is reported while the brand dialog covers the list; its dismiss handler calls
        // this method afterwards.
        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }

        // The tracker returns positions that became visible since its last reset.
        Collection<Integer> newlyVisiblePositions = productImpressionTracker.getNewlyVisiblePositions();
        for (int position : newlyVisiblePositions) {
            ProductMenuAdapter.ProductItem product = (ProductMenuAdapter.ProductItem) productMenuAdapter.getItem(position);
            if (product == null) {
                continue;
            }

            Product p = product.getProduct();
            // Products already in productShownList are skipped until clearShownTracking empties
            // it.
            if (productShownList.contains(p.getProductId())) {
                continue;
            }

            productShownList.add(p.getProductId());
            YMKSkinDiary.SkinDiaryBuilder builder = YMKSkinDiary.operation("product_show")
                    .setProductId(p.getProductId())
                    .setPage(YMKSkinDiary.Page.fromScore(selectedScore));
            // Acne products come from no brand here, so the brand is left out.
            if (selectedScore != Score.ACNE) {
                builder.setBrand(selectedBrand.getBrandId());
            }
            builder.send();
        }
        // Reset after reporting, so only positions that appear later count as new.
        productImpressionTracker.reset();
    }

    /**
     * Reports a brand icon once per visit; nothing is reported while the brand dialog is open.
     */
    private void trackBrandIconShown(String brand) {
        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }
        // A brand already reported is skipped until clearShownTracking.
        if (brandShownList.contains(brand)) {
            return;
        }

        brandShownList.add(brand);
        YMKSkinDiary.operation("brand_icon_show")
                .setBrand(brand)
                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                .send();
    }

    /**
     * Sends the brand listing impressions gathered from the dialog, if any, then empties the map.
     */
    private void trackBrandListShown() {
        if (!brandListShown.isEmpty()) {
            YMKSkinDiary.operation("brand_list_show")
                    .setVendorCustomer(brandListShown)
                    .send();
        }
        // Cleared even when empty; the map is the one the dialog handed back.
        brandListShown.clear();
    }

    /**
     * Sends the brand listing clicks from the dialog, if any, then empties the map.
     */
    private void trackBrandListClicked() {
        if (!brandListClicked.isEmpty()) {
            YMKSkinDiary.operation("brand_list_click")
                    .setVendorCustomer(brandListClicked)
                    .send();
        }
        brandListClicked.clear();
    }

    /**
     * Intent extra keys; SELECT_SCORE carries a Score ordinal and INIT_ACNE turns on acne mode.
     */
    private final static String SELECT_SCORE = "SELECTED_SCORE";
    private final static String BRAND_CENTER_KEY = "BRAND_CENTER_KEY";
    private final static String AVATAR_THUMBNAIL = "AvatarThumbnail";
    /**
     * When true, the diary opens on the acne tab and the acne chart leads selection.
     */
    private final static String INIT_ACNE = "DIARY_INIT_ACNE";
    private final static String QUERY_WHOLE_LOG = "QUERY_WHOLE_LOG";
    private final static String SKINCAM_BACK_TO_MAKEUPCAM = "SKINCAM_BACK_TO_MAKEUPCAM";

    /**
     * Score of -1 means there is no record: ScoreHolder.setScore shows empty text and the camera
     * button for it.
     */
    private final static int Place_Holder_Score = -1;
}
