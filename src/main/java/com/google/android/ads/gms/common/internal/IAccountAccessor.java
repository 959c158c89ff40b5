package com.google.android.ads.gms.common.internal;

import android.os.IInterface;

/**
 * The signed-in account's accessor that the sign-in service hands on (a binder of its own); a
 * client gives it to its service with the scopes granted.
 */
public interface IAccountAccessor extends IInterface {
}
