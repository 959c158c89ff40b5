package com.google.android.ads.gms.common.api;

/**
 * The result of a call turned into another call by a ResultTransform.
 */
public abstract class TransformedResult<R extends Result> {
}
