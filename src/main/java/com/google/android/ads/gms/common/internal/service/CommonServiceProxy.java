/*
 * Wraps a remote IBinder as a CommonServiceInterface. CommonServiceClient creates one when the
 * binder has no local CommonServiceInterface.
 */
package com.google.android.ads.gms.common.internal.service;

import android.os.IBinder;

/**
 * Remote-side stub. Its descriptor must match CommonServiceClient.getServiceDescriptor().
 */
public final class CommonServiceProxy extends com.google.android.ads.gms.internal.base.zaa implements CommonServiceInterface {
    /**
     * The constructor is package-private, so only classes in this package, such as
     * CommonServiceClient, can create the proxy.
     */
    CommonServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.common.internal.service.ICommonService");
    }
}
