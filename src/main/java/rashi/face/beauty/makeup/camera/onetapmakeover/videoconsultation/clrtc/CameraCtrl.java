package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.content.Intent;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

/**
 * The camera of a one-to-one consultation: the live makeup camera, with the panel, category and
 * preview controls that the consult screens drive. A preview meeting only previews: it takes no
 * shot.
 */
public class CameraCtrl extends rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl {
    private final boolean previewOnly;

    public CameraCtrl(BaseFragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraView, GoBackListener exitListener, boolean previewOnly) {
        super(activity, host, activity.getPaymentHelper(), rootView, cameraView, exitListener);
        this.previewOnly = previewOnly;
    }

    @Override
    public boolean isPreviewOnly() {
        return previewOnly || super.isPreviewOnly();
    }

    LiveCategoryCtrl getCategoryCtrl() {
        return categoryCtrl;
    }

    /**
     * Opens the panel on the given category.
     */
    void switchCategory(LiveCategoryCtrl.LiveCategory category) {
        setPanelVisible(true);
        categoryCtrl.selectLiveCategory(category);
    }

    /**
     * Opens the panel of the SKU that the activity's intent names ("SkuType", "SkuGuid").
     */
    void applyFromIntent() {
        final Intent intent = activity.getIntent();
        switchPanel(BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType")), intent.getStringExtra(EXTRA_SKU_GUID), null);
    }

    void openPanel() {
        setPanelVisible(true);
    }

    void hidePanel() {
        setPanelVisible(false);
    }

    /**
     * The category bar alone, above the panel.
     */
    void showCategoryPanel() {
        setPanelVisible(true);
        final View categories = findView(R.id.liveCameraCategoryContainer);
        if (categories != null) {
            categories.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays the panel out again, e.g. after its lock changed.
     */
    void refreshPanel() {
        refreshScreenMode(true);
    }

    /**
     * The buttons of the live camera: the makeup shortcut, where the camera has one.
     */
    void showLiveButtons() {
        setShortcutVisible(hasMakeupShortcut());
    }

    /**
     * A preview meeting shows the camera and takes no shot.
     */
    void enterPreviewMode() {
        setCaptureEnabled(false);
    }

    /**
     * The camera comes back on (the user turned it on in the call).
     */
    void startPreview() {
        setCameraEnabled(true);
        onSurfaceReady();
    }

    /**
     * The camera goes off while the call goes on.
     */
    void stopPreview() {
        setCameraEnabled(false);
        stopCamera();
    }
}
