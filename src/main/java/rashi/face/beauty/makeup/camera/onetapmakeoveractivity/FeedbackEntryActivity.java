/*
 * Adds a click listener that opens Y4BEditFeedbackActivity for a result, passing the feedback
 * config with its attachment list emptied.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.view.View;

import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.pf.common.utility.Toasts;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

abstract class FeedbackEntryActivity extends BaseFeedbackActivity {

    final View.OnClickListener feedbackEntryClickListener = this::openEditFeedback;

    private void openEditFeedback(View v) {
        NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        if (config == null) {
            // Without a config the user gets a toast and no screen opens.
            Toasts.showText("Can't not get application context, failed to enter feedback page");
            return;
        }
        config.attachmentPath = Collections.emptyList();
        // Request code 48159 tags the result that comes back when the edit screen finishes.
        startActivityForResult(new Intent()
                        .setClass(this, Y4BEditFeedbackActivity.class)
                        .putExtra("FeedbackConfig", config),
                48159);
    }

}
