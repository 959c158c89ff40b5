package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.MakeupSetting;

/**
 * What one beautifier pass renders: the engine's makeup setting and the accessories drawn over
 * its result.
 */
public final class EditCenterData {
    public final MakeupSetting setting;
    public final AccessoryEditData accessories;

    public EditCenterData() {
        this(new MakeupSetting(), new AccessoryEditData());
    }

    public EditCenterData(MakeupSetting setting, AccessoryEditData accessories) {
        this.setting = setting;
        this.accessories = accessories;
    }

    /** A copy that a pass may change without touching the original. */
    public EditCenterData(EditCenterData other) {
        this(new MakeupSetting(other.setting), new AccessoryEditData(other.accessories));
    }
}
