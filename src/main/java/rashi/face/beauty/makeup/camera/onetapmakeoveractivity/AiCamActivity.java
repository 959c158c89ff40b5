/*
 * Hosts AiCamFragment, adding it only once camera permissions are granted. Back presses and
 * activity results are forwarded to the fragment once it exists. A new intent asks for permissions
 * again without adding another fragment. When the permission flow calls for a retry, the activity
 * finishes instead.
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
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.AiCamFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

/**
 * Activity to hold {@link AiCamFragment}.
 */
public final class AiCamActivity extends BaseFragmentActivity
{
    private static final String TAG = "AiCamActivity";
    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Passing null instead of the saved state keeps FragmentActivity from restoring old
        // fragments, so the fragment added after the grant is the only camera fragment.
        super.onCreate(null);
        Log.d(TAG, "Create");

        setContentView(R.layout.activity_skin_care);

        // The fragment is added only from the grant callback, so cameraFragment stays null until
        // then.
        requestCameraPermission(() -> addCameraFragment());
    }

    private void addCameraFragment()
    {
        cameraFragment = new AiCamFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.cameraLayout, cameraFragment)
                .commitAllowingStateLoss();
    }

    private PermissionRequest.Builder buildPermissionRequest()
    {
        return PermissionHelper
                .buildPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .setSettingsActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPress()
    {
        // Until permissions are granted there is no fragment, so the back press is ignored.
        if (cameraFragment != null)
            cameraFragment.navigateBack();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        Log.d(TAG, "NewIntent");

        super.onNewIntent(intent);

        // The null action keeps a second fragment from being added. Only
        // CameraCtrl.onPermissionGranted runs on a grant.
        requestCameraPermission(null);

        setIntent(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
        if (cameraFragment != null)
            cameraFragment.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraPermission(Runnable action)
    {
        PermissionRequest request = buildPermissionRequest().build();
        request.requestObservable().
                subscribe(new PermissionRequest.ResultCallback(request) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.onPermissionGranted(AiCamActivity.this, request);
                        if (action != null) action.run();
                    }
                    @Override
                    public void retryRequest() {
                        finish();
                    }
                }, LogErrorConsumer.INSTANCE);
    }
}
