package com.google.android.ads.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that shows a native ad's main image or video.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
