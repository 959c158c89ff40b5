/*
 * An empty final implementation of CommonApiProvider; Common creates the single instance stored in
 * Common.proxy.
 */
package com.google.android.ads.gms.common.internal.service;

public final class CommonApiProviderImpl implements CommonApiProvider {
}
