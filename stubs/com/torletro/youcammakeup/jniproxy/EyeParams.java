// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the eye parameters the engine applied last, kept to render the next pass the same way: the
// two iris radii.
package com.torletro.youcammakeup.jniproxy;

public class EyeParams {

    private float leftIrisRadius;
    private float rightIrisRadius;

    public float getLeftIrisRadius() {
        return leftIrisRadius;
    }

    public float getRightIrisRadius() {
        return rightIrisRadius;
    }

    public void setIrisRadii(float left, float right) {
        leftIrisRadius = left;
        rightIrisRadius = right;
    }

    void copyTo(EyeParams out) {
        out.setIrisRadii(leftIrisRadius, rightIrisRadius);
    }
}
