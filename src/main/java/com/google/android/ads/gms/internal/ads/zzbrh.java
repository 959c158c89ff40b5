package com.google.android.ads.gms.internal.ads;

/**
 * Marks a class that stands for the message type T of the ads engine. It has no calls of its own.
 */
public interface zzbrh<T> {
}
