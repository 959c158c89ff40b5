// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the model of an accessory (earring, hat, eyewear, wig, ...) and where it is placed.
package com.torletro.youcammakeup.jniproxy;

public class AccessoryModel {

    private String modelPath = "";
    private float centerX;
    private float centerY;
    private float scale = 1F;
    private float angle;

    public AccessoryModel() {
    }

    public AccessoryModel(AccessoryModel other) {
        modelPath = other.modelPath;
        centerX = other.centerX;
        centerY = other.centerY;
        scale = other.scale;
        angle = other.angle;
    }

    /** A copy of the model, or null for null. */
    public static AccessoryModel copyOf(AccessoryModel model) {
        return model == null ? null : new AccessoryModel(model);
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
