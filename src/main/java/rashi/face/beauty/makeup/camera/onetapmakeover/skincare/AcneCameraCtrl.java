/*
 * Runs a three-angle skin analysis camera screen: it opens a camera on a camera executor, crops
 * each NV21 preview frame to the renderer's aspect ratio, and passes it to the makeup controller,
 * which reports face quality back through onScore. Each score updates the guidance text, speech
 * and detection panels, and when the pose fits the current stage it starts a three-tick countdown
 * that captures one frame into capturedResults. After the third capture the camera stops, and a
 * survey and acne detection run side by side on a single-thread scheduler; both must finish before
 * the detail page shows scores, tips and queried products. Calls must come as create, then
 * onResume and onPause pairs, then onDestroy, and the camera starts only while surfaceReady,
 * screenOn and resumed are all true.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RecyclerViewUtils;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GPUImageFilterGroup;
import com.torletro.clgpuimage.Rotation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationTracker;
import com.pf.common.debug.Stopwatch;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;

import com.pf.common.utility.BitmapFiles;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;

import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.FaceAnalysisInput;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.CameraFocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraController;
import com.pf.makeupcam.camera.ShutterSoundPlayer;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.CameraController;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.AcneScoreEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAcneDiagnosticEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.LiveDemoConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.gpufilter.MakeupFilterFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.AcneGeaTipBubbleDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.AcneTutorialDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneCompareView;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.Product;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.ProductMenuAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrandCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.CloudBenchmarkUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LowMemoryRestriction;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import com.pf.makeupcam.camera.CameraViewProvider;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

import w.BarrierView;
import w.LoadingCircleView;
import w.Size2;
import ui.dialogs.AlertDialog;
import utility.AlignStartLinearSnapHelper;

public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, CameraViewProvider, CameraPageView, FaceAnalysisInput.ScoreListener {

    /**
     * Single worker thread behind scheduler; detectAcne subscribes on it, so acne detection runs
     * off the main thread and one job at a time. onDestroy shuts this executor down, so no
     * detection can be scheduled after that.
     */
    private final ExecutorService singleThreadExecutor = Executors.newFixedThreadPool(1);
    private final Scheduler scheduler = Schedulers.from(singleThreadExecutor);

    /**
     * Host callback; handleBack calls onImageReady when the user backs out of the live camera, not
     * from the detail page, which is how this screen hands control back to its host.
     */
    interface ImageReadyListener {
        void onImageReady();
    }

    /**
     * Frame folders for the turn hint animations; loadFrames reads every file in them in sorted
     * name order. switchTurnIndicator plays rightImageDir when its argument is true and
     * leftImageDir otherwise.
     */
    private static final String leftImageDir = DownloadFolderHelper.getAcneAnimationFolder() + "/camera/" + "left";
    private static final String rightImageDir = DownloadFolderHelper.getAcneAnimationFolder() + "/camera/" + "right";

    /**
     * Static, so the performance warning dialog is shown at most once per process, across all
     * instances; showLiveMakeupHint flips it with getAndSet so only the first caller gets through.
     */
    private static final AtomicBoolean liveMakeupWarningShown = new AtomicBoolean(false);

    /**
     * View ids for the four score bars, in the order bindViews builds acneDailyItems;
     * updateScoreBars addresses those bars through AcneDaily.Score ordinals, so this order must
     * line up with that enum.
     */
    public final static int[] skinCareViewIds = new int[]{R.id.skin_care_gea, R.id.skin_care_pimple, R.id.skin_care_blackHead, R.id.skin_care_pigmentedMark};

    /**
     * The three gates startCamera checks before opening a camera. They are atomics because
     * startCamera reads them on the camera executor while lifecycle callbacks, surface callbacks
     * and the screen receiver write them on the main thread.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Requested facing: seeded from the CAMERA_FACING_BACK intent extra in the constructor,
     * flipped by changeCameraFacing, then overwritten in startCamera with the facing of the camera
     * that actually opened.
     */
    private boolean facingBack = false;
    /**
     * These preference values are read once when the controller is built; changes made elsewhere
     * while it lives are not seen.
     */
    private final boolean beautifyEnabled = PreferenceHelper.isLiveBeautifyEnabled();
    private final boolean countdownSoundEnabled = PreferenceHelper.isCountdownSoundEnabled();
    private final boolean enhanceEnabled = PreferenceHelper.isLiveEnhanceEnabled();
    private final ImageReadyListener imageReadyListener;
    /**
     * Re-read by loadQuickLaunch during create; when true, onResume turns the location tracker on,
     * and onPause always turns it off.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    private final Activity activity;
    private final ActivityLifecycleHost host;
    private final View rootView;
    private Display display;
    private final ClickThrottler clickThrottler;
    /**
     * Set by captureAfterCountdown while a shot is in flight; cleared once a side capture is
     * stored or when startCamera opens a camera. While set, the orientation listener ignores
     * rotation changes.
     */
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    /**
     * Quarter-turn index 0 to 3 as computed by the orientation listener; it stays -1 until create
     * seeds it from the display.
     */
    private int displayRotation = -1;
    /**
     * True when the chosen preview is 640x480 or its benchmark score is negative; together with a
     * frame rate under 10 it triggers the performance hint.
     */
    private boolean lowQualityPreview;
    /**
     * Written on the main thread by postAspectRatio each time a camera starts; isAspectRatioMatch
     * exposes it.
     */
    private boolean aspectRatioMatch;
    /**
     * Set when onResume finds the detail page still open; the next leaveDetailPage then revives
     * the preview through the surface path instead of calling reopenCamera.
     */
    private boolean returningFromDetail;
    /**
     * True while the device is held sideways; onScore then resets the detection panels and skips
     * all guidance, speech and countdown work for that score.
     */
    private final AtomicBoolean landscapeWarning = new AtomicBoolean(false);
    /**
     * Survey answers from askSurveyQuestions; they choose the tip text, are sent with the product
     * query, and are stored in the saved record.
     */
    private boolean answeredDoctor;
    private boolean answeredTight;
    /**
     * After a successful save the diary button only opens the diary, so the same result is not
     * saved twice; leaveDetailPage clears it.
     */
    private boolean savedToDiary;
    private String brandCenterKey;
    /**
     * Static counter shared by all instances, so each create registers its brand center under a
     * key no other instance used.
     */
    private static int skinCareBrandCount;
    private SkinCareBrandCenter skinCareBrandCenter;

    private final GPUImageCameraView gpuImageView;
    private final Handler handler;
    private final LocationTracker locationHelper;
    private final CameraTaskRunner cameraTaskRunner;

    /**
     * Captures in the order they were taken; its size, 0 to 3, is the stage that isNoCapture,
     * isOneCapture and isTwoCaptures read, so nearly every flow decision depends on it. Entries
     * are added only by addCapture, on the main handler.
     */
    private final List<FaceAnalysisInput.AnalysisRequest> capturedResults = new ArrayList<FaceAnalysisInput.AnalysisRequest>();
    /**
     * The same three captures reordered for the detail page as capturedResults index 2, 0, 1, so
     * the default detailIndex of 1 shows capture 0 first.
     */
    private final List<FaceAnalysisInput.AnalysisRequest> detailResults = new ArrayList<FaceAnalysisInput.AnalysisRequest>();
    /**
     * Position in detailResults, kept between 0 and 2 by the switch methods; leaveDetailPage puts
     * it back to 1.
     */
    private int detailIndex = 1;
    private final AlignStartLinearSnapHelper snapHelper = new AlignStartLinearSnapHelper();
    /**
     * tipExpanded records which way the tip panel last moved; tipAnimating blocks expandTip and
     * collapseTip while an animation runs so two animations never overlap.
     */
    private boolean tipExpanded;
    private boolean tipAnimating;
    /**
     * Products from the last successful query; it starts empty, and the tip fling, the read-more
     * link, the product panel and logProductShown all work from it.
     */
    private List<Product> products = Collections.emptyList();

    private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

    private AnimatorSet tipAnimatorSet;

    /**
     * Ids already reported in product and routine show events, so each is sent once per visit;
     * onPause and leaveDetailPage clear both lists.
     */
    private final List<String> shownRoutineIds = new ArrayList<>();
    private final List<String> shownProductIds = new ArrayList<>();

    private ProductMenuAdapter productAdapter;

    /**
     * Plays sound 2 in takePicture and sound 1 on each countdown tick when countdown sound is on;
     * bindViews also hands it to the focus controller, so it must exist before bindViews runs.
     */
    private ShutterSoundPlayer cameraHelper;

    /**
     * Removes itself after the first success or failure. onAccountChanged routes to onSuccess,
     * whose UI runnable has no body, so the visible effect is the removal and a log line;
     * onDestroy removes it again in case neither fired.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(com.renvivel.model.network.account.UserInfo userInfo) {
            onSuccess();
        }

        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            AccountManager.removeAccountListener(AcneCameraCtrl.this.accountListener);
            Log.d("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        public void onFail(final int errorCode) {
            AccountManager.removeAccountListener(AcneCameraCtrl.this.accountListener);
            Log.e("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };

    /**
     * Consumes every touch on the barrier view in either direction, so nothing under it receives
     * the event.
     */
    private static boolean onBarrierTouch(View v, MotionEvent event, boolean vertical) {
        return true;
    }

    /**
     * From here to setFlashEnabled, the CameraPageView and CameraViewProvider methods return null
     * or false or do nothing; isFaceDetected and isVideoRecording report false whatever the camera
     * sees.
     */
    @Override
    public ShoppingCartWidget getCartWidget() {
        return null;
    }

    @Override
    public boolean isFaceDetected() {
        return false;
    }

    @Override
    public final boolean isVideoRecording() {
        return false;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public final void setImageUri(Uri imageUri) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void openSkuItem(SkuUnit2 skuItem, int colorSelectionIndex) {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void setPreviewUri(Uri uri) {
    }

    @Override
    public void setProgress(int value) {
    }

    @Override
    public void setCaptureEnabled(boolean capture) {
    }

    @Override
    public void setTabIndex(int position) {
    }

    @Override
    public void setFlashEnabled(boolean enabled) {
    }

    private RecyclerView productRecyclerView;

    /**
     * Non-null only while a countdown runs or has just fired; onScore starts one only when this is
     * null, and cancels and clears it as soon as the pose stops fitting.
     */
    private ShotAndCountdownTimer countdownTimer;
    /**
     * Set by onPause and cleared by onResume; it stops onScore from starting a countdown and keeps
     * the orientation listener off after a capture finishes while paused.
     */
    private boolean paused;

    /**
     * Filled by bindViews, one bar per entry of skinCareViewIds; the grade text layout listener
     * later copies one text size to all four.
     */
    private final AcneDaily.AcneScoreBar[] acneDailyItems = new AcneDaily.AcneScoreBar[4];

    private ImageView detailImage;
    /**
     * Registered in create and unregistered in onDestroy. A screen-on broadcast marks both
     * screenOn and surfaceReady, so the next onResume can call startCamera at once instead of
     * waiting for surfaceCreated.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            } else if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                isCaptureAllowed();
            }
            Log.d("isScreenOn", String.valueOf(screenOn.get()));
        }
    };

    /**
     * Drives swipeView on the detail page: a leftward fling (negative velocityX) shows the next
     * angle and a rightward one the previous, each only when the matching arrow is visible, so
     * flinging past either end does nothing. Outside detailMode every fling is swallowed.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            Log.v("fling", "Flinged.");
            if (detailMode) {
                if (velocityX < 0 && switchNext.getVisibility() == View.VISIBLE) {
                    showNextResult();
                } else if (velocityX > 0 && switchPrevious.getVisibility() == View.VISIBLE) {
                    showPreviousResult();
                }
            }
            return true;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            return false;
        }
    };

    /**
     * Performs the expand animation: expandTip only makes tipDescription visible, and once it lays
     * out with a real height this listener slides the panels to offset - dim. With assumed sizes
     * t80dp = 240 px, description 300 px and t134dp = 400 px, the target is 240 - 300 - 400 = -460
     * with products and 240 - 300 = -60 without.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }
            final int offset, dim;
            if (!CollectionUtils.isEmpty(products)) {
                offset = DisplayUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight();
                dim = DisplayUtils.getDimensionPixelSize(R.dimen.t134dp);
            } else {
                offset = DisplayUtils.getDimensionPixelSize(R.dimen.t80dp);
                dim = tipDescription.getHeight();
            }
            // tipExpanded is set in onAnimationStart rather than before the call, because
            // animateTipTranslation reads the old value to pick the background's starting alpha.
            animateTipTranslation(offset - dim, new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(final Animator animation) {
                    tipAnimating = true;
                    acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(180);
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    tipAnimating = false;
                    tipAnimatorSet.removeAllListeners();
                }
            });
        }
    };

    private GestureDetector tipGestureDetector;
    /**
     * Opens the grade bubble anchored at the horizontal centre and top edge of gradeTip in window
     * coordinates; both gradeTip and the GEA score bar use it through the click throttler.
     */
    private final View.OnClickListener gradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int[] location = new int[2];
            gradeTip.getLocationInWindow(location);

            new AcneGeaTipBubbleDialog(activity, location[0] + gradeTip.getWidth() / 2, location[1]).show();
        }
    };

    /**
     * Swallows every touch so taps on the product title and panel do not fall through to views
     * behind them.
     */
    private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            return true;
        }
    };
    /**
     * Feeds every touch on the tip panel to tipGestureDetector and claims it, so taps and flings
     * on the panel are handled only there.
     */
    private final View.OnTouchListener tipTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            tipGestureDetector.onTouchEvent(event);
            return true;
        }
    };
    /**
     * Chosen in configureCameraParameters; startCamera reads its size as the preview width and
     * height used for every frame of that camera session.
     */
    private LiveMakeupBenchmark.ProfileSelection benchmarkResult;
    private GPUImageFilterGroup liveFilter;
    /**
     * Volatile because applyOnPreview's filter writes it from the renderer side while
     * captureAndDetect reads it on the capture executor; it becomes true once the output size is
     * positive.
     */
    private volatile boolean cameraReady;
    /**
     * Views hidden and shown together when the compare view opens and closes; enterDetailPage
     * builds a new chain each time.
     */
    private ViewChain compareAnimator;
    /**
     * Installed on the first preview frame and removed in stopCamera, so frame rate reports arrive
     * only while a camera is running.
     */
    private final FilterRenderer.FrameRateListener frameRateListener = new FilterRenderer.FrameRateListener() {
        // The FPS overlay is only updated in debug configurations.
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps()
;
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        // throttleLast keeps only the latest value per 500 ms, so the overlay changes about twice
        // a second however often frames report.
        private final Disposable fpsDisposable = fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS).subscribe((Consumer<Float>) fps -> postFpsMessage(fps), LogErrorConsumer.INSTANCE);

        @Override
        public void onFrameRate(float fps) {
            if (debugEnabled) {
                fpsSubject.onNext(fps);
            }

            // A rate under 10 fps on a low-quality preview requests the hint once: the static flag
            // is cleared before posting, and showLiveMakeupHint(true) forces past its
            // low-performance check.
            if (fps < 10 && lowQualityPreview) {
                boolean shown = liveMakeupWarningShown.get();
                if (!shown && showLiveMakeupWarning) {
                    showLiveMakeupWarning = false;

                    Globals.runOnUiThread(() -> showLiveMakeupHint(true));
                }
            }
        }
    };

    /**
     * Fed from the renderer draw queue for every preview frame after the first; showCameraReady
     * takes its first value to reveal the preview.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    /**
     * Replaced in each showCameraReady and disposed in onPause, so a pending first-frame
     * subscription cannot reveal a preview after pausing.
     */
    private Disposable frameSubscription = Disposables.empty();

    /**
     * The two halves of the results gate: capturedAnalysis is set when detection ends,
     * capturedSurvey when the last survey answer is given, and updateProgressViews and
     * showResultsReady act only once both are true.
     */
    private boolean capturedSurvey;
    private boolean capturedAnalysis;
    private TextView gradeText;
    /**
     * Measures time from the live camera to a finished analysis; elapsedTime keeps the reading
     * sent with the detail events, and leaveDetailPage zeroes it.
     */
    private ElapsedTimer stopwatch;
    private long elapsedTime;
    private View scorePanel;
    private View productPanel;
    private ImageView brandIcon;
    private View productTitle;
    private View acneTipPanel;
    private TextView faceCenterWarningText;
    private View gradeTip;
    private View backMenu;

    private View tipBackground;
    private View tipShortDescription;
    private View tipDescription;
    private View saveToDiary;
    /**
     * Reported by isSkuMode; the countdown keeps ticking only while it is true, and updatePanels
     * hides the detection panels while it is set.
     */
    private boolean countdownActive;

    private View switchPrevious;
    private View switchNext;

    private boolean detailMode;
    /**
     * Static, so once the frame rate listener has asked for the hint no later instance in the
     * process asks again.
     */
    private static boolean showLiveMakeupWarning = true;
    private View swipeView;
    private View compareButton;
    private AcneCompareView compareView;
    private boolean compareShowing;
    private TextView takePhotoText;
    private View faceCenterRegion;
    private TextView countdownText;
    private View takePhotoAutoText;
    private View compareDisclaimerText;

    private FocusAreaView focusAreaView;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    private OrientationEventListener orientationListener;
    private Camera camera;
    private int cameraId;

    /**
     * Run once after a camera starts successfully, then replaced with a no-op so it cannot run
     * twice.
     */
    private Runnable pendingAction = Runnables.doNothing();
    /**
     * Posted one second after the first preview frame; installing the score listener is what
     * starts onScore, so guidance and auto-capture begin only after the preview has run a second.
     * onPause removes it and clears the listener.
     */
    private final Runnable delayedCaptureTask = new Runnable() {
        @Override
        public void run() {
            cameraController.getMakeupCtrl().setScoreListener(AcneCameraCtrl.this);
        }
    };
    private GestureDetector swipeGestureDetector;
    private BarrierView barrierView;
    private View bottomLeftContainer;
    private CameraFocusController focusController;
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel faceInCirclePanel;

    /**
     * Two-step tap: in list mode the first tap switches the menu to its back mode, selects the
     * product and scrolls to it; in that mode a tap selects and opens the product's detail page.
     */
    private final ProductMenuAdapter.OnProductClickListener productMenuListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(final int position) {
            final ProductMenuAdapter.ProductItem productItem = (ProductMenuAdapter.ProductItem) productAdapter.getItem(position);
            final Product product = productItem.getProduct();
            if (!productAdapter.isDetailMode()) {
                YMKAcneDiagnosticEvent.operation("open_product_detail").setProductId(product.getProductId()).send();
                showProductMenuBack();
                productAdapter.selectSingle(position);
                RecyclerViewUtils.scrollToPosition(productRecyclerView, position);
            } else {
                productAdapter.selectSingle(position);
                YMKAcneDiagnosticEvent.operation("more").setProductId(product.getProductId()).send();
                openWebPage(((ProductMenuAdapter.ProductItem) productAdapter.getFirstSelectedItem()).getProduct().getDetailUrl());
            }
        }
    };
    /**
     * Selects the tapped product and opens its find-store page; openWebPage ignores an empty URL.
     */
    private final ProductMenuAdapter.OnMoreClickListener productStoreListener = new ProductMenuAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(final int position) {
            final ProductMenuAdapter.ProductItem productItem = (ProductMenuAdapter.ProductItem) productAdapter.getItem(position);
            final Product product = productItem.getProduct();
            productAdapter.selectSingle(position);
            YMKAcneDiagnosticEvent.operation("find_store").setProductId(product.getProductId()).send();
            openWebPage(((ProductMenuAdapter.ProductItem) productAdapter.getFirstSelectedItem()).getProduct().getFindStoreUrl());
        }
    };

    /**
     * Toggles the before and after split on the detail page; onBackPressed also closes it before
     * any other back handling.
     */
    private final View.OnClickListener compareToggleListener =  new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (compareShowing) {
                exitCompare();
            } else {
                enterCompare();
            }
        }
    };

    /**
     * Last phrase handed to the speech engine; speakText skips a phrase equal to it, ignoring
     * case, so repeated scores do not repeat speech.
     */
    private String lastSpokenText = "";

    private final MakeupCameraController cameraController;
    private TextToSpeech tts;

    /**
     * Order matters: rootView must be set before the handler is built, because FpsOverlayCallback
     * looks up its overlay text views through findView in its field initializers. The makeup
     * controller attaches an EffectResultCallback to each submitted effect, and its effect tasks
     * just apply the effect and return it.
     */
    AcneCameraCtrl(final Activity activity, final ActivityLifecycleHost host, final View rootView, final GPUImageCameraView gpuImageView, final ImageReadyListener imageReadyListener) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.gpuImageView = gpuImageView;
        this.imageReadyListener = imageReadyListener;
        clickThrottler = new ClickThrottler();
        handler = new Handler(Looper.getMainLooper(), new FpsOverlayCallback());
        locationHelper = new LocationTracker(activity, null);
        cameraTaskRunner = new CameraTaskRunner(this);

        cameraController = new MakeupCameraController(gpuImageView, MakeupFilterFactory.createMakeupFilter(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> submitEffect(final Class<?> category, final ApplyEffectCtrl.EffectConfiguration addon) {
                return FutureUtils.attach(super.submitEffect(category, addon), new EffectResultCallback(category));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectConfiguration> createEffectTask(final ApplyEffectCtrl.EffectConfiguration effect) {
                return new Callable<ApplyEffectCtrl.EffectConfiguration>() {
                    @Override
                    public ApplyEffectCtrl.EffectConfiguration call() throws Exception {
                        effect.apply();
                        return effect;
                    }
                };
            }
        };
        // Reads the requested facing from the launching intent; a missing extra means front
        // camera.
        facingBack = activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        gpuImageView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        cameraController.getMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        cameraController.getMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());

        final TestConfigHelper.CameraConfig config = TestConfigHelper.getInstance().getCameraConfig();
        // A missing test camera config passes null live makeup params to the makeup controller.
        cameraController.getMakeupCtrl().setLiveMakeupParams(config != null ? config.toLiveMakeupParams() : null);

        // Skin care mode is set before the skin toner effect is applied and the registry
        // intensities are zeroed and reset.
        cameraController.getMakeupCtrl().setSkinCareMode(true);

        cameraController.applyEffect(cameraController.getEffectCtrl().newModeBuilder(BeautyMode.SKIN_TONER).build());
        BeautyRegistry.getCurrent().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        BeautyRegistry.getCurrent().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        BeautyRegistry.getCurrent().reset();
    }

    /**
     * Called by TextToSpeech once its engine is ready. On success it sets neutral pitch and rate
     * and the default locale; a missing or unsupported language is only logged, and speakText
     * still calls speak afterwards.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS){
            tts.setPitch(1.0f);
            tts.setSpeechRate(1.0f);

            int result = tts.setLanguage(Locales.getDefaultLocale());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        }else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * Typed view lookup in rootView; the caller's variable type picks V, so a wrong id or type
     * fails only when the result is used.
     */
    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * On the detail page, back returns to the live camera and restarts the stopwatch; on the live
     * camera it tells the host through imageReadyListener and turns camera events off. With no
     * listener, back on the live camera does nothing.
     */
    private void handleBack() {
        if (detailMode) {
            stopStopwatch();
            leaveDetailPage();
            YMKAcneCamEvent.operation("show").send();
            YMKAcneDiagnosticEvent.operation("back").send();
        } else {
            if (imageReadyListener != null) {
                YMKAcneCamEvent.operation("back").send();
                imageReadyListener.onImageReady();
                YMKAcneCamEvent.setEnabled(false);
            }
        }
    }

    /**
     * Must run once before the first onResume: it builds the views, the orientation listener and
     * the speech engine that the lifecycle methods use, and registers the screen receiver that
     * onDestroy unregisters.
     */
    public void create() {
        Log.d("AcneCameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation() / 90;
        // Built before bindViews because bindViews passes it to the CameraFocusController.
        cameraHelper = new ShutterSoundPlayer(activity);

        tts = new TextToSpeech(activity, this);

        // Reloads the TITLE_1W period of the skin care and acne diary records when the screen is
        // created.
        SkinCareDaily.refreshRecords(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.refreshRecords(SkinCareDaily.Period.TITLE_1W, true);

        bindViews();
        setupListeners();

        registerScreenReceiver();

        // Each instance registers its brand center under a fresh key from the static counter, for
        // example SkinCareBrandCenter1 for the first and SkinCareBrandCenter2 for the second; the
        // key is then passed to the diary activity.
        this.skinCareBrandCenter = new SkinCareBrandCenter();
        this.skinCareBrandCenter.observeLoad().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), LogErrorConsumer.INSTANCE);
        ++skinCareBrandCount;
        this.brandCenterKey = "SkinCareBrandCenter" + skinCareBrandCount;
        SkinCareBrandCenter.register(this.brandCenterKey, this.skinCareBrandCenter);

        loadQuickLaunch();

        CameraUtils.initialize(activity);

        Log.d("AcneCameraCtrl", "setIntentFromCamera to false");

        // Clears the shared StatusManager flags and face list before the camera starts producing
        // new data.
        StatusManager.getInstance().setReady(false);
        StatusManager.getInstance().setDirty(false);

        StatusManager.getInstance().setFaces((java.util.Collection) Collections.emptyList());
        // focusController was created in bindViews, so this line has to stay after it.
        cameraController.getMakeupCtrl().setFocusController(focusController);

        showInitialDialog();

        // Built last; the swipeView touch lambda reads this field at touch time, so the late
        // assignment still reaches it.
        swipeGestureDetector = new GestureDetector(activity, flingListener);
    }

    /**
     * Face detection stays off while the first-run tutorial is open and is turned on when it is
     * dismissed, which also records the tutorial as shown; later runs enable detection at once.
     */
    private void showInitialDialog() {
        if(!PreferenceHelper.hasShownAcneTutorial()) {
            setLiveMode(false);

            final AcneTutorialDialog dialog = new AcneTutorialDialog(activity);
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setLiveMode(true);
                    PreferenceHelper.setAcneTutorialShown(true);
                }
            });
        }else{
            setLiveMode(true);
        }
    }

    /**
     * Two paths: on the live camera it resets any countdown, starts or prepares the camera and
     * resumes the stopwatch; if the detail page was still open it redisplays the page and leaves
     * the camera off. The makeup controller resumes in both cases.
     */
    public void onResume() {
        Log.d("AcneCameraCtrl", "Resume");
        paused = false;

        LiveMakeupCtrl.setFocusMoving(false);
        resumed.set(true);
        if (!detailMode) {
            // Drops a countdown left from before the pause and resets the panels for the current
            // stage.
            stopCountdownAndResetPanels();

            speakText(DisplayUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarningText.setText(DisplayUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With a single camera there is nothing to switch to, so the facing button is hidden
            // but keeps its space.
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // When the surface already exists the camera starts now; otherwise the preview is
            // hidden by alpha and its visibility toggled, and surfaceCreated starts the camera
            // later.
            if (surfaceReady.get()) {
                cameraTaskRunner.startCamera();
            } else {
                setPreviewAlpha(false);
                gpuImageView.setVisibility(View.INVISIBLE);
                gpuImageView.setVisibility(View.VISIBLE);
            }

            speakText(DisplayUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarningText.setText(DisplayUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));

            orientationListener.enable();
            // The first resume creates the timer; later resumes continue the one paused in
            // onPause.
            if (stopwatch == null) {
                stopwatch = new ElapsedTimer();
            } else {
                stopwatch.start();
            }
            YMKAcneCamEvent.operation("show").send();
        } else {
            // returningFromDetail tells a later leaveDetailPage to revive the preview through the
            // surface path, since the camera was never restarted here.
            returningFromDetail = true;
            enterDetailPage();
            YMKAcneDiagnosticEvent.operation("show").setAnalyzeTime(elapsedTime).send();
            logProductShown();
        }
        cameraController.getMakeupCtrl().resume();
        if (quickLaunchEnabled) {
            locationHelper.setActive(true);
        }
    }

    /**
     * The delayed task is removed and the score listener cleared first, so no onScore can start a
     * countdown while the camera is shutting down; the stop itself is queued on the camera
     * executor.
     */
    public void onPause() {
        Log.d("AcneCameraCtrl", "Pause");

        locationHelper.setActive(false);
        orientationListener.disable();

        handler.removeCallbacks(delayedCaptureTask);
        cameraController.getMakeupCtrl().setScoreListener((FaceAnalysisInput.ScoreListener) null);
        cameraTaskRunner.stopCamera();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewAlpha(false);
        LiveMakeupCtrl.stopLive();
        cameraController.getMakeupCtrl().pause();
        frameSubscription.dispose();
        if (stopwatch != null) {
            stopwatch.pause();
        }
        paused = true;
        // A countdown cannot finish while paused: cancel fails its tick future and removes the
        // pending tick.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        shownProductIds.clear();
        shownRoutineIds.clear();
    }

    @Override
    public GPUImageCameraView getCameraView() {
        return gpuImageView;
    }

    @Override
    public boolean isCameraStarted() {
        return camera != null;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    /**
     * Releases what create acquired: the worker thread, the account listener, the screen receiver,
     * the shutter sound player, the makeup controller and the speech engine. Calling it without a
     * prior create fails at the receiver unregister.
     */
    public void onDestroy() {

        Log.d("AcneCameraCtrl", "Destroy");

        singleThreadExecutor.shutdown();

        AccountManager.removeAccountListener(this.accountListener);
        activity.unregisterReceiver(screenReceiver);
        cameraHelper.release();
        cameraController.getMakeupCtrl().destroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
    }

    /**
     * Always claims the back press; an open compare view is closed first, and only otherwise does
     * handleBack run.
     */
    public boolean onBackPressed() {
        if (compareShowing) {
            exitCompare();
        } else {
            handleBack();
        }
        return true;
    }

    /**
     * A new intent while the detail page is open returns to the live camera; on the live camera it
     * is ignored.
     */
    public void onNewIntent(Intent intent) {
        if (detailMode) {
            leaveDetailPage();
        }
    }

    /**
     * Starts the camera only when the screen is on, the controller is resumed and the detail page
     * is closed; otherwise surfaceReady stays as it was and onResume or leaveDetailPage must start
     * it later.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {

        Log.d("AcneCameraCtrl", "surfaceCreated");

        if (screenOn.get() && resumed.get() && !detailMode) {
            surfaceReady.set(true);
            cameraTaskRunner.startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("AcneCameraCtrl", "surfaceChanged");
    }

    /**
     * Clears surfaceReady before queuing the stop so a startCamera already waiting on the executor
     * bails out at its guard.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d("AcneCameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraTaskRunner.stopCamera();
        setPreviewAlpha(false);
    }

    /**
     * Hides the preview by alpha instead of visibility, so the view stays laid out while no camera
     * frames are shown.
     */
    private void setPreviewAlpha(final boolean on) {
        gpuImageView.setAlpha(on ? 1.0f : 0.0f);
    }

    /**
     * Looks up every view and builds the helpers tied to them, including the focus controller and
     * the three detection panels; cameraHelper must already exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        compareButton = findView(R.id.compareButton);
        focusController = new CameraFocusController(cameraHelper, focusAreaView);
        faceCenterWarningText = findView(R.id.faceCenterWaringText);

        this.lightingPanel = new DetectPanel(R.id.detectLightingPanel, R.id.detectLighting);
        this.facePanel = new DetectPanel(R.id.detectFacePanel, R.id.detectFace);
        this.faceInCirclePanel = new DetectPanel(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);

        detailImage = findView(R.id.detail_image);
        compareView = findView(R.id.compareView);
        swipeView = findView(R.id.swipeView);
        swipeView.setOnTouchListener((v, event) -> {
            swipeGestureDetector.onTouchEvent(event);
            return true;
        });

        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        analyzingView = findView(R.id.analyzingView);
        loadingView = findView(R.id.loadingView);
        loadingCircle = findView(R.id.loadingCircle);
        backgroundPhoto = findView(R.id.backgroundPhoto);
        barrierView = findView(R.id.barrier_view);
        barrierView.setOnBarrierTouchListener(AcneCameraCtrl::onBarrierTouch);

        faceCenterRegion = findView(R.id.faceCenterRegion);
        takePhotoAutoText = findView(R.id.takePhotoAutoText);

        scorePanel = findView(R.id.scorePanel);
        gradeText = findView(R.id.gradeTextSample);
        // The sample view is given the longest of the four labels first, so the text size it ends
        // up with suits every bar.
        setLongestGradeText(this.gradeText);
        // One-shot: the listener removes itself on its first call and copies the sample's text
        // size to all four bars.
        gradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    final View v,
                    final int left,
                    final int top,
                    final int right,
                    final int bottom,
                    final int oldLeft,
                    final int oldTop,
                    final int oldRight,
                    final int oldBottom
            ) {
                gradeText.removeOnLayoutChangeListener(this);
                final float textSize = gradeText.getTextSize();
                for (AcneDaily.AcneScoreBar item : acneDailyItems) {
                    item.setGradeTextSize(textSize);
                }
            }
        });
        // Bar i binds the view at skinCareViewIds[i]; only bar 0 is created with the true flag.
        for (int i = 0; i < acneDailyItems.length; i++) {
            acneDailyItems[i] = new AcneDaily.AcneScoreBar(findView(skinCareViewIds[i]), 0 == i);
        }
        // The GEA bar opens the same grade bubble as gradeTip.
        acneDailyItems[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(clickThrottler.throttleClick(gradeClickListener));
        bindTipViews();

        switchPrevious = findView(R.id.switchPrevious);
        switchNext = findView(R.id.switchNext);
        switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousResult();
            }
        });

        switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextResult();
            }
        });

        // Before a save the button saves the result and then opens the diary; after a save it only
        // opens the diary.
        saveToDiary = findView(R.id.saveTodiary);
        saveToDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (savedToDiary) {
                    ActivityHelper.startSkinCareDiary(activity, false, SkinCareDaily.Score.ALL, facingBack, brandCenterKey, true);
                } else {
                    YMKAcneDiagnosticEvent.operation("save_to_diary").send();
                    saveResult(false);
                }
            }
        });

        turnLeftArrow = findView(R.id.turnLeftArrow);
        turnRightArrow = findView(R.id.turnRightArrow);
        turnLeftAnimation = findView(R.id.turnLeftAnimation);
        turnRightAnimation = findView(R.id.turnRightAnimation);

        countdownText = findView(R.id.countdownTextView);
        takePhotoText = findView(R.id.takePhotoText);
        compareDisclaimerText = findView(R.id.compareDisclaimerText);
    }

    /**
     * Compares the four labels by character count and keeps the earlier one on a tie; for lengths
     * 9, 13, 16 and 22 the 22-character pigmented marks label wins.
     */
    public static void setLongestGradeText(final TextView gradeText) {
        String gradeStr = PfCommon.getContext().getString(R.string.gea_grade);
        String pimpleStr = PfCommon.getContext().getString(R.string.pimples_found);
        String blackHeadStr = PfCommon.getContext().getString(R.string.blackheads_found);
        String pigmentStr = PfCommon.getContext().getString(R.string.pigmented_marks_found);
        if (gradeStr.length() < pimpleStr.length()) {
            gradeStr = pimpleStr;
        }

        if (gradeStr.length() < blackHeadStr.length()) {
            gradeStr = blackHeadStr;
        }

        if (gradeStr.length() < pigmentStr.length()) {
            gradeStr = pigmentStr;
        }
        gradeText.setText(gradeStr);
    }

    /**
     * Steps back one angle; from index 0 it would reach -1, so the index is put back to 0 and the
     * images stay as they were.
     */
    private void showPreviousResult() {
        --detailIndex;
        if (detailIndex >= 0) {
            updateScoreBars();
            showResultImage();
        } else {
            detailIndex = 0;
        }

        updateSwitchButtons();
    }

    /**
     * Steps forward one angle; from index 2 it would reach 3, equal to the size 3, so the index is
     * put back to 2 with no redraw.
     */
    private void showNextResult() {
        ++detailIndex;

        if (detailIndex < detailResults.size()) {
            updateScoreBars();
            showResultImage();
        } else {
            detailIndex = detailResults.size() - 1;
        }

        updateSwitchButtons();
    }

    /**
     * Shows the current angle's result image and loads its source and overlay bitmaps into the
     * compare view.
     */
    private void showResultImage() {
        detailImage.setImageBitmap(detailResults.get(detailIndex).getResultBitmap());
        compareView.setBeforeImage(detailResults.get(detailIndex).getSourceBitmap());
        compareView.setAfterImage(detailResults.get(detailIndex).getOverlayBitmap());
    }

    /**
     * Binds the tip panel, its gesture handling and the product panel; tipDescription gets
     * tipLayoutListener here, and onDestroy removes it.
     */
    private void bindTipViews() {
        gradeTip = findView(R.id.gradeTip);
        gradeTip.setOnClickListener(clickThrottler.throttleClick(gradeClickListener));
        acneTipPanel = findView(R.id.acneTipPanel);
        acneTipPanel.setOnTouchListener(tipTouchListener);
        tipGestureDetector = new GestureDetector(acneTipPanel.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                // A tap toggles the panel whether or not products exist; when there are none only
                // the description expands.
                if (tipExpanded) {
                    collapseTip();
                } else {
                    expandTip();
                }
                return true;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                // An upward fling expands only when products exist, and a downward fling collapses
                // only an expanded panel.
                if (!tipExpanded && velocityY < 0 && !CollectionUtils.isEmpty(products)) {
                    expandTip();
                } else if (tipExpanded && velocityY > 0) {
                    collapseTip();
                }
                return true;
            }
        });
        tipShortDescription = acneTipPanel.findViewById(R.id.tipShortDescription);
        tipDescription = acneTipPanel.findViewById(R.id.tipDescription);
        tipDescription.addOnLayoutChangeListener(tipLayoutListener);
        tipBackground = findView(R.id.tipBackground);
        tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                collapseTip();
            }
        });
        productTitle = findView(R.id.productTitle);
        productTitle.setOnTouchListener(consumeTouchListener);
        productPanel = findView(R.id.productPanel);
        productPanel.setOnTouchListener(consumeTouchListener);
        productRecyclerView = findView(R.id.productGridView);
        brandIcon = productPanel.findViewById(R.id.brandIcon);
        backMenu = productPanel.findViewById(R.id.backMenu);
        // The back arrow puts the product list back in its plain mode and moves its container back
        // into place.
        backMenu.setOnClickListener(clickThrottler.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideProductMenuBack();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);

        // Restyles the brand border for the acne screen and removes the brand indicator.
        bottomLeftContainer.findViewById(R.id.brandBorder).setBackgroundResource(R.drawable.unit_skincare_acne_border);
        bottomLeftContainer.findViewById(R.id.brandIndicator).setVisibility(View.GONE);
    }

    /**
     * Wires the surface callback, the facing and back buttons and the orientation listener; it
     * uses views from bindViews, so it must run after it.
     */
    private void setupListeners() {
        YMKAcneCamEvent.setEnabled(true);
        gpuImageView.setKeepScreenOn(true);
        gpuImageView.getHolder().addCallback(this);
        cameraFacingButton.setOnClickListener(clickThrottler.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons act only when LiveMakeupCtrl.canOperate allows it.
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    setControlsVisible(false);
                    cameraTaskRunner.switchFacing();
                    if (isOneCapture() || isTwoCaptures()) {

                        // facingBack still holds the old facing here, because the flip runs later
                        // from changeCameraFacing. With one capture and the front camera this
                        // gives true, the value closeSound picks for the back camera; with two
                        // captures and the front camera it gives false, matching the second-side
                        // branch for the back camera.
                        boolean leftSide = isOneCapture() && !facingBack || !isOneCapture() && facingBack;

                        switchTurnIndicator(leftSide);
                    }
                    YMKAcneCamEvent.operation("change_camera").send();
                }
            }
        }));

        cameraBackButton.setOnClickListener(clickThrottler.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    handleBack();
                }
            }
        }));

        // Maps raw degrees to a quarter-turn index and speaks the landscape warning when the
        // device turns sideways; it does nothing while no camera is open or a shot is in flight.
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int degrees) {
                if (camera == null || degrees == ORIENTATION_UNKNOWN || capturing.get()) {
                    return;
                }

                // Adding 45 centres each quarter on its axis: 44 degrees gives 89 / 90 = 0, 46
                // gives 91 / 90 = 1, 300 gives 345 / 90 = 3, and 330 gives 375 % 360 = 15, which
                // is 0.
                final int rotation = ((degrees + 45) % 360) / 90;
                if (rotation == displayRotation) {
                    return;
                }

                displayRotation = rotation;
                // Rotation 1 or 3 means the device is held in landscape.
                final boolean newWarningState = (displayRotation == 1 || displayRotation == 3);
                // Speaks only on the change into landscape; turning back clears the flag silently,
                // and onScore resumes guidance on its next call.
                if (newWarningState != landscapeWarning.get()) {
                    landscapeWarning.set(newWarningState);
                    if (newWarningState) {
                        speakText(DisplayUtils.getString(R.string.skin_care_landscape_warning));
                        faceCenterWarningText.setText(DisplayUtils.getString(R.string.skin_care_landscape_warning));
                    }
                }
            }
        };
    }

    /**
     * Writes the source, result and thumbnail of each capture to paths built from one timestamp,
     * then saves an AcneRecord and sends a score event. The busy session stays open until the task
     * ends, and the diary opens only if every step succeeded.
     */
    private void saveResult(final boolean importFromCamera) {
        final Date date = new Date();
        final String childPath = AcneDaily.formatFileTimestamp(date);
        final String frontOriginPath = AcneDaily.getFrontOriginalPath(childPath);
        final String frontThumbnailPath = AcneDaily.getFrontThumbnailPath(childPath);
        final String frontResultPath = AcneDaily.getFrontResultPath(childPath);
        final String leftOriginPath = AcneDaily.getLeftOriginalPath(childPath);
        final String leftThumbnailPath = AcneDaily.getLeftThumbnailPath(childPath);
        final String leftResultPath = AcneDaily.getLeftResultPath(childPath);
        final String rightOriginPath = AcneDaily.getRightOriginalPath(childPath);
        final String rightThumbnailPath = AcneDaily.getRightThumbnailPath(childPath);
        final String rightResultPath = AcneDaily.getRightResultPath(childPath);

        final BusySession session = host.openSession(500L, 0);
        final AtomicBoolean recordSaved = new AtomicBoolean(false);

        new PromisedTask<Void, Void, Void>() {

            @Override
            protected Void run(final Void param) throws TaskError {
                // Capture 0 is filed as front, 1 as right and 2 as left. The && stops at the first
                // failure, so later captures are not written and no record is built.
                if (saveImages(capturedResults.get(0), frontOriginPath, frontThumbnailPath, frontResultPath) &&
                        saveImages(capturedResults.get(1), rightOriginPath, rightThumbnailPath, rightResultPath) &&
                        saveImages(capturedResults.get(2), leftOriginPath, leftThumbnailPath, leftResultPath)) {
                    buildRecord();
                    recordSaved.set(true);
                }
                return null;
            }

            private boolean saveImages(
                    final FaceAnalysisInput.AnalysisRequest capture,
                    final String originPath,
                    final String thumbnailPath,
                    final String resultPath
            ) {
                final File originFile = new File(originPath);
                // A missing parent folder that cannot be created fails this capture before
                // anything is written.
                if (!originFile.getParentFile().exists() && !originFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.BitmapCodec.defaultCodec.writeToFile(capture.getSourceBitmap(), originFile);

                final File resultFile = new File(resultPath);
                if (!resultFile.getParentFile().exists() && !resultFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.BitmapCodec.defaultCodec.writeToFile(capture.getResultBitmap(), resultFile);

                // The thumbnail is the first face cropped from the source image; if this fails,
                // the original just written is deleted and the capture fails. The thumbnail bitmap
                // is recycled either way.
                Bitmap thumbnail = null;
                try {
                    thumbnail = AcneDaily.cropFaceBitmap(capture.getSourceBitmap(), capture.getFaces().get(0));
                    final File thumbnailFile = new File(thumbnailPath);
                    Bitmaps.BitmapCodec.defaultCodec.writeToFile(thumbnail, thumbnailFile);
                } catch (Exception e) {
                    originFile.delete();
                    Log.e("AcneCameraCtrl", "createThumbnail exception", e);
                    return false;
                } finally {
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                }
                return true;
            }

            // Runs on the task thread after all images are written. Per-angle counts go to the
            // front, right or left fields by capture index, and the GEA grade is the rounded
            // average of the three grades.
            private void buildRecord() {
                final AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                record.date = record.time = date;
                record.deviceInfo = new AcneDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                record.doctor = answeredDoctor;
                record.tight = answeredTight;

                int gradeTotal = 0;
                for (int i = 0; i < capturedResults.size(); i++) {
                    final FaceAnalysisInput.Region result = capturedResults.get(i).getRegion();
                    gradeTotal += result.getGrade();
                    switch (i) {
                        case 0:
                            record.frontFacePimple = result.getPimpleCount();
                            record.frontFaceBlackhead = result.getBlackheadCount();
                            record.frontFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                        case 1:
                            record.rightFacePimple = result.getPimpleCount();
                            record.rightFaceBlackhead = result.getBlackheadCount();
                            record.rightFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                        case 2:
                            record.leftFacePimple = result.getPimpleCount();
                            record.leftFaceBlackhead = result.getBlackheadCount();
                            record.leftFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                    }
                }
                // Grades 1, 2 and 2 give 5 / 3 = 1.67, which rounds to 2.
                record.geaGrade = Math.round((float) gradeTotal / capturedResults.size());
                record.leftFaceOriImg = leftOriginPath;
                record.leftFaceThumbnail = leftThumbnailPath;
                record.leftFaceResultImg = leftResultPath;
                record.frontFaceOriImg = frontOriginPath;
                record.frontFaceThumbnail = frontThumbnailPath;
                record.frontFaceResultImg = frontResultPath;
                record.rightFaceOriImg = rightOriginPath;
                record.rightFaceThumbnail = rightThumbnailPath;
                record.rightFaceResultImg = rightResultPath;
                AcneDaily.saveRecord(record);
                new AcneScoreEvent(
                        record.geaGrade,
                        record.leftFacePimple,
                        record.leftFaceBlackhead,
                        record.leftFacePigmentedMark,
                        record.frontFacePimple,
                        record.frontFaceBlackhead,
                        record.frontFacePigmentedMark,
                        record.rightFacePimple,
                        record.rightFaceBlackhead,
                        record.rightFacePigmentedMark)
                        .send();
            }
        }.execute(null).then(new PromisedTask.ResultCallback<Void>() {
            @Override
            protected void onDone(final Void result) {
                // The busy session is closed first, whether or not the record was saved.
                closeRecord();
                if (!recordSaved.get()) {
                    return;
                }
                savedToDiary = true;
                ActivityHelper.startSkinCareDiary(activity, importFromCamera, SkinCareDaily.Score.ALL, facingBack, brandCenterKey, true);
            }

            @Override
            protected void onError(final int error) {
                super.onError(error);
                closeRecord();
            }

            private void closeRecord() {
                session.close();
            }
        });
    }

    /**
     * Screen on and off keep screenOn current; the camera button action is also delivered to the
     * same receiver.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, intentFilter);
    }

    private void loadQuickLaunch() {
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        loadBenchmark();
    }

    /**
     * If the cloud benchmark has already been applied, or the camera permission is missing, only
     * the low-performance flag is recomputed. Otherwise a stored cloud result picks front and back
     * profiles for its frame rate and area, saves them with the maximum preview size, and marks
     * the cloud benchmark applied so later runs skip this.
     */
    private void loadBenchmark() {
        boolean needUpgrade = QuickLaunchPreferenceHelper.QuickLaunchSettings.isCloudBenchmarkApplied();
        if (needUpgrade || !PermissionRequest.isGranted(activity, Manifest.permission.CAMERA)) {
            CameraFeatures.updateLowPerformance();
        } else {
            final CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
            if (result != null) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkSource(result.source);
                final CloudBenchmarkUnit.ModelPerformance performance = result.model;
                final Size2 size = new Size2(performance.res_width, performance.res_height);
                // The preview area is what profile selection works from: a 1280x720 result gives a
                // target area of 921600.
                final float targetArea = size.getWidth() * size.getHeight();
                final LiveMakeupBenchmark.ProfileSelection frontResult = CameraUtils.selectProfile(Camera.CameraInfo.CAMERA_FACING_FRONT, performance.fps, targetArea);
                final LiveMakeupBenchmark.ProfileSelection backResult = CameraUtils.selectProfile(Camera.CameraInfo.CAMERA_FACING_BACK, performance.fps, targetArea);

                final GpuBenchmarkActivity.Result settings = new GpuBenchmarkActivity.Result.Builder().screenSize(new android.util.Size(size.getWidth(), size.getHeight()))
                        .cpuFps(performance.cpu_fps)
                        .gpuFps(performance.fps)
                        .frontSetting(CameraUtils.getProfileId(frontResult))
                        .backSetting(CameraUtils.getProfileId(backResult))
                        .build();

                applyBenchmarkResult(settings);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setMaxPreviewSize(size);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setCloudBenchmarkApplied();
            }
        }
    }

    /**
     * Fails at once with IllegalStateException when no camera is open or the makeup controller
     * refuses; otherwise it locks the buttons and takes the picture.
     */
    private ListenableFuture<Void> startCaptureIfReady() {
        if (camera == null || !LiveMakeupCtrl.canOperate(false, true)) {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
        }

        setControlsVisible(false);

        return takePicture();
    }

    /**
     * Changes clickability, not visibility; when disabling, it also clears any pressed state so a
     * held button does not stay highlighted.
     */
    private void setControlsVisible(final boolean visible) {
        final ViewChain chain = ViewChain.of(new View[]{cameraBackButton, cameraFacingButton});
        if (!visible) {
            chain.setPressed(false);
        }
        chain.setClickable(visible);
    }

    /**
     * Stops and starts the camera on the calling thread; only the preview hide and button lock are
     * posted to the UI thread.
     */
    private void reopenCamera() {
        Log.d("AcneCameraCtrl", "reopenCamera");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setControlsVisible(false);
            }
        });

        stopCamera();
        if (cameraController.getMakeupCtrl() != null) {
            LiveMakeupCtrl.stopLive();
        }
        startCamera();
    }

    /**
     * Runs on the camera executor through switchFacing. The flip is posted to the main thread and
     * then queues a new start, so the new facing is used only after this stop has finished.
     */
    private void changeCameraFacing() {
        Log.d("AcneCameraCtrl", "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });

        stopCamera();
        if (cameraController.getMakeupCtrl() != null) {
            LiveMakeupCtrl.stopLive();
        }
        Globals.post(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                cameraTaskRunner.startCamera();
            }
        });
    }

    /**
     * Returns early when the device is not low-performance and the call is not forced, or whenever
     * the user opted out earlier; otherwise getAndSet lets only the first caller show the dialog.
     * Ticking the box stores the opt-out.
     */
    synchronized private void showLiveMakeupHint(final boolean force) {
        final boolean noShow = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);

        if (!CameraFeatures.isLowPerformance() && !force || noShow) {
            return;
        }

        if (liveMakeupWarningShown.getAndSet(true)) {
            return;
        }

        new AlertDialog.StyledBuilder(activity).useCheckboxStyle()
                .setMessage(R.string.camera_live_makeup_warning_message)
                .setCheckBoxMessage(activity.getString(R.string.Message_Dialog_Do_not_ask_me_agian))
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckBoxClickListener() {
                    @Override
                    public void onCheckedChanged(final DialogInterface dialog, final int which, final boolean isChecked) {
                        if (isChecked) {
                            PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                        }
                    }
                }).show();
    }

    /**
     * Stores the benchmark numbers and both camera profiles, then recomputes the low-performance
     * flag from them.
     */
    private static void applyBenchmarkResult(final GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.screenSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontCameraProfile(result.frontSetting);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackCameraProfile(result.backSetting);

        CameraFeatures.updateLowPerformance();
    }

    /**
     * Routed through the main handler to FpsOverlayCallback, which shows it only in debug mode.
     */
    private void postFpsMessage(final float fpsValue) {
        handler.obtainMessage(FpsOverlayCallback.FPS, Float.valueOf(fpsValue)).sendToTarget();
    }

    /**
     * Synchronized with stopCamera so open and release never overlap. If a camera is already open
     * it only re-enables the buttons; if any gate is closed it returns without touching them.
     */
    synchronized private void startCamera() {
        final boolean aliveSurface = surfaceReady.get();
        final boolean interactive = screenOn.get();
        final boolean resume = resumed.get();
        if (camera != null || !aliveSurface || !interactive || !resume) {
            if (camera != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setControlsVisible(true);
                    }
                });
            }
            return;
        }
        Log.d("AcneCameraCtrl", "startCamera");
        try {
            cameraId = CameraUtils.getCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            try {
                // When the open fails, the permission toast is posted in either branch of the
                // device check and the screen backs out.
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignored) {
                    }
                }
                camera = null;
                if (PackageUtils.isPackageInstalled(Globals.getAppContext(), "com.huawei.pmplus")
                        || PackageUtils.isPackageInstalled(Globals.getAppContext(), "com.lbe.security.miui")
                        || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                        || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.showResource(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.showResource(R.string.camera_permission_warning_message);
                        }
                    });
                }
                handleBack();
                return;
            }

            // A fresh camera starts with no shot in flight, which lets the orientation listener
            // act again.
            capturing.set(false);
            // configureCameraParameters picks the preview size and commits it; the aspect ratio
            // check uses that same size.
            final com.pf.pfcamera.CameraSize previewSize = configureCameraParameters();
            postAspectRatio(previewSize);

            // Takes the facing from the camera that actually opened, which may differ from the one
            // requested.
            facingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.d("FacingBack", String.valueOf(facingBack));

            // Read after configureCameraParameters committed its values, so the focus override
            // below starts from them.
            final Camera.Parameters cameraParameters = camera.getParameters();
            applyDisplayOrientation();

            // Only when the demo config asks for continuous focus is the focus mode replaced;
            // focus movement is reported to LiveMakeupCtrl only for the back camera.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocus()) {
                if (CameraUtils.supportsContinuousPictureFocus(cameraParameters)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.d("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setFocusMoving(true);
                                } else {
                                    LiveMakeupCtrl.setFocusMoving(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(cameraParameters)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            camera.setParameters(cameraParameters);

            // Captured as finals, so every frame of this session is built with the size configured
            // when the camera opened.
            final int previewWidth = benchmarkResult.size.width;
            final int previewHeight = benchmarkResult.size.height;
            // Per-frame pipeline: the first frame installs the frame rate listener and schedules
            // delayedCaptureTask; later frames queue an event on the renderer's draw queue. Each
            // frame is then cropped to the renderer's aspect ratio and passed to the makeup
            // controller.
            camera.setPreviewCallback(new Camera.PreviewCallback() {

                private boolean firstFrame = true;
                private final Stopwatch stopwatch = Stopwatch.start(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");

                private int curWidth = previewWidth, curHeight = previewHeight;

                private final Runnable postFrameTask = new Runnable() {
                    @Override
                    public void run() {
                        frameSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(final byte[] data, final Camera camera) {
                    // A null buffer is dropped without touching firstFrame.
                    if (data == null) {
                        return;
                    }

                    try {
                        if (firstFrame) {
                            gpuImageView.setRenderFrameRateListener(frameRateListener);
                            handler.postDelayed(delayedCaptureTask, 1000L);
                        } else {
                            cameraController.getCameraView().getGPUImage().runOnDraw(postFrameTask);
                        }
                        // The renderer's current output size drives the crop; the preview size
                        // stays fixed for the session.
                        final int frameWidth = gpuImageView.getGPUImage().getRenderer().getFrameWidth(), frameHeight = gpuImageView.getGPUImage().getRenderer().getFrameHeight();

                        final LiveMakeupCtrl.FrameData frameData;
                        try {
                            // An index error while building the frame is logged with all sizes
                            // involved and that frame is dropped.
                            frameData = buildFrame(data, previewWidth, previewHeight, frameWidth, frameHeight);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            final Camera.Parameters parameters = camera.getParameters();
                            final Camera.Size cameraSize = parameters.getPreviewSize();
                            Log.w("AcneCameraCtrl", String
                                    .format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                            data.length, previewWidth, previewHeight, frameWidth, frameHeight, cameraSize.width, cameraSize.height), e);
                            return;
                        }

                        // Only when the cropped size changes are the makeup controller's preview
                        // size and the filter's frame size updated; the first crop differs from
                        // the preview size whenever cropping happens.
                        if (frameData.width != curWidth || frameData.height != curHeight) {
                            curWidth = frameData.width;
                            curHeight = frameData.height;
                            if (AcneCameraCtrl.this.camera != null) {
                                cameraController.getMakeupCtrl().setPreviewSize(AcneCameraCtrl.this.camera.new Size(curWidth, curHeight));
                            }
                            cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(curWidth, curHeight);
                        }
                        cameraController.getMakeupCtrl().onFrame(frameData);
                    } finally {
                        firstFrame = false;
                    }
                }

                // Starts from the full preview and marks first frames; returns it uncropped when
                // the camera info cannot be read or the aspect ratios already match.
                private LiveMakeupCtrl.FrameData buildFrame(final byte[] data, final int previewWidth, final int previewHeight, final int frameWidth, final int frameHeight) {
                    final LiveMakeupCtrl.FrameData frameData = new LiveMakeupCtrl.FrameData();
                    frameData.data = data;
                    frameData.width = previewWidth;
                    frameData.height = previewHeight;
                    frameData.isFirstFrame = firstFrame;

                    final Camera.CameraInfo info;
                    try {
                        info = CameraUtils.getCameraInfo(cameraId);
                    } catch (Exception e) {
                        Log.e("AcneCameraCtrl", "onApplyOnPreview", e);
                        return frameData;
                    }

                    final int displayDegrees;
                    // Display rotation constants are mapped to degrees, with 0 for any other
                    // value.
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            displayDegrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            displayDegrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            displayDegrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            displayDegrees = 270;
                            break;
                        default:
                            displayDegrees = 0;
                    }

                    // For the front camera the result is mirrored: sensor 270 at display 0 gives
                    // (360 - 270) % 360 = 90. For the back camera sensor 90 at display 90 gives
                    // (90 - 90 + 360) % 360 = 0, which is NORMAL.
                    final int cameraRotation;
                    if (!facingBack) {
                        cameraRotation = (360 - (info.orientation + displayDegrees) % 360) % 360;
                    } else {
                        cameraRotation = (info.orientation - displayDegrees + 360) % 360;
                    }

                    final Rotation rotation;
                    switch (cameraRotation) {
                        case 90:
                            rotation = Rotation.ROTATION_90;
                            break;
                        case 180:
                            rotation = Rotation.ROTATION_180;
                            break;
                        case 270:
                            rotation = Rotation.ROTATION_270;
                            break;
                        default:
                            rotation = Rotation.NORMAL;
                    }

                    // Width and height are swapped unless the frame is rotated 90/270 degrees.
                    final int targetFrameWidth = (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) ? frameWidth : frameHeight;
                    final int targetFrameHeight = (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) ? frameHeight : frameWidth;

                    // The preview's height over width is compared with the frame's width over
                    // height after the possible swap, so both ratios are in the same orientation.
                    final float targetAspectRatio = (float) previewHeight / previewWidth;
                    final float frameAspectRatio = (float) targetFrameWidth / targetFrameHeight;

                    // Crop the preview to the frame's aspect ratio, keeping sizes aligned to 16.
                    if (targetAspectRatio != frameAspectRatio) {
                        final Rect crop;
                        // For a 1280x720 preview (ratio 0.5625) and a rotated 1080x2160 frame
                        // (ratio 0.5), 0.5625 / 0.5 is at least 1, so the height is cut to
                        // align16(640) = 640 with dy = 40, giving a 1280x640 crop from (0, 40).
                        if (targetAspectRatio / frameAspectRatio >= 1.0f) {
                            final int alignedHeight = align16((int) ((float) previewWidth * frameAspectRatio));
                            final int dy = (previewHeight - alignedHeight) / 2;
                            crop = new Rect(0, dy, previewWidth, dy + alignedHeight);
                        } else {
                            // For a 1000x1600 frame (ratio 0.625), 0.5625 / 0.625 = 0.9, so the
                            // width is cut to align16(720 / 0.625) = 1152 with dx = 64, giving a
                            // 1152x720 crop from (64, 0).
                            final int alignedWidth = align16((int) ((float) previewHeight / frameAspectRatio));
                            final int dx = (previewWidth - alignedWidth) / 2;
                            crop = new Rect(dx, 0, dx + alignedWidth, previewHeight);
                        }

                        // The crop is timed only when live frame rate debugging is on, as
                        // configured for the stopwatch.
                        Stopwatch.Split split = stopwatch.start();
                        CameraUtils.cropNV21(data, previewWidth, previewHeight, crop);
                        split.close();

                        // The same buffer is kept; only the reported size changes to the crop's
                        // size.
                        frameData.data = data;
                        frameData.width = crop.width();
                        frameData.height = crop.height();
                    }

                    return frameData;
                }

                // Rounds down to a multiple of 16 for non-negative values: 1000 becomes 992 and
                // 640 stays 640.
                private int align16(final int value) {
                    return value - (value % 16);
                }
            });

            // The camera is handed to the makeup controller before the ready steps are posted and
            // the pending action runs.
            cameraController.getMakeupCtrl().setCamera(camera, cameraId);
            showCameraReady();
            pendingAction.run();
            pendingAction = Runnables.doNothing();
        } catch (Exception e) {
            Log.d("AcneCameraCtrl", "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toasts.showResource(R.string.launcherNoCameraAvailable);
                    handleBack();
                }
            });
        }
    }

    /**
     * Posted to the main handler: it refreshes layout and the focus controller, installs the live
     * filter, re-enables the buttons, waits for the first rendered frame, and queues the preview
     * start on the camera executor.
     */
    private void showCameraReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    gpuImageView.requestLayout();

                    updateFocusArea();

                    applyOnPreview();

                    setControlsVisible(true);

                    // Show the preview once the renderer delivers frames.
                    frameSubscription = frameSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(final Object arg) {
                            // The first frame that reaches the renderer reveals the preview, and
                            // camera defaults are applied on a later handler turn. An error in the
                            // stream also reveals the preview.
                            setPreviewAlpha(true);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyCameraDefaults();
                                }
                            });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            setPreviewAlpha(true);
                        }
                    });

                    setPreviewAlpha(true);
                    setPreviewAlpha(false);
                    // The preview actually starts here, on the camera executor, after the callback
                    // and filter have been set up.
                    cameraTaskRunner.restartPreview();
                } catch (Exception e) {
                    Log.e("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }
        });
    }

    /**
     * Sets the skin care threshold to 65 on every camera start; detection is switched on here only
     * if the tutorial has already been seen, since otherwise its dismiss listener does it.
     */
    private void applyCameraDefaults() {
        cameraController.getMakeupCtrl().setSkinCareThreshold(65);
        if(PreferenceHelper.hasShownAcneTutorial()) {
            setLiveMode(true);
        }
    }

    /**
     * One switch for detection and all four detection flags, so they are always on or off
     * together.
     */
    private void setLiveMode(final boolean live) {
        cameraController.getMakeupCtrl().setDetectionEnabled(live);
        cameraController.getMakeupCtrl().setDetectionFlags(live, live, live, live);
    }

    /**
     * Does nothing when no camera is open; otherwise it sets the display orientation for the
     * current display rotation and camera id.
     */
    private void applyDisplayOrientation() {
        if (camera == null) {
            return;
        }
        int orientation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(orientation);
    }

    private void updateFocusArea() {
        if (focusController != null) {
            focusController.setCamera(camera);
            focusController.setFacingBack(facingBack);
        }
    }

    /**
     * Order matters: the frame rate listener is removed and the overlay sent -1, then the preview
     * stops, the makeup controller is told the camera is gone, and the camera is released. Errors
     * in stop or release are logged and camera still ends up null.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.d("AcneCameraCtrl", "stopCamera");
        gpuImageView.setRenderFrameRateListener(null);
        postFpsMessage(-1);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }
        cameraController.getMakeupCtrl().onCameraReleased();
        try {
            camera.release();
        } catch (Exception e) {
            Log.e("AcneCameraCtrl", "stopCamera", e);
        }
        camera = null;
    }

    /**
     * Acknowledging the failure returns to the live camera with a fresh stopwatch.
     */
    private void showAnalysisFailedDialog() {
        new AlertDialog.StyledBuilder(activity).useNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        leaveDetailPage();
                        stopStopwatch();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Captures one angle and returns a future that completes after the capture has been stored and
     * the next stage set up; it is cancelled when the renderer is not ready or the capture itself
     * is cancelled.
     */
    private ListenableFuture<Void> captureAndDetect() {
        logAutoCapture();
        // Without renderer output there is nothing to capture, so the buttons are re-enabled and a
        // cancelled future returned.
        if (!cameraReady) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }

        final SettableFuture<Void> future = SettableFuture.create();
        cameraController.getMakeupCtrl().captureForAnalysis(new FaceAnalysisInput.Callback() {
            @Override
            public void onCompleted(FaceAnalysisInput.AnalysisRequest request) {
                // The capture is added on the main handler, so capturedResults is only changed on
                // the main thread; cleanup completes the outer future after onSuccess.
                FutureUtils.attach(addCapture(request), new DefaultFutureCallback<Void>() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onSuccess(Void result) {
                        // After the first and second captures the next shot is allowed again, and
                        // the orientation listener returns unless the screen is paused.
                        if (capturedResults.size() < 3) {
                            capturing.set(false);
                            if (!paused) {
                                orientationListener.enable();
                            }
                        }
                        // The first capture shows a one-time sound dialog before the first side
                        // prompt; after that dialog has been shown once, the prompt follows at
                        // once.
                        if (capturedResults.size() == 1) {
                            if (!PreferenceHelper.hasShownSoundWarning()) {
                                new AlertDialog.StyledBuilder(activity).useNoTitleStyle()
                                        .setMessage(R.string.open_sound_warning_message)
                                        .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                                            dialog.dismiss();
                                            closeSound();
                                        })
                                        .show();
                                PreferenceHelper.setSoundWarningShown(true);
                            } else {
                                closeSound();
                            }
                        } else if (capturedResults.size() == 2) {
                            stopCountdownAndResetPanels();
                            LiveMakeupCtrl.setFocusMoving(false);
                            speakText(DisplayUtils.getString(R.string.turn_right_and_hold_still));
                            faceCenterWarningText.setText(R.string.turn_right_and_hold_still);
                            switchTurnIndicator(!facingBack);
                        } else {
                            releaseAnimation(turnLeftAnimation);
                            releaseAnimation(turnRightAnimation);
                            showCapturePreview();
                            askSurveyQuestions();
                            // Analyze all captured images
                            detectAcne().subscribe((Consumer<Boolean>) result1 -> {
                                capturedAnalysis = true;
                                updateProgressViews();
                                if (result1) {
                                    // The analysis time is read before enterDetailPage, whose
                                    // stopStopwatch resets the timer.
                                    elapsedTime = stopwatch != null ? stopwatch.getElapsed() : 0L;
                                    YMKAcneDiagnosticEvent.operation("create").setAnalyzeTime(elapsedTime).send();
                                    YMKAcneDiagnosticEvent.operation("show").setAnalyzeTime(elapsedTime).send();
                                    enterDetailPage();
                                    showResultsReady();
                                } else {
                                    showAnalysisFailedDialog();
                                }
                            }, LogErrorConsumer.INSTANCE);
                        }
                        setControlsVisible(true);
                    }

                    @Override
                    public void cleanup() {
                        future.set(null);
                    }
                });
            }

            @Override
            public void onCancelled() {
                future.cancel(false);
            }

            // When two captures are already stored, this image is the third, so the score listener
            // is cleared and the camera stop queued.
            @Override
            public void onImageReady() {
                Log.d("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");

                if (isTwoCaptures()) {
                    // The last angle is being captured, so the camera is no longer needed.
                    cameraController.getMakeupCtrl().setScoreListener((FaceAnalysisInput.ScoreListener) null);

                    cameraTaskRunner.stopCamera();
                }
            }

            // Prompts the first side turn; the arrow follows the facing, so the front camera shows
            // the left indicator.
            private void closeSound() {
                LiveMakeupCtrl.setFocusMoving(false);
                stopCountdownAndResetPanels();
                speakText(DisplayUtils.getString(R.string.turn_left_and_hold_still));
                faceCenterWarningText.setText(R.string.turn_left_and_hold_still);
                switchTurnIndicator(facingBack);
            }
        }, facingBack, true);
        return future;
    }

    /**
     * Detection runs on the single-thread scheduler and its result is delivered on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    private Single<Boolean> detectAcne() {
        return Single.just(capturedResults)
                .flatMap((Function<List<FaceAnalysisInput.AnalysisRequest>, SingleSource<Boolean>>) this::runDetection)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(scheduler);
    }

    /**
     * Optionally dumps the source images, then runs acne detection on all captures; a false result
     * is logged with the capture count and passed on unchanged.
     */
    private SingleSource<Boolean> runDetection(final List<FaceAnalysisInput.AnalysisRequest> captureResult) throws Exception {
        saveDebugFrames(captureResult);
        final boolean result = getCameraConfig().getMakeupCtrl().detectAcne(captureResult);
        if (!result) {
            Log.e("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + captureResult.size());
        }
        return Single.just(result);
    }

    /**
     * Saves each source bitmap as JPEG to the dump folder only when the test config asks for
     * original photos.
     */
    private static void saveDebugFrames(final List<FaceAnalysisInput.AnalysisRequest> captureResult) {
        if (TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()) {
            for (FaceAnalysisInput.AnalysisRequest capture : captureResult) {
                BitmapFiles.save(capture.getSourceBitmap(), Bitmap.CompressFormat.JPEG, Exporter.getDumpFolder());
            }
        }
    }

    /**
     * The add and the future completion are wrapped in the activity's hang-up filter and run
     * together on the main handler.
     */
    private ListenableFuture<Void> addCapture(final FaceAnalysisInput.AnalysisRequest capture) {
        final SettableFuture<Void> future = SettableFuture.create();
        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(activity);
        handler.post(HangupFilters.wrapRunnable(filter, new Runnable() {
            @Override
            public void run() {
                capturedResults.add(capture);
                future.set(null);
            }
        }));
        return future;
    }

    /**
     * Uses capture 0 as the backdrop while analysis runs, with the loading and analyzing overlays
     * shown.
     */
    private void showCapturePreview() {
        backgroundPhoto.setImageBitmap(capturedResults.get(0).getSourceBitmap());
        loadingCircle.startLoading();
        loadingView.setVisibility(View.VISIBLE);
        analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner goes once analysis is done; the analyzing overlay and backdrop go only when the
     * survey is also done.
     */
    private void updateProgressViews() {
        if (capturedAnalysis) {
            loadingView.setVisibility(View.GONE);
            if (capturedSurvey) {
                analyzingView.setVisibility(View.GONE);
                backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    /**
     * The second question is asked only after a yes to the first; a no to the first skips it and
     * leaves answeredTight as it was. Neither dialog can be cancelled, so one of the final answers
     * always sets capturedSurvey.
     */
    private void askSurveyQuestions() {
        new AlertDialog.StyledBuilder(activity).useNoTitleStyle()
                .setMessage(R.string.survey_question1)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        answeredDoctor = false;
                        dialog.dismiss();
                        capturedSurvey = true;
                        updateProgressViews();
                        showResultsReady();
                    }
                })
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        answeredDoctor = true;
                        new AlertDialog.StyledBuilder(activity).useNoTitleStyle()
                                .setMessage(R.string.survey_question2)
                                .setCancelable(false)
                                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        answeredTight = false;
                                        dialog.dismiss();
                                        capturedSurvey = true;
                                        updateProgressViews();
                                        showResultsReady();
                                    }
                                })
                                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        answeredTight = true;
                                        dialog.dismiss();
                                        capturedSurvey = true;
                                        updateProgressViews();
                                        showResultsReady();
                                    }
                                })
                                .show();
                        // The first dialog is dismissed after the second is shown.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public MakeupCameraController getCameraConfig() {
        return cameraController;
    }

    /**
     * Reports whether a countdown is running; this screen uses it in place of a SKU mode.
     */
    @Override
    public boolean isSkuMode() {
        return countdownActive;
    }

    /**
     * Plays the shutter sound at once, then runs the capture on MakeupCameraController.executor;
     * the returned future follows the one from captureAndDetect.
     */
    private ListenableFuture<Void> takePicture() {
        cameraHelper.play(2);
        final SettableFuture<Void> future = SettableFuture.create();
        MakeupCameraController.executor.execute(new Runnable() {
            @Override
            public void run() {
                future.setFuture(captureAndDetect());
            }
        });
        return future;
    }

    /**
     * Runs on the view's render side: it resets the makeup controller and applies intensity 50
     * with the stored beautify and enhance settings on every camera start, but builds a new filter
     * group only when the current one is not attached.
     */
    private void applyOnPreview() {
        cameraController.postToView(new Runnable() {
            @Override
            public void run() {
                Log.d("AcneCameraCtrl", "applyOnPreview");
                final CLMakeupLiveFilter filter = cameraController.getMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasDemoParams()) {
                    filter.setDemoParams(LiveDemoConfigHelper.getInstance().getDemoParams());
                }
                cameraController.getMakeupCtrl().resetState();
                cameraController.getMakeupCtrl().setIntensity(50);
                cameraController.getMakeupCtrl().setBeautifyEnabled(beautifyEnabled);
                cameraController.getMakeupCtrl().setEnhanceEnabled(enhanceEnabled);
                if (liveFilter != null && liveFilter == gpuImageView.getFilter()) {
                    return;
                }
                liveFilter = new GPUImageFilterGroup() {
                    @Override
                    public void onSizeChanged(final int width, final int height) {
                        Log.d("AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onSizeChanged(width, height);
                        // Any positive output size marks the renderer ready for captureAndDetect.
                        cameraReady = width > 0 && height > 0;
                    }
                };
                liveFilter.addFilter(filter);
                gpuImageView.setFilter(liveFilter);
            }
        });
    }

    /**
     * Attached to every effect submission; success goes to onEffect, which does nothing, and
     * failures are dropped.
     */
    private final class EffectResultCallback extends DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration> {
        private final Class<?> effectClass;

        EffectResultCallback(final Class<?> effectClass) {
            this.effectClass = effectClass;
        }

        @Override
        public void onSuccess(final ApplyEffectCtrl.EffectConfiguration effect) {
            onEffect(effect);
        }

        public void onEffect(final ApplyEffectCtrl.EffectConfiguration effect) {
        }

        @Override
        public void onFailure(final Throwable t) {
        }
    }

    /**
     * Fills the debug overlay from handler messages; with live frame rate debugging off every
     * message is refused, and decimalFormat is null but never reached.
     */
    private final class FpsOverlayCallback implements Handler.Callback {

        /**
         * Message codes used by postFpsMessage and postBenchmarkMessages.
         */
        private static final int FPS = 1, PREVIEW_SIZE = 2, ESTIMATED_FPS = 3, VIDEO_BIT_RATE = 4, CPU_BENCHMARK = 5, GPU_BENCHMARK = 6;

        private final boolean debug = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView cameraFpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView videoBitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = findView(R.id.gpuBenchmarkTextView);
        private final DecimalFormat decimalFormat = debug ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(final Message msg) {
            // Returning false hands the message to the handler's own processing.
            if (!debug) {
                return false;
            }
            switch (msg.what) {
                case FPS:
                    cameraFpsText.setText("FPS : " + decimalFormat.format(msg.obj));
                    return true;
                case PREVIEW_SIZE:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    return true;
                case ESTIMATED_FPS:
                    estimatedFpsText.setText("Estimated FPS : " + decimalFormat.format(msg.obj));
                    return true;
                case VIDEO_BIT_RATE:
                    videoBitRateText.setText("Video Bit Rate : " + msg.obj);
                    return true;
                case CPU_BENCHMARK:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    return true;
                case GPU_BENCHMARK:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    return true;
            }
            return false;
        }
    }

    /**
     * The runner holds the controller only weakly, and each method returns early once the
     * controller has been collected. All work runs in submission order on
     * MakeupCameraController.cameraExecutor.
     */
    private static class CameraTaskRunner {
        private final Executor executor = MakeupCameraController.cameraExecutor;
        private final WeakReference<AcneCameraCtrl> controllerRef;

        CameraTaskRunner(final AcneCameraCtrl controller) {
            controllerRef = new WeakReference<AcneCameraCtrl>(controller);
        }

        /**
         * Runs behind any queued start or stop; if the camera vanished it does nothing, and a
         * failed preview start releases the camera and clears the field.
         */
        void restartPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final AcneCameraCtrl ctrl = controllerRef.get();
                    if (ctrl == null || ctrl.camera == null) {
                        return;
                    }
                    try {
                        ctrl.camera.startPreview();
                    } catch (Exception e) {
                        try {
                            ctrl.camera.release();
                        } catch (Exception ignored) {
                        }
                        ctrl.camera = null;
                    }
                }
            });
        }

        /**
         * Buttons are locked on the calling thread before the start is queued; the started camera
         * re-enables them through showCameraReady, and focus movement is then reset on the main
         * handler.
         */
        void startCamera() {
            final AcneCameraCtrl ctrl = controllerRef.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setControlsVisible(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    resetLiveMakeup();
                }

                private void resetLiveMakeup() {
                    ctrl.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setFocusMoving(false);
                        }
                    });
                }
            });
        }

        /**
         * Queued like the other tasks, so a stop never runs ahead of an earlier start.
         */
        void stopCamera() {
            final AcneCameraCtrl ctrl = controllerRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        /**
         * The whole facing switch, stop included, runs on the camera executor.
         */
        void switchFacing() {
            final AcneCameraCtrl ctrl = controllerRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * One countdown that ends in a capture; onScore creates it on the main thread, so its Handler
     * posts ticks to the main looper.
     */
    class ShotAndCountdownTimer {
        private int remaining;
        private CountdownTick tick;
        private final Handler handler = new Handler();

        /**
         * Fails the pending tick's future, removes the queued tick and hides the countdown texts;
         * the face circle returns unless the detail page is showing.
         */
        public void cancel() {
            setCountdownActive(false);
            if (tick != null) {
                tick.future.setException(new Exception());
                handler.removeCallbacks(tick);
                tick = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
            faceCenterRegion.setVisibility(detailMode ? View.GONE : View.VISIBLE);
        }

        /**
         * Starts from a clean state: any earlier tick is cancelled before the count is set and the
         * first tick runs at once.
         */
        void start(final int total) {
            cancel();
            remaining = total;
            tick = new CountdownTick();
            tick.begin();
            faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Capturing is flagged and orientation updates stop before the hand-off, so the landscape
         * state cannot change during the shot. capturing is cleared again once a side shot is
         * due, or when the camera next starts.
         */
        ListenableFuture<Void> captureAfterCountdown() {
            capturing.set(true);
            orientationListener.disable();
            final SettableFuture<Void> future = SettableFuture.create();
            MakeupCameraController.executor.execute(new Runnable() {
                @Override
                public void run() {
                    startCaptureIfReady();
                }
            });
            return future;
        }

        /**
         * Shows the number and the take-photo label at the given pixel size.
         */
        private void showCountdown(final CharSequence text, final float textSize) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * Each run shows one number and re-posts itself, until the count runs out or the countdown
         * is cancelled.
         */
        class CountdownTick implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            public void begin() {
                setCountdownActive(true);
                run();
            }

            public void finish() {
                setCountdownActive(false);
            }

            @Override
            public void run() {
                // Starting from 3, the first run shows 3 immediately, then 2 at 666 ms and 1 at
                // 1332 ms, and the capture begins at about 1998 ms. If countdownActive drops
                // meanwhile, the next run captures at once.
                if (remaining > 0 && isSkuMode()) {
                    showCountdown(String.valueOf(remaining), DisplayUtils.sumDimensions(new int[]{remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (countdownSoundEnabled) {
                        cameraHelper.play(1);
                    }
                    --remaining;
                } else {
                    // The count is over: the turn hints and texts are hidden, the capture is
                    // started, and countdownActive is cleared.
                    hideResultControls();
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    future.setFuture(captureAfterCountdown());
                    finish();
                }
            }
        }

        /**
         * Inside ShotAndCountdownTimer the simple name Exception means this class, so cancel fails
         * the tick with a CancellationException that logs when it is constructed.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * One detection indicator: a panel whose enabled, selected and activated states carry the
     * level, plus its label.
     */
    private class DetectPanel {
        View panel;
        TextView label;

        DetectPanel(int viewId, int textId) {
            panel = findView(viewId);
            label = findView(textId);
        }

        /**
         * Level 0 disables the panel and blanks the label; 1 is neither selected nor activated; 2
         * is activated only; 3 is selected and activated. Any other value leaves the panel enabled
         * and the rest unchanged.
         */
        public void setLevel(int level) {
            if (panel == null || label == null) {
                return;
            }
            panel.setEnabled(true);
            if (level == 0) {
                panel.setEnabled(false);
                label.setText("");
            } else if (level == 1) {
                panel.setSelected(false);
                panel.setActivated(false);
                label.setText(R.string.skin_care_detect_result_not_good);
            } else if (level == 2) {
                panel.setSelected(false);
                panel.setActivated(true);
                label.setText(R.string.skin_care_detect_result_ok);
            } else if (level == 3) {
                panel.setSelected(true);
                panel.setActivated(true);
                label.setText(R.string.skin_care_detect_result_good);
            }
        }

        /**
         * Applies one visibility to both the panel and its label.
         */
        public void setVisible(int visibility) {
            panel.setVisibility(visibility);
            label.setVisibility(visibility);
        }
    }

    public boolean isAspectRatioMatch() {
        return aspectRatioMatch;
    }

    /**
     * Runs on the main handler: a 1280x720 preview gives 1.7778, inside the open range, so the
     * match flag is true; 640x480 gives 1.3333 and the flag is false.
     */
    private void postAspectRatio(final com.pf.pfcamera.CameraSize size) {
        handler.post(HangupFilters.wrapRunnable(HangupFilters.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> aspectRatioRange = Range.open(1.6777778f, 1.8777778f);
                float cameraAspectRatio = (float) size.width / size.height;
                aspectRatioMatch = aspectRatioRange.contains(cameraAspectRatio);
            }
        }));
    }

    /**
     * Picks a preview size from the supported list for the target aspect ratio, the maximum stored
     * area and the target frame rate, then commits preview size, NV21 format, a picture size and
     * focus mode in one setParameters call.
     */
    private com.pf.pfcamera.CameraSize configureCameraParameters() {
        final Camera.Parameters cameraParameters = camera.getParameters();
        final List<Camera.Size> cameraSizes = cameraParameters.getSupportedPreviewSizes();
        final float targetAspectRatio = QuickLaunchPreferenceHelper.QuickLaunchSettings.getTargetAspectRatio();
        final Size2 maxSize = QuickLaunchPreferenceHelper.QuickLaunchSettings.getMaxPreviewSize();
        benchmarkResult = LiveMakeupBenchmark.chooseSize(cameraSizes, targetAspectRatio, maxSize.getWidth() * maxSize.getHeight(), getTargetFps());

        final com.pf.pfcamera.CameraSize cameraSize = benchmarkResult.size;

        // The live filter gets the uncropped preview size first; the preview callback updates it
        // when the crop differs.
        cameraController.getMakeupCtrl().getLiveFilter().setFrameSize(cameraSize.width, cameraSize.height);

        cameraParameters.setPreviewSize(cameraSize.width, cameraSize.height);
        cameraParameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkMessages(benchmarkResult);
        // The picture size is set only if a supported picture size exactly equals the preview
        // size; otherwise the camera default stays.
        final List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
        for (final Camera.Size pictureSize : pictureSizes) {
            if (pictureSize.width == cameraSize.width && pictureSize.height == cameraSize.height) {
                cameraParameters.setPictureSize(cameraSize.width, cameraSize.height);
            }
        }
        // Auto focus is preferred, then continuous picture focus; with neither, the focus mode
        // stays as it was.
        final List<String> focusModes = cameraParameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(cameraParameters);
        cameraController.getMakeupCtrl().setCameraSize(cameraSize);

        // For example a 640x480 choice, or any choice with a negative score, marks the preview as
        // low quality.
        lowQualityPreview = benchmarkResult.size.width == 640 && benchmarkResult.size.height == 480 || benchmarkResult.score < 0;

        return cameraSize;
    }

    /**
     * Sends preview size, estimated frame rate, bit rate and both benchmark numbers to the
     * overlay, which shows them only in debug mode.
     */
    private void postBenchmarkMessages(final LiveMakeupBenchmark.ProfileSelection selection) {
        handler.obtainMessage(FpsOverlayCallback.PREVIEW_SIZE, selection.size.width + "x" + selection.size.height).sendToTarget();
        handler.obtainMessage(FpsOverlayCallback.ESTIMATED_FPS, Float.valueOf(selection.score)).sendToTarget();
        handler.obtainMessage(FpsOverlayCallback.VIDEO_BIT_RATE, Integer.valueOf(selection.videoBitRate)).sendToTarget();
        handler.obtainMessage(FpsOverlayCallback.CPU_BENCHMARK, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark())).sendToTarget();
        handler.obtainMessage(FpsOverlayCallback.GPU_BENCHMARK, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Puts every detection panel at level 0; the null checks cover calls before bindViews has
     * built them.
     */
    private void resetPanels() {
        if (lightingPanel != null) {
            lightingPanel.setLevel(0);
        }
        if (facePanel != null) {
            facePanel.setLevel(0);
        }
        if (faceInCirclePanel != null) {
            faceInCirclePanel.setLevel(0);
        }
    }

    /**
     * Called by the makeup controller once delayedCaptureTask has installed this listener; all
     * work is posted to the main handler because it changes views and the countdown.
     */
    @Override
    public void onScore(final SkinCare.SkinCareCheckResult faceQuality, final float face3DPose) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While held sideways, no guidance or countdown is produced.
                if (landscapeWarning.get()) {
                    resetPanels();
                    return;
                }

                updatePanels();

                // During a side capture the frontal and lighting checks are waived; face area 3
                // and a non-zero naked eye result are always required.
                boolean arFitResult = (faceQuality.m_face_frontal_quality != 0 || isOneCapture() || isTwoCaptures()) &&
                        faceQuality.m_face_area_quality == 3 &&
                        (faceQuality.m_lighting_quality != 0 || isOneCapture() || isTwoCaptures()) &&
                        faceQuality.m_naked_eye_quality != 0;

                final float angleThreshold = 10f;
                final float sideFaceAngleThreshold = 20f;

                // Front stage: the pose must stay strictly between -10 and 10, so 5 passes and 12
                // fails. For the front camera the first side needs a pose below -20 and the second
                // above 20; the back camera reverses both.
                if (isNoCapture()) {
                    arFitResult = arFitResult &&
                            (face3DPose < angleThreshold && face3DPose > -angleThreshold);
                } else if (isTwoCaptures()) {
                    arFitResult = arFitResult &&
                            (facingBack ? face3DPose < -sideFaceAngleThreshold
                                    : face3DPose > sideFaceAngleThreshold);
                } else if (isOneCapture()){
                    arFitResult = arFitResult &&
                            (facingBack ? face3DPose > sideFaceAngleThreshold
                                    : face3DPose < -sideFaceAngleThreshold);
                }
                String instructions = "";
                String voiceInstruction = "";

                // For the front stage the last matching check wins, so poor lighting (1) replaces
                // a frontal warning, which replaces a distance or circle message. Front-stage
                // messages have no spoken text.
                if (isNoCapture()) {
                    if (!faceQuality.m_is_face_detected) {
                        instructions = getStringRes(R.string.skin_care_keep_your_face_inside_the_circle);
                    } else if (faceQuality.m_face_area_quality == 1) {
                        instructions = getStringRes(R.string.skin_care_too_far_away);
                    } else if (faceQuality.m_face_area_quality == 2) {
                        instructions = getStringRes(R.string.skin_care_keep_your_face_inside_the_circle);
                    }
                    if (faceQuality.m_face_frontal_quality == 1) {
                        instructions = getStringRes(R.string.skin_care_frontal_face_warning);
                    }
                    if (faceQuality.m_lighting_quality == 1) {
                        instructions = getStringRes(R.string.skin_care_light_warning);
                    }
                } else if (isTwoCaptures() || isOneCapture()){
                    if (!faceQuality.m_is_face_detected) {
                        instructions = getStringRes(R.string.skin_care_keep_your_face_inside_the_circle);
                        voiceInstruction = getStringRes(R.string.acne_your_face_cannot_be_detected);
                    } else if (faceQuality.m_face_area_quality == 1) {
                        instructions = getStringRes(R.string.skin_care_too_far_away);
                        voiceInstruction = getStringRes(R.string.acne_please_come_closer);
                    } else if (!arFitResult) {
                        if (isOneCapture()) {
                            instructions = getStringRes(R.string.turn_left_and_hold_still);
                            voiceInstruction = getStringRes(R.string.turn_left_and_hold_still);
                        } else if (isTwoCaptures()) {
                            instructions = getStringRes(R.string.turn_right_and_hold_still);
                            voiceInstruction = getStringRes(R.string.turn_right_and_hold_still);
                        }
                    }
                }

                String finalInstructions = instructions;

                // A fit that is lost cancels a running countdown, so the shot needs the pose held
                // through all ticks.
                if (!arFitResult && countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // A countdown of 3 starts only with no message, no timer, not paused, not on the
                // detail page, fewer than three captures, and a fitting pose. An empty message
                // with a pose out of range starts nothing and clears the text.
                if (TextUtils.isEmpty(instructions) && countdownTimer == null && !paused && !detailMode && capturedResults.size() < 3) {
                    final boolean fitResult = arFitResult;
                    if (fitResult) {
                        countdownTimer = new ShotAndCountdownTimer();
                        countdownTimer.start(3);
                    }
                }
                speakText(voiceInstruction);
                faceCenterWarningText.setText(finalInstructions);
            }

            private String getStringRes(int id) {
                return Globals.getAppContext().getString(id);
            }

            // Side stages and a running countdown hide the panels. Otherwise lighting 0 or frontal
            // 0 blanks all three; for example lighting 2, frontal 2 and area 3 give levels 2, 3
            // and 3, while area 2 would give level 1 for the circle panel.
            private void updatePanels() {
                if (isTwoCaptures() || isOneCapture() || isSkuMode()) {
                    setDetectPanelsVisible(false);
                } else {

                    setDetectPanelsVisible(true);

                    // A missing lighting or frontal result resets all panels.
                    boolean notReady = false;
                    int lightingPanelLevel;
                    int facePanelLevel;
                    int faceInCirclePanelLevel;

                    switch (faceQuality.m_lighting_quality) {
                        case 0:
                            notReady = true;
                            lightingPanelLevel = 0;
                            break;
                        case 2:
                            lightingPanelLevel = 2;
                            break;
                        case 3:
                            lightingPanelLevel = 3;
                            break;
                        default:
                            lightingPanelLevel = 1;
                    }

                    switch (faceQuality.m_face_frontal_quality) {
                        case 0:
                            notReady = true;
                            facePanelLevel = 0;
                            break;
                        case 2:
                            facePanelLevel = 3;
                            break;
                        default:
                            facePanelLevel = 1;
                    }

                    switch (faceQuality.m_face_area_quality) {
                        case 3:
                            faceInCirclePanelLevel = 3;
                            break;
                        default:
                            faceInCirclePanelLevel = 1;
                    }

                    lightingPanel.setLevel(notReady ? 0 : lightingPanelLevel);
                    facePanel.setLevel(notReady ? 0 : facePanelLevel);
                    faceInCirclePanel.setLevel(notReady ? 0 : faceInCirclePanelLevel);
                }
            }
        });

    }

    private boolean isNoCapture() {
        return capturedResults.isEmpty();
    }

    private boolean isOneCapture() {
        return capturedResults.size() == 1;
    }

    private boolean isTwoCaptures() {
        return capturedResults.size() == 2;
    }

    /**
     * True unless a shot is in flight.
     */
    private boolean isCaptureAllowed() {
        return !capturing.get();
    }

    /**
     * Resets the timer to zero and starts it again, so the next reading measures from this call.
     */
    private void stopStopwatch() {
        if (stopwatch != null) {
            stopwatch.pause();
            stopwatch.reset();
            stopwatch.start();
        }
    }

    /**
     * Shows the description and backdrop but starts no animation; tipLayoutListener animates once
     * the description is laid out. Product views appear only when there are products.
     */
    private void expandTip() {
        if (tipAnimating) {
            return;
        }
        if (!CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }
        tipShortDescription.setVisibility(View.GONE);
        tipDescription.setVisibility(View.VISIBLE);
        tipBackground.setVisibility(View.VISIBLE);
        // Read-more opens the post URL of the first product, and only when products exist.
        acneTipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!CollectionUtils.isEmpty(products)) {
                    YMKAcneDiagnosticEvent.operation("read_more").send();
                    Intents.openUri(activity, Uri.parse(products.get(0).getPostUrl()), null, null);
                }
            }
        });
        logProductShown();
    }

    /**
     * Animates back to 0 and only then hides the description, products and backdrop and shows the
     * short text.
     */
    private void collapseTip() {
        if (tipAnimating) {
            return;
        }
        animateTipTranslation(0, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(final Animator animation) {
                tipAnimating = true;
                acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
                tipExpanded = false;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                productPanel.setVisibility(View.GONE);
                productTitle.setVisibility(View.GONE);
                tipShortDescription.setVisibility(View.VISIBLE);
                tipDescription.setVisibility(View.GONE);
                tipBackground.setVisibility(View.GONE);
                tipAnimating = false;
                tipAnimatorSet.removeAllListeners();
            }
        });
    }

    /**
     * Listeners are removed before cancel, so the end handler does not hide views or change flags
     * during a reset.
     */
    private void cancelTipAnimation() {
        if (tipAnimatorSet != null && tipAnimatorSet.isRunning()) {
            tipAnimatorSet.removeAllListeners();
            tipAnimatorSet.cancel();
        }
    }

    /**
     * Puts the tip panel back to its collapsed state at once, without animation, and clears both
     * tip flags.
     */
    private void resetTipViews() {
        cancelTipAnimation();
        tipExpanded = false;
        tipAnimating = false;
        acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
        acneTipPanel.setTranslationY(0);
        scorePanel.setTranslationY(0);
        saveToDiary.setTranslationY(0);
        tipBackground.setTranslationY(0);
        productPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        tipShortDescription.setVisibility(View.VISIBLE);
        tipDescription.setVisibility(View.GONE);
        tipBackground.setVisibility(View.GONE);
    }

    /**
     * Moves the tip panel, score panel and diary button together to y over 500 ms and fades the
     * backdrop. When expanding from collapsed the alpha goes 0 to 1, and when collapsing it goes 1
     * to 0; it runs before the start listener updates tipExpanded.
     */
    private void animateTipTranslation(final int y, final Animator.AnimatorListener listener) {
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(acneTipPanel, "translationY", acneTipPanel.getTranslationY(), y);
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(scorePanel, "translationY", scorePanel.getTranslationY(), y);
        final ObjectAnimator animator3 = ObjectAnimator.ofFloat(saveToDiary, "translationY", saveToDiary.getTranslationY(), y);
        final ObjectAnimator animator4 = ObjectAnimator.ofFloat(tipBackground, "alpha", y != 0 && !tipExpanded ? 0f : 1f, y != 0 ? 1f : 0f);
        tipAnimatorSet = new AnimatorSet();
        tipAnimatorSet.addListener(listener);
        tipAnimatorSet.playTogether(animator1, animator2, animator3, animator4);
        tipAnimatorSet.setDuration(500);
        tipAnimatorSet.start();
    }

    /**
     * A yes to the doctor question always gives the third tip; otherwise an average grade of 1 or
     * less gives the first and higher grades the general tip. Both text views get the same string.
     */
    private void setTipDescription(final int times) {
        final String tipText;
        if (!answeredDoctor) {
            if (times <= 1) {
                tipText = DisplayUtils.getString(R.string.skincare_tip_description1);
            } else {

                tipText = DisplayUtils.getString(R.string.skincare_tip_description);
            }
        } else {
            tipText = DisplayUtils.getString(R.string.skincare_tip_description2);
        }

        final TextView descriptionText = tipDescription.findViewById(R.id.tipDescriptionText);
        final TextView shortDescriptionText = tipShortDescription.findViewById(R.id.tipShortDescriptionText);

        descriptionText.setText(tipText);
        shortDescriptionText.setText(tipText);

    }

    /**
     * Index 0 hides the previous arrow, 2 hides the next arrow, and 1 shows both; other values
     * leave them unchanged.
     */
    private void updateSwitchButtons() {
        switch (detailIndex) {
            case 0:
                switchPrevious.setVisibility(View.GONE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Switches to the result page: it turns camera events off, restarts the stopwatch, builds
     * detailResults and the compare chain, and hides the live camera controls; it is also used by
     * onResume to redraw the page.
     */
    private void enterDetailPage() {

        YMKAcneCamEvent.setEnabled(false);
        stopStopwatch();

        detailMode = true;
        // Rebuilt on every entry, so resuming onto the page does not duplicate results.
        detailResults.clear();
        detailResults.add(capturedResults.get(2));
        detailResults.add(capturedResults.get(0));
        detailResults.add(capturedResults.get(1));
        compareView.prepare();
        showResultImage();
        detailImage.setVisibility(View.VISIBLE);

        compareView.setVisibility(View.INVISIBLE);
        swipeView.setVisibility(View.VISIBLE);
        updateSwitchButtons();
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setOnClickListener(compareToggleListener);
        updateScoreBars();

        compareAnimator = ViewChain.of(new View[]{detailImage, scorePanel, saveToDiary, acneTipPanel, swipeView, cameraBackButton, switchPrevious, switchNext});

        setDetectPanelsVisible(false);
        faceCenterRegion.setVisibility(View.GONE);
        takePhotoAutoText.setVisibility(View.GONE);
        scorePanel.setVisibility(View.VISIBLE);
        saveToDiary.setVisibility(View.VISIBLE);

        LiveMakeupCtrl.setFocusMoving(false);

        // When the compare view was open, it is reopened on the new chain.
        if (compareShowing) {
            enterCompare();
        }

    }

    /**
     * Called from both the survey and the analysis paths; it proceeds only for the second of them.
     * The tip uses the averaged grade, and the product query uses the averaged counts and the
     * survey answers.
     */
    private void showResultsReady() {
        if (capturedSurvey && capturedAnalysis) {
            final FaceAnalysisInput.Region averageResult = computeAverageResult();
            setTipDescription(averageResult.getGrade());
            acneTipPanel.setVisibility(View.VISIBLE);

            NetworkUser.querySkinCareProducts(AccountManager.getAccountToken(), averageResult.getGrade(), averageResult.getPimpleCount(), averageResult.getBlackheadCount(), false, answeredDoctor, answeredTight, com.pf.common.utility.LocaleNames.getLocaleString()
, null, null, RegionUtils.getCountryCode())
                    .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                        @Override
                        protected List<SkinCareDaily.Product> run(final String json) throws TaskError {
                            // An empty response gives an empty list rather than a parse error.
                            final List<SkinCareDaily.Product> products = Collections.emptyList();
                            if (!TextUtils.isEmpty(json)) {
                                return Model.modelListFromJson(SkinCareDaily.Product.class, json);
                            } else {
                                return products;
                            }
                        }
                    })
                    .then(new PromisedTask.ResultCallback<List<SkinCareDaily.Product>>() {
                        @Override
                        protected void onDone(final List<SkinCareDaily.Product> result) {
                            // Results are dropped when empty or when the user has already left the
                            // detail page.
                            if (!CollectionUtils.isEmpty(result) && detailMode) {
                                ImmutableList.Builder<Product> builder = ImmutableList.builder();
                                for (SkinCareDaily.Product product : result) {
                                    builder.add(new Product(product));
                                }
                                products = builder.build();
                                // The brand icon of the first product is loaded only when the
                                // activity passes its hang-up filter.
                                if (HangupFilters.forActivity(activity).pass()) {
                                    Glide.with(activity).load(products.get(0).getBrandImageUrl()).into(brandIcon);
                                }
                                setupProductMenu(false);
                            }
                        }
                    });
        }
    }

    /**
     * Averages the grade over all captures and compares front counts with the summed side counts,
     * keeping the larger. Front pimples 3 and side pimples 2 and 4 give max(3, 6) = 6; grades 2, 3
     * and 3 give 8 / 3 = 2.67, which rounds to 3.
     */
    private FaceAnalysisInput.Region computeAverageResult() {
        final int size = capturedResults.size();
        int gradeTotal = 0;

        int rightPimple = 0;
        int rightBlackhead = 0;

        int frontPimple = 0;
        int frontBlackhead = 0;

        for (int i = 0; i < size; i++) {
            final FaceAnalysisInput.Region result = capturedResults.get(i).getRegion();
            gradeTotal += result.getGrade();
            if (i == 0) {
                frontPimple = result.getPimpleCount();
                frontBlackhead = result.getBlackheadCount();
            } else {
                rightPimple += result.getPimpleCount();
                rightBlackhead += result.getBlackheadCount();
            }
        }
        final int grade = Math.round((float) gradeTotal / size);
        final int rightGrade = Math.max(frontPimple, rightPimple);
        final int leftBH = Math.max(frontBlackhead, rightBlackhead);
        return new FaceAnalysisInput.Region(grade, leftBH, rightGrade, 0);
    }

    /**
     * Shows or removes all three detection panels at once.
     */
    private void setDetectPanelsVisible(final boolean vis) {
        lightingPanel.setVisible(vis ? View.VISIBLE : View.GONE);
        facePanel.setVisible(vis ? View.VISIBLE : View.GONE);
        faceInCirclePanel.setVisible(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns from the detail page to the live camera: clears the result state and captures,
     * restores the live controls and collapses the tip, then restarts the camera either directly
     * or through the surface path.
     */
    private void leaveDetailPage() {
        Log.d("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setEnabled(true);
        savedToDiary = false;
        detailMode = false;
        capturedSurvey = false;
        capturedAnalysis = false;

        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + detailImage);
        detailImage.setImageBitmap(null);
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        detailImage.setVisibility(View.GONE);

        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + compareView);
        compareView.release();
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        compareView.setVisibility(View.GONE);

        stopCountdownAndResetPanels();
        swipeView.setVisibility(View.GONE);
        switchPrevious.setVisibility(View.GONE);
        switchNext.setVisibility(View.GONE);

        setDetectPanelsVisible(true);
        faceCenterRegion.setVisibility(View.VISIBLE);

        takePhotoAutoText.setVisibility(View.VISIBLE);
        cameraFacingButton.setVisibility(View.VISIBLE);
        acneTipPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        scorePanel.setVisibility(View.GONE);
        productPanel.setVisibility(View.GONE);
        saveToDiary.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
        hideProductMenuBack();
        resetTipViews();

        LiveMakeupCtrl.setFocusMoving(false);
        // Clearing the captures puts the stage back to the front capture, and detailIndex back to
        // the middle result.
        capturedResults.clear();
        detailResults.clear();
        detailIndex = 1;
        hideResultControls();
        // After a resume onto the detail page the camera was never started, so instead of
        // reopenCamera the screen is marked on and the preview view's visibility is cycled.
        if (returningFromDetail) {
            returningFromDetail = false;
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            setPreviewAlpha(false);
            gpuImageView.setVisibility(View.INVISIBLE);
            gpuImageView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }
        shownRoutineIds.clear();
        shownProductIds.clear();

        elapsedTime = 0;
        Log.d("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * Cancels any countdown; the panels reset for the front stage and are hidden during side
     * stages.
     */
    private void stopCountdownAndResetPanels() {
        ShotAndCountdownTimer countdownTimer = this.countdownTimer;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            this.countdownTimer = null;
        }
        if (isNoCapture()) {
            resetPanels();
        } else {
            setDetectPanelsVisible(false);
        }
    }

    /**
     * Builds a new adapter for the current products each time. Snapping to item starts is on only
     * in the back mode and detached otherwise.
     */
    private void setupProductMenu(final boolean showBack) {
        productAdapter = new ProductMenuAdapter(activity, products, showBack, SkinCareDaily.Score.ACNE, productMenuListener, productStoreListener);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        productRecyclerView.setAdapter(productAdapter);
        if (showBack) {
            snapHelper.attachToRecyclerView(productRecyclerView);
        } else {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * Null or empty URLs are ignored; otherwise the URL is opened in the in-app web viewer.
     */
    private void openWebPage(final String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Moves the list container back, hides the back arrow and rebuilds the list without snapping.
     */
    private void hideProductMenuBack() {
        bottomLeftContainer.setTranslationX(0);
        backMenu.setVisibility(View.INVISIBLE);
        setupProductMenu(false);
    }

    /**
     * Shifts the container by R.dimen.f_40dp, shows the back arrow and rebuilds the list with
     * snapping.
     */
    private void showProductMenuBack() {
        final float translationX = DisplayUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(translationX);
        setupProductMenu(true);
    }

    /**
     * Hides both turn arrows and both turn animations.
     */
    private void hideResultControls() {
        turnLeftArrow.setVisibility(View.GONE);
        turnRightArrow.setVisibility(View.GONE);
        turnLeftAnimation.setVisibility(View.GONE);
        turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skipped on low-memory devices. The animation starts from a pre-draw listener that removes
     * itself, so start() is called once before the first draw.
     */
    public static void playAnimation(final ImageView view, final String dirPath, final boolean oneshot, final int duration) {
        if (LowMemoryRestriction.isLowMemoryDevice()) {
            return;
        }

        final AnimationDrawable animation = buildAnimationDrawable(dirPath, oneshot, duration);
        if (animation != null) {
            view.setBackground(animation);
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    animation.start();
                    return true;
                }
            });
        }
    }

    /**
     * Every frame gets the same duration; returns null when the folder is missing or empty, so
     * playAnimation leaves the view alone.
     */
    private static AnimationDrawable buildAnimationDrawable(final String dirPath, final boolean oneshot, final int duration) {
        final AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(oneshot);
        List<Drawable> frames = loadFrames(dirPath);
        if (CollectionUtils.isEmpty(frames)) {
            return null;
        }

        for (Drawable frame : frames) {
            animation.addFrame(frame, duration);
        }
        return animation;
    }

    /**
     * Frames follow sorted file order, so the file names set the frame order.
     */
    private static List<Drawable> loadFrames(final String dirPath) {
        final File directory = new File(dirPath);
        if (!directory.exists()) {
            return null;
        }

        if (directory.listFiles().length <= 0) {
            return null;
        }

        List<File> fileList = Arrays.asList(directory.listFiles());
        Collections.sort(fileList);
        List<Drawable> frames = new ArrayList<Drawable>();
        for (File f : fileList) {
            Log.d("AcneCameraCtrl", "animation image path:" + f.getPath());
            frames.add(Drawable.createFromPath(f.getPath()));
        }
        return frames;
    }

    /**
     * Stops the animation, recycles each frame's bitmap, detaches callbacks and clears the
     * background; backgrounds that are not animations are left alone.
     */
    private static void releaseAnimation(final ImageView view) {
        Drawable currentBackground = view.getBackground();
        if (currentBackground instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) currentBackground;
            if (animation.isRunning()) {
                animation.setVisible(false, true);
                animation.stop();
            }

            for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
                Drawable frame = animation.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            animation.setCallback(null);
            view.setBackground(null);
        }
    }

    /**
     * True shows the right-side arrow and animation and hides the left ones; the visible animation
     * loops at 200 ms a frame.
     */
    private void switchTurnIndicator(final boolean left) {
        turnLeftArrow.setVisibility(left ? View.GONE : View.VISIBLE);
        turnRightArrow.setVisibility(left ? View.VISIBLE : View.GONE);
        turnLeftAnimation.setVisibility(left ? View.GONE : View.VISIBLE);
        turnRightAnimation.setVisibility(left ? View.VISIBLE : View.GONE);

        final ImageView view = left ? turnRightAnimation : turnLeftAnimation;
        final String dir = left ? rightImageDir : leftImageDir;
        playAnimation(view, dir, false, 200);
    }

    /**
     * The GEA bar shows the rounded average grade of all three angles, while the other bars show
     * the counts of the angle on screen. With an average grade of 2 or less and a country code
     * other than US, the compare button is shown.
     */
    private void updateScoreBars() {
        int gradeTotal = 0;
        for (FaceAnalysisInput.AnalysisRequest result : detailResults) {
            gradeTotal += result.getRegion().getGrade();
        }
        final int grade = Math.round((float) gradeTotal / detailResults.size());
        final FaceAnalysisInput.Region averageResult = detailResults.get(detailIndex).getRegion();

        acneDailyItems[AcneDaily.Score.GEA.ordinal()].setScore(grade);
        acneDailyItems[AcneDaily.Score.PIMPLE.ordinal()].setScore(averageResult.getPimpleCount());
        acneDailyItems[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(averageResult.getBlackheadCount());
        acneDailyItems[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(averageResult.getPigmentedMarkCount());

        if(grade <= 2 && !RegionUtils.getCountryCode().equalsIgnoreCase("US")){
            compareButton.setVisibility(View.VISIBLE);
        } else {
            compareButton.setVisibility(View.GONE);
        }

    }

    /**
     * Every countdown state change goes through here; isSkuMode reads the value.
     */
    private void setCountdownActive(final boolean active) {
        countdownActive = active;
    }

    /**
     * Opens the split view and hides the detail views in compareAnimator.
     */
    private void enterCompare() {
        YMKAcneDiagnosticEvent.operation("compare").send();
        compareShowing = true;
        compareView.showSplit();
        compareView.setVisibility(View.VISIBLE);
        compareButton.setActivated(true);
        compareAnimator.hide();
        compareDisclaimerText.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the split view and restores the detail views, then reapplies the arrows for the
     * current index.
     */
    private void exitCompare() {
        compareShowing = false;
        compareView.hideSplit();

        compareView.setVisibility(View.INVISIBLE);
        compareButton.setActivated(false);
        compareAnimator.show();
        updateSwitchButtons();
        compareDisclaimerText.setVisibility(View.GONE);
    }

    /**
     * Skips empty text, the last phrase spoken (ignoring case), anything while the engine is still
     * speaking, and everything before the tutorial has been seen. A skipped phrase is not stored,
     * so it can still be spoken later.
     */
    private void speakText(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (lastSpokenText.equalsIgnoreCase(text)) {
            return;
        }

        if (tts.isSpeaking()) {
            return;
        }

        if (PreferenceHelper.hasShownAcneTutorial()) {
            lastSpokenText = text;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Logs which of the three auto captures is starting, based on how many are already stored.
     */
    private void logAutoCapture() {
        if (isNoCapture()) {
            YMKAcneCamEvent.operation("auto_captured_1").send();
        } else if (isOneCapture()) {
            YMKAcneCamEvent.operation("auto_captured_2").send();
        } else if (isTwoCaptures()) {
            YMKAcneCamEvent.operation("auto_captured_3").send();
        }
    }

    /**
     * Reports each product and routine once per visit, and only while the product panel is
     * visible.
     */
    private void logProductShown() {
        if (productPanel.getVisibility() == View.VISIBLE) {
            for (final Product product : products) {
                if (!shownProductIds.contains(product.getProductId())) {
                    YMKAcneDiagnosticEvent.operation("product_show").setProductId(product.getProductId()).send();
                    shownProductIds.add(product.getProductId());
                }

                if (!shownRoutineIds.contains(product.getRoutineId())) {
                    YMKAcneDiagnosticEvent.operation("product_routine_show").setRoutineId(product.getRoutineId()).send();
                    shownRoutineIds.add(product.getRoutineId());
                }
            }
        }
    }

    /**
     * Fixed frame rate target that configureCameraParameters passes to the preview size choice.
     */
    private float getTargetFps() {
        return 15;
    }

}
