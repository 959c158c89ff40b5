// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// one camera frame handed to the live engine.
package com.torletro.youcammakeup.jniproxy;

public class FrameInput {

    private int width;
    private int height;
    private int rotation;
    private boolean frontCamera;

    public FrameInput() {
    }

    public FrameInput(FrameInput other) {
        width = other.width;
        height = other.height;
        rotation = other.rotation;
        frontCamera = other.frontCamera;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int value) {
        rotation = value;
    }

    public boolean getFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean value) {
        frontCamera = value;
    }
}
