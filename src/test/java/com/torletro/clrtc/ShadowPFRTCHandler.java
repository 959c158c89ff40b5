// Stand-in for the device's native RTC client (the "DO" library behind PFRTCHandler's native
// calls, with WebRTC's peer connection; test class path only, registered with Robolectric in
// robolectric.properties): native code cannot load on the JVM. As the client does, it reports
// itself ready with new connection credentials when it is created and when its peer connection is
// set up again, reports the streaming ready once asked to stream, keeps the webcam and microphone
// switches, and offers one video profile (0, 640x360). No media is sent or received.
package com.torletro.clrtc;

import android.content.Context;

import com.torletro.beautycircle.utility.doserver.Logger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(PFRTCHandler.class)
public class ShadowPFRTCHandler {
    private static final AtomicInteger connections = new AtomicInteger();

    @RealObject
    private PFRTCHandler client;
    private volatile boolean webcamEnabled;
    private volatile boolean microphoneEnabled;

    private void reportReady() {
        int n = connections.incrementAndGet();
        client.OnRtcReady("stand-in-ice-pwd-" + n, "stand-in-fingerprint-" + n);
    }

    @Implementation
    protected long nCreatePfRTCClient(Context context, Logger logger, String tempDirPath) {
        reportReady();
        return 1L;
    }

    @Implementation
    protected boolean nReInitPeerConnection() {
        reportReady();
        return true;
    }

    @Implementation
    protected boolean nStartStreaming() {
        client.OnStreamingReady();
        return true;
    }

    @Implementation
    protected boolean nSetEnableWebcam(boolean enable) {
        webcamEnabled = enable;
        return true;
    }

    @Implementation
    protected boolean nIsWebcamEnabled() {
        return webcamEnabled;
    }

    @Implementation
    protected boolean nSetEnableMicrophone(boolean enable) {
        microphoneEnabled = enable;
        return true;
    }

    @Implementation
    protected boolean nIsMicrophoneEnabled() {
        return microphoneEnabled;
    }

    @Implementation
    protected String nGetWebcamEncodeProfileList() {
        return "[0]";
    }

    @Implementation
    protected String nGetWebcamDecodeProfileList() {
        return "[0]";
    }

    @Implementation
    protected int[] nGetWebcamResolution(int profile) {
        return new int[]{640, 360};
    }

    @Implementation
    protected boolean nReleasePfRTCClient() {
        return true;
    }

    @Implementation
    protected boolean nSetJoinResult(String deviceId, int[] serverSupportedProfiles, String stunServerUrl, String turnServerUrl, int maxQosOut) {
        return true;
    }

    @Implementation
    protected boolean nSetEglContext(Object eglContext) {
        return true;
    }

    @Implementation
    protected boolean nLeaveEvent() {
        return true;
    }

    @Implementation
    protected boolean nUpdateDownloadCount(int speakerCount, int listenerCount, int downloadCount) {
        return true;
    }

    @Implementation
    protected boolean nSetPinkNoiseEnabled(boolean enabled, int min, int max) {
        return true;
    }

    @Implementation
    protected boolean nSetPoorConnectionAudioHintEnabled(boolean enabled, int threshold) {
        return true;
    }

    @Implementation
    protected boolean nSetWebcamProfile(int profile) {
        return true;
    }
}
