// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the outline points of a lip region, a face shape of six points (MakeupFaceData takes the two lip
// outlines as its two shapes), kept in outline order.
package com.torletro.youcammakeup.jniproxy;

public class LipOutline extends NativeShape {

    private static final int LEFT_CORNER = 0;
    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int RIGHT_CORNER = 3;
    private static final int BOTTOM_RIGHT = 4;
    private static final int BOTTOM_LEFT = 5;

    public LipOutline() {
        for (int i = LEFT_CORNER; i <= BOTTOM_LEFT; i++) {
            add(new FacePoint());
        }
    }

    public LipOutline(LipOutline other) {
        super(other);
    }

    public FacePoint getLeftCorner() {
        return get(LEFT_CORNER);
    }

    public void setLeftCorner(FacePoint value) {
        set(LEFT_CORNER, value);
    }

    public FacePoint getTopLeft() {
        return get(TOP_LEFT);
    }

    public void setTopLeft(FacePoint value) {
        set(TOP_LEFT, value);
    }

    public FacePoint getTopRight() {
        return get(TOP_RIGHT);
    }

    public void setTopRight(FacePoint value) {
        set(TOP_RIGHT, value);
    }

    public FacePoint getRightCorner() {
        return get(RIGHT_CORNER);
    }

    public void setRightCorner(FacePoint value) {
        set(RIGHT_CORNER, value);
    }

    public FacePoint getBottomRight() {
        return get(BOTTOM_RIGHT);
    }

    public void setBottomRight(FacePoint value) {
        set(BOTTOM_RIGHT, value);
    }

    public FacePoint getBottomLeft() {
        return get(BOTTOM_LEFT);
    }

    public void setBottomLeft(FacePoint value) {
        set(BOTTOM_LEFT, value);
    }
}
