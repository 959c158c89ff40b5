/*
 * An empty interface; Common.proxy holds a CommonApiProviderImpl under this type.
 */
package com.google.android.ads.gms.common.internal.service;

public interface CommonApiProvider {
}
