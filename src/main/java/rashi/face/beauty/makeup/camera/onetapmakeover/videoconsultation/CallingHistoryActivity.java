/*
 * Shows a video-consultation call history inside a hosted fragment. It also shows a shopping-cart
 * entry when beauty-advisor info arrives, and a registration panel for guest calls. The launching
 * intent's extras are copied into the fragment's arguments. Guest call id, token and saved looks
 * are kept in fields so that a later sign-in can bind them to the account. When a login activity
 * returns the agreed request and result codes, processUserIntent checks the user's age against the
 * server minimum. It then either binds the guest history and refreshes the fragment or sends the
 * user back to the launcher.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.PfCommon;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewAnimationUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history.CallingHistoryFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class CallingHistoryActivity extends BaseFragmentActivity {

    /**
     * Created in showHistoryFragment; while it is null, back presses fall through to the base
     * class and refreshes do nothing.
     */
    private CallingHistoryFragment historyFragment;
    /**
     * Only set when the intent carries guest call data, so it stays null for signed-in history
     * views.
     */
    private LoginPanel registerPanelPresenter;
    // Guest User Info
    private String guestCallId = "";
    /**
     * Guest credentials from the intent, passed to the server bind call after the user signs in;
     * both stay empty unless all three guest extras are present.
     */
    private String guestAccessToken = "";
    /**
     * Look ids the guest saved during the call; they are stored locally against baId once the
     * history is bound.
     */
    private final List<String> guestSavedLooks = new ArrayList<>();
    // Shopping Cart
    private TextView checkoutCartIndicator;
    private View checkoutCartView;
    private View shoppingCartPrompt;
    private ShoppingCartWidget shoppingCartWidget;
    /**
     * Advisor id parsed from the BAInfo extra. It stays -1 when that extra is missing or cannot be
     * parsed, and then no saved looks are copied after binding.
     */
    private long baId = -1;

    /**
     * Fills the three description texts of the registration panel as HTML and slides the panel in
     * one second later so it appears after the screen has settled.
     */
    private void setupRegisterPanel() {
        final View vLoginPanel = findViewById(R.id.register_bc_panel);
        TextView descSaveProduct = (TextView) vLoginPanel.findViewById(R.id.textview_register_desc_save_product);
        descSaveProduct.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.call_history_register_desc_save_product))));

        TextView descCallback = (TextView) vLoginPanel.findViewById(R.id.textview_register_desc_callback);
        descCallback.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.call_history_register_desc_callback))));

        TextView descRestore = (TextView) vLoginPanel.findViewById(R.id.textview_register_desc_restore);
        descRestore.setText(Html.fromHtml(String.format(DisplayUtils.getString(R.string.call_history_register_desc_restore))));

        // The presenter owns the panel view; refreshAfterBind later uses it to hide the panel.
        registerPanelPresenter = new LoginPanel(this, vLoginPanel);
        final int delay = 1000;
        PfCommon.postToMainThreadDelayed(() -> animateView(vLoginPanel), delay);
    }

    private static void animateView(View target) {
        ViewAnimationUtils.showWithSlide(target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);

        findViewById(R.id.history_back_button).setOnClickListener(this::onBackButtonClicked);
        showHistoryFragment();

        // The guest flow needs all three of history, call id and access token; if any is empty,
        // the register panel is never set up.
        if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory"))
                && !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId"))
                && !TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            // Records the sign-up source in a static field, so a registration started from this
            // panel is attributed to the after-call screen.
            RegisterEvent.sources = "1to1_aftercall";
            guestCallId = getIntent().getExtras().getString("GuestCallId");
            guestAccessToken = getIntent().getExtras().getString("GuestAccessToken");
            ArrayList<String> idList = getIntent().getExtras().getStringArrayList("GuestSavedLook");
            // Existing saved looks are replaced only when the intent list is non-empty; a null or
            // empty list leaves the field as is.
            if (!CollectionUtils.isEmpty(idList)) {
                guestSavedLooks.clear();
                guestSavedLooks.addAll(idList);
            }
            setupRegisterPanel();
        }
    }

    private void onBackButtonClicked(View v) {
        handleBackPress();
    }

    /**
     * The new intent is not read; only a visible history fragment is told to reload.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshHistoryFragment();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("CALLING_HISTORY_ACTIVITY");
        super.onPause();
    }

    /**
     * Without extras there is nothing to show, so the screen backs out. historyFragment is still
     * null at that point, so the back press goes to the base class.
     */
    private void showHistoryFragment() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            handleBackPress();
            return;
        }
        historyFragment = new CallingHistoryFragment();
        // commit() schedules the transaction instead of running it at once, which is why the
        // arguments can still be attached at the end of this method.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, historyFragment).commit();

        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BAInfo"))) {
            bundle.putString("BAInfo", getIntent().getExtras().getString("BAInfo"));

            baId = -1;
            // The extra is URL-encoded JSON. It is decoded, parsed into BAInfo, and its id is
            // read; any failure is logged and leaves baId at -1.
            try {
                String BAInfo = URLDecoder.decode(getIntent().getExtras().getString("BAInfo"), "UTF-8");
                final Gson gson = new Gson();
                DoNetworkUser.BAInfo baInfo =  gson.fromJson(BAInfo, new TypeToken<DoNetworkUser.BAInfo>() {
                }.getType());
                baId = baInfo.getId();
            } catch(Throwable tr) {
                Log.e("CallingHistoryActivity", "" + tr);
            }
            // The cart is set up even when parsing failed, in which case it receives -1 as its
            // live id.
            setupCheckoutCart(baId);
        }


        if (!TextUtils.isEmpty(getIntent().getExtras().getString("CustomerInfo"))) {
            bundle.putString("CustomerInfo", getIntent().getExtras().getString("CustomerInfo"));
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BackActivity"))) {
            bundle.putString("BackActivity", getIntent().getExtras().getString("BackActivity"));
        }

        // Guest
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory"))) {
            bundle.putString("GuestCallHistory", getIntent().getExtras().getString("GuestCallHistory"));
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId"))) {
            bundle.putString("GuestCallId", getIntent().getExtras().getString("GuestCallId"));
        }

        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            bundle.putString("GuestAccessToken", getIntent().getExtras().getString("GuestAccessToken"));
        }

        // Each extra is copied only when non-empty, so the fragment sees a key only if it carries
        // a value.
        if (!CollectionUtils.isEmpty(getIntent().getExtras().getStringArrayList("GuestSavedLook"))) {
            bundle.putStringArrayList("GuestSavedLook", getIntent().getExtras().getStringArrayList("GuestSavedLook"));
        }
        historyFragment.setArguments(bundle);
    }

    /**
     * Makes the cart icon and counter visible and builds the widget that handles cart clicks and
     * checkout. It also plays the one-time cart prompt animation when the intent asks for it.
     */
    private void setupCheckoutCart(long liveId) {
        checkoutCartView = findViewById(R.id.checkoutCart);
        checkoutCartIndicator = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        checkoutCartView.setVisibility(View.VISIBLE);
        checkoutCartIndicator.setVisibility(View.VISIBLE);

        shoppingCartWidget = new ShoppingCartWidget.Builder(this, checkoutCartView)
                .setCountView(checkoutCartIndicator)
                .setClickListener(this::hideCheckoutPrompt)
                .setCallback(new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        String originalUrl = (String) result;
                        String url = new HttpRequest(originalUrl).buildUrl();
                        Log.d("CallingHistoryActivity", "OnCheckoutCartCallback: " + url);
                        if (historyFragment != null) {
                            historyFragment.openCart();
                        }
                        ShoppingCartWidget.startCheckoutActivity(CallingHistoryActivity.this, url, 1, (long) 0, PfCommon.getContext().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CallingHistoryActivity", "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_RECENT_CALL)
                .build();
        shoppingCartWidget.setLiveId(liveId);


        shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        // Removing the extra makes the prompt a one-time flag for this intent.
        if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
            getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
            shoppingCartPrompt.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.shopping_cart_prompt);
            shoppingCartPrompt.startAnimation(anim);
        }
    }


    /**
     * The animation is cleared before hiding; otherwise a running animation could keep drawing the
     * prompt.
     */
    private void hideCheckoutPrompt(View view) {
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    /**
     * Back is handed to the fragment whenever one exists, so the fragment decides whether to pop
     * its own state or leave.
     */
    @Override
    public void handleBackPress() {
        if (historyFragment != null) {
            historyFragment.navigateBack();
        } else {
            super.handleBackPress();
        }
    }

    private void refreshHistoryFragment() {
        if (historyFragment != null && historyFragment.isVisible()) {
            historyFragment.reloadHistory(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 48144 with result code 48256 is acted on; every other result is
        // ignored.
        switch (requestCode) {
            case 48144:
                switch (resultCode) {
                    case 48256: {
                        processUserIntent(data, this);
                        break;
                    }
                }
                break;
        }
    }
    /**
     * Clears the task and starts the launcher fresh, then finishes this screen with a fade.
     */
    private void openLauncher() {
        Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    /**
     * A result without the isUser flag returns to the launcher. Otherwise the server configuration
     * is fetched first, because the age check needs its minimum age.
     */
    private void processUserIntent(Intent data, final Activity activity) {
        final boolean isUser = data.getBooleanExtra("isUser", false);
        if (isUser) {
            DoNetworkManager.getInstanceTask().then(new PromisedTask.ResultCallback<DoNetworkManager>() {
                @Override
                protected void onDone(DoNetworkManager doNetworkManager) {
                    // Missing configuration cannot be checked, so the user is sent to the launcher
                    // instead of binding.
                    if(doNetworkManager == null || doNetworkManager.response == null || doNetworkManager.response.misc == null) {
                        openLauncher();
                        return;
                    }

                    // For example, with minAge 18 and a user aged 16, the formatted prompt is
                    // shown, and dismissing it opens the launcher; with age 18 or more the history
                    // is bound.
                    if (doNetworkManager.response.misc.minAge > AccountManager.getUserAge(new Date())) {
                        VideoConsultationUtility.showMessage(activity, String.format(getString(R.string.min_age_prompt), doNetworkManager.response.misc.minAge), this::onPromptDismissed);
                    } else {
                        // Binds the guest call to the signed-in account on an I/O thread, then
                        // stores the saved looks locally. Errors only reach the log consumer,
                        // leaving the register panel shown.
                        addDisposable(DoNetworkCall.bindHistory(AccountManager.getAccountToken(), guestAccessToken, guestCallId).toSingle()
                                .subscribeOn(Schedulers.io())
                                .flatMapCompletable(ok -> {
                                    // Looks need an advisor id to be stored under, so with baId -1
                                    // the binding still succeeds but no looks are copied.
                                    if (baId != -1) {
                                        for(String lookId : guestSavedLooks) {
                                            OneOnOnePreferenceHelper.SavedLookPreferences.addSavedLook(baId, lookId);
                                            Log.d("CallingHistoryActivity", "bind savedLook: " + lookId);
                                        }
                                    }
                                    return Completable.complete();
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::refreshAfterBind, LogErrorConsumer.INSTANCE));
                    }
                }

                private void onPromptDismissed(DialogInterface dialogl, int which) {
                    openLauncher();
                }

                // Runs after a successful bind: it hides the register panel and reloads the
                // history so the newly bound calls appear.
                private void refreshAfterBind() throws Exception {
                    if (registerPanelPresenter != null) {
                        registerPanelPresenter.setPanelVisible(false);
                    }
                    Log.d("CallingHistoryActivity", "refreshCallingHistoryFragment");
                    refreshHistoryFragment();
                }
            });
        } else {
            openLauncher();
        }
    }
}
