// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

public class MediaCodecVideoDecoder {

    private static volatile boolean debugDump;
    private static volatile String debugDumpPath;

    /**
     * Whether decoded frames are written to the dump path.
     */
    public static void setDebugDump(boolean enabled) {
        debugDump = enabled;
    }

    public static void setDebugDumpPath(String path) {
        debugDumpPath = path;
    }
}
