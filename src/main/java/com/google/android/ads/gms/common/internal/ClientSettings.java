package com.google.android.ads.gms.common.internal;

import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.signin.SignInOptions;

import java.util.Collections;
import java.util.Set;

/**
 * The account and scopes a client connects with: c() the scopes asked for, h() the sign-in options,
 * a(Integer) the id of the client session that uses them.
 */
public final class ClientSettings {
    private final Set<Scope> scopes;
    private final SignInOptions signInOptions;
    private Integer clientSessionId;

    public ClientSettings() {
        this(Collections.<Scope>emptySet(), new SignInOptions());
    }

    public ClientSettings(Set<Scope> scopes, SignInOptions signInOptions) {
        this.scopes = scopes;
        this.signInOptions = signInOptions;
    }

    public final Set<Scope> c() {
        return scopes;
    }

    public final void a(Integer sessionId) {
        this.clientSessionId = sessionId;
    }

    public final SignInOptions h() {
        return signInOptions;
    }
}
