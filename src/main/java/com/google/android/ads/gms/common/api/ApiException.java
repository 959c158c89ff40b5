package com.google.android.ads.gms.common.api;

/**
 * A call of an API that failed, with the status it failed with.
 */
public class ApiException extends Exception {
    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.toString());
        this.mStatus = status;
    }
}
