package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.model.network.Key;

import daltarex.DaltaRex;

public final class DaltaRexInitializer {

    private static final Object initLock = new Object();
    private static volatile boolean initialized = false;

    /**
     * Registers the account provider with DaltaRex once per process. Later calls find the flag set
     * and do nothing.
     */
    public static void init() {
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    DaltaRex.setAccount(new AccountInfoProvider());
                    initialized = true;
                }
            }
        }
    }

    /**
     * Runs init first so the account is set before the token. live must be non-null, and its
     * domainUrl is what gets passed as the user token.
     */
    public static void setLiveDomain(Key.Init.Response.Live live) {
        init();
        DaltaRex.setUserToken(live.domainUrl);
    }
}
