/*
 * Callbacks that receive a connection bundle, an int cause with a remote flag, or a
 * ConnectionResult.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.ads.gms.common.ConnectionResult;

public interface zabt {
    void a(Bundle bundle);

    void a(int cause, boolean remote);

    void a(ConnectionResult result);
}
