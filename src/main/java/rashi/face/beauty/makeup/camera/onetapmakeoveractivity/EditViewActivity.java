package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import io.reactivex.Completable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.ResultCallback2;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.ImageBufferBridge;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AbstractImageStateNotifier;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.FaceChangeController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.FineTunePageController;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ImageStateObservable;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ImageSettings;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.GLShaderFilter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ManualAdjustDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ShareMessages;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SharePageDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.PanelController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.imageviewer.ImageViewerPresenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.MakeupMenuBottomToolbar;

import ui.dialogs.AlertDialog;
import w.BarrierView;

/**
 * The photo editor: the picked photo with the makeup panels and toolbars (fragments that extend
 * {@link EditHost}) around it.
 */
public class EditViewActivity extends BaseFragmentActivity {
    /** Set when the user comes back from a product item page, so the editor keeps its state. */
    public static boolean returnedFromItem;
    /** Set when the editor is left for a promotion page. */
    public static boolean leavingForPromo;
    /** Set once a manual face adjustment was applied in this editing session. */
    public static boolean manualAdjustApplied;
    /** Set once the help page was opened from a panel. */
    public static boolean helpOpened;

    private final List<ScanFaceCompleteObserver> scanFaceObservers = new ArrayList<>();
    private final BusySessions busySessions = new BusySessions();
    private BarrierView barrierView;
    private volatile boolean applyingStyle;
    /** Tells the editor's panels of each image state change (undo, redo, load). */
    private final AbstractImageStateNotifier imageStateNotifier = new AbstractImageStateNotifier() {
    };
    private final PanelStates panelStates = new PanelStates();
    private final PanelHost panelHost = new PanelHost(this);
    /** Shows the photo in the viewer as a variant of the editor sets it up (initImageViewer). */
    protected ImageViewerPresenter imagePresenter;
    /** Which face is edited changed (switch-face button). */
    private final PublishSubject<FaceChangeController.Source> faceChangeSource = PublishSubject.create();
    /** The fine-tune (manual) page's events. */
    private final PublishSubject<FineTunePageController.Source> fineTuneSource = PublishSubject.create();
    /** Runs waiting for the editor to be resumed (see runWhenReady). */
    private final List<Runnable> pendingReadyRuns = new ArrayList<>();
    private boolean ready;
    private ImageSettings imageSettings = ImageSettings.DEFAULT;
    private EditingSessionPanel.CloseListener closeListener = EditingSessionPanel.CloseListener.noOp;
    private boolean comparing;
    private boolean compareEnabled;
    private boolean undoEnabled;
    private boolean redoEnabled;
    private boolean detailEnabled;
    private boolean quickLaunchEnabled;
    private boolean editingEnabled = true;
    /** The image states being saved (saveStateAsync). */
    private final AtomicInteger pendingSaves = new AtomicInteger();
    private boolean colorPickerMode;
    private int bottomBarVisibility = View.VISIBLE;

    /** Held: the photo is shown as it was before the edits; released: the edited photo again. */
    public final View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setCompareState(true, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setCompareState(false, true);
                    return true;
                default:
                    return true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu takes taps again: a panel switch an earlier editor left before its panel came
        // (MakeupMenuBottomToolbar's handleClick, whose end is dropped once that editor is gone) holds none here.
        StatusManager.getInstance().setLegacyEnabled(true);
        if (savedInstanceState == null) {
            // A new editor opens its first panel itself (enterFirstPanel): no mode of an earlier one is on.
            StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
            StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        }
        setContentLayout();
        initImageViewer();
        initViews();
        // The picked photo (the current image id, or the photo file the variant names) goes into the
        // engine, then into the viewer.
        final long imageId = StatusManager.getInstance().getImageId();
        final Object imageUrl = getImageUrl();
        final io.reactivex.functions.Consumer<Object> saveSuccess = createSaveSuccessCallback();
        addDisposable(Completable.fromAction(() -> loadPhoto(imageId, imageUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    new ViewController(this).refresh();
                    saveSuccess.accept(imageId);
                    enterFirstPanel();
                }, this::onPhotoUnreadable));
    }

    /**
     * The menu opens the first panel (MakeupMenuBottomToolbar.enterPanel: the look, SKU link or
     * colour pick the editor was opened with, else lipstick) once the photo's faces are scanned. A
     * scan that could not run still leaves the photo's state: its faces can be placed by hand.
     */
    private void enterFirstPanel() {
        final MakeupMenuBottomToolbar menu = (MakeupMenuBottomToolbar) getSupportFragmentManager().findFragmentByTag("menuBottomToolBar");
        if (menu == null) {
            return;
        }
        menu.enterPanel();
        StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectCallback() {
            @Override
            public void onComplete(List<MakeupFaceData> faces) {
                notifyScanFaceComplete(StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId()), false);
            }

            @Override
            public void onFailure() {
                onComplete(null);
            }
        });
    }

    /** The page that follows a save (SharePageDialog): the saved photo, to share. */
    private void showSavedPage(File saved) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        final Bundle arguments = new Bundle();
        arguments.putString("BUNDLE_KEY_MESSAGE", ShareMessages.Templates.Default.TEXT);
        final SharePageDialog page = new SharePageDialog();
        page.setArguments(arguments);
        page.setFromEditView(true);
        page.setGuid(KernelAccess.getEditData().getStyleName());
        page.setResultUri(UriUtils.toShareableUri(Uri.fromFile(saved)));
        page.show(getSupportFragmentManager(), "SharePageDialog");
    }

    /** The photo could not be read: the editor tells so and closes on OK. */
    private void onPhotoUnreadable(Throwable error) {
        Log.e("EditViewActivity", "loadPhoto", error);
        new AlertDialog.StyledBuilder(this)
                .useDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> finish())
                .setMessageRes(R.string.Message_Dialog_File_Not_Found)
                .show();
    }

    /** Puts the editor's layout; a variant of the editor puts its own. */
    protected void setContentLayout() {
        setContentView(R.layout.activity_edit_view);
    }

    /** Sets up how the photo viewer shows the photo; the plain editor keeps the viewer as it is. */
    protected void initImageViewer() {
    }

    /** Binds a variant's own views (after the layout is put). */
    protected void initViews() {
    }

    /** Runs once the opened photo is in the engine with its first state kept; nothing for the plain editor. */
    protected io.reactivex.functions.Consumer<Object> createSaveSuccessCallback() {
        return imageId -> {
        };
    }

    /** The photo file a variant opens instead of the current image id's library photo; null: the library photo. */
    protected Object getImageUrl() {
        return null;
    }

    public PanZoomViewer getPanZoomViewer() {
        return findViewById(R.id.panZoomViewer);
    }

    public PanelHost getPanelHolder() {
        return panelHost;
    }

    /**
     * Puts the library photo of the id into the engine as its image, unless the engine already
     * holds one (an image handed over by the camera). The image as opened becomes the edit's first
     * state, with the photo's orientation, where the id has none yet.
     */
    private static void loadPhoto(long imageId, Object imageUrl) {
        if (imageUrl != null || ViewEngine.getInstance().getInfo(imageId) == null) {
            final String path = imageUrl != null ? imageUrl.toString() : DatabaseHub.getPhotoTable().getImagePath(imageId);
            final Bitmap photo = path != null ? BitmapFactory.decodeFile(path) : null;
            if (photo == null) {
                throw new IllegalStateException("no photo for " + imageId + " at " + path);
            }
            ViewEngine.getInstance().setBitmap(imageId, photo);
        }
        final StatusManager statusManager = StatusManager.getInstance();
        if (imageUrl == null && statusManager.hasImageState(imageId)) {
            return;
        }
        final MediaRecord record = DatabaseHub.getPhotoTable().getMediaRecord(imageId);
        final BitmapInput image = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        try {
            statusManager.setImageState(new ImageStateInfo.Builder()
                    .setImageId(imageId)
                    .setImageWidth(image.getWidth())
                    .setImageHeight(image.getHeight())
                    .setOrientation(record != null ? record.getOrientation() : UIImageOrientation.ImageRotate0)
                    .setEditData(new EditHolder())
                    .build(), image);
        } finally {
            image.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ready = true;
        final List<Runnable> runs;
        synchronized (pendingReadyRuns) {
            runs = new ArrayList<>(pendingReadyRuns);
            pendingReadyRuns.clear();
        }
        for (Runnable run : runs) {
            run.run();
        }
    }

    @Override
    protected void onPause() {
        ready = false;
        super.onPause();
    }

    /** Runs now when the editor is resumed, else once it is. */
    public void runWhenReady(Runnable run) {
        if (ready) {
            run.run();
            return;
        }
        synchronized (pendingReadyRuns) {
            pendingReadyRuns.add(run);
        }
    }

    public Observable<FaceChangeController.Source> getFaceChangeSource() {
        return faceChangeSource;
    }

    public Observable<FineTunePageController.Source> getFineTuneSource() {
        return fineTuneSource;
    }

    /** The visibilities of the image area's buttons (-1 leaves one as it is). */
    public void applyImageSettings(ImageSettings settings) {
        imageSettings = settings != null ? settings : ImageSettings.DEFAULT;
    }

    /** Shows or hides the editor's top toolbar. */
    public void showEditToolbar(int visibility) {
        final View toolbar = findViewById(R.id.topToolBar);
        if (toolbar != null) {
            toolbar.setVisibility(visibility);
        }
    }

    /** The toolbar shown again, with its buttons for the current image state. */
    public void resetToolbar() {
        showEditToolbar(View.VISIBLE);
        refreshToolbar();
    }

    /** Updates the toolbar's undo/redo/save buttons from the image state. */
    public void refreshToolbar() {
        StatusManager.getInstance().refreshUiState();
    }

    /** Compact: the top toolbar is hidden by a panel, and only undo and redo follow the image state. */
    public boolean isCompactMode() {
        final View toolbar = findViewById(R.id.topToolBar);
        return toolbar != null && toolbar.getVisibility() != View.VISIBLE;
    }

    public void updateUndoRedo(boolean undoEnabled, boolean redoEnabled) {
        this.undoEnabled = undoEnabled;
        this.redoEnabled = redoEnabled;
        final View undo = findViewById(R.id.watermarkToolBarUndoBtn);
        final View redo = findViewById(R.id.watermarkToolBarRedoBtn);
        if (undo != null && redo != null) {
            undo.setEnabled(undoEnabled);
            redo.setEnabled(redoEnabled);
        }
    }

    /** Undo (back) or redo: the photo's edit session steps, and the state it is on is loaded back. */
    public void stepImageState(boolean back) {
        if (StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId()).step(back)) {
            loadImageState();
        }
    }

    /**
     * Loads the current state of the photo's edit session (ImageStateLoadTask): it becomes the photo's makeup, the
     * panel on screen takes it (its onImageStateChanged), and the toolbar and viewer follow it.
     */
    public void loadImageState() {
        new ImageStateLoadTask(StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId()),
                new ResultCallback2<ImageStateChangedEvent, Void, Void>() {
                    @Override
                    public void onResult(ImageStateChangedEvent event) {
                        StatusManager.getInstance().setDataEditCenter(new MakeupState(event.getSessionState().getEditData()));
                        imageStateNotifier.notifyImageStateChanged(event);
                        refreshToolbar();
                        new ViewController(EditViewActivity.this).refresh();
                    }

                    @Override
                    public void onError(Void error) {
                    }

                    @Override
                    public void onCancel(Void cancel) {
                    }
                }).execute();
    }

    /** The toolbar's buttons for the image state: compare, undo, redo and save. */
    public void updateToolbarButtons(boolean compareEnabled, boolean undoEnabled, boolean redoEnabled, boolean saveEnabled) {
        updateUndoRedo(undoEnabled, redoEnabled);
        this.compareEnabled = compareEnabled;
        final View save = findViewById(R.id.saveButton);
        if (save != null) {
            save.setEnabled(saveEnabled);
        }
    }

    /** Whether the manual (fine-tune) page is open: from the manual button until closePanel. */
    public boolean isInFineTune() {
        return closeListener != EditingSessionPanel.CloseListener.noOp;
    }

    /** What the manual (fine-tune) page does when closePanel closes it. */
    public void setCloseListener(EditingSessionPanel.CloseListener listener) {
        closeListener = listener != null ? listener : EditingSessionPanel.CloseListener.noOp;
    }

    /**
     * Closes the page the close listener was set for (the listener is used once); with none, the
     * feature panel on screen, so that the menu opens the next feature.
     */
    public void closePanel() {
        final EditingSessionPanel.CloseListener listener = closeListener;
        if (listener == EditingSessionPanel.CloseListener.noOp && activePanel != null) {
            StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
            clearPendingState();
            return;
        }
        closeListener = EditingSessionPanel.CloseListener.noOp;
        listener.close();
    }

    public void setDetailEnabled(boolean enabled) {
        detailEnabled = enabled;
        final View detail = findViewById(R.id.EditViewDetailBtn);
        if (detail != null) {
            detail.setEnabled(enabled);
        }
    }

    public void setQuickLaunchEnabled(boolean enabled) {
        quickLaunchEnabled = enabled;
    }

    /** Whether the panels take edits; off while an applied edit is saved (saveStateAsync). */
    public void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
    }

    public boolean isEditingEnabled() {
        return editingEnabled || pendingSaves.get() == 0;
    }

    /**
     * The compare state: while comparing, the compare view is shown over the photo. updateView
     * false keeps the compare view as it is.
     */
    public void setCompareState(boolean comparing, boolean updateView) {
        this.comparing = comparing;
        if (updateView) {
            final View compareView = findViewById(R.id.compareView);
            if (compareView != null) {
                compareView.setVisibility(comparing ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setColorPickerMode(boolean colorPickerMode) {
        this.colorPickerMode = colorPickerMode;
    }

    public void showBottomBar() {
        setBottomBarVisibility(View.VISIBLE);
    }

    public void setBottomBarVisibility(int visibility) {
        bottomBarVisibility = visibility;
    }

    /** A new photo: the compare, picker and closing states of the last one are dropped. */
    public void resetEditState() {
        setCompareState(false, true);
        colorPickerMode = false;
        closeListener = EditingSessionPanel.CloseListener.noOp;
        editingEnabled = true;
    }

    /**
     * Saves the current image state as a new history state, with the type etc. the builder carries.
     * withImage saves the current state's image with it, else the engine's image of the photo.
     */
    public ListenableFuture<ImageStateInfo> saveStateAsync(boolean withImage, ImageStateInfo.Builder builder) {
        final StatusManager statusManager = StatusManager.getInstance();
        final EditSession session = statusManager.getImageState(statusManager.getImageId());
        final ImageStateInfo current = session.getCurrentInfo();
        final EditHolder editHolder = new EditHolder();
        final MakeupState editData = statusManager.getDataEditCenter();
        editHolder.setMakeupState(editData != null ? new MakeupState(editData) : new MakeupState());
        if (current != null) {
            if (current.getEditData() != null) {
                editHolder.setAlignData(current.getEditData().getAlignData());
                editHolder.setEditSettings(current.getEditData().getEditSettings());
            }
            builder.setImageId(current.imageId)
                    .setImageWidth(current.imageWidth)
                    .setImageHeight(current.imageHeight)
                    .setOrientation(current.orientation)
                    .setImages(current.getImages())
                    .setSecondaryImages(current.getSecondaryImages())
                    .setVenusImage(current.getVenusImage())
                    .setVenusSecondary(current.getVenusSecondary())
                    .setSelectedIndex(current.selectedIndex)
                    .setTag(current.getTag())
                    .setLabel(current.getLabel());
        } else {
            builder.setImageId(statusManager.getImageId());
        }
        builder.setEditData(editHolder);
        final BitmapInput image = withImage && session.getSessionState() != null
                ? session.getSessionState().acquireEngineImage() : ViewEngine.getInstance().getImageBuffer(statusManager.getImageId(), 1.0, null);
        pendingSaves.incrementAndGet();
        final ListenableFuture<ImageStateInfo> saved = statusManager.saveImageStateAsync(builder.build(), image);
        saved.addListener(() -> {
            pendingSaves.decrementAndGet();
            image.release();
            // Undo and redo follow a save the session skipped too (the same edit), as it drops the states left by an undo.
            refreshToolbar();
        }, MoreExecutors.directExecutor());
        return saved;
    }

    /** Hears once the face scan of the photo finished (null info: no usable face). */
    /**
     * Lets the user place the face of the index by hand over the image (the current image when
     * null) and tells the callback the face made from it.
     */
    public void startAddFace(int faceIndex, Bitmap source, final GLShaderFilter.AddFaceCallback callback) {
        Bitmap bitmap = source;
        if (bitmap == null) {
            final BitmapInput in = ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId(), 1.0, null);
            bitmap = ImageBufferBridge.toBitmap(in.getImageBuffer());
            in.release();
        }
        final ManualAdjustDialog dialog = new ManualAdjustDialog(this);
        dialog.setBitmap(bitmap);
        dialog.setFaceIndex(faceIndex);
        dialog.setCallback(new ManualAdjustDialog.AdjustCallback() {
            @Override
            public void onCancel() {
                callback.onCancelled();
            }

            @Override
            public void onApply(MakeupFaceData makeupFaceData) {
                callback.onFaceReady(makeupFaceData);
            }
        });
        dialog.show();
    }

    public interface ScanFaceCompleteObserver {
        void onScanFaceComplete(ImageStateInfo imageStateInfo, boolean isSmallFace);
    }

    public void addScanFaceObserver(ScanFaceCompleteObserver observer) {
        synchronized (scanFaceObservers) {
            scanFaceObservers.add(observer);
        }
    }

    public void removeScanFaceObserver(ScanFaceCompleteObserver observer) {
        synchronized (scanFaceObservers) {
            scanFaceObservers.remove(observer);
        }
    }

    /** Tells each observer (a copy of the list, since observers remove themselves). */
    protected void notifyScanFaceComplete(ImageStateInfo imageStateInfo, boolean isSmallFace) {
        List<ScanFaceCompleteObserver> observers;
        synchronized (scanFaceObservers) {
            observers = new ArrayList<>(scanFaceObservers);
        }
        for (ScanFaceCompleteObserver observer : observers) {
            observer.onScanFaceComplete(imageStateInfo, isSmallFace);
        }
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    /** Applies a makeup state on the stylist; the style counts as applying until the caller clears it. */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request) {
        setApplyingStyle(true);
        return Stylist.getInstance().apply(request);
    }

    public void setApplyingStyle(boolean applyingStyle) {
        this.applyingStyle = applyingStyle;
    }

    public AbstractImageStateNotifier getImageStateObservable() {
        return imageStateNotifier;
    }

    /** Whether the touch barrier is up over the editor. */
    public boolean isBarrierShown() {
        return barrierView != null && barrierView.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts a touch barrier over the whole editor: every touch goes to the listener, which is told
     * whether it fell inside the given view.
     */
    public void showBarrier(View insideView, BarrierView.BarrierTouchListener listener) {
        if (barrierView == null) {
            barrierView = new BarrierView(this);
            addContentView(barrierView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        barrierView.setInsideView(insideView);
        barrierView.setOnBarrierTouchListener(listener);
        barrierView.setVisibility(View.VISIBLE);
        barrierView.bringToFront();
    }

    public void hideBarrier() {
        if (barrierView != null) {
            barrierView.setVisibility(View.GONE);
            barrierView.reset();
        }
    }

    /** The busy periods of entering a panel: loading its data, building its UI, running its task. */
    public static final class BusySessions {
        public final SessionGroup loadSession = new SessionGroup();
        public final SessionGroup uiSession = new SessionGroup();
        public final SessionGroup taskSession = new SessionGroup();
    }

    /** Sessions that end together: close() closes each one added so far. */
    public static final class SessionGroup implements BusySession {
        private final List<BusySession> sessions = new ArrayList<>();

        public synchronized void add(BusySession session) {
            sessions.add(session);
        }

        @Override
        public void close() {
            List<BusySession> closing;
            synchronized (this) {
                closing = new ArrayList<>(sessions);
                sessions.clear();
            }
            for (BusySession session : closing) {
                session.close();
            }
        }
    }

    /** What a panel keeps of itself while it is away, by beauty mode. */
    public interface PanelState {
    }

    /** The panels' kept states, by beauty mode, for as long as the editor lives. */
    public static final class PanelStates {
        private final Map<BeautyMode, PanelState> states = new EnumMap<>(BeautyMode.class);

        public PanelState getState(BeautyMode mode) {
            return states.get(mode);
        }

        public void putState(BeautyMode mode, PanelState state) {
            states.put(mode, state);
        }
    }

    public PanelStates getPanelStates() {
        return panelStates;
    }

    /** In a look preview's view mode: the favorite toggle is offered. */
    public static final int LOOK_PREVIEW_FAVORITE = 32;
    /** In a look preview's view mode: applying the look is offered. */
    public static final int LOOK_PREVIEW_APPLY = 64;

    /**
     * Shows the long-press preview of a look with the actions of its view mode; isDefault: the look
     * is a favorite, so the toggle removes it. Closing the preview tells the listener.
     */
    public void showLookPreview(boolean isDefault, int viewMode, final LookPreviewListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setOnDismissListener(dialog -> listener.onClose());
        if ((viewMode & LOOK_PREVIEW_APPLY) != 0) {
            builder.setPositiveButton(R.string.look_preview_apply, (dialog, which) -> listener.onApplyLook());
        }
        if ((viewMode & LOOK_PREVIEW_FAVORITE) != 0) {
            builder.setNeutralButton(isDefault ? R.string.camera_look_action_unfavorite : R.string.camera_look_action_favorite,
                    (dialog, which) -> listener.onFavoriteToggle());
        }
        builder.show();
    }

    /** The long-press look preview's actions. */
    public interface LookPreviewListener {
        void onFavoriteToggle();

        void onApplyLook();

        void onClose();
    }

    /** A fragment hosted by the editor: its panels and toolbars. */
    public abstract static class EditHost extends Fragment {
        /** The editor this fragment is in, or null when it is not in one. */
        public EditViewActivity getEditActivity() {
            return getActivity() instanceof EditViewActivity ? (EditViewActivity) getActivity() : null;
        }

        /** The editor's image state changes; the host must be in the editor. */
        public ImageStateObservable getImageStateObservable() {
            return getEditActivity().getImageStateObservable();
        }

        /** The editor's side of its feature panels. */
        public PanelHost getPanelHost() {
            return getEditActivity().panelHost;
        }

        /** Called when the editing session was refreshed under this host; hosts redo their state. */
        public void onSessionRefresh() {
        }

        /** Saves the editor's photo. */
        public SaveHandler getSaveHandler() {
            return new SaveHandler(getEditActivity());
        }

        /** Redraws the editor's photo (e.g. after the watermark changed). */
        public ViewController getViewController() {
            return new ViewController(getEditActivity());
        }

        /** Applies through the editor, or on the stylist directly when not in one. */
        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request) {
            final EditViewActivity activity = getEditActivity();
            return activity != null ? activity.applyStyle(request) : Stylist.getInstance().apply(request);
        }
    }

    /** Saves the edited photo. */
    public static final class SaveHandler {
        private final EditViewActivity activity;

        SaveHandler(EditViewActivity activity) {
            this.activity = activity;
        }

        /**
         * Renders the edit at full size for saving (with the watermark, where it is drawn) and writes
         * it as a new photo in the photo folder, which the media store is told of; then the page that
         * follows the save shows the photo.
         */
        public ListenableFuture<Exporter.ExportResult> save() {
            final ListenableFuture<Exporter.ExportResult> saved = write();
            Futures.addCallback(saved, new DefaultFutureCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    activity.showSavedPage(result.getFile());
                }
            }, activity::runOnUiThread);
            return saved;
        }

        private ListenableFuture<Exporter.ExportResult> write() {
            final StatusManager statusManager = StatusManager.getInstance();
            final MakeupState state = statusManager.getDataEditCenter();
            final ImageStateInfo current = statusManager.getImageState(statusManager.getImageId()).getCurrentInfo();
            final BeautifierTaskInfo info = BeautifierTaskInfo.builder().withExport().withResultBuffer().build();
            // the photo folder as the save-path setting and the storage name it now
            Exporter.init();
            final String path = Exporter.newEditedFilePath();
            return Futures.transformAsync(Futures.transformAsync(activity.applyStyle(new Stylist.StylistApply.ApplyBuilder(state != null ? state : new MakeupState(), info).build()),
                    EditViewActivity::render, MoreExecutors.directExecutor()),
                    result -> Futures.transform(write(current != null ? current.orientation : UIImageOrientation.ImageRotate0, result.getResultImage(), path),
                            exported -> {
                                Exporter.scanFile(path);
                                return exported;
                            }, MoreExecutors.directExecutor()),
                    MoreExecutors.directExecutor());
        }

        /** Writes the rendered edit to the path in the photo folder, which is made where it is missing. */
        private static ListenableFuture<Exporter.ExportResult> write(UIImageOrientation orientation, BitmapInput image, String path) {
            final SettableFuture<Exporter.ExportResult> folderFailed = SettableFuture.create();
            if (!Exporter.checkFolder(folderFailed, new File(Exporter.getOutputFolder()))) {
                return folderFailed;
            }
            return Exporter.getInstance().exportImage(orientation, image, path, Exporter.ExportFormat.JPEG);
        }
    }

    /**
     * Runs the task on the beautifier over the current edit; done when the beautifier finished
     * this task (with its result buffer, when the task asks for one).
     */
    private static ListenableFuture<BeautifierTaskInfo> render(final BeautifierTaskInfo taskInfo) {
        final SettableFuture<BeautifierTaskInfo> done = SettableFuture.create();
        KernelAccess.taskManager.addListener(new BeautifierManager.BeautifierTaskListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo finished) {
                if (finished != taskInfo) {
                    return;
                }
                KernelAccess.taskManager.removeListener(this);
                done.set(finished);
            }
        });
        KernelAccess.editCenter.setTaskInfo(taskInfo);
        return done;
    }

    /** The editor's photo viewer. */
    public static final class ViewController {
        private final EditViewActivity activity;

        ViewController(EditViewActivity activity) {
            this.activity = activity;
        }

        /** Loads the current edit into the viewer again. */
        public void refresh() {
            if (activity == null) {
                return;
            }
            final PanZoomViewer viewer = activity.findViewById(R.id.panZoomViewer);
            if (viewer != null) {
                final ImageLoader.Options options = new ImageLoader.Options();
                options.forceReload = true;
                viewer.loadBuffer(ImageLoader.BufferName.curView, options);
            }
        }
    }

    /** The feature panels on the editor (the last one added is on screen) and the photo's zoom. */
    public static final class PanelHost {
        private final EditViewActivity activity;
        private final List<PanelController> panels = new ArrayList<>();

        /** The feature panel's place and the place of a panel over it (none in the editor's layouts). */
        public final PanelPlace primaryPanel;
        public final PanelPlace secondaryPanel;

        PanelHost(EditViewActivity activity) {
            this.activity = activity;
            primaryPanel = new PanelPlace(activity, R.id.editViewPanel);
            secondaryPanel = new PanelPlace(activity, View.NO_ID);
        }

        public void addPanelListener(PanelController panel) {
            synchronized (panels) {
                panels.remove(panel);
                panels.add(panel);
            }
        }

        /** Zoom level 0 is the photo fitted to the viewer. */
        public void setZoomLevel(int level) {
            final PanZoomViewer viewer = activity.findViewById(R.id.panZoomViewer);
            if (viewer != null && level == 0) {
                viewer.resetZoom();
            }
        }
    }

    /** A place of the editor that holds a panel (a fragment in a container). */
    public static final class PanelPlace {
        private final EditViewActivity activity;
        private final int containerId;

        PanelPlace(EditViewActivity activity, int containerId) {
            this.activity = activity;
            this.containerId = containerId;
        }

        /** Takes the panel in the place off the screen; nothing when the place holds none. */
        public void close() {
            final Fragment panel = activity.getSupportFragmentManager().findFragmentById(containerId);
            if (panel != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(panel).commitAllowingStateLoss();
            }
        }
    }

    // ---- The makeup menu toolbar's side of the editor (MakeupMenuBottomToolbar), written from its calls.

    /** The beauty mode whose panel the menu opened last. */
    private BeautyMode currentBeautyMode = BeautyMode.UNDEFINED;
    /** The feature panel the menu put on screen last, or null. */
    private EditingSessionPanel activePanel;
    /** Whether the menu shows the editor busy; observeBusy waits for it to be cleared. */
    private final BehaviorSubject<Boolean> busyVisible = BehaviorSubject.createDefault(false);

    /** A busy session of the editor: its busy indicator shows until the session is closed. */
    public BusySession getBusySession() {
        return openSession(0L, 0);
    }

    /** Puts the feature panel in the editor's panel place (the caller commits); it is the active panel. */
    public FragmentTransaction replacePanel(EditingSessionPanel panel) {
        activePanel = panel;
        panelHost.addPanelListener(panel);
        return getSupportFragmentManager().beginTransaction().replace(R.id.editViewPanel, panel);
    }

    /** The feature panel on screen, or null. */
    public PanelController getActivePanel() {
        return activePanel;
    }

    public void setCurrentBeautyMode(BeautyMode mode) {
        currentBeautyMode = mode;
    }

    /** Completes once the menu no longer shows the editor busy. */
    public Completable observeBusy() {
        return busyVisible.filter(visible -> !visible).firstElement().ignoreElement();
    }

    /** Shows or clears the busy state; clearing it also takes the busy indicator down. */
    public void setBusyVisible(boolean visible) {
        if (!visible) {
            hideBusyIndicator();
        }
        busyVisible.onNext(visible);
    }

    /**
     * Leaving the feature panels (for Looks, once the panel's pending edit is done): the feature panel
     * on screen is taken off, and the fine-tune page's close and the panel's mode are dropped.
     */
    public void clearPendingState() {
        if (activePanel != null) {
            panelHost.primaryPanel.close();
            activePanel = null;
        }
        closeListener = EditingSessionPanel.CloseListener.noOp;
        currentBeautyMode = BeautyMode.UNDEFINED;
    }

    /** Whether the editor is in its looks mode (the looks list, not a feature's panel). */
    private boolean lookMode;

    public void setLookMode(boolean lookMode) {
        this.lookMode = lookMode;
    }

    public boolean isLookMode() {
        return lookMode;
    }

    /**
     * Opens a feature from outside the makeup menu (the look's details): its makeup mode, then its
     * beauty mode; selection is the item the feature is set with.
     */
    public void switchFeature(com.pf.ymk.model.MakeupMode makeupMode, BeautyMode beautyMode,
                              rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.ItemHolder<?> selection) {
        StatusManager.getInstance().setMakeupMode(makeupMode, true);
        setCurrentBeautyMode(beautyMode);
    }

    /** Back from the look's details to the image state (null: the current one): no feature is pending. */
    public void applyImageState(ImageStateInfo imageState) {
        clearPendingState();
    }

    /** A look picked off the editor's looks list was applied to the photo: the viewer shows the result. */
    public void onLookApplied(BeautifierTaskInfo result) {
        new ViewController(this).refresh();
    }

    /** A look was renamed (the look's details): the looks list shows the new name. */
    public void onLookRenamed(String lookGuid) {
        android.support.v7.widget.RecyclerView looks = findViewById(R.id.looks_recycler_view);
        if (looks != null && looks.getAdapter() != null) {
            looks.getAdapter().notifyDataSetChanged();
        }
    }
}
