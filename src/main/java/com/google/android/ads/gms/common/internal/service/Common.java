/*
 * Creates the static objects for reaching the Common service once, at class initialization: a
 * client key, a CommonClientBuilder, the Api named Common.API that pairs them, and a
 * CommonApiProvider.
 */
package com.google.android.ads.gms.common.internal.service;

import com.google.android.ads.gms.common.annotation.KeepForSdk;
import com.google.android.ads.gms.common.api.Api;

public final class Common {

    @KeepForSdk
    public static final Api<Api.ApiOptions.NoOptions> api;
    public static final CommonApiProvider proxy;
    @KeepForSdk
    public static final Api.ClientKey<CommonServiceClient> clientKey;
    private static final Api.AbstractClientBuilder<CommonServiceClient, Api.ApiOptions.NoOptions> clientBuilder;

    static {
        // The Api constructor receives clientBuilder and clientKey, so these two assignments must
        // run before the Api is built.
        clientKey = new Api.ClientKey<>();
        clientBuilder = new CommonClientBuilder();
        api = new Api<>("Common.API", clientBuilder, clientKey);
        proxy = new CommonApiProviderImpl();
    }
}
