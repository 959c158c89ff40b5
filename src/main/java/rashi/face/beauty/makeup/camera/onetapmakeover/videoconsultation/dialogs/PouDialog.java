/*
 * Shows a gift dialog filled with a gift's amount, image, title and description, and lets a
 * signed-in user claim the gift through a network call. The Builder reads the gift fields, an
 * optional dismiss callback and an alert flag, and the private constructor copies them. onCreate
 * then binds the views and wires the claim button. A claim closes the dialog at once. When the
 * result arrives, the dialog either shows a styled alert that closes itself after two seconds or
 * posts onDismiss to the activity's UI thread, depending on showAlert and the activity's hangup
 * filter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

import w.PfImageView;
import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

public class PouDialog extends BaseDialog {
    /**
     * Log tag for both the success and the failure message of the claim.
     */
    private final String tag = "POUDialog";

    private final Activity activity;
    private final long amount;
    private final String imageUrl;
    private final String title;
    private final String description;
    private final long giftId;
    private final Runnable onDismiss;
    private final boolean showAlert;

    /**
     * Only assigned in applyWindowStyle, so setupClaimButton has to run after that assignment, as
     * it does there.
     */
    private TextView  claimButton;

    private PouDialog(Builder builder) {
        super(builder.activity, builder.layoutId, 0);
        this.activity = builder.activity;
        this.amount = builder.amount;
        this.imageUrl = builder.imageUrl;
        this.title = builder.title;
        this.description = builder.description;
        this.giftId = builder.giftId;
        this.onDismiss = builder.onDismiss;
        this.showAlert = builder.showAlert;

        // Back press and outside touches cannot close the dialog; only the claim button paths
        // dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowStyle();
    }

    /**
     * The local views shadow the fields of the same names, so the stored values are reached
     * through this; an amount of 500 is shown as the text "500".
     */
    private void applyWindowStyle() {
        TextView amount          = findViewById(R.id.amount);
        TextView description    = findViewById(R.id.description);
        TextView title          = findViewById(R.id.title);
        claimButton             = findViewById(R.id.btnWelcomeGiftConfirm);
        PfImageView giftDialog  = findViewById(R.id.imgGift);
        amount.setText(String.valueOf(this.amount));

        giftDialog.setImageURI(Uri.parse(imageUrl));

        description.setText(this.description);
        title.setText(this.title);
        setupClaimButton();

    }

    /**
     * The account is checked once, when the views are bound; a sign-in after that does not change
     * the listener.
     */
    private void setupClaimButton() {
        // Without an account the claim button only closes the dialog.
        if (AccountManager.getUserInfo() == null) {
            claimButton.setOnClickListener(view -> dismiss());
            return;
        }

        claimButton.setOnClickListener(view -> onClaimClicked(view));

    }

    private void onClaimClicked(View view) {
        // The dialog closes before the claim result arrives. onDismiss runs after an error, after
        // the alert auto-closes, or on success when showAlert is false.
        dismiss();
        // The claim uses the current account token and the gift's type id taken from the gift
        // detail in the Builder.
        DoNetworkUser.claimGift(AccountManager.getAccountToken(), giftId)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        // The result is cast to Void and its value is never read; reaching onDone
                        // is what counts as success.
                        onClaimed((Void) result);
                    }

                    protected void onClaimed(Void result) {
                        // If showAlert is true but the activity fails the hangup filter, neither
                        // branch runs and onDismiss is not called from here.
                        if (showAlert && HangupFilters.forActivity(activity).pass()) {
                            final Dialog dialog = new AlertDialog.StyledBuilder(activity)
                                    .useNoTitleStyle()
                                    .setTitle(String.format(activity.getResources().getString(R.string.get_pou_prompt), String.valueOf(amount)))
                                    .show();

                            // The alert closes itself 2 seconds (2000 ms) after it is shown,
                            // through a post to the main thread.
                            PfCommon.postToMainThreadDelayed(() -> dismissAlert(dialog), TimeUnit.SECONDS.toMillis(2));
                        } else if (!showAlert) {
                            activity.runOnUiThread(onDismiss);
                        }
                        VideoConsultationUtility.Logger2.logDebug(tag,"claimGift success");
                    }

                    private void dismissAlert(Dialog dialog) {
                        // If the alert was already closed, or the activity no longer passes the
                        // filter, onDismiss is skipped.
                        if (HangupFilters.forActivity(activity).pass() && dialog.isShowing()) {
                            dialog.dismiss();
                            activity.runOnUiThread(onDismiss);
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        VideoConsultationUtility.Logger2.logErrorMessage(tag,"claimGift fail, task error: " + error);
                        // A failed claim still runs onDismiss, so the caller moves on whether or
                        // not the gift was claimed.
                        activity.runOnUiThread(onDismiss);
                    }
                });
    }

    /**
     * The gift fields are read once from the gift detail; onDismiss stays null and showAlert stays
     * false until their setters are called.
     */
    public static class Builder {
        private final Activity activity;
        private final int layoutId;
        private final long amount;
        private final long giftId;
        private final String imageUrl;
        private final String description;
        private final String title;
        private Runnable onDismiss;
        private boolean showAlert;

        public Builder(Activity activity, DoNetworkUser.GiftDetail giftDetail) {
            this.activity = activity;
            this.layoutId = R.layout.dialog_one_to_one_pou;
            this.amount = giftDetail.getGiftInfo().getAmount();
            this.imageUrl = giftDetail.getGiftInfo().getImgUrl();
            this.title = giftDetail.getGiftInfo().getTitle();
            this.description = giftDetail.getGiftInfo().getDescription();
            this.giftId = giftDetail.getTypeId();
        }

        public Builder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public Builder setShowAlert(boolean showAlert) {
            this.showAlert = showAlert;
            return this;
        }

        public PouDialog build() {
            return new PouDialog(this);
        }

        /**
         * Builds and shows the dialog in one call, and returns the dialog that is now showing.
         */
        public PouDialog show() {
            PouDialog pouDialog = build();
            pouDialog.show();
            return pouDialog;
        }
    }
}
