// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the look and intensity of a style.
package com.torletro.youcammakeup.jniproxy;

public class StyleSetting {

    private int intensity;
    private String lookGuid;

    public StyleSetting() {
    }

    public StyleSetting(StyleSetting other) {
        intensity = other.intensity;
        lookGuid = other.lookGuid;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int value) {
        intensity = value;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public void setLookGuid(String value) {
        lookGuid = value;
    }
}
