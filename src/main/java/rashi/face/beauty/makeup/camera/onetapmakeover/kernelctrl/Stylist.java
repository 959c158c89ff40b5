package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.EyeShape;
import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import io.reactivex.Single;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.StylistFaceSync;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * Keeps the makeup being edited on the current photo and applies new makeup states to it, one at a
 * time on its own thread and under the face engine's lock. It also holds what the edit knows of
 * the selected face (its alignment, motion and warp values and size) and, for each feature that a
 * panel applies, whether that feature is applied.
 */
public final class Stylist {

    /** The state of one feature that a panel applies: whether an apply aimed at it has ended. */
    public static class AccessoryStylistState {
        private final String name;
        private volatile boolean applied;

        AccessoryStylistState(String name) {
            this.name = name;
        }

        public boolean isApplied() {
            return applied;
        }

        @Override
        public String toString() {
            return name + (applied ? " (applied)" : "");
        }
    }

    /** The wig's state, and the warp step of the wig on the face (see setFaceIndex). */
    public static final class WigState extends AccessoryStylistState {
        private volatile int index;
        private volatile boolean warped;

        WigState() {
            super("wig");
        }

        /** The number of warps of the wig the user ended (0 before the first). */
        public int getIndex() {
            return index;
        }

        /** Whether there is a wig to delete: one was applied, or warped on the face. */
        public boolean canClear() {
            return isApplied() || warped;
        }

        /** The wig's warps start over. */
        public void clear() {
            index = 0;
            warped = false;
        }
    }

    /** The kinds of face motion the edit dispatches to its observers. */
    public enum MotionName {
    }

    /** A makeup state to apply, with how the apply is run and shown. */
    public static final class StylistApply {
        final MakeupState state;
        final BeautifierTaskInfo taskInfo;
        final AccessoryStylistState target;
        final boolean busyIndicator;
        final int busyText;
        final boolean forceApply;
        final boolean isDefault;
        final boolean userClick;
        final FutureCallback<BeautifierTaskInfo> listener;

        private StylistApply(ApplyBuilder builder) {
            this.state = builder.state;
            this.taskInfo = builder.taskInfo;
            this.target = builder.target;
            this.busyIndicator = builder.busyIndicator;
            this.busyText = builder.busyText;
            this.forceApply = builder.forceApply;
            this.isDefault = builder.isDefault;
            this.userClick = builder.userClick;
            this.listener = builder.listener;
        }

        public static final class ApplyBuilder {
            private final MakeupState state;
            private final BeautifierTaskInfo taskInfo;
            private AccessoryStylistState target;
            private boolean busyIndicator;
            private int busyText;
            private boolean forceApply;
            private boolean isDefault;
            private boolean userClick;
            private FutureCallback<BeautifierTaskInfo> listener;
            /** Whether the apply changes the makeup (rather than only redrawing it). */
            private boolean changed;
            /** Whether the apply is kept in the edit's history (undo). */
            private boolean saveHistory;
            /** Whether the apply is a step of an ongoing edit (a drag) rather than its end. */
            private boolean interim;
            /** Whether the panel's seek bar is put away once the apply ends. */
            private boolean dismissSeekBar;

            public ApplyBuilder(MakeupState state, BeautifierTaskInfo taskInfo) {
                this.state = state;
                this.taskInfo = taskInfo;
            }

            /** The feature the apply is for; it counts as applied once the apply ends. */
            public ApplyBuilder withState(AccessoryStylistState target) {
                this.target = target;
                return this;
            }

            public ApplyBuilder withBusyIndicator(boolean enabled) {
                this.busyIndicator = enabled;
                return this;
            }

            public ApplyBuilder withBusyText(int stringResId) {
                this.busyText = stringResId;
                return this;
            }

            /** The apply is made even while the stylist refuses applies (setEnabled(false)). */
            public ApplyBuilder setForceApply(boolean forceApply) {
                this.forceApply = forceApply;
                return this;
            }

            /** Whether the apply is of the panel's default pick rather than one the user made. */
            public ApplyBuilder setDefault(boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            /** Whether the apply comes from the user's own click. */
            public ApplyBuilder setUserClick(boolean userClick) {
                this.userClick = userClick;
                return this;
            }

            public ApplyBuilder setChanged(boolean changed) {
                this.changed = changed;
                return this;
            }

            public ApplyBuilder setSaveHistory(boolean saveHistory) {
                this.saveHistory = saveHistory;
                return this;
            }

            public ApplyBuilder setInterim(boolean interim) {
                this.interim = interim;
                return this;
            }

            public ApplyBuilder setDismissSeekBar(boolean dismissSeekBar) {
                this.dismissSeekBar = dismissSeekBar;
                return this;
            }

            /** Told when the apply ends. */
            public ApplyBuilder setListener(FutureCallback<BeautifierTaskInfo> listener) {
                this.listener = listener;
                return this;
            }

            public StylistApply build() {
                return new StylistApply(this);
            }
        }
    }

    /** The folder of the files a wig's apply caches, below the working folder. */
    public static final String CACHE_FOLDER = Globals.getWorkingFolder() + "/stylist";

    private static final Stylist INSTANCE = new Stylist();

    public final AccessoryStylistState teethWhitener = new AccessoryStylistState("teeth whitener");
    public final AccessoryStylistState skinSmoother = new AccessoryStylistState("skin smoother");
    public final AccessoryStylistState shineRemoval = new AccessoryStylistState("shine removal");
    public final AccessoryStylistState redEyeRemoval = new AccessoryStylistState("red eye removal");
    public final AccessoryStylistState blemishRemoval = new AccessoryStylistState("blemish removal");
    public final AccessoryStylistState eyeBagRemovalState = new AccessoryStylistState("eye bag removal");
    public final AccessoryStylistState eyeSparkleState = new AccessoryStylistState("eye sparkle");
    public final AccessoryStylistState eyeEnlargerState = new AccessoryStylistState("eye enlarger");
    public final AccessoryStylistState faceReshaperState = new AccessoryStylistState("face reshaper");
    public final AccessoryStylistState noseEnhanceState = new AccessoryStylistState("nose enhance");
    public final AccessoryStylistState eyewearState = new AccessoryStylistState("eyewear");
    public final AccessoryStylistState necklaceState = new AccessoryStylistState("necklace");
    public final AccessoryStylistState hatState = new AccessoryStylistState("hat");
    public final AccessoryStylistState hairBandState = new AccessoryStylistState("hair band");
    public final AccessoryStylistState earringsState = new AccessoryStylistState("earrings");
    public final AccessoryStylistState contourEffect = new AccessoryStylistState("contour");
    public final AccessoryStylistState highlightEffect = new AccessoryStylistState("highlight");
    /** The eyebrow panel's preview applies. */
    public final AccessoryStylistState previewTarget = new AccessoryStylistState("eyebrow preview");
    private final WigState wigState = new WigState();

    private final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private volatile EditHolder editHolder = new EditHolder();
    private volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private volatile boolean enabled = true;
    /** The modes a panel turned off in the stylist (setModeEnabled). */
    private final Set<BeautyMode> disabledModes = Collections.newSetFromMap(new ConcurrentHashMap<BeautyMode, Boolean>());
    private volatile boolean modified;
    /** The radius of the eye contact circle the bird view draws on the eyes (no source sets it: 0). */
    private volatile float eyeContactRadius;
    /** See getPatternRegistry. */
    private final Set<String> patternRegistry = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Whether a panel's picks are applied as soon as they are made. */
    private volatile boolean autoApply;
    /** Whether the next apply keeps the image the engine holds instead of loading it again. */
    private volatile boolean skipReload;
    /** The pattern, palette and colours a panel picked, until commitPending() takes them. */
    private SkuUnit2.Pattern2 pendingPattern;
    private SkuUnit2.Palette pendingPalette;
    private List<YMKPrimitiveData.Color> pendingColors;
    private List<Integer> pendingIntensities;
    /** The picks the last commitPending() took. */
    private SkuUnit2.Pattern2 pattern;
    private SkuUnit2.Palette palette;
    private List<YMKPrimitiveData.Color> colors;
    private boolean changedByCommit;
    private NativeFaceResult alignData;
    private float[] motionValues;
    private float[] warpValues;
    private int faceWidth;
    private int faceHeight;
    /** The selected face's colour values, outline and eye shapes, as its settings give them. */
    private int primaryColor;
    private int secondaryColor;
    private FaceShape faceShape;
    private EyeShape leftEyeShape;
    private EyeShape rightEyeShape;

    /** The listener panels give their applies: an apply that ended leaves the edit modified. */
    public final FutureCallback<BeautifierTaskInfo> applyCallback = new FutureCallback<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            modified = true;
        }

        @Override
        public void onFailure(Throwable t) {
        }
    };

    private Stylist() {
    }

    public static Stylist getInstance() {
        return INSTANCE;
    }

    /** The stylist the kernel hands out (there is one). */
    public static Stylist create() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- the edit

    /** The makeup being edited, and the face alignment it was made on. */
    public EditHolder getEditHolder() {
        return editHolder;
    }

    /** Makes the state the makeup being edited. */
    public static void setSessionData(MakeupState state) {
        INSTANCE.editHolder.setMakeupState(state);
    }

    /** The beauty mode whose panel is editing. */
    public static void setBeautyMode(BeautyMode mode) {
        INSTANCE.beautyMode = mode;
    }

    /** While disabled, applies are refused. */
    public static void setEnabled(boolean enabled) {
        INSTANCE.enabled = enabled;
    }

    /** Turns the mode on or off in the stylist. */
    public void setModeEnabled(BeautyMode mode, boolean enabled) {
        if (enabled) {
            disabledModes.remove(mode);
        } else {
            disabledModes.add(mode);
        }
    }

    /** Whether applies are taken now (see setEnabled). */
    public boolean isApplyAllowed() {
        return enabled;
    }

    /** Readies the stylist for a session's applies: nothing picked is pending, nothing modified yet. */
    public void prepare() {
        clearPendingApply();
        modified = false;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public void setSkipReload(boolean skipReload) {
        this.skipReload = skipReload;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Forgets the edit: an empty makeup state, no feature applied, no face known. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.editHolder = new EditHolder();
            INSTANCE.modified = false;
            INSTANCE.alignData = null;
            INSTANCE.motionValues = null;
            INSTANCE.warpValues = null;
            INSTANCE.faceWidth = 0;
            INSTANCE.faceHeight = 0;
            INSTANCE.pendingPattern = INSTANCE.pattern = null;
            INSTANCE.pendingPalette = INSTANCE.palette = null;
            INSTANCE.pendingColors = INSTANCE.colors = null;
            INSTANCE.changedByCommit = false;
        }
        for (AccessoryStylistState state : INSTANCE.states()) {
            state.applied = false;
        }
    }

    /** Drops what the face engine keeps of the last apply, so the next one starts afresh. */
    public static void clearCache() {
        for (AccessoryStylistState state : INSTANCE.states()) {
            state.applied = false;
        }
    }

    private AccessoryStylistState[] states() {
        return new AccessoryStylistState[]{teethWhitener, skinSmoother, shineRemoval, redEyeRemoval, blemishRemoval,
                eyeBagRemovalState, eyeSparkleState, eyeEnlargerState, faceReshaperState, noseEnhanceState,
                eyewearState, necklaceState, hatState, hairBandState, earringsState, wigState,
                contourEffect, highlightEffect, previewTarget};
    }

    /** Whether eyewear of the pattern shows: it does once an eyewear apply has ended. */
    public boolean isAccessoryVisible(String patternId) {
        return !TextUtils.isEmpty(patternId) && eyewearState.isApplied();
    }

    public WigState getWigState() {
        return wigState;
    }

    // ---------------------------------------------------------------- the accessory panels' picks

    /** Whether the accessory panel's preview (its drawn accessories) stands in for the engine's result. */
    private volatile boolean previewEnabled;
    /** The colour (mask) picked for each accessory pattern, by pattern id. */
    private final Map<String, YMKPrimitiveData.Mask> accessoryMasks = new ConcurrentHashMap<>();
    /** Where the user placed each accessory on the photo. */
    private final Map<AccessoryDrawingCtrl.AccessoryType, AccessoryInfo> accessories = new ConcurrentHashMap<>();

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setMask(String patternId, YMKPrimitiveData.Mask mask) {
        accessoryMasks.put(patternId, mask);
    }

    /** The mask picked for the pattern, or null when none was. */
    public YMKPrimitiveData.Mask getMask(String patternId) {
        return accessoryMasks.get(patternId);
    }

    public void setAccessory(AccessoryDrawingCtrl.AccessoryType type, AccessoryInfo accessory) {
        accessories.put(type, accessory);
    }

    /** Forgets the accessory panel's picks (masks and placements) when the panel leaves. */
    public void release() {
        accessoryMasks.clear();
        accessories.clear();
        previewEnabled = false;
    }

    /**
     * The name the accessory's flags are kept under for the pattern. No source gives patterns
     * branches of their own, so it is the pattern's name.
     */
    public static String getBranchName(String patternName) {
        return patternName;
    }

    // ---------------------------------------------------------------- the wig panel's picks

    /** The intensity a wig starts with (the seek bar's middle, as MakeupState's wig item defaults). */
    private static final int DEFAULT_WIG_INTENSITY = 50;
    /** The wig selection's pattern and palette, and its flags (see MakeupState.WigItem). */
    private String wigPatternId = "";
    private String wigPaletteId = "";
    private boolean wigDefaultSelected;
    private boolean wigOverlayEnabled;
    /** Whether the wig is left out of the applies (the panel's preview shows it instead). */
    private volatile boolean bypassed;
    /** Whether the wig panel's applies run (it holds them while it sets up). */
    private volatile boolean running;
    /** The image the wig's next preview starts from (null: the photo). */
    private volatile Bitmap previewSource;

    public int getDefaultIntensity() {
        return DEFAULT_WIG_INTENSITY;
    }

    /**
     * Makes the state the makeup being edited; the wig's warps start over. The stand-in engine keeps
     * no faces of its own, so the face's index selects nothing here.
     */
    public void bind(MakeupState state, int faceIndex) {
        setSessionData(state);
        setFaceIndex(false, 0);
    }

    public void setBypassed(boolean bypassed) {
        this.bypassed = bypassed;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Takes the wig back into the applies when enable is set; answers whether it is in them. */
    public boolean tryEnable(boolean enable) {
        if (enable) {
            bypassed = false;
        }
        return !bypassed;
    }

    public void setPreviewSource(Bitmap source) {
        this.previewSource = source;
    }

    public synchronized void setSelection(String patternId, String paletteId) {
        this.wigPatternId = patternId == null ? "" : patternId;
        this.wigPaletteId = paletteId == null ? "" : paletteId;
    }

    /** Whether the pattern's wig is the default pick (kept only while it is the selection's pattern). */
    public synchronized void setSelectionFlag(String patternId, boolean defaultSelected) {
        this.wigDefaultSelected = defaultSelected && TextUtils.equals(patternId, wigPatternId);
    }

    public synchronized void setOverlayEnabled(boolean enabled) {
        this.wigOverlayEnabled = enabled;
    }

    /** The wig's warp step: 0 with warped off starts over, each ended warp counts one more. */
    public void setFaceIndex(boolean warped, int index) {
        wigState.warped = warped;
        wigState.index = index;
    }

    /**
     * The wig picks as the session's wig item: the picked pattern and palette (else the selection's
     * ids), their colours and first intensity, and the selection's flags.
     */
    public synchronized MakeupState.WigItem getSelectionState() {
        final String patternId = pendingPattern != null ? pendingPattern.getPatternGuid() : wigPatternId;
        final String paletteId = pendingPalette != null ? pendingPalette.getPaletteGuid() : wigPaletteId;
        final List<YMKPrimitiveData.ColorData> itemColors = new ArrayList<>();
        if (pendingColors != null) {
            for (YMKPrimitiveData.Color color : pendingColors) {
                itemColors.add(new YMKPrimitiveData.ColorData(color));
            }
        }
        final float strength = pendingIntensities == null || pendingIntensities.isEmpty() ? DEFAULT_WIG_INTENSITY : pendingIntensities.get(0);
        return new MakeupState.WigItem(pendingPalette != null ? pendingPalette.getSku() : SkuManager2.EMPTY_METADATA,
                patternId, paletteId, itemColors, strength, CACHE_FOLDER + "/" + patternId, null,
                wigDefaultSelected, wigOverlayEnabled);
    }

    // ---------------------------------------------------------------- the picks of a panel

    public synchronized void setPattern(SkuUnit2.Pattern2 pattern) {
        this.pendingPattern = pattern;
    }

    /** The pattern picked last (setPattern), or null. */
    public synchronized SkuUnit2.Pattern2 getPattern() {
        return pendingPattern;
    }

    public synchronized void setPalette(SkuUnit2.Palette palette) {
        this.pendingPalette = palette;
    }

    public synchronized void setColors(List<? extends YMKPrimitiveData.Color> colors) {
        this.pendingColors = colors != null ? new ArrayList<>(colors) : null;
    }

    /** The intensity of the picked colours (one for all). */
    public synchronized void setIntensity(int intensity) {
        this.pendingIntensities = Collections.singletonList(intensity);
    }

    /** The intensities of the picked colours; the first is the item's intensity. */
    public synchronized void setIntensities(List<Integer> intensities) {
        this.pendingIntensities = intensities != null ? new ArrayList<>(intensities) : null;
    }

    /** The picks as a makeup item: the palette's SKU, the pattern, palette, colours and first intensity. */
    public synchronized MakeupState.MakeupItem getCurrentItem() {
        if (pendingPattern == null || pendingPalette == null) {
            return null;
        }
        List<YMKPrimitiveData.ColorData> itemColors = new ArrayList<>();
        if (pendingColors != null) {
            for (YMKPrimitiveData.Color color : pendingColors) {
                itemColors.add(new YMKPrimitiveData.ColorData(color));
            }
        }
        float strength = pendingIntensities == null || pendingIntensities.isEmpty() ? 0 : pendingIntensities.get(0);
        return new MakeupState.MakeupItem(pendingPalette.getSku(), pendingPattern.getPatternGuid(),
                pendingPalette.getPaletteGuid(), null, itemColors, strength);
    }

    /** Takes the picks made since the last commit as the ones to apply. */
    public synchronized void commitPending() {
        changedByCommit = !Objects.equal(pattern, pendingPattern) || !Objects.equal(palette, pendingPalette)
                || !Objects.equal(colors, pendingColors);
        pattern = pendingPattern;
        palette = pendingPalette;
        colors = pendingColors;
    }

    /** Drops the picks made since the last commit: the committed ones stay the pending ones. */
    public synchronized void clearPendingApply() {
        pendingPattern = pattern;
        pendingPalette = palette;
        pendingColors = colors;
    }

    /** After a whole look is applied: the panels' picks are the committed ones again. */
    public void syncState() {
        clearPendingApply();
    }

    /** Whether the last commit took picks other than those it replaced. */
    public synchronized boolean hasPendingChange() {
        return changedByCommit;
    }

    // ---------------------------------------------------------------- applies

    /**
     * Makes the apply's state the makeup being edited, on the stylist's thread under the engine's
     * lock, and hands back its task info. The feature it is for then counts as applied. Fails with
     * IllegalStateException while the stylist is disabled.
     */
    public ListenableFuture<BeautifierTaskInfo> apply(final StylistApply request) {
        if (!enabled && !request.forceApply) {
            return Futures.immediateFailedFuture(new IllegalStateException("Stylist is disabled"));
        }
        final ListenableFuture<BeautifierTaskInfo> future = executor.submit(new Callable<BeautifierTaskInfo>() {
            @Override
            public BeautifierTaskInfo call() {
                synchronized (VenusHelper.getInstance().lock) {
                    editHolder.setMakeupState(request.state);
                    modified = true;
                }
                if (request.target != null) {
                    request.target.applied = true;
                }
                if (request.target == previewTarget && request.state != null && request.state.getEyebrow() != null) {
                    patternRegistry.add(request.state.getEyebrow().getPatternId());
                }
                return request.taskInfo;
            }
        });
        if (request.listener != null) {
            Futures.addCallback(future, request.listener, MoreExecutors.directExecutor());
        }
        return future;
    }

    /**
     * The photo drawn with the given makeup state, to compare with the edit. The stand-in engine
     * draws no makeup: it is the photo as it was opened (the session's first state). Fails when
     * the image cannot be loaded.
     */
    public ListenableFuture<Bitmap> createCompareBitmap(boolean fullQuality, MakeupState state) {
        return executor.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                final StatusManager statusManager = StatusManager.getInstance();
                final SessionState original = statusManager.getImageState(statusManager.getImageId()).getOriginalState();
                final BitmapInput image = original != null ? original.acquireEngineImage() : null;
                if (image == null) {
                    throw new IllegalStateException("no image to compare");
                }
                try {
                    final Bitmap bitmap = Bitmap.createBitmap((int) image.getWidth(), (int) image.getHeight(), Bitmap.Config.ARGB_8888);
                    image.copyToBitmap(bitmap);
                    return bitmap;
                } finally {
                    image.release();
                }
            }
        });
    }

    /**
     * The photo as edited now (the session's current state) as a bitmap, made on the stylist's
     * thread after the work queued before it; fails when the image cannot be loaded.
     */
    public ListenableFuture<Bitmap> captureBitmap() {
        return executor.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                final StatusManager statusManager = StatusManager.getInstance();
                final SessionState current = statusManager.getImageState(statusManager.getImageId()).getSessionState();
                final BitmapInput image = current != null ? current.acquireEngineImage() : null;
                if (image == null) {
                    throw new IllegalStateException("no image to capture");
                }
                try {
                    final Bitmap bitmap = Bitmap.createBitmap((int) image.getWidth(), (int) image.getHeight(), Bitmap.Config.ARGB_8888);
                    image.copyToBitmap(bitmap);
                    return bitmap;
                } finally {
                    image.release();
                }
            }
        });
    }

    /**
     * The captured photo (captureBitmap) for a caller whose filter (its activity) must still pass
     * when the capture starts; the stand-in engine keeps one photo size, so fullQuality changes
     * nothing.
     */
    /**
     * The engine's display pass over a layer of the photo (the engine is not rebuilt): a new bitmap
     * of the layer as it is, so the caller may recycle its own.
     */
    public static Bitmap processBitmap(Bitmap bitmap, boolean fullQuality) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public ListenableFuture<Bitmap> loadBitmap(com.pf.common.utility.HangupFilters.HangupFilter filter, boolean fullQuality) {
        if (!filter.pass()) {
            return Futures.immediateCancelledFuture();
        }
        return captureBitmap();
    }

    /** The stand-in engine keeps no makeup layers of its own (see createCompareBitmap): nothing to rebuild. */
    public void refreshLayers() {
    }

    /** The stand-in engine keeps no faces of its own: nothing to reload. */
    public void refreshFaces() {
    }

    /** The applies runTask queued, until clearTasks. */
    private final List<java.util.concurrent.Future<?>> tasks = new ArrayList<>();

    /**
     * Applies the makeup being edited (the status manager's) with the task's settings, taking the
     * picks made since the last commit. False while the stylist is disabled: nothing was started.
     */
    public boolean runTask(BeautifierTaskInfo info) {
        if (!enabled) {
            return false;
        }
        commitPending();
        final ListenableFuture<BeautifierTaskInfo> task = apply(new StylistApply.ApplyBuilder(StatusManager.getInstance().getDataEditCenter(), info).setListener(applyCallback).build());
        synchronized (this) {
            tasks.add(task);
        }
        return true;
    }

    /** Cancels the applies runTask queued that have not run yet. */
    public synchronized void clearTasks() {
        for (java.util.concurrent.Future<?> task : tasks) {
            task.cancel(false);
        }
        tasks.clear();
    }

    /** An apply runTask queued has not run yet. */
    public synchronized boolean hasPendingTasks() {
        for (java.util.concurrent.Future<?> task : tasks) {
            if (!task.isDone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the action on the main thread after the work queued on the stylist's thread by the end
     * of the current main-thread turn has run.
     */
    public void runAfterTasks(final Runnable action) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        main.post(() -> executor.execute(() -> main.post(action)));
    }

    /** The eyelashes item of the picks (getCurrentItem), or an item without SKU when nothing is picked. */
    public MakeupState.MakeupItem getEyelashesSetting() {
        final MakeupState.MakeupItem item = getCurrentItem();
        return item != null ? item : new MakeupState.MakeupItem(SkuManager2.EMPTY_METADATA);
    }

    /** Waits until the work queued on the stylist's thread before this call has run. */
    public void flush() {
        Futures.getUnchecked(executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }));
    }

    /** The eyebrow patterns whose 3D model the engine has loaded (an eyebrow preview of them was applied). */
    public Set<String> getPatternRegistry() {
        return patternRegistry;
    }

    /** Drops the eyebrow preview: the next eyebrow apply starts without it. */
    public void resetEyebrow() {
        previewTarget.applied = false;
    }

    public Single<BeautifierTaskInfo> applyAsync(StylistApply request) {
        return Single.fromFuture(apply(request));
    }

    // ---------------------------------------------------------------- the selected face

    /** The face data that looks are applied with, per session. */
    public StylistFaceSync.LookFaceStore getLookFaceStore() {
        return StylistFaceSync.LookFaceStore.INSTANCE;
    }

    /** The face data that eyebrows are edited with, per session. */
    public StylistFaceSync.EyebrowFaceStore getEyebrowFaceStore() {
        return StylistFaceSync.EyebrowFaceStore.INSTANCE;
    }

    /**
     * Keeps the alignment of the selected face; with modified the edit counts as changed.
     */
    public synchronized void setAlignData(NativeFaceResult alignData, boolean modified) {
        this.alignData = alignData != null ? new NativeFaceResult(alignData) : null;
        if (modified) {
            this.modified = true;
        }
    }

    public synchronized NativeFaceResult getAlignData() {
        return alignData != null ? new NativeFaceResult(alignData) : null;
    }

    public synchronized void setMotionValues(float[] values) {
        this.motionValues = values != null ? values.clone() : null;
    }

    public synchronized void setWarpValues(float[] values) {
        this.warpValues = values != null ? values.clone() : null;
    }

    public synchronized void setFaceSize(int width, int height) {
        this.faceWidth = width;
        this.faceHeight = height;
    }

    public synchronized void setPrimaryColor(int color) {
        this.primaryColor = color;
    }

    public synchronized void setSecondaryColor(int color) {
        this.secondaryColor = color;
    }

    /** Keeps the outline of the selected face; with modified the edit counts as changed. */
    public synchronized void setFaceShape(FaceShape shape, boolean modified) {
        this.faceShape = shape;
        if (modified) {
            this.modified = true;
        }
    }

    public synchronized void setEyeShapes(EyeShape left, EyeShape right) {
        this.leftEyeShape = left;
        this.rightEyeShape = right;
    }

    /** The eye model of the last face goes: the eye features count as not applied. */
    public void resetEyeModel() {
        clearApplied(eyeBagRemovalState, eyeSparkleState, eyeEnlargerState, redEyeRemoval);
    }

    /** The lip model of the last face goes: the mouth's feature counts as not applied. */
    public void resetLipModel() {
        clearApplied(teethWhitener);
    }

    /** The skin model of the last face goes: the skin features count as not applied. */
    public void resetSkinModel() {
        clearApplied(skinSmoother, shineRemoval, blemishRemoval);
    }

    /** The face effects (contour, highlight) count as not applied. */
    public void resetEffects() {
        clearApplied(contourEffect, highlightEffect);
    }

    private static void clearApplied(AccessoryStylistState... states) {
        for (AccessoryStylistState state : states) {
            state.applied = false;
        }
    }

    /** Sends the selected face's alignment to the edit, under the engine's lock. */
    public void updateFaceModel() {
        final NativeFaceResult align = getAlignData();
        synchronized (VenusHelper.getInstance().lock) {
            editHolder.setAlignData(align);
        }
    }

    /** The stand-in engine draws no makeup on the preview (see createCompareBitmap): nothing to redraw. */
    public void updatePreview() {
    }

    public float getEyeContactRadius() {
        return eyeContactRadius;
    }

    public void setEyeContactRadius(float eyeContactRadius) {
        this.eyeContactRadius = eyeContactRadius;
    }
}
