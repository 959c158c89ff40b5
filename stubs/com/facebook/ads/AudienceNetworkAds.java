// Stand-in for the Audience Network ad SDK (ads are not rebuilt here): there is nothing to set up.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
