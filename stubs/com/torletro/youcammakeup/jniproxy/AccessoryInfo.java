// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// an accessory as the drawing shows it.
package com.torletro.youcammakeup.jniproxy;

public class AccessoryInfo {

    private AccessoryModel model = new AccessoryModel();
    private boolean visible;

    public AccessoryInfo() {
    }

    public AccessoryInfo(AccessoryInfo other) {
        model = other.model == null ? null : new AccessoryModel(other.model);
        visible = other.visible;
    }

    public AccessoryModel getModel() {
        return model;
    }

    public void setModel(AccessoryModel value) {
        model = value;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }
}
