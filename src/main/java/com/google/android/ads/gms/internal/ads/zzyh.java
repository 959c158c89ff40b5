package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;

/**
 * A listener that the unified native ad takes (its code 26). It has no calls of its own.
 */
public interface zzyh extends IInterface {

}
