package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.renvivel.model.Model;

import java.util.ArrayList;

/**
 * The first feedback page: the user writes what happened and an e-mail to answer to, then goes on
 * to the preview (openPreviewFeedback), which sends it. The intent carries the settings
 * ("FeedbackConfig") and, optionally, the two pages' layouts ("feedbackEditRes",
 * "feedbackPreviewRes").
 */
public class EditFeedbackActivity extends BaseActivity {

    private static final int REQUEST_PREVIEW = 48160;

    private NetworkFeedback.FeedbackConfig config;
    private int feedbackRes;
    private int previewRes;

    /** The settings of a feedback with nothing attached. */
    public static NetworkFeedback.FeedbackConfig defaultFeedbackConfig() {
        return new NetworkFeedback.FeedbackConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(intent.getIntExtra("feedbackEditRes", R.layout.activity_edit_feedback));
        Object extra = intent.getSerializableExtra("FeedbackConfig");
        config = extra instanceof NetworkFeedback.FeedbackConfig ? (NetworkFeedback.FeedbackConfig) extra : defaultFeedbackConfig();
        feedbackRes = intent.getIntExtra("feedbackRes", 0);
        previewRes = intent.getIntExtra("feedbackPreviewRes", R.layout.activity_preview_feedback);

        final EditText description = (EditText) findViewById(R.id.bc_feedback_description);
        final EditText email = (EditText) findViewById(R.id.bc_feedback_email);
        View next = findViewById(R.id.bc_feedback_next);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPreviewFeedback(feedbackRes, config,
                            description != null ? description.getText().toString() : "",
                            email != null ? email.getText().toString() : "",
                            null, previewRes, false);
                }
            });
        }
    }

    /** Opens the preview page with what the user wrote; it answers under REQUEST_PREVIEW. */
    protected void openPreviewFeedback(int feedbackRes, NetworkFeedback.FeedbackConfig config, String desc, String email,
            ArrayList<Uri> attachImages, int previewRes, boolean isBatchUpload) {
        Intent intent = new Intent(this, PreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", config)
                .putExtra("FeedbackDesc", desc)
                .putExtra("FeedbackEmail", email)
                .putExtra("feedbackRes", feedbackRes)
                .putExtra("feedbackPreviewRes", previewRes)
                .putExtra("IsOneOnOne", isBatchUpload);
        if (attachImages != null) {
            intent.putExtra("FeedbackImage", Model.listToJsonArray(attachImages).toString());
        }
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    /** A sent feedback closes this page too, with the same result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
