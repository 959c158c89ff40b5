// Stand-in for the mobile ads SDK (ads are not rebuilt here): a request for an ad, with no targeting.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The SDK's "no fill" error code: no ad came back. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
