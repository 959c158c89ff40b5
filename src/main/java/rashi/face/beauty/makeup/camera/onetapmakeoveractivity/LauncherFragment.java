package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.base.Preconditions2;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.torletro.beautycircle.controller.fragment.BaseFragment;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherTileClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * The launcher tab of LauncherActivity: the camera button (its click handler is
 * CameraClickListener), the one-time quick-launch hint and the launcher's ad area.
 */
public class LauncherFragment extends BaseFragment {
    View quickLaunchHint;
    boolean isButtonClicked;
    Meri_Add_Wali_Class meraAD;
    private View cameraButton;
    private View adContainer;
    private boolean exiting;
    /** The launcher banner's pagers; null before the view is made and after it is gone. */
    private LauncherBannerRequest.ViewPagerController bannerController;
    private final View.OnClickListener cameraClickListener = new CameraClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_launcher, container, false);
        meraAD = new Meri_Add_Wali_Class(inflater.getContext());
        cameraButton = view.findViewById(R.id.launcher_camera_button);
        cameraButton.setOnClickListener(cameraClickListener);
        quickLaunchHint = view.findViewById(R.id.launcher_quick_launch_hint);
        adContainer = view.findViewById(R.id.launcher_ad_container);
        // The banners of the launcher (no ad banner: ads go in the ad container): those loaded, then
        // the server's, once its answer's first image is in, and again once all are in (a banner
        // shows only with its image).
        setupBanners(view);
        LauncherBannerRequest.refreshBanners(null, new LauncherBannerRequest.BannerCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onSuccess() {
                resetBanners();
            }
        }, liveViewNeedRefresh -> {
            LauncherBannerRequest.refreshBanners(null, null, LauncherBannerRequest.CacheUpdateListener.NO_OP);
            resetBanners();
        });
        refreshTiles();
        return view;
    }

    private void resetBanners() {
        if (bannerController != null && getView() != null) {
            bannerController.release();
            setupBanners(getView());
        }
    }

    private void setupBanners(View view) {
        bannerController = LauncherBannerRequest.setupBannerPager(getActivity(), this,
                (ViewPager) view.findViewById(R.id.launcher_banner_pager),
                (ViewPager) view.findViewById(R.id.launcher_banner_background_pager),
                (w.IndicatorView) view.findViewById(R.id.launcher_banner_indicator), null, false, false);
    }

    @Override
    public void onDestroyView() {
        if (bannerController != null) {
            bannerController.release();
            bannerController = null;
        }
        super.onDestroyView();
    }

    /** The launcher is shown again: its banner rotates on from the banner shown. */
    public void startBannerRotation() {
        if (bannerController != null) {
            bannerController.scheduleNext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the camera: the button takes clicks again.
        isButtonClicked = false;
        setButtonClickable(true);
    }

    /** The hint shows until the camera button is first clicked, and never in quick launch. */
    public void refreshTiles() {
        if (quickLaunchHint != null) {
            boolean show = !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()
                    && !PreferenceHelper.getBoolean("HAS_SHOWN_QUICK_LAUNCH_HINT", false);
            quickLaunchHint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** With no camera on the device the user is told so, and true stops the click. */
    boolean showNoCameraHint() {
        if (Camera.getNumberOfCameras() > 0) {
            return false;
        }
        Toasts.showResource(R.string.launcherNoCameraAvailable);
        return true;
    }

    void setButtonClickable(boolean clickable) {
        if (cameraButton != null) {
            cameraButton.setClickable(clickable);
        }
    }

    void finishActivity() {
        Activity activity = getActivity();
        if (activity != null && !exiting) {
            exiting = true;
            activity.finish();
        }
    }

    /** The bottom bar's camera action: the same path as a click on the camera button. */
    public void openCamera(boolean fromTile) {
        if (!exiting && cameraButton != null) {
            cameraClickListener.onClick(cameraButton);
        }
    }

    public void setLauncherVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    /** A paying user sees no ad area on the launcher. */
    public void removeAds() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler that asks for camera permissions, then opens either the camera or a quick-launch
     * deep link.
     */
    private static final class CameraClickListener implements View.OnClickListener {
        final LauncherFragment fragment;


        CameraClickListener(LauncherFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Any click marks the quick-launch hint as shown and hides it. 4 is View.INVISIBLE, so the
            // hint keeps its layout space.
            if (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && this.fragment.quickLaunchHint != null) {
                PreferenceHelper.setQuickLaunchHintShown(true);
                this.fragment.quickLaunchHint.setVisibility(View.INVISIBLE);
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
                request.requestObservable().subscribe(new PermissionRequest.DeniedRetryCallback(request, 1) {
                    // Runs when the camera permission request is granted. A denial is asked again once.
                    @Override
                    public void onGranted() {
                        Log.d("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
                        // GPS setup gets the same request that was granted, and runs before the page changes.
                        CameraCtrl.onPermissionGranted(fragment.getActivity(), request);
                        Log.d("YMK173022-0001", "goNextPage");
                        goNextPage();
                    }
                }, LogErrorConsumer.INSTANCE);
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
                ActionUrlHelper.showMessageDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    // Button handler for the unsupported deep link alert. It only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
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

    /**
     * Downloads the acne animations (camera/left, camera/right, popup/left, popup/right frames) into
     * DownloadFolderHelper.getAcneAnimationFolder(). No server answer or setting names their address,
     * so there is nothing to fetch: the folder stays missing and the acne screens show no animation.
     */
    public static Disposable downloadAcneResources() {
        return Disposables.disposed();
    }
}
