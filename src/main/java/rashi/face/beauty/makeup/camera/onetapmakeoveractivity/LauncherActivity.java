/*
 * Hosts the app's root screen, which is either a business launcher with a code entry field (Ymk4b
 * flavor outside consultation mode) or a row of tab pages shown one at a time by the nested
 * MainViewFlipper and picked from a BottomBarFragment. The tabs list of TabEntry objects is shared
 * by the activity, the flipper and the bottom bar's tab filter. A tab pick sets currentTab and
 * calls setDisplayedChild, which maps the index to a list position, creates the page fragment on
 * demand and reports the change to pageChangeListener; the listener then updates the tutorial
 * overlay, the bottom bar, per-page selection and the analytics events. A consultation code typed
 * into the business launcher runs a chain of Rx completables off the main thread and, on success,
 * restarts this activity in a cleared task. Lifecycle callbacks forward to one
 * BaseFragmentActivity.Support, which holds disposables, busy sessions and the activity stream,
 * and also drive the leave ad, rate-us, billing and notification work.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.controller.clflurry.BroadcastSource;
import com.torletro.beautycircle.controller.clflurry.DiscoverPageLeaveEvent;
import com.torletro.beautycircle.controller.clflurry.PostMediaLog;
import com.torletro.beautycircle.controller.clflurry.RootMenuClickLog;
import com.torletro.beautycircle.controller.clflurry.RootMenuPageViewEvent;
import com.torletro.beautycircle.controller.fragment.BaseFragment;
import com.torletro.beautycircle.controller.fragment.BottomBarFragment;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.ShopFragment;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.service.notification.LocalNotificationServices;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.GdprUtils;
import com.torletro.beautycircle.utility.ShareUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.rulenotification.RuleNotificationManager;
import com.renvivel.utility.FirebaseUtils;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;

import io.reactivex.functions.Consumer;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityStream;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAdPopupEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTabLauncherEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.IdSystemDataHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SuccessResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuIdSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.OneOnOneRemindService;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.NoticeTextUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.UpgradeNoticeDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau.DauPromoteUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LowMemoryRestriction;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VersionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad.AdParams;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationErrorDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationShareImageUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.HeadsetMonitor;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.DownloadProgressDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.RateUsDialog;

import ui.dialogs.AlertDialog;
import ui.dialogs.LeaveAdPresentDialog;

/**
 * Each of the disposable, activity-stream and throttle interfaces is served by forwarding to
 * baseSupport, and an account change restores the saved country through the same support object.
 */
public final class LauncherActivity extends BaseArcMenuActivity implements AccountManager.AccountListener,
        DisposableRegistry, ActivityStream, ClickThrottler.ThrottleHolder {
    /**
     * Static, so it outlives the instance that sets it in onConsultationReady and is seen by the
     * fresh instance started there; its negation is passed to downloadSkuAndCustomerLogos, so a
     * second run after a successful one passes false.
     */
    private static boolean consultationReady;
    /**
     * Position of the ADD page in TabPage order; it becomes defaultTab when the full tab set is
     * built and is the position getLauncherFragment and handleBackPressed look at.
     */
    private static final int ADD_TAB_INDEX = MainActivity.TabPage.ADD.getIndex();
    /**
     * Static name of the page most recently left; the "leave" branch of logPageEvent updates it
     * and the "click" branch passes it to RootMenuClickLog as the page the user came from.
     */
    private static String lastPageName = "home";
    /**
     * Built lazily by showLeaveAd or onPreloadLeaveAd, swapped for a new instance after each
     * dismissal, and released in onDestroy or once a purchase removes ads.
     */
    LeaveAdPresentDialog leaveAdDialog;
    /**
     * Set only by setupMainFlipper, so it stays null on the business launcher path; most readers
     * null-check it for that reason.
     */
    private MainViewFlipper flipper;
    private BottomBarFragment bottomBar;
    /**
     * Looked up by initViews; the page-change listener inflates it at most once and keeps the
     * inflated view.
     */
    private ViewStub tutorialStub;
    private boolean pendingDetailResult;
    /**
     * Taken from the launch intent in initContent; when true, initMainPages opens the Discovery
     * tab instead of any saved or requested tab and then clears the flag.
     */
    private boolean fromShareIntent;
    /**
     * Position of the selected tab. The tab filter, initMainPages, onNewIntent and
     * onSaveInstanceState write it, and the page-change listener compares it with lastTab to
     * decide whether a real tab change happened.
     */
    private int currentTab;
    /**
     * Start of the current tab visit in milliseconds; logTabLeave subtracts it to get the visit
     * length and then resets it.
     */
    private long tabEnterTime;
    /**
     * Start time for the "leave" page event; set in afterResume and reset after each leave event,
     * so a page left at 12_000 ms after a resume at 4_000 ms is logged with that 4_000 to 12_000
     * span.
     */
    private long pageShowTime;
    /**
     * Fragment of the page shown before the current one; moved forward only when a tab change is
     * detected, and read by the "leave" and "click" events.
     */
    private BaseFragment lastFragment;
    /**
     * Read from the DISPLAY_RATE_US extra in onCreate and consumed by the first onResume, which
     * clears it before showing the dialog.
     */
    private boolean displayRateUs;
    /**
     * Shared helper that owns disposables, busy sessions, saved state and the activity stream;
     * every lifecycle callback here forwards to it.
     */
    private final BaseFragmentActivity.Support baseSupport = new BaseFragmentActivity.Support(this);
    /**
     * Billing helper whose busy-session requests are routed to baseSupport, so purchase progress
     * uses the same session handling as the rest of the activity.
     */
    private final BaseFragmentActivity.PaymentHelper paymentHelper = new BaseFragmentActivity.PaymentHelper(this) {
        @Override
        public BusySession openDefaultSession() {
            return baseSupport.openDefaultSession();
        }

        @Override
        public BusySession openSession(long id, int flags) {
            return baseSupport.openSession(id, flags);
        }
    };
    /**
     * List order defines page positions. The full set is Home, Search, Shop, Add, Notifications,
     * Me at positions 0 to 5, matching tabForIndex; the restricted set holds only Add at 0.
     * MainViewFlipper keeps a reference to this same list.
     */
    private final List<TabEntry> tabs = new ArrayList<>();
    /**
     * Main-thread handler used to delay hiding the tutorial overlay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts as the DISCOVERY index and is overwritten by buildTabs with ADD_TAB_INDEX for the
     * full set or 0 for the restricted set. MainViewFlipper.setActivity copies the value, so
     * buildTabs must run before setupMainFlipper.
     */
    private int defaultTab = MainActivity.TabPage.DISCOVERY.getIndex();
    /**
     * Tab seen by the previous page-change call. initViews sets it to INVALID in the Ymk flavor so
     * that the first onPageSelected counts as a tab change.
     */
    private int lastTab = defaultTab;
    /**
     * Handed to every TabEntry built by buildTabs and addLauncherTab; its onTabShown body is
     * empty.
     */
    private final LauncherActivity.TabCallback tabCallback = new LauncherActivity.TabCallback() {
        @Override
        public void onTabShown() {
        }
    };
    /**
     * Called by MainViewFlipper.setDisplayedChild when the shown position changes after the first
     * layout, and called directly by initMainPages and onNewIntent after they switch the flipper.
     */
    private final MainViewFlipper.PageChangeListener pageChangeListener = new MainViewFlipper.PageChangeListener() {
        // Inflated from tutorialStub on the first Discovery selection while the tutorial is
        // enabled, then reused to show or hide it.
        private View tutorialView;
        // Turns the long-press tutorial off for good, shows the close control as selected and
        // pressed, and hides the overlay 800 ms later through hideRunnable so the pressed state is
        // visible first.
        private final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BcLib.setLongPressTutorialEnabled(false);
                tutorialView.setSelected(true);
                tutorialView.setPressed(true);
                handler.postDelayed(hideRunnable, 800L);
            }
        };
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                tutorialView.setVisibility(View.GONE);
            }
        };

        @Override
        public void onPageSelected(int index) {
            // The tutorial appears only on the DISCOVERY page while still enabled, and only once
            // tutorialStub has been found; any other page hides an already inflated overlay.
            boolean showTutorial = BcLib.isLongPressTutorialEnabled() && index == MainActivity.TabPage.DISCOVERY.getIndex();
            if (showTutorial && tutorialStub != null) {
                if (tutorialView == null) {
                    tutorialView = tutorialStub.inflate();
                }
                tutorialView.setVisibility(View.VISIBLE);
                tutorialView.findViewById(R.id.bc_long_press_tutorial_close).setOnClickListener(closeListener);
            } else if (tutorialView != null) {
                tutorialView.setVisibility(View.GONE);
            }

            boolean tabChanged;
            // A change is detected by comparing lastTab with currentTab rather than with index, so
            // callers must set currentTab before switching the flipper.
            if (lastTab != currentTab) {
                // Leaving Discovery while it holds the home fragment class lets that fragment run
                // its leave handling before the tab-leave event is logged.
                if (lastTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
                    BaseFragment previous = tabs.get(lastTab).getFragment();
                    if (BcLib.getHomeFragmentClass().isInstance(previous)) {
                        ((DiscoverFragment) previous).onLeavePage();
                    }
                }
                // logTabLeave reads lastTab, so it has to run before lastTab is moved to the new
                // tab.
                logTabLeave();
                lastTab = currentTab;
                tabChanged = true;
            } else {
                tabChanged = false;
            }

            // The arc menu is hidden only on the ADD page.
            LauncherActivity.this.setArcMenuVisible(index != MainActivity.TabPage.ADD.getIndex());
            LauncherActivity.this.onTabSelected(index);
            // Out-of-range positions skip all per-page work; the tutorial and arc menu handling
            // above still ran.
            if (index >= 0 && index < tabs.size()) {
                for (int i = 0; i < tabs.size(); i++) {
                    TabEntry entry = tabs.get(i);
                    if (entry != null) {
                        // The selected entry gets the bottom-bar highlight, its callback, page
                        // selection and events; every other entry whose fragment exists is told to
                        // hide its page.
                        if (index == i) {
                            BottomBarFragment bar = getBottomBar();
                            if (bar != null) {
                                bar.selectTab(entry.tab, true);
                                bar.showBottomBar();
                            }

                            if (entry.callback != null) {
                                entry.callback.onTabShown();
                            }

                            BaseFragment fragment = entry.getFragment();
                            // Only a PageableListViewFragment replaces the inherited
                            // currentListFragment; other pages leave the previous value in place.
                            if (fragment instanceof PageableListViewFragment) {
                                currentListFragment = (PageableListViewFragment) fragment;
                            }

                            if (fragment != null) {
                                fragment.selectPage(index);
                            }

                            // "show" is logged on every call, "click" and "leave" only on a real
                            // tab change. The click event reads lastPageName before the leave
                            // event updates it. On the first change lastFragment is null, so
                            // neither is logged and lastFragment just becomes the new page.
                            logPageEvent(fragment, "show");
                            if (tabChanged) {
                                logPageEvent(fragment, "click");
                                logPageEvent(lastFragment, "leave");
                                lastFragment = fragment;
                            }

                            // Sets the post source only when the current tab is Discovery.
                            updatePostSource();
                        } else if (entry.hasFragment() && entry.getFragment() != null) {
                            entry.getFragment().hidePage();
                        }
                    }
                }
            }
        }
    };
    /**
     * Empty query callback passed to queryPurchases on each resume; purchase changes arrive
     * through the purchase listener set in onResume instead.
     */
    private BillingCallbacks.QueryCallback billingCallback = new BillingCallbacks.QueryCallback() {
    };
    /**
     * The bottom bar asks this filter before selecting a tab. While the flipper is disabled every
     * tab is refused. Otherwise it sets currentTab to the tab's list position and switches the
     * flipper itself before accepting; a tab missing from the list is accepted without switching.
     */
    private final BottomBarFragment.TabFilter tabFilter = new BottomBarFragment.TabFilter() {
        @Override
        public boolean accepts(BottomBarFragment.Tab tab) {
            if (!flipper.isEnabled()) {
                return false;
            }

            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).tab == tab) {
                    currentTab = i;
                    flipper.setDisplayedChild(i);
                    break;
                }
            }

            return true;
        }
    };

    /**
     * Only sets the inherited static needsRefresh flag; the refresh itself happens wherever that
     * flag is read.
     */
    public static void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Adds the ADD page and, when the bottom bar exists, gives it the camera and launcher-show
     * tasks. setupBottomBar must have run first, otherwise the bar is null and this setup is
     * skipped. Consultation mode or the low-memory launcher restriction hides the bar.
     */
    private void addLauncherTab(Bundle savedState) {
        tabs.add(new TabEntry(BottomBarFragment.Tab.Add, LauncherFragment.class, tabCallback, savedState));
        if (bottomBar != null) {
            bottomBar.setAddTab(true, new LauncherActivity.CameraOpenTask(), new LauncherShowTask());
            lastPageName = "ymk_launcher";
            if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() || LowMemoryRestriction.isLauncherBcPageRestricted()) {
                hideBottomBar();
            }
        }
    }

    /**
     * Under the low-memory restriction only the launcher tab is built and it sits at position 0;
     * otherwise the six pages are added in TabPage order so a TabPage index and a list position
     * coincide.
     */
    private void buildTabs(Bundle savedState) {
        if (!LowMemoryRestriction.isLauncherBcPageRestricted()) {
            tabs.add(new TabEntry(BottomBarFragment.Tab.Home, BcLib.getHomeFragmentClass(), tabCallback, savedState));
            tabs.add(new TabEntry(BottomBarFragment.Tab.Search, BcLib.getSearchFragmentClass(), tabCallback, savedState));
            tabs.add(new TabEntry(BottomBarFragment.Tab.Shop, BcLib.getShopFragmentClass(), tabCallback, savedState));
            addLauncherTab(savedState);
            tabs.add(new TabEntry(BottomBarFragment.Tab.Notifications, BcLib.getNotificationsFragmentClass(), tabCallback, savedState));
            tabs.add(new TabEntry(BottomBarFragment.Tab.Me, BcLib.getMeFragmentClass(), tabCallback, savedState));
            defaultTab = ADD_TAB_INDEX;
        } else {
            tabs.clear();
            addLauncherTab(savedState);
            defaultTab = 0;
        }
    }

    /**
     * Looks the launcher page up by ADD_TAB_INDEX; callers check the result with instanceof
     * LauncherFragment before using it.
     */
    private BaseFragment getLauncherFragment() {
        return ADD_TAB_INDEX <= tabs.size() ? tabs.get(ADD_TAB_INDEX).getFragment() : null;
    }

    @Override
    public void onAccountChanged(UserInfo info) {
        // Restores the saved country through baseSupport whenever the account changes; the
        // listener is registered in onCreate and removed in onDestroy.
        CountryPickerActivity.restoreSavedCountry(this, baseSupport);
    }

    @Override
    public void addDisposable(io.reactivex.disposables.Disposable disposable) {
        baseSupport.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(io.reactivex.disposables.Disposable disposable) {
        baseSupport.removeDisposable(disposable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each step is wrapped in a named trace section that is closed before the next one opens;
        // root spans the whole method.
        DebugTrace.TraceSection root = DebugTrace.begin("LauncherActivity", "onCreate");
        if (PackageUtils.isYmk4bFlavor()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Intent intent = getIntent();
        if (intent != null) {
            displayRateUs = intent.getBooleanExtra("DISPLAY_RATE_US", false);
        }

        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "Globals.finishAllActivity");
        // Finishing every other activity before super.onCreate leaves this launcher as the only
        // activity of the app.
        Globals.finishAllActivity();
        BaseActivity.finishAllActivities();
        section.close();
        // Clears the inherited login-check flag before super.onCreate runs.
        needsLoginCheck = false;
        section = DebugTrace.begin("LauncherActivity", "super.onCreate");
        super.onCreate(savedInstanceState);
        section.close();
        section = DebugTrace.begin("LauncherActivity", "mBaseSupport.onCreate");
        baseSupport.initialize(savedInstanceState);
        section.close();
        section = DebugTrace.begin("LauncherActivity", "setTheme");
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // picks up AppTheme in consultation mode.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            setTheme(R.style.AppTheme);
        }
        section.close();
        section = DebugTrace.begin("LauncherActivity", "setContentView");
        setContentView(R.layout.activity_ymkbc_main_cl);
        section.close();
        // Views must exist before checkOops, the notice unit and the upgrade check touch the
        // window.
        initViews(savedInstanceState);
        new NoticeTextUnit(this);
        section = DebugTrace.begin("LauncherActivity", "checkOops");
        checkOops();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "Globals.getInstance().setLauncherActivity");
        // Registers this instance globally; onDestroy clears it.
        Globals.getInstance().setLauncherActivity(this);
        section.close();
        section = DebugTrace.begin("LauncherActivity", "UpgradePromotion.promptIfNeeded");
        UpgradeNoticeDialog.checkUpgrade(this);
        section.close();
        section = DebugTrace.begin("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
        AccountManager.addAccountListener(this);
        section.close();
        section = DebugTrace.begin("LauncherActivity", "BaseEvent.setupEventSessionId");
        // Applies cross-app event data from the launch intent; onNewIntent repeats this for each
        // new intent.
        BaseEvent.applyCrossIntent(getIntent());
        section.close();
        section = DebugTrace.begin("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
        SkinCareDaily.registerAccountListener();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "stopBrandModeSession");
        stopBrandModeSession();
        section.close();
        root.close();
    }

    /**
     * In the Ymk flavor lastTab is made INVALID before the pages are built, and the arc menu is
     * turned off afterwards.
     */
    private void initViews(Bundle savedState) {
        setFullScreenLayout(true);
        if (PackageUtils.isYmkFlavor()) {
            lastTab = MainActivity.TabPage.INVALID.getIndex();
        }

        // Builds either the business launcher or the tab pages; the tab pages already run the
        // first page selection inside this call.
        initContent(savedState);
        tabEnterTime = System.currentTimeMillis();
        demoServerNotice = (TextView) findViewById(R.id.demo_server_notice);
        // The same TextView is stored in both inherited notice fields.
        serverNoticeView = demoServerNotice;
        tutorialStub = (ViewStub) findViewById(R.id.bc_long_press_tutorial_panel);
        if (PackageUtils.isYmkFlavor()) {
            arcMenuEnabled = false;
        }
    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ConstraintLayout.LayoutParams(width, height);
    }

    private void initContent(Bundle savedState) {
        // Must be read before initMainPages, which uses it to pick the first tab.
        fromShareIntent = ShareUtils.isFromShare(getIntent());
        // The business launcher appears only in the Ymk4b flavor outside consultation mode; every
        // other case builds the tab pages.
        if (PackageUtils.isYmk4bFlavor() && !QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            setupBusinessLauncher();
        } else {
            initMainPages(savedState);
        }

        updateDemoServerNotice();
    }

    private void setupBusinessLauncher() {
        // A layout without the business launcher group leaves the screen untouched and skips all
        // the setup below.
        ViewGroup group = (ViewGroup) findViewById(R.id.business_launcher);
        if (group == null) {
            return;
        }
        group.setVisibility(View.VISIBLE);
        View hiddenSetting = group.findViewById(R.id.btn_hidden_setting);
        if (hiddenSetting != null) {
            // Repeated taps within a short window open the settings page.
            hiddenSetting.setOnTouchListener(new View.OnTouchListener() {
                private boolean pressed;
                private int tapCount;
                // One tap is enough in debuggable builds; release builds need five.
                private final int requiredTaps = PfCommon.isDebuggable() ? 1 : 5;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The first ACTION_DOWN starts a 600 ms window and resets the count; each
                    // ACTION_DOWN inside it adds one. In a release build five presses within 600
                    // ms open the settings page, while four presses followed by a pause let
                    // resetTaps clear the count.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!pressed) {
                            pressed = true;
                            tapCount = 0;
                            view.postDelayed(() -> resetTaps(), 600L);
                        }
                        ++tapCount;
                    }

                    // Checked on the same ACTION_DOWN that bumped the count, so a debuggable build
                    // opens settings on the very first press.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount >= requiredTaps) {
                        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    // Every event is consumed, so the view's own click handling never sees these
                    // touches.
                    return true;
                }

                private void resetTaps() {
                    pressed = false;
                    tapCount = 0;
                }
            });
        }

        EditText input = (EditText) group.findViewById(R.id.input_edit_text);
        if (input != null) {
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only editor action id 6 submits the code; any other action returns false so
                    // default editor handling continues.
                    if (actionId != 6) {
                        return false;
                    } else {
                        // All whitespace is removed, so "AB 12 34" becomes "AB1234"; input that is
                        // empty after stripping is consumed without starting anything.
                        String code = view.getText().toString().replaceAll("\\s+", "");
                        if (!TextUtils.isEmpty(code)) {
                            startInitConsultation(code);
                        }

                        return true;
                    }
                }
            });
        }

        TextView contactView = (TextView) group.findViewById(R.id.title_contact);
        if (contactView != null) {
            // The contact string's first link is swapped for a ClickableSpan over the same range
            // and flags, with a color span added and the URLSpan removed, so taps go to the
            // handler below instead of a plain URL launch. The string must contain at least one
            // link because spans[0] is read directly.
            CharSequence contact = Html.fromHtml(PfCommon.getContext().getString(R.string.business_launcher_contact, ""));
            SpannableStringBuilder builder = new SpannableStringBuilder(contact);
            URLSpan[] spans = builder.getSpans(0, contact.length(), URLSpan.class);
            int spanStart = builder.getSpanStart(spans[0]);
            int spanEnd = builder.getSpanEnd(spans[0]);
            int spanFlags = builder.getSpanFlags(spans[0]);
            builder.setSpan(new ClickableSpan() {
                private void showContactDialog() {
                    new AlertDialog.StyledBuilder(LauncherActivity.this).useDefaultStyle()
                            .setMessage((CharSequence) ConsultationModeUnit.getContactMessage())
                            .setPositiveButton(R.string.dialog_Ok, (di, i) -> ignoreClick(di, i))
                            .show();
                }

                @Override
                public void onClick(View view) {
                    // Single.just evaluates getInitDomainUrl on the calling thread; the item is
                    // delivered back on the main thread through the activity's hang-up filter, and
                    // the subscription joins the activity's disposables.
                    LauncherActivity.this.addDisposable(io.reactivex.Single.just(YMKNetworkAPI.getInitDomainUrl()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .compose(RxHangUpSingle.<String>create(HangupFilters.forActivity(LauncherActivity.this))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<String>) url -> openInitDomainUrl(url), (Consumer<Throwable>) error -> onDomainError(error)));
                }

                private void openInitDomainUrl(String url) throws Exception {
                    // A non-empty contact URL in the business info of the init response is opened;
                    // a missing response, business info or URL falls back to the contact dialog.
                    AppUpdateResponse response = YMKInitDomainHandler.getInitResponse();
                    if (response != null && response.getBusinessInfo() != null
                            && !TextUtils.isEmpty(response.getBusinessInfo().contactUrl)) {
                        ActivityHelper.openUrl(LauncherActivity.this, response.getBusinessInfo().contactUrl, true);
                    } else {
                        showContactDialog();
                    }
                }

                private void onDomainError(Throwable error) throws Exception {
                    // Any failure to get the domain also ends in the contact dialog, so a tap
                    // always shows the user something.
                    showContactDialog();
                }

                private void ignoreClick(DialogInterface dialog, int which) {
                }
            }, spanStart, spanEnd, spanFlags);
            builder.setSpan(new ForegroundColorSpan(-16777216), spanStart, spanEnd, spanFlags);
            builder.removeSpan(spans[0]);
            contactView.setText(builder);
            contactView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView downloadView = (TextView) group.findViewById(R.id.title_download_ymk);
        if (downloadView != null) {
            // Builds the store URL with the package id as the "id" field and formats it into the
            // download string as a clickable link.
            HttpRequest request = new HttpRequest(EventLogger.STORE_URL);
            request.addFormField("id", "rashi.face.beauty.makeup.camera.onetapmakeover");
            downloadView.setText(Html.fromHtml(PfCommon.getContext().getString(R.string.business_launcher_download,
                    Uri.parse(request.buildUrl()))));
            downloadView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Looked up on the whole activity, not inside the business group; the URL arrives
        // asynchronously and the subscription joins the disposables.
        TextView secretMenu = (TextView) findViewById(R.id.y4b_secret_menu);
        if (secretMenu != null) {
            addDisposable(ConsultationModeUnit.getSecretMenuUrl().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((Consumer<String>) url -> showSecretMenu(secretMenu, url),
                            (Consumer<Throwable>) error -> hideSecretMenu(secretMenu, error)));
        }
    }

    private void showSecretMenu(TextView view, String url) throws Exception {
        // A non-empty URL shows the menu as the letter "S" that opens the URL in a web view; an
        // empty URL or an error hides it.
        if (!StringUtils2.isEmpty(url)) {
            view.setVisibility(View.VISIBLE);
            view.setText("S");
            view.setOnClickListener(clicked -> openSpanUrl(url, clicked));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void openSpanUrl(String url, View view) {
        ActivityHelper.openWebView(this, url, "", "", false, "", null, true, 0L);
    }

    private static void hideSecretMenu(TextView view, Throwable error) throws Exception {
        view.setVisibility(View.GONE);
    }

    /**
     * The chain is built only in consultation mode while the consultation is not yet ready;
     * otherwise the flow completes at once. Steps run strictly in order: locale, SKU sets,
     * ID-system query (only its completion counts), SKU and logo download, makeup data, then
     * customer logos.
     */
    private io.reactivex.Completable createConsultationCompletable(DownloadProgressDialog dialog) {
        ConsultationModeUnit.logTestMessage("Test_Log", "initConsultation begin create consultation completable");
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() && !ConsultationModeUnit.isConsultationReady()) {
            try {
                return io.reactivex.Completable.fromRunnable(() -> setConsultationLocale())
                        .andThen(SkuSetUnit.loadSkuSetsForSelectedIds())
                        .andThen(IdSystemDataHelper.query(ConsultationModeUnit.getBrandSetting().getIdSystemIds(),
                                NetworkTaskManager.TaskPriority.NORMAL).ignoreElement())
                        .andThen(createConsultationSource(dialog))
                        .andThen(ConsultationModeUnit.downloadMakeupData())
                        .andThen(ConsultationModeUnit.downloadCustomerLogos());
            } catch (Throwable e) {
                // An exception while building the chain, such as from getBrandSetting, becomes an
                // error Completable, so the subscriber's error path handles it the same way as a
                // failed download.
                ConsultationModeUnit.logTestError("Test_Log", "create init consultation completable failed", e);
                return io.reactivex.Completable.error(e);
            }
        }
        ConsultationModeUnit.logTestMessage("Test_Log", "consultation not enable, just complete init consultation flow");
        return io.reactivex.Completable.complete();
    }

    private void setConsultationLocale() {
        ConsultationModeUnit.logTestMessage("Test_Log", "finish enter consultation mode, set locale before download");
        Locales.applyLocale(this, QuickLaunchPreferenceHelper.QuickLaunchState.getLanguage(), false);
        ConsultationModeUnit.logTestMessage("Test_Log", "finish enter consultation mode, finish set locale before download");
    }

    private CompletableSource createConsultationSource(DownloadProgressDialog dialog) {
        // With preloading on, the download and the resource preload run concurrently; merge
        // completes when both finish and fails as soon as either fails.
        if (ConsultationModeUnit.isPreloadEnabled()) {
            return io.reactivex.Completable.merge(ImmutableList.of(
                    ConsultationModeUnit.downloadSkuAndCustomerLogos(this, dialog, !consultationReady),
                    ConsultationModeUnit.preloadResources()));
        }
        return ConsultationModeUnit.downloadSkuAndCustomerLogos(this, dialog, !consultationReady);
    }

    /**
     * The trace section closes when this method returns, not when the asynchronous chain finishes.
     */
    private void startInitConsultation(String code) {
        ConsultationModeUnit.logTestMessage("Test_Log", "startInitConsultation");
        DebugTrace.TraceSection trace = DebugTrace.begin("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
        Log.d("Test_Log", "before show progress");
        DownloadProgressDialog dialog = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
        // The dialog text changes to the updating message when quick-launch state says an update
        // is needed.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.needsUpdate()) {
            dialog.setMessage(R.string.splash_updating);
        }

        // The progress dialog is shown only when the hang-up check passes, but it is
        // dismissed either way.
        if (HangupFilters.forActivity(this).pass()) {
            dialog.show();
        }

        Log.d("Test_Log", "before call initConsultation");
        // The previous brand and server are captured before initConsultation runs and written back
        // in applySkuSettings, so the values stored afterwards are the ones read here.
        String previousBrand = QuickLaunchPreferenceHelper.getPreviousBrandId();
        String previousServer = QuickLaunchPreferenceHelper.getPreviousServer();
        // Each later step is deferred, so its source is built only after the previous step
        // completes and sees the state that step left. doFinally dismisses the dialog on the main
        // thread for success, error and disposal alike; success restarts the launcher and failure
        // shows the error dialog.
        addDisposable(ConsultationModeUnit.initConsultation(this, code).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applySkuSettings(previousBrand, previousServer)))
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> createPrepareDataSource()))
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> deferConsultationCompletable(dialog)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> dismissProgressDialog(dialog))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> onConsultationReady(), error -> onConsultationFailed(dialog, error)));
        Log.d("Test_Log", "after call initConsultation");
        ConsultationShareImageUnit.startMonitorNetworkCondition();
        Log.d("Test_Log", "after call startMonitorNetworkCondition");
        trace.close();
    }

    private CompletableSource applySkuSettings(String previousBrand, String previousServer) throws Exception {
        QuickLaunchPreferenceHelper.setPreviousBrandId(previousBrand);
        QuickLaunchPreferenceHelper.setPreviousServer(previousServer);
        // Applies the consultation's SKU ids before brand settings load, since the remaining chain
        // works with that SKU set.
        SkuManager2.getInstance().applyIdSet(new SkuIdSet(ConsultationModeUnit.getSkuIds()));
        return ConsultationModeUnit.loadBrandSettings(this);
    }

    private static CompletableSource createPrepareDataSource() throws Exception {
        return ConsultationModeUnit.prepareData();
    }

    private CompletableSource deferConsultationCompletable(DownloadProgressDialog dialog) throws Exception {
        return createConsultationCompletable(dialog);
    }

    private static void dismissProgressDialog(DownloadProgressDialog dialog) throws Exception {
        dialog.dismiss();
        // Opens and at once closes an empty trace section as a marker in the trace.
        DebugTrace.begin("LauncherActivity", "setupInputSkuIdAfterDbInitialized").close();
    }

    private void onConsultationReady() throws Exception {
        // Headset monitor registration is optional: a failure is logged and the ready flow
        // continues.
        if (ConsultationModeUnit.hasLuxuryPage()) {
            try {
                HeadsetMonitor.INSTANCE.register(PfCommon.getContext());
            } catch (Throwable e) {
                Log.e("Test_Log", "register head set monitor for accessibility failed", e);
            }
        }

        ConsultationModeUnit.logTestMessage("Test_Log", "enter consultation and download finished, start set splash flag");
        // Set before the restart so the new instance, which shares this static, sees the
        // consultation as ready.
        consultationReady = true;
        ConsultationModeUnit.logTestMessage("Test_Log", "enter consultation and download finished, complete set splash flag");
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task and starts a fresh launcher,
        // and finish ends this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onConsultationFailed(DownloadProgressDialog progressDialog, Throwable error) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "enter consultation and download failed", error);
        Log.e("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", error);
        // When the expired dialog is already on screen, no second error dialog is shown.
        if (BaseFragmentActivity.Support.isExpiredDialogShown()) {
            return;
        }
        // Exit ends the whole app; close only dismisses the progress dialog and leaves the
        // launcher open.
        new ConsultationErrorDialog(this, ConsultationModeUnit.getErrorMessage(error))
                .setExitListener((di, i) -> exitAppOnConfirm(di, i))
                .setCloseListener((di, i) -> dismissDialogOnClick(progressDialog, di, i))
                .show();
    }

    private void exitAppOnConfirm(DialogInterface dialog, int which) {
        // Finishes every activity, then this one, then kills the process so nothing of the app
        // keeps running.
        Globals.finishAllActivity();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void dismissDialogOnClick(DownloadProgressDialog progressDialog, DialogInterface dialog, int which) {
        progressDialog.dismiss();
    }

    /**
     * The order matters: the bottom bar must exist before addLauncherTab uses it, and the tabs
     * must exist before setupMainFlipper copies defaultTab and the list.
     */
    private void initMainPages(Bundle savedState) {
        setupBottomBar();
        tabs.clear();
        buildTabs(savedState);
        setupMainFlipper();
        // Tab choice, in order: a share intent forces Discovery; otherwise the saved "CurTabIdx";
        // when that is INVALID, the intent's TabPage extra; and when that is missing, defaultTab.
        // A fresh launch without extras in the full set opens ADD_TAB_INDEX.
        if (fromShareIntent) {
            currentTab = MainActivity.TabPage.DISCOVERY.getIndex();
            fromShareIntent = false;
        } else {
            currentTab = savedState != null ? savedState.getInt("CurTabIdx", MainActivity.TabPage.INVALID.getIndex())
                    : MainActivity.TabPage.INVALID.getIndex();
        }

        if (currentTab == MainActivity.TabPage.INVALID.getIndex()) {
            MainActivity.TabPage tabPage = (MainActivity.TabPage) getIntent().getSerializableExtra("TabPage");
            if (tabPage != null) {
                currentTab = tabPage.getIndex();
            } else {
                currentTab = defaultTab;
            }
        }

        // Only a fragment already restored from saved state can be picked up here; a page not yet
        // created is assigned later by the page-change listener.
        if (currentTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
            BaseFragment fragment = tabs.get(currentTab).getFragment();
            if (fragment instanceof PageableListViewFragment) {
                currentListFragment = (PageableListViewFragment) fragment;
            }
        }

        // The flipper skips its listener on its first switch, so the first selection is reported
        // by hand right after.
        flipper.setDisplayedChild(currentTab);
        pageChangeListener.onPageSelected(currentTab);
        fetchAccountTokenForDeveloper();
        // take(1) runs the extra-layout setup once, on the first activity emission; errors are
        // dropped by the empty consumer.
        addDisposable(observeActivity().take(1L).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object value) throws Exception {
                onActivityReady((Activity) value);
            }

            public void onActivityReady(Activity activity) throws Exception {
                ((ViewStub) LauncherActivity.this.findViewById(R.id.ymkbcExtraLayout)).inflate();
                LauncherActivity.this.initExtraLayout((Bundle) null);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Only an in-range lastTab is logged. For Discovery holding the home fragment, the counters
     * are read and the impression and click counts zeroed so the next visit starts from zero; a
     * visit entered at 10_000 ms and left at 25_000 ms is logged as 15_000 ms.
     */
    private void logTabLeave() {
        int previous = lastTab;
        if (previous >= 0 && previous < tabs.size()) {
            long duration = System.currentTimeMillis() - tabEnterTime;
            BaseFragment fragment = tabs.get(lastTab).getFragment();
            String pageName;
            long maxScroll;
            long clicks;
            long impressions;
            long viewedPosts;
            if (lastTab == MainActivity.TabPage.DISCOVERY.getIndex() && BcLib.getHomeFragmentClass().isInstance(fragment)) {
                DiscoverFragment discover = (DiscoverFragment) fragment;
                viewedPosts = discover.getViewedPostCount();
                impressions = discover.postImpressions;
                clicks = discover.postClicks;
                maxScroll = discover.getMaxScrollPosition();
                discover.postImpressions = 0L;
                discover.postClicks = 0L;
                pageName = "DiscoverPage";
            } else {
                viewedPosts = 0L;
                impressions = 0L;
                clicks = 0L;
                maxScroll = 0L;
                pageName = null;
            }

            boolean tabClicked;
            // The bottom bar's tab-clicked flag is read and cleared on every leave, even for pages
            // that log no event.
            if (bottomBar != null) {
                tabClicked = bottomBar.tabClicked;
                bottomBar.tabClicked = false;
            } else {
                tabClicked = false;
            }

            if (pageName != null) {
                new DiscoverPageLeaveEvent(pageName, duration, viewedPosts, impressions, clicks, tabClicked, maxScroll);
            }

            // Reset for every in-range tab, not just Discovery, so the next visit's time starts
            // now.
            tabEnterTime = System.currentTimeMillis();
        }
    }

    private void updatePostSource() {
        // Other tabs leave the post source as it was.
        if (currentTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
            PostMediaLog.source = "bc_discover";
        }
    }

    /**
     * "show" uses the passed fragment; "leave" always uses lastFragment and ignores the argument;
     * "click" names the passed fragment but returns when lastFragment is null. Class checks run
     * home, search, shop, notifications, me, and anything else counts as "ymk_launcher".
     */
    private void logPageEvent(BaseFragment fragment, String action) {
        if ("show".equals(action)) {
            if (fragment == null) {
                return;
            }

            if (BcLib.getHomeFragmentClass().isInstance(fragment)) {
                new RootMenuPageViewEvent("home");
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new RootMenuPageViewEvent("search");
            } else if (BcLib.getShopFragmentClass().isInstance(fragment)) {
                new RootMenuPageViewEvent("shop");
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new RootMenuPageViewEvent("notifications");
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new RootMenuPageViewEvent("me");
            } else {
                new RootMenuPageViewEvent("ymk_launcher");
            }
        } else if ("leave".equals(action)) {
            if (lastFragment == null) {
                return;
            }

            // A leave event spans pageShowTime to now, then stores the page name for the next
            // click and restarts pageShowTime.
            Long now = System.currentTimeMillis();
            if (BcLib.getHomeFragmentClass().isInstance(lastFragment)) {
                new RootMenuPageViewEvent("home", Long.valueOf(pageShowTime), now);
                lastPageName = "home";
            } else if (BcLib.getSearchFragmentClass().isInstance(lastFragment)) {
                new RootMenuPageViewEvent("search", Long.valueOf(pageShowTime), now);
                lastPageName = "search";
            } else if (BcLib.getShopFragmentClass().isInstance(lastFragment)) {
                new RootMenuPageViewEvent("shop", Long.valueOf(pageShowTime), now);
                lastPageName = "shop";
            } else if (BcLib.getNotificationsFragmentClass().isInstance(lastFragment)) {
                new RootMenuPageViewEvent("notifications", Long.valueOf(pageShowTime), now);
                lastPageName = "notifications";
            } else if (BcLib.getMeFragmentClass().isInstance(lastFragment)) {
                new RootMenuPageViewEvent("me", Long.valueOf(pageShowTime), now);
                lastPageName = "me";
            } else {
                new RootMenuPageViewEvent("ymk_launcher", Long.valueOf(pageShowTime), now);
                lastPageName = "ymk_launcher";
            }

            pageShowTime = System.currentTimeMillis();
        } else if ("click".equals(action)) {
            if (lastFragment == null) {
                return;
            }

            // Clicks on home or search also reset the broadcast source to "in_app"; the other
            // pages leave it unchanged.
            if (BcLib.getHomeFragmentClass().isInstance(fragment)) {
                new RootMenuClickLog("home", lastPageName);
                BroadcastSource.source = "in_app";
            } else if (BcLib.getSearchFragmentClass().isInstance(fragment)) {
                new RootMenuClickLog("search", lastPageName);
                BroadcastSource.source = "in_app";
            } else if (BcLib.getShopFragmentClass().isInstance(fragment)) {
                new RootMenuClickLog("shop", lastPageName);
            } else if (BcLib.getNotificationsFragmentClass().isInstance(fragment)) {
                new RootMenuClickLog("notifications", lastPageName);
            } else if (BcLib.getMeFragmentClass().isInstance(fragment)) {
                new RootMenuClickLog("me", lastPageName);
            } else {
                new RootMenuClickLog("ymk_launcher", lastPageName);
            }
        }
    }

    /**
     * Must run after buildTabs because setActivity copies defaultTab and the tabs list.
     */
    private void setupMainFlipper() {
        flipper = (MainViewFlipper) findViewById(R.id.mainViewFlipper);
        flipper.setActivity(this);
        flipper.setOnPageChangeListener(pageChangeListener);
    }

    private void fetchAccountTokenForDeveloper() {
        // Only developer mode refreshes the notice and fetches the account token on
        // PromisedTask.EXECUTOR, off the main thread.
        if (DeveloperUtils.isDeveloperMode()) {
            updateDemoServerNotice();
            class AccountTokenTask extends AsyncTask {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchToken((Void[]) params);
                }

                protected String fetchToken(Void... params) {
                    return AccountManager.getAccountToken();
                }
            }
            new AccountTokenTask().executeOnExecutor(PromisedTask.EXECUTOR, new Void[0]);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls, including enterConsultationMode
        // in onResume and the share handling, see this intent's extras.
        setIntent(intent);
        MeTabItem.MeListMode listMode = (MeTabItem.MeListMode) intent.getSerializableExtra("ListMode");
        // A ListMode extra opens the Me tab with that mode wrapped in a bundle.
        if (listMode != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("ListMode", listMode);
            openMeTab(bundle);
        }

        MainActivity.TabPage tabPage = (MainActivity.TabPage) intent.getSerializableExtra("TabPage");
        // Switches only when the requested tab differs from the current one and the flipper
        // exists; currentTab is set before the switch so the listener sees the change.
        if (tabPage != null && tabPage.getIndex() != currentTab && flipper != null) {
            currentTab = tabPage.getIndex();
            flipper.setDisplayedChild(currentTab);
            pageChangeListener.onPageSelected(currentTab);
        }

        BaseEvent.applyCrossIntent(getIntent());
        stopBrandModeSession();
    }

    @Override
    protected void onDestroy() {
        // Ad and listener cleanup runs before baseSupport and the base class tear down.
        if (leaveAdDialog != null) {
            leaveAdDialog.release();
        }

        AccountManager.removeAccountListener(this);
        baseSupport.onDestroy2();
        Globals.getInstance().setLauncherActivity((LauncherActivity) null);
        releaseBottomBar();
        releaseArcMenu();
        BroadcastSource.source = "in_app";
        // Logs the last tab visit before the activity goes away.
        logTabLeave();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        baseSupport.onPause2();
        paymentHelper.onPause();
        // Logs the leave event for the shown page; afterResume restarts pageShowTime on the next
        // resume.
        logPageEvent(lastFragment, "leave");
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugTrace.TraceSection root = DebugTrace.begin("LauncherActivity", "onResume");
        Log.d("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());
        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "mBaseSupport.onResume");
        baseSupport.onResume2();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "super.onResume");
        super.onResume();
        section.close();
        // Posts afterResume to run after the current frame instead of inside onResume.
        schedulePostResume();
        section = DebugTrace.begin("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
        new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "enterConsultationMode");
        // Runs on every resume, but a handled brand request removes its extras, so it acts once
        // per intent.
        enterConsultationMode();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "FirebaseUtils.fetchConfig");
        FirebaseUtils.fetchConfig(Globals.getInstance(), R.xml.remote_config_defaults);
        section.close();
        paymentHelper.queryPurchases(billingCallback);
        // Purchase updates are moved to the main thread before touching fragments and dialogs.
        paymentHelper.setOnPurchaseListener(() -> onBillingReady());
        // Cleared before showing, so the dialog appears once per launch that asked for it.
        if (displayRateUs) {
            displayRateUs = false;
            showRateUsDialog();
        }

        root.close();
    }

    private void onBillingReady() {
        PfCommon.runOnMainThread(() -> onPurchaseUpdated());
    }

    /**
     * Showing the dialog also records it as shown and restarts the launch count and timer that
     * decide when it comes back.
     */
    private void showRateUsDialog() {
        new RateUsDialog(this, true).show();
        PreferenceHelper.setRateUsShown();
        PreferenceHelper.setLaunchCount(0);
        PreferenceHelper.resetRateUsTimer();
    }

    private void onPurchaseUpdated() {
        // Nothing changes for users on the free tier.
        if (IAPInfo.getInstance().isFree()) {
            return;
        }

        BaseFragment fragment = getLauncherFragment();
        if (fragment instanceof LauncherFragment) {
            ((LauncherFragment) fragment).removeAds();
        }

        // The dismiss listener is cleared before release so that a dismissal during release cannot
        // build a replacement dialog; the field is then nulled so no leave ad shows.
        if (leaveAdDialog != null) {
            leaveAdDialog.setOnDismissListener(null);
            leaveAdDialog.release();
            leaveAdDialog = null;
        }
    }

    private static void stopBrandModeSession() {
        // Only consultation mode has a brand-mode session to stop.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            ConsultationModeUnit.stopBrandModeSession();
        }
    }

    private void schedulePostResume() {
        View view;
        // The Ymk flavor posts to the flipper, others to the business launcher group; a missing
        // view skips the post-resume work for this resume.
        if (PackageUtils.isYmkFlavor()) {
            view = flipper;
        } else {
            view = findViewById(R.id.business_launcher);
        }

        if (view != null) {
            // The runnable is wrapped with the activity's hang-up filter before posting.
            view.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(this), () -> afterResume()));
        }
    }

    private void afterResume() {
        // Both GDPR outcomes handle the share intent the same way, so a shared item is processed
        // whichever choice the user makes.
        GdprUtils.showWithCallbacks(this, () -> handleShareOnAccept(), () -> handleShareOnDecline());
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            findViewById(R.id.bc_status_bar_padding).setVisibility(View.GONE);
        }

        updatePostSource();
        // Starts the timing for the next "leave" page event.
        pageShowTime = System.currentTimeMillis();
        updateDemoServerNotice();
    }

    private void handleShareOnAccept() {
        ShareUtils.handleShareIntent(this, getIntent());
    }

    private void handleShareOnDecline() {
        ShareUtils.handleShareIntent(this, getIntent());
    }

    @Override
    protected void onPostResume() {
        DebugTrace.TraceSection trace = DebugTrace.begin("LauncherActivity", "onPostResume");
        super.onPostResume();
        trace.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugTrace.TraceSection trace = DebugTrace.begin("LauncherActivity", "onWindowFocusChanged=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        trace.close();
        // Flushes the collected trace sections once the window focus changes, after the startup
        // sections above have closed.
        DebugTrace.flush();
        baseSupport.onWindowFocusChanged2(hasFocus);
    }

    @Override
    public Observable<Activity> observeActivity() {
        return baseSupport.observeActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each added page fragment is saved under its class name, the same key TabEntry's
        // constructor reads back on recreation.
        for (TabEntry entry : tabs) {
            if (entry.hasFragment() && Preconditions2.checkNotNull(entry.getFragment()).isAdded()) {
                getSupportFragmentManager().putFragment(outState, entry.fragmentClass.getName(), entry.getFragment());
            }
        }

        if (flipper != null) {
            // currentTab is refreshed from the flipper before saving, so "CurTabIdx" holds the
            // page actually on screen; initMainPages reads it back.
            currentTab = flipper.getDisplayedChild();
            outState.putInt("CurTabIdx", currentTab);
        }

        baseSupport.saveState(outState);
    }

    @Override
    protected void onStart() {
        DebugTrace.TraceSection root = DebugTrace.begin("LauncherActivity", "onStart");
        DebugTrace.TraceSection section = DebugTrace.begin("LauncherActivity", "super.onStart");
        super.onStart();
        section.close();
        section = DebugTrace.begin("LauncherActivity", "updateLocalNotifications");
        updateLocalNotifications();
        section.close();
        ConsultationModeUnit.onLauncherStart(this);
        root.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleFromSource("LauncherActivity");
        RuleNotificationManager.setLastUseStamp(System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 48157 and 48165 carry a post back as JSON; 48144 only clears
        // pendingDetailResult when the result code is 48256.
        switch (requestCode) {
            case 48144:
                if (pendingDetailResult && resultCode == 48256) {
                    pendingDetailResult = false;
                }
                break;
            case 48157:
                // A posted result updates share handling and stores the returned post as the
                // pending post; a null data intent skips the parsing.
                if (resultCode == WritePostActivity.RESULT_POSTED) {
                    handleShareResult(this, data);
                    if (data != null) {
                        BCTileImage.setPendingPost(Model.fromJson(Post.class, data.getStringExtra("ShareInPost")));
                    }
                }
                break;
            case 48165:
                if (resultCode == RESULT_OK) {
                    handleShareResult(this, data);
                    if (data != null) {
                        Log.d("SearchPost result: ", Model.fromJson(Post.class, data.getStringExtra("Post")));
                    }
                }
                break;
        }

        // Every result, matched or not, is also forwarded to the shown page's fragment when that
        // fragment exists.
        if (flipper != null) {
            int displayedChild = flipper.getDisplayedChild();
            if (displayedChild >= 0 && displayedChild < tabs.size()) {
                TabEntry entry = tabs.get(displayedChild);
                if (entry.hasFragment()) {
                    Preconditions2.checkNotNull(entry.getFragment()).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private BottomBarFragment getBottomBar() {
        return bottomBar;
    }

    private void setupBottomBar() {
        // The bar is a fragment declared in the layout; when it is missing no tab filter is set
        // and its shadow is hidden.
        bottomBar = (BottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bottombar_panel);
        if (bottomBar != null) {
            bottomBar.setTabFilter(tabFilter);
        }

        View shadow = findViewById(R.id.fragment_bottombar_shadow);
        if (shadow != null) {
            shadow.setVisibility(bottomBar != null ? View.VISIBLE : View.GONE);
        }
    }

    private void releaseBottomBar() {
        // Removing the filter drops the bar's link to this activity's tabs and flipper.
        if (bottomBar != null) {
            bottomBar.setTabFilter(null);
            bottomBar = null;
        }
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Returns null on the business launcher path, where there is no flipper, and for a page
        // whose fragment has not been created.
        if (flipper != null) {
            int displayedChild = flipper.getDisplayedChild();
            if (displayedChild >= 0 && displayedChild < tabs.size()) {
                return tabs.get(displayedChild).getFragment();
            }
        }

        return null;
    }

    @Override
    public boolean isTaskRoot() {
        return super.isTaskRoot();
    }

    @Override
    public ClickThrottler getThrottle() {
        return baseSupport.getThrottle();
    }

    @Override
    protected boolean handleBackPressed() {
        // Back on the ADD page is logged as a launcher back click before deciding what back does.
        if (flipper != null && flipper.getDisplayedChild() == ADD_TAB_INDEX) {
            new YMKLauncherEvent.LauncherEventBuilder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK).send();
        }

        // A shown leave ad consumes the back press; otherwise the base class handles it.
        if (shouldShowLeaveAd()) {
            showLeaveAd();
            return true;
        }
        return super.handleBackPressed();
    }

    public boolean isLauncherPageShown() {
        return getCurrentFragment() instanceof LauncherFragment;
    }

    private void updateLocalNotifications() {
        // Notification work is queued as background jobs; any failure is logged as a warning so
        // onStart continues.
        try {
            JobIntentService.enqueueWork(getApplicationContext(), LocalNotificationServices.class, 1001,
                    new Intent("com.torletro.beautycircle.service.notification.REQUEST")
                            .setClass(getApplicationContext(), LocalNotificationServices.class));
            // The consultation reminders (a new install's default brand, pending, and the brands
            // the brand wall's "Remind me" saved) get their alarms: OneOnOneRemindService's sync.
            if (OneOnOneRemindService.hasRegistrations()) {
                JobIntentService.enqueueWork(getApplicationContext(), OneOnOneRemindService.class, 1006, new Intent());
            }
        } catch (Throwable e) {
            Log.w("LauncherActivity", e);
        }
    }

    private void checkOops() {
        // A restart message in the intent is shown once in a plain dialog with only an OK button.
        CharSequence message = RestartService.getRestartMessage(getIntent());
        if (message != null) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.app_restarted)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_Ok, null).show();
        }
    }

    private boolean shouldShowLeaveAd() {
        // All conditions must hold: ad ready, task root, no low-memory restriction, no pending
        // GDPR consent, and the shop page not consuming back. Short-circuit order means
        // ShopFragment.onBackPressed is called only when the earlier four pass.
        return AdController.isReady(AdParams.current().leaveAdId) && isTaskRoot()
                && !LowMemoryRestriction.isLauncherBackkeyAdRestricted() && !GdprUtils.needsConsent() && !isShopHandlingBack();
    }

    private boolean isShopHandlingBack() {
        if (getCurrentFragment() instanceof ShopFragment) {
            // This call has a side effect: the shop page acts on the back press here and its
            // return value blocks the leave ad.
            return ((ShopFragment) getCurrentFragment()).onBackPressed();
        }
        return false;
    }

    private void showLeaveAd() {
        if (leaveAdDialog == null) {
            leaveAdDialog = new LeaveAdPresentDialog(this);
        }

        // Each show installs a listener that, on dismissal, detaches itself and builds a fresh
        // dialog, so the next back press gets a new instance.
        leaveAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (leaveAdDialog != null) {
                    leaveAdDialog.setOnDismissListener(null);
                }

                leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
            }
        });
        // The popup event page is set before showing so the ad's events are tagged as launcher.
        YMKAdPopupEvent.setPage(YMKAdPopupEvent.Page.LAUNCHER);
        leaveAdDialog.show();
    }

    public void preloadLeaveAd() {
        // Waits until the ad controller is ready, then hops to the UI thread to build the dialog
        // in advance.
        AdController.runWhenReady(new Runnable() {
            @Override
            public void run() {
                LauncherActivity.this.onPreloadLeaveAd();
            }
        });
    }

    private void onPreloadLeaveAd() {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugTrace.TraceSection trace = DebugTrace.begin("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");
                // Builds the dialog only when a leave ad could be shown and none exists yet, so an
                // existing instance is kept.
                if (shouldShowLeaveAd() && leaveAdDialog == null) {
                    DebugTrace.TraceSection construct = DebugTrace.begin("LauncherActivity",
                            " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
                    leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
                    construct.close();
                }

                trace.close();
            }
        });
    }

    private void enterConsultationMode() {
        Intent intent = getIntent();
        // Acts only on intents carrying a BrandId extra.
        if (intent != null && intent.hasExtra("BrandId")) {
            AlertDialog dialog = null;
            // The Ymk flavor shows a migration dialog and stops there; brand mode is not entered.
            if (PackageUtils.isYmkFlavor()) {
                dialog = new AlertDialog.StyledBuilder(this).useDefaultStyle()
                        .setNegativeButton(R.string.confirm_leave, (di, i) -> exitAppOnLeave(di, i))
                        .setPositiveButton(R.string.common_download_now, (di, i) -> openDownloadPage(di, i))
                        .setMessageRes(R.string.migration_dialog_message_after_launcher)
                        .setCancelable(false).show();
            } else if (intent.hasExtra("requiredAppVer")) {
                // Versions are compared only when both parse; an unparsable required or current
                // version skips the check. A current version older than the required one by
                // VERSION_COMPARATOR shows the update dialog and stops.
                VersionUtils.Version required = VersionUtils.parseVersion(intent.getStringExtra("requiredAppVer"));
                VersionUtils.Version current = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
                if (current != VersionUtils.Version.INVALID && required != VersionUtils.Version.INVALID
                        && VersionUtils.VERSION_COMPARATOR.compare(current, required) < 0) {
                    dialog = new AlertDialog.StyledBuilder(this).useDefaultStyle()
                            .setNegativeButton(R.string.confirm_leave, (di, i) -> noOpDialogClick(di, i))
                            .setPositiveButton(R.string.dialog_update_btn, (di, i) -> openUpdatePage(di, i))
                            .setMessageRes(R.string.Message_Dialog_required_app_ver)
                            .setCancelable(false).show();
                }
            }

            if (dialog != null) {
                return;
            }

            Runnable enterBrandMode = new Runnable() {
                @Override
                public void run() {
                    // Runs only while the activity is still alive, because it may be reached after
                    // an asynchronous check.
                    if (HangupFilters.isActivityAlive(LauncherActivity.this)) {
                        String brandId = intent.getStringExtra("BrandId");
                        String serverName = intent.getStringExtra("Server");
                        // Activate defaults to false when the extra is missing.
                        boolean activate = intent.hasExtra("Activate") ? intent.getBooleanExtra("Activate", false) : false;
                        // Extras are removed before entering brand mode so later resumes with the
                        // same intent do not repeat it.
                        intent.removeExtra("BrandId");
                        intent.removeExtra("Server");
                        intent.removeExtra("Activate");
                        ConsultationModeUnit.Server server = ConsultationModeUnit.Server.fromName(serverName);
                        ConsultationModeUnit.RequestOptions options = new ConsultationModeUnit.RequestOptions.RequestOptionsBuilder()
                                .setActivate(activate).setFromDeepLink(true).setDomain(server.getDomain())
                                .setCdnDomain(server.getCdnDomain()).build();
                        ConsultationModeUnit.enterBrandMode(LauncherActivity.this, baseSupport, brandId, options);
                    }
                }
            };

            // When a consultation is already active with an activation code, the brand is checked
            // against that code first; otherwise brand mode is entered at once.
            if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()
                    && !TextUtils.isEmpty(ConsultationModeUnit.getActivationCode())) {
                // Constructed but never run.
                new Runnable() {
                    @Override
                    public void run() {
                        if (HangupFilters.isActivityAlive(LauncherActivity.this)) {
                            new AlertDialog.StyledBuilder(LauncherActivity.this).useDefaultStyle()
                                    .setMessageRes(R.string.business_error_already_enabled)
                                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> onRetry(di, i)).show();
                        }
                    }

                    private void onRetry(DialogInterface di, int i) {
                        LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getActivationCode());
                    }
                };
                // A successful check enters brand mode; a failed check or an error shows the
                // brand-check dialog whose retry restarts setup with the stored activation code.
                new MakeupApi.FetchByKeyPair(ConsultationModeUnit.getActivationCode(), intent.getStringExtra("BrandId"))
                        .toObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                            @Override
                            public void accept(Object value) throws Exception {
                                onResult((SuccessResponse) value);
                            }

                            public void onResult(SuccessResponse response) throws Exception {
                                if (response.isSuccess()) {
                                    enterBrandMode.run();
                                } else {
                                    ConsultationModeUnit.showBrandCheckFailedDialog(LauncherActivity.this, (di, i) -> onRetry(di, i));
                                }
                            }

                            private void onRetry(DialogInterface di, int i) {
                                LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getActivationCode());
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object value) throws Exception {
                                onError((Throwable) value);
                            }

                            public void onError(Throwable error) throws Exception {
                                ConsultationModeUnit.showBrandCheckFailedDialog(LauncherActivity.this, (di, i) -> onRetry(di, i));
                            }

                            private void onRetry(DialogInterface di, int i) {
                                LauncherActivity.this.startInitConsultation(ConsultationModeUnit.getActivationCode());
                            }
                        });
            } else {
                enterBrandMode.run();
            }
        }
    }

    private void exitAppOnLeave(DialogInterface dialog, int which) {
        // Finishes every activity, then kills the process.
        Globals.finishAllActivity();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void openDownloadPage(DialogInterface dialog, int which) {
        PackageUtils.openStoreListing(this, "xxxxxxxxxxxxxx", "", "");
    }

    private void openUpdatePage(DialogInterface dialog, int which) {
        PackageUtils.openStoreListing(this, "xxxxxxxxxxxxxx", "", "");
    }

    private void hideBottomBar() {
        if (bottomBar != null) {
            // commitAllowingStateLoss lets the bar be hidden even after the state was saved, where
            // a plain commit would throw.
            getSupportFragmentManager().beginTransaction().hide(bottomBar).commitAllowingStateLoss();
        }
    }

    /**
     * Exposes the shared support object to code that needs lifecycle hooks.
     */
    public ActivityLifecycleHost getBaseSupport() {
        return baseSupport;
    }

    private static void noOpDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Given to the bottom bar by addLauncherTab; it does nothing until the launcher page fragment
     * has been created as a LauncherFragment.
     */
    private class LauncherShowTask implements Runnable {
        @Override
        public void run() {
            BaseFragment fragment = LauncherActivity.this.getLauncherFragment();
            if (fragment instanceof LauncherFragment) {
                LauncherFragment launcher = (LauncherFragment) fragment;
                launcher.setLauncherVisible(true);
                launcher.refreshTiles();
                launcher.startBannerRotation();
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER).send();
                launcher.setExiting(false);
            }
        }
    }

    /**
     * Also given to the bottom bar by addLauncherTab; the event is sent only when the launcher
     * fragment exists, just before the camera opens.
     */
    private class CameraOpenTask implements Runnable {
        @Override
        public void run() {
            BaseFragment fragment = LauncherActivity.this.getLauncherFragment();
            if (fragment instanceof LauncherFragment) {
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA).send();
                ((LauncherFragment) fragment).openCamera(false);
            }
        }
    }

    /**
     * Per-tab hook that the page-change listener calls when its tab becomes the shown page.
     */
    private interface TabCallback {
        void onTabShown();
    }

    /**
     * One child view per tab container; page fragments are created when their page is first shown
     * and the primary page gets the menu and visibility hints.
     */
    public static final class MainViewFlipper extends ViewAnimator {
        private LauncherActivity activity;
        private FragmentManager fragmentManager;
        private List<TabEntry> tabs;
        private int defaultIndex;
        private PageChangeListener pageListener;
        private Fragment primaryFragment;
        /**
         * True until the first setDisplayedChild, which therefore does not notify the listener;
         * initMainPages reports that first selection itself.
         */
        private boolean firstLayout = true;

        public MainViewFlipper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setActivity(LauncherActivity launcherActivity) {
            // Keeps the activity's tabs list by reference but copies defaultTab by value, so a
            // later change to defaultTab is not seen here.
            activity = Preconditions.checkNotNull(launcherActivity, "activity can't be null");
            fragmentManager = Preconditions.checkNotNull(launcherActivity.getSupportFragmentManager(), "FragmentManager can't be null");
            tabs = launcherActivity.tabs;
            defaultIndex = launcherActivity.defaultTab;
        }

        public void setOnPageChangeListener(PageChangeListener listener) {
            pageListener = listener;
        }

        /**
         * Ignores the request while the activity's hang-up check fails. The index is read in TabPage
         * order and mapped to a Tab, then to that Tab's position in the shared tabs list. A Tab
         * not in the list falls back to defaultIndex. With only the launcher tab, index 3 maps to
         * Add and then to 0, and index 0 maps to Home, which is missing, so it also resolves to 0.
         */
        @Override
        public void setDisplayedChild(int index) {
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            int displayedChild = getDisplayedChild();
            int target = indexOfTab(tabForIndex(index));
            super.setDisplayedChild(target);
            // The target page's fragment is created on its first display and made the primary
            // page.
            setPrimaryPage(getOrAddPageFragment(target));
            // The listener fires only when the shown position changed and this is not the first
            // call.
            if (target != displayedChild && pageListener != null && !firstLayout) {
                pageListener.onPageSelected(target);
            }

            firstLayout = false;
        }

        /**
         * Maps a TabPage-ordered index to its tab; anything outside 0 to 5 gives null, which
         * indexOfTab does not find, so index 7 lands on defaultIndex.
         */
        private static BottomBarFragment.Tab tabForIndex(int index) {
            switch (index) {
                case 0:
                    return BottomBarFragment.Tab.Home;
                case 1:
                    return BottomBarFragment.Tab.Search;
                case 2:
                    return BottomBarFragment.Tab.Shop;
                case 3:
                    return BottomBarFragment.Tab.Add;
                case 4:
                    return BottomBarFragment.Tab.Notifications;
                case 5:
                    return BottomBarFragment.Tab.Me;
                default:
                    return null;
            }
        }

        /**
         * Returns the tab's list position, or defaultIndex when the tab is absent or null.
         */
        private int indexOfTab(BottomBarFragment.Tab tab) {
            int index = 0;
            for (TabEntry entry : tabs) {
                if (entry.tab == tab) {
                    return index;
                }
                index++;
            }
            return defaultIndex;
        }

        /**
         * An existing fragment is reused. Otherwise the container is chosen by list position, so
         * position 3 goes to addPageContainer; a position outside 0 to 5 returns null.
         */
        private Fragment getOrAddPageFragment(int index) {
            TabEntry entry = tabs.get(index);
            if (entry.hasFragment()) {
                return entry.getFragment();
            }

            int containerId;
            switch (index) {
                case 0:
                    containerId = R.id.discoveryPageContainer;
                    break;
                case 1:
                    containerId = R.id.searchPageContainer;
                    break;
                case 2:
                    containerId = R.id.shopPageContainer;
                    break;
                case 3:
                    containerId = R.id.addPageContainer;
                    break;
                case 4:
                    containerId = R.id.notificationsPageContainer;
                    break;
                case 5:
                    containerId = R.id.mePageContainer;
                    break;
                default:
                    return null;
            }

            try {
                BaseFragment fragment = entry.createFragment();
                // commitNow attaches the fragment before the method returns, and allowing state
                // loss lets it run after state was saved. Any failure, including a null fragment
                // from createFragment, is logged and yields null.
                fragmentManager.beginTransaction().add(containerId, fragment, makePageTag(containerId, index)).commitNowAllowingStateLoss();
                return fragment;
            } catch (Throwable e) {
                Log.wtf("LauncherActivity",
                        "commitCorrespondingPage exception, containerId: " + containerId + ", index: " + index + " + pageData: "
                                + entry.tab + ", class: " + entry.fragmentClass, e);
                return null;
            }
        }

        /**
         * For example, container id C at position 3 gives "MainViewFlipper:C:3".
         */
        private static String makePageTag(int containerId, long index) {
            return "MainViewFlipper:" + containerId + ":" + index;
        }

        /**
         * Only a different fragment changes the hints: the old one loses menu visibility and the
         * user-visible hint, the new one gains both. Either may be null.
         */
        private void setPrimaryPage(Fragment fragment) {
            Fragment current = primaryFragment;
            if (fragment != current) {
                if (current != null) {
                    current.setMenuVisibility(false);
                    primaryFragment.setUserVisibleHint(false);
                }

                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }

                primaryFragment = fragment;
            }
        }

        public interface PageChangeListener {
            void onPageSelected(int index);
        }
    }

    /**
     * Pairs a bottom-bar tab with its fragment class and holds the fragment once it has been
     * restored or created.
     */
    private class TabEntry {
        final BottomBarFragment.Tab tab;
        final Class<?> fragmentClass;
        final LauncherActivity.TabCallback callback;
        BaseFragment fragment;

        TabEntry(BottomBarFragment.Tab tab, Class<?> fragmentClass, LauncherActivity.TabCallback callback, Bundle savedState) {
            // A class that is not a BaseFragment is rejected at once.
            if (!BaseFragment.class.isAssignableFrom(fragmentClass)) {
                throw new RuntimeException();
            }
            this.tab = tab;
            this.fragmentClass = fragmentClass;
            this.callback = callback;
            // On recreation the fragment is restored under its class name; an
            // IllegalStateException leaves it null so createFragment builds a new one later.
            if (savedState != null) {
                try {
                    fragment = (BaseFragment) LauncherActivity.this.getSupportFragmentManager().getFragment(savedState, fragmentClass.getName());
                } catch (IllegalStateException e) {
                    fragment = null;
                }
            }
        }

        BaseFragment getFragment() {
            return fragment;
        }

        /**
         * Returns the existing fragment if there is one. Otherwise it instantiates the class
         * through its no-argument constructor and stores the result; on failure it logs, returns
         * null and leaves the entry empty.
         */
        BaseFragment createFragment() {
            if (fragment != null) {
                return fragment;
            }
            try {
                return fragment = (BaseFragment) fragmentClass.newInstance();
            } catch (Throwable e) {
                Log.e("LauncherActivity", "createFragmentInstance", e);
                return null;
            }
        }

        boolean hasFragment() {
            return fragment != null;
        }
    }
}
