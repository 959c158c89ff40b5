package com.google.android.ads.gms.common.internal;

import com.google.android.ads.gms.common.api.ApiException;
import com.google.android.ads.gms.common.api.Status;

/**
 * Turns a failed call's status into the exception that fails its task.
 */
public final class ApiExceptionUtil {
    private ApiExceptionUtil() {
    }

    public static ApiException a(Status status) {
        return new ApiException(status);
    }
}
