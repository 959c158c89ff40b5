package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.torletro.clgpuimage.GPUImageFilterGroup;
import com.pf.common.permission.PermissionRequest;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

/**
 * The camera of a one-to-one consultation: the live makeup camera, with the panel, category and
 * preview controls that the consult screens drive. A preview meeting only previews: it takes no
 * shot.
 */
public class CameraCtrl extends rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl {
    private final boolean previewOnly;
    /** A call's controls (its states, panels and the RTC side); a preview meeting has none. */
    private final VideoConsultationUIControl consultUI;

    public CameraCtrl(BaseFragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraView, GoBackListener exitListener, boolean previewOnly) {
        super(activity, host, activity.getPaymentHelper(), rootView, cameraView, exitListener);
        this.previewOnly = previewOnly;
        consultUI = previewOnly ? null : new VideoConsultationUIControl(activity, this);
        if (consultUI != null) {
            // The camera's frames also go through the call's streaming filter, which sends them.
            GPUImageFilterGroup filters = new GPUImageFilterGroup();
            filters.addFilter(getCameraConfig().getMakeupCtrl().getLiveFilter());
            filters.addFilter(consultUI.getFilter());
            cameraView.setFilter(filters);
        }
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
     * Takes a shot of the live makeup: the preview as it is rendered, read on the GL thread, with
     * the faces the live tracking holds. It is to be saved unless shots are off (a preview meeting).
     */
    ListenableFuture<LiveMakeupCtrl.CaptureResult> capture() {
        final SettableFuture<LiveMakeupCtrl.CaptureResult> future = SettableFuture.create();
        final int width = cameraGLSurfaceView.getWidth();
        final int height = cameraGLSurfaceView.getHeight();
        final boolean shouldSave = isCaptureEnabled() && !isPreviewOnly();
        cameraGLSurfaceView.getGPUImage().runOnGLThread(() -> {
            try {
                java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocateDirect(width * height * 4)
                        .order(java.nio.ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.copyPixelsFromBuffer(pixels);
                // GL rows run bottom-up.
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                Bitmap shot = Bitmap.createBitmap(frame, 0, 0, width, height, flip, false);
                frame.recycle();
                future.set(new LiveMakeupCtrl.CaptureResult(shot, shouldSave, FaceDataUnit.getUiFaces()));
            } catch (Throwable t) {
                future.setException(t);
            }
        });
        cameraGLSurfaceView.requestRender();
        return future;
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

    // ---- the consultation screen's life cycle (VideoConsultationActivity) ----

    /** The constructor has set the camera, its views and panels up: the call puts its makeup on. */
    public void initialize() {
        if (consultUI != null) {
            consultUI.onCameraCtrlReady(this);
        }
    }

    /** Ready once the camera permissions are held: until then the screen leaves the camera closed. */
    public boolean isReady() {
        for (String permission : getPermissions()) {
            if (!PermissionRequest.isGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /** The screen is started: the camera opens when it is resumed and its surface is ready. */
    public void start() {
        if (consultUI != null) {
            consultUI.onStart();
        }
    }

    public void resume() {
        onResume();
        if (consultUI != null) {
            consultUI.onResume();
        }
    }

    /** Opens the camera (once the surface is ready and the screen resumed). */
    public void openCamera() {
        onSurfaceReady();
    }

    public void pause() {
        if (consultUI != null) {
            consultUI.onPause();
        }
        onPause();
    }

    public void stop() {
        stopCamera();
    }

    public void release() {
        if (consultUI != null) {
            consultUI.onDestroy();
        }
        onDestroy();
    }

    /** True when the screen's own back handling goes on: a call takes back itself. */
    public boolean handleBack() {
        return consultUI == null || !consultUI.onBackPressed();
    }

    /** The screen got a new intent: its SKU's panel opens. */
    public void reloadFromIntent() {
        applyFromIntent();
    }

    /** The app is crashing: the device camera is let go. */
    public void handleCrash() {
        stopCamera();
    }
}
