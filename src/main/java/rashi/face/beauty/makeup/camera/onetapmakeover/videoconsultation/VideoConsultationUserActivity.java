/*
 * Runs the consultation home page. On each resume it picks a guest path or a signed-in path, loads
 * brand data (and, when signed in, user stats and advisor history) into one UserPageData, then
 * builds the tabs, balance, rating and cart views from it. The signed-in load chains PromisedTask
 * steps that each fill part of the same UserPageData; a failing step returns null, which the next
 * step checks and fails on. The guest path uses one Rx call instead. Tab and balance setup run
 * only while needsBalanceRefresh is set, so they happen once per creation, or again after
 * checkBaStatus sets the flag. The load-error and no-network dialogs all exit through
 * handleBackPressed, which also sends a BACK event for the selected tab.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.fragment.AdvisorsFragment;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewChain;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs.PouDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

import ui.dialogs.AlertDialog;

/**
 * Views are bound once in onCreate and later read by the load callbacks; loads start in onResume,
 * so they always follow that binding. Result handlers check HangupFilters before touching the
 * page.
 */
public class VideoConsultationUserActivity extends BaseActivity {
    private static final String TAG = "VideoConsultationUserActivity";
    /**
     * A separate tag used only for the timestamped back-button and no-network logs, so those lines
     * can be filtered apart from TAG.
     */
    private static final String LOG_TAG_SLOW_BACK = "onBackSlow";

    /** Whether the page has loaded its data since it was created. */
    private boolean initialized;
    private View shoppingCartPopupPrompt;
    private View checkoutCartArea;
    private TextView titleText;
    private View titleDivider;
    private View divider;
    private View bottomBarShadow;
    private TextView checkoutCartIndicatorText;
    private View checkoutCart;
    private TextView balanceText;
    private View balanceArea;
    private TextView userRateText;
    private View ratingScoreArea;
    /**
     * Groups the balance, rating and cart areas with the shadow, so hideBottomViews can hide all
     * four with one call.
     */
    private ViewChain bottomViews;
    /**
     * True only when a user was signed in at the last onResume. It gates refreshUserPage and
     * decides whether setBalanceAreaVisible may bring the shadow back.
     */
    private boolean bottomBarEnabled;
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Sum of the user's credit and time-limited coins, e.g. 120 + 30 = 150, shown as plain digits
     * in balanceText.
     */
    private long creditBalance;
    /**
     * Set by updateBalanceView. When true, refreshBalance hides the balance area instead of
     * querying the server.
     */
    private boolean hideBalance;
    private UserInfo userInfo;
    /**
     * Starts true and is cleared by initCreditBalance, so balance and tab setup run on the first
     * successful load only; checkBaStatus sets it again to allow one more setup.
     */
    private boolean needsBalanceRefresh = true;
    /**
     * This same list instance is handed to CallTabsAdapter rather than a copy, so setupTabs clears
     * and refills it before creating the new adapter.
     */
    private final List<String> tabTitles = new ArrayList<>();

    /**
     * Null until the first setupTabs. The loaders check it to decide whether cancelling the busy
     * indicator should leave the page.
     */
    CallTabsAdapter pagerAdapter;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User info is re-read on every resume, so a sign-in or sign-out made elsewhere changes
        // the path taken here.
        userInfo = AccountManager.getUserInfo();
        bottomBarEnabled = userInfo != null;
        if (userInfo == null) {
            // check AgeVerification
            if (VideoConsultationUtility.isAgeVerified()) {
                showLegalAgeDialog(this);
            } else {
                hideBottomViews();
                loadBrandInfo();
            }
        } else {
            loadUserPage();
        }
    }

    /**
     * Does nothing when HangupFilters rejects the activity. The dialog cannot be cancelled, so
     * pressing OK is the only way out of it.
     */
    private static void showLegalAgeDialog(Activity activity) {
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        new AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setMessageRes(R.string.legal_age_prompt)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onLegalAgeDialogOk(activity, dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Dismisses the dialog before leaving, then returns to the launcher and finishes this
     * activity.
     */
    private static void onLegalAgeDialogOk(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityHelper.backToLauncher((Context) activity);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_user);
        initialized = false;

        ImageView btnBack = (ImageView) findViewById(R.id.btnChatMenuBack);
        titleText = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);
        userRateText = (TextView) findViewById(R.id.userRate);
        balanceText = (TextView) findViewById(R.id.balance);
        balanceArea = findViewById(R.id.balanceArea);
        // The click listeners are final fields set during instance construction, so they already
        // exist when onCreate runs.
        balanceArea.setOnClickListener(balanceClickListener);
        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);

        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicatorText = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        bottomViews = ViewChain.of(balanceArea, ratingScoreArea, checkoutCartArea, bottomBarShadow);
        shoppingCartPopupPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        btnBack.setOnClickListener(backClickListener);

        pager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The cart widget is built on checkoutCart before any load; updateCheckoutCart later only
        // toggles the visibility of its area.
        initShoppingCart();
        VideoConsultationUtility.updateDeviceInfo();
    }

    /**
     * Wires the cart widget. The count goes to the indicator text. A click logs a SHOP_CART event
     * and dismisses the popup prompt. A successful callback turns the returned address into a URL
     * and opens checkout; a failed one is only logged.
     */
    private void initShoppingCart() {
        new ShoppingCartWidget.Builder(this, checkoutCart)
                .setCountView(checkoutCartIndicatorText)
                .setClickListener(this::onShoppingCartPromptClick)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String address) {
                        handleCheckoutCart(address);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                    }

                    // Passes the address through HttpRequest.buildUrl, then starts checkout with
                    // the shopping-cart title string.
                    public void handleCheckoutCart(String address) {
                        HttpRequest httpRequest = new HttpRequest(address);
                        String addressUrl = httpRequest.buildUrl();
                        Log.d(TAG, "OnCheckoutCartCallback: " + addressUrl);
                        ShoppingCartWidget.startCheckoutActivity(VideoConsultationUserActivity.this, addressUrl, 1, 0L,
                                PfCommon.getContext().getString(R.string.ycs_shopping_cart_title));
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Sends the SHOP_CART event with the current tab, clears the prompt animation started in
     * updateCheckoutCart, then hides the prompt.
     */
    private void onShoppingCartPromptClick(View view) {
        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.SHOP_CART)
                .setTab(getCurrentTabName())
                .send();
        shoppingCartPopupPrompt.clearAnimation();
        shoppingCartPopupPrompt.setVisibility(View.GONE);
    }

    /**
     * Reaches the second tab through the TabLayout's first child, the tab strip, so at least two
     * tabs must exist. Both callers meet this: a tab at position 1 was just selected, or the
     * recents title, present only in the two-tab call-only layout, was found.
     */
    private void setRecentTabBadgeVisible(boolean visible) {
        ViewGroup tabView = ((ViewGroup) tabLayout.getChildAt(0));
        View tab = tabView.getChildAt(1);
        View badge = tab.findViewById(R.id.badge);
        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs a BALANCE event for the current tab, then shows the coin-balance dialog.
     */
    private void onBalanceClick(View view) {
        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.BALANCE)
                .setTab(getCurrentTabName())
                .send();
        VideoConsultationUtility.showCoinBalanceDialog(this);
    }

    /**
     * Logs a RATING event, then shows an information dialog whose OK button has no listener.
     */
    private void onRatingClick(View view) {
        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.RATING)
                .setTab(getCurrentTabName())
                .send();
        new AlertDialog.StyledBuilder(this)
                .setTitleRes(R.string.your_rating)
                .setMessageRes(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok, null)
                .show();
    }

    /**
     * Maps the selected position to an analytics tab name. Any other position, such as -1 when no
     * tab is selected, yields the empty string.
     */
    private String getCurrentTabName() {
        String tabName = "";
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                tabName = YMKOneToOneConsultationEvent.Tab.CALL.getName();
                break;
            case 1:
                tabName = YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getName();
                break;
        }
        return tabName;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Runs the base back handling first, then sends a BACK event tagged with the current tab. It
     * always reports the press as handled.
     */
    @Override
    public boolean handleBackPressed() {
        super.handleBackPressed();
        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.BACK)
                .setTab(getCurrentTabName())
                .send();
        return true;   
    }

    /**
     * Called when there is no user id or when the advisor check ends. Starts a new launcher
     * activity with a slide animation and finishes this one.
     */
    private void returnToLauncher() {
        Intent in = new Intent(getApplicationContext(), LauncherActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private final View.OnClickListener backClickListener = view -> onBackClick(view);

    private void onBackClick(View view) {
        // Logs a timestamp before delegating, so the back tap can be timed in the logs under
        // LOG_TAG_SLOW_BACK.
        Log.d(LOG_TAG_SLOW_BACK, "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private final View.OnClickListener balanceClickListener = view -> onBalanceClick(view);

    private final View.OnClickListener ratingClickListener = view -> onRatingClick(view);

    /**
     * Hides the balance, rating and cart areas and the shadow together. On the guest path
     * bottomBarEnabled is false, so refreshUserPage never shows them again.
     */
    private void hideBottomViews() {
        bottomViews.setVisibility(View.GONE);
    }

    private void setRatingAreaVisible(boolean visible) {
        ratingScoreArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setBalanceAreaVisible(boolean visible) {
        // Only ever turns the shadow on. It becomes visible when it was gone, the area is being
        // shown and the bottom bar is enabled; hiding the area leaves the shadow as it was.
        if (bottomBarShadow.getVisibility() == View.GONE && visible && bottomBarEnabled) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }
        balanceArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Guest path. It checks the network, shows the busy indicator, then requests brands with the
     * same locale and arguments as the signed-in path. The result is delivered on the main thread.
     */
    private void loadBrandInfo() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            DialogInterface.OnClickListener okListener = (dialog, which) -> onNoNetworkDialogOk(dialog, which);
            VideoConsultationUtility.showNetworkNotAvailable(this, okListener);
            return;
        }

        // A cancel listener is attached only before the first tab setup, and cancelling then backs
        // out of the page. A reload over existing tabs passes null instead.
        DialogInterface.OnCancelListener onCancelListener = pagerAdapter != null ? null : dialog -> onBrandDialogCancelled(dialog);
        showBusyIndicator( onCancelListener );

        DoNetworkManager.getLogger().logDebug(TAG, "open BusyIndicator");
        // A fresh UserPageData that only applyBrandResult fills on this path.
        UserPageData data = new UserPageData();
        DoNetworkBrand.listBrands(AccountManager.getLocale(), 0L, 2)
                .toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe((DoNetworkBrand.ListBrandResult result) -> applyBrandResult(data, result),
                        (Throwable error) -> onBrandLoadFailed(error));
    }

    private void onNoNetworkDialogOk(DialogInterface dialog, int which) {
        Log.d(LOG_TAG_SLOW_BACK, "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onBrandDialogCancelled(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Fills the page data from the brand list and always marks it as not call-only, so the guest
     * page gets the single titled tab. The single-brand flag is true for zero or one brand; three
     * brands, for example, give false. The busy indicator is hidden in finally even if building
     * the page throws.
     */
    private void applyBrandResult(UserPageData data, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception  {
        try {
            data.setBrandResult(listBrandResult.getDefBrand());
            data.setOnlineCount(listBrandResult.getFreeBACount());
            if (CollectionUtils.isEmpty(listBrandResult.getBrands()) || listBrandResult.getBrands().size() == 1) {
                data.setSingleBrand(true);
            } else {
                data.setSingleBrand(false);
            }

            data.setCallOnly(false);

            // Builds the page only when HangupFilters passes for this activity, as the other
            // result handlers do.
            if (HangupFilters.forActivity(this).pass()) {
                applyUserPage(data);
            }
        } finally {
            DoNetworkManager.getLogger().logDebug(TAG, "close BusyIndicator");
            hideBusyIndicator();
        }
    }

    private void showLoadErrorDialog() {
        DialogInterface.OnClickListener okListener = (dialog, which) -> onLoadErrorDialogOk(dialog, which);
        VideoConsultationUtility.showErrorDialog(this, okListener);
    }

    /**
     * Posts both the error dialog and the hiding of the indicator through Globals.runOnUiThread.
     * The dialog's OK button leaves the page.
     */
    private void onBrandLoadFailed(Throwable error) throws Exception  {
        try {
            Globals.runOnUiThread(() -> showLoadErrorDialog());
        } finally {
            DoNetworkManager.getLogger().logDebug(TAG, "close BusyIndicator");
            Globals.runOnUiThread(() -> hideBusyIndicator());
        }
    }

    private void onLoadErrorDialogOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    public void hideBusyIndicator() {
        super.hideBusyIndicator();
    }

    /**
     * Signed-in path. Four PromisedTask steps fetch stats, then brands, then advisor history, each
     * writing into one shared UserPageData, and a final callback builds the page. A step that
     * catches an error calls fail and returns null, and the next step checks for that null and
     * fails too instead of reading a missing result.
     */
    private void loadUserPage() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            DialogInterface.OnClickListener okListener = (dialog, which) -> onLoadNoNetworkDialogOk(dialog, which);
            VideoConsultationUtility.showNetworkNotAvailable(this, okListener);
            return;
        }

        DialogInterface.OnCancelListener onCancelListener = pagerAdapter != null ? null : dialog -> onInitUiCancelled(dialog);
        showBusyIndicator( onCancelListener );
        DoNetworkManager.getLogger().logDebug(TAG, "open BusyIndicator");

        UserPageData data = new UserPageData();
        // userInfo is non-null here, because onResume calls this only when AccountManager returned
        // a user.
        DoNetworkUser.getStats(userInfo.id)
                .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                    @Override
                    protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                        // A null stats result is stored as null stats, and updateRatingScore then
                        // hides the rating area.
                        data.setStats(result != null ? result.getResult() : null);
                        try {
                            // get() waits for the brand list inside this step, turning the nested
                            // request into a plain value for the next step.
                            return DoNetworkBrand.listBrands(AccountManager.getLocale(), 0L, 2).get();
                        } catch (Throwable error) {
                            fail(new PromisedTask.TaskError(error));
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG, "something wrong when listBrands: " + error);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(DoNetworkBrand.ListBrandResult listBrandResult) {
                        // A null here means the previous step already failed, so this step fails
                        // as well.
                        if (listBrandResult == null) {
                            fail(new PromisedTask.TaskError().setErrorMessage("listBrandResult is null"));
                            return null;
                        }

                        // Same single-brand rule as applyBrandResult: an empty list or exactly one
                        // brand gives true.
                        data.setBrandResult(listBrandResult.getDefBrand());
                        data.setOnlineCount(listBrandResult.getFreeBACount());
                        if (CollectionUtils.isEmpty(listBrandResult.getBrands()) || listBrandResult.getBrands().size() == 1) {
                            data.setSingleBrand(true);
                        } else {
                            data.setSingleBrand(false);
                        }

                        try {
                            // Requests the user's advisors with arguments 1, null and false. This
                            // result alone decides call-only mode in the next step.
                            return DoNetworkUser.listBAs(userInfo.id, 1, null, false).get();
                        } catch (Throwable error) {
                            fail(new PromisedTask.TaskError(error));
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG, "something wrong when listCalledBA: " + error);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, UserPageData>() {
                    @Override
                    protected UserPageData run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult) {
                        if (listCalledBAResult == null) {
                            fail(new PromisedTask.TaskError().setErrorMessage("listCalledBAResult is null"));
                            return null;
                        }

                        // Any advisor in the list switches to the two-tab layout of call history
                        // and recent calls. An empty list keeps the single titled tab.
                        data.setCallOnly(!CollectionUtils.isEmpty(listCalledBAResult.getResult()));
                        return data;
                    }
                })
                .then(new PromisedTask.ResultCallback<UserPageData>() {
                    @Override
                    protected void onDone(UserPageData pageData) {
                        // The busy indicator is hidden in finally, even when building the page
                        // throws.
                        try {
                            if (HangupFilters.forActivity(VideoConsultationUserActivity.this).pass()){
                                applyUserPage(pageData);
                            }
                        } finally {
                            DoNetworkManager.getLogger().logDebug(TAG, "close BusyIndicator");
                            hideBusyIndicator();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError taskError) {
                        // The error dialog is shown only if HangupFilters passes, but the
                        // indicator is always hidden, posted to the UI thread.
                        try {
                            if (HangupFilters.forActivity(VideoConsultationUserActivity.this).pass()) {
                                onInitUiError(taskError);
                            }
                        } finally {
                            DoNetworkManager.getLogger().logDebug(TAG, "close BusyIndicator");
                            Globals.runOnUiThread(() -> hideBusy());
                        }
                    }

                    private void hideBusy() {
                        VideoConsultationUserActivity.this.hideBusyIndicator();
                    }
                });
    }

    private void onLoadNoNetworkDialogOk(DialogInterface dialog, int which) {
        Log.d(LOG_TAG_SLOW_BACK, "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onInitUiCancelled(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Logs the task error and posts the error dialog to the UI thread. The dialog's OK button
     * leaves the page.
     */
    private void onInitUiError(PromisedTask.TaskError taskError) {
        DoNetworkManager.getLogger().logError(TAG, "[onError] initUI listBrands (get default brand): "+taskError);
        Globals.runOnUiThread(() -> showInitErrorDialog());
    }

    private void showInitErrorDialog() {
        DialogInterface.OnClickListener okListener = (dialog, which) -> onInitErrorDialogOk(dialog, which);
        VideoConsultationUtility.showErrorDialog(this, okListener);
    }

    private void onInitErrorDialogOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * A missing default brand shows an error dialog that leaves the page. This check must come
     * first because initCreditBalance reads the brand's fee. Otherwise it sets up the balance and
     * tabs, fills the bottom bar only for a signed-in user, and sends the event for the tab now
     * selected.
     */
    private void applyUserPage(UserPageData data) {
        if (data.getBrandResult() == null) {
            DialogInterface.OnClickListener okListener = (dialog, which) -> onDataErrorDialogOk(dialog, which);
            VideoConsultationUtility.showErrorDialog(this, okListener);
            return;
        }

        initCreditBalance(data);
        if (bottomBarEnabled) {
            refreshUserPage(data);
        }

        sendTabShownEvent(data);
    }

    private void onDataErrorDialogOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * A per-load holder, filled step by step by the loaders and read by applyUserPage. stats has
     * no getter and is read directly by refreshUserPage.
     */
    private static class UserPageData {
        private DoNetworkBrand.BrandResult brandResult;
        private boolean callOnly;
        private int onlineCount;
        private DoNetworkUser.Stats stats;
        private boolean singleBrand;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean isCallOnly() {
            return callOnly;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setCallOnly(boolean callOnly) {
            this.callOnly = callOnly;
        }

        int getOnlineCount() {
            return onlineCount;
        }

        void setOnlineCount(int onlineCount) {
            this.onlineCount = onlineCount;
        }

        boolean isSingleBrand() {
            return singleBrand;
        }

        void setSingleBrand(boolean singleBrand) {
            this.singleBrand = singleBrand;
        }
    }

    /**
     * In call-only mode the title is hidden and two tabs appear, history and recents. Otherwise
     * there is one tab, and the visible title shows the same one-on-one text. A new adapter
     * replaces the old one on every call, and the tab layout is rebuilt after it.
     */
    private void setupTabs(UserPageData data) {
        tabTitles.clear();
        if (data.isCallOnly()) {
            titleText.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);

            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));

            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // isSingleBrand becomes the adapter's historyOnly flag, which chooses the brand-wall
        // fragment for the first tab.
        pagerAdapter = new CallTabsAdapter(getSupportFragmentManager(), tabTitles, data.isSingleBrand());
        pager.setAdapter(pagerAdapter);
        setupTabLayout(data);
    }

    private void setupTabLayout(UserPageData data) {
        // Removes earlier tab-selected listeners so repeated setups do not stack them.
        tabLayout.clearOnTabSelectedListeners();
        // setupWithViewPager recreates the tabs from the adapter's page titles, so the custom
        // views are set afterwards in the loop below.
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextSelected(false, tab.getPosition());
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Always fetches the first page's fragment, whichever tab was picked; it is used
                // only when switching to tab 0. The fragment may not be instantiated yet, hence
                // the null check.
                final BaseConsultationFragment currentFragment = (BaseConsultationFragment) pagerAdapter.getCachedFragment(0);
                switch (tab.getPosition()) {
                    case 0:
                        // Picks NO_ONLINE_SHOW when the online count is 0 or less, otherwise SHOW,
                        // the same rule as sendTabShownEvent.
                        YMKOneToOneConsultationEvent.Operation operation = (data.getOnlineCount() > 0) ?
                                YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW;
                        new YMKOneToOneConsultationEvent.ConsultationBuilder(operation).send();
                        if (currentFragment != null) {
                            currentFragment.onRelease();
                        }
                        break;
                    case 1:
                        new YMKOneToOneConsultationEvent.ConsultationBuilder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                        // Opening the recents tab clears this user's stored badge flag as well as
                        // the badge view, so later layout changes keep the badge hidden.
                        PreferenceHelper.setRecentCallBadge(userInfo.id, false);
                        setRecentTabBadgeVisible(false);
                        break;
                }
                setTabTextSelected(true, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each layout change re-applies the recents badge from the stored preference.
        tabLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onTabLayoutChanged(  view,   left,   top,   right,   bottom,   oldLeft,   oldTop,   oldRight,   oldBottom));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                // Replaces each tab's default view with the inflated title layout, then colours
                // its text by whether the tab is selected.
                View tabView = pagerAdapter.createTabView(this, i);
                tabAt.setCustomView(tabView);
                setTabTextSelected(tabAt.isSelected(), tabAt.getPosition());
            }
        }
    }

    private void onTabLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only the call-only layout has a recents tab. This title check keeps the single-tab
        // layout from looking up a second tab that does not exist.
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setRecentTabBadgeVisible(PreferenceHelper.hasRecentCallBadge(userInfo.id));
        }
    }

    /**
     * Sends one event for the tab shown after setup. Nothing is sent when no tab is selected.
     */
    private void sendTabShownEvent(UserPageData data) {
        YMKOneToOneConsultationEvent.Operation operation = null;
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                operation = (data.getOnlineCount() > 0) ?
                        YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW;
                break;
            case 1:
                operation = YMKOneToOneConsultationEvent.Operation.RECENT_SHOW;
                break;
        }
        if (operation != null) {
            new YMKOneToOneConsultationEvent.ConsultationBuilder(operation).send();
        }
    }

    /**
     * tabTitle is looked up in the tab's view, and the null check skips a tab where it is absent,
     * such as a tab selected before its custom view from createTabView is set.
     */
    private void setTabTextSelected(boolean selected, int index) {
        ViewGroup tabView = ((ViewGroup) tabLayout.getChildAt(0));
        View tab = tabView.getChildAt(index);
        TextView textView = (TextView) tab.findViewById(R.id.tabTitle);
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(this, selected ? R.color.main_style_color_ex : R.color.call_panel_text_color_black));
        }
    }

    /**
     * Runs only while needsBalanceRefresh is set, and clears the flag first so later loads skip
     * balance and tab setup. Null user info or null credit gives 0. A brand fee of 0 forces the
     * balance to be hidden.
     */
    private void initCreditBalance(UserPageData data) {
        if (!needsBalanceRefresh) {
            return;
        }
        needsBalanceRefresh = false;
        creditBalance = (userInfo == null || userInfo.credit == null ? 0 :
                Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin));
        updateBalanceView(data.getBrandResult().getFee() == 0);
        setupTabs(data);
    }

    private void updateBalanceView(boolean forceHide) {
        // Test free mode also hides the balance. For a signed-in user the enter-consultation gift
        // check runs, unless the intent carries NO_SHOW_POU set to true.
        hideBalance = (forceHide || TestConfigHelper.getInstance().isVideoConsultationFreeMode());
        balanceText.setText(String.valueOf(creditBalance));
        balanceArea.setVisibility(hideBalance ? View.GONE : View.VISIBLE);
        Long userId = AccountManager.getUserId();
        if (userId != null && !getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
            checkEnterConsultationGift(userId);
        }
    }

    /**
     * The first step takes the first gift group whose type and on values match
     * POU_ENTER_CONSULTATION and waits for that group's details for this user; with no match it
     * returns null. The callback then compares each detail's onViewed with the stored count of
     * page entries and shows at most one PouDialog.
     */
    private void checkEnterConsultationGift(Long userId) {
        DoNetworkUser.listGiftGroups()
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run (DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                        // A null list is logged and passed on as null, which the callback handles
                        // as a null result.
                        if(result == null || result.getResult() == null){
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG,"listGiftGroup result is null");
                            return null;
                        }

                        List<DoNetworkUser.GiftGroup> groups = result.getResult();
                        for (DoNetworkUser.GiftGroup group : groups) {
                            if (group.getAvailableTypeAndInfo() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(group.getAvailableTypeAndInfo().getType()) &&
                                    DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOn().equals(group.getAvailableTypeAndInfo().getOn())) {
                                try {
                                    VideoConsultationUtility.Logger2.logDebug(TAG, "listGiftGroup result"
                                            +" - type: "+group.getAvailableTypeAndInfo().getType()+" on: "+group.getAvailableTypeAndInfo().getOn());
                                    return DoNetworkUser.getGiftDetails(group.getGroupId(), userId).get();
                                } catch (Throwable error) {
                                    // A failed detail request marks the task failed, and the loop
                                    // then moves on to later groups.
                                    fail(new PromisedTask.TaskError(error));
                                    VideoConsultationUtility.Logger2.logErrorMessage(TAG, "something wrong when listGiftGroup: " + error);
                                }
                            }
                        }
                        return null;
                    }
                })
                .then(new PromisedTask.ResultCallback<DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                    @Override
                    protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> getGiftResult) {
                        VideoConsultationUtility.Logger2.logDebug(TAG, "Times of entering VC user page: "+PreferenceHelper.getVcEnterCount(userId));
                        if (!HangupFilters.forActivity(VideoConsultationUserActivity.this).pass()) {
                            VideoConsultationUtility.Logger2.logDebug(TAG, "Already leave VideoConsultationUserActivity when GiftDetail result get");
                            return;
                        }

                        if(getGiftResult == null || getGiftResult.getResult() == null){
                            VideoConsultationUtility.Logger2.logErrorMessage(TAG,"getGiftDetail result is null");
                            // Every path through onDone that gets past the pass() check increments
                            // the enter count exactly once. Here it is the null result, below no
                            // gift matched, and in onGiftDialogDismissed the dialog was dismissed. An onError, or a
                            // pass() returning false, leaves the count unchanged.
                            PreferenceHelper.increaseVcEnterCount(userId);
                            return;
                        }

                        for (DoNetworkUser.GiftDetail detail : getGiftResult.getResult()) {
                            // Shows the first unclaimed gift whose onViewed equals the stored
                            // enter count; for example, a count of 2 matches a gift with onViewed
                            // 2. The count is not increased until the dialog is dismissed.
                            if (detail.getGiftInfo() != null && PreferenceHelper.getVcEnterCount(userId) == detail.getGiftInfo().getOnViewed() && !detail.getClaimed()) {
                                VideoConsultationUtility.Logger2.logDebug(TAG, "Call POUDialog");
                                new PouDialog.Builder(VideoConsultationUserActivity.this, detail).setOnDismiss(()-> onGiftDialogDismissed(userId))
                                        .setShowAlert(true)
                                        .show();
                                return;
                            }
                        }
                        VideoConsultationUtility.Logger2.logDebug(TAG, "Didn't fit conditions of calling POUDialog");
                        PreferenceHelper.increaseVcEnterCount(userId);
                    }

                    // Besides counting this entry, it re-queries the balance and refreshes the
                    // first page's fragment if that fragment has been created.
                    private void onGiftDialogDismissed(Long userId){
                        PreferenceHelper.increaseVcEnterCount(userId);
                        refreshBalance();
                        BaseConsultationFragment currentFragment = (BaseConsultationFragment) pagerAdapter.getCachedFragment(0);
                        if(currentFragment != null){
                            currentFragment.onRefresh();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError taskError) {
                        // Errors are only logged, and no dialog is shown.
                        VideoConsultationUtility.Logger2.logErrorMessage(TAG,"listGiftGroup fail, task error: "+taskError);
                    }
                });
    }

    /**
     * Hides the balance area for a signed-out user or when hideBalance is set. Otherwise it shows
     * the area at once and updates the number when the user query returns. A null result keeps the
     * old number; a non-null result also refreshes the stored account info under the same token.
     */
    public void refreshBalance() {
        Long userId = AccountManager.getUserId();
        if (userId == null || hideBalance) {
            setBalanceAreaVisible(false);
            return;
        }

        setBalanceAreaVisible(true);
        final String token = AccountManager.getAccountToken();
        NetworkUser.queryUserInfo(userId, userId, token).then(new PromisedTask.ResultCallback<UserInfo>() {
            @Override
            protected void onDone(UserInfo result) {
                if (result != null) {
                    userInfo = result;
                    AccountManager.updateAccountInfo(token, userInfo, false);
                    // Same sum as in initCreditBalance, with 0 when credit is null.
                    creditBalance =
                            (userInfo.credit != null) ? Defaults.orZero(userInfo.credit.credit) + Defaults.orZero(userInfo.credit.timeLimitCoin) : 0;
                    balanceText.setText(String.valueOf(creditBalance));
                }
            }
        });
    }

    /**
     * Needs at least three ratings. The shown value is rate divided by rate count; for example, 13
     * over 3 gives 4.333..., shown as 4.3 because the default-locale format keeps at most one
     * fraction digit.
     */
    private void updateRatingScore(DoNetworkUser.Stats stats) {
        if (stats == null || stats.getRateCount() < 3) {
            setRatingAreaVisible(false);
        } else {
            setRatingAreaVisible(true);
            float rating = (float) stats.getRate() / stats.getRateCount();
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(1);
            userRateText.setText(String.valueOf(formatter.format(rating)));
        }
    }

    /**
     * The cart area and shadow appear only in call-only mode. The popup prompt animates once per
     * intent: the INTENT_KEY_CHECK_OUT_CART extra is removed after use, so later loads do not
     * replay it.
     */
    private void updateCheckoutCart(UserPageData data) {
        if (data == null || !data.isCallOnly()) {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
            return;
        }

        checkoutCartArea.setVisibility(View.VISIBLE);
        bottomBarShadow.setVisibility(View.VISIBLE);
        if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
            getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
            shoppingCartPopupPrompt.setVisibility(View.VISIBLE);
            Animation popupPromptAnimation = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.shopping_cart_prompt);
            shoppingCartPopupPrompt.startAnimation(popupPromptAnimation);
        }
    }

    /**
     * Fills the bottom bar. It runs only for a signed-in user, after initCreditBalance on the same
     * data.
     */
    private void refreshUserPage(UserPageData data) {
        updateCheckoutCart(data);
        refreshBalance();
        updateRatingScore(data.stats);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 48144 paired with result code 48256 triggers the advisor-status check;
        // every other result is ignored.
        switch (requestCode) {
            case 48144:
                if (resultCode == 48256) {
                    checkBaStatus();
                }
                return;
            default:
                return;
        }
    }

    /**
     * A missing user id returns to the launcher at once. Otherwise it reloads user info, re-arms
     * balance and tab setup for the next load, and asks whether the user is an advisor. A non-null
     * answer returns to the launcher, an error does so after its dialog, and a null answer stays
     * on this page.
     */
    private void checkBaStatus() {
        Long userId = AccountManager.getUserId();
        if (userId == null) {
            returnToLauncher();
            return;
        }
        userInfo = AccountManager.getUserInfo();

        needsBalanceRefresh = true;

        DoNetworkBA.queryIsBA(userId).then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>(){
            @Override
            protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                if(result == null || result.getResult() == null){
                    return;
                }
                returnToLauncher();
            }
            @Override
            protected void onError(PromisedTask.TaskError taskError) {
                DoNetworkManager.getLogger().logError(TAG, "[onError]isBA:" + taskError);
                VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (dialog, which) -> onBaErrorOk(dialog, which));
            }

            private void onBaErrorOk(DialogInterface dialog, int which) {
                returnToLauncher();
            }
        });

    }
    // Fragment Pager Adapter
    public static class CallTabsAdapter extends FragmentPagerAdapter {
        /**
         * This is the activity's tabTitles list itself. Its size is the page count, so the adapter
         * has one or two pages.
         */
        private final List<String> titles;
        /**
         * Chooses the fragment for the first page; it is set from the single-brand flag.
         */
        private final boolean historyOnly;
        /**
         * Holds the fragment actually attached at each position; it is filled in instantiateItem.
         */
        private final SparseArray<Fragment> fragmentCache = new SparseArray<>();

        CallTabsAdapter(FragmentManager fm, List<String> titles, boolean historyOnly) {
            super(fm);
            this.titles = titles;
            this.historyOnly = historyOnly;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    if (historyOnly) {
                        return new CallingBrandWallFragment();
                    }

                    Bundle oneOnOne = new Bundle();
                    oneOnOne.putBoolean("ONLY_DEFAULT_BRAND", false);
                    CallingBrandWallFragment2 fragment2 = new CallingBrandWallFragment2();
                    fragment2.setArguments(oneOnOne);
                    return fragment2;
                case 1:
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getName());
            }
            return null;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment already held by the FragmentManager
            // without calling getItem, so the cache is filled here to record the instance really
            // shown.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null until that position has been instantiated.
         */
        Fragment getCachedFragment(final int position) {
            return fragmentCache.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        View createTabView(Activity activity, int position) {
            // Inflated with no parent; the tab sets it as its custom view, and its text comes from
            // the same titles list.
            View view = LayoutInflater.from(activity).inflate(R.layout.vc_user_tab_title_layout, null);
            TextView title = (TextView) view.findViewById(R.id.tabTitle);
            title.setText(titles.get(position));
            return view;
        }
    }

}
