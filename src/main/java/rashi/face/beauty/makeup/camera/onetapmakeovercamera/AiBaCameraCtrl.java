package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.BehaviorSubject;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;

/**
 * The AI beauty advisor's camera: the live makeup camera, whose opened camera is set up for the
 * advisor (its preview at the size of the view) under a waiting indicator. Once the camera is ready
 * and its view laid out (or 5 seconds passed), the live makeup gets the advisor's defaults
 * (SetupCameraRunnable). Its static side is what the setup's tasks reach the controller through.
 */
public class AiBaCameraCtrl extends CameraCtrl {

    private static final String TAG = "AiBaCameraCtrl";

    /** What the screen does when the camera asks to leave it. */
    public abstract static class CameraEventListener implements GoBackListener {
        public abstract void onFinishRequested();

        @Override
        public void goBackAndFinish() {
            onFinishRequested();
        }
    }

    /** Hears that the camera's parameters are set up. */
    public interface SetupListener {
        void onSetupFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraEventListener listener;
    private final BehaviorSubject<Object> onCameraReady = BehaviorSubject.create();
    private final BehaviorSubject<Object> onCameraViewLaidOut = BehaviorSubject.create();
    /** The setup done, the screen is laid out anew for the set-up preview. */
    private final SetupListener setupListener = () -> handler.post(new LayoutRefreshTask(this));
    private final View.OnLayoutChangeListener layoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onCameraViewLaidOut.onNext(v);
    private BusySession waitingIndicator = BusySession.EMPTY;
    private Disposable cameraReadyDisposable = Disposables.disposed();
    private volatile boolean cameraParametersReady;
    private volatile boolean focusFlag;
    private boolean initialized;

    public AiBaCameraCtrl(FragmentActivity activity, ActivityLifecycleHost host, View rootView,
            GPUImageCameraView cameraGLSurfaceView, CameraEventListener listener) {
        super(activity, host, activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).getPaymentHelper() : null,
                rootView, cameraGLSurfaceView, listener);
        this.listener = listener;
    }

    /** Follows the preview's layout; the camera opens on the next resume. */
    public void initialize() {
        cameraGLSurfaceView.addOnLayoutChangeListener(layoutListener);
        initialized = true;
    }

    public boolean isReadyToResume() {
        return initialized;
    }

    /** Opens the camera, and sets it up for the advisor when it has not been yet. */
    @Override
    public synchronized void openCamera() {
        super.openCamera();
        if (isCameraStarted() && !cameraParametersReady) {
            waitingIndicator.close();
            waitingIndicator = host.openDefaultSession();
            handler.post(new SetupCameraRunnable(this, cameraGLSurfaceView.getWidth(), cameraGLSurfaceView.getHeight()));
        }
    }

    @Override
    public void onCameraReady() {
        super.onCameraReady();
        onCameraReady.onNext(this);
    }

    @Override
    public void onPause() {
        handler.post(new MakeupResetTask(this));
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The next open sets the camera up again.
        cameraReadyDisposable.dispose();
        waitingIndicator.close();
        cameraParametersReady = false;
        handler.post(new FocusResetTask(this));
    }

    @Override
    public void onDestroy() {
        cameraGLSurfaceView.removeOnLayoutChangeListener(layoutListener);
        cameraReadyDisposable.dispose();
        waitingIndicator.close();
        super.onDestroy();
    }

    /** The app met an uncaught exception: the camera is let go before the process ends. */
    public void onGuardTriggered() {
        new CameraStopTask(this).run();
    }

    /** Back leaves the camera only while no setup is waited for. */
    public boolean canGoBack() {
        return cameraReadyDisposable.isDisposed();
    }

    public BusySession getWaitingIndicator() {
        return waitingIndicator;
    }

    public void refreshLayout() {
        refreshScreenMode(false);
    }

    // ---- what the setup's tasks reach ----

    static void stopCamera(AiBaCameraCtrl ctrl) {
        ctrl.stopCamera();
    }

    static void setFocusFlag(AiBaCameraCtrl ctrl, boolean flag) {
        ctrl.focusFlag = flag;
    }

    /** The focus is no longer held: the live makeup lets the user operate again. */
    static void resetFocus(AiBaCameraCtrl ctrl) {
        ctrl.focusFlag = false;
        LiveMakeupCtrl.setFocusMoving(false);
    }

    /** The live makeup back at its start state (focus held until MakeupOffRunnable runs). */
    static void resetMakeup(AiBaCameraCtrl ctrl) {
        LiveMakeupCtrl.setFocusMoving(true);
        getMakeupCtrl(ctrl).resetState();
    }

    static Handler getHandler(AiBaCameraCtrl ctrl) {
        return ctrl.handler;
    }

    /** Sets the preview to the offered size nearest to width x height; throws while no camera is open. */
    static void setupCameraParameters(AiBaCameraCtrl ctrl, int width, int height) {
        if (!ctrl.isCameraStarted()) {
            throw new IllegalStateException("no camera");
        }
        Log.d(TAG, "setupCameraParameters " + width + "x" + height);
        ctrl.setVideoResolution(width, height).blockingAwait();
    }

    static void setCameraParametersReady(AiBaCameraCtrl ctrl, boolean ready) {
        ctrl.cameraParametersReady = ready;
    }

    static SetupListener getSetupListener(AiBaCameraCtrl ctrl) {
        return ctrl.setupListener;
    }

    static Observable<Object> getOnCameraReady(AiBaCameraCtrl ctrl) {
        return ctrl.onCameraReady;
    }

    static Observable<Object> getOnCameraViewLaidOut(AiBaCameraCtrl ctrl) {
        return ctrl.onCameraViewLaidOut;
    }

    static void setCameraReadyDisposable(AiBaCameraCtrl ctrl, Disposable disposable) {
        ctrl.cameraReadyDisposable = disposable;
    }

    static LiveMakeupCtrl getMakeupCtrl(AiBaCameraCtrl ctrl) {
        return ctrl.getMakeupCameraController().getMakeupCtrl();
    }
}
