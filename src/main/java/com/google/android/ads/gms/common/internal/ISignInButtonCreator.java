package com.google.android.ads.gms.common.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

/**
 * Makes a sign-in button view in the services package from a context and a button config.
 */
public interface ISignInButtonCreator extends IInterface {
    IObjectWrapper a(IObjectWrapper iObjectWrapper, SignInButtonConfig signInButtonConfig) throws RemoteException;
}
