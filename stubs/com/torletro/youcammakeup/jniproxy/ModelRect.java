// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// a rectangle of a makeup model.
package com.torletro.youcammakeup.jniproxy;

public class ModelRect {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public ModelRect() {
    }

    public ModelRect(ModelRect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int value) {
        left = value;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int value) {
        top = value;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int value) {
        right = value;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int value) {
        bottom = value;
    }
}
