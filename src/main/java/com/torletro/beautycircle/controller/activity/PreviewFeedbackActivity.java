package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.PfCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.disposables.Disposable;

/**
 * The feedback's last page: it shows the report (what the user wrote and the device it comes
 * from) and sends it (sendFeedback). Without a send of a subclass, the report goes out as an
 * e-mail the user sends from their mail app.
 */
public class PreviewFeedbackActivity extends BaseActivity {

    /** What the report holds besides the user's text. */
    public static class FeedbackOptions {
        /** The device facts (model, system, screen, ...). */
        public final boolean deviceInfo;

        private FeedbackOptions(boolean deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public static class FeedbackOptionsBuilder {
            private boolean deviceInfo = true;

            public FeedbackOptionsBuilder setDeviceInfo(boolean deviceInfo) {
                this.deviceInfo = deviceInfo;
                return this;
            }

            public FeedbackOptions build() {
                return new FeedbackOptions(deviceInfo);
            }
        }
    }

    private NetworkFeedback.FeedbackParam param;

    /**
     * The report of this device: the app, time zone, system and screen, with the files the
     * settings name attached (those that exist).
     */
    public static NetworkFeedback.FeedbackParam buildFeedbackParam(FeedbackOptions options, NetworkFeedback.FeedbackConfig config) {
        NetworkFeedback.FeedbackParam param = new NetworkFeedback.FeedbackParam();
        param.product = PfCommon.getContext().getPackageName();
        param.timeZone = TimeZone.getDefault().getID();
        param.language = Locale.getDefault().toString();
        if (options.deviceInfo) {
            DisplayMetrics metrics = PfCommon.getContext().getResources().getDisplayMetrics();
            param.osVersion = Build.VERSION.RELEASE;
            param.vendor = Build.MANUFACTURER;
            param.model = Build.MODEL;
            param.codeName = Build.DEVICE;
            param.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
        }
        if (config != null && config.attachmentPath != null) {
            for (String path : config.attachmentPath) {
                File file = path != null ? new File(path) : null;
                if (file != null && file.exists()) {
                    NetworkFile.FileAttachment attachment = new NetworkFile.FileAttachment();
                    attachment.path = path;
                    attachment.fileName = file.getName();
                    param.attachments.add(attachment);
                }
            }
        }
        return param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        setContentView(intent.getIntExtra("feedbackPreviewRes", R.layout.activity_preview_feedback));
        Object extra = intent.getSerializableExtra("FeedbackConfig");
        NetworkFeedback.FeedbackConfig config = extra instanceof NetworkFeedback.FeedbackConfig
                ? (NetworkFeedback.FeedbackConfig) extra : new NetworkFeedback.FeedbackConfig();
        param = buildFeedbackParam(new FeedbackOptions.FeedbackOptionsBuilder().build(), config);
        param.description = intent.getStringExtra("FeedbackDesc");
        param.email = intent.getStringExtra("FeedbackEmail");

        TextView preview = (TextView) findViewById(R.id.bc_feedback_preview_text);
        if (preview != null) {
            preview.setText(describe(param));
        }
        View send = findViewById(R.id.bc_feedback_send);
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFeedback(param.description, param);
                }
            });
        }
    }

    private static String describe(NetworkFeedback.FeedbackParam param) {
        return (param.description != null ? param.description : "") + "\n\n"
                + param.product + "\n" + param.model + " (" + param.vendor + "), Android " + param.osVersion + "\n"
                + param.screenResolution + ", " + param.language + ", " + param.timeZone;
    }

    /** Sends the report: here as an e-mail from the user's mail app, with the files attached. */
    protected void sendFeedback(String feedbackRes, NetworkFeedback.FeedbackParam param) {
        ArrayList<Uri> files = new ArrayList<>();
        for (NetworkFile.FileAttachment attachment : param.attachments) {
            files.add(Uri.fromFile(new File(attachment.path)));
        }
        Intent mail = new Intent(files.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, "[Feedback] " + param.product)
                .putExtra(Intent.EXTRA_TEXT, describe(param));
        if (!files.isEmpty()) {
            mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        startActivity(Intent.createChooser(mail, null));
        setResult(RESULT_OK);
        closePage();
    }

    /** The send has started: the page waits for it; backing out of the wait drops the send. */
    protected void handleSendProgress(Disposable sending) {
        showBusyIndicator(dialog -> sending.dispose());
    }

    protected void closePage() {
        hideBusyIndicator();
        finish();
    }
}
