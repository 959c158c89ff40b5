/*
 * Base editor panel that keeps a working MakeupState copy of the current image's edit data, sets
 * up the editor's buttons, and turns finished style applies into saved global history steps.
 * Construction copies the session's edit data and registers it with the status manager.
 * onActivityCreated then adds listeners, buttons and main-thread Rx subscriptions, onDestroyView
 * removes the listeners and onDestroy disposes the subscriptions. onResume can prepare a makeup
 * template behind a purchase check while a busy indicator shows, and each image-state event
 * replaces the working copy and refreshes the compare button. A deprecated legacy subclass tracks
 * one beautifier task at a time through task-manager callbacks.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.torletro.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.Pair2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.common.utility.HangupFilters.HangupFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.FaceChangeController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.FineTunePageController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ImageStateObservable;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ImageSettings;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.PurchaseCheckTask;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.ToolbarFragment;

import w.BarrierView;
import w.TintableImageView;

/** Base panel that keeps the editing session in sync with the image state. */
public abstract class EditingSessionPanel extends EditViewActivity.EditHost implements DisposableRegistry, ImageStateObservable.ImageStateListener, SkuUnit2.ColorCountChangeListener, PanelController {

    private static final String TAG = "EditingSessionPanel";
    /**
     * Default callback behind applyStyle. On success it runs applyTaskResult, which disables input
     * and saves a global history step. Failures are only logged. cleanup puts the Stylist back
     * into this panel's own beauty mode.
     */
    protected final FutureCallback<BeautifierTaskInfo> applyStyleCallback = new DefaultFutureCallback<BeautifierTaskInfo>() {

        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            applyTaskResult(result);
        }

        @Override
        public void onFailure(Throwable e) {
            Log.e(TAG, "DEFAULT_APPLY_STYLE_HANDLER", e);
        }

        @Override
        public void cleanup() {
            resetStylist();
        }
    };
    /**
     * Holds every subscription passed to addDisposable; onDestroy disposes them together. By
     * RxJava's CompositeDisposable contract, anything added after that is disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set once onResume has prepared a template, so later resumes skip template creation and only
     * call handleContentUpdate; resetTemplateDownloaded clears it, as onSessionRefresh does.
     */
    private boolean templateDownloaded;
    private TintableImageView compareButton;
    /**
     * Separate copy of the edit data taken at construction; applyPendingTask sets it to null.
     */
    private MakeupState pendingSessionData;
    /**
     * Working copy of the edit data, registered as the status manager's data edit center.
     * initSessionData replaces the object on every image-state change, so a reference kept from
     * getEditSession goes stale after the next event.
     */
    private MakeupState sessionData;

    /**
     * Created lazily by showPanel and released in onDestroy; it stays null until the first
     * showPanel, which is why every user null-checks it.
     */
    ProductItemInfoUnit sessionHelper;

    /**
     * Package-level entry point to the deprecated full Stylist and status reset; applyPendingTask
     * calls it once the default apply succeeds.
     */
    static void resetEditingState() {
        resetSessionState();
    }

    /**
     * Reads the current image's session from the status manager, so a current image must exist
     * when the panel is constructed. The two copies are independent MakeupState objects built from
     * the same edit data.
     */
    public EditingSessionPanel() {
        SessionState session = getSession();
        MakeupState editData = session.getEditData();
        pendingSessionData = new MakeupState(editData);
        initSessionData(session);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    /**
     * Releases the product info helper, then disposes all Rx subscriptions, and only then lets the
     * fragment finish destroying.
     */
    @Override
    public void onDestroy() {
        if (sessionHelper != null) {
            sessionHelper.release();
        }
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Casts the found view to whatever type the caller assigns it to, so a wrong type surfaces as
     * a ClassCastException at the call site. With no fragment view, the Preconditions2 check fails
     * before any lookup.
     */
    @SuppressWarnings("unchecked")
    public final <V extends View> V findView(int id) {
        return (V) Preconditions2.checkNotNull(getView()).findViewById(id);
    }

    /**
     * Default sub type; createTemplate passes it when the template has to be built from the
     * session.
     */
    public ItemSubType getItemSubType() {
        return ItemSubType.NONE;
    }

    /** The listener the panel's SKU panel reports its events to; panels override it. */
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    /**
     * Returns the live working copy itself, the same object the status manager holds, not a
     * snapshot.
     */
    public final MakeupState getEditSession() {
        return this.sessionData;
    }

    /**
     * Each call builds a fresh copy and re-registers it, replacing whatever saveLookData or an
     * earlier call set.
     */
    private void initSessionData(SessionState session) {
        sessionData = new MakeupState(session.getEditData());
        KernelAccess.statusManager.setDataEditCenter(sessionData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: the button setup helpers call findView, so they need the created
        // view. The image-state and legacy listeners come after them, so events only arrive once
        // the buttons they refresh exist.
        super.onActivityCreated(savedInstanceState);
        KernelAccess.statusManager.setLegacyEnabled(true);
        getPanelHost().addPanelListener(this);
        setupCompareAndManualButtons();
        setupHelpButton();
        setupNewColorPicker();
        setupColorPickerButton();
        setupQuickLaunch();
        getImageStateObservable().addListener(this);
        registerLegacyListener();

        // The Stylist starts in UNDEFINED mode; resetStylist switches it to this panel's mode
        // after an apply ends.
        Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        YMKApplyBaseEvent.endTryout();

        // Fire-and-forget fetch of tutorial post ids; this subscription is not kept in
        // disposables.
        TutorialHelper.fetchPostIds().subscribe(RxConsumers.ignore());

        // Each of the three streams is observed on the main thread because its handlers touch
        // views. Their errors are only logged, and onDestroy disposes the subscriptions.
        addDisposable(getEditActivity().getFaceChangeSource()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFaceSourceChanged, LogErrorConsumer.INSTANCE));

        addDisposable(DownloadMakeupHelper.getResultStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNetworkTaskFinished, LogErrorConsumer.INSTANCE));

        addDisposable(getEditActivity().getFineTuneSource()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFineTuneSourceChanged, LogErrorConsumer.INSTANCE));
    }

    /**
     * Only the switch-face button re-snapshots the image state. That synthetic FACE_CHANGED event
     * goes straight to onImageStateChanged, so the working copy follows the newly selected face.
     */
    private void onFaceSourceChanged(FaceChangeController.Source source) throws Exception {
        if (source == FaceChangeController.Source.SWITCH_FACE_BUTTON) {
            saveImageState(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }
    }

    /**
     * The finished download's file paths are not used; every result from the stream simply
     * triggers the content-updated hook.
     */
    private void onNetworkTaskFinished(Pair2.FilePair paths) throws Exception {
        handleContentUpdate();
    }

    /**
     * Only the CLOSE source reaches the onFineTuneClose hook; other fine-tune sources are ignored.
     */
    private void onFineTuneSourceChanged(FineTunePageController.Source source) throws Exception {
        if (source == FineTunePageController.Source.CLOSE) {
            onFineTuneClose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The busy indicator opened here is closed in doFinally, so it ends on success, error or
        // disposal alike.
        BusySession busy = openBusySession();

        // Chain: check whether the beauty mode has a general setting, prepare a template only if
        // it does, then drop the Boolean. The hang-up filter suppresses the result once the
        // fragment is gone, and success calls cleanUpAfterResume.
        addDisposable(
            Single.fromCallable(this::hasGeneralSetting)
            .flatMap(
                new Function<Boolean, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(Boolean requiresModel) throws Exception {
                        return loadTemplateIfNeeded(requiresModel);
                    }

                    private Single<Boolean> loadTemplateIfNeeded(Boolean requiresModel) {
                        // Example: with requiresModel false the chain emits true at once, with no
                        // purchase check and no template. With true it waits for the purchase
                        // check completable, then the prepare step, and emits true.
                        return !requiresModel ?
                                Single.just(true) :
                                PurchaseCheckTask.INSTANCE.getCheckCompletable()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .andThen(buildPrepareCompletable())
                                    .toSingleDefault(true);
                    }

                    // This is evaluated as the andThen argument while the chain is being
                    // assembled. createTemplate or handleContentUpdate therefore runs right away,
                    // and only the subscription to prepareTemplate's completable waits for the
                    // purchase check.
                    private Completable buildPrepareCompletable() {
                        if (templateDownloaded) {
                            handleContentUpdate();
                            return Completable.complete();
                        } else {
                            // selectedTemplate is assigned here before prepareTemplate uses it,
                            // and applySkuPanel reads it later.
                            selectedTemplate = createTemplate();
                            return prepareTemplate(selectedTemplate)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete(this::markDownloaded);
                        }
                    }

                    // Sets the local flag and the shared download-use and template-prepared flags
                    // together once preparation completes on the main thread.
                    private void markDownloaded() throws Exception {
                        templateDownloaded = true;
                        DownloadUseUtils.setTemplateDownloaded(true);
                        DownloadUseUtils.recordDownloadUse(getActivity());
                        SkuTemplateUtils.setTemplatePrepared(true);
                    }
                }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .ignoreElement()
            .compose(RxHangUpCompletable.of(HangupFilters.forFragment(this)))
            .doFinally(busy::close)
            .subscribe(() -> cleanUpAfterResume(), e -> logResumeError(e)));
    }

    /**
     * Reads the abstract beauty mode, so it relies on the subclass's getBeautyMode.
     */
    private Boolean hasGeneralSetting() throws Exception {
        return getBeautyMode().hasGeneralSetting();
    }

    /**
     * Starts the SKU panel mode after the resume chain succeeds, and leaves the timing and page-id
     * resets until the main thread is idle.
     */
    private void cleanUpAfterResume() throws Exception {
        getSkuPanelMode().onStart();
        Globals.runWhenIdle(() -> reportPageEvents());
    }

    private static void reportPageEvents() {
        YMKFeatureRoomOperationEvent.markStartTime();
        YMKSavingPageEvent.resetPageId();
    }

    private static void logResumeError(Throwable e) throws Exception {
        Log.e(TAG, "onResume()", e);
    }

    @Override
    public void onPause() {
        // Stops the SKU panel mode before the fragment pauses; this pairs with the onStart calls
        // in the resume chain and in applyPendingTask.
        getSkuPanelMode().onStop();
        super.onPause();
    }

    /**
     * Prepares selectedTemplate for this beauty mode, then has the given SKU unit apply the same
     * template. selectedTemplate is only assigned by onResume's template path or
     * LegacySessionPanel.createTemplate, so until one of them runs it is null.
     */
    protected final Single<Boolean> applySkuPanel(final SkuUnit2 skuPanel) {
        return SkuTemplateUtils.prepare(getActivity(), selectedTemplate, getBeautyMode())
              .toSingleDefault(true)
              .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) b -> applySkuPanelResult(skuPanel, b));
    }

    /**
     * The Boolean from the preparation step is ignored; only the SKU unit's own async apply result
     * is emitted.
     */
    private SingleSource applySkuPanelResult(SkuUnit2 skuPanel, Boolean b) throws Exception {
        return skuPanel.applyTemplateAsync(selectedTemplate);
    }

    private MakeupTemplate selectedTemplate;

    /**
     * Prefers a template carried by the activity. Only when that is null does it build one from
     * the session, this panel's beauty mode and its item sub type.
     */
    private MakeupTemplate createTemplate() {
        final MakeupTemplate template = MakeupTemplate.fromActivity(getActivity());
        return (null != template) ? template : MakeupTemplate.fromSession(getSession(), getBeautyMode(), getItemSubType());
    }

    /**
     * Hook for subclasses. The default completes at once, so markDownloaded runs immediately on
     * the first resume.
     */
    protected Completable prepareTemplate(MakeupTemplate skuPrepareTemplate) {
        return Completable.complete();
    }

    /**
     * The next onResume then creates and prepares a fresh template instead of only calling
     * handleContentUpdate.
     */
    public final void resetTemplateDownloaded() {
        templateDownloaded = false;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyPendingTask() {
        // Puts the Stylist into a global session on the live working copy before the default apply
        // is started.
        prepareSession(getEditSession(), FaceDataUnit.SessionType.GLOBAL);
        pendingSessionData = null;

        // Stays open until the callback's cleanup, whether the apply succeeds or fails.
        final BusySession busy = openBusySession();
        final FutureCallback<BeautifierTaskInfo> callback = new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {
                // Restarts the SKU panel mode, runs the full deprecated reset, and then calls the
                // onSessionReady hook, in that order.
                onResult();
            }

            private void onResult() {
                getSkuPanelMode().onStart();
                resetEditingState();
                onSessionReady();
            }

            @Override
            public void cleanup() {
                busy.close();
            }
        }.toFutureCallback();

        // The base getImageState returns null, so without an override the else branch below is
        // always taken.
        final ImageStateInfo imageInfo = getImageState();

        if (imageInfo != null) {
            // Applies a default task to the image state and delivers the callback on the main
            // thread.
            return FutureUtils.attachOn(KernelAccess.applyTask(imageInfo,
                    BeautifierTaskInfo.newBuilder().setDefaults().build()), callback, CallingThread.MAIN);
        }
        else {
            // With no image state the callback runs synchronously and the returned future is
            // already complete with null.
            callback.onSuccess(null);
            return Futures.immediateFuture(null);
        }
    }

    /**
     * Called after applyPendingTask's apply succeeds, following the Stylist reset.
     */
    protected void onSessionReady() {
        // Hook for subclasses.
    }

    @Override
    public void onSessionRefresh() {
        // After the base refresh it resets the toolbar, zooms out fully, reloads the viewer and
        // clears the downloaded flag, so the next resume prepares a new template.
        super.onSessionRefresh();
        getEditActivity().resetToolbar();
        getPanelHost().setZoomLevel(0);
        resetViewer();
        resetTemplateDownloaded();
    }

    /**
     * Hook for applyPendingTask. Returning null skips the kernel apply.
     */
    protected ImageStateInfo getImageState() {
        return null;
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it resets zoom and forces a reload of
     * the curView buffer, so the viewer redraws from the buffer instead of reusing what it already
     * shows.
     */
    private void resetViewer() {
        if (getActivity() == null) {
            return;
        }
        PanZoomViewer viewer = (PanZoomViewer) getActivity()
                .findViewById(R.id.panZoomViewer);
        viewer.resetZoom();
        ImageLoader.Options loaderOption = new ImageLoader.Options();
        loaderOption.forceReload = true;
        viewer.loadBuffer(ImageLoader.BufferName.curView, loaderOption);
    }

    @Override
    public void onDestroyView() {
        // Undoes the listener registrations made in onActivityCreated. The Rx subscriptions stay
        // alive until onDestroy.
        getImageStateObservable().removeListener(this);
        unregisterLegacyListener();
        super.onDestroyView();
    }

    private void setupCompareAndManualButtons() {
        // Same five-slot image settings as the deprecated resetStatus applies through the status
        // manager.
        final ImageSettings imageSettings = new ImageSettings.Builder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();
        getEditActivity().applyImageSettings(imageSettings);

        compareButton = findView(R.id.editingCompareButton);
        // The compare button uses the activity's shared touch listener, so pressing and releasing
        // is handled by the editor, not here.
        compareButton.setOnTouchListener(getEditActivity().compareTouchListener);
        refreshCompareButton();

        // The manual button's click is throttled by the activity, so quick repeated taps do not
        // create several close listeners.
        findView(R.id.editingManualButton).setOnClickListener(getEditActivity().getThrottle().throttleClick(this::onManualButtonClicked));

        getEditActivity().refreshToolbar();
    }

    /**
     * Building the close listener already hides the panel and unregisters the legacy listener; the
     * activity calls close later to undo both.
     */
    private void onManualButtonClicked(View v) {
        getEditActivity().setCloseListener(createCloseListener());
    }

    private void refreshCompareButton() {
        if (compareButton != null) {
            compareButton.setVisibility(View.VISIBLE);
            // Always visible once set up; whether it is enabled follows isDefault of the status
            // manager's current edit data.
            compareButton.setEnabled(KernelAccess.getEditData().isDefault());
        }
    }

    /**
     * Ignored until setupCompareAndManualButtons has found the button.
     */
    public void setCompareTint(int color) {
        if (null != compareButton) {
            compareButton.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    public void setCompareTintList(ColorStateList colors) {
        if (null != compareButton) {
            compareButton.setImageTintList(colors);
        }
    }

    /**
     * The help button is shown only when a tutorial post id exists for getTutorialText; otherwise
     * it keeps its layout state.
     */
    protected void setupHelpButton() {
        View button = findView(R.id.helpToBc);
        if (button != null && TutorialHelper.hasPostId(getTutorialText())) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(getEditActivity().getThrottle().throttleClick(this::onHelpClicked));
        }
    }

    private void onHelpClicked(View v) {
        // Sets the activity's static helpOpened flag and logs a HELP event before opening the
        // tutorial post URI.
        EditViewActivity.helpOpened = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
        final Uri uri = TutorialHelper.buildPostUri(getTutorialText());
        Intents.openUri(getActivity(), uri, null, null);
    }
    // end of help button

    private void setupNewColorPicker() {
        // In the ignore-status color-picker flow the new picker container is inflated from its
        // stub. The help button and the button area are shrunk to 0 by 0 through their layout
        // params rather than hidden by visibility.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            final ViewStub buttonContainer = findView(R.id.editingNewColorPickerButtonContainerStub);
            buttonContainer.setVisibility(View.VISIBLE);
            findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(this::onColorPickerClose);

            // collapse the help button and the button area
            for (final View v : ViewChain.withView(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
                final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.width = 0;
                v.setLayoutParams(layoutParams);
            }
        }
    }

    private void onColorPickerClose(View v) {
        ColorPickerUnit.showLeaveDialog(getEditActivity());
    }

    /**
     * Shows the older picker button only when the downloader is active and not in ignore status,
     * so it never appears together with the new picker from setupNewColorPicker.
     */
    private void setupColorPickerButton() {
        if (SkuDownloader.ColorPickerSkuDownloader.isActive() && !SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            final ViewStub viewStub = findView(R.id.editingColorPickerButtonStub);
            viewStub.setVisibility(View.VISIBLE);
        }
    }
    // end of color picker button

    // Methods for Quick Launch
    private void setupQuickLaunch() {
        // Quick launch needs both a visible quick-launch state and an applied look, while the
        // detail button follows shouldShowColorPicker alone.
        final MakeupState sessionData = KernelAccess.getEditData();
        final boolean usePreference = !QuickLaunchPreferenceHelper.QuickLaunchState.isHidden() && sessionData.hasLookApplied();
        final EditViewActivity editViewActivity = getEditActivity();

        editViewActivity.setDetailEnabled(shouldShowColorPicker());
        editViewActivity.setQuickLaunchEnabled(usePreference);
    }
    // end Quick Launch

    protected String getTutorialText() {
        // Subclasses may override the tutorial key; the help button's visibility and its URI both
        // come from it.
        return TutorialHelper.getButtonIdForMode(getBeautyMode());
    }

    /**
     * Side effects happen at creation: the legacy listener is unregistered and the panel view is
     * hidden right away.
     */
    private CloseListener createCloseListener() {
        unregisterLegacyListener();

        Preconditions2.checkNotNull(getView()).setVisibility(View.GONE);

        return new CloseListener() {
            @Override
            public void close() {

                // If the activity or the fragment has hung up, close returns early, and the panel
                // stays hidden with its legacy listener unregistered.
                final HangupFilter hangup = HangupFilters.allOf(
                                                HangupFilters.forActivity(getActivity()),
                                                HangupFilters.forFragment(EditingSessionPanel.this));
                if (!hangup.pass()) {
                    return;
                }

                // Re-snapshots the image state as an APPLY event before listening again, so the
                // working copy reflects what was changed while the panel was hidden.
                saveImageState(ImageStateChangedEvent.ActionDirection.APPLY);
                registerLegacyListener();

                Preconditions2.checkNotNull(getView()).setVisibility(View.VISIBLE);

                // Resets the zoom after the panel becomes visible again.
                getPanelHost().setZoomLevel(0);
            }
        };
    }

    public interface CloseListener {
        /**
         * Listener whose close does nothing.
         */
        CloseListener noOp = () -> CloseListener.doNothing();

        static void doNothing() {}

        void close();
    }

    public abstract BeautyMode getBeautyMode();

    /**
     * Creates the product info helper on first use, bound to this panel's view. It then makes sure
     * item info is visible and binds the SKU and item guids.
     */
    protected void showPanel(String skuGuid, String itemGuid) {
        if (sessionHelper == null) {
            sessionHelper = new ProductItemInfoUnit(getBeautyMode(), Preconditions2.checkNotNull(getView()));
        }
        ensurePanelReady();
        sessionHelper.bindSku(skuGuid, itemGuid);
    }

    protected void showSkuPanel(SkuUnit2 skuPanel) {
       showPanel(skuPanel.getSelectedSku().getSkuGuid(), skuPanel.getPattern().getGuid());
    }

    protected void showSkuPanelAlt(SkuUnit2 skuPanel) {
        showPanel(skuPanel.getSelectedSku().getSkuGuid(), skuPanel.getPalette().getGuid());
    }

    /**
     * A null item is passed on as an empty item guid.
     */
    protected void showPanelWithMetadata(String skuGuid, SkuMetadata.Item item) {
        showPanel(skuGuid, (item != null) ? item.getItemGuid() : "");
    }

    /**
     * Calls showItemInfo whenever item info or text info is hidden. Example: item shown but text
     * hidden gives isVisible false, so showItemInfo runs.
     */
    protected void ensurePanelReady() {
        if (sessionHelper != null) {
            final boolean isVisible = (sessionHelper.isItemInfoVisible() && sessionHelper.isTextInfoVisible());
            if (!isVisible) {
                sessionHelper.showItemInfo();
            }
        }
    }

    /**
     * Runs when a SKU menu opens; only item info is hidden.
     */
    protected void onPanelHide() {
        if (sessionHelper != null) {
            sessionHelper.hideItemInfo();
        }
    }

    /**
     * Hides only the text info and leaves the item info as it is.
     */
    protected void onPanelShow() {
        if (sessionHelper != null) {
            sessionHelper.hideTextInfo();
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        // Uses the session state carried by the event rather than re-reading the status manager,
        // then adjusts the Stylist mode and the compare button.
        initSessionData(event.getSessionState());
        updateBeautyMode(event);
        refreshCompareButton();
    }

    private void updateBeautyMode(ImageStateChangedEvent event) {
        // An UndefinedModePanel always forces UNDEFINED; other panels do so only when the event
        // requires a reset.
        if (this instanceof UndefinedModePanel || event.isResetRequired()) {
            Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        }
    }

    /**
     * Puts the Stylist back into this panel's mode after an apply ends, which undoes the UNDEFINED
     * mode set in onActivityCreated or by image-state events.
     */
    protected final void resetStylist() {
        Stylist.setBeautyMode(getBeautyMode());
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 skuUnit, int visibility) {
        // While the sku unit is visible the surrounding controls are hidden, and vice versa.
        int resultCode = (visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        // Example: the SKU menu becomes VISIBLE, so resultCode is INVISIBLE. The button area and
        // toolbars become invisible, help becomes GONE and the item info is hidden. When the menu
        // becomes GONE, resultCode is VISIBLE and the item info is shown again.
        ViewChain.withView(getView(), R.id.editingButtonArea).setVisibility(resultCode);
        setToolbarVisibility(resultCode);

        final View help = findView(R.id.helpToBc);
        if (help != null && TutorialHelper.hasPostId(getTutorialText())) {
            // Help is set GONE rather than INVISIBLE so it gives up its layout space while the
            // menu is open.
            help.setVisibility(resultCode == View.INVISIBLE ? View.GONE : resultCode);
        }

        if (resultCode == View.INVISIBLE) {
            onPanelHide();
        }
        else {
            ensurePanelReady();
        }
    }

    /**
     * With the detail button present, a non-visible value hides the edit toolbar with that value
     * and VISIBLE resets it. The top toolbar takes the value directly, and detail stays enabled
     * only while visible and while shouldShowColorPicker holds.
     */
    private void setToolbarVisibility(int visibility) {
        final EditViewActivity activity = getEditActivity();
        if (null != activity.findViewById(R.id.EditViewDetailBtn)) {
            if (visibility != View.VISIBLE) {
                activity.showEditToolbar(visibility);
            }
            else { activity.resetToolbar(); }
        }
        View v = activity.findViewById(R.id.topToolBar);
        if (null != v) {
            v.setVisibility(visibility);
        }
        activity.setDetailEnabled(visibility == View.VISIBLE && shouldShowColorPicker());
    }

    /** True when quick launch is not hidden and the beauty mode is a general mode. */
    private boolean shouldShowColorPicker() {
        final boolean usePreference = !QuickLaunchPreferenceHelper.QuickLaunchState.isHidden();
        // Requires both a visible quick-launch state and a general beauty mode; the result decides
        // whether detail is enabled.
        return (usePreference && MakeupState.isGeneralMode(getBeautyMode()));
    }

    protected final void disableSkuInput() {
        // Turns the editor's editing flag off; isEditable reads the same flag.
        getEditActivity().setEditingEnabled(false);
    }
    // end methods for Sku Panels.

    /**
     * Builds an image state event from the current image and handles it on this panel.
     * @param action the direction of the change
     */
    private void saveImageState(ImageStateChangedEvent.ActionDirection action) {
        // Persists nothing itself: it builds an event from the current image's stored edit session
        // and tab type and runs it through onImageStateChanged.
        final long imageId = KernelAccess.statusManager.getImageId();

        final EditSession editSession = KernelAccess.statusManager.getImageState(imageId);

        final ImageStateChangedEvent event = new ImageStateChangedEvent(
            imageId,
            editSession.getSessionState(),
            editSession.getTabType(), action);
        onImageStateChanged(event);
    }

    private void saveLookData() {
        // Works on a copy, marked not custom and styled when a look is applied or the mode must be
        // saved into looks. The copy then replaces sessionData as the status manager's data edit
        // center.
        final MakeupState sessionData = new MakeupState(getEditSession());
        sessionData.setCustomLook(false);
        sessionData.setStyled(sessionData.hasLookApplied() || getBeautyMode().shouldBeSavedToLook());

        KernelAccess.statusManager.setDataEditCenter(sessionData);
    }

    protected void resetBeautifier() {
        getEditActivity().resetToolbar();
    }

    protected final void saveGlobalHistory(BeautifierTaskInfo taskInfo) {
        final HangupFilter filter = HangupFilters.allOf(
               HangupFilters.forActivity(getActivity()),
               HangupFilters.forFragment(this));
        // Runs only while the activity and the fragment are alive and only for global changes;
        // other task results leave the history untouched.
        if (filter.pass() && taskInfo.isGlobalChange()) {
            saveLookData();
            DefaultFutureCallback<ImageStateInfo> callback = new DefaultFutureCallback<ImageStateInfo>() {
                @Override
                public void onSuccess(ImageStateInfo info) {
                    // Once the GLOBAL state is saved, the toolbar is reset and the compare button
                    // is refreshed on the main thread.
                    onSaved(info);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("SaveGlobalHistory", "save global history failed", t);
                }

                private void onSaved(ImageStateInfo info) {
                    resetBeautifier();
                    refreshCompareButton();
                }
            };
            // Wrapping with the same hang-up filter drops the result if the panel is gone by the
            // time the save finishes.
            FutureUtils.attachOn(getEditActivity().saveStateAsync(
                    false,
                    ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL)),
                    HangupFilters.wrapCallback(filter, callback), CallingThread.MAIN);
        }
    }

    private void handleContentUpdate() {
        // Single funnel from resume and finished downloads into the onContentUpdated hook.
        onContentUpdated();
    }

    ////////////////////////////////////////////////// Reserved legacy code

    @Deprecated
    private static void resetStatus() {
        final ToolbarFragment.PanelOptions panels = new ToolbarFragment.PanelOptions();
        panels.showBasicEditMenu = true;
        panels.showBasicBeautifierMenu = true;
        panels.showBottomBar = false;
        panels.removePanel = true;
        final ImageSettings watermark = new ImageSettings.Builder()
                .setFirst(View.GONE)
                .setSecond(View.VISIBLE)
                .setThird(View.VISIBLE)
                .setFourth(View.GONE)
                .setFifth(View.GONE)
                .build();
        // Pushes the same five-slot image settings that setupCompareAndManualButtons applies
        // through the activity.
        StatusManager.applySettings(watermark);
    }

    private static void prepareSession(MakeupState editData, FaceDataUnit.SessionType sessionType) {
        // The session type is set before the Stylist is prepared, then auto-apply and skip-reload
        // are enabled, and the working copy is handed over last.
        VenusHelper.setSessionType(sessionType);
        final Stylist stylist = Stylist.getInstance();
        Stylist.setEnabled(true);
        stylist.prepare();
        stylist.setAutoApply(true);
        stylist.setSkipReload(true);
        Stylist.setSessionData(editData);
    }

    @Deprecated
    private static void resetSessionState() {
        // Reset order: refresh the UI state, drop any pending apply, clear the caches, reset the
        // Stylist, re-enable legacy mode, clear the Venus cache and reapply the status settings.
        KernelAccess.statusManager.refreshUiState();
        Stylist.getInstance().clearPendingApply();
        Stylist.clearCache();
        Stylist.reset();
        KernelAccess.statusManager.setLegacyEnabled(true);
        VenusHelper.clearCache();
        resetStatus();
    }

    /** The editor's busy indicator with its default minimum display; an empty session once the panel has left the editor. */
    public final BusySession openBusySession() {
        final EditViewActivity activity = getEditActivity();
        return activity != null ? activity.openDefaultSession() : BusySession.EMPTY;
    }

    /** The editor's busy indicator, shown for at least minDuration ms at the given level. */
    public final BusySession openBusySession(long minDuration, int level) {
        final EditViewActivity activity = getEditActivity();
        return activity != null ? activity.openSession(minDuration, level) : BusySession.EMPTY;
    }

    /** The editor's touch barrier over everything but the given view; touches go to the listener. */
    protected final void showBarrier(View view, BarrierView.BarrierTouchListener listener) {
        final EditViewActivity activity = getEditActivity();
        if (activity != null) {
            activity.showBarrier(view, listener);
        }
    }

    /**
     * Does nothing when the panel is no longer attached to the editor.
     */
    protected final void hideBarrier() {
        final EditViewActivity activity = getEditActivity();
        if (activity != null) {
            activity.hideBarrier();
        }
    }

    @Deprecated
    public final long getImageId() {
        return KernelAccess.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState getSession() {
        // Looks up the current image's stored state on every call, so it always follows the status
        // manager's current image id.
        return KernelAccess.statusManager.getImageState(getImageId()).getSessionState();
    }

    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request) {
        return applyStyleAsync(request, applyStyleCallback);
    }

    public final ListenableFuture<BeautifierTaskInfo> applyStyleAsync(Stylist.StylistApply request, FutureCallback<BeautifierTaskInfo> callback) {
        // Runs the host's apply and attaches the given callback to its future.
        return FutureUtils.attach(super.applyStyle(request), callback);
    }

    public final void applyStyleWithBusy(Stylist.StylistApply request, FutureCallback<BeautifierTaskInfo> callback) {
        // Opens the busy indicator with zero minimum duration at level 0. The attached callback
        // only closes it in cleanup, while the caller's callback handles success and failure.
        final BusySession busy = openBusySession(0L, 0);
        FutureUtils.attach(applyStyleAsync(request, callback), new DefaultFutureCallback<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo result) {}

            @Override
            public void cleanup() {
                busy.close();
            }

            @Override
            public void onFailure(Throwable t) {}
        });
    }

    protected final void applyTaskResult(BeautifierTaskInfo taskInfo) {
        // Ends early once the activity or the fragment has hung up. Otherwise it disables editing
        // input, saves global history and re-enables legacy mode, in that order.
        final HangupFilter filter = HangupFilters.allOf(
                HangupFilters.forActivity(getActivity()),
                HangupFilters.forFragment(this));
        if (!filter.pass()) {
            return;
        }

        disableSkuInput();
        saveGlobalHistory(taskInfo);
        KernelAccess.statusManager.setLegacyEnabled(true);
    }

    @Deprecated
    public abstract static class LegacySessionPanel extends EditingSessionPanel implements BeautifierManager.BeautifierTaskListener {

        /**
         * Busy session of the running legacy task; null when none is running.
         */
        @Deprecated
        private BusySession legacyTask;
        /**
         * Task the panel waits for; null means any finished task is accepted.
         */
        @Deprecated
        private BeautifierTaskInfo legacyInfo;

        @Override
        void registerLegacyListener() {
            // Subscribes to the task manager so onTaskFinished is called; onActivityCreated calls
            // this, and onDestroyView undoes it.
            KernelAccess.taskManager.addListener(this);
        }

        @Override
        void unregisterLegacyListener() {
            KernelAccess.taskManager.removeListener(this);
        }

        @Deprecated
        public final void startTask(BusySession task) {
            // Starts tracking with no task info, so whichever task finishes next completes it.
            startTaskWithInfo(task, null);
        }
        @Deprecated
        public final void startTaskWithInfo(BusySession task, BeautifierTaskInfo info) {
            // If a task is already tracked, the new busy session is closed at once and logged, and
            // the earlier task stays tracked.
            if (legacyTask != null) {
                task.close();
                Log.wtf(TAG + "#LegacyV50",
                        "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!",
                        new IllegalStateException());
                return;
            }
            legacyTask = task;
            legacyInfo = info;
            Log.d("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }
        /** Makes the panel's template (the activity's, else one from the session) the selected one. */
        @Deprecated
        public final void createTemplate() {
            ((EditingSessionPanel) this).selectedTemplate = ((EditingSessionPanel) this).createTemplate();
        }

        /**
         * Restores the Stylist mode even when no task is tracked, then closes and clears the busy
         * session.
         */
        @Deprecated
        public final void finishLegacyTask() {
            resetStylist();
            if (legacyTask != null) {
                legacyTask.close();
                legacyTask = null;
            }
        }

        @Override
        @Deprecated
        public void onTaskFinished(BeautifierTaskInfo taskInfo) {
            // Results of tasks other than the one started here are ignored.
            if (legacyInfo != null && taskInfo != legacyInfo) {
                return;
            }
            // Example: started with task A, so a finish for B is ignored and A's finish is
            // applied. The info is cleared before applying so the next finish starts fresh.
            legacyInfo = null;

            applyTaskResult(taskInfo);
            finishLegacyTask();
        }
    }
    ////////////////////////////////////////////////// end of reserved legacy code

    public abstract class DualSkuPanel extends SkuPanel.SkuEventReporter {

        /**
         * On stop, the primary SKU unit always updates and the secondary one updates only when a
         * subclass provides it.
         */
        @Override
        public void onStop() {
            getPrimarySkuPanel().updatePanel();
            if (getSecondarySkuPanel() != null) {
                getSecondarySkuPanel().updatePanel();
            }
        }

        @Override
        public void onStart() {

        }

        public abstract SkuUnit2 getPrimarySkuPanel();

        /**
         * Default single-panel setup; override to give onStop a second unit.
         */
        protected SkuUnit2 getSecondarySkuPanel() {
            return null;
        }
    }

    /**
     * The listener whose onStart and onStop the resume chain, applyPendingTask and onPause call;
     * the default is the shared DEFAULT listener.
     */
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    @Override
    public String toString()
    {
        // Shows the panel's own beauty mode next to the status manager's current makeup mode,
        // which can differ.
        return "EditingSessionPanel [myBeautyMode=" +
               getBeautyMode() +
               ", SMBeautyMode=" +
               KernelAccess.statusManager.getMakeupMode() +
               "]";
    }

    protected static void restoreViewEngineBuffer() {
        try {
            // Hands the session's engine image to the ViewEngine for the current image id. A null
            // image leaves the buffer as it is.
            BitmapInput image = KernelAccess.statusManager
                  .getCurrentImageState().getSessionState().acquireEngineImage();
            if (image != null) {
                ViewEngine.getInstance().setSourceBuffer(KernelAccess.statusManager.getImageId(), image);
            }
        } catch (Throwable e) {
            Log.e(TAG, "restoreViewEngineBufferFromSession exception", e);
        }
    }

    /** Whether the editor takes edits now (it does not while an applied edit is saved). */
    protected final boolean isEditable()
    {
        return getEditActivity().isEditingEnabled();
    }

    /** The editor's photo view. */
    protected final ImageViewer getImageViewer()
    {
        // Same view that resetViewer casts to PanZoomViewer.
        return (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
    }

    /** Applies the request; emits its result when the apply ends. */
    protected final Single<BeautifierTaskInfo> applyStylistAsync(Stylist.StylistApply request)
    {
        // applyStyle runs when this method is called, not on subscription. By RxJava's fromFuture
        // contract, the subscribing thread then blocks until the apply's future completes.
        return Single.fromFuture(applyStyle(request));
    }

    protected boolean isHairCamMode()
    {
        final Activity activity = getActivity();
        // Returns false once the activity has hung up; otherwise either of the two intent extras
        // turns hair-cam mode on.
        final boolean hangup = HangupFilters.forActivity(activity).pass();
        if (!hangup) {
            return false;
        }
        final Intent intent = (activity != null) ? activity.getIntent() : null;
        return (null != intent) &&
               (intent.getBooleanExtra("HairCamMode", false) ||
                intent.getBooleanExtra("HairCamTab", false));
    }

    /**
     * Hook run from onResume and for each finished makeup download.
     */
    protected void onContentUpdated() {}

    /**
     * No-op in the base; LegacySessionPanel overrides it to listen to the task manager.
     */
    @Deprecated
    void registerLegacyListener() {}

    @Deprecated
    void unregisterLegacyListener() {}

    /**
     * Hook run when the fine-tune page reports CLOSE.
     */
    protected void onFineTuneClose() {}
}
