package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.a_2;
import com.torletro.youcammakeup.jniproxy.aa;
import com.torletro.youcammakeup.jniproxy.ab;
import com.torletro.youcammakeup.jniproxy.ad;
import com.torletro.youcammakeup.jniproxy.af;
import com.torletro.youcammakeup.jniproxy.ay;
import com.torletro.youcammakeup.jniproxy.ba;
import com.torletro.youcammakeup.jniproxy.bb;
import com.torletro.youcammakeup.jniproxy.be;
import com.torletro.youcammakeup.jniproxy.s;
import com.torletro.youcammakeup.jniproxy.t;
import com.torletro.youcammakeup.jniproxy.u;
import com.torletro.youcammakeup.jniproxy.v;
import com.torletro.youcammakeup.jniproxy.w_2;
import com.torletro.youcammakeup.jniproxy.x;
import com.torletro.youcammakeup.jniproxy.y;
import com.torletro.youcammakeup.jniproxy.z;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.common.utility.r;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.LiveVenus;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.validation.ImageIdValidator;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.MemoryDumper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData.AccessoryPlacement;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.DevelopSetting;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.DevelopSettingFactory;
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
     * Built on the first getInstance call, through Java's lazy class initialization.
     */
    private static class InstanceHolder {
        private static final BeautifierManager instance = new BeautifierManager();
    }

    /**
     * Fetched once when the class loads and shared by every task.
     */
    private static final LiveVenus venusProxy = VenusHelper.getVenus();
    private long currentImageId = -1;
    /**
     * Single worker thread: the doInBackground work of every task submitted here runs one at a
     * time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(com.pf.common.concurrent.b_2.b("BeautifierManager"));
    private final HandlerThread progressThread = new HandlerThread("QueryVenusProgressThread");

    public static BeautifierManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Called from finishBeautifier, which runs in onPostExecute on the main thread.
     */
    public interface BeautifierTaskListener extends r.b_2 {
        void onTaskFinished(BeautifierTaskInfo taskInfo);
    }

    private final r listeners = new r();

    public void addListener(BeautifierTaskListener l) {
        listeners.a(BeautifierTaskListener.class, l);
    }

    public void removeListener(BeautifierTaskListener l) {
        listeners.b(BeautifierTaskListener.class, l);
    }

    private void notifyListeners(final BeautifierTaskInfo taskInfo) {
        //noinspection CodeBlock2Expr
        listeners.a(BeautifierTaskListener.class, new r.a_2<BeautifierTaskListener>() {
            @Override
            public void a(BeautifierTaskListener listener) {
                listener.onTaskFinished(taskInfo);
            }
        });
    }

    public BeautifierManager() {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("BeautifierManager", " - construct BeautifierManager");

        DebugTrace.TraceSection traceSectionInner = DebugTrace.begin("BeautifierManager", " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        StatusManager.getInstance().registerImageIdObserver(this);
        traceSectionInner.close();

        // The thread must be running before any ProgressAsyncTask is built, because each task
        // creates its Handler from this thread's Looper.
        progressThread.start();

        traceSection.close();
    }

    @Override
    public void onImageId(long id, Object from, UUID token) {
        reloadImage(id);
    }

    public void reloadImage(long id) {
        // ProjectChangeTask runs first. It may reset Venus and it frees the buffers, so the next
        // apply task rebuilds srcBuffer from the new image. ImageChangeTask then only clears the
        // cache.
        new ProjectChangeTask().executeOnExecutor(executor, id);
        new ImageChangeTask().executeOnExecutor(executor, id);
        // Set as soon as the tasks are queued, before they have run.
        refreshPending.set(true);
    }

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
     * Guarded by the manager's monitor, and true for the duration of applyEffect in both apply and
     * export tasks.
     */
    private boolean exporting;
    /**
     * Changed only in BeautifierApplyTask.onPreExecute and finishBeautifier, which AsyncTask runs
     * on the main thread. Export and sample tasks are not counted.
     */
    private int runningTasks;
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);

    public io.reactivex.n<Integer> startBeautifierTask(EditCenterData data, BeautifierTaskInfo taskInfo) {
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
     * Frees all three preview buffers under the manager's monitor; the next apply task recreates
     * them.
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
     * Queued behind tasks already submitted, so a running apply finishes with its buffers first.
     */
    public void releaseBuffersAsync() {
        new ReleaseBuffersTask().executeOnExecutor(executor, currentImageId);
    }

    /**
     * The task gets a new BitmapInput built from the requested buffer, not the manager's own
     * object. If that buffer is null, the task still receives an empty BitmapInput.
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

    private void setViewEngineBuffer(boolean saveToEngineBuffers, final BufferPair resultPair) {
        try {
            // Prefers the accessory result, which is the final image. Falls back to the Venus
            // result when there is no accessory buffer or it holds no image buffer. An
            // IllegalArgumentException from the view engine is only logged.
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

    public boolean hasRunningTasks() {
        return runningTasks > 0;
    }

    public ListenableFuture<BeautifierTaskInfo> runBeautifierTask(EditCenterData data) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().withVenusBuffer().withViewEngineUpdate().build();
        // Matches by identity, so only this call's task info completes the future. The listener
        // removes itself on the first match.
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
        // The task writes back into the setting of the data it receives, so it is given a new
        // EditCenterData built from data rather than data itself.
        startBeautifierTask(new EditCenterData(data), taskInfo);
        return future;
    }

    private final class ProjectChangeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... newIDs) {
            long previousImageId = currentImageId;
            currentImageId = newIDs[0];

            // Venus cache and state are reset when leaving a valid image or entering a reserved
            // id. Other switches keep the Venus state but still free the buffers below.
            if (ImageIdValidator.isValid(previousImageId) || ViewEngine.ReservedIds.contains(currentImageId)) {
                VenusHelper.clearCache();
                venusProxy.reset();
            }

            releaseBuffers();
            return null;
        }
    }

    private final class ImageChangeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... newIDs) {
            currentImageId = newIDs[0];

            // Clears the cache for a valid or reserved new id, even when ProjectChangeTask has
            // just cleared it.
            if (ImageIdValidator.isValid(currentImageId) || ViewEngine.ReservedIds.contains(currentImageId)) {
                VenusHelper.clearCache();
            }

            return null;
        }
    }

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
         * Captured at construction so the post-execute log can show where the task was created.
         */
        private final Throwable creationTrace;

        AbstractBeautifierTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo, progressThread);
            creationTrace = new NotAnError();
            Log.b("BeautifierManager_#141656", "AbstractBeautifierTask<init>=" + this, creationTrace);
        }

        protected final Boolean runBeautifier(EditCenterData... params) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            DebugTrace.TraceSection traceSectionInner = DebugTrace.begin("BeautifierManager", "AbstractBeautifierTask::apply");

            boolean applySucceed = false;
            try {
                // Any throwable from applyEffect, errors included, is logged and counted as
                // failure. Progress is completed either way, and the result buffer is filled even
                // after a failure.
                applySucceed = applyEffect(params[0]);
            } catch (Throwable e) {
                Log.g("BeautifierManager", "Venus failed to apply effect", e);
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

        protected void finishBeautifier(Boolean succeed) {
            Log.b("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + succeed, creationTrace);

            synchronized (BeautifierManager.this) {
                // exporting is set by apply tasks as well as export tasks while applyEffect runs.
                // The view engine gets the new result only when the flag is false at this point.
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
         * Prefers the current session's saved state file. Otherwise it renders the image at scale
         * 1.0 through the view engine. May return null.
         */
        BitmapInput createSourceBuffer() {
            long imageId = StatusManager.getInstance().getCurrentImageId();

            BitmapInput src = null;
            EditSession e = KernelAccess.statusManager.getCurrentImageState();
            if (e != null && e.getCurrentInfo() != null && e.getCurrentInfo().getStateFileName() != null) {
                String stateFileName = StatusManager.getStateFolder() + "/" + e.getCurrentInfo().getStateFileName();
                src = ImageStateFileHelper.loadState(stateFileName, false);
            }

            if (src == null) {
                DevelopSetting s = DevelopSettingFactory.getInstance().create(imageId, true);
                src = ViewEngine.getInstance().renderBuffer(imageId, 1.0, s, null);
            }

            Object beautyMode = StatusManager.getInstance().getCurrentBeautyMode();
            Log.b("BeautifierManager", "BeautifierManager BeautifierTask doInbackground imageID = " + imageId + ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + ", buffer wrapper is null = " + (src == null));
            return src;
        }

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

        @Override
        boolean applyEffect(EditCenterData editCenterData) {
            boolean applySucceed;
            DebugTrace.TraceSection traceBeautifier = DebugTrace.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");

            synchronized (BeautifierManager.this) {
                exporting = true;
            }

            // Prepare the source buffer used for the makeup pass.
            DebugTrace.TraceSection traceBufferWrapper = DebugTrace.begin("BeautifierManager", "get mSrcImageBufferWrapper");
            // srcBuffer persists across apply tasks until releaseBuffers runs. Only the first
            // apply after an image change, a release or an export loads it.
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
                    // With no source image, this returns true without running Venus, and the
                    // result buffers keep whatever they held before.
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
                    dstVenusBuffer.release();
                }

                // Rebuilt from srcBuffer on every apply, so each makeup pass starts from the
                // source image, not from the previous result.
                dstVenusBuffer = new BitmapInput();
                DebugTrace.TraceSection traceCreateBuffer = DebugTrace.begin("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                dstVenusBuffer.createBufferFromImageBuffer(srcBuffer);
                traceCreateBuffer.close();
            }

            a_2 srcImageBuffer = srcBuffer.getImageBuffer();
            a_2 dstImageBuffer = dstVenusBuffer.getImageBuffer();

            // Snapshots taken before alignment and the makeup pass. They are compared afterwards
            // to decide whether StatusManager needs the new face data.
            t faceDataBeforeSnapshot = editCenterData.setting.d();
            FaceDataUnit.FacialFeaturePair eyebrowPairBeforeSnapshot = VenusHelper.getInstance().getEyebrowEditPoints();

            DebugTrace.TraceSection trace = DebugTrace.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            syncFaceData(srcImageBuffer, editCenterData.setting);
            trace.close();

            // Read before the makeup pass; the caching below uses this earlier value.
            boolean isNeedFixedFaceData = editCenterData.setting.m();

            // Venus work is serialized on VenusHelper's lock. Polling starts and stops inside it,
            // so the progress read belongs to this pass.
            synchronized (VenusHelper.getInstance().lock) {
                resetProgressPolling();
                trace = DebugTrace.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                applySucceed = venusProxy.getMakeupImage(srcImageBuffer, dstImageBuffer, editCenterData.setting);
                trace.close();
                cancelPoll();
            }

            t faceDataAfterSnapshot = editCenterData.setting.d();
            FaceDataUnit.cacheUiFeaturePoints(faceDataAfterSnapshot);

            // Store the applied parameters in the Venus cache
            if (taskInfo.shouldCacheSettings() && editCenterData.setting.l() && editCenterData.setting.k() != null) {
                bb eyeParams = new bb();
                editCenterData.setting.a(eyeParams);
                VenusHelper.getInstance().cacheEyeParams(eyeParams);

                if(isNeedFixedFaceData) {
                    ay shapeParams = new ay();
                    editCenterData.setting.b(shapeParams);
                    VenusHelper.getInstance().cacheShapeParams(shapeParams);
                    be imageParams = new be();
                    editCenterData.setting.a(imageParams);
                    VenusHelper.getInstance().cacheImageParams(imageParams);
                }

                if (editCenterData.setting.b() == BeautyMode.WIG.getMakeupCacheMode()) {
                    VenusHelper.getInstance().refreshWigCache();
                }
            }
            FaceDataUnit.FacialFeaturePair eyebrowPairAfterSnapshot = VenusHelper.getInstance().getEyebrowEditPoints();
            FaceDataUnit.cacheFacePair(eyebrowPairAfterSnapshot);

            boolean isValidFace = editCenterData.setting.g();
            taskInfo.setValidFace(isValidFace);

            dstImageBuffer.d();


            // Accessories are drawn onto a separate buffer built from dstVenusBuffer, so
            // dstVenusBuffer keeps the plain makeup result.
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
            // Preview renders at ratio 1.0, so unprocessed accessory transforms keep their stored
            // size.
            renderWithProgress(dstAccessoryBuffer, editCenterData, 1.0f);
            trace.close();

            boolean isFaceChanged = (!faceDataBeforeSnapshot.b(faceDataAfterSnapshot));
            boolean isEyeBrow3dEditCounterVectorChanged = !eyebrowPairBeforeSnapshot.equals(eyebrowPairAfterSnapshot);
            Log.b("BeautifierManager", "eyebrow3dEditPointsChanged: " + isEyeBrow3dEditCounterVectorChanged);
            if (isFaceChanged || isEyeBrow3dEditCounterVectorChanged) {
                StatusManager.getInstance().updateFaceData(faceDataAfterSnapshot, eyebrowPairAfterSnapshot, taskInfo);
            }
            synchronized (BeautifierManager.this) {
                exporting = false;
            }
            traceBeautifier.close();
            return applySucceed;
        }

        private void syncFaceData(a_2 imageBuffer, ba setting) {
            // With needFaceAlignment, the aligned result replaces the face data. With a face-shape
            // flag, only b() and c() of the aligned result are copied into the existing face data.
            // With neither, the face data is left as it is.
            if (taskInfo.needFaceAlignment()) {
                t resultIn = alignFaceCopy(imageBuffer, setting);
                setting.a(setting.c(), resultIn, setting.e(), setting.f());
                FaceDataUnit.cacheEngineFeaturePoints(resultIn);
            } else if (hasFaceShape(setting)) {
                t faceResult = new t(setting.d());
                t resultOut = alignFaceCopy(imageBuffer, setting);
                faceResult.a(resultOut.b());
                faceResult.b(resultOut.c());
                setting.a(setting.c(), faceResult, setting.e(), setting.f());
            }
        }

        private t alignFaceCopy(a_2 imageBuffer, ba setting) {
            ba copied = new ba(setting);
            FaceDataUnit.FeaturePointsPair pair = FaceDataUnit.FeaturePointsCache.createPoints();
            venusProxy.alignFace(imageBuffer, copied, pair.getPrimaryPoints(), pair.getSecondaryPoints());
            return new t(copied.d());
        }

        private boolean hasFaceShape(ba setting) {
            return setting.y() || setting.z();
        }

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
            runningTasks++;
        }

        @Override
        protected void finishBeautifier(Boolean succeed) {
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
        private BitmapInput sourceBuffer;
        private BitmapInput scaledBuffer;
        private BitmapInput accessoryBuffer;
        private final BeautifierTaskInfo taskInfo2;
        private Throwable exportError;

        BeautifierExportTask(BeautifierTaskInfo taskInfo) {
            super(taskInfo);
            this.taskInfo2 = taskInfo;
        }

        private void scaleImageSetting(ad setting) {
            long originalWidth =  srcBuffer.getWidth();
            long originalHeight = srcBuffer.getHeight();
            long outputWidth = sourceBuffer.getWidth();
            long outputHeight = sourceBuffer.getHeight();

            // Ratio of the export source to the preview source. For example, a 1000x1000 preview
            // and a 2500x2500 export give 2.5, and the int cast truncates, so 33 becomes 82.
            float fWidthRatio = ((float) outputWidth / (float) originalWidth);
            float fHeightRatio = ((float) outputHeight / (float) originalHeight);
            setting.a((int) (setting.b() * fWidthRatio));
            setting.b((int) (setting.c() * fHeightRatio));
            setting.c((int) (setting.d() * fWidthRatio));
            setting.d((int) (setting.e() * fHeightRatio));
        }

        private void scaleFaceData(t setting) {
            long originalWidth =  srcBuffer.getWidth();
            long originalHeight = srcBuffer.getHeight();
            long outputWidth = sourceBuffer.getWidth();
            long outputHeight = sourceBuffer.getHeight();

            // Same ratios as scaleImageSetting. Each point's x is multiplied by the width ratio
            // and its y by the height ratio, in place.
            float fWidthRatio = ((float) outputWidth / (float) originalWidth);
            float fHeightRatio = ((float) outputHeight / (float) originalHeight);

            setting.a(scaleMakeupData(setting.d(), fWidthRatio, fHeightRatio));
            setting.b(scaleEyeData(setting.e(), fWidthRatio, fHeightRatio));
            setting.a(scaleFaceFeatureData(setting.j(), fWidthRatio, fHeightRatio));
            setting.a(scaleLipData(setting.k(), fWidthRatio, fHeightRatio));
            setting.a(scaleBlushData(setting.h(), fWidthRatio, fHeightRatio));
            setting.b(scaleGlossData(setting.i(), fWidthRatio, fHeightRatio));
            setting.a(scaleEyeShadowData(setting.l(), fWidthRatio, fHeightRatio));
            setting.a(scaleContourData(setting.f(), fWidthRatio, fHeightRatio));
            setting.b(scaleHairData(setting.g(), fWidthRatio, fHeightRatio));
            setting.a(scaleEyeData(setting.b(), fWidthRatio, fHeightRatio));
            setting.b(scaleLipData(setting.c(), fWidthRatio, fHeightRatio));
            setting.a(scaleMakeupData(setting.m(), fWidthRatio, fHeightRatio));
        }

        private x scaleMakeupData(x setting, float fWidthRatio, float fHeightRatio) {
            setting.f().a(setting.f().b() * fWidthRatio);
            setting.f().b(setting.f().c() * fHeightRatio);
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            setting.e().a(setting.e().b() * fWidthRatio);
            setting.e().b(setting.e().c() * fHeightRatio);
            return setting;
        }

        private ab scaleEyeData(ab setting, float fWidthRatio, float fHeightRatio) {
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.e().a(setting.e().b() * fWidthRatio);
            setting.e().b(setting.e().c() * fHeightRatio);
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            setting.f().a(setting.f().b() * fWidthRatio);
            setting.f().b(setting.f().c() * fHeightRatio);
            return setting;
        }

        private aa scaleFaceFeatureData(aa setting, float fWidthRatio, float fHeightRatio) {
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.e().a(setting.e().b() * fWidthRatio);
            setting.e().b(setting.e().c() * fHeightRatio);
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.h().a(setting.h().b() * fWidthRatio);
            setting.h().b(setting.h().c() * fHeightRatio);
            setting.i().a(setting.i().b() * fWidthRatio);
            setting.i().b(setting.i().c() * fHeightRatio);
            setting.j().a(setting.j().b() * fWidthRatio);
            setting.j().b(setting.j().c() * fHeightRatio);
            setting.k().a(setting.k().b() * fWidthRatio);
            setting.k().b(setting.k().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            setting.f().a(setting.f().b() * fWidthRatio);
            setting.f().b(setting.f().c() * fHeightRatio);
            setting.g().a(setting.g().b() * fWidthRatio);
            setting.g().b(setting.g().c() * fHeightRatio);
            setting.q().a(setting.q().b() * fWidthRatio);
            setting.q().b(setting.q().c() * fHeightRatio);
            setting.p().a(setting.p().b() * fWidthRatio);
            setting.p().b(setting.p().c() * fHeightRatio);
            setting.o().a(setting.o().b() * fWidthRatio);
            setting.o().b(setting.o().c() * fHeightRatio);
            setting.n().a(setting.n().b() * fWidthRatio);
            setting.n().b(setting.n().c() * fHeightRatio);
            setting.m().a(setting.m().b() * fWidthRatio);
            setting.m().b(setting.m().c() * fHeightRatio);
            setting.l().a(setting.l().b() * fWidthRatio);
            setting.l().b(setting.l().c() * fHeightRatio);
            return setting;
        }

        private af scaleLipData(af setting, float fWidthRatio, float fHeightRatio) {
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            return setting;
        }

        private v scaleBlushData(v setting, float fWidthRatio, float fHeightRatio) {
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            return setting;
        }

        private w_2 scaleGlossData(w_2 setting, float fWidthRatio, float fHeightRatio) {
            // Unlike the other scalers, this returns a new w_2 and leaves the argument as it was.
            w_2 copyGloss = new w_2();
            copyGloss.b().a(setting.b().b() * fWidthRatio);
            copyGloss.b().b(setting.b().c() * fHeightRatio);
            copyGloss.c().a(setting.c().b() * fWidthRatio);
            copyGloss.c().b(setting.c().c() * fHeightRatio);
            return copyGloss;
        }

        private u scaleEyeShadowData(u setting, float fWidthRatio, float fHeightRatio) {
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.e().a(setting.e().b() * fWidthRatio);
            setting.e().b(setting.e().c() * fHeightRatio);
            return setting;
        }

        private y scaleContourData(y setting, float fWidthRatio, float fHeightRatio) {
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            return setting;
        }

        private s scaleHairData(s setting, float fWidthRatio, float fHeightRatio) {
            // Hair groups may be absent; null is passed through.
            if (setting == null)
                return null;

            setting.b().a(setting.b().b() * fWidthRatio);
            setting.b().b(setting.b().c() * fHeightRatio);
            setting.c().a(setting.c().b() * fWidthRatio);
            setting.c().b(setting.c().c() * fHeightRatio);
            setting.d().a(setting.d().b() * fWidthRatio);
            setting.d().b(setting.d().c() * fHeightRatio);
            setting.e().a(setting.e().b() * fWidthRatio);
            setting.e().b(setting.e().c() * fHeightRatio);
            setting.f().a(setting.f().b() * fWidthRatio);
            setting.f().b(setting.f().c() * fHeightRatio);
            setting.g().a(setting.g().b() * fWidthRatio);
            setting.g().b(setting.g().c() * fHeightRatio);
            return setting;
        }

        // Loads the image to export: the stored source file if present, else the view engine's buffer.
        private BitmapInput loadSourceBuffer(long imageId) {
            ImageStateInfo s = StatusManager.getInstance().getSession(imageId).getImageState();
            // With no image state the path stays empty, File("") does not exist, and the buffer
            // comes from the view engine.
            String path = "";
            if (s != null)
                path = StatusManager.getSourceFolder() + "/" + s.getSourceFileName();

            File file = new File(path);
            BitmapInput buffer = null;
            if (file.exists() && file.isFile()) {
                buffer = ImageStateFileHelper.loadState(path, false);
            } else if (imageId == -20) {
                buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            } else {
                buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
            }

            return buffer;
        }

        @Override
        boolean applyEffect(EditCenterData editCenterData) {
            boolean applySucceed = false;
            try {
                PreferenceHelper.markExportStarted();
                synchronized (BeautifierManager.this) {
                    exporting = true;
                }
                if (srcBuffer == null) {
                    BitmapInput buffer = createSourceBuffer();
                    synchronized (BeautifierManager.this) {
                        if (buffer != null)
                            srcBuffer = buffer;
                    }
                }

                // The scale ratios below divide by srcBuffer's size, so the export stops here if
                // no preview source could be loaded.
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

                long imageID = StatusManager.getInstance().getCurrentImageId();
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
                a_2 imageBufferSrc = sourceBuffer.getImageBuffer();

                final long originalWidth = srcBuffer.getWidth();
                final long originalHeight = srcBuffer.getHeight();
                final long outputWidth = sourceBuffer.getWidth();
                final long outputHeight = sourceBuffer.getHeight();

                float fWidthRatio = ((float) outputWidth / (float) originalWidth);
                float fHeightRatio = ((float) outputHeight / (float) originalHeight);

                final t faceDataTracker = editCenterData.setting.d();
                final t faceDataVenus = new t(faceDataTracker);
                scaleFaceData(faceDataVenus);

                final ad imageSetting = editCenterData.setting.c();
                final ad imageSettingTmp = new ad(imageSetting);
                scaleImageSetting(imageSettingTmp);

                final s srcHairTmp = scaleHairData(editCenterData.setting.e(), fWidthRatio, fHeightRatio);
                final s srcHairDyeTmp = scaleHairData(editCenterData.setting.f(), fWidthRatio, fHeightRatio);

                // The scaled face data, image setting and hair groups are written into
                // editCenterData.setting, which holds output-size coordinates from here on.
                editCenterData.setting.a(imageSettingTmp, faceDataVenus, srcHairTmp, srcHairDyeTmp);

                // scale the width parameter of this setting group to the output size
                if (editCenterData.setting.o()) {
                    int flag = editCenterData.setting.q();
                    float brightness = editCenterData.setting.r();
                    // Only this width value is scaled. flag, brightness, pt and both colours pass
                    // through unchanged.
                    int noFaceW = (int) (editCenterData.setting.s() * fWidthRatio);
                    com.torletro.youcammakeup.jniproxy.p pt = editCenterData.setting.p();
                    z srcHighlightRgb = editCenterData.setting.t();
                    z srcShadowRgb = editCenterData.setting.u();
                    editCenterData.setting.a(flag, brightness, noFaceW, pt, srcHighlightRgb, srcShadowRgb);
                }

                // update face shape parameters
                if (editCenterData.setting.l()) {
                    ay shapeParams = new ay();
                    editCenterData.setting.n();
                    editCenterData.setting.b(shapeParams);

                    // The face-shape width is scaled by the width ratio only.
                    float faceWidthRatio = shapeParams.b() * fWidthRatio;
                    shapeParams.a(faceWidthRatio);
                    editCenterData.setting.a(shapeParams);
                }

                if (editCenterData.setting.v()) {
                    u eyeShadowLeft = new u();
                    u eyeShadowRight = new u();
                    editCenterData.setting.b(eyeShadowLeft, eyeShadowRight);

                    eyeShadowLeft = scaleEyeShadowData(eyeShadowLeft, fWidthRatio, fHeightRatio);
                    eyeShadowRight = scaleEyeShadowData(eyeShadowRight, fWidthRatio, fHeightRatio);

                    editCenterData.setting.a(eyeShadowLeft, eyeShadowRight);
                }

                // Venus is reset before the full-size pass and again right after it.
                venusProxy.reset();

                // For w() settings, Venus is given the output size before the pass, and
                // releaseImage is called after rendering.
                if (editCenterData.setting.w())
                    VenusHelper.getInstance().setImageSize((int)outputWidth, (int)outputHeight);

                // create scaled buffer
                synchronized (BeautifierManager.this) {
                    // Order matters here: scaleFaceData and scaleImageSetting read srcBuffer's
                    // size, so they must run before this call clears srcBuffer. After it, the
                    // preview buffers are gone, and the next apply task rebuilds srcBuffer through
                    // createSourceBuffer.
                    releaseBuffers();
                    if (scaledBuffer != null)
                        scaledBuffer.release();

                    MemoryDumper.dump();
                    scaledBuffer = new BitmapInput();
                    scaledBuffer.createBufferFromImageBuffer(sourceBuffer);
                }

                a_2 imageBufferDest = scaledBuffer.getImageBuffer();
                resetProgressPolling();
                applySucceed = venusProxy.getMakeupImage(imageBufferSrc, imageBufferDest, editCenterData.setting);

                cancelPoll();
                venusProxy.reset();
                imageBufferDest.d();

                // release source buffer
                if (sourceBuffer != null) {
                    // sourceBuffer and scaledBuffer are freed as soon as they are no longer
                    // needed, so after a completed export only accessoryBuffer remains and
                    // getVenusBuffer returns null.
                    sourceBuffer.recycle();
                    sourceBuffer = null;
                }

                // create accessory buffer from the scaled result
                synchronized (BeautifierManager.this) {
                    if (accessoryBuffer != null)
                        accessoryBuffer.release();

                    accessoryBuffer = new BitmapInput();
                    accessoryBuffer.createBufferFromImageBuffer(scaledBuffer);
                }

                // release the scaled buffer
                if (scaledBuffer != null) {
                    scaledBuffer.recycle();
                    scaledBuffer = null;
                }

                // render
                renderWithProgress(accessoryBuffer, editCenterData, fWidthRatio);

                if (editCenterData.setting.w())
                    VenusHelper.getInstance().releaseImage().a(io.reactivex.internal.a.a_2.b(), com.pf.common.rx.b_2.a);
            } catch (OutOfMemoryError e) {
                exportError = e;
                return false;
            } catch (Throwable e) {
                if (taskInfo2.shouldReportErrors()) {
                    exportError = e;
                    return false;
                }
            } finally {
                cancelPoll();
                completeProgress();
            }

            synchronized (BeautifierManager.this) {
                exporting = false;
            }

            MemoryDumper.dump();
            PreferenceHelper.markExportFinished();
            return applySucceed;
        }

        @Override
        protected void finishBeautifier(Boolean succeed) {
            if (exportError != null) {
                Log.e("BeautifierManager", "BeautifierExportTask", exportError);
                // Any recorded error shows the low-memory dialog, not only OutOfMemoryError.
                // Nothing is shown without an EditView activity.
                showOutOfMemoryDialog();
            }

            // Recycling before the base call is possible because the result handed to listeners is
            // a separate BitmapInput, built by fillResultBuffer during doInBackground.
            recycleBuffers();
            super.finishBeautifier(succeed);
        }

        private void showOutOfMemoryDialog() {
            final Activity activity = Globals.getInstance().getActivity(Globals.ActivityType.EditView);
            if (activity == null) {
                return;
            }

            new AlertDialog.a_2(activity)
                    .d()
                    .c(R.string.dialog_Ok, null)
                    .g(R.string.memory_low_cannot_apply)
                    .h();
        }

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

        private void recycleBuffers() {
            for (BitmapInput buffer : Arrays.asList(sourceBuffer, scaledBuffer, accessoryBuffer)) {
                if (buffer != null)
                    buffer.recycle();
            }
        }
    }


    // Applies the makeup to a sample image
    public SampleImageExportTask exportSampleImage(EditCenterData editCenterData, String sampleImagePath, BeautifierTaskListener callback) {
        // The result reaches only the given callback, never the registered listeners. The task
        // runs on the shared executor after anything already queued.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withResultBuffer().build();
        SampleImageExportTask task = new SampleImageExportTask(taskInfo, sampleImagePath, callback);
        task.executeOnExecutor(executor, editCenterData);
        return task;
    }

    public final class SampleImageExportTask extends ProgressAsyncTask<ExportResult> {
        private BitmapInput hairDyeBuffer;
        private final String samplePath;
        private final BeautifierTaskListener callback;

        SampleImageExportTask(BeautifierTaskInfo taskInfo, String samplePath, BeautifierTaskListener callback) {
            super(taskInfo, progressThread);
            this.samplePath = samplePath;
            this.callback = callback;
        }

        @Override
        protected ExportResult doInBackground(EditCenterData... params) {
            // Runs before the try; releaseHairDye in the finally frees the buffer it creates.
            prepareHairDye();

            EditCenterData editCenterData = params[0];
            ExportResult result = new ExportResult();
            result.success = false;

            try {
                // Sample source buffer
                BitmapInput sourceBuffer = SampleImageHelper.loadAssetSampleImage(samplePath);
                if (sourceBuffer == null) {
                    Log.b("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }

                BitmapInput scaledBuffer = new BitmapInput();

                // Sample makeup data
                com.pf.ymk.engine.b_2 faceData = SampleImageHelper.parseFeaturePointFile(samplePath, 1.0f, true);
                if (faceData == null) {
                    Log.b("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    return result;
                }

                t faceResult = faceData.d();
                editCenterData.setting.a(faceData.c(), faceResult, faceData.a(), faceData.b());
                editCenterData.setting.a(faceResult.b(), faceResult.c());
                if (editCenterData.setting.l()) {
                    ay shapeParams = new ay();
                    editCenterData.setting.a(shapeParams);
                    // For the sample image the shape parameters are reset and the shape flag is
                    // cleared.
                    editCenterData.setting.l(false);
                }

                AccessoryEditData accessory = editCenterData.accessories;
                // Marking every placement processed keeps drawAccessory from rescaling its
                // transform, so the sample is drawn with the transforms as given.
                accessory.setSticker(markProcessed(accessory.getSticker()));
                accessory.setFrame(markProcessed(accessory.getFrame()));
                accessory.setWatermark(markProcessed(accessory.getWatermark()));
                accessory.setHeart(markProcessed(accessory.getHeart()));
                accessory.setTattoo(markProcessed(accessory.getTattoo()));
                accessory.setMustache(markProcessed(accessory.getMustache()));

                // Apply src image & face detector result to output buffer
                scaledBuffer.createBufferFromImageBuffer(sourceBuffer);

                if (editCenterData.setting.w())
                    VenusHelper.getInstance().prepareImage(scaledBuffer, false);

                a_2 imageBufferSrc = sourceBuffer.getImageBuffer();
                a_2 imageBufferDest = scaledBuffer.getImageBuffer();

                resetProgressPolling();
                boolean applySucceed  = VenusHelper.getVenus().setFaceData(imageBufferSrc, faceData.c(), faceResult, faceData.a(), faceData.b());
                // &= on booleans does not short-circuit, so the makeup pass runs even when
                // setFaceData failed. The result counts as failed if either call returned false.
                applySucceed &= venusProxy.getMakeupImage(imageBufferSrc, imageBufferDest, editCenterData.setting);
                cancelPoll();
                imageBufferDest.d();

                if (!applySucceed) {
                    sourceBuffer.recycle();
                    scaledBuffer.recycle();
                    return result;
                }

                sourceBuffer.recycle();
                renderWithProgress(scaledBuffer, editCenterData, 1.0f);

                result.success = true;
                // On success the callback receives scaledBuffer. On any failure, including a
                // swallowed OutOfMemoryError, success stays false and buffer stays null.
                result.buffer = scaledBuffer;
            } catch (OutOfMemoryError ignore) {
            } finally {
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

        protected void publishResult(ExportResult result) {
            // The callback gets a new BeautifierTaskInfo built from this task's info, and the
            // outcome is set only on that one.
            BeautifierTaskInfo clonedTaskInfo = new BeautifierTaskInfo(this.taskInfo);
            clonedTaskInfo.setSucceeded(result.success);
            clonedTaskInfo.setResultBuffer(result.buffer);
            if (callback != null) {
                callback.onTaskFinished(clonedTaskInfo);
            }
        }

        AccessoryPlacement markProcessed(AccessoryPlacement placement) {
            if (placement == null)
                return null;
            placement.processed = true;
            return placement;
        }

        private void prepareHairDye() {
            String thumbPath = HairDyeCache.getLastThumbPath();
            // Without a thumbnail path no hair-dye buffer is built, and releaseHairDye then does
            // nothing.
            if (TextUtils.isEmpty(thumbPath))
                return;

            if (hairDyeBuffer != null) {
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
            long imageId = StatusManager.getInstance().getCurrentImageId();
            ViewEngine.MaskResult viewEngineResult = null;
            try {
                viewEngineResult = ViewEngine.getInstance().getHairDyeMask(imageId);
            } catch (Throwable e) {
                Log.e("SampleImageExportTask", "getHairDyeMask", e);
            }
            // A getHairDyeMask failure is logged and treated like a missing mask.
            if (viewEngineResult == null || viewEngineResult.size == null || viewEngineResult.mask == null)
                return;

            hairDyeBuffer = new BitmapInput();
            hairDyeBuffer.createBuffer(viewEngineResult.size.a, viewEngineResult.size.b, 4L);
            a_2 imageBuffer = hairDyeBuffer.getImageBuffer();
            imageBuffer.a(thumbPath);
        }

        private void releaseHairDye() {
            if (hairDyeBuffer != null) {
                // The Venus hair-dye mask is cleared before the buffer it was set from is
                // released.
                venusProxy.clearHairDyeMask(hairDyeBuffer.getImageBuffer());
                hairDyeBuffer.release();
                hairDyeBuffer = null;
            }
        }
    }

    private static final class ExportResult {
        boolean success;
        BitmapInput buffer;
    }

    /**
     * Base for tasks that report 0..100 progress through an Rx subject while Venus works on the
     * executor thread; the progress is polled from progressThread.
     */
    private static abstract class ProgressAsyncTask<RESULT> extends AsyncTask<EditCenterData, Void, RESULT> {
        private final io.reactivex.subjects.b_2<Integer> progressSubject;
        private final Handler progressHandler;
        private final Runnable progressTick;
        final BeautifierTaskInfo taskInfo;

        ProgressAsyncTask(BeautifierTaskInfo taskInfo, HandlerThread progressThread) {
            this.progressTick = this::reportVenusProgress;
            // Replays only the latest value, so a subscriber that attaches late still receives the
            // current progress, starting from 0.
            this.progressSubject = ReplaySubject.<Integer>e(1).n();
            this.taskInfo = taskInfo;
            progressSubject.c_(0);
            this.progressHandler = new Handler(progressThread.getLooper());
        }

        private void reportVenusProgress(){
            updateProgress(venusProxy.getMakeupImageProgress());
            // Reschedules only while m() on the subject is false.
            if(!progressSubject.m()){
                schedulePoll();
            }
        }

        final io.reactivex.n<Integer> progressObservable() {
            return progressSubject.f();
        }

        final void resetProgressPolling(){
            boolean isSucceed = venusProxy.resetGetMakeupImageProgress();
            if (!isSucceed)
                Log.e("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            schedulePoll();
        }

        private void schedulePoll(){
            // Polls Venus progress every 100 ms on progressThread. reportVenusProgress reposts
            // itself until cancelPoll removes it or m() on the subject is true.
            progressHandler.postDelayed(progressTick, 100);
        }

        final void cancelPoll() {
            progressHandler.removeCallbacks(progressTick);
        }

        // Venus progress fills 0..94; the remaining steps belong to accessory rendering.
        private void updateProgress(int progress) {
            // Venus progress is mapped onto 0..94. For example, 50 emits 47 and 100 emits 94, and
            // the cast truncates, so 99 emits 93. The values 94 to 100 come from renderLayers and
            // renderWithProgress.
            progressSubject.c_((int)(94 * progress / 100.0F));
        }

        final void completeProgress() {
            // Several paths call this more than once per task: renderWithProgress, then the
            // finally blocks. Once the subject has completed, later values and completions are not
            // delivered.
            progressSubject.a();
        }

        final void renderWithProgress(BitmapInput buffer, EditCenterData editCenterData, float fRatio) {
            try {
                renderLayers(buffer, editCenterData, fRatio);
                progressSubject.c_(100);
            } finally {
                completeProgress();
            }
        }

        private void renderLayers(BitmapInput buffer, EditCenterData editCenterData, float fRatio) {
            // Steps 94 to 99 mark each accessory group. Each accessory is applied in Venus when
            // enabled and cleared otherwise.
            progressSubject.c_(94);
            AccessoryPlacement sticker = editCenterData.accessories.getSticker();
            if (sticker != null && sticker.enabled) {
                ad imageSetting = editCenterData.setting.c();
                t faceData = editCenterData.setting.d();
                VenusHelper.getInstance().applySticker(sticker, imageSetting, faceData);
                editCenterData.accessories.setSticker(sticker);
            } else {
                VenusHelper.getInstance().clearSticker();
            }
            progressSubject.c_(95);
            AccessoryPlacement embossedFrame = editCenterData.accessories.getFrame();
            if (embossedFrame != null && embossedFrame.enabled) {
                ad imageSetting = editCenterData.setting.c();
                t faceData = editCenterData.setting.d();
                VenusHelper.getInstance().applyFrame(embossedFrame, imageSetting, faceData);
                editCenterData.accessories.setFrame(embossedFrame);
            } else {
                VenusHelper.getInstance().clearFrame();
            }
            progressSubject.c_(96);
            AccessoryPlacement watermark = editCenterData.accessories.getWatermark();
            if (watermark != null && watermark.enabled) {
                ad imageSetting = editCenterData.setting.c();
                t faceData = editCenterData.setting.d();
                VenusHelper.getInstance().applyWatermark(watermark, imageSetting, faceData);
                editCenterData.accessories.setWatermark(watermark);
            } else {
                VenusHelper.getInstance().clearWatermark();
            }
            progressSubject.c_(97);
            AccessoryPlacement heartFrame = editCenterData.accessories.getHeart();
            AccessoryPlacement tattoo = editCenterData.accessories.getTattoo();
            // Heart and tattoo are applied together and need both placements present. If either is
            // null, both are cleared.
            if (heartFrame != null && tattoo != null && (heartFrame.enabled || tattoo.enabled)) {
                ad imageSetting = editCenterData.setting.c();
                t faceData = editCenterData.setting.d();
                VenusHelper.getInstance().applyHeartAndTattoo(heartFrame, tattoo, imageSetting, faceData);
                editCenterData.accessories.setHeart(heartFrame);
                editCenterData.accessories.setTattoo(tattoo);
            } else {
                VenusHelper.getInstance().clearHeart();
                VenusHelper.getInstance().clearTattoo();
            }
            progressSubject.c_(98);
            AccessoryPlacement mustache = editCenterData.accessories.getMustache();
            if (mustache != null && mustache.enabled) {
                ad imageSetting = editCenterData.setting.c();
                t faceData = editCenterData.setting.d();
                VenusHelper.getInstance().applyMustache(mustache, imageSetting, faceData);
                editCenterData.accessories.setMustache(mustache);
            } else {
                VenusHelper.getInstance().clearMustache();
            }
            progressSubject.c_(99);
            List<BitmapProcessor> renderers = collectRenderers(editCenterData, fRatio);
            // With no renderers, the buffer stays as Venus produced it and no bitmap round trip
            // happens.
            if (renderers.isEmpty())
                return;

            Bitmap bitmap = Bitmaps.a((int)buffer.getWidth(), (int)buffer.getHeight(), Bitmap.Config.ARGB_8888);
            buffer.copyToBitmap(bitmap);

            for (BitmapProcessor r : renderers) {
                r.process(bitmap);
            }

            // Locks the task, not the manager, because ProgressAsyncTask is static. The buffer is
            // rebuilt from the drawn bitmap, which is recycled afterwards.
            synchronized (this) {
                buffer.release();
                buffer.createBufferFromBitmap(bitmap);
            }
            bitmap.recycle();
        }

        final List<BitmapProcessor> collectRenderers(EditCenterData editCenterData, float fRatio) {
            List<BitmapProcessor> renderers = new ArrayList<>();
            if (editCenterData.accessories.hasAccessories()) {
                AccessoryPlacement sticker = editCenterData.accessories.getSticker();
                AccessoryPlacement frame1 = editCenterData.accessories.getFrame();
                AccessoryPlacement watermark = editCenterData.accessories.getWatermark();
                AccessoryPlacement heart = editCenterData.accessories.getHeart();
                AccessoryPlacement tattoo = editCenterData.accessories.getTattoo();
                AccessoryPlacement mustache = editCenterData.accessories.getMustache();

                SingleAccessoryRenderer r1 = AccessoryEditData.isActive(sticker) ? new SingleAccessoryRenderer(sticker, fRatio, VenusHelper.getInstance().getStickerBitmap()) : null;
                SingleAccessoryRenderer r2 = AccessoryEditData.isActive(frame1) ? new SingleAccessoryRenderer(frame1, fRatio, VenusHelper.getInstance().getFrameBitmap()) : null;
                // List order is draw order: the watermark accessory first, then sticker, frame,
                // heart/tattoo and mustache, each painting over the earlier ones. Null entries for
                // inactive accessories are skipped.
                for (AccessoryRenderer r0 : Arrays.asList(
                        AccessoryEditData.isActive(watermark) ? new SingleAccessoryRenderer(watermark, fRatio, VenusHelper.getInstance().getWatermarkBitmap()) : null, // watermark
                        r1,
                        r2,
                        (AccessoryEditData.isActive(heart) || AccessoryEditData.isActive(tattoo)) ? new DualAccessoryRenderer(editCenterData.accessories, fRatio, VenusHelper.getInstance().getHeartBitmap(), VenusHelper.getInstance().getTattooBitmap()) : null, // heart/tattoo
                        AccessoryEditData.isActive(mustache) ? new SingleAccessoryRenderer(mustache, fRatio, VenusHelper.getInstance().getMustacheBitmap()) : null)) {
                    if (r0 != null)
                        renderers.add(r0);
                }
            }

            // Added last, so it is drawn over every accessory. It does not depend on
            // hasAccessories.
            if (shouldApplyWatermark(taskInfo)) {
                renderers.add(new WatermarkDrawer());
            }
            return renderers;
        }

        private static boolean shouldApplyWatermark(BeautifierTaskInfo taskInfo) {
            // Requires all of these: not removed, a save task, full size, not hidden, and enabled
            // in preferences.
            return !WatermarkToolbar.WatermarkHelper.isRemoved() && taskInfo.isForSave() && taskInfo.isFullSize()
                    && !WatermarkToolbar.WatermarkHelper.isHidden() && PreferenceHelper.isWatermarkEnabled();
        }
    }

    private interface BitmapProcessor {
        void process(Bitmap bitmap);
    }

    private static final class WatermarkDrawer implements BitmapProcessor {
        @Override
        public void process(Bitmap bitmap) {
            Canvas canvas = new Canvas(bitmap);
            RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            WatermarkToolbar.WatermarkHelper.drawWatermark(canvas, dstRect);
        }
    }

    private static abstract class AccessoryRenderer implements BitmapProcessor {
        final AccessoryPlacement bitmapRect;
        /**
         * Holds the fRatio passed in by collectRenderers; drawAccessory uses it as a scale factor.
         */
        final float opacity;

        AccessoryRenderer(AccessoryPlacement bitmapRect, float opacity) {
            this.bitmapRect = bitmapRect;
            this.opacity = opacity;
        }

        protected static void drawAccessory(Bitmap canvas, AccessoryPlacement destRect, float fRatio, Bitmap source) {
            if (!AccessoryEditData.isActive(destRect) || destRect.transform == null)
                return;

            // drawAccessory scales the placement's transform in place. While processed is false,
            // every call multiplies it by fRatio again. For example, fRatio 4.0 on a transform
            // whose b() is 0.5 leaves 2.0, and a second draw would make it 8.0.
            if (!destRect.processed) {
                float radio = fRatio * destRect.transform.b();
                destRect.transform.a(radio);
            }

            AccessoryEditView.drawAccessory(canvas, source, destRect);
        }
    }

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

    private final static class DualAccessoryRenderer extends AccessoryRenderer {
        private final AccessoryPlacement heartBitmapRect;
        private final AccessoryPlacement tattooBitmapRect;
        private final Bitmap heartBitmap;
        private final Bitmap tattooBitmap;

        DualAccessoryRenderer(AccessoryEditData editData, float opacity, Bitmap heartBitmap, Bitmap tattooBitmap) {
            // The base placement is the heart. process draws the heart, then the tattoo, and
            // drawAccessory skips any that is inactive or has no transform.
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
