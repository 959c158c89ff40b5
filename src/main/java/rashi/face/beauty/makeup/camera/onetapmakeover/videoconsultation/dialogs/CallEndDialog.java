package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.dialogs;

import android.app.Activity;
import android.text.format.DateFormat;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.network.FeedbackUploader;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

import ui.dialogs.AlertDialog;

/**
 * The dialog at the end of a consultation call: who the call was with, when it started, how long
 * it took and, for a paid call, the coins it cost and those left; the user rates the call (one to
 * five stars) before closing. A rating is sent with the call's id, the user's role (join type) and
 * the brand; closing runs onClose whether or not a rating was picked.
 */
public final class CallEndDialog {
    private static final int MAX_STARS = 5;

    private CallEndDialog() {
    }

    public static final class Builder {
        private final Activity activity;
        private boolean guest;
        private Runnable onClose;
        private int role;
        private String callId;
        private String brandId;
        /** The signed-in account; the rating goes with the account's token (a guest's access token). */
        private long accountId;
        private String accessToken;
        private boolean freeMode;
        /** The other side's picture; this plain dialog shows the name only. */
        private String avatar;
        private String name;
        private long credit;
        private long spentFee;
        private long durationSeconds;
        private long startTime;
        private int rating;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder guest(boolean guest) {
            this.guest = guest;
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.onClose = onClose;
            return this;
        }

        /** The user's side of the call as the server names it (10001 advisor, 10002 user). */
        public Builder role(int role) {
            this.role = role;
            return this;
        }

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder accountId(long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder freeMode(boolean freeMode) {
            this.freeMode = freeMode;
            return this;
        }

        public Builder avatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** The coins the user had when the call ended and those the call cost. */
        public Builder credit(long credit, long spentFee) {
            this.credit = credit;
            this.spentFee = spentFee;
            return this;
        }

        /** The call's length in seconds. */
        public Builder duration(long durationSeconds) {
            this.durationSeconds = durationSeconds;
            return this;
        }

        /** When the call started (ms since the epoch). */
        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public AlertDialog show() {
            final List<String> stars = new ArrayList<>();
            for (int i = 1; i <= MAX_STARS; i++) {
                stars.add(new String(new char[i]).replace('\0', '\u2605'));
            }
            AlertDialog dialog = new AlertDialog.StyledBuilder(activity)
                    .setRadioGroupWithConfirm(stars, -1, (d, which) -> rating = which + 1)
                    .setTitle(summary())
                    .setPositiveButton(R.string.dialog_Ok, (d, which) -> {
                        if (rating > 0) {
                            sendRating();
                        }
                        close();
                    })
                    .setCancelable(false)
                    .show();
            return dialog;
        }

        private CharSequence summary() {
            StringBuilder text = new StringBuilder();
            if (name != null) {
                text.append(name).append('\n');
            }
            if (startTime > 0) {
                text.append(DateFormat.getTimeFormat(activity).format(new Date(startTime))).append("  ");
            }
            text.append(VideoConsultationUtility.formatDuration(TimeUnit.SECONDS.toMillis(durationSeconds)));
            if (!freeMode && spentFee > 0) {
                text.append('\n').append(activity.getString(R.string.call_end_coins, spentFee, Math.max(0, credit - spentFee)));
            }
            text.append('\n').append(activity.getString(R.string.rating_prompt));
            return text;
        }

        private void sendRating() {
            final String token = guest ? accessToken : AccountManager.getAccountToken();
            DoNetworkCall.rateCall(guest, token, callId, rating, "", role, brandId,
                    new FeedbackUploader(Globals.getFeedbackConfig()))
                    .then(new PromisedTask.ResultCallback<DoNetworkCall.RateResponse>() {
                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            VideoConsultationUtility.Logger2.logErrorMessage("CallEndDialog", "rate call " + callId + " failed: " + error);
                        }
                    });
        }

        private void close() {
            if (onClose != null) {
                onClose.run();
            }
        }
    }
}
