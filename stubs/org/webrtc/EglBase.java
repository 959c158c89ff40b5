// Stand-in for the WebRTC library (a video engine and renderer that no registry serves): only the
// members the app calls; it renders and encodes nothing.
package org.webrtc;

public interface EglBase {

    int[] CONFIG_PLAIN = {};
    int[] CONFIG_RECORDABLE = {};

    interface Context {
    }
}
