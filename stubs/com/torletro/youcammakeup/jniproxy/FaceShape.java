// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// six outline points of a face shape (the app's name for NativeShape): first to sixth are the
// shape's points 0 to 5.
package com.torletro.youcammakeup.jniproxy;

public class FaceShape extends NativeShape {

    private static final int POINTS = 6;

    public FaceShape() {
        for (int i = 0; i < POINTS; i++) {
            add(new FacePoint());
        }
    }

    public FaceShape(NativeShape other) {
        super(other);
        while (size() < POINTS) {
            add(new FacePoint());
        }
    }

    public FacePoint getFirstPoint() {
        return get(0);
    }

    public FacePoint getSecondPoint() {
        return get(1);
    }

    public FacePoint getThirdPoint() {
        return get(2);
    }

    public FacePoint getFourthPoint() {
        return get(3);
    }

    public FacePoint getFifthPoint() {
        return get(4);
    }

    public FacePoint getSixthPoint() {
        return get(5);
    }

    /** True when the six points are at the same places. */
    public boolean isEqualTo(FaceShape other) {
        if (other == null) {
            return false;
        }
        for (int i = 0; i < POINTS; i++) {
            FacePoint a = get(i);
            FacePoint b = other.get(i);
            if (a.getX() != b.getX() || a.getY() != b.getY()) {
                return false;
            }
        }
        return true;
    }
}
