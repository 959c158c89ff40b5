/*
 * A concrete CommonCallbacksStub whose onResult does nothing, so a dispatched status code is
 * accepted and dropped.
 */
package com.google.android.ads.gms.common.internal.service;

import android.os.RemoteException;

public class CommonCallbacksAdapter extends CommonCallbacksStub {
    @Override
    public void onResult(int statusCode) throws RemoteException {}
}
