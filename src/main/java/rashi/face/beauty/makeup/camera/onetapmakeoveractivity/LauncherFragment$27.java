package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherTileClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * Click handler that asks for camera permissions, then opens either the camera or a quick-launch
 * deep link.
 */
class LauncherFragment$27 implements View.OnClickListener {
    final LauncherFragment fragment;


    LauncherFragment$27(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Any click marks the quick-launch hint as shown and hides it. 4 is View.INVISIBLE, so the
        // hint keeps its layout space.
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && this.fragment.quickLaunchHint != null) {
            PreferenceHelper.setQuickLaunchHintShown(true);
            this.fragment.quickLaunchHint.setVisibility(4);
        }
        Log.d("YMK173022-0001", "MemoryDumper");
        Log.d("YMK173022-0001", "showNoCameraHint");
        // While the no-camera hint is showing, the click stops here and the button stays enabled.
        if (this.fragment.showNoCameraHint()) {
            Log.d("YMK173022-0001", "showNoCameraHint return");
            return;
        }
        Log.d("YMK173022-0001", "isButtonClicked=" + this.fragment.isButtonClicked);
        // Guards against double taps. The flag and the disabled button are set before the async
        // request, so a second click returns here. Nothing in this class clears them again.
        if (this.fragment.isButtonClicked) {
            Log.d("YMK173022-0001", "isButtonClicked return");
            return;
        }
        this.fragment.isButtonClicked = true;
        Log.d("YMK173022-0001", "setButtonClickable");
        this.fragment.setButtonClickable(false);
        // If the activity is gone, no request is made and the button stays disabled.
        if (HangupFilters.isActivityAlive(this.fragment.getActivity())) {
            Log.d("YMK173022-0001", "createCameraPermissions");
            PermissionRequest request = createCameraPermissions(this.fragment.getActivity());
            Log.d("YMK173022-0001", "RuntimePermissions#requestPermissions");
            // On grant, the callback turns on GPS and then calls goNextPage. Errors go to
            // LogErrorConsumer.
            request.requestObservable().subscribe(new LauncherFragment$27$1(this, request, 1, request), LogErrorConsumer.INSTANCE);
        }
        Log.d("YMK173022-0001", "end of method");
    }

    private PermissionRequest createCameraPermissions(Activity activity) {
        Preconditions2.checkNotNull(activity);
        // Both the required and the optional permission lists come from CameraCtrl. The denial
        // message is permission_camera_fail; back from the system settings lands on the launcher.
        return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail).setPermissions(CameraCtrl.getPermissions()).setExtraPermissions(CameraCtrl.getExtraPermissions()).setSettingsActivity(LauncherActivity.class).build();
    }


    final void goNextPage() {
        // Continues only if both the activity and the fragment pass the hang-up check.
        if (!HangupFilters.allOf(HangupFilters.forActivity(this.fragment.getActivity()), HangupFilters.forFragment(this.fragment)).pass()) {
            return;
        }
        Log.d("YMK173022-0001", "getMakeupCamDeepLink");
        String deepLink = ConsultationModeUnit.getBrandSetting().getDeepLinkUrl();
        Log.d("YMK173022-0001", "check consultation mode and deep link");
        // With quick launch on and a non-empty deep link, the link opens instead of the camera,
        // and launch events are not logged.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && !deepLink.isEmpty()) {
            Log.d("YMK173022-0001", "startDeepLink");
            openActionUrl(deepLink);
            return;
        }
        Log.d("YMK173022-0001", "logEvent");
        // Events are sent and the live cam source is set before the camera activity starts.
        logLaunchEvents();
        Log.d("YMK173022-0001", "startCameraActivity");
        startCameraActivity();
        fragment.meraAD.ADD_Chalao();
    }

    private void openActionUrl(String deepLink) {
        try {
            Log.d("YMK173022-0001", "startActivityByActionUrl start");
            // Any Throwable, including errors, is logged and shown as an unsupported deep link
            // alert, so the click does not crash.
            ActionUrlHelper.startActivityByActionUrl(deepLink, this.fragment.getActivity(), new Intent());
            Log.d("YMK173022-0001", "startActivityByActionUrl end");
        } catch (Throwable th) {
            Log.d("YMK173022-0001", "startActivityByActionUrl failed", th);
            ConsultationLogger.logInfoWithError("YMK173022-0001", " startActivityByActionUrl failed", th);
            ActionUrlHelper.showMessageDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new LauncherFragment$27$2(this));
            Log.d("YMK173022-0001", "showAlertDialog end", th);
        }
    }

    private void logLaunchEvents() {
        new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
        new YMKLauncherEvent.LauncherEventBuilder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).sendEvent();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
    }

    private void startCameraActivity() {
        Log.d("YMK173022-0001", "HangUp.filter(LauncherFragment)");
        // The camera start and the finishing of the host activity depend only on the fragment
        // check.
        if (HangupFilters.forFragment(this.fragment).pass()) {
            Log.d("YMK173022-0001", "startCameraActivity");
            ActivityHelper.startCameraActivity((Context) this.fragment.getActivity());
            Log.d("YMK173022-0001", "finish Activity");
            this.fragment.finishActivity();
        }
    }
}
