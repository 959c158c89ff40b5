// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here).
package com.torletro.youcammakeup.jniproxy;

public class FrameInput {
}
