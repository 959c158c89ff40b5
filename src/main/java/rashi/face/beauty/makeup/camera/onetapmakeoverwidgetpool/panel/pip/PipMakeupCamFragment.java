/*
 * Hosts the live makeup camera inside the draggable panel, driving a PipCameraCtrl over a GPU
 * camera surface. When the activity is created, it starts background loading of display items and
 * previews, resets shared image status, builds the controller, attaches it to the surface and asks
 * for camera permission if missing. Lifecycle callbacks forward to the controller, while
 * CameraPanelUIControl calls resumeCameraPreview, setPipMode and restartCamera directly. The host
 * activity must implement HostProvider, because the controller is built from it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip;

import io.reactivex.internal.functions.Functions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.beautycircle.CacheUtils;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.GPUImageCameraView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Collections;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BenchmarkResultEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSaveEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRequester;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.HostProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PermissionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.PipCameraCtrl;

public class PipMakeupCamFragment extends Fragment {
    private static final String MakeupCamFragment_ARG_SHOW_FIRST_TIME_TUTORIAL = "MakeupCamFragment_ARG_SHOW_FIRST_TIME_TUTORIAL";
    private static final String TAG = "MakeupCamFragment";
    private GPUImageCameraView cameraView;
    private PipCameraCtrl cameraCtrl;
    private View rootView;

    /**
     * Starts as an empty disposable, so onDestroy can dispose it even if onActivityCreated never
     * ran.
     */
    private Disposable loadDisposable = Disposables.empty();

    private HostProvider hostCallback;

    /**
     * Wraps the surface-teardown task; cancelPendingTask disarms it when the fragment is removed
     * or destroyed.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingTask;

    /**
     * The controller's back callback does nothing in this embedded view.
     */
    private final PipCameraCtrl.BackListener emptyCallback = new PipCameraCtrl.BackListener() {
        @Override
        public void onBack() {
        }
    };

    /**
     * Disarms any earlier guard before replacing it, so only the newest task stays armed.
     */
    private void setPendingTask(Runnable task) {
        cancelPendingTask();
        this.pendingTask = new ExceptionHandlerActivity.UncaughtExceptionGuard(task);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.disarm();
        }
    }

    private boolean showTutorial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final Bundle args = getArguments();
            // A missing key reads as false; CameraPanelUIControl passes an empty bundle, so the
            // flag is false there.
            showTutorial = args.getBoolean(MakeupCamFragment_ARG_SHOW_FIRST_TIME_TUTORIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_makeupcam, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CacheUtils.logMemoryUsage();

        // Results and errors are both ignored, so the subscription only triggers the fetch; it is
        // disposed in onDestroy.
        loadDisposable = MakeupImageLoader
                .fetchDisplayItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());

        SkuRequester.loadPreviews();


        super.onCreate(null);

        Log.d(TAG, getClass().getName() + " Lifecycle: onActivityCreated");
        SkuManager2.getInstance().updateKeys(Collections.singleton(ConsultationKeyProvider.currentKey()));
        ViewEngine.getInstance().clearCache(-7);

        // Resets shared image status before the controller starts; -7 is the same id whose view
        // cache was just cleared.
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1, (UUID) null);
        StatusManager.getInstance().setImagePath("launcher");
        StatusManager.getInstance().setImageId(-7, (UUID) null);

        cameraView = rootView.findViewById(R.id.cameraGLSurfaceView);
        // Needs hostCallback, which onAttach sets only for a HostProvider activity. It also needs
        // getView(), so this must run after onCreateView.
        cameraCtrl = new PipCameraCtrl(getActivity(), hostCallback.getHost(), getView(), cameraView, emptyCallback);

        cameraCtrl.onCreate();

        // The controller gets the surface's created, changed and destroyed callbacks; onDestroy
        // removes it again.
        cameraView.getHolder().addCallback(cameraCtrl);

        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setChangeFeature(false);
        YMKApplyBaseEvent.getSource();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKSaveEvent.setChanged(false);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        applyQuickLaunch();

        // Without permission, a dialog-backed request runs that finishes the activity on denial
        // and allows retry (see requestCameraPermission). A grant is forwarded only if the
        // activity still passes HangupFilters.
        if (!cameraCtrl.hasPermissions()) {
            PermissionRequest request = requestCameraPermission().build();
            request.requestObservable().subscribe(new PermissionRequest.ResultCallback(request) {
                @Override
                public void onGranted() {
                    if (HangupFilters.forActivity(getActivity()).pass()) {
                        PipCameraCtrl.onPermissionResult(getActivity(), request);
                    }
                }
            }, LogErrorConsumer.INSTANCE);
        }

        // Arms a guarded call to onSurfaceDestroyed; the null check covers the case where
        // onDestroy has already cleared the controller.
        setPendingTask(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.onSurfaceDestroyed();
                }
            }
        });
    }

    /**
     * Sends a finished benchmark's pending report, then clears the pending flag so later launches
     * do not send it again.
     */
    private static void applyQuickLaunch() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkFinished() && QuickLaunchPreferenceHelper.QuickLaunchSettings.isReportPending()) {
            BenchmarkResultEvent.builder()
                    .setResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkResult())
                    .setDuration(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkDuration())
                    .send();

            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearReportPending();
        }
    }

    private PermissionRequest.Builder requestCameraPermission() {
        return PermissionHelper
                .buildPermissionDialog(Preconditions2.checkNotNull(getActivity()), R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getPermissions())
                .setExtraPermissions(CameraCtrl.getExtraPermissions())
                .finishOnDeny()
                .allowRetry();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, getClass().getName() + " Lifecycle: onStart");
        this.cameraCtrl.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");
        Globals.getInstance().setPausedPage(null);
        refreshAvatar();
        StatusManager.getInstance().setImagePath("launcher");
    }

    /**
     * Called by the panel controller; onResume itself does not resume the camera. Without
     * permissions, the preview stays stopped.
     */
    public void resumeCameraPreview() {
        if (cameraCtrl != null && cameraCtrl.hasPermissions()) {
            cameraCtrl.onResume();
        }
    }

    /**
     * cameraCtrl.onPause also runs when CameraPanelUIControl.pauseCamera calls this directly. The
     * pending task is disarmed only while the fragment is being removed, not on an ordinary pause.
     */
    @Override
    public void onPause() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onPause");
        cameraCtrl.onPause();
        Globals.getInstance().setPausedPage("launcher");
        if (isRemoving()) {
            cancelPendingTask();
        }
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onStop");
        this.cameraCtrl.onStop();
        super.onStop();
    }

    /**
     * Tear-down order: detach the surface callback, destroy and clear the controller, then disarm
     * the guard and dispose the loader.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onDestroy");
        if (cameraView != null) {
            cameraView.getHolder().removeCallback(cameraCtrl);
        }
        if (cameraCtrl != null) {
            cameraCtrl.onDestroy();
            cameraCtrl = null;
        }
        cancelPendingTask();
        loadDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HostProvider) {
            hostCallback = (HostProvider) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostCallback = null;
    }

    /**
     * A true flag selects FULL_SCREEN and false selects PIP; the ratio is passed through
     * unchanged. Requires the controller built in onActivityCreated.
     */
    public void setPipMode(boolean fullScreen, float scaleRatio, boolean animate) {
        cameraCtrl.setUIMode(fullScreen ? PipCameraCtrl.UIMode.FULL_SCREEN : PipCameraCtrl.UIMode.PIP, scaleRatio, animate);
    }

    /**
     * Called right after CameraPanelUIControl replaces the activity intent; the controller's
     * onNewIntent handles it.
     */
    public void restartCamera() {
        cameraCtrl.onNewIntent();
    }

    /**
     * Shows the account avatar and hides the icon when there is no user or no avatar URL. Does
     * nothing if the layout has no such icon.
     */
    public void refreshAvatar() {
        UserInfo info = AccountManager.getUserInfo();

        Uri uri = info != null ? info.avatarUrl : null;

        ImageView meAvatarIcon = rootView.findViewById(R.id.me_avatar_icon);
        if (meAvatarIcon != null) {
            if (uri == null) {
                meAvatarIcon.setVisibility(View.GONE);
            } else {
                meAvatarIcon.setVisibility(View.VISIBLE);
                meAvatarIcon.setImageURI(uri);
            }
        }
    }
}
