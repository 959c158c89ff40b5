package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

/**
 * Runs when the camera permission request is granted. A denial is asked again once.
 */
class LauncherFragment$27$1 extends PermissionRequest.DeniedRetryCallback {
    final LauncherFragment$27 outer;
    final PermissionRequest request;


    LauncherFragment$27$1(LauncherFragment$27 outer, PermissionRequest callbackRequest, int requestCode, PermissionRequest permissionRequest2) {
        super(callbackRequest, requestCode);
        this.outer = outer;
        this.request = permissionRequest2;
    }

    @Override
    public void onGranted() {
        Log.d("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
        // GPS setup gets the same request that was granted, and runs before the page changes.
        CameraCtrl.onPermissionGranted(this.outer.fragment.getActivity(), this.request);
        Log.d("YMK173022-0001", "goNextPage");
        this.outer.goNextPage();
    }


}
