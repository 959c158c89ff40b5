package com.torletro.clrtc;

/**
 * The outcome of a call to the RTC engine: the result, or what went wrong.
 */
public interface RtcCallback {

    void onResult(Object result);

    void onError(Object error);
}
