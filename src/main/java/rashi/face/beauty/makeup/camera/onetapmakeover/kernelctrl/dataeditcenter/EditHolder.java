package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.NativeFaceResult;

/**
 * What an image state carries of the edit: the makeup applied and the alignment of the face it
 * was applied to. A new holder has an empty makeup state and no alignment.
 */
public final class EditHolder {

    private MakeupState makeupState = new MakeupState();
    private NativeFaceResult alignData;
    private EditCenterData editSettings = new EditCenterData();

    public MakeupState getMakeupState() {
        return makeupState;
    }

    public void setMakeupState(MakeupState makeupState) {
        this.makeupState = makeupState;
    }

    /** The face alignment the makeup was applied to, or null. */
    public NativeFaceResult getAlignData() {
        return alignData;
    }

    public void setAlignData(NativeFaceResult alignData) {
        this.alignData = alignData;
    }

    /** The beautifier's edit of the image: its makeup setting and accessories. */
    public EditCenterData getEditSettings() {
        return editSettings;
    }

    public void setEditSettings(EditCenterData editSettings) {
        this.editSettings = editSettings;
    }
}
