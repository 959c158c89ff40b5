package com.google.android.ads.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A native ad: its parts are read from the ad that the ad service loaded.
 */
public abstract class NativeAd {

    /** One image of the ad: a() its drawable, b() its address, c() its scale. */
    public abstract static class Image {
        public abstract Drawable a();

        public abstract Uri b();

        public abstract double c();
    }

    /** The ad's AdChoices text and images. */
    public abstract static class AdChoicesInfo {
    }
}
