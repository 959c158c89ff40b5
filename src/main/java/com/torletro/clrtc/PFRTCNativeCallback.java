/*
 * Callbacks for streaming and RTC readiness, errors, stats, QoS and low bandwidth; @Keep stops
 * code shrinking from renaming or removing them.
 */
package com.torletro.clrtc;

import android.support.annotation.Keep;

import java.util.Map;

interface PFRTCNativeCallback {

    @Keep
    void OnStreamingReady();

    @Keep
    void OnRtcReady(String type, String sdp);

    @Keep
    void OnRtcError(int code, String msg);

    @Keep
    void OnStatInfo(Map<String, Integer> fields);

    @Keep
    void OnQosInfo(Map<String, Integer> fields);

    @Keep
    void OnLowBandwidth();
}
