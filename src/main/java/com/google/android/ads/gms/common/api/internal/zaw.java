package com.google.android.ads.gms.common.api.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApi;

/**
 * A GoogleApi whose client a connectionless client (zax) holds.
 */
public class zaw<O extends Api.ApiOptions> extends GoogleApi<O> {
    public zaw(Context context, Api<O> api, O options, Looper looper) {
        super(context, api, options, looper);
    }
}
