package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativeShape;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;

/**
 * Holds the edit of the photo being made up and hands it to the beautifier: a task given to it
 * renders a copy of the current edit.
 */
public final class BeautifierEditCenter {
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    private EditCenterData editData = new EditCenterData();
    private boolean processing;
    private boolean modified;

    private BeautifierEditCenter() {
    }

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    public synchronized EditCenterData getEditData() {
        return editData;
    }

    /** Takes the edit (null: a new, empty one), and renders it when apply is set. */
    public void setEditData(EditCenterData data, boolean apply) {
        synchronized (this) {
            editData = data != null ? data : new EditCenterData();
        }
        if (apply) {
            setTaskInfo(BeautifierTaskInfo.newBuilder().withDefaults().build());
        }
    }

    /** The edit saved with an image state becomes the current one. */
    public void setEditSettings(EditCenterData data) {
        setEditData(data, false);
    }

    /** Renders the current edit as the task says. */
    public void setTaskInfo(BeautifierTaskInfo taskInfo) {
        EditCenterData data;
        synchronized (this) {
            data = new EditCenterData(editData);
            modified = true;
        }
        BeautifierManager.getInstance().startBeautifierTask(data, taskInfo);
    }

    /** Puts the face found on the photo into the edit, and renders it when apply is set. */
    public void setFaceData(NativeFaceRect rect, NativeFaceResult data, NativeShape shapeOne, NativeShape shapeTwo,
                            boolean apply, BeautifierTaskInfo taskInfo) {
        synchronized (this) {
            editData.setting.setFaceData(rect, data, shapeOne, shapeTwo);
        }
        if (apply) {
            setTaskInfo(taskInfo);
        }
    }

    public synchronized void clear() {
        editData = new EditCenterData();
        modified = false;
        processing = false;
    }

    public synchronized boolean isProcessing() {
        return processing;
    }

    public synchronized void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public synchronized boolean isModified() {
        return modified;
    }

    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }
}
