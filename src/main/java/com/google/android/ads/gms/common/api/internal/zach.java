package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface zach {
    /**
     * Called when sign-in succeeded.
     *
     * @param accountAccessor accessor for the signed-in account.
     * @param scopeSet        scopes from the client settings.
     */
    void a(IAccountAccessor accountAccessor, Set<Scope> scopeSet);

    /**
     * Receives either the sign-in failure or the resolve-account failure.
     */
    void b(ConnectionResult result);
}
