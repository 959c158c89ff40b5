/*
 * Loads a live stream's preview image for a target id into an image view by delegating to the live
 * core manager.
 */
package com.torletro.beautycircle.utility;

import android.widget.ImageView;

import ycl.livecore.utility.LivePreviewImageManager;

public class LivePreviewImageHelper {

    public static void loadLivePreview(Long targetId, ImageView preview) {
        LivePreviewImageManager.loadPreview(targetId, preview);
    }
}
