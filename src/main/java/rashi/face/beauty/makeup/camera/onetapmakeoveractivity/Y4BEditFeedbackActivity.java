/*
 * Sends the edit screen's preview step to Y4BPreviewFeedbackActivity, copying the entered fields
 * into intent extras and starting it for a result.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;

import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.renvivel.model.Model;

import java.util.ArrayList;

public final class Y4BEditFeedbackActivity extends EditFeedbackActivity {
    @Override
    protected void openPreviewFeedback(int feedbackRes, NetworkFeedback.FeedbackConfig config, String desc, String email, ArrayList<Uri> attachImages, int previewRes, boolean isBatchUpload) {
        Intent intent = new Intent();
        // isBatchUpload travels under the key IsOneOnOne, and feedbackRes is not put in the
        // intent.
        intent
                .setClass(this, Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackConfig", config)
                .putExtra("FeedbackDesc", desc)
                .putExtra("FeedbackEmail", email)
                .putExtra("feedbackPreviewRes", previewRes)
                .putExtra("IsOneOnOne", isBatchUpload);
        // Images go as one JSON array string; with a null list the FeedbackImage extra is left out
        // entirely.
        if (attachImages != null) {
            intent.putExtra("FeedbackImage", Model.listToJsonArray(attachImages).toString());
        }
        // 48160 is the request code for the preview screen's result.
        startActivityForResult(intent, 48160);
    }
}
