/*
 * Video encoder wrapper exposing its native handle, size/rate configuration and release.
 */
package com.torletro.clrtc;

import org.webrtc.MediaCodecPfVideoEncoder;

public interface EncoderHandle {

    long getNativeHandle();
    void release();
    void configure(int width, int height, int FPS);
    MediaCodecPfVideoEncoder getEncoder();
}
