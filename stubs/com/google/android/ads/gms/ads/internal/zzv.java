// Stand-in for the ads engine's session manager that its ad managers share (the ad service is not
// rebuilt here): it holds no session.
package com.google.android.ads.gms.ads.internal;

public final class zzv {
}
