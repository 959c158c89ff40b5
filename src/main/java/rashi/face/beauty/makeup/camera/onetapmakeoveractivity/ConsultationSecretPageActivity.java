/*
 * Builds a consultation-mode settings page that shows stored values (expiry time, brand, store and
 * device text) and binds rows that change the store or brand, open feedback, or flush queued
 * analytics events. initViews fills everything in one pass, and most clickable rows go through
 * HangupFilters wrappers made for this activity. Changing the store runs a reactive call on an IO
 * thread, switches back to the main thread, and closes a busy session however it ends; only a
 * successful result clears the brand cache and relaunches the brand screen. The flush row reads
 * the pending-event state when it is set up, and after a confirmed flush the same setup method
 * runs again to refresh the row's label and listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.uma.countly.CountlySdk;
import com.pf.common.utility.Locales;
import com.pf.common.utility.HangupFilters;

import java.text.SimpleDateFormat;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ItemViewHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.FlushEventsProgressDialog;

import ui.dialogs.AlertDialog;

/**
 * A custom setting activity is used for consultation mode.
 */
public final class ConsultationSecretPageActivity extends FeedbackEntryActivity {

    @Override
    protected void initViews() {
        // Each step looks up its own views by id and reads no other step's result, so each can be
        // moved or removed on its own.
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();
        showExpiredDate();
        showBrandId();
        setupChangeBrandIdButton();
        showStoreId();
        showDeviceId();
        setupFlushEventsButton();
    }

    @Override
    protected int getLayoutResId() {
        // All findViewById lookups in initViews resolve against this layout, so every id used
        // below must exist in it.
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected String getPageName() {
        return "consultationSecretPageActivity";
    }

    private void setupBackButton() {
        ImageView back = findViewById(R.id.btn_setting_back);
        back.setImageResource(R.drawable.image_selector_camera_back_btn);
        // The back arrow calls onBackPressed, so it acts exactly like the system back key.
        back.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        View changeStoreItem = findViewById(R.id.changeStoreButton);
        // The cast gives the method reference the View.OnClickListener type before HangupFilters
        // wraps it for this activity.
        ItemViewHelper.bindGotoItem(changeStoreItem, R.string.consultation_change_store,
                HangupFilters.wrapClickListener(HangupFilters.forActivity(this), (View.OnClickListener) this::onChangeStoreClicked));
    }

    private void onChangeStoreClicked(View v) {
        changeStore();
    }

    private void changeStore() {
        // The busy session is opened before the subscription, and doFinally closes it on success,
        // error or disposal. Errors go to an empty consumer, so a failed call only closes the
        // session and leaves the page as it was.
        final BusySession session = openDefaultSession();
        addDisposable(ConsultationModeUnit.enterCMWithBrandSetting()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(this::resetConsultation, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Runs as the completion action on the main thread, and only when enterCMWithBrandSetting
     * completes without error. The brand download cache is cleared before the brand screen is
     * launched.
     */
    private void resetConsultation() throws Exception {
        ConsultationModeUnit.clearBrandDownloadCache();
        ConsultationModeUnit.launchBrandActivityIfEnabled(ConsultationSecretPageActivity.this);
    }

    private void setupFeedbackButton() {
        View feedbackItem = findViewById(R.id.sendFeedbackButton);
        ItemViewHelper.bindGotoItem(feedbackItem, R.string.consultation_feedback, feedbackEntryClickListener);
    }

    private void showExpiredDate() {
        final TextView text = findViewById(R.id.consultationExpiredDate);
        long ts = QuickLaunchPreferenceHelper.QuickLaunchState.getConsultationExpiredTime();
        // A time of zero or below leaves the label with whatever the layout gives it. A positive
        // value is read as epoch milliseconds in the device time zone; for example, 86400000 is
        // one day after the epoch and prints as 1970/01/02 plus the local clock time.
        if (ts > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locales.getDefaultLocale());
            String expiredDate = format.format(ts);
            text.setText(expiredDate);
        }
    }

    private void showBrandId() {
        final TextView text = findViewById(R.id.consultationBrandID);
        String brandId = ConsultationModeUnit.getBrandId();
        text.setText(brandId);
    }

    private void setupChangeBrandIdButton() {
        View changeBrandIdButton = findViewById(R.id.changeBrandIdButton);
        ItemViewHelper.bindGotoItem(changeBrandIdButton, R.string.consultation_change_id,
                HangupFilters.wrapClickListener(HangupFilters.forActivity(this), (View.OnClickListener) this::onCloseClicked));
    }

    private void onCloseClicked(View v) {
        // The activity and its support object are passed so that changeBrandId can work against
        // this screen.
        ConsultationModeUnit.changeBrandId(ConsultationSecretPageActivity.this, support);
    }

    private void showStoreId() {
        final TextView textView = findViewById(R.id.consultationStoreID);
        textView.setText(ConsultationModeUnit.getStoreId());
    }

    private void showDeviceId() {
        final TextView textView = findViewById(R.id.consultationDeviceID);
        // The device-id row shows the text returned by getMailContent.
        textView.setText(ConsultationModeUnit.getMailContent());
    }

    /**
     * Runs from initViews and again as the after-flush callback, so each call sets the label and
     * listener from the current queue state. When nothing is pending the listener is removed, so a
     * tap on the row does nothing.
     */
    private void setupFlushEventsButton() {
        RelativeLayout flushEventsBtn = findViewById(R.id.flushAllEventsBtn);
        TextView tvFlush = findViewById(R.id.eventsQueueStatus);
        if (CountlySdk.hasPendingEvents()) {
            tvFlush.setText(R.string.pending);
            flushEventsBtn.setOnClickListener(
                    HangupFilters.wrapClickListener(HangupFilters.forActivity(this),
                            (View.OnClickListener) this::openFeedbackIntent));
        } else {
            tvFlush.setText(R.string.all_sent);
            flushEventsBtn.setOnClickListener(null);
        }
    }

    private void openFeedbackIntent(View v) {
        // Network availability is checked before the prompt. setupFlushEventsButton is passed
        // along so that the row updates after the flush.
        if (YMKNetworkAPI.isNetworkAvailable()) {
            showFlushConfirmDialog(this::setupFlushEventsButton);
        } else {
            showNoConnectionDialog();
        }

    }

    /**
     * Only the positive button starts a flush. Cancel has no listener and starts nothing.
     */
    private void showFlushConfirmDialog(Runnable afterFlushEvents) {
        new AlertDialog.StyledBuilder(ConsultationSecretPageActivity.this)
                .useNoTitleStyle()
                .setMessage(R.string.flush_events_prompt)
                .setPositiveButton(R.string.btn_yes, HangupFilters.wrapClickListener(HangupFilters.forActivity(this),
                        (dialog, which) -> onFlushConfirmed(afterFlushEvents, dialog, which)))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    private void onFlushConfirmed(Runnable afterFlushEvents, DialogInterface dialog, int which){
        // The dialog and button index are not used. The progress dialog gets the refresh runnable
        // to run after it flushes.
        new FlushEventsProgressDialog(ConsultationSecretPageActivity.this, afterFlushEvents).show();
    }

    private void showNoConnectionDialog() {
        // The retry button has no listener attached, so a new attempt starts only from another tap
        // on the flush row.
        new AlertDialog.StyledBuilder(ConsultationSecretPageActivity.this).useNoTitleStyle().setMessage(R.string.check_connection_prompt).setPositiveButton(R.string.more_retry, null).show();
    }
}
