package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.GPUImageCameraView;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

/**
 * The live makeup camera: CameraCtrl runs the preview and its panels once the camera permissions
 * are granted. The first time on a device it measures the GPU first (GpuBenchmarkActivity);
 * leaving that measurement leaves the camera too. A screen started before the app was set up goes
 * through the splash instead, and then does nothing of its own.
 */
public class CameraActivity extends BaseFragmentActivity {
    static final int REQUEST_BENCHMARK = 999;

    private boolean redirected;
    private CameraCtrl cameraCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        redirected = !SplashActivity.isInitialized(this) || !SplashActivity.canStartDirectly(this);
        super.onCreate(redirected ? null : savedInstanceState);
        if (redirected) {
            return;
        }
        setContentView(R.layout.activity_camera);
        GPUImageCameraView cameraView = findViewById(R.id.cameraGLSurfaceView);
        cameraCtrl = createCameraCtrl(cameraView);
        requestPermissions();
    }

    /** The camera's controller; a camera screen of another kind makes its own (a preview, a try-look camera). */
    protected CameraCtrl createCameraCtrl(GPUImageCameraView cameraView) {
        return new CameraCtrl(this, this, paymentHelper, getWindow().getDecorView(), cameraView, this::leaveCamera);
    }

    /** What the camera does when the user leaves it: the screen closes. */
    protected void leaveCamera() {
        if (HangupFilters.forActivity(this).pass()) {
            finish();
        }
    }

    private void requestPermissions() {
        final PermissionRequest request = PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(LauncherActivity.class)
                .build();
        addDisposable(request.requestObservable().subscribe(new PermissionRequest.ResultCallback(request) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(CameraActivity.this, request);
                startBenchmarkIfNeeded();
            }
        }, LogErrorConsumer.INSTANCE));
    }

    /** True when the GPU measurement was started: the camera waits for its result. */
    private boolean startBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isGpuBenchmarked()) {
            return false;
        }
        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra(GpuBenchmarkActivity.EXTRA_TRIGGER_SOURCE, GpuBenchmarkActivity.Source.CAMERA.ordinal()), REQUEST_BENCHMARK);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!redirected && !intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            setIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraCtrl != null) {
            cameraCtrl.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (cameraCtrl != null) {
            cameraCtrl.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (cameraCtrl != null) {
            cameraCtrl.onDestroy();
            cameraCtrl = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BENCHMARK && resultCode != RESULT_OK) {
            leaveCamera();
        }
    }

    /**
     * Applies the live camera settings again, as after a purchase: the purchase itself unlocks the
     * premium looks, and the screen is laid out anew.
     */
    protected void setLiveCameraSettings(boolean refresh, boolean premium) {
        if (cameraCtrl != null && refresh) {
            cameraCtrl.refreshScreenMode(false);
        }
    }
}
