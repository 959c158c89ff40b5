/*
 * Holds the photo editor's status for each key: the current image id, path, stamp, face index and
 * modes, plus the undo/redo sessions of each image, and passes changes on to registered observers.
 * Instances come from a cache that fills lazily and is keyed by the object set with setKey, and
 * the default key maps to one holder instance. A setter or dispatcher that notifies captures its
 * values and posts a runnable to the main looper. Apart from the session dispatch, that runnable
 * copies the observer list under the instance lock and then calls each observer. The face methods
 * check the current image id and session, then write the chosen faces into the current
 * ImageStateInfo and the Stylist. Saves go through EditSession, either directly or as a queued
 * future.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.base.Preconditions2;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.LifecycleListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.DatabaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.validation.ImageIdValidator;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ImageSettings;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

/**
 * Only the observer lists are guarded by the lock on this instance. The other fields, except the
 * volatile ones and the concurrent stateMap, are read and written without synchronization.
 */
public class StatusManager {
    /**
     * Volatile so that a value written by setPatternGuid on one thread is seen on another.
     */
    private volatile String patternGuid;
    private volatile String paletteGuid;
    /**
     * Static, so every keyed instance shares it, and it gets a new random value each time the
     * class is loaded.
     */
    public static final UUID instanceId = UUID.randomUUID();
    // One instance per key; the default key maps to the shared holder instance.
    private static final LoadingCache<Object, StatusManager> instances = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        @Override
        public StatusManager load(Object key) throws Exception {
            // Keys are compared by identity here: only the exact NULL_KEY object yields the holder
            // instance. Any other key gets a new StatusManager, which the cache keeps for later
            // lookups of an equal key. NULL_KEY is declared below this cache, but load only runs
            // on the first getUnchecked, after class initialization has set it.
            return key == StatusManager.NULL_KEY ? StatusManager.InstanceHolder.instance : new StatusManager();
        }
    });
    /**
     * A private sentinel, so no caller can pass it by accident; resetKey restores it.
     */
    private static final Object NULL_KEY = new Object();
    /**
     * Volatile so that a key set on one thread is seen by getInstance on another.
     */
    private static volatile Object currentKey = StatusManager.NULL_KEY;
    // Returns true when both states describe the same edit, so saving can be skipped.
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker = (info, info1) -> shouldSkipSave(info, info1);
    /**
     * setImageIds stores it by reference and getImageIds hands it out read-only; it is null until
     * first set.
     */
    private List<Long> imageIds;
    /**
     * Index of the selected face; setImageStamp resets it to 0 whenever the stamp changes.
     */
    private int faceIndex;
    private String imagePath;
    private boolean previewEnabled;
    private BeautyFilm currentBundle;
    private boolean active;
    private boolean ready;
    private boolean dirty;
    private String tag;
    @Deprecated
    private MakeupState dataEditCenter;
    private String sessionName;
    private List<BeautyFilm> imageStates;
    @Deprecated
    private boolean legacyEnabled = true;
    /**
     * Backs the deprecated single-path accessors; setPath leaves exactly one entry in it.
     */
    private final List<String> paths;
    private long timestamp;
    /**
     * Bound to the main looper, so every posted dispatch below runs on the main thread, in the
     * order it was posted.
     */
    private final Handler mainHandler;
    /**
     * Each observer list is guarded by the lock on this instance: add and remove take it, and each
     * dispatch takes it to copy or walk the list.
     */
    private final List<SessionObserver> sessionObservers;
    private final List<ImageIdObserver> imageIdObservers;
    private final List<SnapshotObserver> snapshotObservers;
    private final List<TouchObserver> touchObservers;
    private final List<StyleObserver> styleObservers;
    private final List<BeautifierObserver> beautifierObservers;
    private final List<PathObserver> pathObservers;
    private final List<BufferObserver> bufferObservers;
    private final List<PreviewObserver> previewObservers;
    private final List<DatabaseObserver> databaseObservers;
    private final List<StampObserver> stampObservers;
    private final List<StateChangeObserver> stateChangeObservers;
    private final List<ZoomObserver> zoomObservers;
    private final List<NullPathObserver> nullPathObservers;
    private final List<RefreshObserver> refreshObservers;
    private final List<MakeupModeObserver> makeupModeObservers;
    private final List<ToggleObserver> toggleObservers;
    private final List<NamedValueObserver> namedValueObservers;
    private final List<LockObserver> lockObservers;
    private final List<MotionObserver> motionObservers;
    private final List<WigWarpObserver> wigObservers;
    private final List<LoadObserver> loadObservers;
    /**
     * -1 until the first setImageId; setImageId logs a stack trace when the id is set back to -1.
     */
    private long imageId;
    /**
     * -1 until the first setImageStamp; each new stamp is compared against this value.
     */
    private long imageStamp;
    private MakeupMode makeupMode;
    private BeautyMode beautyMode;
    private ItemSubType itemSubType;
    /** False while a panel or toolbar is animating in or out. */
    private volatile boolean panelIdle = true;
    /**
     * getImageState fills it lazily with one EditSession per image id. It is not final because
     * clearImageStates swaps in a new map.
     */
    private Map<Long, EditSession> stateMap;
    /**
     * Fine-tune sessions live here, apart from stateMap, and are reached through the
     * getFineTuneState family of methods and emptied by clearFineTuneSessions.
     */
    private final SessionManagerLocal localSessions;
    /**
     * Faces from the last setFaces call; callers only ever get copies through getFaces.
     */
    private final List<MakeupFaceData> faces;

    /**
     * Private, so instances come only from the cache loader or InstanceHolder. A value of -1 marks
     * the timestamp, image id and stamp as not yet set, and the modes start as UNDEFINED and NONE.
     */
    private StatusManager() {
        this.timestamp = -1L;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sessionObservers = new ArrayList();
        this.imageIdObservers = new ArrayList();
        this.snapshotObservers = new ArrayList();
        this.touchObservers = new ArrayList();
        this.styleObservers = new ArrayList();
        this.beautifierObservers = new ArrayList();
        this.pathObservers = new ArrayList();
        this.bufferObservers = new ArrayList();
        this.previewObservers = new ArrayList();
        this.databaseObservers = new ArrayList();
        this.stampObservers = new ArrayList();
        this.stateChangeObservers = new ArrayList();
        this.zoomObservers = new ArrayList();
        this.nullPathObservers = new ArrayList();
        this.refreshObservers = new ArrayList();
        this.makeupModeObservers = new ArrayList();
        this.toggleObservers = new ArrayList();
        this.namedValueObservers = new ArrayList();
        this.lockObservers = new ArrayList();
        this.motionObservers = new ArrayList();
        this.wigObservers = new ArrayList();
        this.loadObservers = new ArrayList();
        this.imageId = -1L;
        this.imageStamp = -1L;
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        this.stateMap = new ConcurrentHashMap();
        this.paths = new ArrayList();
        this.localSessions = new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);
        this.faces = new ArrayList();
    }

    /**
     * Like the timestamp and session-name accessors below, this pair only stores and returns a
     * field, with no dispatch and no locking.
     */
    @Deprecated
    public void setImageStates(List<BeautyFilm> states) {
        this.imageStates = states;
    }

    @Deprecated
    public List<BeautyFilm> getImageStates() {
        return this.imageStates;
    }

    @Deprecated
    public long getTimestamp() {
        return this.timestamp;
    }

    @Deprecated
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Deprecated
    public String getSessionName() {
        return this.sessionName;
    }

    @Deprecated
    public void setSessionName(String name) {
        this.sessionName = name;
    }

    /** The pattern the editing panel picked last (kept with the status while the panel edits). */
    public void setPatternGuid(String patternGuid) {
        this.patternGuid = patternGuid;
    }

    /** The palette the editing panel picked last. */
    public void setPaletteGuid(String paletteGuid) {
        this.paletteGuid = paletteGuid;
    }

    @Deprecated
    public MakeupState getDataEditCenter() {
        return this.dataEditCenter;
    }

    @Deprecated
    public void setDataEditCenter(MakeupState state) {
        this.dataEditCenter = state;
    }

    /**
     * Replaces the whole path list with a one-element list holding path; a null path is stored as
     * a null entry, since singletonList accepts null.
     */
    @Deprecated
    public void setPath(String path) {
        this.replacePaths(Collections.singletonList(path));
    }

    /**
     * Returns the first stored path, or an empty string when the list is empty.
     */
    @Deprecated
    public String getPath() {
        return !this.paths.isEmpty() ? this.paths.get(0) : "";
    }

    /**
     * Clears before copying, so the list never mixes old and new paths.
     */
    @Deprecated
    private void replacePaths(List<String> paths) {
        this.paths.clear();
        // A null argument just leaves the list empty.
        if (paths != null) {
            this.paths.addAll(paths);
        }

    }

    @Deprecated
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Looks up the instance for the current key and creates it on first use. The key is read once
     * per call, so a concurrent setKey can make two calls in a row return different instances.
     */
    public static StatusManager getInstance() {
        return instances.getUnchecked(currentKey);
    }

    /**
     * Rejects null with the given message before anything changes;
     * KernelAccess.refreshStatusManager runs only after the new key is stored.
     */
    public static void setKey(Object key) {
        currentKey = Preconditions2.checkNotNull(key, "key can't be null");
        KernelAccess.refreshStatusManager();
    }

    /**
     * Goes back to the shared default instance; instances created for other keys stay in the
     * cache, since no eviction is configured.
     */
    public static void resetKey() {
        currentKey = NULL_KEY;
        KernelAccess.refreshStatusManager();
    }

    /**
     * Adding is idempotent: the contains check keeps each observer registered once, so a second
     * add does nothing and a single remove detaches it. The lock is the same monitor the dispatch
     * runnables take.
     */
    public void addSessionObserver(SessionObserver observer) {
        synchronized(this) {
            if (!this.sessionObservers.contains(observer)) {
                this.sessionObservers.add(observer);
            }

        }
    }

    /**
     * Removing an observer that is not registered does nothing.
     */
    public void removeSessionObserver(SessionObserver observer) {
        synchronized(this) {
            if (this.sessionObservers.contains(observer)) {
                this.sessionObservers.remove(observer);
            }

        }
    }

    public void addImageIdObserver(ImageIdObserver observer) {
        synchronized(this) {
            if (!this.imageIdObservers.contains(observer)) {
                this.imageIdObservers.add(observer);
            }

        }
    }

    public void removeImageIdObserver(ImageIdObserver observer) {
        synchronized(this) {
            if (this.imageIdObservers.contains(observer)) {
                this.imageIdObservers.remove(observer);
            }

        }
    }

    public void addSnapshotObserver(SnapshotObserver observer) {
        synchronized(this) {
            if (!this.snapshotObservers.contains(observer)) {
                this.snapshotObservers.add(observer);
            }

        }
    }

    public void removeSnapshotObserver(SnapshotObserver observer) {
        synchronized(this) {
            if (this.snapshotObservers.contains(observer)) {
                this.snapshotObservers.remove(observer);
            }

        }
    }

    public void addTouchObserver(TouchObserver observer) {
        synchronized(this) {
            if (!this.touchObservers.contains(observer)) {
                this.touchObservers.add(observer);
            }

        }
    }

    public void removeTouchObserver(TouchObserver observer) {
        synchronized(this) {
            if (this.touchObservers.contains(observer)) {
                this.touchObservers.remove(observer);
            }

        }
    }

    /**
     * StyleObserver, TouchObserver, SnapshotObserver and LockObserver declare no methods, so for
     * those types registration only keeps the object in its list.
     */
    public void addStyleObserver(StyleObserver observer) {
        synchronized(this) {
            if (!this.styleObservers.contains(observer)) {
                this.styleObservers.add(observer);
            }

        }
    }

    public void addBeautifierObserver(BeautifierObserver observer) {
        synchronized(this) {
            if (!this.beautifierObservers.contains(observer)) {
                this.beautifierObservers.add(observer);
            }

        }
    }

    public void removeBeautifierObserver(BeautifierObserver observer) {
        synchronized(this) {
            if (this.beautifierObservers.contains(observer)) {
                this.beautifierObservers.remove(observer);
            }

        }
    }

    public void addBufferObserver(BufferObserver observer) {
        synchronized(this) {
            if (!this.bufferObservers.contains(observer)) {
                this.bufferObservers.add(observer);
            }

        }
    }

    public void removeBufferObserver(BufferObserver observer) {
        synchronized(this) {
            if (this.bufferObservers.contains(observer)) {
                this.bufferObservers.remove(observer);
            }

        }
    }

    public void addPreviewObserver(PreviewObserver observer) {
        synchronized(this) {
            if (!this.previewObservers.contains(observer)) {
                this.previewObservers.add(observer);
            }

        }
    }

    public void removePreviewObserver(PreviewObserver observer) {
        synchronized(this) {
            if (this.previewObservers.contains(observer)) {
                this.previewObservers.remove(observer);
            }

        }
    }

    public void addStateChangeObserver(StateChangeObserver observer) {
        synchronized(this) {
            if (!this.stateChangeObservers.contains(observer)) {
                this.stateChangeObservers.add(observer);
            }

        }
    }

    public void removeStateChangeObserver(StateChangeObserver observer) {
        synchronized(this) {
            if (this.stateChangeObservers.contains(observer)) {
                this.stateChangeObservers.remove(observer);
            }

        }
    }

    public void addStampObserver(StampObserver observer) {
        synchronized(this) {
            if (!this.stampObservers.contains(observer)) {
                this.stampObservers.add(observer);
            }

        }
    }

    public void removeStampObserver(StampObserver observer) {
        synchronized(this) {
            if (this.stampObservers.contains(observer)) {
                this.stampObservers.remove(observer);
            }

        }
    }

    public void addZoomObserver(ZoomObserver observer) {
        synchronized(this) {
            if (!this.zoomObservers.contains(observer)) {
                this.zoomObservers.add(observer);
            }

        }
    }

    public void removeZoomObserver(ZoomObserver observer) {
        synchronized(this) {
            if (this.zoomObservers.contains(observer)) {
                this.zoomObservers.remove(observer);
            }

        }
    }

    public void addNullPathObserver(NullPathObserver observer) {
        synchronized(this) {
            if (!this.nullPathObservers.contains(observer)) {
                this.nullPathObservers.add(observer);
            }

        }
    }

    public void removeNullPathObserver(NullPathObserver observer) {
        synchronized(this) {
            if (this.nullPathObservers.contains(observer)) {
                this.nullPathObservers.remove(observer);
            }

        }
    }

    public void addRefreshObserver(RefreshObserver observer) {
        synchronized(this) {
            if (!this.refreshObservers.contains(observer)) {
                this.refreshObservers.add(observer);
            }

        }
    }

    public void removeRefreshObserver(RefreshObserver observer) {
        synchronized(this) {
            if (this.refreshObservers.contains(observer)) {
                this.refreshObservers.remove(observer);
            }

        }
    }

    public void addLockObserver(LockObserver observer) {
        synchronized(this) {
            if (!this.lockObservers.contains(observer)) {
                this.lockObservers.add(observer);
            }

        }
    }

    public void removeLockObserver(LockObserver observer) {
        synchronized(this) {
            if (this.lockObservers.contains(observer)) {
                this.lockObservers.remove(observer);
            }

        }
    }

    public void addLoadObserver(LoadObserver observer) {
        synchronized(this) {
            if (!this.loadObservers.contains(observer)) {
                this.loadObservers.add(observer);
            }

        }
    }

    public void removeLoadObserver(LoadObserver observer) {
        synchronized(this) {
            if (this.loadObservers.contains(observer)) {
                this.loadObservers.remove(observer);
            }

        }
    }

    public void addMotionObserver(MotionObserver observer) {
        synchronized(this) {
            if (!this.motionObservers.contains(observer)) {
                this.motionObservers.add(observer);
            }

        }
    }

    public void removeMotionObserver(MotionObserver observer) {
        synchronized(this) {
            if (this.motionObservers.contains(observer)) {
                this.motionObservers.remove(observer);
            }

        }
    }

    public void addWigObserver(WigWarpObserver observer) {
        synchronized(this) {
            if (!this.wigObservers.contains(observer)) {
                this.wigObservers.add(observer);
            }

        }
    }

    public void removeWigObserver(WigWarpObserver observer) {
        synchronized(this) {
            if (this.wigObservers.contains(observer)) {
                this.wigObservers.remove(observer);
            }

        }
    }

    /**
     * Plain read with no synchronization; the field is not volatile.
     */
    public BeautyFilm getCurrentBundle() {
        return this.currentBundle;
    }

    public void setCurrentBundle(final BeautyFilm currentBundle) {
        // The bundle is stored before the post, so a getter on this thread sees it at once, while
        // observers only hear of it later on the main thread.
        this.currentBundle = currentBundle;
        // Like the other dispatchers, this one delivers the bundle passed to this call. Observers
        // are called while the lock on this instance is held.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is reentrant, so an observer called here can still call synchronized
                // methods of this instance on the main thread.
                synchronized(StatusManager.this) {
                    Iterator iterator = StatusManager.this.sessionObservers.iterator();

                    while(iterator.hasNext()) {
                        StatusManager.SessionObserver observer = (StatusManager.SessionObserver)iterator.next();
                        observer.onSession(currentBundle);
                    }

                }
            }
        });
    }

    public long getImageId() {
        return this.imageId;
    }

    /**
     * Only a changed id is stored and dispatched, so setting the same id twice sends one
     * notification. transId is passed unchanged to each observer along with the id.
     */
    public void setImageId(final long id, final UUID transId) {
        if (this.imageId != id) {
            if (id == -1L) {
                // The Throwable only gives the log a stack trace of who cleared the id; it is
                // never thrown.
                Log.d("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
            }

            this.imageId = id;
            // The id and path are copied into locals at call time, so observers get the values of
            // this call even if later setters run before the post executes. The path is whatever
            // was stored when the id changed.
            final long imageId = this.imageId;
            final Object path = this.imagePath;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Collection<ImageIdObserver> all;
                    synchronized(StatusManager.this) {
                        // The list is copied under the lock and walked outside it, so callbacks
                        // can add or remove observers without disturbing the loop and without
                        // holding the lock.
                        all = new ArrayList<>(StatusManager.this.imageIdObservers);
                    }

                    for (ImageIdObserver observer : all) {
                        observer.onImageId(imageId, path, transId);
                    }

                }
            });
        }
    }

    public List<Long> getImageIds() {
        // Returns a read-only view, not a copy, so later changes to the list passed into
        // setImageIds show through.
        return this.imageIds == null ? null : Collections.unmodifiableList(this.imageIds);
    }

    public void setImageIds(List<Long> ids, UUID transId) {
        // Compares by reference: passing the same list object does nothing, while an equal but
        // distinct list replaces it. No observer is notified either way.
        if (this.imageIds != ids) {
            this.imageIds = ids;
        }
    }

    public void setImagePath(String imagePath) {
        // Only a path that Preconditions2.equal finds different from the stored one is stored and
        // dispatched.
        if (!Preconditions2.equal(this.imagePath, imagePath)) {
            this.imagePath = imagePath;
            final String path = this.imagePath;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Collection<PathObserver> all;
                    synchronized(StatusManager.this) {
                        all = new ArrayList<>(StatusManager.this.pathObservers);
                    }

                    for (PathObserver pathObserver : all) {
                        pathObserver.onPath(path);
                    }

                }
            });
        }
    }

    public long getImageStamp() {
        return this.imageStamp;
    }

    public void setImageStamp(final long imageStamp) {
        // A new stamp resets faceIndex to 0 before observers hear of it, so a face selection made
        // under the old stamp does not carry over.
        if (this.imageStamp != imageStamp) {
            this.imageStamp = imageStamp;
            this.faceIndex = 0;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Collection<StampObserver> all;
                    synchronized(StatusManager.this) {
                        all = new ArrayList<>(StatusManager.this.stampObservers);
                    }

                    for (StampObserver stampObserver : all) {
                        stampObserver.onStamp(imageStamp);
                    }

                }
            });
        }
    }

    public int getFaceIndex() {
        return this.faceIndex;
    }

    /**
     * No range check is made; callers must keep the index within the faces of the current image.
     */
    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public MakeupMode getMakeupMode() {
        return this.makeupMode;
    }

    /**
     * With dispatch false the mode is stored silently. With dispatch true, makeup-mode observers
     * get the stored value on the main thread.
     */
    public void setMakeupMode(MakeupMode makeupMode, boolean dispatch) {
        this.makeupMode = makeupMode;
        if (dispatch) {
            this.dispatchMakeupMode(this.makeupMode);
        }

    }

    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }

    public ItemSubType getItemSubType() {
        return this.itemSubType;
    }

    /**
     * The field is volatile, so touch handling on one thread sees changes made on another.
     */
    public void setPanelIdle(boolean idle) {
        this.panelIdle = idle;
    }

    /** The makeup menu takes touches while the panels are idle (no toolbar fading in or out). */
    public boolean isMenuEnabled() {
        return this.panelIdle;
    }

    public void setItemSubType(ItemSubType itemSubType) {
        this.itemSubType = itemSubType;
    }

    public void setBeautyMode(BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }

    /**
     * Posts even when no observer is registered; id and event reach each observer unchanged.
     */
    public void dispatchDatabaseChange(final long id, final DatabaseEvent event) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<DatabaseObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.databaseObservers);
                }

                for (DatabaseObserver databaseObserver : all) {
                    databaseObserver.onDatabaseChange(id, event);
                }

            }
        });
    }

    /**
     * Package-private, so only code in this package can raise state-change events.
     */
    void dispatchStateChange(final ImageStateChangedEvent event) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<StateChangeObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.stateChangeObservers);
                }

                for (StateChangeObserver stateChangeObserver : all) {
                    stateChangeObserver.onStateChange(event);
                }

            }
        });
    }

    /**
     * The arguments are captured as they are, so observers see the same result, pair and task
     * objects passed here.
     */
    public void dispatchBeautifier(final NativeFaceResult result, final FaceDataUnit.FacialFeaturePair pair, final BeautifierTaskInfo taskInfo) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<BeautifierObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.beautifierObservers);
                }

                for (BeautifierObserver observer : all) {
                    observer.onBeautifier(result, pair, taskInfo);
                }

            }
        });
    }

    /**
     * name reaches each buffer observer as it was passed in.
     */
    public void dispatchBuffer(final ImageLoader.BufferName name) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<BufferObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.bufferObservers);
                }

                for (BufferObserver observer : all) {
                    observer.onBuffer(name);
                }

            }
        });
    }

    /**
     * Carries no data, so observers must query this instance for whatever they need when onLoad
     * runs.
     */
    public void dispatchLoad() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<LoadObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.loadObservers);
                }

                for (LoadObserver observer : all) {
                    observer.onLoad();
                }

            }
        });
    }

    /**
     * The zoom state and progress are forwarded unchanged, and no range is checked on progress.
     */
    public void dispatchZoom(final PanZoomViewer.ZoomState zoom, final int progress) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<ZoomObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.zoomObservers);
                }

                for (ZoomObserver observer : all) {
                    observer.onZoom(zoom, progress);
                }

            }
        });
    }

    /**
     * Logs a NotAnError with its stack trace to record the caller before posting.
     */
    public void dispatchNullImagePath() {
        Log.d("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<NullPathObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.nullPathObservers);
                }

                for (NullPathObserver observer : all) {
                    observer.onNullPath();
                }

            }
        });
    }

    /**
     * Like dispatchLoad, this carries no data to the observers.
     */
    public void dispatchRefresh() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<RefreshObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.refreshObservers);
                }

                for (RefreshObserver observer : all) {
                    observer.onRefresh();
                }

            }
        });
    }

    @Deprecated
    public static void applySettings(ImageSettings settings) {
        // Does nothing when no edit view activity is registered with Globals.
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            activity.applyImageSettings(settings);
        }

    }

    /**
     * Reads the undo/redo state on the calling thread and posts only the button updates to the UI
     * thread. Nothing happens without an edit view activity.
     */
    public void refreshUiState() {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            long imageId = getInstance().getImageId();
            EditSession session;
            // In fine-tune mode the local fine-tune session is read; otherwise the global
            // per-image session is used, which getImageState creates if it is missing.
            if (isFineTuneMode()) {
                session = this.getFineTuneState(imageId);
            } else {
                session = this.getImageState(imageId);
            }

            final boolean undoFlag = session.canUndo();
            final boolean redoFlag = session.canRedo();
            // Save is enabled whenever any step can be undone or redone; for example, undo false
            // and redo true gives save true.
            final boolean saveFlag = undoFlag || redoFlag;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The beauty mode is read when the runnable runs, not when it was posted.
                    if (StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                        boolean wigApplied = false;
                        // In wig mode an applied wig also enables save: with no undo or redo steps
                        // but state.isApplied() true, the fourth argument is true. A null wig
                        // state counts as not applied.
                        Stylist.WigState state = Stylist.getInstance().getWigState();
                        if (state != null) {
                            wigApplied = state.isApplied();
                        }

                        // Compact mode only updates undo and redo; the save flag is not used
                        // there.
                        if (activity.isCompactMode()) {
                            activity.updateUndoRedo(undoFlag, redoFlag);
                        } else {
                            activity.updateToolbarButtons(undoFlag, undoFlag, redoFlag, saveFlag || wigApplied);
                        }
                    } else if (activity.isCompactMode()) {
                        activity.updateUndoRedo(undoFlag, redoFlag);
                    } else {
                        activity.updateToolbarButtons(undoFlag, undoFlag, redoFlag, saveFlag);
                    }

                }
            });
        }
    }

    /**
     * False when no edit view activity is registered.
     */
    private static boolean isFineTuneMode() {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        return activity != null && activity.isInFineTune();
    }

    public boolean isPreviewEnabled() {
        return this.previewEnabled;
    }

    /**
     * Dispatches on every call, even when the value has not changed.
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
        final boolean enabled = this.previewEnabled;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<PreviewObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.previewObservers);
                }

                for (PreviewObserver observer : all) {
                    observer.onPreview(enabled);
                }

            }
        });
    }

    @Deprecated
    public void setLegacyEnabled(boolean enabled) {
        this.legacyEnabled = enabled;
    }

    @Deprecated
    public boolean isLegacyEnabled() {
        return this.legacyEnabled;
    }

    /**
     * For an unknown id this lookup also stores a new EditSession tagged "_global", so it adds an
     * entry even for id -1 before any image is set.
     */
    @Deprecated
    public EditSession getImageState(long imageId) {
        if (!this.stateMap.containsKey(imageId)) {
            this.stateMap.put(imageId, new EditSession(imageId, "_global"));
        }

        return this.stateMap.get(imageId);
    }

    public EditSession getCurrentImageState() {
        return this.getImageState(this.getImageId());
    }

    /**
     * Disposes the session before dropping it from the map; an unknown id is ignored.
     */
    public void removeImageState(long imageId) {
        EditSession state = this.stateMap.get(imageId);
        if (state != null) {
            state.dispose();
            this.stateMap.remove(imageId);
        }
    }

    /**
     * Each session is disposed, then the whole map is replaced rather than cleared. An empty map
     * is left as it is.
     */
    public void clearImageStates() {
        if (this.stateMap.size() != 0) {
            Iterator iterator = this.stateMap.values().iterator();

            while(iterator.hasNext()) {
                EditSession state = (EditSession)iterator.next();
                state.dispose();
            }

            this.stateMap = new ConcurrentHashMap();
        }
    }

    /**
     * containsKey is checked first, so asking about an unknown id does not create a session; only
     * an existing session with a non-null current info counts.
     */
    public boolean hasImageState(long imageId) {
        return this.stateMap.containsKey(imageId) && this.getImageState(imageId).getCurrentInfo() != null;
    }

    /**
     * Creates a session for an unknown id, then returns its current info, which may be null.
     */
    public ImageStateInfo getImageStateInfo(long imageId) {
        return this.getImageState(imageId).getCurrentInfo();
    }

    /**
     * Saves synchronously on the caller's thread into the session for info.imageId, with no
     * fine-tune tab.
     */
    public void setImageState(ImageStateInfo info, BitmapInput bufferInput) {
        this.getImageState(info.imageId).save(info, bufferInput, FineTuneToolBar.FineTuneTabType.NONE);
    }

    /**
     * Returns true when the save should be skipped. While the color-picker SKU downloader is
     * active it returns false, so the state is saved. If either side is null it returns true. Two
     * states of the same type whose type has shouldOverrideSession set count as the same.
     * Otherwise selectedIndex, makeupMode, beautyMode and type must all match, and itemSubType
     * must also match when both are FACE_CONTOUR. For example, two FACE_CONTOUR states with index
     * 2 and different subtypes give false, so the save goes ahead.
     */
    private static Boolean shouldSkipSave(ImageStateInfo old, ImageStateInfo curr) throws Exception {
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            return false;
        } else if (old != null && curr != null) {
            if (old.type == curr.type && old.type.shouldOverrideSession) {
                return true;
            } else {
                boolean itemSubTypeChecked = true;
                if (old.beautyMode == BeautyMode.FACE_CONTOUR && curr.beautyMode == BeautyMode.FACE_CONTOUR) {
                    itemSubTypeChecked = old.itemSubType == curr.itemSubType;
                }

                boolean sameState = old.selectedIndex == curr.selectedIndex && old.makeupMode == curr.makeupMode && old.beautyMode == curr.beautyMode && itemSubTypeChecked && old.type == curr.type;
                return sameState;
            }
        } else {
            return true;
        }
    }

    /**
     * AsyncTask.SERIAL_EXECUTOR runs one task at a time in submission order, so saves queued
     * through this overload apply in call order.
     */
    public ListenableFuture<ImageStateInfo> saveImageStateAsync(ImageStateInfo info, BitmapInput bufferInput) {
        return this.saveImageStateAsync(info, bufferInput, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> saveImageStateAsync(final ImageStateInfo info, final BitmapInput bufferInput, Executor executor) {
        // The session is resolved on the calling thread before the task is queued, so a later
        // change of image id does not redirect this save.
        final EditSession session = this.getImageState(info.imageId);
        ListenableFutureTask task = ListenableFutureTask.create(new Callable<ImageStateInfo>() {
            @Override
            public ImageStateInfo call() throws Exception {
                // A false result becomes an IOException, so the returned future fails and get()
                // throws an ExecutionException wrapping it. On success the future yields the same
                // info object.
                boolean saved = session.saveIfChanged(info, bufferInput, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.sameStateChecker);
                if (!saved) {
                    throw new IOException("save image state failed...");
                } else {
                    return info;
                }
            }
        });
        // The task itself is the returned future, so callers can attach listeners or wait on it
        // whether or not it has started.
        executor.execute(task);
        return task;
    }

    /**
     * Deletes the local session, global session and saved-buffer folders under the working folder;
     * the global folder is the one getGlobalSessionPath returns.
     */
    public static void clearSessionFiles() {
        String sessionLocalPath = Globals.getWorkingFolder() + "/session_local";
        String sessionGlobalPath = Globals.getWorkingFolder() + "/session_global";
        String savedBufferPath = Globals.getWorkingFolder() + "/_imagebuffer_saved";
        FileUtils2.deleteRecursively(new File(sessionLocalPath));
        FileUtils2.deleteRecursively(new File(sessionGlobalPath));
        FileUtils2.deleteRecursively(new File(savedBufferPath));
    }

    /**
     * Removes only the fine-tune folder; the in-memory fine-tune sessions are emptied separately
     * by clearFineTuneSessions.
     */
    public static void clearFineTuneFiles() {
        String sessionFineTunePath = Globals.getWorkingFolder() + "/session_fine_tune";
        FileUtils2.deleteRecursively(new File(sessionFineTunePath));
    }

    /**
     * The same folder that clearSessionFiles deletes.
     */
    public static String getGlobalSessionPath() {
        return Globals.getWorkingFolder() + "/session_global";
    }

    public static String getLargePhotoPath() {
        return Globals.getWorkingFolder() + "/largephoto";
    }

    /**
     * Makes the given face the only face of the current image. It is shown and selected at index 0
     * in the viewer, stored in the current info as the selection and the secondary images, and its
     * makeup data becomes the align data. A null face, an id that is neither valid nor reserved,
     * or a missing current info, activity or viewer each end the call with no change. Unlike
     * applyFaceResult, it leaves the Stylist and the stored faces alone.
     */
    public void addFace(MakeupFaceData face) {
        if (face != null) {
            // The id is boxed to Long so it can be checked against the ReservedIds collection.
            Long id = this.getImageId();
            if (ImageIdValidator.isValid(id) || ViewEngine.ReservedIds.contains(id)) {
                ImageStateInfo info = KernelAccess.statusManager.getCurrentImageState().getCurrentInfo();
                if (info != null) {
                    BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
                    if (activity != null) {
                        ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                        if (imageViewer != null) {
                            List<MakeupFaceData> uiFaces = new ArrayList();
                            uiFaces.add(face);
                            imageViewer.faceState.showFaces(uiFaces);
                            imageViewer.faceState.selectFace(0);
                            info.select(uiFaces, 0);
                            info.setSecondaryImages(uiFaces);
                            info.getEditData().setAlignData(uiFaces.get(0).getMakeupData());
                        }
                    }
                }
            }
        }
    }

    /**
     * Each failure path calls onFailure, which is skipped when callback is null. The checks run in
     * order: the image id must be valid or reserved, the current session must not be busy, and an
     * edit view activity must exist.
     */
    public void detectFaces(final VenusHelper.FaceDetectCallback callback) {
        Long id = this.getImageId();
        if (!ImageIdValidator.isValid(id) && !ViewEngine.ReservedIds.contains(id)) {
            if (callback != null) {
                callback.onFailure();
            }

        } else if (this.getCurrentImageState().isBusy()) {
            if (callback != null) {
                callback.onFailure();
            }

        } else {
            BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
            if (activity == null) {
                if (callback != null) {
                    callback.onFailure();
                }

            } else {
                // The FaceDataUnit index and the viewer are read once here, before any detection
                // starts.
                final int manualDetectFaceIndex = FaceDataUnit.getCurrentIndex();
                final ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                // When FaceDataUnit reports any index other than -2, its stored UI faces are shown
                // and returned as they are, with that index selected, and no detection runs.
                if (manualDetectFaceIndex != -2) {
                    if (imageViewer != null) {
                        imageViewer.faceState.showFaces(FaceDataUnit.getUiFaces());
                        imageViewer.faceState.selectFace(manualDetectFaceIndex);
                    }

                    if (callback != null) {
                        callback.onComplete(FaceDataUnit.getUiFaces());
                    }

                } else {
                    // The buffer is taken at scale 1.0. It must be released on both the success
                    // and the failure path of the detection callback, or here when there is no
                    // current info to detect with.
                    final BitmapInput input = ViewEngine.getInstance().getImageBuffer(id, 1.0D, null);
                    // Nothing was acquired on this path, so only the failure is reported.
                    if (input == null) {
                        if (callback != null) {
                            callback.onFailure();
                        }

                    } else {
                        final ImageStateInfo info = this.getCurrentImageState().getCurrentInfo();
                        if (info == null) {
                            input.release();
                            if (callback != null) {
                                callback.onFailure();
                            }

                            return;
                        }

                        // Detection uses the orientation of the current info. info and imageViewer
                        // are captured now, so the results go to the state and viewer that were
                        // current at call time, even if the image changes before the callback.
                        VenusHelper.getInstance().detectFaces(input, info.orientation, new VenusHelper.FaceDetectCallback() {
                            @Override
                            public void onComplete(List<MakeupFaceData> networkFaces) {
                                Log.d("StatusManager", "detectFaces onComplete start");
                                // The stored faces are replaced before the viewer and info are
                                // updated, so getFaces already returns the new list while the rest
                                // of this callback runs.
                                StatusManager.this.setFaces(networkFaces);
                                // The index stays -1 when nothing was found, so selectFace
                                // receives -1 and applyFaceResult only stores the empty list;
                                // otherwise the face chosen by findMainFaceIndex is selected.
                                Integer networkIndex = -1;
                                if (!networkFaces.isEmpty()) {
                                    networkIndex = VenusHelper.findMainFaceIndex(networkFaces);
                                }

                                if (imageViewer != null) {
                                    imageViewer.faceState.showFaces(networkFaces);
                                    imageViewer.faceState.selectFace(networkIndex);
                                }

                                StatusManager.applyFaceResult(info, networkFaces, networkIndex);
                                // The buffer is released after applyFaceResult and before the
                                // caller's callback runs.
                                input.release();
                                Log.d("StatusManager", "detectFaces onComplete end");
                                if (callback != null) {
                                    callback.onComplete(networkFaces);
                                }

                            }

                            @Override
                            public void onFailure() {
                                input.release();
                                if (callback != null) {
                                    callback.onFailure();
                                }

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Like detectFaces, but with faces already detected elsewhere: no busy check and no buffer,
     * and the faces stored by setFaces are left unchanged. The id and the current info are checked
     * before the activity.
     */
    public void applyDetectedFaces(VenusHelper.FaceDetectCallback callback, List<MakeupFaceData> detectedFaces) {
        Long id = this.getImageId();
        if (!ImageIdValidator.isValid(id) && !ViewEngine.ReservedIds.contains(id)) {
            if (callback != null) {
                callback.onFailure();
            }

        } else {
            ImageStateInfo info = this.getCurrentImageState().getCurrentInfo();
            if (info == null) {
                if (callback != null) {
                    callback.onFailure();
                }

            } else {
                BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
                if (activity == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }

                } else {
                    int manualDetectFaceIndex = FaceDataUnit.getCurrentIndex();
                    ImageViewer imageViewer = (ImageViewer)activity.findViewById(R.id.panZoomViewer);
                    // As in detectFaces, faces kept by FaceDataUnit take priority over the list
                    // passed in.
                    if (manualDetectFaceIndex != -2) {
                        if (imageViewer != null) {
                            imageViewer.faceState.showFaces(FaceDataUnit.getUiFaces());
                            imageViewer.faceState.selectFace(manualDetectFaceIndex);
                        }

                        if (callback != null) {
                            callback.onComplete(FaceDataUnit.getUiFaces());
                        }

                    } else {
                        // For example, an empty list keeps the index at -1, so only the empty list
                        // is written to the info.
                        Integer detectedIndex = -1;
                        if (!detectedFaces.isEmpty()) {
                            detectedIndex = VenusHelper.findMainFaceIndex(detectedFaces);
                        }

                        if (imageViewer != null) {
                            imageViewer.faceState.showFaces(detectedFaces);
                            imageViewer.faceState.selectFace(detectedIndex);
                        }

                        applyFaceResult(info, detectedFaces, detectedIndex);
                        if (callback != null) {
                            callback.onComplete(detectedFaces);
                        }
                    }

                }
            }
        }
    }

    /**
     * Like applyDetectedFaces but with no viewer work: only the info and the Stylist change, so no
     * edit view activity is needed.
     */
    public void applyFaceList(VenusHelper.FaceDetectCallback callback, List<MakeupFaceData> newFaces) {
        Long id = this.getImageId();
        if (!ImageIdValidator.isValid(id) && !ViewEngine.ReservedIds.contains(id)) {
            if (callback != null) {
                callback.onFailure();
            }

        } else {
            ImageStateInfo info = this.getCurrentImageState().getCurrentInfo();
            if (info == null) {
                if (callback != null) {
                    callback.onFailure();
                }

            } else {
                int manualDetectFaceIndex = FaceDataUnit.getCurrentIndex();
                // In this case the given list is ignored and FaceDataUnit's faces are returned.
                if (manualDetectFaceIndex != -2) {
                    if (callback != null) {
                        callback.onComplete(FaceDataUnit.getUiFaces());
                    }

                } else {
                    Integer newFaceIndex = -1;
                    if (!newFaces.isEmpty()) {
                        newFaceIndex = VenusHelper.findMainFaceIndex(newFaces);
                    }

                    applyFaceResult(info, newFaces, newFaceIndex);
                    if (callback != null) {
                        callback.onComplete(newFaces);
                    }
                }

            }
        }
    }

    /**
     * The list and the selection are written into info first, and with a negative index nothing
     * else happens. For a non-null face at faceIndex, motion and warp values are copied into the
     * Stylist when those matrices exist, then its align data and face size are set. Only after
     * that does the info's edit data take the Stylist's align data, so the order of these calls
     * matters. An index past the end of the list throws IndexOutOfBoundsException from faces.get.
     */
    private static void applyFaceResult(ImageStateInfo info, List<MakeupFaceData> faces, int faceIndex) {
        info.select(faces, faceIndex);
        info.setSecondaryImages(faces);
        if (faceIndex >= 0 && faces.get(faceIndex) != null && faces.get(faceIndex).getSettings().getMotionMatrix() != null) {
            Stylist.getInstance().setMotionValues(faces.get(faceIndex).getSettings().getMotionMatrix().getValues());
        }

        if (faceIndex >= 0 && faces.get(faceIndex) != null && faces.get(faceIndex).getSettings().getWarpMatrix() != null) {
            Stylist.getInstance().setWarpValues(faces.get(faceIndex).getSettings().getWarpMatrix().getValues());
        }

        if (faceIndex >= 0 && faces.get(faceIndex) != null) {
            Stylist.getInstance().setAlignData(faces.get(faceIndex).getMakeupData(), false);
            Stylist.getInstance().setFaceSize(faces.get(faceIndex).getSettings().getFaceWidth(), faces.get(faceIndex).getSettings().getFaceHeight());
            info.getEditData().setAlignData(Stylist.getInstance().getAlignData());
        }

    }

    /**
     * Delegates to the fine-tune session store, which is separate from stateMap.
     */
    public EditSession getFineTuneState(long imageId) {
        return this.localSessions.getSession(imageId);
    }

    public void clearFineTuneSessions() {
        this.localSessions.clear();
    }

    /**
     * Asks the same fine-tune store and creates no session.
     */
    public boolean hasFineTuneState(long imageId) {
        return this.localSessions.hasSession(imageId);
    }

    /**
     * Reads the current info from the fine-tune store.
     */
    public ImageStateInfo getFineTuneImageState(long imageId) {
        return this.localSessions.getInfo(imageId);
    }

    /**
     * Both overloads store into the fine-tune store; the second one also hands it a lifecycle
     * listener.
     */
    public void setFineTuneState(ImageStateInfo info, BitmapInput bufferInput, FineTuneToolBar.FineTuneTabType fineTuneTabType) {
        this.localSessions.store(info, bufferInput, fineTuneTabType);
    }

    public void setFineTuneState(ImageStateInfo info, BitmapInput bufferInput, FineTuneToolBar.FineTuneTabType fineTuneTabType, LifecycleListener lifeCycleListener) {
        this.localSessions.storeWithListener(info, bufferInput, fineTuneTabType, lifeCycleListener);
    }

    /**
     * Uses the same idempotent registration as the other add methods.
     */
    public void addMakeupModeObserver(MakeupModeObserver observer) {
        synchronized(this) {
            if (!this.makeupModeObservers.contains(observer)) {
                this.makeupModeObservers.add(observer);
            }

        }
    }

    public void removeMakeupModeObserver(MakeupModeObserver observer) {
        synchronized(this) {
            if (this.makeupModeObservers.contains(observer)) {
                this.makeupModeObservers.remove(observer);
            }

        }
    }

    /**
     * Private, so observers hear of a mode change only through setMakeupMode with dispatch true.
     */
    private void dispatchMakeupMode(final MakeupMode makeupMode) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<MakeupModeObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.makeupModeObservers);
                }

                for (MakeupModeObserver observer : all) {
                    observer.onMakeupModeChange(makeupMode);
                }

            }
        });
    }

    /**
     * b is passed to each toggle observer as its enabled flag.
     */
    public void dispatchToggle(final boolean b) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<ToggleObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.toggleObservers);
                }

                for (ToggleObserver observer : all) {
                    observer.onToggle(b);
                }

            }
        });
    }

    /**
     * The same values array is passed to each observer; a call with no values passes an empty
     * array.
     */
    @Deprecated
    public void dispatchNamedValue(final String name, final boolean state, final Float... values) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<NamedValueObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.namedValueObservers);
                }

                for (NamedValueObserver observer : all) {
                    observer.onNamedValue(name, state, values);
                }

            }
        });
    }

    /**
     * active, ready and dirty are plain flags, with no dispatch and no synchronization.
     */
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean b) {
        this.active = b;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Finds the faces of the current image (its current state's image) and keeps them as the
     * stored faces before the callback gets them, on the main thread. onFailure when the image
     * cannot be loaded or the engine finds nothing.
     */
    public void detectFaceAndUpdateFaceInfo(final VenusHelper.FaceDetectCallback callback) {
        // Uses the session for the current image id and creates it if missing. A null session
        // state or a null engine image reports onFailure at once. Unlike the other detection
        // methods, callback must not be null here.
        final SessionState state = getImageState(getImageId()).getSessionState();
        final BitmapInput image = state != null ? state.acquireEngineImage() : null;
        if (image == null) {
            callback.onFailure();
            return;
        }
        try {
            // Unlike detectFaces, there is no busy, id or activity check, and neither the viewer
            // nor the current info is updated; only the stored faces change.
            VenusHelper.getInstance().detectFaces(image, state.getImageStateInfo().orientation, new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<MakeupFaceData> faces) {
                    setFaces(faces);
                    callback.onComplete(faces);
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        } finally {
            image.release();
        }
    }

    /**
     * Replaces the stored faces with the contents of the collection. A null argument throws
     * NullPointerException after the list has been cleared.
     */
    public void setFaces(Collection<MakeupFaceData> faces) {
        this.faces.clear();
        this.faces.addAll(faces);
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the stored faces.
     */
    public List<MakeupFaceData> getFaces() {
        List<MakeupFaceData> list = new ArrayList();
        list.addAll(this.faces);
        return list;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean b) {
        this.dirty = b;
    }

    /**
     * Logs the caller's stack with a NotAnError, then posts name and undoable to each motion
     * observer.
     */
    public void dispatchMotionChange(final Stylist.MotionName name, final boolean undoable) {
        Log.d("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<MotionObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.motionObservers);
                }

                for (MotionObserver observer : all) {
                    observer.onMotionChange(name, undoable);
                }

            }
        });
    }

    /**
     * Posts the wig-warp phase to each registered wig observer.
     */
    public void dispatchWigWarp(final WigWarpState wigWarpState) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Collection<WigWarpObserver> all;
                synchronized(StatusManager.this) {
                    all = new ArrayList<>(StatusManager.this.wigObservers);
                }

                for (WigWarpObserver observer : all) {
                    observer.onWigWarp(wigWarpState);
                }

            }
        });
    }

    /**
     * Package-private, like NamedValueObserver, DatabaseObserver and PathObserver.
     */
    interface ToggleObserver {
        void onToggle(boolean enabled);
    }

    public interface MakeupModeObserver {
        void onMakeupModeChange(MakeupMode makeupMode);
    }

    /**
     * Holder-class idiom: the JVM creates the default instance once, on first access to this
     * class, under class-initialization locking.
     */
    private static class InstanceHolder {
        private static final StatusManager instance = new StatusManager();
    }

    public interface LoadObserver {
        void onLoad();
    }

    public interface WigWarpObserver {
        void onWigWarp(WigWarpState state);
    }

    public interface MotionObserver {
        void onMotionChange(Stylist.MotionName name, boolean undoable);
    }

    public interface LockObserver {
    }

    public interface RefreshObserver {
        void onRefresh();
    }

    public interface NullPathObserver {
        void onNullPath();
    }

    @Deprecated
    interface NamedValueObserver {
        void onNamedValue(String name, boolean state, Float... values);
    }

    public interface ZoomObserver {
        void onZoom(PanZoomViewer.ZoomState zoom, int progress);
    }

    public interface StateChangeObserver {
        void onStateChange(ImageStateChangedEvent event);
    }

    public interface StampObserver {
        void onStamp(long stamp);
    }

    interface DatabaseObserver {
        void onDatabaseChange(long id, DatabaseEvent event);
    }

    public interface PreviewObserver {
        void onPreview(boolean enabled);
    }

    public interface BufferObserver {
        void onBuffer(ImageLoader.BufferName name);
    }

    /**
     * path is typed Object, although setImagePath delivers a String.
     */
    interface PathObserver {
        void onPath(Object path);
    }

    public interface BeautifierObserver {
        void onBeautifier(NativeFaceResult result, FaceDataUnit.FacialFeaturePair pair, BeautifierTaskInfo taskInfo);
    }

    public interface StyleObserver {
    }

    public interface TouchObserver {
    }

    public interface SnapshotObserver {
    }

    public interface SessionObserver {
        void onSession(BeautyFilm bundle);
    }

    /**
     * path is the image path stored when the id changed, and it may be null.
     */
    public interface ImageIdObserver {
        void onImageId(long imageId, Object path, UUID transId);
    }

    @Deprecated
    public enum WigWarpState {
        START,
        CONTINUE,
        END
    }
}
