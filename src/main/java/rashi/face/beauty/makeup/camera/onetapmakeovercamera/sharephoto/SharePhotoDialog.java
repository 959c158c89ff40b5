/*
 * Shows a captured makeup photo with buttons to save, share, edit, retake, run a frame action and
 * register. Save, share and login all go through saveEffectImage. It checks for an effect change
 * off the main thread, exports the photo, caches the result in savedResult, and shows a brief
 * saved view before its future completes; each caller's future callback then ends the flow through
 * Callback. The package listener classes share actionPending, saved, saveFuture and callback with
 * the dialog, and the static isHairCam and showCount outlive each instance. Build it through
 * Builder; dismiss() cancels a running save and unregisters the resume watcher.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import com.pf.common.utility.HangupFilters;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Futures;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Consumer;

import java.util.Set;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EffectChangeHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamPreviewpage;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamPreviewpage;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKResultPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSaveEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKShareToEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ShareActionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.ContentUpdateRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CloudAlbumStorageWarning;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.PhotoExportHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ShareOptionsDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import ui.dialogs.BaseDialog;

public final class SharePhotoDialog extends BaseDialog {
    /**
     * Preview counts at which a user without an account token sees the register prompt, for
     * example the 1st, 5th and 10th preview; every other count hides it.
     */
    private static final Set<Integer> REGISTER_SHOW_COUNTS = ImmutableSet.of(1, 5, 10);
    /**
     * Static so the package listeners can read it. Each constructor call sets it from the activity
     * intent, so the most recently built dialog decides its value.
     */
    static boolean isHairCam = false;
    /**
     * Counts previews across all instances. It is incremented in bindViews and on each activity
     * resume that isn't suppressed, and nothing here resets it.
     */
    private static int showCount = 0;
    private final Bitmap effectBitmap;
    private final Bitmap originalBitmap;
    /**
     * When true, the edit button loads the captured image into the view engine and resets image
     * state before starting the editor.
     */
    private final boolean effectFlattened;
    private final View.OnClickListener saveClickListener = new SaveClickListener(this);
    /**
     * The only handler that sets actionPending, and it never clears it, so after this tap every
     * other button handler in the dialog returns early while the editor starts.
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionPending) {
                return;
            }
            actionPending = true;
            if (isHairCam) {
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            } else {
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }
            // The captured image becomes the source buffer under the fixed id -7L, which was just
            // made the current image id. The image state for the status manager's current id is
            // removed and the status is marked not ready and dirty, and then the editor starts
            // with IS_EFFECT_FLATTENED set.
            if (effectFlattened) {
                BitmapInput bitmapInput = new BitmapInput();
                bitmapInput.setImage(LiveMakeupCtrl.getCapturedImage());
                StatusManager.getInstance().setImageId(-7L, (UUID) null);
                ViewEngine.getInstance().setSourceBuffer(-7L, bitmapInput);
                KernelAccess.statusManager.removeImageState(KernelAccess.statusManager.getImageId());
                StatusManager.getInstance().setReady(false);
                StatusManager.getInstance().setDirty(true);
                // NEW_TASK together with CLEAR_TASK clears the existing task before the editor
                // starts, so the editor does not sit on top of the camera activity. The original
                // intent's extras are carried over.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(
                                Globals.getInstance().getString(R.string.BACK_TARGET_FINISH),
                                false
                        );
                getActivity().startActivity(intent);
            } else {
                // Same launch as the flattened branch, but without IS_EFFECT_FLATTENED and without
                // touching view engine or status state.
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra(
                                Globals.getInstance().getString(R.string.BACK_TARGET_FINISH),
                                false
                        );
                getActivity().startActivity(intent);
            }
        }
    };
    /**
     * Sharing saves first, or reuses the cached result, and then opens the share options for the
     * saved file's URI. Any save failure only reports abort.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionPending) {
                return;
            }
            if (isHairCam) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }
            saveFuture = saveEffectImage(YMKSaveEvent.SaveButton.SHARE);
            FutureUtils.attach(saveFuture,
                    new DefaultFutureCallback<Exporter.ExportResult>() {
                        @Override
                        public void onSuccess(Exporter.ExportResult result) {
                            // The URI comes from the last saved path, which saveEffectImage's
                            // success callback stored. A missing database record shows a toast and
                            // aborts the flow.
                            Parcelable tempSavedUri = getSavedFileUri();
                            if (tempSavedUri == null) {
                                callback.onAborted();
                                return;
                            }
                            //Show share dialog
                            final Bundle bundle = new Bundle();
                            bundle.putString("BUNDLE_KEY_TITLE", ShareOptionsDialog.Content.Photo.TITLE);
                            bundle.putString("BUNDLE_KEY_MESSAGE", null);
                            bundle.putParcelable("BUNDLE_KEY_URI", tempSavedUri);

                            final ShareOptionsDialog dialog = new ShareOptionsDialog();
                            dialog.setArguments(bundle);
                            showFragment(getActivity(), dialog, "ShareDialog");
                            // The flow counts as finished as soon as the share dialog has been
                            // requested. The content check below can refresh that dialog later.
                            callback.onFinished();

                            // If the preference check reports a change, the share dialog that is
                            // already shown reloads. On error, the stored content update info is
                            // cleared.
                            ContentUpdateRequest.checkPreferenceChange().subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean updated) throws Exception {
                                    if (updated) {
                                        dialog.refresh();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable error) throws Exception {
                                    error.printStackTrace();
                                    PreferenceHelper.setContentUpdateInfo("");
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            callback.onAborted();
                        }

                        // Shows the fragment only if the activity passes the hang-up filter and is
                        // a FragmentActivity whose manager is not destroyed. An existing fragment
                        // with the same tag is removed in the same transaction, so share dialogs
                        // don't stack.
                        private void showFragment(Activity activity, BaseDialogFragment dialogFragment, String tag) {
                            if (HangupFilters.forActivity(activity).pass() && activity instanceof FragmentActivity) {
                                FragmentManager fragmentManager = ((FragmentActivity) activity)
                                        .getSupportFragmentManager();
                                if (fragmentManager == null || fragmentManager.isDestroyed()) {
                                    return;
                                }
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                                if (fragment != null) {
                                    transaction.remove(fragment);
                                }
                                // Committing after the state is saved would throw, so the show is
                                // skipped. The flow has still been reported finished even though
                                // no share dialog appears.
                                if (!fragmentManager.isStateSaved()) {
                                    transaction.addToBackStack(null);
                                    dialogFragment.show(transaction, tag);
                                }
                            }
                        }
                    });
        }
    };
    /**
     * Created in onCreate. ShareSaveCallback calls ADD_Chalao on it after a successful save.
     */
    Meri_Add_Wali_Class meraAD;
    /**
     * Latest save future. Each save-starting listener sets it, and dismiss() cancels it if it is
     * still live.
     */
    ListenableFuture<Exporter.ExportResult> saveFuture;
    private ImageView previewEffect;
    private ImageView previewOriginal;
    private View previewArea;
    private View shareButton;
    private View retakeButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    private View registerBenefits;
    private ActivityLifecycleWatcher resumeTask;
    /**
     * Set just before account login opens, so the resume that follows returning from login does
     * not count as a new preview.
     */
    private boolean suppressNextShow;
    /**
     * Cached export result. Once set, every later saveEffectImage call completes immediately with
     * it.
     */
    private Exporter.ExportResult savedResult;
    /**
     * Checked by the save, share, login, retake and frame handlers. Only the edit handler sets it.
     */
    boolean actionPending;
    private final View.OnClickListener loginClickListener = new LoginClickListener(this);
    /**
     * Set by SaveCallback after a successful save, so the login prompt skips a second export.
     */
    boolean saved;
    final Callback callback;
    private final Runnable collageAction;
    private final boolean showFrameButton;

    /**
     * Besides copying the builder's values, this replaces the static share look info builder,
     * which dismiss() clears, and it updates the static isHairCam from the activity's intent.
     */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);
        this.effectBitmap = builder.effectBitmap;
        this.originalBitmap = builder.originalBitmap;
        this.effectFlattened = builder.flattenEffect;
        this.callback = builder.callback;
        this.collageAction = builder.collageAction;
        this.showFrameButton = builder.showFrameButton;
        ShareActionProvider.lookInfoBuilder = new ShareActionProvider.ShareLookInfo.Builder(builder.shareSource);
        isHairCam = CameraCtrl.isHairCam(builder.activity.getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: bindViews must run first because setupListeners and updatePanelBackground
        // use the views it finds. setupResumeTask logs the first show.
        super.onCreate(savedInstanceState);
        bindViews();
        setupListeners();
        updatePanelBackground();
        setupResumeTask();
        meraAD = new Meri_Add_Wali_Class(getContext());
    }

    @Override
    public void dismiss() {
        // Relies on onCreate having created resumeTask. Clearing lookInfoBuilder makes a late save
        // success skip setMakeupState.
        super.dismiss();
        if (saveFuture != null && !saveFuture.isCancelled()) {
            saveFuture.cancel(true);
        }
        resumeTask.unregisterCallbacks();

        ShareActionProvider.lookInfoBuilder = null;
    }

    /**
     * Logs the first show right away. After that, each activity resume logs a show, increments
     * showCount and re-evaluates the register prompt, unless suppressNextShow is set; in that case
     * the resume clears the flag once and does nothing else.
     */
    private void setupResumeTask() {
        onPreviewShown();
        resumeTask = new ActivityLifecycleWatcher(getActivity()) {
            @Override
            protected void onResumed() {
                if (suppressNextShow) {
                    suppressNextShow = false;
                    return;
                }
                onPreviewShown();
                ++showCount;
                updateRegisterBenefits();
            }
        };
    }

    private static void onPreviewShown() {
        if (isHairCam) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    /**
     * The original image starts invisible and the effect image visible. A long press swaps them,
     * and releasing the touch swaps them back.
     */
    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);

        previewOriginal = (ImageView) findViewById(R.id.previewOriginal);
        previewOriginal.setImageBitmap(originalBitmap);
        previewOriginal.setVisibility(View.INVISIBLE);
        previewEffect = (ImageView) findViewById(R.id.previewEffect);
        previewEffect.setImageBitmap(effectBitmap);
        previewEffect.setVisibility(View.VISIBLE);

        shareButton = findViewById(R.id.shareButton);
        retakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);
        frameButton.setVisibility(showFrameButton ? View.VISIBLE : View.GONE);
        frameButton.setOnClickListener(getHost().getThrottle().throttleClick(this::onFrameClick));

        // Count this preview; the register benefits prompt shows only on selected counts
        ++showCount;
        registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterBenefits();

        // Adjust preview images
        previewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewOriginal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applyPreviewPadding(effectBitmap.getWidth(), effectBitmap.getHeight());
            }
        });
    }

    /**
     * collageAction comes from Builder.setCollageAction. The frame button is hidden unless
     * showFrameButton was set, and its clicks are throttled.
     */
    private void onFrameClick(View v) {
        if (actionPending) {
            return;
        }
        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        collageAction.run();
    }

    private void setupListeners() {
        final GestureDetector detector = new GestureDetector(
                getContext(),
                new PreviewGestureListener()
        );
        // Lifting or cancelling the touch restores the effect image after a long press. Every
        // event still goes to the gesture detector, which claims the gesture through onDown.
        previewArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        previewOriginal.setVisibility(View.INVISIBLE);
                        previewEffect.setVisibility(View.VISIBLE);
                }

                return detector.onTouchEvent(event);
            }
        });

        retakeButton.setOnClickListener(getHost().getThrottle().throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionPending) {
                    return;
                }
                if (isHairCam) {
                    YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                    new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                } else {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                    new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                }
                // Retake only closes the dialog, and that also cancels any save still in progress.
                dismiss();
            }
        }));

        // All buttons are wrapped by the host activity's throttleClick. The save, share and login
        // listeners all start through saveEffectImage.
        saveButton.setOnClickListener(getHost().getThrottle().throttleClick(saveClickListener));
        makeupButton.setOnClickListener(getHost().getThrottle().throttleClick(editClickListener));
        shareButton.setOnClickListener(getHost().getThrottle().throttleClick(shareClickListener));
        registerBenefits.setOnClickListener(getHost().getThrottle().throttleClick(loginClickListener));
    }

    /**
     * Passes the short and long sides whatever the bitmap's orientation, so the padding math
     * always treats the image as portrait. For example, 1920x1080 becomes short side 1080 and long
     * side 1920.
     */
    private void applyPreviewPadding(int effectWidth, int effectHeight) {
        int canvasWidth = previewOriginal.getWidth();
        int canvasHeight = previewOriginal.getHeight();

        int shortSide = Math.min(effectWidth, effectHeight);
        int longSide = Math.max(effectWidth, effectHeight);
        Rect rect = computePreviewPadding(shortSide, longSide, canvasWidth, canvasHeight);

        previewArea.setPadding(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom
        );
    }

    /**
     * Fits the image to the canvas width first. Example: a 1080x1920 image on a 1080x2000 canvas
     * gives fitHeight 1920. If the panel top is at 1500, the width-fitted image reaches below it,
     * but 2000 is not less than 1920, so only the bottom padding is set, 80. paddingLeft stays 0,
     * so the 16:9 step is skipped. Integer division truncates each result.
     */
    private Rect computePreviewPadding(int effectShortSide, int effectLongSide, int canvasWidth, int canvasHeight) {
        int fitWidth = canvasWidth;
        int fitHeight = (effectLongSide * canvasWidth / effectShortSide);

        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;

        // Check whether the width-fitted image reaches below the top of the bottom panel
        int panelTopY = findViewById(R.id.shareBottomPanel).getTop();
        if (panelTopY < fitHeight) {
            // When the image is also taller than the canvas, fit it to the canvas height
            // and center it horizontally.
            if (canvasHeight < fitHeight) {
                // Example: a 1080x1920 image on a 1080x1600 canvas gives fitWidth = 1080*1600/1920
                // = 900, paddingLeft 90 and paddingRight 90. paddingRight takes any odd remainder
                // of the split.
                fitHeight = canvasHeight;
                fitWidth = effectShortSide * canvasHeight / effectLongSide;

                paddingLeft = (canvasWidth - fitWidth) / 2;
                paddingRight = canvasWidth - fitWidth - paddingLeft;
            }

            // In both branches, the leftover height below the fitted image becomes bottom padding,
            // so the image sits at the top of the canvas; in the example above it is 0.
            paddingBottom = canvasHeight - fitHeight;
        } else {
            // Fit the image horizontally
            paddingBottom = canvasHeight - fitHeight;
        }

        // Adjust for the 16:9 recommended image size
        if (Math.abs((float) effectLongSide / effectShortSide - 16.f / 9) <= 0.1 && paddingLeft > 0) {
            // Continuing the 1080x1600 example, the ratio 1.78 is within 0.1 of 16:9 and
            // paddingLeft is 90. So (1600 - 1600*1080/900)/2 = (1600 - 1920)/2 = -160, and the
            // image returns to full width with top and bottom padding of -160 each, splitting the
            // 320 pixels of extra height evenly.
            int adjustedFilteredPaddingVertical =
                    (canvasHeight - canvasHeight * canvasWidth /
                            (canvasWidth - paddingLeft * 2)) / 2;

            paddingTop = adjustedFilteredPaddingVertical;
            paddingLeft = paddingRight = 0;
            paddingBottom = adjustedFilteredPaddingVertical;
        }

        return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void updatePanelBackground() {
        // Uses height over width, so only portrait images can match, and Float.compare needs an
        // exact match. For example, 1080x1920 gives the same float as 16f/9f, but 1080x1921 does
        // not.
        float aspectRatio = (float) effectBitmap.getHeight() / effectBitmap.getWidth();
        boolean is16by9 = Float.compare(aspectRatio, 16f / 9f) == 0;

        if (is16by9) {
            findViewById(R.id.shareBottomPanel).setBackgroundColor(
                    getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent)
            );
        }
    }

    /**
     * With a cached result, it returns at once and shows no saved view. Otherwise it runs the
     * effect-change check on the AsyncTask pool and feeds the boolean into exportImage. On success
     * it stores the saved path and caches the result. The busy session closes in cleanup, and
     * finally the saved view shows on the main thread for about a second before the future
     * completes with the same result.
     */
    ListenableFuture<Exporter.ExportResult> saveEffectImage(YMKSaveEvent.SaveButton button) {
        if (savedResult != null) {
            return Futures.immediateFuture(savedResult);
        }
        final BusySession session = getHost().openDefaultSession();
        final MakeupState makeupState = LiveMakeupDataBuilder.buildMakeupData();

        ListenableFutureTask<Boolean> hasEffectChangeTask = ListenableFutureTask.create(() -> checkSaveAllowed(makeupState));
        ListenableFuture<Exporter.ExportResult> saveFuture = Futures.transformAsync(hasEffectChangeTask, saveAllowed -> this.exportImage(button, makeupState, saveAllowed), CallingThread.ANY);
        // The check starts only here. The transform chained above runs on whichever thread
        // completes it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(hasEffectChangeTask);
        saveFuture = FutureUtils.attach(saveFuture, new DefaultFutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                new CloudAlbumStorageWarning();
                // getSavedFileUri later looks up this path to find the file to share.
                Globals.getInstance().setLastSavedPath(result.getSavedPath());
                savedResult = result;
                // lookInfoBuilder is static and cleared by dismiss(), so it is null if the save
                // finishes after the dialog closed.
                if (ShareActionProvider.lookInfoBuilder != null) {
                    ShareActionProvider.lookInfoBuilder.setMakeupState(makeupState);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("SharePhotoDialog", "saveImage", t);
            }

            @Override
            public void cleanup() {
                session.close();
            }
        });

        // Runs on the main thread because showSavedDialog inflates and attaches a view.
        saveFuture = Futures.transformAsync(saveFuture, r -> showSavedDialog(r), CallingThread.MAIN);
        return saveFuture;
    }

    private static Boolean checkSaveAllowed(MakeupState makeupState) throws Exception {
        return EffectChangeHelper.hasEffectChange(makeupState, false);
    }

    private ListenableFuture<Exporter.ExportResult> exportImage(YMKSaveEvent.SaveButton button, MakeupState makeupState, Boolean saveAllowed) throws Exception {
        // A null check result is recorded as no effect change.
        makeupState.setSaveEvent(new YMKSaveEvent(YMKSaveEvent.Page.LIVE_CAM_PREVIEW, button,
                saveAllowed != null && saveAllowed.booleanValue()));

        return PhotoExportHelper.exportPhoto(makeupState, originalBitmap, effectBitmap);
    }

    /**
     * Attaches the saved view to a host session. The returned task closes that session when it
     * runs and then completes with exportResult. It is posted with a 1000 ms delay, so the view
     * stays up for about a second. If the task is cancelled before it runs, the listener closes
     * the session instead.
     */
    private ListenableFuture<Exporter.ExportResult> showSavedDialog(Exporter.ExportResult exportResult) {
        View dialogView = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);
        final ViewHost host = (ViewHost) getHost().openSession(0L, 0);
        host.attachView(dialogView);

        ListenableFutureTask<Exporter.ExportResult> future = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                host.close();
            }
        }, exportResult);
        Globals.postDelayed(future, 1000L);
        future.addListener(() -> {
            if (future.isCancelled()) {
                host.close();
            }
        }, CallingThread.MAIN);

        return future;
    }

    private ActivityLifecycleHost getHost() {
        return (ActivityLifecycleHost) getActivity();
    }

    /**
     * Maps the last saved path to a photo-table id and then to a schedule-table record. A missing
     * record shows a not-found toast and returns null, which the share flow treats as abort.
     */
    private Parcelable getSavedFileUri() {
        long saveId = DatabaseHub.getPhotoTable().getIdByPath(Globals.getInstance().getLastSavedPath());
        EditRecord record = DatabaseHub.getScheduleTable().getRecord(saveId);
        if (record == null) {
            Toasts.showText(getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        return Uri.parse("file://" + record.getFilePath());
    }

    /**
     * Success opens the main activity on its ME tab. Failure and cancel only show debug toasts and
     * leave the dialog as it was.
     */
    final void openAccountLogin() {
        RegisterEvent.sources = "livecam_preview";

        suppressNextShow = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String token) {
                Intents.startMainActivity(getActivity(), MainActivity.TabPage.ME);

            }

            @Override
            public void onFail() {
                Toasts.showDebug("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                Toasts.showDebug("Get AccountToken Cancel");
            }
        });
    }

    private void updateRegisterBenefits() {
        // Visible only when signed out and showCount is in REGISTER_SHOW_COUNTS. For example, the
        // second preview hides the prompt even without a token.
        if (AccountManager.getAccountToken() == null && REGISTER_SHOW_COUNTS.contains(showCount)) {
            registerBenefits.setVisibility(View.VISIBLE);
        } else {
            registerBenefits.setVisibility(View.GONE);
        }
    }


    /**
     * onFinished runs after a successful save or once the share dialog is requested. onAborted
     * runs when saving fails or the saved file can't be found.
     */
    public interface Callback {
        void onFinished();

        void onAborted();

        Callback NO_OP = new Callback() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onAborted() {

            }
        };
    }

    /**
     * The activity must also be an ActivityLifecycleHost, because the dialog casts it in getHost.
     * The callback defaults to Callback.NO_OP.
     */
    public static final class Builder {
        private final Activity activity;
        private final Bitmap effectBitmap;
        private final Bitmap originalBitmap;
        private boolean flattenEffect;
        private Callback callback = Callback.NO_OP;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;
        private Runnable collageAction;
        private boolean showFrameButton;

        public Builder(Activity activity, Bitmap effectBitmap, Bitmap originalBitmap) {
            this.activity = activity;
            this.effectBitmap = effectBitmap;
            this.originalBitmap = originalBitmap;
        }

        public Builder setEffectFlattened(boolean flattenEffect) {
            this.flattenEffect = flattenEffect;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        /**
         * Sets frame button visibility and its action together. Without this call the button stays
         * hidden.
         */
        public Builder setCollageAction(boolean showFrameButton, Runnable action) {
            this.showFrameButton = showFrameButton;
            this.collageAction = action;
            return this;
        }

        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }

    /**
     * onDown returns true so the detector keeps getting the gesture and can report the long press.
     * The preview's touch listener restores the effect image on release.
     */
    private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            previewOriginal.setVisibility(View.VISIBLE);
            previewEffect.setVisibility(View.INVISIBLE);
        }
    }
}
