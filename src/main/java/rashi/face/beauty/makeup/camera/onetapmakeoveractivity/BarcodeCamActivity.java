/*
 * Hosts a barcode-scanning camera screen that is shown only after camera permission is granted.
 * onCreate asks for the permissions CameraCtrl lists. On a grant, CameraCtrl is told and a
 * BarcodeCamFragment is placed in the cameraLayout container, while a retry request closes the
 * activity. A new intent asks for permission again without creating another fragment, and back
 * presses are handed to the fragment once it exists.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BarcodeCamFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

public class BarcodeCamActivity extends BaseFragmentActivity {
    private static final String TAG = "BarcodeCamActivity";

    /**
     * Null until permission is granted and showCameraFragment runs; handleBackPress checks for
     * that.
     */
    private BarcodeCamFragment cameraFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_barcode);
        requestCameraAccess(() -> showCameraFragment());
    }

    private void showCameraFragment() {
        cameraFragment = new BarcodeCamFragment();
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws if the grant
        // callback arrives after the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    @Override
    public void handleBackPress() {
        // Before the fragment exists, a back press does nothing here.
        if (cameraFragment != null) {
            cameraFragment.exitScanning();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Rechecks permission with no follow-up runnable, so no second fragment is created;
        // setIntent then makes getIntent return the new intent.
        requestCameraAccess(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraAccess(final Runnable run) {
        final PermissionRequest permissionRequest = buildPermissionRequest().build();
        // Errors from the permission stream go to LogErrorConsumer instead of the callback.
        permissionRequest.requestObservable().subscribe(new PermissionRequest.ResultCallback(permissionRequest) {
                @Override
                public void onGranted() {

                    // CameraCtrl is notified before the runnable, so its grant handling comes
                    // before the fragment is shown.
                    CameraCtrl.onPermissionGranted(BarcodeCamActivity.this, permissionRequest);
                    if (run != null) {
                        run.run();
                    }
                }

                @Override
                public void retryRequest() {
                    // Closing instead of asking again means a refused permission ends the screen.
                    finish();
                }
            },
            LogErrorConsumer.INSTANCE);
    }

    private PermissionRequest.Builder buildPermissionRequest() {
        // The denial dialog uses the camera-failure string and names PromotionWebViewerActivity as
        // its settings activity.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
            .setPermissions(CameraCtrl.getPermissions())
            .setExtraPermissions(CameraCtrl.getExtraPermissions())
            .setSettingsActivity(PromotionWebViewerActivity.class);
    }
}
