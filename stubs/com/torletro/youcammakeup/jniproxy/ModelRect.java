// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a rectangle of a makeup model (brow, eye, upper and lower model), handed to the renderer as it is.
// It is not NativeFaceRect (a detected face in image pixels); no caller reads or sets its sides.
package com.torletro.youcammakeup.jniproxy;

public class ModelRect {
}
