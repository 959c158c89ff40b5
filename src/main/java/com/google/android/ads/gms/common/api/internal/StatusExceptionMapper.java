package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.Status;

/**
 * Turns a failed call's status into the exception that fails its task.
 */
public interface StatusExceptionMapper {
    Exception a(Status status);
}
