/*
 * An empty binder interface type; CommonServiceClient returns either a local instance of it or a
 * CommonServiceProxy.
 */
package com.google.android.ads.gms.common.internal.service;

import android.os.IInterface;

public interface CommonServiceInterface extends IInterface {
}
