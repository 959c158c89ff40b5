/*
 * Shows a back-camera preview. A shutter tap captures a frame, shrinks and rotates it, writes it
 * to a JPEG file, and uploads it together with the c_id, rev and classRev values read from the
 * launching intent. A look or SKU answer is then returned to the calling activity. The capture
 * chain is an RxJava Single, and its Disposable, captureSubscription, also serves as the
 * "processing" flag that onResume and navigateBack check. startCamera opens the camera, and on
 * error it hands off to startCameraWithRetry; both share retryCount, which is reset to 3 on every
 * open and every resume. progressDialog is a session taken from the host activity when a capture
 * starts, and it is closed when the chain terminates, when the capture is cancelled, or on resume.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraFactory;
import com.pf.cameraview.utils.FrameListener;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAiCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.LookSkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;

public class AiCamFragment extends Fragment {
    private static final String TAG = "AiCamFragment";
    private View rootView;

    private BaseCamera cameraView;
    private BaseCamera.CameraListener cameraListener;

    private View shotButton, backButton, shadowView, transferringText, snapHintText;
    private TextView topBarTitle;

    private ActivityLifecycleHost hostActivity;

    /**
     * Guard around one deferred action. It is replaced each time setPendingAction runs and is
     * disarmed from onDestroy through cancelPendingAction.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingAction = null;

    /**
     * The old guard is disarmed before the new one is created, so at most one wrapped action is
     * armed at any time.
     */
    private final void setPendingAction(Runnable action) {
        cancelPendingAction();
        pendingAction = new ExceptionHandlerActivity.UncaughtExceptionGuard(action);
    }

    private final void cancelPendingAction() {
        if (pendingAction != null) {
            pendingAction.disarm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hostActivity stays null when the activity does not implement ActivityLifecycleHost.
        if (getActivity() instanceof ActivityLifecycleHost) {
            hostActivity = (ActivityLifecycleHost)getActivity();
        }

        // The extras are read before initViews, because initViews uses previewMode to show or hide
        // the preview label.
        readIntentExtras();

        initViews();

        // The armed action releases the camera. onDestroy disarms it.
        setPendingAction(new Runnable() { @Override public void run() { releaseCamera(); } });
    }

    private void releaseCamera() {
        if (cameraView != null) {
            // No camera id closes the camera in use and opens none; onResume opens it again.
            cameraView.setCameraIdSource(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an upload is still running, the camera stays closed and the progress session stays
        // up. Otherwise any leftover session is closed, the preview is reopened and a SHOW event
        // is sent.
        if (!isProcessing()) {
            if (progressDialog != null) {
                progressDialog.close();
            }
            startCamera();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        // Each resume restores the full budget of three attempts that startCameraWithRetry counts
        // down.
        retryCount = 3;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null id source closes the camera, so it is not held while the fragment is paused.
        if (cameraView != null) {
            cameraView.setCameraIdSource(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameraView != null) {
            cameraView.setCameraIdSource(null);
        }
    }

    @Override
    public void onDestroy() {
        cancelPendingAction();
        super.onDestroy();
    }

    private boolean isProcessing() {
        // Null before the first shot. Stays non-disposed from subscription until the chain
        // succeeds, fails or is cancelled by navigateBack.
        return captureSubscription != null && !captureSubscription.isDisposed();
    }

    /**
     * Back handling has two stages. An in-flight capture is cancelled and the preview restarted,
     * without leaving the screen. Otherwise the activity exits to a destination taken from the
     * launching intent, in priority order.
     */
    public void navigateBack() {
        // Cancel process
        if (isProcessing()) {
            // Disposing stops the chain without running its doOnTerminate actions, so the progress
            // session is closed here explicitly.
            captureSubscription.dispose();
            startCamera();
            if (progressDialog != null) {
                progressDialog.close();
            }
            return;
        }

        // navigate back
        if (HangupFilters.isActivityAlive(getActivity())) {
            final Intent intent = getActivity().getIntent();
            if (intent != null) {
                // Destination priority: the BACK_TARGET_FINISH flag just finishes; then an
                // activity class under BACK_TARGET_CLASS is started; then
                // ActivityHelper.handleBack gets a chance; last comes the sender reply or the
                // launcher.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>)intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (cls != null) {
                    startActivity(new Intent(Globals.getInstance().getApplicationContext(), cls));
                    getActivity().finish();
                    return;
                }

                // A true result means handleBack has dealt with the navigation, so the activity is
                // not finished here.
                if (ActivityHelper.handleBack(AiCamFragment.this.getActivity())) {
                    return;
                }
            }

            // Also reached when the intent is null. A reply goes to the sending app when one
            // exists, otherwise the launcher opens.
            if (SenderIntentHelper.hasSenderIntent(getActivity()))
                startActivity(SenderIntentHelper.createSenderReply(getActivity()));
            else
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
            getActivity().finish();
        }
    }

    private void showCapturing() {
        // The progress session opens only when the activity passes the filter. The overlay and
        // shutter changes below apply either way.
        if (HangupFilters.forActivity(getActivity()).pass()) {
            progressDialog = (ViewHost)hostActivity.openSession(0L, 0);
            progressDialog.setEnabled(true);
            progressDialog.attachViews(ViewChain.withActivity(getActivity(), R.id.cameraBackButton));
            // Back presses while the session is up go to navigateBack, which cancels the running
            // capture instead of leaving.
            progressDialog.setBackPressListener(
                new BackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        navigateBack();
                        return false;
                    }
                }
            );
        }

        shadowView.setVisibility(View.VISIBLE);
        showTransferring();

        // The shutter is disabled and dimmed so a second capture cannot start while one is
        // running. hideCapturing restores it.
        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    private void hideCapturing() {
        shadowView.setVisibility(View.GONE);
        hideTransferring();

        backButton.setVisibility(View.VISIBLE);

        shotButton.setClickable(true);
        shotButton.setAlpha(1.0f);
    }

    /**
     * The alert has one OK button. Any dismissal, by OK or otherwise, restarts the camera through
     * startCamera, which also restores the idle UI. Nothing is shown if the activity is no longer
     * alive.
     */
    private void showErrorDialog(int resStringId) {
        if (HangupFilters.isActivityAlive(getActivity())) {
            final AlertDialog alert = new AlertDialog.StyledBuilder(getActivity())
                .useNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setTitleRes(resStringId)
                .create();

            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    startCamera();
                }
            });
            alert.show();
        }
    }

    /**
     * Taken from the launching intent, and null when an extra is absent. They are sent unchanged
     * with the upload and copied back into the return intent.
     */
    private String cId, rev, classRev;
    private boolean previewMode;
    private void readIntentExtras() {
        if (HangupFilters.isActivityAlive(getActivity())) {
            Intent intent = getActivity().getIntent();

            cId = intent.getStringExtra("c_id");
            rev = intent.getStringExtra("rev");
            classRev = intent.getStringExtra("classRev");
            previewMode = intent.getBooleanExtra("preview", false);
        }
    }

    /**
     * Depends on rootView from onCreateView, and on previewMode already being read.
     */
    private void initViews() {
        cameraView = (BaseCamera)rootView.findViewById(R.id.ai_cam_camera_view);

        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a camera controller the tap is ignored and the shutter stays enabled.
                if (cameraView == null || cameraView.getController() == null) {
                    return;
                }

                // The capture UI goes up before takePicture. If takePicture throws, the error
                // dialog's dismissal calls startCamera, and its hideCapturing undoes these
                // changes.
                showCapturing();
                new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();
                try {
                    cameraView.getController().takePicture(pictureCallback);
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                    if (progressDialog != null) {
                        progressDialog.close();
                    }
                    showErrorDialog(R.string.please_try_again);
                }
            }
        });

        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack();
            }
        });

        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferringText = rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);

        topBarTitle = (TextView)rootView.findViewById(R.id.ai_cam_top_bar_title);
        rootView.findViewById(R.id.ai_cam_preview_text).setVisibility(previewMode?View.VISIBLE:View.GONE);
    }

    private Disposable captureSubscription;
    /**
     * Only onFrameProcessed does any work: it receives the JPEG bytes and starts the capture
     * chain.
     */
    private FrameListener pictureCallback = new FrameListener() {
        @Override
        public void onReset() {
        }

        @Override
        public void onFrameReceived(final byte[] jpegData) {
        }

        @Override
        public void onFrameProcessed(final byte[] jpegData) {
            if (HangupFilters.isActivityAlive(AiCamFragment.this.getActivity())) {
                // No subscribeOn is applied, so the decode, rotation and file write run on the
                // thread that calls onFrameProcessed. The request is built with the io scheduler,
                // and results come back on the main thread.
                captureSubscription = Single.fromCallable(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        Bitmap bmp = decodeSampled(jpegData);

                        // rotate the picture by 90 degrees
                        Matrix matrix = new Matrix();
                        // Rotating by 90 degrees swaps the dimensions. A 341x256 bitmap from
                        // decodeSampled becomes 256x341.
                        matrix.postRotate(90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                        return bmp;
                    }
                })
                    .map(new Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>>() {
                        @Override
                        public Pair<Bitmap, Exporter.ExportFormat> apply(final Bitmap bitmap) throws Exception {
                            // Pairs the bitmap with the JPEG format for the exporter's
                            // bitmapToFile function, which produces the File used below.
                            return Pair.create(bitmap, Exporter.ExportFormat.JPEG);
                        }
                    })
                    .map(Globals.getInstance().getExporter().bitmapToFile)
                    .flatMap(new Function<File, SingleSource<LookSkuInfo>>() {
                        @Override
                        public SingleSource<LookSkuInfo> apply(File file) throws Exception {
                            // The preview restarts as soon as the file exists, so the live camera
                            // is back while the upload is still pending.
                            cameraView.start();

                            final File imageFile = file;
                            NetworkFile.FileAttachment fa = NetworkFile.createAttachment(file.getAbsolutePath(), (FileMetadata) null);
                            // A null attachment ends the chain with an IOException. The error
                            // consumer turns it into the retry or no-network dialog.
                            if (fa == null) {
                                return Single.error(new IOException("Prepare file for uploading failed!"));
                            }

                            // delete the uploaded temporary image when the request ends
                            Action actionAtLast = new Action() {
                                @Override
                                public void run() throws Exception {
                                    // Any failure while deleting is swallowed. notifyDeleted runs
                                    // only when delete actually returned true.
                                    try {
                                        String path = imageFile.getAbsolutePath();
                                        if (imageFile.delete()) {
                                            Exporter.notifyDeleted(path);
                                        }
                                    }
                                    catch (Throwable ignored) {
                                    }
                                }
                            };

                            // actionAtLast is attached to the request itself, so it runs whether
                            // the request succeeds or fails.
                            return RequestBuilderHelper.fetchAiTransfer(cId, rev, classRev, fa).buildRx(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io()).doOnTerminate(actionAtLast);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (progressDialog != null) {
                                progressDialog.close();
                            }
                        }
                    })
                    .subscribe(new Consumer<LookSkuInfo>() {
                        @Override
                        public void accept(LookSkuInfo lookSkuInfo) throws Exception {
                            // The result is dropped if the activity no longer passes the filter.
                            if(HangupFilters.forActivity(getActivity()).pass()) {
                                PreferenceHelper.setAiCamFirstUse(false);

                                // Builds an intent that reopens this same activity class with the
                                // same extras. It is passed back as BACK_TARGET_INTENT.
                                Intent intent = new Intent(PfCommon.getContext(), getActivity().getClass());

                                intent.putExtra("preview", previewMode);
                                ActivityHelper.putExtra(intent, "c_id", cId);
                                ActivityHelper.putExtra(intent, "rev", rev);
                                ActivityHelper.putExtra(intent, "classRev", classRev);

                                Intent outward = new Intent();
                                outward.putExtra(getString(R.string.BACK_TARGET_INTENT), intent);
                                // A non-empty lookGuid takes precedence. An SKU result needs both
                                // skuType and skuGuid. Anything else shows the error dialog, and
                                // dismissing it restarts the camera.
                                if (!TextUtils.isEmpty(lookSkuInfo.lookGuid)) {
                                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                                    ActivityHelper.putExtra(outward, "Guid", lookSkuInfo.lookGuid);
                                    ActivityHelper.returnResult(getActivity(), outward);
                                    // Zero for both resources turns off the transition animation.
                                    getActivity().overridePendingTransition(0, 0);
                                }
                                else if (!TextUtils.isEmpty(lookSkuInfo.skuType) && !TextUtils.isEmpty(lookSkuInfo.skuGuid)) {
                                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                                    ActivityHelper.putExtra(outward, "SkuType", lookSkuInfo.skuType);
                                    ActivityHelper.putExtra(outward, "SkuGuid", lookSkuInfo.skuGuid);
                                    ActivityHelper.putExtra(outward, "SkuItemGuid", lookSkuInfo.skuItemGuid);
                                    ActivityHelper.putExtra(outward, "PatternGuid", lookSkuInfo.patternId);
                                    // Adds the returned skuGuid to SkuUnit2's white list before
                                    // the result is returned.
                                    SkuUnit2.addSkuWhiteList(lookSkuInfo.skuGuid);
                                    ActivityHelper.returnResult(getActivity(), outward);
                                    getActivity().overridePendingTransition(0, 0);
                                }
                                else {
                                    showErrorDialog(R.string.please_try_again);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            Log.w(TAG, "", e);
                            // The message depends on connectivity at the moment of failure: no
                            // network gives network_not_available, otherwise please_try_again.
                            showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
                        }
                    })
                ;
                // The Disposable is also handed to the host activity, in addition to being kept in
                // captureSubscription.
                hostActivity.addDisposable(captureSubscription);
            }
        }
    };

    /**
     * Null until the first capture attempt. The reference is kept after closing, so close can be
     * called again on resume, on terminate or in navigateBack.
     */
    private ViewHost progressDialog;

    /**
     * Installs a listener whose onError restarts the preview and schedules startCameraWithRetry
     * one second later, without touching retryCount. It then opens the back camera and finishes
     * with hideCapturing to restore the idle UI.
     */
    private void startCamera() {
        if (HangupFilters.forActivity(getActivity()).pass()) {
            if (cameraView != null) {
                this.cameraListener = new BaseCamera.CameraListener() {
                    @Override
                    public void onOpened(BaseCamera camera) {
                        retryCount = 3;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "", e);
                        if (cameraView != null) {
                            cameraView.start();
                        }

                        PfCommon.postToMainThreadDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        startCameraWithRetry();
                                    }
                                },
                                1000
                        );
                    }

                    @Override
                    public void onClosed(BaseCamera camera) {
                    }
                };

                // The camera view from the layout is cast to TextureViewCamera to register the
                // listener.
                TextureViewCamera textureViewCamera = (TextureViewCamera) cameraView;
                textureViewCamera.setCameraLiveViewEventsListener(this.cameraListener);

                try {
                    // A camera that is already open is left as it is.
                    if (!cameraView.isOpened()) {
                        cameraView.setCameraIdSource(CameraFactory.findBackCamera(getActivity()));
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                    if (this.cameraListener != null) {
                        this.cameraListener.onError(e);
                    }
                }
            }

            hideCapturing();
        }
    }

    /**
     * Attempts left for startCameraWithRetry. It is reset to 3 by onResume and by every successful
     * open.
     */
    private int retryCount = 3;

    /**
     * Unlike startCamera, this sets the id source even when the camera is open, and it never calls
     * hideCapturing. Starting from 3, the first two errors here drop retryCount to 2 and 1 and
     * schedule another try one second later. The third error drops it to 0 and shows the timeout
     * alert, whose dismissal goes back through startCamera.
     */
    private void startCameraWithRetry() {
        if (HangupFilters.forActivity(getActivity()).pass()) {
            if (cameraView != null) {
                this.cameraListener = new BaseCamera.CameraListener() {
                    @Override
                    public void onOpened(BaseCamera camera) {
                        retryCount = 3;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "", e);
                        if (cameraView != null) {
                            cameraView.start();
                        }

                        --retryCount;
                        if (retryCount > 0) {
                            PfCommon.postToMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startCameraWithRetry();
                                }
                            }, 1000);
                        } else if (HangupFilters.isActivityAlive(getActivity())) {
                            final AlertDialog alert = new AlertDialog.StyledBuilder(getActivity())
                                    .useNoTitleStyle()
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setTitleRes(R.string.camera_take_picture_time_out)
                                    .create();

                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    startCamera();
                                }
                            });
                            alert.show();
                        }
                    }

                    @Override
                    public void onClosed(BaseCamera camera) {
                    }
                };

                TextureViewCamera textureViewCamera = (TextureViewCamera) cameraView;
                textureViewCamera.setCameraLiveViewEventsListener(this.cameraListener);

                try {
                    cameraView.setCameraIdSource(CameraFactory.findBackCamera(getActivity()));
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                    if (this.cameraListener != null) {
                        this.cameraListener.onError(e);
                    }
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second uses a power-of-two
     * inSampleSize. The result is then scaled so the shorter side is exactly 256. For 4000x3000,
     * halving gives 2000x1500, 1000x750 and 500x375, so inSampleSize is 8. Scaling then yields
     * 341x256, since 256*4000/3000 truncates to 341.
     */
    private Bitmap decodeSampled(byte[] data) {
        // decode only to get width and height of bounds
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        BitmapFactory.Options options = new BitmapFactory.Options();

        int width = opt.outWidth;
        int height = opt.outHeight;
        int inSampleSize = 1;
        final int MAX_WIDTH = 256;
        final int MAX_HEIGHT = 256;

        // Halving stops as soon as either side would fall below 256. The decoded bitmap therefore
        // keeps both sides at 256 or more whenever the source does.
        while (width / 2 >= MAX_WIDTH && height / 2 >= MAX_HEIGHT) {
            width = width / 2;
            height = height / 2;
            inSampleSize *= 2;
        }

        options.inMutable = true;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decodedSampledBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // the shorter side is scaled to 256, the longer one keeps the aspect ratio
        if (opt.outWidth > opt.outHeight) {
            // Integer arithmetic truncates the longer side, so 341.33 becomes 341.
            width = MAX_HEIGHT * opt.outWidth / opt.outHeight;
            height = MAX_HEIGHT;
        } else {
            width = MAX_WIDTH;
            height = MAX_WIDTH * opt.outHeight / opt.outWidth;
        }
        Bitmap resampledBmp = Bitmap.createScaledBitmap(decodedSampledBmp, width, height, true);

        return resampledBmp;
    }

    /**
     * Replaces the snap hint with the fading-in "transferring" text. hideTransferring does the
     * reverse.
     */
    private void showTransferring() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferringText.startAnimation(animation);
        transferringText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    private void hideTransferring() {
        transferringText.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(animation);
        snapHintText.setVisibility(View.VISIBLE);
    }
}
