package com.renvivel.utility;

import android.content.Context;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import com.torletro.beautycircle.model.network.NetworkFeedback;

/** What follows a sent feedback report: its attachments are done with, so the shared config drops them. */
public final class FeedbackSentHandler {
    private FeedbackSentHandler() {
    }

    public static void handle(Context context) {
        NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        if (config != null) {
            config.attachmentPath = Collections.emptyList();
        }
    }
}
