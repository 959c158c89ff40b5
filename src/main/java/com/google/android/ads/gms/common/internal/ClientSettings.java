package com.google.android.ads.gms.common.internal;

/**
 * The account and scopes a client connects with. The clients here take it from their builder;
 * none of them reads a setting of it.
 */
public final class ClientSettings {
}
