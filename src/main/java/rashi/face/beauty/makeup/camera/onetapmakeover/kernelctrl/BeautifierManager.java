/*
 * Runs makeup and export passes for the current image as a singleton and owns the image buffers
 * those passes fill. Image-id changes queue reset and release tasks, and apply, export and
 * sample-export tasks run on one single-thread executor, so they execute in the order they were
 * submitted. An apply pass copies the source into dstVenusBuffer and runs
 * venusProxy.getMakeupImage on it. It then copies that result into dstAccessoryBuffer and draws
 * accessories and the watermark there. Progress is polled on a HandlerThread and emitted through a
 * replaying subject; on the main thread, finished tasks update the ViewEngine and notify
 * listeners. The buffer fields and the exporting flag are swapped under the manager's monitor.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.rx.LogErrorConsumer;
import com.torletro.youcammakeup.jniproxy.BrowLandmarks;
import com.torletro.youcammakeup.jniproxy.ChinLandmarks;
import com.torletro.youcammakeup.jniproxy.EarLandmarks;
import com.torletro.youcammakeup.jniproxy.EyeLandmarks;
import com.torletro.youcammakeup.jniproxy.EyeParams;
import com.torletro.youcammakeup.jniproxy.EyeShape;
import com.torletro.youcammakeup.jniproxy.FacePoint;
import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.FaceShapeLandmarks;
import com.torletro.youcammakeup.jniproxy.ForeheadLandmarks;
import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.ImageParams;
import com.torletro.youcammakeup.jniproxy.JsonUtils;
import com.torletro.youcammakeup.jniproxy.MakeupSetting;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativePoint;
import com.torletro.youcammakeup.jniproxy.NativeShape;
import com.torletro.youcammakeup.jniproxy.NoseLandmarks;
import com.torletro.youcammakeup.jniproxy.RgbColor;
import com.torletro.youcammakeup.jniproxy.ShapeParams;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.LiveVenus;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.validation.ImageIdValidator;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.MemoryDumper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData.AccessoryPlacement;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditCenterData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryEditView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.WatermarkToolbar;

import ui.dialogs.AlertDialog;

/**
 * BeautifierManager is a singleton. It is the main controller for the image making-up task submission. It wraps the
 * image buffers and keeps their ownership. Tasks run one after another on a single worker thread, and registered
 * listeners are notified with the task info when a task is finished.
 */
public final class BeautifierManager implements StatusManager.ImageIdObserver {
    /**
     * Holder idiom: the JVM initializes InstanceHolder on the first getInstance call, so the
     * manager is built once, lazily, with class-initialization locking and no explicit
     * synchronization.
     */
    private static class InstanceHolder {
        private static final BeautifierManager instance = new BeautifierManager();
    }

    /**
     * One static engine proxy shared by every task; project changes and export passes call reset
     * on it, and progress polling reads from it.
     */
    private static final LiveVenus venusProxy = VenusHelper.getVenus();
    /**
     * Stays -1 until the first change task runs; written by ProjectChangeTask and ImageChangeTask
     * on the executor thread and read by setViewEngineBuffer on the main thread.
     */
    private long currentImageId = -1;
    /**
     * A single worker means reloadImage's two tasks, release tasks and beautifier tasks never
     * overlap and run in submission order, so a beautifier task queued after an image change sees
     * the released buffers.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("BeautifierManager"));
    /**
     * Started in the constructor; every progress task builds a Handler on its looper, and
     * HandlerThread.getLooper returns null for a thread that was never started.
     */
    private final HandlerThread progressThread = new HandlerThread("QueryVenusProgressThread");

    public static BeautifierManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Called from onPostExecute, so on the main thread, with the manager's monitor held, once for
     * every finished apply or export task.
     */
    public interface BeautifierTaskListener {
        void onTaskFinished(BeautifierTaskInfo taskInfo);
    }

    /**
     * Copy-on-write lets a listener remove itself inside onTaskFinished, as runBeautifierTask's
     * listener does, without breaking the loop in notifyListeners.
     */
    private final List<BeautifierTaskListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(BeautifierTaskListener l) {
        listeners.add(l);
    }

    public void removeListener(BeautifierTaskListener l) {
        listeners.remove(l);
    }

    /**
     * Every listener receives every task; listeners pick out their own task by comparing the info
     * object.
     */
    private void notifyListeners(final BeautifierTaskInfo taskInfo) {
        for (BeautifierTaskListener listener : listeners) {
            listener.onTaskFinished(taskInfo);
        }
    }

    /**
     * Registers for image-id changes so that each switch reaches reloadImage, and starts the
     * polling thread before any task can need its looper.
     */
    public BeautifierManager() {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("BeautifierManager", " - construct BeautifierManager");

        DebugTrace.TraceSection traceSectionInner = DebugTrace.begin("BeautifierManager", " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        StatusManager.getInstance().addImageIdObserver(this);
        traceSectionInner.close();

        progressThread.start();

        traceSection.close();
    }

    /**
     * Only the id is used; the sender and token are ignored.
     */
    @Override
    public void onImageId(long id, Object from, UUID token) {
        reloadImage(id);
    }

    /**
     * Queues the project reset before the image cache clear, both with the same id, and sets
     * refreshPending at once on the caller's thread, before either task has run.
     */
    public void reloadImage(long id) {
        new ProjectChangeTask().executeOnExecutor(executor, id);
        new ImageChangeTask().executeOnExecutor(executor, id);
        refreshPending.set(true);
    }

    /**
     * Preview-size source for apply passes; it is reused by later apply tasks until releaseBuffers
     * drops it on an image change or at the start of an export pass, and it is the reference size
     * for export scaling ratios.
     */
    private BitmapInput srcBuffer;

    /**
     * The makeup (Venus) pass draws its result to this image buffer. Accessories are drawn on a copy of it.
     */
    private BitmapInput dstVenusBuffer;

    /**
     * Copy of the Venus result that the accessories and the watermark are drawn onto. Serves as the final image result.
     */
    private BitmapInput dstAccessoryBuffer;



    /**
     * True while an apply or export pass runs; finishBeautifier skips the ViewEngine update while
     * it is set. It is written under the manager's monitor but read without it by isExporting.
     */
    private boolean exporting;
    /**
     * Counted only for apply tasks: incremented in onPreExecute and decremented in
     * finishBeautifier, both on the main thread.
     */
    private int runningTasks;
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);

    /**
     * An export flag in taskInfo selects the export task, otherwise an apply task. The returned
     * stream starts with 0 and, replaying its latest value, gives a late subscriber the current
     * progress, then completes when the pass ends.
     */
    public Observable<Integer> startBeautifierTask(EditCenterData data, BeautifierTaskInfo taskInfo) {
        AbstractBeautifierTask task = !taskInfo.isExportTask()
                ? new BeautifierApplyTask(taskInfo)
                : new BeautifierExportTask(taskInfo);
        task.executeOnExecutor(executor, data);
        return task.progressObservable();
    }

    public void markRefreshPending() {
        refreshPending.set(true);
    }

    /**
     * Drops all three manager buffers under the monitor; the next apply task then rebuilds
     * srcBuffer, because it creates one only when the field is null.
     */
    private void releaseBuffers() {
        synchronized (this) {
            if (srcBuffer != null) {
                srcBuffer.release();
                srcBuffer = null;
            }
            if (dstVenusBuffer != null) {
                dstVenusBuffer.release();
                dstVenusBuffer = null;
            }
            if (dstAccessoryBuffer != null){
                dstAccessoryBuffer.release();
                dstAccessoryBuffer = null;
            }
        }
    }

    /**
     * Runs behind any tasks already queued, so running passes finish with their buffers; the id
     * argument is not read by ReleaseBuffersTask.
     */
    public void releaseBuffersAsync() {
        new ReleaseBuffersTask().executeOnExecutor(executor, currentImageId);
    }

    /**
     * Gives the caller its own BitmapInput built from one of the pair's buffers. If the requested
     * type's buffer is null, an empty BitmapInput is still set; for example, the ACCESSORY type
     * with no accessory buffer yields a buffer with nothing copied into it.
     */
    private static void fillResultBuffer(final BeautifierTaskInfo taskInfo, final BufferPair resultPair) {
        if (taskInfo == null || !taskInfo.needResultBuffer()) {
            return;
        }

        BitmapInput buffer = new BitmapInput();
        if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && resultPair.getVenusBuffer() != null) {
            buffer.createBufferFromImageBuffer(resultPair.getVenusBuffer());
        } else if (taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && resultPair.getAccessoryBuffer() != null) {
            buffer.createBufferFromImageBuffer(resultPair.getAccessoryBuffer());
        }
        taskInfo.setResultBuffer(buffer);
    }

    /**
     * Prefers the accessory result when asked and when it holds an image buffer, otherwise hands
     * the Venus result to the ViewEngine under currentImageId; an IllegalArgumentException from
     * the engine is only logged.
     */
    private void setViewEngineBuffer(boolean saveToEngineBuffers, final BufferPair resultPair) {
        try {
            if (saveToEngineBuffers && resultPair.getAccessoryBuffer() != null && resultPair.getAccessoryBuffer().getImageBuffer() != null) {
                ViewEngine.getInstance().setSourceBuffer(currentImageId, resultPair.getAccessoryBuffer());
            } else {
                ViewEngine.getInstance().setSourceBuffer(currentImageId, resultPair.getVenusBuffer());
            }
        } catch (IllegalArgumentException ignore) {
            Log.e("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    public boolean isExporting() {
        return exporting;
    }

    /**
     * Reflects apply tasks only, since export tasks never touch runningTasks.
     */
    public boolean hasRunningTasks() {
        return runningTasks > 0;
    }

    /**
     * Adapts the listener callback to a future. The task is started with a new EditCenterData
     * built from data, and it asks for a Venus result buffer and a ViewEngine update.
     */
    public ListenableFuture<BeautifierTaskInfo> runBeautifierTask(EditCenterData data) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().withVenusBuffer().withViewEngineUpdate().build();
        // Registered before the task is started so the notification cannot be missed; the identity
        // check ignores other tasks, and the listener removes itself before completing the future
        // on the main thread.
        addListener(new BeautifierTaskListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo info) {
                if (info != taskInfo) {
                    return;
                }
                removeListener(this);
                future.set(info);
            }
        });
        startBeautifierTask(new EditCenterData(data), taskInfo);
        return future;
    }

    /**
     * The first of the two tasks reloadImage queues: records the new id, resets the engine and its
     * cache when the previous id was valid or the new id is reserved, and always releases the
     * buffers so the next apply pass reads the new image.
     */
    private final class ProjectChangeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... newIDs) {
            // Read before the overwrite below, since the reset decision depends on the image being
            // left.
            long previousImageId = currentImageId;
            currentImageId = newIDs[0];

            if (ImageIdValidator.isValid(previousImageId) || ViewEngine.ReservedIds.contains(currentImageId)) {
                VenusHelper.clearCache();
                venusProxy.reset();
            }

            releaseBuffers();
            return null;
        }
    }

    /**
     * Runs right after ProjectChangeTask with the same id and clears the Venus cache again when
     * the new id is valid or reserved.
     */
    private final class ImageChangeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... newIDs) {
            currentImageId = newIDs[0];

            if (ImageIdValidator.isValid(currentImageId) || ViewEngine.ReservedIds.contains(currentImageId)) {
                VenusHelper.clearCache();
            }

            return null;
        }
    }

    /**
     * Gives releaseBuffersAsync a place in the executor's queue so the release cannot overlap a
     * running pass.
     */
    private final class ReleaseBuffersTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... newIDs) {
            releaseBuffers();
            return null;
        }
    }

    // Base class for handle image beautifier
    private abstract class AbstractBeautifierTask extends ProgressAsyncTask<Boolean> {
        /**
         * Captured at construction and attached to the creation and completion log lines, so both
         * entries carry the stack that created the task.
         */
        private final Throwable creationTrace;

        /**
         * Every task's progress handler shares the manager's single polling thread.
         */
        AbstractBeautifierTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo, progressThread);
            creationTrace = new NotAnError();
            Log.d("BeautifierManager_#141656", "AbstractBeautifierTask<init>=" + this, creationTrace);
        }

        /**
         * Any throwable from applyEffect is logged and turns into false. The finally block stops
         * polling and completes progress on every path, so subscribers always get onComplete. The
         * result buffer is filled afterwards whether or not the pass succeeded.
         */
        protected final Boolean runBeautifier(EditCenterData... params) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            DebugTrace.TraceSection traceSectionInner = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::apply");

            boolean applySucceed = false;
            try {
                applySucceed = applyEffect(params[0]);
            } catch (Throwable e) {
                Log.e("BeautifierManager", "Venus failed to apply effect", e);
            } finally {
                cancelPoll();
                completeProgress();
            }

            traceSectionInner.close();
            traceSectionInner = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            fillResultBuffer(taskInfo, createResultProvider());
            traceSectionInner.close();

            traceSection.close();
            return applySucceed;
        }

        /**
         * Runs on the main thread and holds the manager's monitor, the same lock the worker takes
         * when swapping buffers, so the ViewEngine and listeners never see a buffer half-replaced.
         * The success flag is set before listeners are notified.
         */
        protected void finishBeautifier(Boolean succeed) {
            Log.d("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + succeed, creationTrace);

            synchronized (BeautifierManager.this) {
                if (!exporting && taskInfo.shouldUpdateViewEngine()) {
                    setViewEngineBuffer(true, createResultProvider());
                }

                taskInfo.setSucceeded(succeed.booleanValue());
                notifyListeners(taskInfo);
            }
        }

        /**
         * Applies the beautifier setting of the given data.
         *
         * @return whether the makeup image was produced.
         */
        abstract boolean applyEffect(EditCenterData editCenterData);

        /**
         * Returns a live view: the apply task's provider reads the manager fields on each call, so
         * a buffer replaced by a later pass is what it hands back.
         */
        abstract BufferPair createResultProvider();

        @Override
        protected Boolean doInBackground(EditCenterData... params) {
            return runBeautifier(params);
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            finishBeautifier(succeed);
        }

        /**
         * Prefers the edit session's engine image and falls back to the ViewEngine buffer at scale
         * 1.0. It uses the StatusManager's id, not currentImageId, and may return null when
         * neither source exists.
         */
        BitmapInput createSourceBuffer() {
            long imageId = StatusManager.getInstance().getImageId();

            BitmapInput src = null;
            EditSession e = KernelAccess.statusManager.getCurrentImageState();
            if (e != null && e.getSessionState() != null) {
                src = e.getSessionState().acquireEngineImage();
            }

            if (src == null) {
                src = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            }

            Object beautyMode = StatusManager.getInstance().getBeautyMode();
            Log.d("BeautifierManager", "BeautifierManager BeautifierTask doInbackground imageID = " + imageId + ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + ", buffer wrapper is null = " + (src == null));
            return src;
        }

        /**
         * Returns null when the current image state has no session state.
         */
        BitmapInput getCurrentImageBuffer() {
            return KernelAccess.statusManager.getCurrentImageState().getSessionState() != null
                    ? KernelAccess.statusManager.getCurrentImageState().getSessionState().acquireEngineImage() : null;
        }
    }

    // Applies the setting to the current image and keeps the results in the manager's buffers.
    private class BeautifierApplyTask extends AbstractBeautifierTask {
        BeautifierApplyTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo);
        }

        /**
         * Pass order: obtain srcBuffer, copy it into a fresh dstVenusBuffer, sync face data, run
         * the makeup pass under the Venus lock, cache parameters, copy the result into a fresh
         * dstAccessoryBuffer, draw the layers, then dispatch face changes.
         */
        @Override
        boolean applyEffect(EditCenterData editCenterData) {
            boolean applySucceed;
            DebugTrace.TraceSection traceBeautifier = DebugTrace.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");

            synchronized (BeautifierManager.this) {
                // Set here too, so a task finishing on the main thread during this pass skips its
                // ViewEngine update.
                exporting = true;
            }

            // Prepare the source buffer used for the makeup pass.
            DebugTrace.TraceSection traceBufferWrapper = DebugTrace.begin("BeautifierManager", "get mSrcImageBufferWrapper");
            // The source is built only once per image; later apply tasks reuse it until
            // releaseBuffers clears it.
            if (srcBuffer == null) {
                BitmapInput src = null;
                if (taskInfo.useCurrentImageBuffer()) {
                    // in this case, use current image buffer as source directly
                    src = getCurrentImageBuffer();
                } else {
                    // create new source buffer
                    src = createSourceBuffer();
                }
                synchronized (BeautifierManager.this) {
                    // With no source, the pass reports true without touching either destination
                    // buffer and clears exporting first.
                    if (src == null) {
                        exporting = false;
                        traceBeautifier.close();
                        return true;
                    }

                    srcBuffer = src;
                }
            }

            traceBufferWrapper.close();

            // Prepare destination-buffer that used for store the applying result.
            synchronized (BeautifierManager.this) {
                //dstVenusBuffer need release
                if (dstVenusBuffer != null) {
                    // The previous result is released before the field is replaced, and the
                    // replacement is a fresh copy of srcBuffer that the pass then draws into.
                    dstVenusBuffer.release();
                }

                dstVenusBuffer = new BitmapInput();
                DebugTrace.TraceSection traceCreateBuffer = DebugTrace.begin("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                dstVenusBuffer.createBufferFromImageBuffer(srcBuffer);
                traceCreateBuffer.close();
            }

            ImageBuffer srcImageBuffer = srcBuffer.getImageBuffer();
            ImageBuffer dstImageBuffer = dstVenusBuffer.getImageBuffer();

            // Taken before syncFaceData and the pass; it is compared by reference with the face
            // data read after the pass.
            NativeFaceResult faceDataBeforeSnapshot = editCenterData.setting.getFaceData();
            // Built from the setting's shapes before the pass and compared with equals to the pair
            // built afterwards, to detect eyebrow edits made by the pass.
            FaceDataUnit.FacialFeaturePair eyebrowPairBeforeSnapshot = eyebrowEditPoints(editCenterData.setting);

            DebugTrace.TraceSection trace = DebugTrace.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            syncFaceData(srcImageBuffer, editCenterData.setting);
            trace.close();

            // Read before the pass; it decides after the pass whether shape and image parameters
            // join the cache.
            boolean isNeedFixedFaceData = editCenterData.setting.needsFixedFaceData();

            // The makeup pass holds VenusHelper's lock, and polling runs only for the span of
            // getMakeupImage inside it.
            synchronized (VenusHelper.getInstance().lock) {
                resetProgressPolling();
                trace = DebugTrace.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                applySucceed = venusProxy.getMakeupImage(srcImageBuffer, dstImageBuffer, editCenterData.setting);
                trace.close();
                cancelPoll();
            }

            NativeFaceResult faceDataAfterSnapshot = editCenterData.setting.getFaceData();
            // The post-pass face data feeds the UI feature-point cache whether or not the pass
            // succeeded.
            FaceDataUnit.cacheUiFeaturePoints(faceDataAfterSnapshot);

            // Store the applied parameters in the Venus cache
            if (taskInfo.shouldCacheSettings() && editCenterData.setting.isReshapeEnabled() && editCenterData.setting.getFaceData() != null) {
                EyeParams eyeParams = new EyeParams();
                editCenterData.setting.getEyeParams(eyeParams);
                VenusHelper.getInstance().cacheEyeParams(eyeParams);

                if(isNeedFixedFaceData) {
                    ShapeParams shapeParams = new ShapeParams();
                    editCenterData.setting.getShapeParams(shapeParams);
                    VenusHelper.getInstance().cacheShapeParams(shapeParams);
                    ImageParams imageParams = new ImageParams();
                    editCenterData.setting.getImageParams(imageParams);
                    VenusHelper.getInstance().cacheImageParams(imageParams);
                }

                // The wig cache is refreshed only when the setting's cache mode equals the WIG
                // mode's.
                if (editCenterData.setting.getMakeupCacheMode() == BeautyMode.WIG.getMakeupCacheMode()) {
                    VenusHelper.getInstance().refreshWigCache();
                }
            }
            FaceDataUnit.FacialFeaturePair eyebrowPairAfterSnapshot = eyebrowEditPoints(editCenterData.setting);
            FaceDataUnit.cacheFacePair(eyebrowPairAfterSnapshot);

            boolean isValidFace = editCenterData.setting.hasValidFace();
            taskInfo.setValidFace(isValidFace);

            // Done after the pass and before dstVenusBuffer is copied into the accessory buffer
            // below.
            dstImageBuffer.detachBitmap();


            // Accessories go onto a new copy, so dstVenusBuffer keeps the bare makeup result for
            // callers asking for the VENUS buffer type.
            synchronized (BeautifierManager.this) {
                //dstAccessoryBuffer need release
                if (dstAccessoryBuffer != null) {
                    dstAccessoryBuffer.release();
                }
                dstAccessoryBuffer = new BitmapInput();
                DebugTrace.TraceSection traceCreateBuffer2 = DebugTrace.begin("BeautifierManager", "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                dstAccessoryBuffer.createBufferFromImageBuffer(dstVenusBuffer);
                traceCreateBuffer2.close();
            }

            trace = DebugTrace.begin("BeautifierManager", "renderAccessories");
            // Ratio 1.0 because this buffer has the preview source's size; renderWithProgress also
            // completes the progress stream.
            renderWithProgress(dstAccessoryBuffer, editCenterData, 1.0f);
            trace.close();

            // The pass and the alignment hand back new face data rather than change it in place.
            boolean isFaceChanged = faceDataBeforeSnapshot != faceDataAfterSnapshot;
            boolean isEyeBrow3dEditCounterVectorChanged = !eyebrowPairBeforeSnapshot.equals(eyebrowPairAfterSnapshot);
            Log.d("BeautifierManager", "eyebrow3dEditPointsChanged: " + isEyeBrow3dEditCounterVectorChanged);
            // Other components are told only when the face data object or the eyebrow outlines
            // differ from their pre-pass state.
            if (isFaceChanged || isEyeBrow3dEditCounterVectorChanged) {
                StatusManager.getInstance().dispatchBeautifier(faceDataAfterSnapshot, eyebrowPairAfterSnapshot, taskInfo);
            }
            synchronized (BeautifierManager.this) {
                exporting = false;
            }
            traceBeautifier.close();
            return applySucceed;
        }

        /** The eyebrow edit points of the setting's face: its two outline shapes. */
        private FaceDataUnit.FacialFeaturePair eyebrowEditPoints(MakeupSetting setting) {
            // A missing outline becomes a null slot in the pair rather than an error.
            return new FaceDataUnit.FacialFeaturePair(
                    setting.getShapeOne() != null ? new FaceShape(setting.getShapeOne()) : null,
                    setting.getShapeTwo() != null ? new FaceShape(setting.getShapeTwo()) : null);
        }

        /**
         * Runs before the makeup pass on the source image buffer; alignment itself works on a
         * copy, so only setFaceData changes the setting.
         */
        private void syncFaceData(ImageBuffer imageBuffer, MakeupSetting setting) {
            // With needFaceAlignment, the aligned result replaces the face data. With a face-shape
            // flag, only the feature points of the aligned result are copied into the existing face
            // data. With neither, the face data is left as it is.
            if (taskInfo.needFaceAlignment()) {
                // The aligned result's feature points also go into the engine feature-point cache.
                NativeFaceResult resultIn = alignFaceCopy(imageBuffer, setting);
                setting.setFaceData(setting.getFaceRect(), resultIn, setting.getShapeOne(), setting.getShapeTwo());
                FaceDataUnit.cacheEngineFeaturePoints(resultIn);
            } else if (hasFaceShape(setting)) {
                // A new result built from the current face data, whose two point sets are then
                // replaced by the aligned ones; the other face data stays as it was.
                NativeFaceResult faceResult = new NativeFaceResult(setting.getFaceData());
                NativeFaceResult resultOut = alignFaceCopy(imageBuffer, setting);
                faceResult.setPrimaryPoints(resultOut.getPrimaryPoints());
                faceResult.setSecondaryPoints(resultOut.getSecondaryPoints());
                setting.setFaceData(setting.getFaceRect(), faceResult, setting.getShapeOne(), setting.getShapeTwo());
            }
        }

        /**
         * alignFace writes into the new MakeupSetting built from setting and into a fresh point
         * pair from the cache, and the copy's face data is wrapped in a new result.
         */
        private NativeFaceResult alignFaceCopy(ImageBuffer imageBuffer, MakeupSetting setting) {
            MakeupSetting copied = new MakeupSetting(setting);
            FaceDataUnit.FeaturePointsPair pair = FaceDataUnit.FeaturePointsCache.createPoints();
            venusProxy.alignFace(imageBuffer, copied, pair.getPrimaryPoints(), pair.getSecondaryPoints());
            return new NativeFaceResult(copied.getFaceData());
        }

        private boolean hasFaceShape(MakeupSetting setting) {
            return setting.hasShapeOne() || setting.hasShapeTwo();
        }

        /**
         * Returns the manager's fields on each call, not the buffers present when this provider
         * was created.
         */
        @Override
        final BufferPair createResultProvider() {
            return new BufferPair() {
                @Override
                public BitmapInput getVenusBuffer() {
                    return dstVenusBuffer;
                }

                @Override
                public BitmapInput getAccessoryBuffer() {
                    return dstAccessoryBuffer;
                }
            };
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, pairing with the decrement in
            // finishBeautifier.
            runningTasks++;
        }

        @Override
        protected void finishBeautifier(Boolean succeed) {
            // Decremented before listeners run, so hasRunningTasks already excludes this task
            // inside onTaskFinished.
            runningTasks--;
            super.finishBeautifier(succeed);
        }
     }

    // Used internally to present currently available result for later apply pass.
    interface BufferPair {
        BitmapInput getVenusBuffer();
        BitmapInput getAccessoryBuffer();
    }

    // Used for export final result, include source image transform and accessory set rendering.
    private class BeautifierExportTask extends AbstractBeautifierTask {
        /**
         * Export-size image loaded for this export; its size against srcBuffer gives the scaling
         * ratios.
         */
        private BitmapInput sourceBuffer;
        /**
         * Makeup result at export size; it is recycled once it has been copied into
         * accessoryBuffer.
         */
        private BitmapInput scaledBuffer;
        /**
         * Final export image: the scaled result with accessories and the watermark drawn on it.
         */
        private BitmapInput accessoryBuffer;
        /**
         * The same object as taskInfo; it is read for the error-reporting flag.
         */
        private final BeautifierTaskInfo taskInfo2;
        /**
         * Set on any OutOfMemoryError and, when reporting is on, on other failures; a non-null
         * value shows the low-memory dialog.
         */
        private Throwable exportError;

        BeautifierExportTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo);
            this.taskInfo2 = taskInfo;
        }

        /**
         * Maps the face rectangle from preview to export size, truncating to int. For example,
         * with a 1000x750 preview and a 4000x3000 export both ratios are 4.0, so left 120 becomes
         * 480 and top 90 becomes 360.
         */
        private void scaleImageSetting(NativeFaceRect setting) {
            long originalWidth =  srcBuffer.getWidth();
            long originalHeight = srcBuffer.getHeight();
            long outputWidth = sourceBuffer.getWidth();
            long outputHeight = sourceBuffer.getHeight();

            float fWidthRatio = ((float) outputWidth / (float) originalWidth);
            float fHeightRatio = ((float) outputHeight / (float) originalHeight);
            setting.setLeft((int) (setting.getLeft() * fWidthRatio));
            setting.setTop((int) (setting.getTop() * fHeightRatio));
            setting.setRight((int) (setting.getRight() * fWidthRatio));
            setting.setBottom((int) (setting.getBottom() * fHeightRatio));
        }

        /**
         * Applies the same width and height ratios as applyEffect to every landmark group. Cheek
         * points are scaled in place; the other groups go back through setters, and the chin
         * becomes a scaled copy.
         */
        private void scaleFaceData(NativeFaceResult setting) {
            long originalWidth =  srcBuffer.getWidth();
            long originalHeight = srcBuffer.getHeight();
            long outputWidth = sourceBuffer.getWidth();
            long outputHeight = sourceBuffer.getHeight();

            float fWidthRatio = ((float) outputWidth / (float) originalWidth);
            float fHeightRatio = ((float) outputHeight / (float) originalHeight);

            setting.setNose(scaleNoseData(setting.getNose(), fWidthRatio, fHeightRatio));
            setting.setLeftEye(scaleEyeData(setting.getLeftEye(), fWidthRatio, fHeightRatio));
            setting.setMouth(scaleMouthData(setting.getMouth(), fWidthRatio, fHeightRatio));
            setting.setLeftEar(scaleEarData(setting.getLeftEar(), fWidthRatio, fHeightRatio));
            scalePoint(setting.getLeftCheek(), fWidthRatio, fHeightRatio);
            scalePoint(setting.getRightCheek(), fWidthRatio, fHeightRatio);
            setting.setChin(scaleChinData(setting.getChin(), fWidthRatio, fHeightRatio));
            setting.setLeftEyebrow(scaleBrowData(setting.getLeftEyebrow(), fWidthRatio, fHeightRatio));
            setting.setRightEyebrow(scaleBrowData(setting.getRightEyebrow(), fWidthRatio, fHeightRatio));
            setting.setForehead(scaleForeheadData(setting.getForehead(), fWidthRatio, fHeightRatio));
            setting.setRightEye(scaleEyeData(setting.getRightEye(), fWidthRatio, fHeightRatio));
            setting.setRightEar(scaleEarData(setting.getRightEar(), fWidthRatio, fHeightRatio));
            setting.setLeftFaceShape(scaleFaceShapeData(setting.getLeftFaceShape(), fWidthRatio, fHeightRatio));
            setting.setRightFaceShape(scaleFaceShapeData(setting.getRightFaceShape(), fWidthRatio, fHeightRatio));
        }

        /**
         * X uses the width ratio and Y the height ratio; for example, (100, 200) with ratios 2.0
         * and 1.5 becomes (200, 300).
         */
        private void scalePoint(NativePoint point, float fWidthRatio, float fHeightRatio) {
            point.setX(point.getX() * fWidthRatio);
            point.setY(point.getY() * fHeightRatio);
        }

        /**
         * Same scaling for the FacePoint type used by eye-shadow shapes.
         */
        private void scalePoint(FacePoint point, float fWidthRatio, float fHeightRatio) {
            point.setX(point.getX() * fWidthRatio);
            point.setY(point.getY() * fHeightRatio);
        }

        private NoseLandmarks scaleNoseData(NoseLandmarks setting, float fWidthRatio, float fHeightRatio) {
            for (NativePoint p : Arrays.asList(setting.getLeft(), setting.getTop(), setting.getRight(), setting.getBottom(), setting.getBridgeTop())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        private EyeLandmarks scaleEyeData(EyeLandmarks setting, float fWidthRatio, float fHeightRatio) {
            for (NativePoint p : Arrays.asList(setting.getLeft(), setting.getTop(), setting.getRight(), setting.getBottom(), setting.getCenter())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        private JsonUtils scaleMouthData(JsonUtils setting, float fWidthRatio, float fHeightRatio) {
            for (NativePoint p : Arrays.asList(setting.getLeftCorner(), setting.getRightCorner(),
                    setting.getInterpTopLeft(), setting.getInterpTopRight(), setting.getInterpBottomLeft(), setting.getInterpBottomRight(),
                    setting.getInterpInnerLeft(), setting.getInterpInnerRight(), setting.getInterpUpperLeft(), setting.getInterpUpperRight(),
                    setting.getInterpLowerLeft(), setting.getInterpLowerRight())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        private EarLandmarks scaleEarData(EarLandmarks setting, float fWidthRatio, float fHeightRatio) {
            scalePoint(setting.getTop(), fWidthRatio, fHeightRatio);
            scalePoint(setting.getBottom(), fWidthRatio, fHeightRatio);
            return setting;
        }

        private ChinLandmarks scaleChinData(ChinLandmarks setting, float fWidthRatio, float fHeightRatio) {
            // Unlike the other scalers, this returns a new ChinLandmarks and leaves the argument as it was.
            ChinLandmarks copyChin = new ChinLandmarks(setting);
            scalePoint(copyChin.getChin(), fWidthRatio, fHeightRatio);
            scalePoint(copyChin.getCenter(), fWidthRatio, fHeightRatio);
            return copyChin;
        }

        private BrowLandmarks scaleBrowData(BrowLandmarks setting, float fWidthRatio, float fHeightRatio) {
            for (NativePoint p : Arrays.asList(setting.getLeft(), setting.getTop(), setting.getRight(), setting.getBottom())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        private ForeheadLandmarks scaleForeheadData(ForeheadLandmarks setting, float fWidthRatio, float fHeightRatio) {
            for (NativePoint p : Arrays.asList(setting.getLeft(), setting.getMiddle(), setting.getRight())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        private FaceShapeLandmarks scaleFaceShapeData(FaceShapeLandmarks setting, float fWidthRatio, float fHeightRatio) {
            scalePoint(setting.getShape1(), fWidthRatio, fHeightRatio);
            scalePoint(setting.getShape2(), fWidthRatio, fHeightRatio);
            return setting;
        }

        /**
         * Scales the four corner points of one eye-shadow shape in place and returns the same
         * object.
         */
        private EyeShape scaleEyeShadowData(EyeShape setting, float fWidthRatio, float fHeightRatio) {
            for (FacePoint p : Arrays.asList(setting.getLeftCorner(), setting.getTop(), setting.getRightCorner(), setting.getBottom())) {
                scalePoint(p, fWidthRatio, fHeightRatio);
            }
            return setting;
        }

        /**
         * A null shape passes through as null; otherwise each point is scaled in place and the
         * same shape is returned.
         */
        private NativeShape scaleHairData(NativeShape setting, float fWidthRatio, float fHeightRatio) {
            if (setting == null)
                return null;

            for (int i = 0; i < setting.size(); i++) {
                scalePoint(setting.get(i), fWidthRatio, fHeightRatio);
            }
            return setting;
        }
        // Loads the image to export: the stored source file if present, else the view engine's buffer.
        private BitmapInput loadSourceBuffer(long imageId) {
            // The source file is the library photo's; an id that is not a library photo keeps the
            // path empty, File("") does not exist, and the buffer comes from the view engine.
            String path = "";
            // The path stays empty unless the id is valid and the photo table has a path for it.
            if (ImageIdValidator.isValid(imageId) && DatabaseHub.getPhotoTable().getImagePath(imageId) != null)
                path = DatabaseHub.getPhotoTable().getImagePath(imageId);

            File file = new File(path);
            BitmapInput buffer = null;
            // A missing file or a failed decode leaves photo null, which sends the load to the
            // ViewEngine buffer.
            Bitmap photo = file.exists() && file.isFile() ? BitmapFactory.decodeFile(path) : null;
            if (photo != null) {
                buffer = new BitmapInput(photo);
            } else if (imageId == -20) {
                buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            } else {
                buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            }

            return buffer;
        }

        /**
         * Export pass order: make sure srcBuffer exists as the size reference, load the export
         * source, scale all face data and size-based settings by the output/preview ratios, run
         * the makeup pass into scaledBuffer, copy it into accessoryBuffer, and draw the layers at
         * the width ratio.
         */
        @Override
        boolean applyEffect(EditCenterData editCenterData) {
            boolean applySucceed = false;
            try {
                // Paired with markExportFinished at the end of this method.
                PreferenceHelper.markExportStarted();
                synchronized (BeautifierManager.this) {
                    exporting = true;
                }
                // srcBuffer is needed even for export, because its width and height are the
                // denominators of every scaling ratio below.
                if (srcBuffer == null) {
                    BitmapInput buffer = createSourceBuffer();
                    synchronized (BeautifierManager.this) {
                        if (buffer != null)
                            srcBuffer = buffer;
                    }
                }

                // Without a preview source no ratio can be formed, so the export fails before
                // loading anything.
                if(srcBuffer == null){
                    synchronized (BeautifierManager.this) {
                        exporting = false;
                    }
                    return false;
                }

                // export uses its own source image, which may differ in size from the preview source
                if (sourceBuffer != null) {
                    sourceBuffer.release();
                    sourceBuffer = null;
                }

                long imageID = StatusManager.getInstance().getImageId();
                // The loaded buffer is copied into sourceBuffer and then recycled, so only
                // sourceBuffer holds the export-size image.
                BitmapInput buffer = loadSourceBuffer(imageID);

                if (buffer == null){
                    synchronized (BeautifierManager.this) {
                        exporting = false;
                    }
                    return false;
                }

                // create source buffer wrapper from the source image buffer
                synchronized (BeautifierManager.this) {
                    sourceBuffer = new BitmapInput();
                    sourceBuffer.createBufferFromImageBuffer(buffer);
                }
                buffer.recycle();

                // Venus apply pass
                ImageBuffer imageBufferSrc = sourceBuffer.getImageBuffer();

                final long originalWidth = srcBuffer.getWidth();
                final long originalHeight = srcBuffer.getHeight();
                final long outputWidth = sourceBuffer.getWidth();
                final long outputHeight = sourceBuffer.getHeight();

                // For example, a 1080x1440 preview and a 3024x4032 export give 2.8 for both
                // ratios; the two ratios differ only when the aspect ratios differ.
                float fWidthRatio = ((float) outputWidth / (float) originalWidth);
                float fHeightRatio = ((float) outputHeight / (float) originalHeight);

                final NativeFaceResult faceDataTracker = editCenterData.setting.getFaceData();
                final NativeFaceResult faceDataVenus = new NativeFaceResult(faceDataTracker);
                // Scaling is applied to faceDataVenus, which is built from the tracker data, and
                // that scaled object is what the setting receives below.
                scaleFaceData(faceDataVenus);

                final NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                final NativeFaceRect imageSettingTmp = new NativeFaceRect(imageSetting);
                scaleImageSetting(imageSettingTmp);

                // scaleHairData changes the points of the shapes it receives and returns those
                // same objects, or null when a shape is absent.
                final NativeShape srcHairTmp = scaleHairData(editCenterData.setting.getShapeOne(), fWidthRatio, fHeightRatio);
                final NativeShape srcHairDyeTmp = scaleHairData(editCenterData.setting.getShapeTwo(), fWidthRatio, fHeightRatio);

                editCenterData.setting.setFaceData(imageSettingTmp, faceDataVenus, srcHairTmp, srcHairDyeTmp);

                // scale the width parameter of this setting group to the output size
                if (editCenterData.setting.hasContour()) {
                    int flag = editCenterData.setting.getContourFlag();
                    float brightness = editCenterData.setting.getContourBrightness();
                    int noFaceW = (int) (editCenterData.setting.getContourWidth() * fWidthRatio);
                    NativePoint pt = editCenterData.setting.getContourCenter();
                    RgbColor srcHighlightRgb = editCenterData.setting.getHighlightColor();
                    RgbColor srcShadowRgb = editCenterData.setting.getShadowColor();
                    editCenterData.setting.setContour(flag, brightness, noFaceW, pt, srcHighlightRgb, srcShadowRgb);
                }

                // update face shape parameters
                if (editCenterData.setting.isReshapeEnabled()) {
                    ShapeParams shapeParams = new ShapeParams();
                    editCenterData.setting.getShapeParams(shapeParams);

                    // Face width scales with the width ratio; for example, 0.3 at ratio 2.8
                    // becomes 0.84.
                    float faceWidthRatio = shapeParams.getFaceWidth() * fWidthRatio;
                    shapeParams.setFaceWidth(faceWidthRatio);
                    editCenterData.setting.setShapeParams(shapeParams);
                }

                if (editCenterData.setting.hasEyeShadow()) {
                    EyeShape eyeShadowLeft = new EyeShape();
                    EyeShape eyeShadowRight = new EyeShape();
                    // Both eye-shadow shapes are read out, scaled by the same ratios, and written
                    // back into the setting.
                    editCenterData.setting.getEyeShadowShapes(eyeShadowLeft, eyeShadowRight);

                    eyeShadowLeft = scaleEyeShadowData(eyeShadowLeft, fWidthRatio, fHeightRatio);
                    eyeShadowRight = scaleEyeShadowData(eyeShadowRight, fWidthRatio, fHeightRatio);

                    editCenterData.setting.setEyeShadowShapes(eyeShadowLeft, eyeShadowRight);
                }

                // Reset right before the export pass and again right after it.
                venusProxy.reset();

                // For whole-image settings, Venus is given the output size before the pass, and
                // releaseImage is called after rendering.
                if (editCenterData.setting.usesWholeImage())
                    VenusHelper.getInstance().setImageSize((int)outputWidth, (int)outputHeight);

                // create scaled buffer
                synchronized (BeautifierManager.this) {
                    // Frees the manager's three preview buffers before allocating the full-size
                    // destination; the next apply task then rebuilds srcBuffer from scratch.
                    releaseBuffers();
                    if (scaledBuffer != null)
                        scaledBuffer.release();

                    MemoryDumper.dump();
                    scaledBuffer = new BitmapInput();
                    // The destination starts as a copy of the export source and is overwritten by
                    // the makeup pass.
                    scaledBuffer.createBufferFromImageBuffer(sourceBuffer);
                }

                ImageBuffer imageBufferDest = scaledBuffer.getImageBuffer();
                resetProgressPolling();
                applySucceed = venusProxy.getMakeupImage(imageBufferSrc, imageBufferDest, editCenterData.setting);

                cancelPoll();
                venusProxy.reset();
                imageBufferDest.detachBitmap();

                // release source buffer
                if (sourceBuffer != null) {
                    sourceBuffer.recycle();
                    sourceBuffer = null;
                }

                // create accessory buffer from the scaled result
                synchronized (BeautifierManager.this) {
                    if (accessoryBuffer != null)
                        accessoryBuffer.release();

                    accessoryBuffer = new BitmapInput();
                    // Accessories are drawn on this copy; scaledBuffer is recycled just below.
                    accessoryBuffer.createBufferFromImageBuffer(scaledBuffer);
                }

                // release the scaled buffer
                if (scaledBuffer != null) {
                    scaledBuffer.recycle();
                    scaledBuffer = null;
                }

                // render
                renderWithProgress(accessoryBuffer, editCenterData, fWidthRatio);

                // Runs asynchronously; completion is ignored and errors are only logged.
                if (editCenterData.setting.usesWholeImage())
                    VenusHelper.getInstance().releaseImage().subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE);
            } catch (OutOfMemoryError e) {
                exportError = e;
                applySucceed = false;
            } catch (Throwable e) {
                if (taskInfo2.shouldReportErrors()) {
                    exportError = e;
                    applySucceed = false;
                }
            } finally {
                cancelPoll();
                completeProgress();
            }

            // Reached after the try on every path that did not return early; the early returns
            // clear the flag themselves.
            synchronized (BeautifierManager.this) {
                exporting = false;
            }

            MemoryDumper.dump();
            PreferenceHelper.markExportFinished();
            return applySucceed;
        }

        /**
         * Runs on the main thread: shows the dialog if an error was recorded and recycles this
         * task's buffers, then the base class updates the ViewEngine and notifies listeners. The
         * caller's result buffer was already copied in runBeautifier.
         */
        @Override
        protected void finishBeautifier(Boolean succeed) {
            if (exportError != null) {
                Log.e("BeautifierManager", "BeautifierExportTask", exportError);
                showOutOfMemoryDialog();
            }

            recycleBuffers();
            super.finishBeautifier(succeed);
        }

        /**
         * Shown only when an EditView activity is registered with Globals; otherwise the error is
         * only logged.
         */
        private void showOutOfMemoryDialog() {
            final Activity activity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
            if (activity == null) {
                return;
            }

            new AlertDialog.StyledBuilder(activity)
                    .useDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setMessageRes(R.string.memory_low_cannot_apply)
                    .show();
        }

        /**
         * The VENUS type gets scaledBuffer and the ACCESSORY type gets accessoryBuffer;
         * fillResultBuffer copies from them before they are recycled.
         */
        @Override
        BufferPair createResultProvider() {
            return new BufferPair() {
                @Override
                public BitmapInput getVenusBuffer() {
                    return scaledBuffer;
                }

                @Override
                public BitmapInput getAccessoryBuffer() {
                    return accessoryBuffer;
                }
            };
        }

        /**
         * Recycles whichever of the three export buffers are still set; any that are null are
         * skipped.
         */
        private void recycleBuffers() {
            for (BitmapInput buffer : Arrays.asList(sourceBuffer, scaledBuffer, accessoryBuffer)) {
                if (buffer != null)
                    buffer.recycle();
            }
        }
    }


    // Applies the makeup to a sample image
    public SampleImageExportTask exportSampleImage(EditCenterData editCenterData, String sampleImagePath, BeautifierTaskListener callback) {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().build();
        SampleImageExportTask task = new SampleImageExportTask(taskInfo, sampleImagePath, callback);
        task.executeOnExecutor(executor, editCenterData);
        return task;
    }

    /**
     * Applies a setting to a bundled sample image whose face data comes from a feature-point file
     * rather than detection, so no tracker data or alignment is involved.
     */
    public final class SampleImageExportTask extends ProgressAsyncTask<ExportResult> {
        /**
         * Built by prepareHairDye from the last hair-dye thumbnail; releaseHairDye clears its mask
         * from the engine and releases it in the finally block.
         */
        private BitmapInput hairDyeBuffer;
        private final String samplePath;
        private final BeautifierTaskListener callback;

        SampleImageExportTask(BeautifierTaskInfo taskInfo, String samplePath, BeautifierTaskListener callback) {
            super(taskInfo, progressThread);
            this.samplePath = samplePath;
            this.callback = callback;
        }

        /**
         * Loads the sample and its face data, marks the accessories processed, copies the source
         * into scaledBuffer, runs the face-data and makeup calls, then draws layers at ratio 1.0.
         * Any failure returns the result with success false.
         */
        @Override
        protected ExportResult doInBackground(EditCenterData... params) {
            prepareHairDye();

            EditCenterData editCenterData = params[0];
            ExportResult result = new ExportResult();
            result.success = false;
            BitmapInput sourceBuffer = null;
            BitmapInput scaledBuffer = null;

            try {
                // Sample source buffer
                sourceBuffer = SampleImageHelper.loadAssetSampleImage(samplePath);
                if (sourceBuffer == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }

                scaledBuffer = new BitmapInput();

                // Sample makeup data
                MakeupFaceData faceData = SampleImageHelper.parseFeaturePointFile(samplePath, 1.0f, true);
                if (faceData == null) {
                    Log.d("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    sourceBuffer.recycle();
                    scaledBuffer.recycle();
                    return result;
                }

                NativeFaceResult faceResult = faceData.getMakeupData();
                editCenterData.setting.setFaceData(faceData.getFaceRect(), faceResult, faceData.getShapeOne(), faceData.getShapeTwo());
                editCenterData.setting.setFeaturePoints(faceResult.getPrimaryPoints(), faceResult.getSecondaryPoints());
                // Reshape is turned off, and default ShapeParams are set first, so the sample is
                // not reshaped.
                if (editCenterData.setting.isReshapeEnabled()) {
                    ShapeParams shapeParams = new ShapeParams();
                    editCenterData.setting.setShapeParams(shapeParams);
                    editCenterData.setting.setReshapeEnabled(false);
                }

                // Marking each placement processed makes drawAccessory leave its transform scale
                // alone, so repeated sample exports do not compound the scale.
                AccessoryEditData accessory = editCenterData.accessories;
                accessory.setSticker(markProcessed(accessory.getSticker()));
                accessory.setFrame(markProcessed(accessory.getFrame()));
                accessory.setWatermark(markProcessed(accessory.getWatermark()));
                accessory.setHeart(markProcessed(accessory.getHeart()));
                accessory.setTattoo(markProcessed(accessory.getTattoo()));
                accessory.setMustache(markProcessed(accessory.getMustache()));

                // Apply src image & face detector result to output buffer
                scaledBuffer.createBufferFromImageBuffer(sourceBuffer);

                // Whole-image settings hand the destination buffer to VenusHelper before the pass.
                if (editCenterData.setting.usesWholeImage())
                    VenusHelper.getInstance().prepareImage(scaledBuffer, false);

                ImageBuffer imageBufferSrc = sourceBuffer.getImageBuffer();
                ImageBuffer imageBufferDest = scaledBuffer.getImageBuffer();

                resetProgressPolling();
                // Both calls must succeed; the makeup call runs even when setFaceData failed,
                // since &= evaluates its right side.
                boolean applySucceed  = VenusHelper.getVenus().setFaceData(imageBufferSrc, faceData.getFaceRect(), faceResult, faceData.getShapeOne(), faceData.getShapeTwo());
                applySucceed &= venusProxy.getMakeupImage(imageBufferSrc, imageBufferDest, editCenterData.setting);
                cancelPoll();
                imageBufferDest.detachBitmap();

                if (!applySucceed) {
                    sourceBuffer.recycle();
                    scaledBuffer.recycle();
                    return result;
                }

                sourceBuffer.recycle();
                sourceBuffer = null;
                renderWithProgress(scaledBuffer, editCenterData, 1.0f);

                result.success = true;
                // The caller receives scaledBuffer through the callback's result buffer, so it is
                // not recycled here.
                result.buffer = scaledBuffer;
            } catch (OutOfMemoryError ignore) {
                if (sourceBuffer != null)
                    sourceBuffer.recycle();
                if (scaledBuffer != null)
                    scaledBuffer.recycle();
            } finally {
                // Runs on every path, so the progress stream completes and the hair-dye buffer is
                // released even after a failure.
                cancelPoll();
                completeProgress();
                releaseHairDye();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            publishResult(result);
        }

        /**
         * The callback gets a new task info built from this task's info, carrying the success flag
         * and buffer; a null callback drops the result.
         */
        protected void publishResult(ExportResult result) {
            BeautifierTaskInfo clonedTaskInfo = new BeautifierTaskInfo(this.taskInfo);
            clonedTaskInfo.setSucceeded(result.success);
            clonedTaskInfo.setResultBuffer(result.buffer);
            if (callback != null) {
                callback.onTaskFinished(clonedTaskInfo);
            }
        }

        /**
         * Null placements pass through; otherwise the flag is set on the same object, which is
         * returned.
         */
        AccessoryPlacement markProcessed(AccessoryPlacement placement) {
            if (placement == null)
                return null;
            placement.processed = true;
            return placement;
        }

        /**
         * Does nothing when there is no last thumbnail path. Otherwise it releases any earlier
         * buffer and loads the thumbnail only when a mask path is also set.
         */
        private void prepareHairDye() {
            String thumbPath = HairDyeCache.getLastThumbPath();
            if (TextUtils.isEmpty(thumbPath))
                return;

            if (hairDyeBuffer != null) {
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
            // The hair-dye mask of the current image is the one in the hair-dye cache; without it
            // no buffer is built.
            if (TextUtils.isEmpty(HairDyeCache.getMaskPath()))
                return;

            hairDyeBuffer = new BitmapInput();
            ImageBuffer imageBuffer = hairDyeBuffer.getImageBuffer();
            imageBuffer.loadFromFile(thumbPath);
        }

        private void releaseHairDye() {
            if (hairDyeBuffer != null) {
                venusProxy.clearHairDyeMask(hairDyeBuffer.getImageBuffer());
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
        }
    }

    /**
     * Carries the sample export outcome from the worker thread to onPostExecute; buffer stays null
     * unless success is true.
     */
    private static final class ExportResult {
        boolean success;
        BitmapInput buffer;
    }

    /**
     * Base for every task that reports makeup progress: polls the engine's progress every 100 ms
     * on the shared thread during a pass, maps it to 0..94, then steps from 94 to 100 through
     * layer rendering and completes the stream.
     */
    private static abstract class ProgressAsyncTask<RESULT> extends AsyncTask<EditCenterData, Void, RESULT> {
        private final Subject<Integer> progressSubject;
        private final Handler progressHandler;
        private final Runnable progressTick;
        final BeautifierTaskInfo taskInfo;

        ProgressAsyncTask(BeautifierTaskInfo taskInfo, HandlerThread progressThread) {
            this.progressTick = this::reportVenusProgress;
            // Holds only the latest value, so a late subscriber starts from the current progress.
            // It is serialized because the polling thread and the worker thread both emit.
            this.progressSubject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
            this.taskInfo = taskInfo;
            // Emits 0 at construction, so a subscriber that joins before the pass starts sees 0.
            progressSubject.onNext(0);
            // Posts to progressThread, so polling never runs on the worker that is blocked inside
            // the makeup call.
            this.progressHandler = new Handler(progressThread.getLooper());
        }

        /**
         * Each tick reads the engine progress, emits it and reposts itself while the stream is
         * open.
         */
        private void reportVenusProgress(){
            updateProgress(venusProxy.getMakeupImageProgress());
            // Reschedules only while the subject has not completed.
            if(!progressSubject.hasComplete()){
                schedulePoll();
            }
        }

        final Observable<Integer> progressObservable() {
            return progressSubject.hide();
        }

        /**
         * A failed reset is only logged; polling is scheduled anyway.
         */
        final void resetProgressPolling(){
            boolean isSucceed = venusProxy.resetGetMakeupImageProgress();
            if (!isSucceed)
                Log.e("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            schedulePoll();
        }

        private void schedulePoll(){
            // Polls Venus progress every 100 ms on progressThread. reportVenusProgress reposts
            // itself until cancelPoll removes it or the subject has completed.
            progressHandler.postDelayed(progressTick, 100);
        }

        /**
         * Removes any queued tick; a tick already running may still post one more, and that tick
         * reschedules only while the stream is open.
         */
        final void cancelPoll() {
            progressHandler.removeCallbacks(progressTick);
        }

        // Venus progress fills 0..94; the remaining steps belong to accessory rendering.
        private void updateProgress(int progress) {
            // Scales engine percent into 0..94; for example, 50 becomes 47 and 100 becomes 94.
            progressSubject.onNext((int)(94 * progress / 100.0F));
        }

        /**
         * A subject takes only one termination, so later calls here, as when renderWithProgress
         * and runBeautifier both complete the stream, have no effect.
         */
        final void completeProgress() {
            progressSubject.onComplete();
        }

        /**
         * Emits 100 only when rendering succeeds, but completes the stream on every path.
         */
        final void renderWithProgress(BitmapInput buffer, EditCenterData editCenterData, float fRatio) {
            try {
                renderLayers(buffer, editCenterData, fRatio);
                progressSubject.onNext(100);
            } finally {
                completeProgress();
            }
        }

        /**
         * First applies or clears each accessory in VenusHelper, which supplies the bitmaps the
         * renderers draw, stepping progress from 94 to 99. Then it copies the buffer into an ARGB
         * bitmap, runs the renderers in order and rebuilds the buffer from the bitmap.
         */
        private void renderLayers(BitmapInput buffer, EditCenterData editCenterData, float fRatio) {
            progressSubject.onNext(94);
            AccessoryPlacement sticker = editCenterData.accessories.getSticker();
            if (sticker != null && sticker.enabled) {
                NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                NativeFaceResult faceData = editCenterData.setting.getFaceData();
                VenusHelper.getInstance().applySticker(sticker, imageSetting, faceData);
                editCenterData.accessories.setSticker(sticker);
            } else {
                VenusHelper.getInstance().clearSticker();
            }
            progressSubject.onNext(95);
            AccessoryPlacement embossedFrame = editCenterData.accessories.getFrame();
            if (embossedFrame != null && embossedFrame.enabled) {
                NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                NativeFaceResult faceData = editCenterData.setting.getFaceData();
                VenusHelper.getInstance().applyFrame(embossedFrame, imageSetting, faceData);
                editCenterData.accessories.setFrame(embossedFrame);
            } else {
                VenusHelper.getInstance().clearFrame();
            }
            progressSubject.onNext(96);
            AccessoryPlacement watermark = editCenterData.accessories.getWatermark();
            if (watermark != null && watermark.enabled) {
                NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                NativeFaceResult faceData = editCenterData.setting.getFaceData();
                VenusHelper.getInstance().applyWatermark(watermark, imageSetting, faceData);
                editCenterData.accessories.setWatermark(watermark);
            } else {
                VenusHelper.getInstance().clearWatermark();
            }
            progressSubject.onNext(97);
            AccessoryPlacement heartFrame = editCenterData.accessories.getHeart();
            AccessoryPlacement tattoo = editCenterData.accessories.getTattoo();
            // Both placements must exist, and either may be enabled, for the pair to be applied;
            // otherwise both are cleared.
            if (heartFrame != null && tattoo != null && (heartFrame.enabled || tattoo.enabled)) {
                NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                NativeFaceResult faceData = editCenterData.setting.getFaceData();
                VenusHelper.getInstance().applyHeartAndTattoo(heartFrame, tattoo, imageSetting, faceData);
                editCenterData.accessories.setHeart(heartFrame);
                editCenterData.accessories.setTattoo(tattoo);
            } else {
                VenusHelper.getInstance().clearHeart();
                VenusHelper.getInstance().clearTattoo();
            }
            progressSubject.onNext(98);
            AccessoryPlacement mustache = editCenterData.accessories.getMustache();
            if (mustache != null && mustache.enabled) {
                NativeFaceRect imageSetting = editCenterData.setting.getFaceRect();
                NativeFaceResult faceData = editCenterData.setting.getFaceData();
                VenusHelper.getInstance().applyMustache(mustache, imageSetting, faceData);
                editCenterData.accessories.setMustache(mustache);
            } else {
                VenusHelper.getInstance().clearMustache();
            }
            progressSubject.onNext(99);
            List<BitmapProcessor> renderers = collectRenderers(editCenterData, fRatio);
            // With no renderers, the buffer is left untouched and no bitmap is allocated.
            if (renderers.isEmpty())
                return;

            Bitmap bitmap = Bitmaps.create((int)buffer.getWidth(), (int)buffer.getHeight(), Bitmap.Config.ARGB_8888);
            buffer.copyToBitmap(bitmap);

            for (BitmapProcessor r : renderers) {
                r.process(bitmap);
            }

            // Locks this task object, not the manager, while the buffer's content is replaced.
            synchronized (this) {
                buffer.release();
                buffer.createBufferFromBitmap(bitmap);
            }
            bitmap.recycle();
        }

        /**
         * Drawing order is the watermark accessory, sticker, frame, heart and tattoo, mustache,
         * then the watermark drawer last, so later layers cover earlier ones. Inactive accessories
         * add no renderer.
         */
        final List<BitmapProcessor> collectRenderers(EditCenterData editCenterData, float fRatio) {
            List<BitmapProcessor> renderers = new ArrayList<>();
            if (editCenterData.accessories.hasAccessories()) {
                AccessoryPlacement sticker = editCenterData.accessories.getSticker();
                AccessoryPlacement frame1 = editCenterData.accessories.getFrame();
                AccessoryPlacement watermark = editCenterData.accessories.getWatermark();
                AccessoryPlacement heart = editCenterData.accessories.getHeart();
                AccessoryPlacement tattoo = editCenterData.accessories.getTattoo();
                AccessoryPlacement mustache = editCenterData.accessories.getMustache();

                SingleAccessoryRenderer stickerRenderer = AccessoryEditData.isActive(sticker) ? new SingleAccessoryRenderer(sticker, fRatio, VenusHelper.getInstance().getStickerBitmap()) : null;
                SingleAccessoryRenderer frameRenderer = AccessoryEditData.isActive(frame1) ? new SingleAccessoryRenderer(frame1, fRatio, VenusHelper.getInstance().getFrameBitmap()) : null;
                for (AccessoryRenderer renderer : Arrays.asList(
                        AccessoryEditData.isActive(watermark) ? new SingleAccessoryRenderer(watermark, fRatio, VenusHelper.getInstance().getWatermarkBitmap()) : null, // watermark
                        stickerRenderer,
                        frameRenderer,
                        (AccessoryEditData.isActive(heart) || AccessoryEditData.isActive(tattoo)) ? new DualAccessoryRenderer(editCenterData.accessories, fRatio, VenusHelper.getInstance().getHeartBitmap(), VenusHelper.getInstance().getTattooBitmap()) : null, // heart/tattoo
                        AccessoryEditData.isActive(mustache) ? new SingleAccessoryRenderer(mustache, fRatio, VenusHelper.getInstance().getMustacheBitmap()) : null)) {
                    if (renderer != null)
                        renderers.add(renderer);
                }
            }

            if (shouldApplyWatermark(taskInfo)) {
                renderers.add(new WatermarkDrawer());
            }
            return renderers;
        }

        /**
         * All five conditions must hold: the watermark is not removed, the task saves at full
         * size, the watermark is not hidden, and the preference allows it.
         */
        private static boolean shouldApplyWatermark(BeautifierTaskInfo taskInfo) {
            return !WatermarkToolbar.WatermarkHelper.isRemoved() && taskInfo.isForSave() && taskInfo.isFullSize()
                    && !WatermarkToolbar.WatermarkHelper.isHidden() && PreferenceHelper.isWatermarkEnabled();
        }
    }

    private interface BitmapProcessor {
        void process(Bitmap bitmap);
    }

    /**
     * Draws the watermark into a rectangle that covers the whole bitmap.
     */
    private static final class WatermarkDrawer implements BitmapProcessor {
        @Override
        public void process(Bitmap bitmap) {
            Canvas canvas = new Canvas(bitmap);
            RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            WatermarkToolbar.WatermarkHelper.drawWatermark(canvas, dstRect);
        }
    }

    /**
     * The value stored as opacity is the ratio passed by collectRenderers, and it reaches
     * drawAccessory as fRatio.
     */
    private static abstract class AccessoryRenderer implements BitmapProcessor {
        final AccessoryPlacement bitmapRect;
        final float opacity;

        AccessoryRenderer(AccessoryPlacement bitmapRect, float opacity) {
            this.bitmapRect = bitmapRect;
            this.opacity = opacity;
        }

        /**
         * Skips inactive placements and placements without a transform.
         */
        protected static void drawAccessory(Bitmap canvas, AccessoryPlacement destRect, float fRatio, Bitmap source) {
            if (!AccessoryEditData.isActive(destRect) || destRect.transform == null)
                return;

            // drawAccessory scales the placement's transform in place. While processed is false,
            // every call multiplies it by fRatio again. For example, fRatio 4.0 on a transform
            // whose scale is 0.5 leaves 2.0, and a second draw would make it 8.0.
            if (!destRect.processed) {
                float radio = fRatio * destRect.transform.getScale();
                destRect.transform.setScale(radio);
            }

            // Draws the source bitmap onto the target bitmap using the placement, after any
            // scaling above.
            AccessoryEditView.drawAccessory(canvas, source, destRect);
        }
    }

    /**
     * Draws one accessory bitmap with its placement.
     */
    private final static class SingleAccessoryRenderer extends AccessoryRenderer {
        private final Bitmap accessoryBitmap;

        SingleAccessoryRenderer(AccessoryPlacement bitmapRect, float opacity, Bitmap accessoryBitmap) {
            super(bitmapRect, opacity);
            this.accessoryBitmap = accessoryBitmap;
        }

        @Override
        public void process(Bitmap bitmap) {
            drawAccessory(bitmap, bitmapRect, opacity, accessoryBitmap);
        }
    }

    /**
     * The base class gets the heart placement, but process draws from its own fields: heart first,
     * then tattoo. drawAccessory skips either one that is inactive.
     */
    private final static class DualAccessoryRenderer extends AccessoryRenderer {
        private final AccessoryPlacement heartBitmapRect;
        private final AccessoryPlacement tattooBitmapRect;
        private final Bitmap heartBitmap;
        private final Bitmap tattooBitmap;

        DualAccessoryRenderer(AccessoryEditData editData, float opacity, Bitmap heartBitmap, Bitmap tattooBitmap) {
            super(editData.getHeart(), opacity);
            heartBitmapRect = editData.getHeart();
            tattooBitmapRect = editData.getTattoo();
            this.heartBitmap = heartBitmap;
            this.tattooBitmap = tattooBitmap;
        }

        @Override
        public void process(Bitmap bitmap) {
            drawAccessory(bitmap, heartBitmapRect, opacity, heartBitmap);
            drawAccessory(bitmap, tattooBitmapRect, opacity, tattooBitmap);
        }
    }

}
