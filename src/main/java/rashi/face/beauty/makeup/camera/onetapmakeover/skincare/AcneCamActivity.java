/*
 * Hosts the acne camera screen. On creation it either skips all setup or shows the layout and asks
 * for camera permission, adding an AcneCamFragment to the camera container once permission is
 * granted. The redirected flag chosen in onCreate gates the other overrides, which in that case
 * only defer to the base class. Back presses and new intents go to the fragment when it exists,
 * and going to the background sends an enter_background operation event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

public class AcneCamActivity extends BaseFragmentActivity {
    private AcneCamFragment cameraFragment;
    private boolean redirected;

    @Override
    protected void onCreate(Bundle icicle) {
        // True when SplashActivity reports the app is not initialized or cannot start directly.
        // onCreate then stops after the base call, and later overrides skip their own work.
        redirected = !SplashActivity.isInitialized(this) || !SplashActivity.canStartDirectly(this);
        if (redirected) {
            // Here and below, null is passed rather than icicle, so no saved state reaches the
            // base class.
            super.onCreate(null);
            return;
        }

        super.onCreate(null);
        Log.d("AcneCamActivity", "Create");

        setContentView(R.layout.activity_acne_cam);

        // The fragment is created only in the grant callback, so cameraFragment stays null until
        // then and back presses and new intents are ignored.
        checkCameraPermission(new Runnable() {
            @Override
            public void run() {
                cameraFragment = new AcneCamFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.cameraLayout, cameraFragment)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    protected void onPause() {
        if (redirected) {
            super.onPause();
            return;
        }
        super.onPause();

        YMKAcneCamEvent.operation("enter_background").send();
    }

    @Override
    public void handleBackPress() {
        if (redirected) {
            super.handleBackPress();
            return;
        }
        if (cameraFragment != null) {
            cameraFragment.handleBackPressed();
        }
    }

    /**
     * Errors go to LogErrorConsumer. A grant first passes the request to
     * CameraCtrl.onPermissionGranted and then runs r when it is not null. A retry request finishes
     * the activity instead of asking again.
     */
    private void checkCameraPermission(final Runnable r) {
        PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest.requestObservable().subscribe(new PermissionRequest.ResultCallback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(AcneCamActivity.this, permissionRequest);
                if (r != null) {
                    r.run();
                }
            }

            @Override
            public void retryRequest() {
                finish();
            }
        }, LogErrorConsumer.INSTANCE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (cameraFragment != null) {
            cameraFragment.handleNewIntent(intent);
        }
    }

    /**
     * Both the permissions and the extra permissions come from CameraCtrl, and the dialog's
     * settings step points at LauncherActivity.
     */
    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(LauncherActivity.class);
    }
}
