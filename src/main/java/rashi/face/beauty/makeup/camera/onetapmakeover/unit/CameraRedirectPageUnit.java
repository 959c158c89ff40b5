/*
 * Routes the camera screen to a follow-up screen: a collage or save-my-look dialog, a detail
 * dialog, a result and share dialog, an edit view reached through a brand deep link, or a share
 * web page. Each public entry point stores the caller's dismiss listener in one shared static
 * field, clears and re-snapshots the current image state, and then either opens a Page directly or
 * first re-applies face data and the live look before opening it. Page.fromIntent picks the target
 * from event, consultation and preference settings. Long work runs through Guava futures and
 * RxJava chains, with a BusySession kept open until each chain ends and HangupFilters checks on
 * the activity gating the UI steps. DeepLinkLauncher waits for a SKU or template download before
 * it starts the edit view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VenusImage;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.Parsers;

import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Single;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ImageStateFileHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.PhotoExportHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupModeResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CloudAlbumStorageWarning;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.IbonWebViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SharePageWebViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.WebPageDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.DetailDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ShareMessages;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SharePageDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.MakeupLooksBottomToolbar;

import ui.dialogs.AlertDialog;

/**
 * The Camera redirect unit
 */
public class CameraRedirectPageUnit {
    /**
     * Shared by every page, dialog and DeepLinkLauncher callback in this class. Each public show
     * or apply method replaces it, so the listener from the most recent call is the one any later
     * dismissal or OK button reaches. The initial value does nothing.
     */
    private static DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * Each constant opens one follow-up screen through open. showNoFaceDialog is what a flow calls
     * when face detection or the live state save gives no usable result.
     */
    public enum Page {
        /**
         * On the no-face path, collage still opens the collage flow instead of showing the warning
         * dialog.
         */
        COLLAGE {
            @Override
            void open(Activity activity) {
                launchCollage(activity);
            }

            @Override
            void showNoFaceDialog(Activity activity) {
                launchCollage(activity);
            }
        },

        DETAIL {
            @Override
            void open(Activity activity) {
                showDetailDialog(activity);
            }
        },

        RESULT {
            @Override
            void open(Activity activity) {
                showResultPage(activity);
            }
        },

        FEATURE {
            @Override
            void open(Activity activity) {
                launchFeature(activity);
            }
        },

        SHARE_WEB_PAGE {
            @Override
            void open(final Activity activity) {
                showShareWebPage(activity);
            }
        },

        /**
         * Like COLLAGE, this page ignores a no-face result and opens the web page anyway.
         */
        IBON_SHARE_PAGE {
            @Override
            void open(final Activity activity) {
                showIbonWebPage(activity);
            }

            @Override
            void showNoFaceDialog(final Activity activity) {
                showIbonWebPage(activity);
            }
        };

        /**
         * Called on the UI thread from success or cleanup callbacks once the image state and look
         * are ready.
         */
        abstract void open(Activity activity);

        /**
         * Default no-face handling for DETAIL, RESULT, FEATURE and SHARE_WEB_PAGE: a locked,
         * titleless warning whose OK button moves accessibility focus back to the camera buttons.
         * Dismissal goes to the shared static listener.
         */
        void showNoFaceDialog(final Activity activity) {
            AlertDialog dialog = new AlertDialog.StyledBuilder(activity)
                    .useNoTitleStyle()
                    .setLockBody(true)
                    .setTitleRes(R.string.no_face_warning_picker)
                    .setPositiveButton(R.string.dialog_Ok, (dialog1, which) -> onNoFaceDialogOk(activity, dialog1, which))
                    .create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }

        /**
         * Does nothing if the activity fails its hangup filter, or if the layout has no
         * cameraMediaButtons view.
         */
        private static void onNoFaceDialogOk(Activity activity, DialogInterface dialog, int which) {
            if (HangupFilters.forActivity(activity).pass()) {
                View root = activity.findViewById(R.id.cameraMediaButtons);
                if (root != null) {
                    root.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }


        /**
         * Checks run in a fixed priority order and the first match wins. For example, a brand
         * setting with a detail page gives COLLAGE even when shade finder is on, and RESULT is
         * returned only when none of the six checks match.
         */
        public static Page fromIntent(Intent intent) {
            if (EventUnit.shouldShowBcContest(intent)) {
                return COLLAGE;
            }
            ConsultationModeUnit.BrandSetting brandSetting = ConsultationModeUnit.getBrandSetting();
            if (brandSetting.hasDetailPage()) {
                return COLLAGE;
            }
            if (ConsultationModeUnit.isShadeFinderEnabled()) {
                return DETAIL;
            }
            if (!TextUtils.isEmpty(brandSetting.getDeepLinkUrl())) {
                return FEATURE;
            }
            if (ConsultationModeUnit.hasQrCodeFeature()) {
                return SHARE_WEB_PAGE;
            }
            if (!TextUtils.isEmpty(PreferenceHelper.getIbonUrl())) {
                return IBON_SHARE_PAGE;
            }
            return RESULT;
        }
    }


    /**
     * Matches the tag that showShareDialog passes to showFragment. A null activity gives false
     * instead of throwing.
     */
    public static boolean isSharePageShowing(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null;
    }

    /**
     * Reads back the state that clearCurrentState and saveStateSnapshot have just written for the
     * current image id.
     */
    private static void showPageIfNeeded(Page page, Activity activity) {
        StatusManager statusManager = StatusManager.getInstance();
        long imageId = statusManager.getImageId();
        ImageStateInfo stateInfo = statusManager.getImageStateInfo(imageId);
        // The look is re-applied when the image state is initialized, or when the stored info
        // carries selectedIndex -2. That is the value saveStateSnapshot writes when the global
        // session image id differs from the current one.
        if (KernelAccess.statusManager.getImageState(imageId).isInitialized() || (stateInfo != null && stateInfo.selectedIndex == -2)) {

            // When StatusManager is ready but ViewEngine has no info for the image, the look step
            // is skipped. In that case, and when the check above fails, no page opens at all.
            if (!isEngineStateMissing()) {
                applyLookFromStatus(page, activity);
            }
        }
    }

    /**
     * Show collage page
     */
    public static void showCollage(Activity activity, DialogInterface.OnDismissListener listener) {
        // The listener must be stored before Page.open, because the collage dialogs read the
        // static field when they are built.
        dismissListener = listener;
        clearCurrentState();
        saveStateSnapshot();
        // Opens the collage directly, with no face re-detection or look application, unlike
        // showPage.
        Page.COLLAGE.open(activity);
    }

    /**
     * Show page
     */
    public static void showPage(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        // Order matters: the old state is removed, a fresh snapshot is saved from the view buffer,
        // and only then does showPageIfNeeded read it back.
        dismissListener = listener;
        clearCurrentState();
        saveStateSnapshot();
        showPageIfNeeded(page, activity);
    }

    /**
     * Show page for live make-up
     */
    public static void showPageForLive(Page page, Activity activity, DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // Live capture is stopped before the state is rebuilt, except when the current live makeup
        // data is in event mode.
        if (!EventUnit.isEventMode(LiveMakeupDataBuilder.buildMakeupData())) {
            LiveMakeupCtrl.stopLive();
        }
        clearCurrentState();
        saveStateSnapshot();
        showPageIfNeeded(page, activity);
    }

    /**
     * Saves the live preview frame, with the live makeup as its edit data, as the current image
     * state, then opens the page. keepLive decides whether cleanup stops the live session. The
     * executor runs the asynchronous save.
     */
    public static void applyLiveEffect(Page page, final Activity activity, Executor executor, final boolean keepLive, DialogInterface.OnDismissListener listener) {
        // The activity must implement ActivityLifecycleHost; the cast throws ClassCastException
        // otherwise. The session stays open until the save future's cleanup runs.
        final BusySession session = ((ActivityLifecycleHost)activity).openDefaultSession();
        dismissListener = listener;
        clearCurrentState();
        saveStateSnapshot();

        // The live makeup data becomes the edit data of the new state, so the saved image carries
        // the look that was shown in preview.
        EditHolder editHolder = new EditHolder();
        editHolder.setMakeupState(LiveMakeupDataBuilder.buildMakeupData());

        // Read after the snapshot step. Only its image id, selected index, tag and label are
        // carried into the new state.
        ImageStateInfo origStatus = KernelAccess.statusManager.getCurrentImageState().getCurrentInfo();

        // Wraps the current live preview frame. The state's width and height come from this
        // buffer, not from the old state.
        final BitmapInput bitmapInput = new BitmapInput();
        bitmapInput.setSource(LiveMakeupCtrl.getPreviewImage()
);

        // The new state has no face lists and no engine images, rotation 0 and type CAMERA. The
        // face data is left for later steps to fill.
        ImageStateInfo stateInfo = ImageStateInfo.newBuilder()
                .setImageId(origStatus.imageId)
                .setImageWidth(bitmapInput.getWidth())
                .setImageHeight(bitmapInput.getHeight())
                .setOrientation(UIImageOrientation.ImageRotate0)
                .setImages(Collections.<MakeupFaceData>emptyList())
                .setSecondaryImages(Collections.<MakeupFaceData>emptyList())
                .setVenusImage((VenusImage) null)
                .setVenusSecondary((VenusImage) null)
                .setSelectedIndex(origStatus.selectedIndex)
                .setTag(origStatus.getTag())
                .setEditData(editHolder)
                .setLabel(origStatus.getLabel())
                .setType(ImageStateInfo.Type.CAMERA)
                .build();

        // onSuccess and onFailure choose between the page and its no-face handling. cleanup runs
        // in both cases to release the bitmap and the busy session.
        FutureUtils.attach(StatusManager.getInstance().saveImageStateAsync(stateInfo, bitmapInput, executor), new DefaultFutureCallback<ImageStateInfo>() {
            @Override
            public void onSuccess(ImageStateInfo stateInfo) {
                page.open(activity);
            }

            @Override
            public void onFailure(Throwable t) {
                page.showNoFaceDialog(activity);
            }

            @Override
            public void cleanup() {
                // The preview buffer is recycled only after the save finishes, since the save
                // reads from it.
                bitmapInput.recycle();
                if (!keepLive) {
                    LiveMakeupCtrl.stopLive();
                }
                session.close();
            }
        });
    }

    /**
     * Re-runs face application on the stored faces. When at least one face comes back, it applies
     * the live look with history and then opens the page. With zero faces, the page's no-face
     * handling runs instead.
     */
    private static void applyLookFromStatus(final Page page, final Activity activity) {
        StatusManager statusManager = StatusManager.getInstance();

        // When StatusManager is not ready, nothing happens and no page opens.
        if (StatusManager.getInstance().isReady()) {
            List<MakeupFaceData> faceData = StatusManager.getInstance().getFaces();
            // Opened before the asynchronous face callback and closed on every exit: the
            // empty-face branch, onFailure, and the cleanup of the look future.
            final BusySession session = ((ActivityLifecycleHost)activity).openDefaultSession();
            statusManager.applyFaceList(new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<MakeupFaceData> makeupFaceList) {
                    // An empty list means no face was found, so the page's no-face handling runs
                    // instead of the look.
                    if (!makeupFaceList.isEmpty()) {
                        FaceDataUnit.FeaturePointsCache.refreshFromImageState();

                        Stylist.clearCache();
                        // The focused face is picked by FaceDataUnit's current index. The index
                        // must be within makeupFaceList, or get throws IndexOutOfBoundsException.
                        MakeupFaceData focusMakeupFaceData = makeupFaceList.get(FaceDataUnit.getCurrentIndex());

                        BeautifierEditCenter.getInstance().setProcessing(false);
                        BeautifierEditCenter.getInstance().setFaceData(focusMakeupFaceData.getFaceRect(), focusMakeupFaceData.getMakeupData(),
                                focusMakeupFaceData.getShapeOne(), focusMakeupFaceData.getShapeTwo(),
                                false, BeautifierTaskInfo.newBuilder().withDefaults().build());

                        // Both onSuccess and onFailure are empty on purpose in effect: the page
                        // opens from cleanup, so a failed look still leads to the page.
                        ListenableFuture<Void> future = applyLookWithHistory(activity);
                        FutureUtils.attach(future, HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }

                            @Override
                            public void cleanup() {
                                session.close();
                                page.open(activity);
                            }
                        }));
                    } else {
                        // The session is closed before the dialog opens, so the busy state does
                        // not stay on top of the warning.
                        session.close();
                        page.showNoFaceDialog(activity);
                    }
                }

                // A failed face application only closes the session. No page and no dialog appear.
                @Override
                public void onFailure() {
                    session.close();
                }
            }, faceData);

        }
    }

    /**
     * Chooses between two local save-my-look variants and the EventUnit dialog. Every branch
     * passes the shared dismiss listener.
     */
    private static void launchCollage(final Activity activity) {
        EventUnit.refreshEventPanel(true);

        // With quick launch on, the save button is hidden no matter what Page.fromIntent would
        // return.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            showSaveMyLookDialog(activity, false);
        } else {
            // Re-evaluates the intent here. The save button appears only when the intent-derived
            // page would have been RESULT.
            if (Page.fromIntent(activity.getIntent()) == Page.RESULT) {
                showSaveMyLookDialog(activity, true);
            } else {
                // The EventUnit dialog runs in brand-campaign mode when that preference is on, and
                // in BC-contest mode otherwise.
                SaveMyLookCollageShareDialog.Mode usageMode = BrandCampaignPreferences.getInstance().isBrandCampaignMode() ? SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN : SaveMyLookCollageShareDialog.Mode.BC_CONTEST;
                EventUnit.showSaveMyLookDialog(activity, PanelDataCenter.LookType.USERMADE, usageMode, dismissListener);
            }
        }
    }

    /**
     * showSaveButton becomes the SHOW_SAVE_BUTTON argument. The dialog is told to return to
     * CameraActivity once the collage is done.
     */
    private static void showSaveMyLookDialog(Activity activity, boolean showSaveButton) {
        SaveMyLookCollageShareDialog saveMyLookDialog = new SaveMyLookCollageShareDialog();

        Bundle arguments = new Bundle();
        arguments.putString("COLLAGE_DONE_TARGET", CameraActivity.class.getName());
        arguments.putBoolean("SHOW_SAVE_BUTTON", showSaveButton);
        saveMyLookDialog.setLookType(PanelDataCenter.LookType.USERMADE);
        saveMyLookDialog.setArguments(arguments);
        // init runs after setArguments and setLookType, so it can read both.
        saveMyLookDialog.init();
        saveMyLookDialog.setDismissListener(dismissListener);

        showFragment(activity, saveMyLookDialog, "SaveMyLookCollageShareDialog");
    }

    /**
     * Shows the full look from the current edit data and marks it as opened from the camera. Its
     * dismissal goes to the shared listener.
     */
    private static void showDetailDialog(Activity activity) {
        new DetailDialog.Builder(activity, KernelAccess.getEditData())
                .setDismissListener(dismissListener)
                .setShowFullLook(true)
                .setFromCamera(true)
                .build()
                .show();
    }

    /**
     * Looks up the look type for the current style name off the UI thread, then builds and shows
     * the share dialog on the main thread.
     */
    private static void showResultPage(final Activity activity) {
        // Computed before the asynchronous lookup, so the collage decision reflects the edit state
        // at the moment the page opens.
        final boolean showCollage = isCollageNeeded();
        // This session is closed by the share dialog callback's cleanup, or by onLookTypeFailed
        // when the lookup throws.
        final BusySession session = ((ActivityLifecycleHost)activity).openSession(0L, 0);
        final String guid = KernelAccess.getEditData().getStyleName();

        // The lookup runs on YmkDatabase.scheduler. Both the result and any error are delivered on
        // the Android main thread.
        Single.fromCallable(
                (Callable<PanelDataCenter.LookType>) ()-> loadLookType(guid)
        )
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<PanelDataCenter.LookType>) (lookType)-> {
                    showShareDialog(showCollage, guid, activity, session, lookType);
                }, (Consumer<Throwable>) (error)-> {
                    onLookTypeFailed(activity, session, error);
                });
    }

    /**
     * Wraps PanelDataCenter.getLook so the Single's callable can propagate a checked exception to
     * the error consumer.
     */
    private static PanelDataCenter.LookType loadLookType(String guid) throws Exception {
        return PanelDataCenter.getLook(guid);
    }

    /**
     * Starts the image export at once and shows the share dialog only after the export callback
     * fires. On the collage path, the dialog's success callback is attached only after the look
     * save finishes.
     */
    private static void showShareDialog(boolean showCollage, final String guid, final Activity activity, final BusySession session, PanelDataCenter.LookType lookType) throws Exception {
        // A collage, or a look stored as user-made, turns on the BC share card in the dialog.
        final boolean isUserMade = showCollage || lookType == PanelDataCenter.LookType.USERMADE;

        Bundle arguments = new Bundle();
        long imageId = StatusManager.getInstance().getImageId();
        // The ad-delay flag depends on the current image's photo quality setting.
        boolean isAdResourceSet = PhotoQuality.shouldDelayAd(imageId);
        arguments.putString("BUNDLE_KEY_MESSAGE", ShareMessages.Templates.Default.TEXT);
        arguments.putBoolean("IS_DELAY_LOAD_AD", isAdResourceSet);
        arguments.putBoolean("IS_SHOW_SAHRE_BC_CARD", isUserMade);

        // Configured before the export finishes. The result URI is filled in later by the export's
        // first callback.
        final SharePageDialog sharePageDialog = new SharePageDialog();
        sharePageDialog.setDismissListener(dismissListener);
        sharePageDialog.setArguments(arguments);
        sharePageDialog.setFromEditView(true);
        sharePageDialog.setGuid(guid);
        // Also decides below which of the two export sources is used.
        sharePageDialog.setUseSessionCollage(CameraCtrl.isSessionCapture(activity.getIntent()));

        // The format is read for the current image id and used by both export branches.
        Exporter.ExportFormat format = ViewEngine.getInstance().getExportFormat(KernelAccess.statusManager.getImageId());
        // A session capture exports the session state's engine image, at rotation 0, to a new file
        // path. Any other capture exports the stored image by id. The callback attached here runs
        // first and records the URI.
        ListenableFuture<Exporter.ExportResult> exportFuture = FutureUtils.attach(CameraCtrl.isSessionCapture(activity.getIntent())
                ? Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0, KernelAccess.statusManager.getCurrentImageState().getSessionState().acquireEngineImage(), Exporter.newFilePath(), format)
                : Exporter.export(KernelAccess.statusManager.getImageId(), null, format), HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Exporter.ExportResult>() {
            // Stores the export URI globally, clears the view engine cache for the image, and
            // gives the URI to the dialog. It is skipped if the activity fails its hangup filter.
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                new CloudAlbumStorageWarning();
                Globals.getInstance().setLastExportUri(result.getUri());
                ViewEngine.getInstance().clearCache(StatusManager.getInstance().getImageId());
                sharePageDialog.setResultUri(result.getUri());
            }
        }));

        // Built now but attached later. Its cleanup closes the session opened in showResultPage,
        // whether the export succeeds or fails.
        FutureCallback<Exporter.ExportResult> dialogCallback =
                HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                // A second session, leveled at the saved-image layout, is handed to the dialog as
                // its close callback. Closing it is left to the dialog.
                ViewHost activitySession = (ViewHost) ((ActivityLifecycleHost) activity).openSession(0L, 0);
                activitySession.setLevel(R.layout.image_saved_dialog);
                sharePageDialog.setCloseCallback(activitySession);
                showFragment(activity, sharePageDialog, "SharePageDialog");
            }

            @Override
            public void cleanup() {
                super.cleanup();
                session.close();
            }
        });

        // On the collage path, the dialog callback is attached only after the look save ends, so
        // on success the share dialog gets the newly saved guid instead of the wig name. The export itself
        // has already started, in parallel with the save.
        if (showCollage) {
            FutureUtils.attach(saveCurrentLook(), new DefaultFutureCallback<String>() {
                @Override
                public void onSuccess(String guid) {
                    // Replaces the style-name guid set earlier. On the failure branch below, that
                    // earlier guid stays in place.
                    sharePageDialog.setGuid(guid);
                    FutureUtils.attach(exportFuture, dialogCallback);
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed look save still shows the share dialog, so the export result is not
                    // lost.
                    FutureUtils.attach(exportFuture, dialogCallback);
                }
            });
        } else {
            FutureUtils.attach(exportFuture, dialogCallback);
        }
    }

    /**
     * The session is closed on the UI thread, and only if the activity still passes
     * HangupFilters.forActivity.
     */
    private static void onLookTypeFailed(Activity activity, BusySession session, Throwable t) throws Exception {
        Log.d("CameraRedirectPageUnit", "getLookType failed! ", t);

        HangupFilters.wrapAction(HangupFilters.forActivity(activity), () -> {
            closeOnUiThread(activity, session);
        }).run();
    }

    /**
     * runOnUiThread runs the close at once when already on the UI thread, and posts it otherwise.
     */
    private static void closeOnUiThread(Activity activity, BusySession session) throws Exception {
        activity.runOnUiThread(() -> {
            session.close();
        });
    }

    /**
     * Shows the dialog on the support FragmentManager. Nothing happens for an activity that fails
     * its hangup filter or is not a FragmentActivity.
     */
    private static void showFragment(Activity activity, BaseDialogFragment fragment, String fragmentTag) {
        if (HangupFilters.forActivity(activity).pass() && activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // Shows nothing on a destroyed manager.
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Any dialog with the same tag is removed in the same transaction, so two share or
            // save dialogs never stack.
            Fragment dialog = fm.findFragmentByTag(fragmentTag);
            if (dialog != null) {
                fragmentTransaction.remove(dialog);
            }

            // When the instance state is already saved, the transaction, removal included, is
            // never committed. Committing after onSaveInstanceState would throw
            // IllegalStateException.
            if (!fm.isStateSaved()) {
                fragmentTransaction.addToBackStack(null);
                fragment.show(fragmentTransaction, fragmentTag);
            }
        }
    }

    /**
     * Turns the brand deep link URL into an EditViewActivity intent for a look, a SKU, or a
     * pattern or palette, then starts it through DeepLinkLauncher once DownloadUseUtils completes.
     */
    private static void launchFeature(Activity activity) {
        String actionHost = activity.getString(R.string.action);
        String urlHost = activity.getString(R.string.host_trylooks);
        String urlAction = activity.getString(R.string.a_trylooks);

        // A deep link has one of two forms. In the action form, the host equals R.string.action
        // and the first path segment names the feature. In the direct form, the host itself names
        // it.
        Uri deepLinkUri = Uri.parse(ConsultationModeUnit.getBrandSetting().getDeepLinkUrl());
        String host = deepLinkUri.getHost();
        List<String> segments = deepLinkUri.getPathSegments();

        // isAction requires at least one path segment. The two checks below read segments.get(0)
        // only after isAction, so an empty path never reaches get.
        boolean isAction = actionHost.equals(host) && !CollectionUtils.isEmpty(segments);
        // The try-looks form: either the host equals host_trylooks, or it is the action form with
        // a first segment equal to a_trylooks, compared ignoring case.
        boolean isUrl = (urlHost.equals(host)) || (isAction && urlAction.equalsIgnoreCase(segments.get(0)));

        // urlAction and urlHost are reused for the pick-photo check, and urlAction is reused again
        // below for the Guid query parameter.
        urlAction = activity.getString(R.string.a_pickphoto);
        urlHost = activity.getString(R.string.host_pickphoto);
        boolean isSkuUrl = (urlHost.equals(host)) || (isAction && urlAction.equalsIgnoreCase(segments.get(0)));

        // The new-task and clear-task flags set here stay on this intent. DeepLinkLauncher builds
        // a fresh intent and copies only its extras.
        Intent intent = new Intent(activity, EditViewActivity.class);
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        urlAction = deepLinkUri.getQueryParameter("Guid");
        String sourceType = deepLinkUri.getQueryParameter("SourceType");
        String sourceId = deepLinkUri.getQueryParameter("SourceId");
        ActivityHelper.prepare(intent);
        // The look branch is checked first, so a URL matching both forms is treated as a look.
        if (isUrl) {
            ActivityHelper.put(intent, "Type", "Look");
            ActivityHelper.put(intent, "Guid", urlAction);
            ActivityHelper.put(intent, "SourceType", sourceType);
            ActivityHelper.put(intent, "SourceId", sourceId);
        } else if (isSkuUrl) {
            // In the action form the SKU type is the second segment, and in the direct form it is
            // the first. For example, segments [a, b] give b with the action host, and a without
            // it. A missing segment gives an empty string.
            String skuType = "";
            if (isAction) {
                skuType = (segments.size() > 1) ? segments.get(1) : "";
            } else {
                skuType = (segments.size() > 0) ? segments.get(0) : "";
            }
            String skuGuid = deepLinkUri.getQueryParameter("SkuGuid");
            String skuGuidIem = deepLinkUri.getQueryParameter("SkuItemGuid");
            String skuGuidSubitem = deepLinkUri.getQueryParameter("SkuSubitemGuid");
            String patternGuid = deepLinkUri.getQueryParameter("PatternGuid");
            String paletteGuid = deepLinkUri.getQueryParameter("PaletteGuid");

            String ecShoppingUrl = deepLinkUri.getQueryParameter("ECShoppingUrl");
            // The shopping URL is registered for the SKU guid before the intent is built,
            // whichever of the branches below is taken.
            SkuManager2.getInstance().putShoppingUrl(skuGuid, ecShoppingUrl);

            ActivityHelper.put(intent, "SourceType", sourceType);
            ActivityHelper.put(intent, "SourceId", sourceId);

            // The three choices are mutually exclusive: a SKU guid wins, then a look Guid, and
            // only when both are empty does the pattern or palette path with perfect style run.
            if (!TextUtils.isEmpty(skuGuid)) {
                // Use sku
                ActivityHelper.put(intent, "SkuType", skuType);
                ActivityHelper.put(intent, "SkuGuid", skuGuid);
                ActivityHelper.put(intent, "SkuItemGuid", skuGuidIem);
                ActivityHelper.put(intent, "SkuSubitemGuid", skuGuidSubitem);
            } else if (!TextUtils.isEmpty(urlAction)) {
                // Use look
                ActivityHelper.put(intent, "Type", "Look");
                ActivityHelper.put(intent, "Guid", urlAction);
            } else {
                // Use pattern or palette and go to style mode
                ActivityHelper.put(intent, "Type", skuType);
                ActivityHelper.put(intent, "PatternGuid", patternGuid);
                ActivityHelper.put(intent, "PaletteGuid", paletteGuid);
                intent.putExtra("ENTER_PERFECT_STYLE", true);
            }
        }
        // The session stays open until the download completable ends, whether it completes or
        // fails, through doFinally.
        BusySession busySession = ((ActivityLifecycleHost) activity).openDefaultSession();
        DownloadUseUtils.forActivity(activity)
                .compose(RxHangUpCompletable.of(HangupFilters.forActivity(activity)))
                .doFinally(()-> busySession.close())
                .subscribe(()-> startEditView(activity, intent), LogErrorConsumer.INSTANCE);
    }

    /**
     * Each call creates a new launcher, which holds the activity weakly and posts the start once
     * the downloads are ready.
     */
    private static void startEditView(Activity activity, Intent intent) throws Exception {
        new DeepLinkLauncher(activity, intent).start();
    }

    /**
     * Prepares event state, then opens the share web page. The event prefix is "shadefinder" when
     * shade finder is on, otherwise "aitransfer" for an AI-transfer intent, otherwise "cosmetic".
     */
    private static void showShareWebPage(Activity originalActivity) {
        // An event collage intent sets up the event collage. Any other intent only refreshes the
        // event view.
        if (CameraCtrl.isEventCollage(originalActivity.getIntent())) {
            EventUnit.setupEventCollage();
        } else {
            EventUnit.refreshEventView();
        }
        SharePageWebViewActivity.setDismissListener(dismissListener);
        // The dismiss listener is handed over through a static setter, because the web view
        // activity cannot receive it through the intent.
        originalActivity.startActivity(new Intent(originalActivity, SharePageWebViewActivity.class)
                .putExtra(originalActivity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
                .putExtra("EVENT_PREFIX", (ConsultationModeUnit.isShadeFinderEnabled() ? "shadefinder" :
                        (CameraCtrl.isAiTransfer(originalActivity.getIntent()) ? "aitransfer" : "cosmetic"))));
    }

    /**
     * Like showShareWebPage, but it opens the Ibon page URL and passes no back-target or
     * event-prefix extras.
     */
    private static void showIbonWebPage(Activity originalActivity) {
        EventUnit.refreshEventPanel(true);
        IbonWebViewActivity.setDismissListener(dismissListener);
        originalActivity.startActivity(new Intent(originalActivity, IbonWebViewActivity.class)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl()));
    }

    /**
     * A collage is needed only when the current state has edits (DetailDialog's check) and there is either a visible look or
     * a non-default toolbar index.
     */
    private static boolean isCollageNeeded() {
        MakeupState state = KernelAccess.getEditData();
        return DetailDialog.isCurrentStateEdited() && (state.hasVisibleLook() || state.getToolbarIndex() != MakeupLooksBottomToolbar.getDefaultIndex());
    }

    /**
     * The returned future succeeds only when both the capture and the template save succeed. A
     * save failure is logged and fails the future.
     */
    private static ListenableFuture<String> saveCurrentLook() {
        final SettableFuture<String> result = SettableFuture.create();

        FutureUtils.attach(Stylist.getInstance().captureBitmap(), new DefaultFutureCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // trampoline runs the name Single on the calling thread, so blockingGet returns at
                // once without a hop to another thread.
                String name = PhotoExportHelper.newLookName(io.reactivex.schedulers.Schedulers.trampoline()).blockingGet();
                MakeupState makeupState = KernelAccess.getEditData();
                // copyActive gives saveLook its own copy of the active state. Edits made while the
                // save runs do not change what is stored.
                ListenableFuture<String> saveLook = PhotoExportHelper.saveLook(makeupState.copyActive(), bitmap, name, true);
                FutureUtils.attach(saveLook, new DefaultFutureCallback<String>() {
                    @Override
                    public void onSuccess(String guid) {
                        // The template is saved before the future completes, so callers of
                        // saveCurrentLook see the template already written.
                        TemplateHelper.saveTemplate(guid);
                        result.set(guid);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CameraRedirectPageUnit", "saveLook", t);
                        result.setException(t);
                    }
                });
            }
        });

        return result;
    }

    /**
     * Resets the stylist to the live makeup data and applies it. Then it refreshes layers and
     * faces off the UI thread, and for a live, global task it saves the global image state. The
     * returned future fails at the first step that fails.
     */
    private static ListenableFuture<Void> applyLookWithHistory(Activity activity) {
        final SettableFuture<Void> result = SettableFuture.create();

        MakeupState originalMakeupState = LiveMakeupDataBuilder.buildMakeupData();
        // The eye enlarger is forced to 45 on the rebuilt live makeup before it becomes the data
        // edit center.
        originalMakeupState.setEyeEnlarger(45);

        // The data edit center must hold the new state before Stylist.reset and apply, because
        // buildGlobalInfo later reads it back as edit data.
        StatusManager.getInstance().setDataEditCenter(originalMakeupState);
        Stylist.getInstance().reset();

        // Unlike the plain defaults used for setFaceData, this task info is built with the flag
        // set.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.newBuilder().withFlag().withDefaults().build();

        final Stylist.StylistApply op = new Stylist.StylistApply.ApplyBuilder(originalMakeupState, taskInfo).build();

        // Each stage's callback is wrapped with the activity's hangup filter and starts the next
        // stage from its onSuccess.
        FutureUtils.attach(Stylist.getInstance().apply(op), HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo beautifierTaskInfo) {
                // Runs only after apply succeeds, so refreshLayers and refreshFaces see the
                // applied look.
                ListenableFuture<Void> future = runStylistTask();

                FutureUtils.attach(future, HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // The global state is saved only when the applied task is both live and
                        // global. Any other task completes the result without a save.
                        if (beautifierTaskInfo.isLiveMode() && beautifierTaskInfo.isGlobal()) {
                            ListenableFuture<Void> saveFuture = saveGlobalState();
                            FutureUtils.attach(saveFuture, HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Void>() {
                                @Override
                                public void onSuccess(Void p) {
                                    result.set(null);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.wtf("CameraRedirectPageUnit", "applyLiveEffect::saveGlobalHistory", t);
                                    result.setException(t);
                                }
                            }));
                        } else {
                            result.set(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("CameraRedirectPageUnit", "applyLiveEffect::clearEngineCache", t);
                        result.setException(t);
                    }

                    // Saves the current view buffer together with buildGlobalInfo's state. The
                    // local result here is separate from the outer applyLookWithHistory result.
                    private ListenableFuture<Void> saveGlobalState() {
                        final SettableFuture<Void> result = SettableFuture.create();

                        long imageId = StatusManager.getInstance().getImageId();
                        // Scale 1.0 asks for the full-size buffer. It may be null, and both the
                        // early exit and cleanup check for that.
                        BitmapInput bitmapInput = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
                        ImageStateInfo info = buildGlobalInfo();

                        // Without stored info for the image, the buffer is recycled at once and
                        // the future fails with IllegalStateException.
                        if (info == null) {
                            if (bitmapInput != null) {
                                bitmapInput.recycle();
                            }
                            result.setException(new IllegalStateException("global state info is null"));
                            return result;
                        }

                        // The two-argument saveImageStateAsync is used here, unlike the executor
                        // variant in applyLiveEffect.
                        FutureUtils.attach(StatusManager.getInstance().saveImageStateAsync(info, bitmapInput), new DefaultFutureCallback<ImageStateInfo>() {
                            @Override
                            public void onSuccess(ImageStateInfo curState) {
                                result.set(null);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                super.onFailure(t);
                                result.setException(t);
                            }

                            // Cleanup releases the buffer, while the null-info path above recycles
                            // it.
                            @Override
                            public void cleanup() {
                                if (bitmapInput != null) {
                                    bitmapInput.release();
                                }
                            }
                        });

                        return result;
                    }

                    // Keeps the stored size, orientation, engine images, index, tag and label, and
                    // replaces the faces and edit data with the current global session data.
                    // Returns null when no info exists for the image.
                    private ImageStateInfo buildGlobalInfo() {
                        long imageId = StatusManager.getInstance().getImageId();
                        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageId);
                        if (info == null) {
                            return null;
                        }

                        List<MakeupFaceData> faces = FaceDataUnit.getEngineFaces(FaceDataUnit.SessionType.GLOBAL);
                        List<MakeupFaceData> uiFaces = FaceDataUnit.getUiFaces(FaceDataUnit.SessionType.GLOBAL);
                        int currentIndex = FaceDataUnit.getCurrentIndex();
                        // The face pair is applied only when the current index is valid in both
                        // lists. For example, index 1 with two engine faces and two UI faces
                        // applies both; index -1, or a list of size 1, skips this.
                        if (currentIndex >= 0 && faces.size() > currentIndex && uiFaces.size() > currentIndex) {
                            FaceDataUnit.applyFacePair(faces.get(currentIndex));
                            FaceDataUnit.applyFacePair(uiFaces.get(currentIndex));
                        }

                        // The stylist's edit holder is given the data edit center that
                        // applyLookWithHistory set earlier.
                        EditHolder editHolder = Stylist.getInstance().getEditHolder();
                        editHolder.setMakeupState(StatusManager.getInstance().getDataEditCenter());


                        return ImageStateInfo.newBuilder()
                                .setImageId(imageId)
                                .setImageWidth(info.imageWidth)
                                .setImageHeight(info.imageHeight)

                                .setOrientation(info.orientation)
                                .setImages(faces)
                                .setSecondaryImages(uiFaces)
                                .setVenusImage(info.getVenusImage())
                                .setVenusSecondary(info.getVenusSecondary())
                                .setSelectedIndex(info.selectedIndex)
                                .setTag(info.getTag())
                                .setEditData(editHolder)
                                .setLabel(info.getLabel())
                                .setType(ImageStateInfo.Type.CAMERA)
                                .build();
                    }
                }));

            }

            @Override
            public void onFailure(Throwable t) {
                Log.wtf("CameraRedirectPageUnit", "applyLiveEffect::applyLook", t);
                result.setException(t);
            }

            // Wraps the three stylist refresh calls in a future task with a null result, so the
            // chain can attach a callback to it.
            private ListenableFuture<Void> runStylistTask() {
                final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Runnable() {
                    @Override
                    public void run() {
                        Stylist.getInstance().refreshLayers();
                        Stylist.getInstance().refreshFaces();
                        Stylist.getInstance().flush();
                    }
                }, null);
                // AsyncTask.execute(Runnable) uses the serial executor, so this task waits behind
                // any other AsyncTask work in the process.
                AsyncTask.execute(task);
                return task;
            }
        }));

        return result;
    }

    /**
     * Clear state
     */
    private static void clearCurrentState() {
        // Removes the stored state for the current image id. Every public entry point calls this
        // before saveStateSnapshot rebuilds it.
        KernelAccess.statusManager.removeImageState(KernelAccess.statusManager.getImageId());
    }

    /**
     * Save state snapshot
     */
    private static void saveStateSnapshot() {
        // Writes a fresh state from the current full-size view buffer. If ViewEngine has no buffer
        // for the image, no state is written.
        long imageId = KernelAccess.statusManager.getImageId();
        BitmapInput bitmapInput = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        if (bitmapInput != null) {
            List<MakeupFaceData> faces = new ArrayList<>();
            // The value -2 marks a snapshot without session face data. showPageIfNeeded treats it
            // as ready for re-applying the look.
            int selectedIndex = -2;
            Globals globals = Globals.getInstance();
            // Faces and index are copied only when the global session belongs to this image. For
            // example, with sessionImageId 7 and imageId 7 the session faces and index are copied;
            // with imageId 8 the faces stay empty and the index stays -2.
            if (globals.sessionImageId == imageId) {
                faces.addAll(globals.sessionFaces);
                selectedIndex = globals.sessionFaceIndex;
            }

            // The buffer is written to a state file under the global session path, and the
            // returned tag identifies that file in the new state.
            String tag = ImageStateFileHelper.createStateFile(bitmapInput, StatusManager.getGlobalSessionPath());
            ImageStateInfo clearState = ImageStateInfo.newBuilder()
                    .setImageId(imageId)
                    .setImageWidth(bitmapInput.getWidth())
                    .setImageHeight(bitmapInput.getHeight())
                    .setOrientation(UIImageOrientation.ImageRotate0)
                    .setImages(faces)
                    .setSecondaryImages(faces)
                    .setVenusImage((VenusImage) null)
                    .setVenusSecondary((VenusImage) null)
                    .setSelectedIndex(selectedIndex)
                    .setTag(tag)
                    .setEditData(new EditHolder())
                    .setLabel("")
                    .build();
            // The same face list serves as both the primary and the secondary images, and the edit
            // holder starts empty.
            StatusManager.getInstance().setImageState(clearState, bitmapInput);
            // Recycled only after setImageState has taken the buffer.
            bitmapInput.recycle();
        }
    }

    /**
     * True only when StatusManager is ready and ViewEngine has no info for the current image. When
     * StatusManager is not ready, this returns false.
     */
    private static boolean isEngineStateMissing() {
        return StatusManager.getInstance().isReady() && ViewEngine.getInstance().getInfo(StatusManager.getInstance().getImageId()) == null;
    }


    /**
     * The launcher to handle deep link starting
     */
    private static class DeepLinkLauncher {
        /**
         * Held weakly so the pending download callbacks do not keep the activity alive.
         */
        private final WeakReference<Activity> activityRef;
        private final Runnable launchRunnable;
        private final Intent intent;
        private AlertDialog alertDialog;
        /**
         * The current busy session. showProgress replaces it on each call, and close is called
         * only on the latest one.
         */
        private BusySession progressDialog;

        // sku
        private boolean hasSku;
        /**
         * Set by the SKU download subscriber. Either this or templateLoaded is enough for
         * launchWhenReady to post the launch.
         */
        private boolean skuLoaded;
        private SkuTemplateUtils.SkuTryItUrl skuTryItUrl;

        // template
        private boolean hasTemplate;
        /**
         * Set by the template loaders once onTemplateReady runs, whether or not the guid passed
         * the validity check.
         */
        private boolean templateLoaded;
        private boolean perfectStyle;
        private MakeupMode makeupMode;
        private BeautyMode beautyMode;
        private String templateId;
        private DownloadUseUtils.UseTemplate useTemplate;
        private TemplateLoader loader;

        /**
         * Set only by the SKU download error path. It makes launchWhenReady show the network error
         * instead of launching.
         */
        private boolean loadFailed;

        /**
         * Nothing starts here. start must be called to read the intent extras and begin the
         * downloads.
         */
        DeepLinkLauncher(Activity activity, Intent i) {
            activityRef = new WeakReference<>(activity);
            intent = i;
            // Starts EditViewActivity with a copy of the deep-link intent's extras. It adds the
            // SKU try-it URL when a SKU was requested, and the downloaded template only when a
            // template id and a defined makeup mode are both set.
            launchRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent startEditViewActivity = new Intent(activityRef.get(), EditViewActivity.class);
                    startEditViewActivity.putExtras(DeepLinkLauncher.this.intent);
                    // A SKU launch also resets the global makeup mode to UNDEFINED before the
                    // activity starts.
                    if (hasSku && skuTryItUrl != null) {
                        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
                        startEditViewActivity.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", skuTryItUrl);
                    }
                    if (hasTemplate || perfectStyle) {
                        if (templateId != null && makeupMode != MakeupMode.UNDEFINED) {
                            DownloadUseUtils.setTemplateDownloaded(false);
                            startEditViewActivity.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
                        }
                    }
                    // The activity is read from the weak reference again at launch time, which can
                    // be later than when the launcher was created.
                    activityRef.get().startActivity(startEditViewActivity);
                }
            };
        }

        /**
         * The progress session opens first. When the intent asks for neither a SKU, a template nor
         * perfect style, it closes again and the edit view launch is posted at once.
         */
        private void start() {
            showProgress();
            handleSkuIntent(intent);
            handleLookIntent(intent);
            // With a SKU, a template or perfect style pending, the launch is left to the download
            // callbacks through launchWhenReady.
            if (!hasSkuOrTemplate() && !perfectStyle) {
                progressDialog.close();
                launchWhenReady(launchRunnable);
            }
        }

        /**
         * A SKU counts only when both SkuType and SkuGuid are non-empty. For example, a SKU guid
         * with an empty type gives hasSku false, and no download starts.
         */
        private void handleSkuIntent(Intent originalIntent) {
            if (originalIntent == null || originalIntent.getExtras() == null) {
                return;
            }
            Bundle extras = originalIntent.getExtras();
            String skuType = extras.getString("SkuType", "");
            String skuGuid = extras.getString("SkuGuid", "");
            String skuItemGuid = extras.getString("SkuItemGuid", "");
            String skuSubItemGuid = extras.getString("SkuSubitemGuid", "");

            hasSku = !skuType.isEmpty() && !skuGuid.isEmpty();

            if (hasSku) {
                // The try-it URL and the share path are built from the type and the item and
                // subitem guids. The SKU guid is used for the download.
                String skuTryItUrlStr = SkuTemplateUtils.buildUrl(skuType, skuItemGuid, skuSubItemGuid);
                String sharePage = SkuTemplateUtils.buildSharePath(skuType, skuItemGuid, skuSubItemGuid);
                skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(skuType, skuGuid, skuTryItUrlStr,sharePage);
                skuLoaded = false;


                // Takes the first download result or fails the Single. A result that is not
                // present is rethrown as its error, so both cases reach the error consumer.
                Disposable disposable = SkuManager2.getInstance().download(java.util.Collections.singletonList(skuTryItUrl.skuGuid))
                        .firstOrError()
                        .map(new Function<SkuResult<String>, SkuMetadata>() {
                            @Override
                            public SkuMetadata apply(SkuResult<String> skuResult) throws Exception {
                                if (!skuResult.isPresent()) {
                                    throw Exceptions.propagate(skuResult.getError());
                                }

                                return SkuManager2.getInstance().getSkuMetadata(skuResult.get(), SkuUnit2.isWhiteListed(skuResult.get()));
                            }
                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SkuMetadata>() {
                            @Override
                            public void accept(SkuMetadata s) throws Exception {
                                // Marks the SKU as loaded and lets launchWhenReady decide whether
                                // to post the launch.
                                DeepLinkLauncher.this.skuLoaded = true;
                                DeepLinkLauncher.this.launchWhenReady(launchRunnable);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // loadFailed is set before launchWhenReady, so that call shows the
                                // network error. The SKU-specific error dialog is shown right
                                // after it.
                                DeepLinkLauncher.this.loadFailed = true;
                                DeepLinkLauncher.this.launchWhenReady(launchRunnable);
                                DeepLinkLauncher.this.showErrorDialog(SkuDownloader.getErrorMessageRes(throwable));
                            }
                        });
                // The subscription is registered with a BaseFragmentActivity so its disposal is
                // tied to that activity. With any other activity type, it is not registered
                // anywhere.
                Activity activity = activityRef.get();
                if (activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).addDisposable(disposable);
                }
            }
        }

        /**
         * Picks a loader from the Type extra: LooksLoader for the LOOKS makeup mode, PatternLoader
         * otherwise. It uses the guids at once when all are already available or perfect style is
         * set, and downloads them otherwise.
         */
        private void handleLookIntent(Intent originalIntent) {
            if (originalIntent == null || originalIntent.getExtras() == null) {
                return;
            }
            Bundle extras = originalIntent.getExtras();
            String type = extras.getString("Type", "");
            final BeautyMode bMode = BeautyMode.valueOfDeepLinkType(type);
            final MakeupMode mMode = MakeupModeResolver.toMakeupMode(type);
            String templateGuid = extractTemplateGuid(originalIntent, bMode);
            // Splits on runs of commas and whitespace. For example, "g1, g2" gives [g1, g2], ""
            // gives one empty element, and "," gives an empty array.
            String[] guids = templateGuid.split("[,\\s]+");
            String downloadURL = extras.getString("downloadurl", "");
            String version = extras.getString("version", "");
            String patternGUID = extras.getString("PatternGuid", "");
            String paletteGUID = extras.getString("PaletteGuid", "");
            // Perfect style comes from the extra that launchFeature sets on its pattern or palette
            // branch.
            perfectStyle = extras.getBoolean("ENTER_PERFECT_STYLE");

            loader = (mMode == MakeupMode.LOOKS)
                    ? new LooksLoader(guids, downloadURL, version)
                    : new PatternLoader(patternGUID, paletteGUID, mMode, bMode, downloadURL, version);
            // An empty guid string means no template. The length check rules out inputs such as
            // "," that split to nothing.
            boolean ymkLook = !TextUtils.isEmpty(templateGuid) && (guids.length > 0);
            hasTemplate = ymkLook;

            // allValid is true only when every split guid is already available locally through the
            // loader's check.
            boolean allValid = true;
            for (String guid : guids) {
                allValid &= loader.isTemplateValid(guid);
            }

            // Perfect style skips the download and hands the first guid straight to
            // onTemplateReady, even when it is not available.
            if (ymkLook || perfectStyle) {
                if (allValid || perfectStyle) {
                    loader.onTemplateReady(guids[0]);
                } else {
                    if (progressDialog == null) {
                        showProgress();
                    }
                    // On success, onTemplateReady leads to launchWhenReady. On failure, only the
                    // loader's error dialog appears and templateLoaded stays false. Both
                    // subscriber consumers are empty, so errors end here.
                    loader.load(mMode == MakeupMode.LOOKS)
                            .doFinally(new Action() {
                                @Override
                                public void run() throws Exception {
                                    progressDialog.close();
                                }
                            })
                            .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
                }
            }
        }

        /**
         * A non-look type builds the combined pattern and palette guid for the beauty mode. A look
         * type reads the guid from the intent.
         */
        private static String extractTemplateGuid(Intent originalIntent, BeautyMode bMode) {
            Bundle extras = originalIntent.getExtras();
            if (extras == null) {
                return "";
            }
            String type = extras.getString("Type", "");
            // "Look" is matched ignoring case, so "look" and "LOOK" also take the guid branch.
            boolean isLook = type.equalsIgnoreCase("Look");
            if (!isLook) {
                String patternGuid = extras.getString("PatternGuid", "");
                String paletteGuid = extras.getString("PaletteGuid", "");
                return DownloadUseUtils.UseTemplate.buildTemplateGuid(bMode, patternGuid, paletteGuid);
            } else {
                String URL_TOKEN_LOOK_GUID_KEY_SHARE = "guid";
                String URL_TOKEN_LOOK_GUID_KEY_TRY = "Guid";
                String guid = extras.getString(URL_TOKEN_LOOK_GUID_KEY_SHARE, "");
                String guid2 = extras.getString(URL_TOKEN_LOOK_GUID_KEY_TRY, "");
                // The share-style "guid" key wins over the try-style "Guid" key when both are
                // present.
                return !TextUtils.isEmpty(guid) ? guid : guid2;
            }
        }

        /**
         * Decides what happens after each download callback. A failure shows the network error, a
         * finished SKU or template posts the launch, and a pending one reopens the progress
         * session. It does nothing for a null launcher or an activity that fails its hangup
         * filter.
         */
        private void launchWhenReady(Runnable launcher) {
            if (launcher == null || !HangupFilters.forActivity(activityRef.get()).pass()) {
                return;
            }
            // Readiness is skuLoaded or templateLoaded. When both a SKU and a template are
            // requested, the first download to finish triggers the post.
            if (hasSkuOrTemplate()) {
                if (isLoadFailed()) {
                    if (progressDialog != null) {
                        progressDialog.close();
                    }
                    showNetworkError();
                } else if (isSkuOrTemplateLoaded()) {
                    if (progressDialog != null) {
                        progressDialog.close();
                    }
                    // Globals.post defers the start instead of running it inside the current
                    // callback.
                    Globals.post(launcher);
                } else {
                    // Opens a new default session and replaces the stored one.
                    showProgress();
                }
            } else {
                // No sku and no template, so it can just launch edit view activity.
                Globals.post(launcher);
            }
        }

        private boolean hasSkuOrTemplate() {
            return hasSku || hasTemplate;
        }

        private boolean isLoadFailed() { return loadFailed; }

        private boolean isSkuOrTemplateLoaded() {
            return skuLoaded || templateLoaded;
        }

        /**
         * Dismisses any earlier error dialog before showing a new one, so at most one stays open.
         * OK forwards to the shared static dismiss listener.
         */
        private void showErrorDialog(int resId) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog.StyledBuilder(activityRef.get())
                    .useNoTitleStyle()
                    .setTitleRes(resId)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissListener.onDismiss(dialog);
                        }
                    })
                    .show();
        }

        /**
         * Unlike showErrorDialog, it keeps no reference to the dialog, so repeated calls can stack
         * network-error dialogs.
         */
        private void showNetworkError() {
            new AlertDialog.StyledBuilder(activityRef.get())
                    .useNoTitleStyle()
                    .setTitleRes(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissListener.onDismiss(dialog);
                        }
                    })
                    .show();
        }

        /**
         * Requires the activity to implement ActivityLifecycleHost, and the activity to still be
         * reachable through the weak reference.
         */
        private BusySession showProgress() {
            progressDialog = ((ActivityLifecycleHost) activityRef.get()).openDefaultSession();
            return progressDialog;
        }

        /**
         * Shared download logic for the two template kinds. Subclasses decide what counts as a
         * valid guid and how a ready guid fills the launcher's template fields.
         */
        private abstract class TemplateLoader {
            private final DownloadMakeupHelper.TemplateDownloader downloader;

            /**
             * The download parameters are fixed at construction, so load always fetches the guids
             * given here.
             */
            TemplateLoader(String[] templateGUIDs, String downloadURL, String version) {
                DownloadMakeupHelper.DownloadParamsBuilder b;
                // With a download URL, only the first guid is paired with it. Without one, every
                // guid is requested.
                if (!Strings.isNullOrEmpty(downloadURL)) {
                    b = DownloadMakeupHelper.DownloadParamsBuilder.forUrlAndGuid(downloadURL, templateGUIDs[0]);
                } else {
                    b = DownloadMakeupHelper.DownloadParamsBuilder.forGuids(Lists.newArrayList(templateGUIDs));
                }
                int minVersion = TemplateUtils.DEFAULT_VERSION;
                // The minimum version is parsed from the version extra, with
                // TemplateUtils.DEFAULT_VERSION passed as the default.
                downloader = b.setMinVersion(Parsers.parseInt(version, minVersion)).build();
            }

            abstract void onTemplateReady(String guid);

            abstract boolean isTemplateValid(String guid);

            /**
             * Results are observed on the main thread, so onTemplateReady, the dialogs and the
             * makeup mode change all run there.
             */
            Single<String> load(boolean patternOfLook) {
                return downloader.downloadTemplate(patternOfLook)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A template that needs a newer app gets the update-app message.
                                // Any other failure gets the network error.
                                if (throwable instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
                                    showErrorDialog(R.string.Message_Dialog_update_app_to_try);
                                } else {
                                    showNetworkError();
                                }
                            }
                        })
                        .doOnSuccess(new Consumer<String>() {
                            @Override
                            public void accept(String guid) throws Exception {
                                onTemplateReady(guid);

                                // Runs after onTemplateReady, so the global makeup mode is set to
                                // LOOKS for pattern downloads too.
                                StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
                            }
                        });
            }
        }

        /**
         * Fills the launcher's template fields for a look. Validity means the look is available in
         * PanelDataCenter.
         */
        private final class LooksLoader extends TemplateLoader {
            LooksLoader(String[] templateGuids, String downloadURL, String version) {
                super(templateGuids, downloadURL, version);
            }

            @Override
            void onTemplateReady(String guid) {
                // An invalid guid leaves the template fields unset, but still marks the template
                // loaded. The launch then proceeds without the downloaded template extra.
                if (isTemplateValid(guid)) {
                    makeupMode = MakeupMode.LOOKS;
                    beautyMode = BeautyMode.UNDEFINED;
                    templateId = guid;
                    useTemplate = new DownloadUseUtils.UseTemplate(guid, makeupMode, beautyMode);
                }
                templateLoaded = true;
                DeepLinkLauncher.this.launchWhenReady(launchRunnable);
            }

            @Override
            boolean isTemplateValid(String guid) {
                return PanelDataCenter.isLookAvailable(guid);
            }
        }

        /**
         * Fills the launcher's template fields for a pattern or palette, with the makeup and
         * beauty modes taken from the deep-link type.
         */
        private final class PatternLoader extends TemplateLoader {
            private final String patternGuid;
            private final String paletteGuid;
            private final MakeupMode patternMakeupMode;
            private final BeautyMode patternBeautyMode;

            PatternLoader(String pGuid, String paGuid, MakeupMode mMode, BeautyMode bMode, String downloadURL, String version) {
                // The superclass receives one combined guid built from the beauty mode, the
                // pattern guid and the palette guid.
                super(new String[] { DownloadUseUtils.UseTemplate.buildTemplateGuid(bMode, pGuid, paGuid) }, downloadURL, version);
                patternGuid = pGuid;
                paletteGuid = paGuid;
                patternMakeupMode = mMode;
                patternBeautyMode = bMode;
            }

            @Override
            void onTemplateReady(String guid) {
                // Perfect style accepts the guid even when it is not available, so the template
                // extra is still passed to the edit view.
                if (isTemplateValid(guid) || perfectStyle) {
                    DeepLinkLauncher.this.makeupMode = patternMakeupMode;
                    DeepLinkLauncher.this.beautyMode = patternBeautyMode;
                    DeepLinkLauncher.this.templateId = guid;
                    DeepLinkLauncher.this.useTemplate = new DownloadUseUtils.UseTemplate(patternGuid, paletteGuid, patternMakeupMode, patternBeautyMode);
                }
                DeepLinkLauncher.this.templateLoaded = true;
                DeepLinkLauncher.this.launchWhenReady(launchRunnable);
            }

            /**
             * usesPalette on the beauty mode decides whether availability is checked against
             * palettes or against patterns.
             */
            @Override
            boolean isTemplateValid(String guid) {
                return DownloadUseUtils.UseTemplate.usesPalette(patternBeautyMode)
                        ? PanelDataCenter.isPaletteAvailable(guid)
                        : PanelDataCenter.isPatternAvailable(guid);
            }
        }

    }


}
