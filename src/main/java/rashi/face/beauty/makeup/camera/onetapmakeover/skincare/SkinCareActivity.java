/*
 * Hosts the skin care camera screen. Unless the splash checks set redirected, it shows the layout,
 * asks for camera permission and adds a SkinCareFragment on grant. Key down, key up, back presses
 * and activity results are offered to the fragment. A new intent reruns the permission check and
 * replaces the activity's intent. On the redirected path each override only calls the base class,
 * and going to the background sends an enter_background live-cam event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSkincareLivecam;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment cameraFragment;
    private boolean redirected;

    @Override
    protected void onCreate(Bundle icicle) {
        // True when SplashActivity reports the app is not initialized or cannot start directly.
        // Every later override then only calls the base class.
        redirected = !SplashActivity.isInitialized(this) || !SplashActivity.canStartDirectly(this);
        if (redirected) {
            super.onCreate(null);
            return;
        }

        // The saved state is dropped by passing null, so the fragment is only ever added by the
        // permission callback below.
        super.onCreate(null);
        Log.d("SkinCareActivity", "Create");

        setContentView(R.layout.activity_skin_care);

        checkCameraPermission(new Runnable() {
            @Override
            public void run() {
                cameraFragment = new SkinCareFragment();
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

        new YMKSkincareLivecam.LivecamBuilder("enter_background").send();
    }

    /**
     * Both permission lists come from CameraCtrl, and the failure dialog's settings step leads to
     * LauncherActivity.
     */
    private PermissionRequest.Builder buildPermissionRequest() {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (redirected) {
            return super.onKeyDown(keyCode, event);
        }
        // The fragment counts a key down as handled only when it recognises a capture key;
        // anything else goes to the base class.
        boolean consumed = cameraFragment != null && cameraFragment.onKeyDownHandled(keyCode);
        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (redirected) {
            return super.onKeyUp(keyCode, event);
        }
        // On key up the fragment claims only volume keys, so other keys fall through to the base
        // class.
        boolean consumed = cameraFragment != null && cameraFragment.onKeyUpHandled(keyCode);
        return consumed || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (redirected) {
            super.handleBackPress();
            return;
        }
        // Does nothing until the fragment exists, and the fragment's boolean result is not used.
        if (cameraFragment != null) {
            cameraFragment.handleBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (redirected) {
            super.onNewIntent(intent);
            return;
        }
        Log.d("SkinCareActivity", "NewIntent");
        super.onNewIntent(intent);

        // With IGNORE_NEW_INTENT set to true, the base class still sees the intent, but the
        // permission check is skipped and the old intent is kept.
        if (intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            return;
        }

        // No follow-up runnable is passed, so no second fragment is added; a grant only notifies
        // CameraCtrl.
        checkCameraPermission(null);
        // Stored so later getIntent calls, such as the fragment's exit routing on back-target
        // extras, see the new extras.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (redirected) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.v("SkinCareActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        if (cameraFragment != null) {
            // Passed on after the base class has handled the result, with the request code exactly
            // as received.
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Errors are logged through LogErrorConsumer. A grant notifies CameraCtrl and then runs r if
     * it is not null. A retry request finishes the activity.
     */
    private void checkCameraPermission(final Runnable r) {
        PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest.requestObservable().subscribe(new PermissionRequest.ResultCallback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(SkinCareActivity.this, permissionRequest);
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
}
