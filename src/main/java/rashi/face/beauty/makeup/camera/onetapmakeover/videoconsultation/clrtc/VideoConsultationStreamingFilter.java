/*
 * Draws each camera frame to the screen, cropped to fit the viewport, and while streaming is
 * running also copies the frame into one of five offscreen textures handed to a video encoder. The
 * GL thread renders into a free frame slot and posts it to a recording thread. That thread queues
 * the slot and tells the native capturer about its texture. The encoder later calls back to draw
 * the oldest queued texture into its input surface, or to drop it, and either way frees the slot
 * for reuse. A state machine guarded by the recordingState monitor orders the calls:
 * prepareStreaming moves STOP to PREPARING, startStreaming moves PREPARING to RUNNING, pause and
 * resume switch between RUNNING and PAUSE, and stopStreaming returns to STOP.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.TextureUploader;
import com.torletro.clgpuimage.util.TextureCoordinateData;
import com.torletro.clrtc.PFRTCHandler;
import com.torletro.clrtc.PFRTCVideoCapturer;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.MediaCodecPfVideoEncoder;
import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.RendererCommon;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

/**
 * Implements the frame-ready listener only to copy each YUV frame's timestamp; the pixels actually
 * recorded come from the GL texture passed to renderFrame.
 */
@TargetApi(21)
public final class VideoConsultationStreamingFilter extends BaseGLFilter implements FilterRenderer.FrameReadyListener<FilterRenderer.YuvFrame> {
    private static final String TAG = "VideoConsultationStreamingFilter";

    /**
     * -1 means no frame has been recorded since construction or the last stop; renderFrame stores
     * the first recorded frame's timestamp here and calls notify on this object as its monitor.
     */
    private final AtomicLong firstFrameTimestampUs = new AtomicLong(-1);
    /**
     * Latest frame timestamp set by onFrameReady and reset to 0 by stopStreaming; renderFrame
     * records a frame only while this is 0 or more, and copies it into the slot.
     */
    private final AtomicLong currentTimestampUs = new AtomicLong(0);
    private final AtomicLong pauseTimestampUs = new AtomicLong(-1);
    private final AtomicLong resumeTimestampUs = new AtomicLong(-1);
    /**
     * Sum of pause lengths in microseconds, computed from System.nanoTime / 1000; for example a
     * pause at 1,000,000 µs and a resume at 3,500,000 µs adds 2,500,000.
     */
    private final AtomicLong pausedDurationUs = new AtomicLong(0);
    /**
     * Holds a RecordingState ordinal; the object is also the lock for every state change and for
     * the whole of renderFrame.
     */
    private final AtomicInteger recordingState = new AtomicInteger(RecordingState.STOP.ordinal());

    private EglBase14 eglBase;
    /**
     * Streaming size; the offscreen textures, their viewport and the size sent to the capturer all
     * use height as the width and width as the height, so the default gives 368 x 640 textures.
     */
    private int width = 640;
    private int height = 368;

    private HandlerThread handlerThread;
    private RecordingTask recordingTask;
    /**
     * Screen viewport saved before the offscreen draw so it can be restored; its width and height
     * entries are also the fill size for the aspect-fit crop.
     */
    final private int[] viewport = new int[4];
    /**
     * Receives the framebuffer id that was bound before drawing into a slot, so that binding can
     * be restored afterwards.
     */
    final private int[] currentViewport = new int[1];

    private final AspectFitCoordinates aspectCoordinates = new AspectFitCoordinates();

    /**
     * framebuffers, textures and frameSlots are parallel arrays of five, where index n describes
     * one slot; allocateFrameBuffers fills them and releaseFrameBuffers sets them back to null.
     */
    private int[] framebuffers;
    private int[] textures;
    private FrameSlot[] frameSlots;
    private ErrorListener errorListener;
    /**
     * Weak so the filter does not keep the listener alive; it must be set before the task queued
     * by prepareStreaming runs, because that task calls get on it.
     */
    private WeakReference<EglContextListener> callbackRef;
    /**
     * Wall-clock time of the last slot hand-off; 0 turns off the stuck-encoder check until the
     * next hand-off.
     */
    private long lastEncodeTimeMs;


    // video encoder related
    private final EncoderTextureHandler textureHandler = new EncoderTextureHandler();

    // video encoder dump only when enabled in the test config
    private final MediaCodecPfVideoEncoder encoder = new MediaCodecPfVideoEncoder(
            textureHandler,new MediaCodecPfVideoEncoder.Config.Builder()
            .setDumpFile(createDumpPath())
            .setForceCBR(TestConfigHelper.getInstance().isVideoConsultForceCbr())
            .build());

    // the observer only logs; frames are pushed through nativeOnTextureFrameCaptured
    private final PFRTCVideoCapturer.CapturerObserver capturerObserver = new PFRTCVideoCapturer.CapturerObserver() {
        @Override
        public boolean startCapture(int i, int i1, int i2, int i3, int i4, int i5) {
            Log.d(TAG, "from nativeVideoCapturer, width:" + i + ", height:" + i1+ ", preferWidth:" + i3 + ", preferHeight:" + i4 + ", preferFrameRate:" + i5);
            return true;
        }

        @Override
        public boolean stopCapture() {
            Log.d(TAG, "from nativeVideoCapturer");
            return true;
        }

        @Override
        public boolean isScreencast() {
            Log.d(TAG, "from nativeVideoCapturer");
            return false;
        }

        @Override
        public boolean applyRotation() {
            Log.d(TAG, "from nativeVideoCapturer");
            return false;
        }

        @Override
        public boolean changePrefer(int width, int height, int fps) {
            Log.d(TAG, "from nativeVideoCapturer, width:" + width + ", height:" + height+ ", fps:" + fps);
            return true;
        }

        @Override
        public void addSink(long nativeSink, boolean mirror, boolean applyRotation, boolean eightPixelsAlign, int alignStride, boolean isAvcSoftEncoder, int renderImpl) {
            Log.d(TAG, "from nativeVideoCapturer");
        }

        @Override
        public void removeSink(long nativeSink) {
            Log.d(TAG, "from nativeVideoCapturer");
        }
    };
    /**
     * The native wrapper is created with the filter, freed by stopStreaming (which sets the handle
     * to 0), and recreated by prepareStreaming when the handle is 0.
     */
    private long nativeCapturerHandle = PFRTCVideoCapturer.nativeWrapVideoCapturer(capturerObserver);

    
    /**
     * Runs once per construction from the encoder field initializer. It always sets the decoder
     * dump flag. When decoder dumping is on, it also sets the decoder path with a "Decode_"
     * prefix. It returns the encoder dump path only when encoder dumping is on. Both files share
     * one timestamped name in the same directory. It returns null when neither flag is set, when
     * only decoder dumping is on, or when the directory can't be made.
     */
    private static String createDumpPath() {
        final boolean enableVideoConsultFrameDumperDecode = TestConfigHelper.getInstance().isEnableVideoConsultFrameDumperDecode();
        final boolean enableVideoConsultFrameDumper = TestConfigHelper.getInstance().isEnableVideoConsultFrameDumper();
        MediaCodecVideoDecoder.setDebugDump(enableVideoConsultFrameDumperDecode);
        if (!enableVideoConsultFrameDumperDecode && !enableVideoConsultFrameDumper) {
            return null;
        }
        final String dirPath = Exporter.getExportDirectory() + "/VideoConsultDump/";
        final File dir = new File(dirPath);
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Log.e(TAG, "Can't create directory " + dirPath);
            return null;
        }
        String dateAndTime = Exporter.getDateFormat().format(System.currentTimeMillis());
        final String resultFileName = dateAndTime + ".mp4";
        if (enableVideoConsultFrameDumperDecode) {
            MediaCodecVideoDecoder.setDebugDumpPath(dirPath + "Decode_" + resultFileName);
        }
        if (enableVideoConsultFrameDumper) {
            return dirPath + resultFileName;
        }
        return null;
    }

    /**
     * onError is reported when starting recording on the recording thread throws; onWarning when
     * submitting a frame throws IllegalStateException, after which the frame's slot is freed.
     */
    public interface ErrorListener {
        void onError(Exception e);

        void onWarning(Exception e);
    }

    /**
     * Passthrough shaders: the vertex position is used unchanged and each fragment samples the
     * input texture at the interpolated coordinate.
     */
    public VideoConsultationStreamingFilter() {
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}"
                ,
                "" +
                        "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}"
        );

    }



    @Override
    public void onFrameReady(final FilterRenderer.YuvFrame frame) {
        // Only the timestamp is kept; renderFrame reads it to stamp the slot and to detect the
        // first recorded frame.
        currentTimestampUs.set(frame.getTimestamp());
    }

    /**
     * Blocks until every slot is free, whether freed by the encoder, a drop, a drain or
     * stopStreaming, so no texture is deleted while it is still queued for the encoder. It must
     * run on the GL thread that owns the textures.
     */
    private void releaseFrameBuffers() {
        if(frameSlots != null) {
            for (FrameSlot frameSlot : frameSlots) {
                frameSlot.awaitFree();
            }
        }

        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }

        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            framebuffers = null;
        }
        frameSlots= null;
    }

    /**
     * Runs on the GL thread: it allocates the slots there, gives the current context to the
     * texture handler so the encoder surface can share it, and creates a separate plain EGL base
     * with no shared context.
     */
    @Override
    public void onInit() {
        super.onInit();
        allocateFrameBuffers();
        textureHandler.updateEglContext(EGL14.eglGetCurrentContext());
        eglBase = new EglBase14(null, EglBase.CONFIG_PLAIN);
    }

    @Override
    public void onDestroy() {
        releaseFrameBuffers();
        super.onDestroy();
    }

    /**
     * Replaces any existing slots (waiting for busy ones first) with five new RGBA textures, each
     * attached to its own framebuffer at the current streaming size.
     */
    private void allocateFrameBuffers() {
        releaseFrameBuffers();
        // Five slots is the most frames that can be waiting for the encoder at once; when all five
        // are busy, renderFrame skips recording that frame.
        final int count = 5;
        framebuffers = new int[count];
        textures = new int[count];
        frameSlots = new FrameSlot[count];
        final int[] currentFb = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFb, 0);
        GLES20.glGenFramebuffers(count, framebuffers, 0);
        GLES20.glGenTextures(count, textures, 0);

        for(int n = 0; n < count; n++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[n]);
            // texture size is height x width
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, height, width, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // Linear filtering with clamp-to-edge keeps sampling inside the texture when the
            // encoder surface scales it.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[n]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[n], 0);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // Rebinding the saved framebuffer after each attach leaves the caller's render target
            // unchanged.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFb[0]);

            frameSlots[n] = new FrameSlot(framebuffers[n], textures[n]);
        }
    }

    /**
     * Crops texture coordinates so the input fills the target aspect ratio without stretching. It
     * caches the result and recomputes only when a size or an input coordinate changes.
     */
    private static final class AspectFitCoordinates {
        private int lastWidth;
        private int lastHeight;
        private int lastPreferWidth;
        private int lastPreferHeight;

        private final float[] coordinates = new float[TextureCoordinateData.NO_ROTATION.length];
        /**
         * A direct buffer in native byte order, sized at 4 bytes per float and starting with the
         * no-rotation coordinates; every call returns this same buffer.
         */
        private final FloatBuffer outputBuffer = (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(TextureCoordinateData.NO_ROTATION.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(TextureCoordinateData.NO_ROTATION)).position(0);
        private final float[] inputCoordinates = new float[TextureCoordinateData.NO_ROTATION.length];
        private final float[] lastInputCoordinates = new float[TextureCoordinateData.NO_ROTATION.length];

        /**
         * Returns a buffer that is shared and overwritten on each change, so callers must not keep
         * it across frames. Example: a 1280x720 input filling a 720x1280 target gives an x offset
         * of (1280 - 720*720/1280) / 2 / 1280 = 875/2560 ≈ 0.342, so x coordinates become 0.342 or
         * 0.658.
         */
        FloatBuffer computeCoordinates(int fillWidth, int fillHeight, int inputWidth, int inputHeight, FloatBuffer in) {
            if (updateInputCoordinates(fillWidth, fillHeight, inputWidth, inputHeight, in)) {
                final float bcXOffset;
                final float bcYOffset;
                // When the input is wider than the target, the crop is taken from the left and
                // right; otherwise it is taken from the top and bottom.
                if (inputWidth / (float)inputHeight > fillWidth / (float)fillHeight) { // crop left & right
                    bcXOffset = ((float)inputWidth - (float)inputHeight * fillWidth / fillHeight) / 2f / inputWidth;
                    bcYOffset = 0f;
                } else { // crop top & down
                    bcXOffset = 0f;
                    // Example: a 720x1280 input filling a 1280x720 target gives (1280 -
                    // 720*720/1280) / 2 / 1280 ≈ 0.342, so y coordinates become 0.342 or 0.658.
                    bcYOffset = ((float)inputHeight - (float)inputWidth * fillHeight / fillWidth) / 2f / inputHeight;
                }

                // Each coordinate is snapped to one edge of the cropped window; any nonzero input,
                // not only 1, maps to the far edge.
                coordinates[0] = pickCoordinate(inputCoordinates[0], bcXOffset);
                coordinates[1] = pickCoordinate(inputCoordinates[1], bcYOffset);

                coordinates[2] = pickCoordinate(inputCoordinates[2], bcXOffset);
                coordinates[3] = pickCoordinate(inputCoordinates[3], bcYOffset);

                coordinates[4] = pickCoordinate(inputCoordinates[4], bcXOffset);
                coordinates[5] = pickCoordinate(inputCoordinates[5], bcYOffset);

                coordinates[6] = pickCoordinate(inputCoordinates[6], bcXOffset);
                coordinates[7] = pickCoordinate(inputCoordinates[7], bcYOffset);

                // The previous call left the position at 0, so this put overwrites all eight
                // values; the position is reset again for the reader.
                outputBuffer.put(coordinates).position(0);
            }
            return outputBuffer;
        }

        /**
         * Copies the input coordinates out and puts the position back to 0. It returns true, and
         * remembers the new values, when any of the four sizes or any coordinate differs from the
         * last call. On the first call every cached value is 0, so it is dirty unless all inputs
         * are 0.
         */
        private boolean updateInputCoordinates(int fillWidth, int fillHeight, int inputWidth, int inputHeight, FloatBuffer in) {
            in.position(0);
            in.get(inputCoordinates, 0, inputCoordinates.length);
            in.position(0);

            final boolean dirty = !(lastWidth == fillWidth && lastHeight == fillHeight && lastPreferWidth == inputWidth && lastPreferHeight == inputHeight) || !Arrays.equals(inputCoordinates, lastInputCoordinates);

            if (dirty) {
                lastWidth = fillWidth;
                lastHeight = fillHeight;
                lastPreferWidth = inputWidth;
                lastPreferHeight = inputHeight;
                System.arraycopy(inputCoordinates,0, lastInputCoordinates, 0, inputCoordinates.length);
            }

            return dirty;
        }

        private static float pickCoordinate(float input, float bcOffset) {
            return input != 0f ? (1f - bcOffset) : bcOffset;
        }
    }

    @Override
    public void renderFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        onPostDraw();
        synchronized(recordingState) {
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            // A frame is recorded only while RUNNING with a timestamp of 0 or more; otherwise only
            // the on-screen aspect-fit draw happens.
            if (recordingState.get() == RecordingState.RUNNING.ordinal() && currentTimestampUs.get() >= 0) {
                synchronized (firstFrameTimestampUs) {
                    // The first recorded frame after a start or stop stores its timestamp, wakes
                    // threads waiting on this object, and clears the paused duration.
                    if (firstFrameTimestampUs.get() == -1) {
                        firstFrameTimestampUs.set(currentTimestampUs.get());
                        firstFrameTimestampUs.notify();
                        pausedDurationUs.set(0);
                    }
                }

                // Takes the first free slot, or -1 when every slot is busy or the slots are not
                // allocated.
                int framebufferIndex = -1;
                if(frameSlots != null) {
                    for (int n = 0; n < frameSlots.length; n++) {
                        if (frameSlots[n].isFree()) {
                            framebufferIndex = n;
                            break;
                        }
                    }
                }

                if (framebufferIndex >= 0) {
                    lastEncodeTimeMs = System.currentTimeMillis();
                    final FrameSlot currentSlot = frameSlots[framebufferIndex];

                    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentViewport, 0);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentSlot.framebuffer);
                    // The viewport matches the slot texture, which is height wide and width tall.
                    GLES20.glViewport(0, 0, height, width);

                    // 不論 encoder 是否 ready 都 super.onDraw, 確保 gpu image 已經畫上塞進 framefuffer
                    super.renderFrame(textureId, vertexBuffer, texBuffer);

                    // glFinish makes sure the draw into the slot texture has completed before the
                    // encoder's shared context samples it.
                    GLES20.glFinish();
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentViewport[0]);
                    GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

                    // The screen target and viewport have been restored, so this draws the visible
                    // frame; the return below skips the second on-screen draw at the end.
                    renderAspectFit(textureId, vertexBuffer, texBuffer);

                    // Marked busy before posting so the slot search can't pick it again before the
                    // encoder frees it.
                    currentSlot.markBusy();
                    currentSlot.timestampUs = currentTimestampUs.get();
                    recordingTask.postMessageWithObject(RecordingHandler.MSG_RECORD_FRAME, currentSlot);
                    return;
                } else {

                    // If no slot has been free for more than 3000 ms since the last hand-off,
                    // every queued slot is freed by a drain on the recording thread. Example: last
                    // hand-off at 10,000 ms and now 13,001 ms triggers it. Resetting to 0 lets it
                    // fire only once until a hand-off succeeds again.
                    if (lastEncodeTimeMs != 0 && System.currentTimeMillis() - lastEncodeTimeMs > 3000) {
                        Log.i(TAG, "Encoder stuck!");
                        DoNetworkManager.getLogger().logInfo(TAG, "Encoder stuck!");
                        Toasts.showDebug("Encoder stuck!");
                        recordingTask.postMessage(RecordingHandler.MSG_DRAIN_FRAMES);
                        lastEncodeTimeMs = 0;
                    }
                }
            }

            // Used when not recording or when no slot is free.
            renderAspectFit(textureId, vertexBuffer, texBuffer);
        }
    }

    private void renderAspectFit(int textureId, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // Fills the screen viewport from the base filter's frame size; the incoming texture
        // coordinates are cropped, but not changed in place.
        FloatBuffer in = aspectCoordinates.computeCoordinates(viewport[2], viewport[3], frameWidth, frameHeight, texBuffer);
        super.renderFrame(textureId, vertexBuffer, in );
    }

    /**
     * Acts only from STOP and moves to PREPARING. It rewraps the native capturer if stop freed it.
     * Then, on the GL thread, it creates the plain EGL base if stop released it and passes that
     * base's context to the listener.
     */
    public void prepareStreaming() {
        synchronized (recordingState) {
            Log.d(TAG, "");
            if (recordingState.get() == RecordingState.STOP.ordinal()) {
                recordingState.set(RecordingState.PREPARING.ordinal());
                if (nativeCapturerHandle == 0) {
                    nativeCapturerHandle = PFRTCVideoCapturer.nativeWrapVideoCapturer(capturerObserver);
                }
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        if (eglBase == null) {
                            eglBase = new EglBase14(null, EglBase.CONFIG_PLAIN);
                        }
                        EglContextListener listener = callbackRef.get();
                        if (listener != null) {
                            listener.onEglContextReady(eglBase.getEglBaseContext());
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only from PREPARING. It starts the recording thread and its handler before setting
     * RUNNING, so renderFrame always has a task to post to. The queued GL task blocks the GL
     * thread until the recording thread has run startRecordingOnThread.
     */
    public void startStreaming() {
        synchronized (recordingState) {
            Log.d(TAG, "");
            if (recordingState.get() == RecordingState.PREPARING.ordinal()) {
                handlerThread = new HandlerThread("Recording");
                handlerThread.start();
                recordingTask = new RecordingTask(handlerThread.getLooper(), textureHandler, errorListener);
                recordingState.set(RecordingState.RUNNING.ordinal());
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        recordingTask.startRecording(EGL14.eglGetCurrentContext());
                    }
                });
            }
        }
    }

    /**
     * Frees every queued slot and switches to PAUSE from any state, stamping the pause time that
     * resumeStreaming subtracts.
     */
    public void pauseStreaming() {
        synchronized (recordingState) {
            Log.d(TAG, "");
            textureHandler.drainFrames();
            recordingState.set(RecordingState.PAUSE.ordinal());
            pauseTimestampUs.set(System.nanoTime() / 1000L);
        }
    }

    /**
     * Acts only from PAUSE. The GL-thread task clears leftover queued slots and refreshes the
     * shared EGL context, which may have changed while paused. The pause length is then added to
     * pausedDurationUs.
     */
    public void resumeStreaming() {
        synchronized (recordingState) {
            Log.d(TAG, "");
            if (recordingState.get() != RecordingState.PAUSE.ordinal()) {
                return;
            }
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    textureHandler.drainFrames();
                    textureHandler.updateEglContext(EGL14.eglGetCurrentContext());
                }
            });
            recordingState.set(RecordingState.RUNNING.ordinal());
            resumeTimestampUs.set(System.nanoTime() / 1000L);
            pausedDurationUs.set(pausedDurationUs.addAndGet(resumeTimestampUs.get() - pauseTimestampUs.get()));
        }
    }

    /**
     * Switching to STOP first makes renderFrame stop handing out slots. This method then waits for
     * the recording thread to exit, frees every slot so releaseFrameBuffers can't block on them,
     * resets timestamps, frees the native capturer and releases the plain EGL base.
     */
    public void stopStreaming() {
        synchronized (recordingState) {
            Log.d(TAG, "");
            if (recordingState.get() == RecordingState.STOP.ordinal()) {
                return;
            }
            recordingState.set(RecordingState.STOP.ordinal());
            if (recordingTask != null) {
                recordingTask.postMessage(RecordingHandler.MSG_STOP_RECORDING);
            }
            if (handlerThread != null) {
                try {
                    // Blocks the caller while holding the state lock, so renderFrame waits too.
                    // Record messages queued before the stop run first, and because the state is
                    // already STOP they only free their slots.
                    handlerThread.join();
                } catch (InterruptedException ignored) {
                }
                handlerThread = null;
            }
            if (frameSlots != null) {
                for (FrameSlot frameSlot : frameSlots) {
                    if (frameSlot != null) {
                        frameSlot.markFree();
                    }
                }
            }
            firstFrameTimestampUs.set(-1);
            currentTimestampUs.set(0);
            pausedDurationUs.set(0);
            PFRTCVideoCapturer.freeWrappedVideoCapturer(nativeCapturerHandle);
            nativeCapturerHandle = 0;
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setEglContextListener(EglContextListener listener) {
        callbackRef = new WeakReference<>(listener);
    }

    public MediaCodecPfVideoEncoder getEncoder() {
        return encoder;
    }

    public long getNativeCapturerHandle() {
        return nativeCapturerHandle;
    }

    /**
     * The new size is stored at once but the textures are rebuilt later on the GL thread. If
     * running, streaming is paused first so queued slots are freed, and resumed after the rebuild.
     */
    public void setStreamingSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (recordingState.get() == RecordingState.RUNNING.ordinal()) {
            Log.d(TAG, "streaming is running!");
            pauseStreaming();
            runOnDraw(() -> resizeAndResume());
        } else {
            runOnDraw(() -> resize());
        }
    }

    /**
     * Runs on the GL thread: allocation waits for any busy slot before deleting the old textures,
     * then resume brings the state back to RUNNING.
     */
    private void resizeAndResume() {
        allocateFrameBuffers();
        resumeStreaming();
    }

    private void resize() {
        allocateFrameBuffers();
    }

    /**
     * One framebuffer and texture pair plus a busy flag guarded by the slot's own monitor. The GL
     * thread sets it busy; the encoder callbacks, the recording thread or stopStreaming free it.
     */
    private static class FrameSlot
    {
        public final int framebuffer;
        public final int texture;
        public long timestampUs;
        private boolean busy;

        private FrameSlot(int framebuffer, int texture)
        {
            this.framebuffer = framebuffer;
            this.texture = texture;
        }

        /**
         * Reads the flag without taking the slot's lock.
         */
        boolean isFree() {
            return !busy;
        }

        synchronized void markBusy() {
            busy = true;
        }

        synchronized void markFree() {
            busy = false;
            notifyAll();
        }

        /**
         * Waits on the slot's monitor until markFree clears the flag; interrupts are ignored and
         * the loop keeps waiting.
         */
        synchronized void awaitFree()
        {
            while(busy) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Called by prepareStreaming's GL task with the plain EGL base's context.
     */
    public interface EglContextListener extends PFRTCHandler.Callback {
        void onEglContextReady(EglBase.Context eglContext);
    }

    /**
     * Owns the handler bound to the recording thread's looper and posts messages to it.
     */
    private class RecordingTask {
        final RecordingHandler handler;
        final ErrorListener errorListener;

        public RecordingTask(Looper looper, EncoderTextureHandler textureHandler, ErrorListener errorListener) {
            this.errorListener = errorListener;
            handler = new RecordingHandler(looper, textureHandler, errorListener);
        }

        public void postMessage(int msgId) {
            handler.sendMessage(handler.obtainMessage(msgId));
        }

        public void postMessageWithObject(int msgId, Object object) {
            handler.sendMessage(handler.obtainMessage(msgId, object));
        }

        /**
         * Runs startRecordingOnThread on the recording thread and blocks the calling GL thread
         * until it finishes; anything it throws is rethrown through Exceptions.propagate.
         */
        public void startRecording(final EGLContext mEglContext) {
            final FutureTask<Void> futureTask = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    handler.startRecordingOnThread(mEglContext, true);
                }
            }, null);

            if (handler.post(futureTask)) {
                try {
                    futureTask.get();
                } catch (Throwable t) {
                    throw Exceptions.propagate(t);
                }
            } else {
                // post fails once the handler's looper has quit
                Log.e(TAG, "RecordingTask#startRecording", new IllegalStateException("use handler to post task after handler's looper call quite"));
            }
        }
    }

    private class RecordingHandler extends Handler {
        public static final int MSG_START_RECORDING = 0;
        public static final int MSG_STOP_RECORDING = 2;
        public static final int MSG_RECORD_FRAME = 3;
        public static final int MSG_DRAIN_FRAMES = 4;

        private final EncoderTextureHandler textureHandler;
        private final ErrorListener errorListener;
        /**
         * Frames are submitted only after startRecordingOnThread has set this to true.
         */
        private boolean started;

        public RecordingHandler(Looper looper, EncoderTextureHandler textureHandler, ErrorListener errorListener) {
            super(looper);
            this.textureHandler = textureHandler;
            this.errorListener = errorListener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_START_RECORDING:
                    startRecordingOnThread((EGLContext) msg.obj, false);
                    break;

                // Each slot posted here ends up either queued for the encoder or freed, so it
                // can't stay busy forever: a submit failure frees it and raises a warning, and a
                // frame that arrives while not running or not started is freed at once.
                case MSG_RECORD_FRAME: {
                    final FrameSlot frame = (FrameSlot) msg.obj;
                    if (recordingState.get() == RecordingState.RUNNING.ordinal() && started) {
                        try {
                            textureHandler.submitFrame(frame);
                        } catch (IllegalStateException e) {
                            if (frame != null) {
                                frame.markFree();
                            }
                            if (errorListener != null) {
                                errorListener.onWarning(e);
                            }
                        }
                    } else {
                        if (frame != null) {
                            frame.markFree();
                        }
                    }
                    break;
                }


                case MSG_DRAIN_FRAMES:
                    textureHandler.drainFrames();
                    break;

                // Quitting the looper ends the recording thread, which lets the join in
                // stopStreaming return.
                case MSG_STOP_RECORDING: {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                }

            }
        }

        /**
         * Resets the started flag; it becomes true only when connected is true, as in the call
         * from startRecording, and stays false for MSG_START_RECORDING.
         */
        void startRecordingOnThread(EGLContext eglContext, boolean connected) {
            started = false;

            if (connected) {
                try {
                    started = true;
                } catch (Exception e) {
                    if (errorListener != null) {
                        errorListener.onError(e);
                    }

                }
            }
        }
    }

    /**
     * Links slots to the encoder. submitFrame queues a slot and reports its texture to the native
     * capturer. The encoder callbacks then take the oldest queued slot in FIFO order without
     * matching the texture id or timestamp they are given.
     */
    private class EncoderTextureHandler implements MediaCodecPfVideoEncoder.TextureHandler {
        /**
         * A concurrent deque, because slots are added on the recording thread and removed from
         * encoder callbacks and drain calls on other threads.
         */
        private final Queue<FrameSlot> pendingFrames = new ConcurrentLinkedDeque<>();
        private EglSurfaceRenderer encoderSurface;
        /**
         * Volatile because the GL thread writes it and encoder callbacks read it.
         */
        private volatile EglBase14.Context eglContext;
        /**
         * Applied to each new encoder surface when not null.
         */
        private Integer surfaceRotation;

        @SuppressWarnings("unused")
        private FrameSlot pollFrame(int textureId, long presentationTimestampUs) {
            return pendingFrames.poll();
        }

        /**
         * Returns false when there is no encoder surface or context yet, or when the shared
         * context has changed. In that last case the old surface is released so onInitEncode can
         * create a new one. Otherwise it draws the oldest queued slot, if any, into the encoder
         * input surface, frees the slot, and returns true.
         */
        @Override
        public boolean onEncodeTextureFrame(boolean synchronous, int textureId, float[] texMatrix, long presentationTimestampUs) {
            Log.v(TAG, "onEncodeTextureFrame textureId:" + textureId + ", presentationTimestampUs:" + presentationTimestampUs);
            if(encoderSurface == null || eglContext == null) {
                Log.d(TAG, "mWindowSurface || eglRecordContext not ready!");
                return false;
            } else if(!encoderSurface.sharedContext.equals(eglContext)) {
                Log.d(TAG, "egl context changed! old handle:" + encoderSurface.sharedContext + ", new handle:" + eglContext);
                encoderSurface.release();
                encoderSurface = null;
                return false;
            } else {
                FrameSlot frame = pollFrame(textureId, presentationTimestampUs);
                if(frame == null || frame.isFree()) {
                    return true;
                } else {
                    encoderSurface.drawTexture(frame.texture);
                    // The presentation time goes from microseconds to nanoseconds, for example
                    // 33,333 µs becomes 33,333,000 ns.
                    encoderSurface.swapBuffers(presentationTimestampUs * 1000);
                    frame.markFree();
                    return true;
                }
            }
        }

        /**
         * Frees every queued slot; a busy slot that is not yet queued is left alone.
         */
        void drainFrames() {
            Log.d(TAG, "");
            FrameSlot frame = null;

            while((frame = pendingFrames.poll()) != null) {
                frame.markFree();
            }
        }

        /**
         * Replaces the stored context only when the wrapped context differs, so
         * onEncodeTextureFrame can spot a real change with equals.
         */
        void updateEglContext(EGLContext mainEglContext) {
            Log.d(TAG, "");
            if(eglContext == null) {
                eglContext = new EglBase14.Context(mainEglContext);
                Log.d(TAG, "eglRecordContext ready: " + eglContext);
            } else {
                EglBase14.Context newContext = new EglBase14.Context(mainEglContext);
                if(newContext.equals(eglContext)) {
                    Log.d(TAG, "eglRecordContext not change !");
                } else {
                    Log.d(TAG, "eglRecordContext change to: " + newContext);
                    eglContext = newContext;
                }
            }
        }

        @Override
        public boolean onDropTextureFrame(int textureId, long presentationTimestampUs) {
            Log.v(TAG, "onDropTextureFrame textureId:" + textureId + ", presentationTimestampUs:" + presentationTimestampUs);
            FrameSlot frame;
            frame = pollFrame(textureId, presentationTimestampUs);
            if (frame != null) {
                if (!frame.isFree()) {
                    frame.markFree();
                }
            }
            return true;
        }

        @Override
        public void onInitEncode(EglBase14.Context ctx, MediaCodec encoder) {
            Log.d(TAG, "onInitEncode:" );
            if(eglContext == null) {
                Log.d(TAG, "eglRecordContext not ready!");
            } else {
                encoderSurface = new EglSurfaceRenderer(eglContext, encoder.createInputSurface());
                if (surfaceRotation != null) {
                    encoderSurface.setRotation(surfaceRotation);
                }
            }
        }

        @Override
        public void onRelease() {
            Log.d(TAG, "");
            if(encoderSurface != null) {
                encoderSurface.release();
                encoderSurface = null;
            }
            drainFrames();
        }

        /**
         * The queue keeps the slot until an encoder callback takes it; the size passed to the
         * capturer is height then width, matching the texture.
         */
        void submitFrame(FrameSlot frame)
        {
            Log.v(TAG, "textureId:" + frame.texture + ", presentationTimestampUs:" + frame.timestampUs + "(" + width + "," + height +")");
            if(frame != null) {
                pendingFrames.offer(frame);
                // Sends rotation 0 and an identity transform with the slot's own timestamp.
                PFRTCVideoCapturer.nativeOnTextureFrameCaptured(nativeCapturerHandle, VideoConsultationStreamingFilter.this.height, VideoConsultationStreamingFilter.this.width, frame.texture , RendererCommon.identityMatrix(), 0, frame.timestampUs);
            }
        }
    }

    /**
     * Stored as ordinals in recordingState.
     */
    private enum RecordingState {
        RUNNING,
        PAUSE,
        STOP,
        PREPARING;
    }

    /**
     * Owns a recordable EGL context that shares sharedContext, bound to the encoder's input
     * surface, and draws a given texture across the whole surface.
     */
    @TargetApi(21)
    private static class EglSurfaceRenderer {
        /**
         * Corners in top-left, top-right, bottom-left, bottom-right order, as a triangle strip
         * needs.
         */
        private static final float QUAD_VERTICES[] = {
                -1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f };

        private final EglBase14.Context sharedContext;
        private int program;
        private int positionLocation;
        private int texCoordLocation;
        private int textureLocation;
        private Surface surface;
        private FloatBuffer vertexBuffer;
        private FloatBuffer texCoordBuffer;
        private EglBase14 eglBase;

        public EglSurfaceRenderer(EglBase14.Context sharedContext, Surface surface) {
            this.sharedContext = sharedContext;
            this.surface = surface;
            initEgl();
        }

        /**
         * Makes the new context current on the calling thread before compiling the program. If
         * compiling gives 0, it returns early and leaves the attribute locations and buffers
         * unset.
         */
        private void initEgl() {
            Log.d(TAG, "init with mSharedContext:" + sharedContext);
            if(eglBase != null) {
                eglBase.release();
            }
            eglBase = new EglBase14(sharedContext, EglBase.CONFIG_RECORDABLE);

            eglBase.createSurface(surface);
            eglBase.makeCurrent();

            program = TextureUploader.loadProgram(
                    "attribute vec4 position;\n" +
                            "attribute vec4 inputTextureCoordinate;\n" +
                            " \n" +
                            "varying vec2 textureCoordinate;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "    gl_Position = position;\n" +
                            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                            "}",
                    "varying highp vec2 textureCoordinate;\n" +
                            " \n" +
                            "uniform sampler2D inputImageTexture;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "}");
            if (program == 0) {
                return;
            }

            positionLocation = GLES20.glGetAttribLocation(program, "position");
            texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
            // Four bytes per float, in native order, as glVertexAttribPointer expects for
            // client-side arrays.
            this.vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.vertexBuffer.put(QUAD_VERTICES).position(0);
            texCoordBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.NO_ROTATION.length *4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoordBuffer.put(TextureCoordinateData.NO_ROTATION).position(0);
        }

        /**
         * Overwrites the texture coordinates; initEgl must have completed so the buffer exists.
         */
        public void setRotation(int rotation) {
            float[] vertexData = TextureCoordinateData.rotationCoordinates(Rotation.fromInt(rotation), false, false);
            texCoordBuffer.put(vertexData).position(0);
        }

        public void drawTexture(int textureId) {
            // Makes this context current on every draw because the callback thread may have had
            // another context current; a texture id of -1 skips binding a texture.
            eglBase.makeCurrent();
            GLES20.glUseProgram(program);
            this.vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLocation);
            texCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(textureLocation, 0);
            }
            // The four vertices draw the quad as two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Disabling the attributes and unbinding the texture leaves the shared GL state as it
            // was found.
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        public void swapBuffers(long presentationTimeNs) {
            // The presentation time passed to the swap becomes the timestamp the encoder gives
            // that frame.
            eglBase.makeCurrent();
            eglBase.swapBuffers(presentationTimeNs);
        }

        public void release() {
            // Locked so that an explicit release and finalize can't release twice at once; the EGL
            // base is released only while it still has a surface.
            synchronized(this) {
                if(eglBase != null && eglBase.hasSurface()) {
                    eglBase.release();
                    eglBase = null;
                }

                if(surface != null) {
                    surface.release();
                    surface = null;
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                this.release();
            } finally {
                super.finalize();
            }
        }
    }

}
