/*
 * Drives the home screen that a BA account sees. It shows whether the account is online for video
 * consultations, lets the user switch that state with the server, and polls for waiting clients so
 * it can open a meeting. updateOnlineStatusUI is the main refresh path and runs from onResume.
 * goOnline and goOffline report a state change using the same busy-dialog pattern, and their
 * callback objects redraw the views through updateOnlineViews. An intent carrying the end-consult
 * extra takes over the screen after a call, and pendingIntent marks that takeover so onResume
 * skips its refresh. Call polling runs on its own handler thread, is paused in onPause, is resumed
 * from onResume and after a successful go-online, and is torn down in onDestroy.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.OneOnOnePreviewUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;
import utility.WindowUtil;

public class BAChatMenuActivity extends BaseFragmentActivity {
    /**
     * Static, so it is shared by every instance of this activity and outlives any single one. It
     * holds the call id passed in with the last end-consult intent, and pickClient skips any
     * waiting client whose call id equals it.
     */
    private static String lastCallId;
    /**
     * This pattern has no required integer digit and at most one fraction digit, and it formats
     * the average rating. For example, 14 points over 3 ratings gives 4.666…, shown as 4.7, while
     * 3 over 6 gives 0.5, shown as .5.
     */
    private static final DecimalFormat ratingFormat = new DecimalFormat(".#");
    /**
     * Created with the activity, so its worker thread is already running before onCreate;
     * onDestroy ends that thread.
     */
    private final CallPollingTask callPollingTask = new CallPollingTask();
    /**
     * Starts true and is set false by the 702 go-online error or by the service-hour check in
     * updateOnlineStatusUI. While it is false, updateOnlineViews draws the offline state with the
     * disabled switch background.
     */
    private boolean inServiceHours = true;
    /**
     * Holds only the busy session opened by updateOnlineStatusUI. While it is held, further calls
     * to that method return at once, so repeated resumes or retries do not stack requests and
     * dialogs.
     */
    private final BusySession.SessionHolder busySession = new BusySession.SessionHolder();
    /**
     * Loaded in onCreate and reloaded lazily by the methods that find it null; if it is still null
     * there, they go through checkLoginThenRun.
     */
    private UserInfo user;
    private TextView statusText;
    private TextView onlineStatusText;
    private TextView hostNameText;
    private TextView switchOnlineButton;
    private TextView backOnlineText;
    private TextView customerListButton;
    private View ratingContainer;
    private TextView ratingText;
    private AlertDialog anotherBaDialog;
    /**
     * The last drawn state, which onlineToggleListener reads to decide whether a tap goes offline
     * or online. updateOnlineViews stores it as the request combined with inServiceHours, while
     * showOnlineScreen sets it true directly.
     */
    private boolean isOnline;
    private TextView hintText;
    /**
     * Set by handleEndConsultIntent to either the countdown or the single go-online tick. Both
     * tick handlers do nothing once it is disposed, and onResume restarts call polling only when
     * it is null or disposed.
     */
    private Disposable pollingDisposable;
    /**
     * Server time minus device time in milliseconds, measured when updateOnlineStatusUI fetches
     * the server time. Adding it to the device clock estimates the server's current time for the
     * service-hour check.
     */
    private long serverTimeOffset;
    /**
     * Non-null while an end-consult intent is being handled, and onResume skips its own status
     * refresh during that time. It is cleared when the follow-up go-online finishes or when the
     * user toggles offline.
     */
    Intent pendingIntent;

    private final View.OnClickListener backClickListener = this::onChatMenuBackClick;

    final View.OnClickListener feedbackClickListener = this::onReportIssueClick;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("BAChatMenuActivity", "NewIntent");
        // A new intent flagged with this extra leaves the current screen state untouched.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }
        handleIntent(intent);
    }

    private void handleEndConsultIntent(Intent intent) {
        // Intents without the end-consult extra are ignored, so a plain launch relies on onResume
        // for its first refresh.
        if (intent.hasExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT")) {
            pendingIntent = intent;
            int errorCode = pendingIntent.getIntExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", 0);
            lastCallId = pendingIntent.getStringExtra("INTENT_KEY_LAST_CALL_ID");
            // Codes 0 and 2 show the online layout at once and go online only after a three-second
            // countdown. Any other code goes online on the next main-thread tick without a
            // countdown.
            if (errorCode == 0 || errorCode == 2) {
                showOnlineScreen();
                pollingDisposable = startCountdown();
            } else {
                DoNetworkManager.getLogger()
                        .logDebug("BAChatMenuActivity", "Call updateOnlineStatusUI in handlePendingEndConsultIntent");
                pollingDisposable = pollForCall();
            }
            // These two codes also raise the another-BA dialog, on top of the immediate go-online
            // path chosen above.
            if (errorCode == 813 || errorCode == 808) {
                showAnotherBaDialog();
            }
            addDisposable(pollingDisposable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks this page as paused in the shared Globals; onResume resets the mark to null.
        Globals.getInstance().setPausedPage("BAChatMenuActivity");
        // Stops scheduling polls while the screen is hidden; onResume or a successful go-online
        // resumes them.
        callPollingTask.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the poller and quits its handler thread, after which the task is not used again.
        callPollingTask.destroy();
    }

    /**
     * Goes online for the end-consult flow. Unlike a plain OnlineCallback, both outcomes also
     * clear pendingIntent and rerun updateOnlineStatusUI, so the screen leaves the countdown
     * layout and shows the server's view of the state.
     */
    private void startGoOnline() {
        goOnline(new OnlineCallback() {
            @Override
            void onGoOnlineDone(DoNetworkBA.OnlineResult result) {
                super.onGoOnlineDone(result);
                pendingIntent = null;
                updateOnlineStatusUI();
            }

            @Override
            void onGoOnlineError(int errorCode) {
                super.onGoOnlineError(errorCode);
                pendingIntent = null;
                updateOnlineStatusUI();
            }
        });
    }

    private Disposable pollForCall() {
        // intervalRange(start 0, count 1, initial delay 0, period 100 ms) emits only tick 0, right
        // away. Moving it to the main thread means the go-online runs after handleEndConsultIntent
        // has returned and stored the disposable that the tick handler checks.
        return Observable.intervalRange(0L, 1L, 0L, 100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Long>) this::onPollTick);
    }

    /**
     * Goes online on the tick unless the polling has been disposed.
     *
     * @param tick The tick being executed.
     */
    private void onPollTick(Long tick) throws Exception {
        // If the online toggle disposed the polling between emission and delivery, the go-online
        // does not happen.
        if (!pollingDisposable.isDisposed()) {
            startGoOnline();
        }
    }

    private Disposable startCountdown() {
        // Emits ticks 0 to 3 one second apart, starting at once, so the whole countdown takes
        // three seconds.
        return Observable.intervalRange(0L, 4L, 0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Long>) this::onCountdownTick);
    }

    private void onCountdownTick(Long tick) throws Exception {
        if (!pollingDisposable.isDisposed()) {
            // Ticks 0 to 3 show 3, 2, 1 and 0. Only the last tick, where countdown minus tick is
            // 0, goes online.
            int countdown = 3;
            showBackOnlineCountdown(countdown - tick);
            if (tick == countdown) {
                startGoOnline();
            }
        }
    }

    /**
     * Redraws the out-of-service state after a go-online attempt was refused with 702. It shows
     * the service hours both as a message and as the hint, then draws the offline views.
     */
    private void refreshBaStatus() {
        // Without a cached user it tries the account store. If that is empty too, it asks for a
        // login and reruns itself once the account is confirmed.
        if (user == null) {
            user = AccountManager.getUserInfo();
            if (user == null) {
                checkLoginThenRun(this::refreshBaStatus);
                return;
            }
        }
        DoNetworkBA.queryIsBA(user.id)
                .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        // A missing result means the account could not be confirmed as a BA, so
                        // the screen hands over to the launcher.
                        if (result != null && result.getResult() != null) {
                            CharSequence serviceHourText = result.getResult().getServiceHour();
                            VideoConsultationUtility.showMessage(BAChatMenuActivity.this,
                                    buildServiceHourText(serviceHourText),
                                    null);
                            hintText.setText(buildServiceHourText(serviceHourText));
                            // inServiceHours is already false on this path, so this draws the
                            // disabled switch.
                            updateOnlineViews(false);
                        } else {
                            goToLauncher();
                        }
                    }
                });
    }

    /**
     * When the server supplied service hours, they go on a second line under the prompt, filled
     * into the service_hour template. A null or empty hour text yields the prompt alone.
     */
    private CharSequence buildServiceHourText(CharSequence serviceHour) {
        String prompt = getString(R.string.out_of_service_hour_prompt);
        if (!TextUtils.isEmpty(serviceHour)) {
            return prompt + "\n" + String.format(PfCommon.getContext().getString(R.string.service_hour), serviceHour);
        }
        return prompt;
    }

    /**
     * Reports this device offline and calls back. A busy dialog blocks the back button view while
     * the request runs, and pressing back in that dialog closes the session and leaves the screen.
     */
    private void goOffline(StatusCallback callback) {
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Open busy session when goOffline");
        ViewHost busyHost = (ViewHost) support.openSession(0L, 0);
        busyHost.attachViews(ViewChain.withActivity(this, R.id.btnChatMenuBack));
        busyHost.setEnabled(false);
        busyHost.showDialog((BackPressListener) () -> onGoOfflineBack(busyHost));
        // The account token, push token and device id identify which device goes offline.
        DoNetworkBA.reportOffline(AccountManager.getAccountToken(), DeviceIdProvider.getApnsToken(), AccountManager.getDeviceId())
                .then(new PromisedTask.ResultCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The finally blocks close the busy session whether the callback returns
                        // or throws, so each of the three outcomes unlocks the screen.
                        try {
                            callback.onSuccess();
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onDone after goOffline");
                            busyHost.close();
                        }
                    }

                    @Override
                    public void onError(PromisedTask.TaskError error) {
                        try {
                            DoNetworkManager.getLogger().logError("BAChatMenuActivity", "[onError]offline:" + error);
                            callback.onFailure(error.errorCode);
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onError after goOffline");
                            Globals.runOnUiThread(busyHost::close);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        try {
                            super.onCancelled();
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onCancelled after goOffline");
                            Globals.runOnUiThread(busyHost::close);
                        }
                    }
                });
    }

    /**
     * Back press during go-offline drops the busy session and leaves for the launcher without
     * waiting for the request.
     */
    private boolean onGoOfflineBack(ViewHost locking) {
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Close busy session in back after goOffline");
        locking.close();
        handleBackPress();
        return false;
    }

    /**
     * Outcome of goOffline; onFailure receives the task error code.
     */
    private interface StatusCallback {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * Same locking and closing pattern as goOffline, but it reports this device online and passes
     * the server's OnlineResult to the callback.
     */
    private void goOnline(OnlineCallback callback) {
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Open busy session when goOnline");
        ViewHost busyHost = (ViewHost) support.openSession(0L, 0);
        busyHost.attachViews(ViewChain.withActivity(this, R.id.btnChatMenuBack));
        busyHost.setEnabled(false);
        busyHost.showDialog((BackPressListener) () -> onGoOnlineBack(busyHost));
        DoNetworkBA.reportOnline(AccountManager.getAccountToken(), DeviceIdProvider.getApnsToken(), AccountManager.getDeviceId())
                .then(new PromisedTask.ResultCallback<DoNetworkBA.OnlineResult>() {
                    @Override
                    public void onDone(DoNetworkBA.OnlineResult result) {
                        try {
                            callback.onGoOnlineDone(result);
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onDone after goOnline");
                            busyHost.close();
                        }
                    }

                    @Override
                    public void onError(PromisedTask.TaskError error) {
                        try {
                            DoNetworkManager.getLogger().logError("BAChatMenuActivity", "[onError]online:" + error);
                            callback.onGoOnlineError(error.errorCode);
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onError after goOnline");
                            Globals.runOnUiThread(busyHost::close);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        try {
                            super.onCancelled();
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onCancelled after goOnline");
                            Globals.runOnUiThread(busyHost::close);
                        }
                    }
                });
    }

    private boolean onGoOnlineBack(ViewHost locking) {
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Close busy session in back");
        locking.close();
        handleBackPress();
        return false;
    }

    /**
     * Default reaction to go-online results. The toggle and updateOnlineStatusUI use plain
     * instances, and startGoOnline subclasses it to also clear pendingIntent.
     */
    class OnlineCallback {
        void onGoOnlineDone(DoNetworkBA.OnlineResult result) {
            // A successful go-online clears the out-of-service flag, resumes polling for clients
            // and draws the online state.
            inServiceHours = true;
            callPollingTask.resume();
            updateOnlineViews(true);
        }

        void onGoOnlineError(int errorCode) {
            // Error handling shows dialogs and may redraw views, so it is posted to the UI thread.
            Globals.runOnUiThread(() -> handleGoOnlineError(errorCode));
        }

        private void handleGoOnlineError(int errorCode) {
            // Checks run in this order: no network takes priority over any error code; 420 asks
            // for a login with no follow-up task; 702 marks the account out of service hours and
            // redraws through refreshBaStatus; any other code shows the check-connection prompt.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNetworkNotAvailable(BAChatMenuActivity.this);
            } else if (errorCode == 420) {
                checkLoginThenRun(null);
            } else if (errorCode == 702) {
                inServiceHours = false;
                refreshBaStatus();
            } else {
                VideoConsultationUtility.showCheckConnectionPrompt(BAChatMenuActivity.this);
            }
        }
    }

    /**
     * Reaction to goOffline. Success stops client polling and draws the offline state, and
     * failures are handled like OnlineCallback except that 702 has no special case.
     */
    private class OfflineCallback implements StatusCallback {
        @Override
        public void onSuccess() {
            callPollingTask.pause();
            updateOnlineViews(false);
        }

        @Override
        public void onFailure(int errorCode) {
            Globals.runOnUiThread(() -> handleGoOfflineError(errorCode));
        }

        private void handleGoOfflineError(int errorCode) {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNetworkNotAvailable(BAChatMenuActivity.this);
            } else if (errorCode == 420) {
                checkLoginThenRun(null);
            } else {
                VideoConsultationUtility.showCheckConnectionPrompt(BAChatMenuActivity.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While an end-consult intent is in charge, its own go-online path refreshes the screen,
        // so the normal refresh is skipped.
        if (pendingIntent == null) {
            DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Call updateOnlineStatusUI in onResume");
            updateOnlineStatusUI();
        }

        Globals.getInstance().setPausedPage((String) null);

        // Polling is resumed here only when no countdown or end-consult go-online is pending;
        // otherwise the go-online callback resumes it on success.
        if (pollingDisposable == null || pollingDisposable.isDisposed()) {
            callPollingTask.resume();
        }
        // The customer list is reloaded only while the button is missing or hidden; once shown, it
        // stays visible across later resumes.
        if (customerListButton == null || customerListButton.getVisibility() != View.VISIBLE) {
            updateCustomerListButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.keepScreenOnAndTurnOn(this);
        setContentView(R.layout.activity_bachat_menu);
        // The cached user feeds the avatar and greeting. A null user leaves the default avatar and
        // uses the anonymous name.
        user = AccountManager.getUserInfo();

        ImageView avatar = (ImageView) findViewById(R.id.hostAvatar);
        ImageView backButton = (ImageView) findViewById(R.id.btnChatMenuBack);
        View previewButton = findViewById(R.id.oneOnOnePreviewButton);
        TextView greeting = (TextView) findViewById(R.id.greeting);
        hostNameText = (TextView) findViewById(R.id.hostName);
        onlineStatusText = (TextView) findViewById(R.id.onlineStatus);
        statusText = (TextView) findViewById(R.id.status);
        switchOnlineButton = (TextView) findViewById(R.id.btnSwitchOnlineStatus);
        backOnlineText = (TextView) findViewById(R.id.backOnline);
        ratingContainer = findViewById(R.id.chat_menu_rating_container);
        ratingText = (TextView) findViewById(R.id.chat_menu_rating_text);
        hintText = (TextView) findViewById(R.id.chatMenuHint);
        TextView reportIssue = (TextView) findViewById(R.id.reportIssue);
        reportIssue.setOnClickListener(feedbackClickListener);
        Uri url = user != null ? user.avatarUrl : null;
        String displayName = user != null && user.displayName != null ? user.displayName : getResources().getString(R.string.bc_me_anonymous);


        if (url != null) {
            avatar.setImageURI(url);
        }
        greeting.setText(String.format(getResources().getString(R.string.hi_someone), displayName));
        backButton.setOnClickListener(backClickListener);
        previewButton.setOnClickListener(this::onOneOnOnePreviewClick);

        // The launch intent goes through the same handling as onNewIntent, so an end-consult
        // launch starts its countdown here, before onResume runs.
        handleIntent(getIntent());
    }

    /**
     * Stores an intent back to this activity under the back-target key in this activity's own
     * intent, then enters preview mode.
     */
    private void onOneOnOnePreviewClick(View view) {
        getIntent().putExtra(PfCommon.getContext().getString(R.string.BACK_TARGET_INTENT),
                new Intent(this, BAChatMenuActivity.class));
        OneOnOnePreviewUtility.enterPreviewMode(this);
    }

    private void onReportIssueClick(View view) {
        // Without a default feedback config the tap does nothing; otherwise the report starts with
        // an empty attachment list.
        NetworkFeedback.FeedbackConfig feedbackConfig = EditFeedbackActivity.defaultFeedbackConfig();
        if (feedbackConfig == null) {
            return;
        }
        feedbackConfig.attachmentPath = Collections.emptyList();
        Intents.startEditFeedbackActivity(this, feedbackConfig, R.layout.activity_edit_feedback, R.layout.activity_preview_feedback);
    }

    /**
     * Single entry point for launch and new intents; only the end-consult extra is acted on.
     */
    private void handleIntent(Intent intent) {
        handleEndConsultIntent(intent);
    }

    /**
     * Shows the customer list button only when the server returns at least one customer for this
     * user. A null user, a null or empty result, an error or a cancellation all hide it.
     */
    private void updateCustomerListButton() {
        customerListButton = (TextView) findViewById(R.id.btnCustomerList);
        if (customerListButton != null) {
            customerListButton.setOnClickListener(this::onCustomerListClick);
            if (user != null) {
                DoNetworkUser.listCustomers(user.id, 10, null, false)
                        .then(new PromisedTask.ResultCallback<DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>>>() {
                            @Override
                            protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.CustomerInfo>> result) {
                                if (result == null || CollectionUtils.isEmpty(result.getResult())) {
                                    customerListButton.setVisibility(View.GONE);
                                } else {
                                    customerListButton.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                super.onError(error);
                                customerListButton.setVisibility(View.GONE);
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                customerListButton.setVisibility(View.GONE);
                            }
                        });
            } else {
                customerListButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles back button press.
     */
    @Override
    public void handleBackPress() {
        // Back always goes to the launcher with a slide animation and finishes this activity,
        // instead of returning to the previous screen in the stack.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    /**
     * Adds the back-target class extra to a copy of the current intent, or to a new one when there
     * is none, and sets that as this activity's intent before opening the customer list.
     */
    private void onCustomerListClick(View view) {
        if (getIntent() != null) {
            setIntent(new Intent(getIntent()).putExtra(getResources().getString(R.string.BACK_TARGET_CLASS), BAChatMenuActivity.class));
        } else {
            setIntent(new Intent().putExtra(getResources().getString(R.string.BACK_TARGET_CLASS), BAChatMenuActivity.class));
        }
        ActivityHelper.openCustomerList(this);
    }

    /**
     * Fetches the server time, then this account's BA status. From the result it decides whether
     * the account is shown online, reported online again, or asked to go offline because it is
     * outside service hours. It returns early when there is no network, when a previous refresh
     * still holds the busy session, or when no user is known; in that last case a login check
     * reruns it.
     */
    final void updateOnlineStatusUI() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNetworkNotAvailable(this);
            return;
        }
        if (busySession.hasSession()) {
            DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "updateOnlineStatusUI throttle!");
            return;
        }
        if (user == null) {
            user = AccountManager.getUserInfo();
            if (user == null) {
                checkLoginThenRun(this::updateOnlineStatusUI);
                return;
            }
        }
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "Open busy session when updateOnlineStatusUI");
        // The session is stored before the request starts so the throttle check above sees it, and
        // each outcome below closes it again.
        ViewHost busyHost = (ViewHost) support.openSession(0L, 0);
        busySession.setSession(busyHost);
        busyHost.attachViews(ViewChain.withActivity(this, R.id.btnChatMenuBack));
        busyHost.setEnabled(false);
        busyHost.showDialog((BackPressListener) BAChatMenuActivity.this::onUpdateBusyBack);
        DoNetworkMisc.fetchServerTime()
                .then(new PromisedTask<DoNetworkMisc.ServerTime, Object, DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected DoNetworkBA.Result<DoNetworkBA.IsBAResult> run(DoNetworkMisc.ServerTime info) throws PromisedTask.TaskError {
                        // For example, a server timestamp of 1,000,500 against a device clock of
                        // 1,000,000 gives an offset of 500, which is added to the device time
                        // below.
                        serverTimeOffset = (info.getTimestamp2() - System.currentTimeMillis());
                        try {
                            // The BA query runs synchronously inside the chained task so both
                            // results reach one callback; a failure is reported through fail.
                            return DoNetworkBA.queryIsBA(user.id).get();
                        } catch (Throwable t) {
                            fail(new PromisedTask.TaskError(t));
                            VideoConsultationUtility.Logger2.logErrorMessage("BAChatMenuActivity", "something wrong when getServerTimestamp: " + t);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        DoNetworkManager.getLogger()
                                .logDebug("BAChatMenuActivity", "Enter isBA onDone after updateOnlineStatusUI");
                        try {
                            if (result != null && result.getResult() != null) {
                                // Service hours are judged against the estimated server time, so
                                // the check follows the server clock rather than the device clock.
                                inServiceHours = VideoConsultationUtility.isInServiceHours(result.getResult().getServiceHours(), System.currentTimeMillis() + serverTimeOffset);
                                hintText.setText(inServiceHours ? getString(R.string.chat_menu_prompt)
                                        : buildServiceHourText(result.getResult().getServiceHour()));
                                String brandName = result.getResult().getBrandInfo().getName();
                                // An empty brand name falls back to the plain title; otherwise the
                                // brand name fills the title template.
                                hostNameText.setText(TextUtils.isEmpty(brandName) ?
                                        getString(R.string.beauty_adviser) :
                                        String.format(getString(R.string.beauty_adviser_and_brand_name), brandName));
                                boolean isActive = result.getResult().isActive();
                                String apnsToken = result.getResult().getApnsToken();
                                Log.d("BAChatMenuActivity", "BA " + user.id + " isActive : " + isActive);
                                // Only an active account can be shown online. Outside service
                                // hours it is asked to go offline. With the same push token as
                                // this device it is shown online as it is, and with a different
                                // token it reports online again from this device. An inactive
                                // account or a missing result draws the offline state.
                                if (isActive) {
                                    if (!inServiceHours) {
                                        VideoConsultationUtility.showOutOfServiceHours(BAChatMenuActivity.this, this::onOutOfServiceConfirm);
                                    } else if (DeviceIdProvider.getApnsToken().equals(apnsToken)) {
                                        updateOnlineViews(true);
                                    } else {
                                        goOnline(new OnlineCallback());
                                    }
                                } else {
                                    updateOnlineViews(false);
                                }
                            } else {
                                updateOnlineViews(false);
                            }
                            // The rating is updated for every result, including null, which hides
                            // it.
                            updateRating(result);
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onDone after updateOnlineStatusUI");
                            // Closed in finally so that an exception while drawing still releases
                            // the throttle.
                            busySession.close();
                        }
                    }

                    // Confirming the out-of-service dialog reports the account offline.
                    private void onOutOfServiceConfirm(DialogInterface dialog, int which) {
                        goOffline(new OfflineCallback());
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            DoNetworkManager.getLogger().logError("BAChatMenuActivity", "[onError]isBA:" + error);
                            // A failed refresh offers a retry, which reruns this whole refresh, or
                            // a cancel, which leaves for the launcher.
                            Globals.runOnUiThread(this::showRetryPrompt);
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onError after updateOnlineStatusUI");
                            Globals.runOnUiThread(busySession::close);
                        }
                    }

                    private void onCancelRetry(DialogInterface dialog, int which) {
                        goToLauncher();
                    }

                    private void showRetryPrompt() {
                        VideoConsultationUtility.showRetryDialog(BAChatMenuActivity.this,
                                this::onRetryConfirm,
                                this::onCancelRetry);
                    }

                    private void onRetryConfirm(DialogInterface dialog, int which) {
                        updateOnlineStatusUI();
                    }

                    @Override
                    protected void onCancelled() {
                        try {
                            super.onCancelled();
                        } finally {
                            DoNetworkManager.getLogger()
                                    .logDebug("BAChatMenuActivity", "Close busy session in onCancelled after updateOnlineStatusUI");
                            Globals.runOnUiThread(busySession::close);
                        }
                    }
                });
    }

    /**
     * Back press during the refresh releases the throttle session before leaving, so a later
     * refresh is not blocked.
     */
    private boolean onUpdateBusyBack() {
        DoNetworkManager.getLogger()
                .logDebug("BAChatMenuActivity", "Close busy session in back after updateOnlineStatusUI");
        busySession.close();
        handleBackPress();
        return false;
    }

    /**
     * Draws the online or offline state, and also hides the countdown text and rebinds the toggle.
     * The shown state is online only when both the request and inServiceHours are true; for
     * example, a true request outside service hours still draws offline with the disabled switch.
     */
    private void updateOnlineViews(boolean isOnline) {
        backOnlineText.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        onlineStatusText.setVisibility(View.VISIBLE);
        Drawable onlineStatusDot = ResourcesCompat.getDrawable(getResources(), R.drawable.dot_online_status, null);
        assert onlineStatusDot != null;
        this.isOnline = inServiceHours && isOnline;
        statusText.setText(this.isOnline ? R.string.online : R.string.offline);
        statusText.setTextColor(getResources().getColor(this.isOnline
                ? R.color.receive_call_btn_background :
                R.color.offline_color));
        onlineStatusDot.setColorFilter(getResources().getColor(this.isOnline
                ? R.color.receive_call_btn_background : R.color.offline_color), PorterDuff.Mode.SRC_ATOP);
        // In service hours the switch offers the opposite action. Outside them it shows the
        // go-online label on the disabled background, but it keeps the toggle listener and so
        // stays clickable.
        if (inServiceHours) {
            switchOnlineButton.setBackground(getResources().getDrawable(this.isOnline
                    ? R.drawable.background_btn_go_online : R.drawable.background_btn_go_offline));
            switchOnlineButton.setTextColor(getResources().getColor(this.isOnline
                    ? R.color.offline_color : R.color.white));
            switchOnlineButton.setText(this.isOnline ? R.string.go_offline_switch
                    : R.string.go_online_switch);
        } else {
            switchOnlineButton.setBackgroundResource(R.drawable.background_btn_disable);
            switchOnlineButton.setTextColor(getResources().getColor(R.color.white));
            switchOnlineButton.setText(R.string.go_online_switch);
        }
        switchOnlineButton.setOnClickListener(onlineToggleListener);
        switchOnlineButton.setVisibility(View.VISIBLE);
        onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(onlineStatusDot, null, null, null);
    }

    /**
     * Acts on the last drawn state, not on a fresh server query.
     */
    private final View.OnClickListener onlineToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isOnline) {
                goOffline(new OfflineCallback());
                // Going offline also cancels a running countdown or pending end-consult go-online,
                // and clears pendingIntent so onResume refreshes normally again.
                if (pollingDisposable != null && !pollingDisposable.isDisposed()) {
                    pendingIntent = null;
                    pollingDisposable.dispose();
                }
            } else {
                goOnline(new OnlineCallback());
            }
        }
    };

    /**
     * Shows the online layout at once for the countdown after a call, while host name and rating
     * load in the background. It does not ask the server to go online; startCountdown does that
     * later. A missing BA result sends the user to the launcher.
     */
    private void showOnlineScreen() {
        if (user == null) {
            user = AccountManager.getUserInfo();
            if (user == null) {
                checkLoginThenRun(this::showOnlineScreen);
                return;
            }
        }
        DoNetworkBA.queryIsBA(user.id)
                .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result != null && result.getResult() != null) {
                            String brandName = result.getResult().getBrandInfo().getName();
                            hostNameText.setText(TextUtils.isEmpty(brandName) ?
                                    getString(R.string.beauty_adviser) :
                                    String.format(getString(R.string.beauty_adviser_and_brand_name), brandName));
                            updateRating(result);
                        } else {
                            goToLauncher();
                        }
                    }
                });
        // The countdown text replaces the status line until updateOnlineViews hides it again.
        backOnlineText.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.INVISIBLE);
        onlineStatusText.setVisibility(View.INVISIBLE);
        isOnline = true;
        switchOnlineButton.setBackground(getResources().getDrawable(R.drawable.background_btn_go_online));
        switchOnlineButton.setTextColor(getResources().getColor(R.color.offline_color));
        switchOnlineButton.setText(R.string.go_offline_switch);
        switchOnlineButton.setOnClickListener(onlineToggleListener);
        switchOnlineButton.setVisibility(View.VISIBLE);
        hintText.setText(R.string.chat_menu_prompt);
    }

    /**
     * Colors only the number. The span starts where the first % sits in the raw template, which is
     * where the formatted number begins as long as no earlier text changes, and it covers the
     * number's length. For example, with a placeholder at index 15 and second 3, characters 15 to
     * 16 are colored.
     */
    private void showBackOnlineCountdown(long second) {
        String secondString = String.valueOf(second);
        Spannable content = new SpannableString(String.format(getResources().getString(R.string.back_online), secondString));
        int secondIndex = getResources().getString(R.string.back_online).indexOf("%");
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.back_online_second_color)), secondIndex, secondIndex + secondString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        backOnlineText.setText(content);
    }

    /**
     * Shows the average rating only when there are at least 3 ratings and the average lies from 0
     * to 5. Otherwise the container is hidden but keeps its space.
     */
    private void updateRating(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
        int minRatingCount = 3;
        if (result != null && result.getResult() != null
                && result.getResult().getRateCount() >= minRatingCount
                && isValidRating((double) result.getResult().getRate() / result.getResult().getRateCount())) {
            ratingText.setText(ratingFormat.format((double) result.getResult().getRate() / result.getResult().getRateCount()));
            ratingContainer.setVisibility(View.VISIBLE);
        } else {
            ratingContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both bounds are inclusive, so 0.0 and 5.0 both pass.
     */
    private static boolean isValidRating(double rating) {
        int minRating = 0;
        int maxRating = 5;
        return rating >= minRating && rating <= maxRating;
    }

    private void onChatMenuBackClick(View view) {
        handleBackPress();
    }

    /**
     * Asks the user to log in again and runs the given task once the account is confirmed as a BA.
     *
     * @param nextRunnable runs after the check succeeds; may be null.
     */
    private void checkLoginThenRun(final Runnable nextRunnable) {
        // The account request shows the token-expired message. Cancel, failure, a missing user id,
        // a non-BA result or a query error all send the user to the launcher.
        String msg = DisplayUtils.getString(R.string.bc_dialog_message_token_expired);
        AccountManager.AccountCallback callback = new AccountManager.AccountCallback() {
            @Override
            public void onCancel() {
                goToLauncher();
            }

            @Override
            public void onSuccess(String s) {
                Long userId = AccountManager.getUserId();
                if (userId == null) {
                    goToLauncher();
                } else {
                    // A fresh login is confirmed as a BA before anything continues, and the result
                    // is delivered on the main thread because the follow-up task touches views.
                    DoNetworkBA.queryIsBA(userId)
                            .toSingle()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>) result -> onBaStatusFetched(nextRunnable, result),
                                    (Consumer<Throwable>) this::onBaStatusError);
                }
            }

            private void onBaStatusFetched(Runnable nextRunnable, DoNetworkBA.Result result) throws Exception {
                if (result != null && result.getResult() != null) {
                    // The cached user is reloaded before the follow-up runs, so callers that
                    // passed themselves as the task find a user on their second run and proceed.
                    user = AccountManager.getUserInfo();
                    if (nextRunnable != null) {
                        nextRunnable.run();
                    }
                } else {
                    goToLauncher();
                }
            }

            private void onBaStatusError(Throwable throwable) throws Exception {
                DoNetworkManager.getLogger()
                        .logError("BAChatMenuActivity", "Error when call isBA at checkLoginAtBAChatMenu: " + throwable);
                goToLauncher();
            }

            @Override
            public void onFail() {
                goToLauncher();
            }
        };
        AccountManager.requestAccountToken(this, msg, callback);
    }

    /**
     * Unlike handleBackPress, this leaves without the slide animation.
     */
    private void goToLauncher() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }

    /**
     * Polls the server for waiting clients and joins the meeting when one is found.
     */
    private class CallPollingTask {
        /**
         * A chain shared by every poll that loads the account info, then that account's BA status.
         * A failed poll replaces it with a fresh chain.
         */
        private volatile Single<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> callObservable
                = buildCallObservable();

        /**
         * Loads the account info on an IO thread, then the BA status for that account. cache()
         * replays the first outcome, success or error, to every later poll, which is why
         * onPollError builds a new chain.
         */
        private Single<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> buildCallObservable() {
            return Single.fromCallable((Callable<UserInfo>) AccountManager::getUserInfo)
                    .subscribeOn(Schedulers.io())
                    .flatMap((Function) (Function<UserInfo, SingleSource>) BAChatMenuActivity.CallPollingTask::fetchBaStatus)
                    .cache();
        }

        /**
         * While true, schedulePoll queues nothing, so the result of a poll already in flight
         * cannot restart polling after pause.
         */
        private volatile boolean paused;
        private final HandlerThread pollingThread;
        private final Handler pollingHandler;

        private CallPollingTask() {
            pollingThread = new HandlerThread("TryReceiveCallPollingTask_worker");
            // The thread starts in the constructor, so the handler's looper exists before the
            // first schedulePoll.
            pollingThread.start();
            pollingHandler = new Handler(pollingThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message with what equal to 1 runs one poll. It gets a fresh PollState
                    // that carries the BA result and the chosen client between the steps, and the
                    // outcome comes back on the main thread.
                    if (msg.what == 1) {
                        PollState state = new PollState();
                        callObservable.flatMap((Function) (Function<DoNetworkBA.Result, SingleSource>) result -> queryClients(state, result))
                                .map((Function<DoNetworkCall.IsClientExistInfo, PollState>) c -> pickClient(state, c))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((Consumer<PollState>) this::onCallReceived, (Consumer<Throwable>) this::onPollError);
                    }
                }

                private static SingleSource queryClients(
                        PollState state,
                        DoNetworkBA.Result result) throws Exception {
                    // A missing BA result fails the poll, which sends it to onPollError and its
                    // 3000 ms retry.
                    if (result.getResult() == null) {
                        throw new RuntimeException("result == null");
                    }

                    // Kept for joinMeeting, which needs the brand ids.
                    state.setBaResult((DoNetworkBA.IsBAResult) result.getResult());
                    return DoNetworkCall.isClientExist(
                            "", ((DoNetworkBA.IsBAResult) result.getResult()).getBrandIds(), 10001)
                            .toSingle();
                }

                private static PollState pickClient(
                        PollState state,
                        DoNetworkCall.IsClientExistInfo results) throws Exception {
                    if (results == null) {
                        throw new RuntimeException("result == null");
                    }

                    // The server's next-timeout value sets the delay before the next poll, even
                    // when no client is picked.
                    state.setDuration(results.getNextTimeOut());
                    if (CollectionUtils.isEmpty(results.getClients())) {
                        return state;
                    }

                    // Takes the first client whose idle time is at most 20000 and whose call id
                    // differs from lastCallId. If none qualifies, the client stays null and the
                    // poll counts as empty.
                    for (DoNetworkCall.Client client : results.getClients()) {
                        if (client.getIdleTime() <= 20000 && !Objects.equals(client.getCallId(), lastCallId)) {
                            state.setClient(client);
                            break;
                        }
                    }

                    return state;
                }

                // A poll ends in one of three ways. Being already in a meeting or finding no
                // client reschedules the next poll. Having no user asks for a login without
                // rescheduling. Otherwise it joins the meeting and schedules nothing more.
                private void onCallReceived(PollState state) throws Exception {
                    Log.v("BAChatMenuActivity", "[TryReceiveCallPollingTask] tryReceiveCall success");

                    if (!VideoConsultationUtility.shouldEnterMeeting()) {
                        Toasts.showDebug("Already in meeting, ignore BACallEndService");
                        // The delay is the server value in seconds converted to milliseconds, or
                        // 3000 ms when it is 0; for example, a next-timeout of 5 gives 5000 ms.
                        schedulePoll(1, state.getDuration() != 0 ? state.getDuration() * 1000 : 3000);
                        return;
                    }
                    if (state.getClient() == null) {
                        schedulePoll(1, state.getDuration() != 0 ? state.getDuration() * 1000 : 3000);
                        return;
                    }
                    if (user == null) {
                        // No further poll is scheduled here; polling starts again from a later
                        // resume.
                        checkLoginThenRun(null);
                        return;
                    }

                    CallPollingTask.this.joinMeeting(state);
                }

                private void onPollError(Throwable throwable) throws Exception {
                    Log.v("BAChatMenuActivity", "[TryReceiveCallPollingTask] tryReceiveCall error: " + throwable);
                    // Any failure rebuilds the cached chain so the next poll retries the account
                    // and BA queries.
                    callObservable = buildCallObservable();
                    // Error code 602 reports the account offline instead of retrying; every other
                    // error retries after 3000 ms.
                    if (throwable instanceof PromisedTask.TaskError &&
                            ((PromisedTask.TaskError) throwable).errorCode == 602) {
                        goOffline(new OfflineCallback());
                    } else {
                        schedulePoll(1, 3000);
                    }
                }
            };
        }

        /**
         * Turns the loaded account into its BA status query; a null account fails the chain and
         * therefore the poll.
         */
        private static SingleSource fetchBaStatus(UserInfo info) throws Exception {
            return DoNetworkBA.queryIsBA(info.id).toSingle();
        }

        /**
         * Builds the meeting from the cached user and the picked client, using the client's brand
         * id as the consult id and the account's brand ids as the preview id, then enters the
         * meeting as a business account.
         */
        private void joinMeeting(PollState state) {
            MeetingInfo meetingInfo = new MeetingInfo.Builder()
                    .setAccountId(user.id)
                    .setAccountToken(AccountManager.getAccountToken())
                    .setDisplayName(user.displayName)
                    .setCallId(state.getClient().getCallId())
                    .setJoinToken(state.getClient().getJoinToken())
                    .setChannelId(state.getClient().getChannelId())
                    .setConsultId(String.valueOf(state.getClient().getBrandId()))
                    .setCallType(1)
                    .setPreviewId(state.getBaResult().getBrandIds())
                    .setIsBusinessAccount(true)
                    .build();
            VideoConsultationUtility.enterMeeting(BAChatMenuActivity.this, meetingInfo, true);
        }

        private void schedulePoll(int action, int delay) {
            // Queues at most one pending message per action and none while paused, so repeated
            // resume calls or overlapping results do not multiply polls.
            if (!pollingHandler.hasMessages(action) && !paused) {
                pollingHandler.sendMessageDelayed(pollingHandler.obtainMessage(action), delay);
            }
        }

        void resume() {
            Log.d("BAChatMenuActivity", "[TryReceiveCallPollingTask] resume");
            this.paused = false;
            // The 10 ms delay starts the first poll almost at once; it is dropped when a poll is
            // already queued.
            this.schedulePoll(1, 10);
        }

        void pause() {
            Log.d("BAChatMenuActivity", "[TryReceiveCallPollingTask] pause");
            this.paused = true;
            // Removes every queued message. A poll already running can finish, but the paused flag
            // blocks its reschedule.
            pollingHandler.removeCallbacksAndMessages(null);
        }

        void destroy() {
            Log.d("BAChatMenuActivity", "[TryReceiveCallPollingTask] destroy");
            pause();
            // quitSafely lets messages already due run before the looper stops; pause has already
            // removed the queued ones.
            pollingThread.quitSafely();
        }

        @Override
        protected void finalize() throws Throwable {
            // Calls destroy if the task is garbage-collected, and the superclass finalizer runs
            // even if destroy throws.
            try {
                destroy();
            } finally {
                super.finalize();
            }
        }

    }

    /**
     * Mutable holder for one poll. queryClients and pickClient fill it in step by step, and
     * onCallReceived and joinMeeting read it.
     */
    private static class PollState {
        private DoNetworkCall.Client client;
        /**
         * The server's next-timeout in seconds; 0 makes the poller use its 3000 ms default.
         */
        private int duration;
        private DoNetworkBA.IsBAResult baResult;

        void setClient(DoNetworkCall.Client client) {
            this.client = client;
        }

        void setDuration(int duration) {
            this.duration = duration;
        }

        void setBaResult(DoNetworkBA.IsBAResult baResult) {
            this.baResult = baResult;
        }

        public DoNetworkCall.Client getClient() {
            return client;
        }

        public int getDuration() {
            return duration;
        }

        public DoNetworkBA.IsBAResult getBaResult() {
            return baResult;
        }
    }

    private void showAnotherBaDialog() {
        // Allows only one another-BA dialog at a time. It is skipped when one is already showing
        // or when the HangupFilters check for this activity does not pass.
        if ((anotherBaDialog != null && anotherBaDialog.isShowing()) ||
                !HangupFilters.forActivity(this).pass()) {
            DoNetworkManager.getLogger()
                    .logDebug("BAChatMenuActivity", "[UI] showToastDialog ERROR_ANOTHER_BA_HAS_PICKED_UP filtered!");
            return;
        }
        DoNetworkManager.getLogger().logDebug("BAChatMenuActivity", "[UI] showToastDialog ERROR_ANOTHER_BA_HAS_PICKED_UP");
        anotherBaDialog = new AlertDialog.StyledBuilder(this)
                .useNoTitleStyle()
                .setTitleRes(R.string.another_beauty_adviser_has_picked_up_the_incoming_call)
                .setPositiveButton(R.string.dialog_Ok, this::dismissAnotherBaDialog)
                .show();
        // Not cancelable, so only its OK button closes it.
        anotherBaDialog.setCancelable(false);
    }

    private void dismissAnotherBaDialog(DialogInterface dialog, int which) {
        // Dismisses only the dialog stored in anotherBaDialog, and only while it is still showing.
        if (anotherBaDialog != null && anotherBaDialog.isShowing()) {
            anotherBaDialog.dismiss();
        }
    }
}
