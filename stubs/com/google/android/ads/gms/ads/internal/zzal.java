// Stand-in for the ads engine's ad manager (the ad service is not rebuilt here): it keeps what it
// was made with and reaches no ad server, so an ad request through it gets no ad.
package com.google.android.ads.gms.ads.internal;

import android.content.Context;

import com.google.android.ads.gms.internal.ads.zzalg;
import com.google.android.ads.gms.internal.ads.zzbbi;
import com.google.android.ads.gms.internal.ads.zzwf;

public final class zzal {
    private final Context context;
    private final zzwf adSize;
    private final String adUnitId;
    private final zzalg adapterCreator;
    private final zzbbi runnerSettings;
    private final zzv sessionManager;

    public zzal(Context context, zzwf adSize, String adUnitId, zzalg adapterCreator,
            zzbbi runnerSettings, zzv sessionManager) {
        this.context = context;
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        this.adapterCreator = adapterCreator;
        this.runnerSettings = runnerSettings;
        this.sessionManager = sessionManager;
    }
}
