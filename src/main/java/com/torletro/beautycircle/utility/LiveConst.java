package com.torletro.beautycircle.utility;

/**
 * Values shared by the live screens.
 */
public final class LiveConst {
    /** What the live schedule screen shows: the schedule, past streams, or the video wall. */
    public enum LiveEpgMode {
        Epg,
        PastStreaming,
        VideoWall
    }

    private LiveConst() {
    }
}
