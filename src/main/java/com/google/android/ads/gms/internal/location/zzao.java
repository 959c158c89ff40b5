package com.google.android.ads.gms.internal.location;

import android.os.IInterface;

/**
 * The location manager service of the services package. None of its calls is made here.
 */
public interface zzao extends IInterface {

}
