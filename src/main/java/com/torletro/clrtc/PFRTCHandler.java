/*
 * Wraps a native real-time audio/video client behind a Java object that an app screen drives
 * through a meeting's lifetime. The constructor creates the native client over an emptied temp
 * directory and queues the initial audio settings. Calls that change native state, such as
 * joining, streaming, toggling devices, leaving and releasing, are posted to one worker
 * HandlerThread, so they run one at a time in posting order. Events from native code arrive
 * through the OnXxx methods and are reposted to the main thread for a weakly held Callback.
 * Streaming starts only once both an EGL context and a join result have been supplied. release()
 * tears the client down and then queues one .opus recording from the temp directory for upload.
 */
package com.torletro.clrtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.doserver.DoNetworkFile;
import com.torletro.beautycircle.utility.doserver.Logger;
import com.torletro.clrtc.rtc.RTCAudioManager;
import com.torletro.clrtc.voe.AudioMgr;
import com.google.gson.Gson;
import com.pf.common.PfCommon;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.EglBase;
import org.webrtc.MediaCodecPfVideoEncoder;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;

/**
 * Native code reports events through the PFRTCNativeCallback methods, and VolumeObserver reports
 * system volume changes through onVolumeChanged.
 */
public class PFRTCHandler implements PFRTCNativeCallback, VolumeObserver.VolumeListener {
    /**
     * Fallback list returned by parseProfileList when the native JSON cannot be parsed;
     * Arrays.asList gives a fixed-size list.
     */
    public static final List<Integer> defaultProfiles = Arrays.asList(0);

    /**
     * Every method here is invoked on the main thread, because each native event is reposted
     * through mainHandler before the listener is looked up.
     */
    public interface Callback {
        void onRtcReady(String userId,String roomId);
        void onStreamingReady();
        void onLowBandwidth();
        void onRtcError(int error,String msg);
        void onQosInfo(Map<String, Integer> qos);
        void onStatInfo(Map<String, Integer> stat);
    }

    /**
     * Before API 23 (M), permissions are granted at install, so this returns true without
     * checking; from M on it asks the application context for the runtime grant.
     */
    private static boolean hasPermission(String permission) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        Context app = PfCommon.getContext();
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static {
        // The shared C++ runtime is loaded first, so the two libraries after it can resolve its
        // symbols when they load.
        System.loadLibrary("c++_shared");
        System.loadLibrary("jingle_peerconnection_so");
        System.loadLibrary("DO");
    }

    /**
     * meetingName, accountToken and useTestServer are set only by startMeeting and read by
     * uploadAudioRecordings; while meetingName is null or empty, nothing is uploaded.
     */
    private String meetingName;
    private String accountToken;
    private boolean useTestServer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashSet<SurfaceViewRenderer> renderers = new HashSet<>();
    /**
     * Wrappers created by addVideoRenderer, kept so disposeRenderers can dispose them on the
     * worker thread after nLeaveEvent.
     */
    private final HashSet<VideoRenderer> videoRenderers = new HashSet<>();
    private final File recordingsDir = Logger.getLogDir();
    /**
     * Handed to the native client as its working directory; it is wiped in the constructor and
     * again in the finally block of uploadAudioRecordings.
     */
    private final File tempDir = new File(recordingsDir, "temp");
    /**
     * Single worker thread whose queue orders all posted native calls; its looper is quit at the
     * end of release().
     */
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private final Logger logger;
    /**
     * Weak reference, so this handler does not keep the listener alive; if it has been collected,
     * events are silently dropped.
     */
    private final WeakReference<Callback> listenerRef;
    private EglBase.Context eglContext;
    private EncoderHandle videoSource = null;
    private VideoRenderer localRenderer;
    private Disposable joinDisposable;
    /**
     * eglReadySubject and joinReadySubject are the two inputs of the combineLatest in
     * subscribeJoinReady. As PublishSubjects they do not replay, so only values emitted after
     * subscription count.
     */
    private final PublishSubject<Boolean> eglReadySubject = PublishSubject.create();
    private final PublishSubject<Boolean> joinReadySubject = PublishSubject.create();

    @Keep
    private final long nativePfRTCClient;
    private final VolumeObserver audioRouteController;

    /**
     * Step order matters. tempDir must exist before its path is passed to nCreatePfRTCClient, and
     * the join subscription is made last so that streaming waits for both setEglContext and
     * setJoinResult.
     */
    public PFRTCHandler(Context context, Callback listener, int sampleRate, boolean blacklisted) {
        // Emptying the directory first means no file from an earlier instance can be picked up by
        // uploadAudioRecordings.
        if (tempDir.exists()) {
            FileUtils2.deleteRecursively(tempDir);
        }
        tempDir.mkdirs();
        workerThread = new HandlerThread("PFRTCHandler_worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        logger = Logger.create(context, 1);
        listenerRef = new WeakReference<>(listener);
        // The trailing "/" lets callers append file names directly to the path.
        nativePfRTCClient = nCreatePfRTCClient(context, logger, this.tempDir.getAbsolutePath() + "/");
        audioRouteController = new VolumeObserver(context, mainHandler, this);
        AudioMgr.setBlacklistDeviceForOpenSLESUsage(true);
        com.torletro.clrtc.voe.AudioDeviceConfig.setSampleRate(sampleRate);
        com.torletro.clrtc.voe.AudioDeviceConfig.setBlacklisted(blacklisted);
        // The flag values are read once here. The two settings are queued on the worker, so they
        // reach native code before any later posted call.
        sendPinkNoiseSetting(ConfigFlags.getPinkNoiseEnabled(), ConfigFlags.getPinkNoiseMinLevel(), ConfigFlags.getPinkNoiseMaxLevel());
        sendPoorConnectionHint(ConfigFlags.getPoorConnectionHintEnabled(), ConfigFlags.getPoorConnectionHintThreshold());
        logDeviceInfo();
        subscribeJoinReady();
    }

    /**
     * Logs on the caller's thread and runs the native call on the worker. A false return is only
     * logged and never reported to the listener.
     */
    private void sendPinkNoiseSetting(final boolean enabled, final int minLevel, final int maxLevel) {
        logger.info("PFRTCHandler", "setPinkNoiseEnabled: " + enabled);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > setPinkNoiseEnabled run");
                if (nSetPinkNoiseEnabled(enabled, minLevel, maxLevel)) {
                    logger.info("PFRTCHandler", " > setPinkNoiseEnabled[" + enabled + "] successfully");
                } else {
                    logger.error("PFRTCHandler", " > setPinkNoiseEnabled[" + enabled + "] failed");
                }
            }
        });
    }

    /**
     * Same pattern as sendPinkNoiseSetting: queued on the worker, with failure only logged.
     */
    private void sendPoorConnectionHint(final boolean enabled, final int threshold) {
        logger.info("PFRTCHandler", "setPoorConnectionAudioHintEnabled: " + enabled);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > setPoorConnectionAudioHintEnabled run");
                if (nSetPoorConnectionAudioHintEnabled(enabled, threshold)) {
                    logger.info("PFRTCHandler", " > setPoorConnectionAudioHintEnabled[" + enabled + "] successfully");
                } else {
                    logger.error("PFRTCHandler", " > setPoorConnectionAudioHintEnabled[" + enabled + "] failed");
                }
            }
        });
    }

    /**
     * A second call finds videoSource null and does nothing.
     */
    private void releaseVideoSource() {
        if (videoSource != null) {
            videoSource.release();
            videoSource = null;
        }
    }

    /**
     * The Java-side cleanup happens at once on the caller's thread, while nLeaveEvent and renderer
     * disposal wait their turn behind any tasks already queued. Cancelling the join subscription
     * stops a late EGL or join signal from starting streaming after leaving.
     */
    public void leaveMeeting() {
        logger.info("PFRTCHandler", "leaveMeeting");
        releaseVideoSource();
        renderers.clear();
        cancelJoinSubscription();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                nLeaveEvent();
                // Runs in the same task right after nLeaveEvent returns, so renderers are disposed
                // only once the native leave has finished.
                disposeRenderers();
               logger.info("PFRTCHandler", " > leaveMeeting successfully");
            }
        });
    }

    /**
     * A fresh subscription is needed because take(1) completes the previous one after its first
     * start. Because the subjects do not replay, it fires only on signals sent after this call.
     */
    public void reInitPeerConnection() {
        logger.info("PFRTCHandler", "reInitPeerConnection");
        subscribeJoinReady();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (nReInitPeerConnection()) {
                    logger.info("PFRTCHandler", " > nReInitPeerConnection successfully, reJoinCount:");
                } else {
                    logger.error("PFRTCHandler", " > nReInitPeerConnection failed");
                }
            }
        });
    }

    /**
     * leaveMeeting is called first, so its worker task is queued ahead of the native release
     * below.
     */
    public void release() {
        logger.info("PFRTCHandler", "release");
        leaveMeeting();
        audioRouteController.unregister();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > release run");
                if (nReleasePfRTCClient()) {
                   logger.info("PFRTCHandler", " > release successfully");
                } else {
                   logger.info("PFRTCHandler", " > release failed");
                }
                // Drops anything this handler still has queued on the main thread, such as
                // listener events or toggle results, so nothing reaches the listener after the
                // native release.
                mainHandler.removeCallbacksAndMessages(null);
                // Later posts to workerHandler are not run, but this Runnable still finishes, so
                // the logger close and the upload below still happen on the worker thread.
                workerHandler.getLooper().quit();
                logger.close();
                uploadAudioRecordings();
            }
        });
    }

    /**
     * Runs on the worker thread, where the blocking get() does not stall the UI. The cloud name is
     * always meetingName + ".opus", whatever the local file is called, so only the first .opus
     * file that gets through the try block is handled; the break ends the loop. Example:
     * meetingName "m1" and temp files a.pcm and b.opus: a.pcm is skipped, and b.opus is copied to
     * recordingsDir/m1.opus.
     */
    private synchronized void uploadAudioRecordings() {
        try {
            if (TextUtils.isEmpty(meetingName))
                return;
            // If listFiles returns null, the loop throws a NullPointerException, which the outer
            // catch logs before the finally block runs.
            for (File f : tempDir.listFiles()) {
                if (!f.getName().endsWith(".opus"))
                    continue;
                try {
                    String nameOnCloud = meetingName + ".opus";
                    DoNetworkFile.Result uploadResult = (DoNetworkFile.Result) DoNetworkFile
                            .getUploadUrl(useTestServer, accountToken, "AUD_OGG", "audio/ogg", nameOnCloud).get();
                    DoNetworkFile.GetUploadUrlResult uploadUrl = (DoNetworkFile.GetUploadUrlResult) uploadResult.getResult();
                    String json = new Gson().toJson(uploadUrl);
                    // The upload URL result is stored as JSON under the cloud file name, next to
                    // the copy made in recordingsDir, and then the upload job is enabled and
                    // restarted.
                    OneOnOnePreferenceHelper.setString(nameOnCloud, json);
                    FileUtils2.copyFile(f, new File(recordingsDir, nameOnCloud));
                    Globals.uploadJob.setEnabled(true).restart();
                    break;
                } catch (Throwable th) {
                    Log.wtf("PFRTCHandler", th);
                }
            }
        } catch (Throwable th) {
            Log.e("PFRTCHandler", "copyAudioRecordingFile failed", th);
        } finally {
            if (tempDir.exists()) {
                FileUtils2.deleteRecursively(tempDir);
            }
        }
    }

    /**
     * Runs on the caller's thread, not the worker. Storing the context lets a later setJoinResult
     * start streaming directly instead of going through the subject.
     */
    public void setEglContext(EglBase.Context eglContext) {
        nSetEglContext(eglContext);
        this.eglContext = eglContext;
        eglReadySubject.onNext(true);
    }

    /**
     * Synchronized on this, like subscribeJoinReady, so a cancel and a resubscribe cannot
     * interleave on joinDisposable.
     */
    private synchronized void cancelJoinSubscription() {
        if (joinDisposable != null) {
            joinDisposable.dispose();
            joinDisposable = null;
        }
    }

    private synchronized void subscribeJoinReady() {
        cancelJoinSubscription();
        // combineLatest emits only after each subject has emitted at least once. onJoinReady runs
        // on the main thread, and startStreaming then queues the native start on the worker.
        joinDisposable = Observable.combineLatest(
                eglReadySubject.filter(Functions.alwaysTrue()),
                joinReadySubject.filter(Functions.alwaysTrue()),
                (e1, e2) -> true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // It takes two inputs (eglReady, joinReady). Only after both are ready, can we start the streaming.
                .take(1L)
                .subscribe(e -> {
                    onJoinReady(e);
                }, LogErrorConsumer.INSTANCE);
    }

    private void onJoinReady(Boolean e) throws Exception {
        startStreaming();
    }

    /**
     * nSetJoinResult is queued before either path can queue nStartStreaming, so on the worker the
     * join result is always applied before streaming starts.
     */
    public void setJoinResult(String deviceId, int[] serverSupportedProfiles, String stunServerUrl, String turnServerUrl, int maxQosOut) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > nSetJoinResult run");
                if (nSetJoinResult(deviceId, serverSupportedProfiles, stunServerUrl, turnServerUrl, maxQosOut)) {
                   logger.info("PFRTCHandler", " > nSetJoinResult successfully");
                } else {
                   logger.error("PFRTCHandler", " > nSetJoinResult failed");
                }
            }
        });
        // When the context is already set, the subject is not signalled, so a pending join
        // subscription stays waiting.
        if (eglContext != null) {
            // The EGL context is already set, so the streaming starts right away.
            startStreaming();
        } else {
            joinReadySubject.onNext(true);
        }
    }

    /**
     * Every path to streaming ends here, queuing nStartStreaming behind earlier worker tasks.
     */
    private void startStreaming() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > nStartStreaming run");
                if (nStartStreaming()) {
                   logger.info("PFRTCHandler", " > nStartStreaming successfully");
                } else {
                   logger.error("PFRTCHandler", " > nStartStreaming failed");
                }
            }
        });
    }

    /**
     * startMeeting calls this with a speaker count and a listener count of 1 each. A failure is
     * only logged.
     */
    public void updateDownloadCount(final int speakerCount, final int listenerCount, final int downloadCount) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > updateDownloadCount run");
                if (nUpdateDownloadCount(speakerCount, listenerCount, downloadCount)) {
                   logger.info("PFRTCHandler", " > updateDownloadCount successfully");
                } else {
                   logger.error("PFRTCHandler", " > updateDownloadCount failed");
                }
            }
        });
    }

    /**
     * Called only from the leaveMeeting worker task, after nLeaveEvent.
     */
    private void disposeRenderers() {
        if (!videoRenderers.isEmpty()) {
            for (VideoRenderer r : videoRenderers) {
                r.dispose();
            }
            videoRenderers.clear();
        }
        if (localRenderer != null) {
            localRenderer.dispose();
            localRenderer = null;
        }
    }

    /**
     * Runs on the caller's thread. The VideoRenderer's private "nativeVideoRenderer" pointer is
     * read by reflection and handed to native code under userId, while the wrapper is kept in
     * videoRenderers for later disposal.
     */
    public void addVideoRenderer(int userId, VideoRenderer.Callbacks renderer) {
        VideoRenderer videoRenderer = new VideoRenderer(renderer);
        videoRenderers.add(videoRenderer);
        long nativeRenderer = com.torletro.clrtc.util.ReflectionUtils.getLongField(VideoRenderer.class, videoRenderer, "nativeVideoRenderer");
        nAddVideoRenderer(userId, nativeRenderer);
    }

    /**
     * The new source is configured at once, so videoSource must not be null here, or
     * configureVideoSource will throw.
     */
    public void setVideoSource(EncoderHandle videoSource) {
        this.videoSource = videoSource;
        configureVideoSource();
    }

    /**
     * Always 640x360 at 24 fps. The encoder is passed to native code only when the source has one.
     */
    private void configureVideoSource() {
        int width = 640;
        int height = 360;
        int frameRate = 24;
        videoSource.configure(width, height, frameRate);
        nSetVideoSource(videoSource.getNativeHandle());
        MediaCodecPfVideoEncoder encoder = videoSource.getEncoder();
        if (encoder != null) {
            nSetVideoEncoder(encoder);
        }
    }

    /**
     * Native events are logged on the thread that delivers them and then reposted to the main
     * thread. The listener is looked up when the post runs, so a listener collected in the
     * meantime gets nothing.
     */
    @Override
    public void OnRtcReady(final String clientId, final String roomId) {
        logger.info("PFRTCHandler", "onRtcReady: [" + clientId + "], [" + roomId + "]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onRtcReady(clientId, roomId);
                }
            }
        });
    }

    @Override
    public void OnStreamingReady() {
        logger.info("PFRTCHandler", "onStreamingReady");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onStreamingReady();
                }
            }
        });
    }

    @Override
    public void OnLowBandwidth() {
        logger.error("PFRTCHandler", "onLowBandwidth");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onLowBandwidth();
                }
            }
        });
    }

    @Override
    public void OnRtcError(int error, final String msg) {
        logger.error("PFRTCHandler", "onRtcError:" + msg + "(" + error + ")");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onRtcError(error, msg);
                }
            }
        });
    }

    /**
     * Stats and encoder bitrates are logged only while a video source with an encoder is set.
     * videoSource is read on the main thread when the post runs.
     */
    @Override
    public void OnQosInfo(final Map<String, Integer> stats) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoSource != null && videoSource.getEncoder() != null) {
                    logger.info("PFRTCHandler", formatStats(stats));
                    logger.info("PFRTCHandler", videoSource.getEncoder().getBitratesString());
                }
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onQosInfo(stats);
                }
            }
        });
    }

    /**
     * Same handling as OnQosInfo, but forwarded to onStatInfo.
     */
    @Override
    public void OnStatInfo(final Map<String, Integer> stats) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoSource != null && videoSource.getEncoder() != null) {
                    logger.info("PFRTCHandler", formatStats(stats));
                    logger.info("PFRTCHandler", videoSource.getEncoder().getBitratesString());
                }
                Callback listener = listenerRef.get();
                if (listener != null) {
                    listener.onStatInfo(stats);
                }
            }
        });
    }

    /**
     * VolumeObserver is built with mainHandler, and each new volume is queued to native code on
     * the worker; a failure is only logged.
     */
    @Override
    public void onVolumeChanged(final int volume) {
        logger.info("PFRTCHandler", "onVolumeChanged:" + volume);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
               logger.info("PFRTCHandler", " > onVolumeChanged run");
                if (nSetSystemVolume(volume)) {
                   logger.info("PFRTCHandler", " > nSetSystemVolume[" + volume + "] successfully");
                } else {
                   logger.error("PFRTCHandler", " > nSetSystemVolume[" + volume + "] failed");
                }
            }
        });
    }

    /**
     * A null device makes the observer re-check the route through onChange(true) instead of
     * setting a device.
     */
    public void notifyAudioDeviceChanged(RTCAudioManager.AudioDevice device) {
        logger.info("PFRTCHandler", "notifyAudioDeviceChanged:" + device);
        if (device != null) {
            audioRouteController.setAudioDevice(device);
        } else {
            audioRouteController.onChange(true);
        }
    }

    /**
     * Only enabling needs the CAMERA permission, so disabling always goes ahead. When permission
     * is denied, the callback gets reportNull and nothing is queued. Before enabling, an existing
     * source is reconfigured to 640x360 at 24 fps.
     */
    public void setWebcamEnabled(final boolean enabled, final CallbackDispatcher<Boolean, Void> callback) {
        logger.info("PFRTCHandler", "setWebcamEnabled[" + enabled + "]");
        if (enabled && !hasPermission(Manifest.permission.CAMERA)) {
            logger.info("PFRTCHandler", " > setWebcamEnabled[true] permission denied");
            if (callback != null)
                callback.reportNull();
            return;
        }
        if (enabled && videoSource != null) {
            configureVideoSource();
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result;
                // The value reported is the state the camera is taken to be in. If enabling fails,
                // false is reported; if disabling fails, true is reported.
                if (nSetEnableWebcam(enabled)) {
                   logger.info("PFRTCHandler", " > setWebcamEnabled[" + enabled + "] successfully");
                    result = enabled;
                } else {
                   logger.error("PFRTCHandler", " > setWebcamEnabled[" + enabled + "] failed");
                    // If it failed to toggle the video on, we set it as off.
                    result = !enabled;
                }

                // The result is posted back to the main thread, so callback.onSuccess always runs
                // there.
                if (callback != null) {
                    final boolean finalResult = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(finalResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads native state directly on the caller's thread, so a setWebcamEnabled still waiting on
     * the worker queue is not reflected yet.
     */
    public boolean isWebcamEnabled() {
        return nIsWebcamEnabled();
    }

    /**
     * Same flow as setWebcamEnabled, but it checks RECORD_AUDIO and has no video source step.
     */
    public void setMicrophoneEnabled(final boolean enabled, final CallbackDispatcher<Boolean, Void> callback) {
        logger.info("PFRTCHandler", "setMicrophoneEnabled[" + enabled + "]");
        if (enabled && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            logger.info("PFRTCHandler", " > setMicrophoneEnabled[true] permission denied");
            if (callback != null)
                callback.reportNull();
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result;
                if (nSetEnableMicrophone(enabled)) {
                   logger.info("PFRTCHandler", " > setMicrophoneEnabled[" + enabled + "] successfully");
                    result = enabled;
                } else {
                   logger.error("PFRTCHandler", " > setMicrophoneEnabled[" + enabled + "] failed");
                    // If it failed to toggle the microphone on, we set it as off.
                    result = !enabled;
                }

                if (callback != null) {
                    final boolean finalResult = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(finalResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * Like isWebcamEnabled, this ignores any toggle still waiting on the worker queue.
     */
    public boolean isMicrophoneEnabled() {
        return nIsMicrophoneEnabled();
    }

    public void logEvent(String tag, String msg) {
        if (logger != null) {
            logger.info(tag, msg);
        }
    }

    /**
     * These values are stored for the later upload in release(). The three calls are queued on the
     * worker in order: download count, microphone, then webcam. With null callbacks, a denied
     * permission or native failure is only logged.
     */
    public void startMeeting(String meetingName, String accountToken, boolean useTestServer, int downloadType, int downloadCount) {
        this.meetingName = meetingName;
        this.accountToken = accountToken;
        this.useTestServer = useTestServer;
        updateDownloadCount(1, 1, downloadCount);
        setMicrophoneEnabled(true, null);
        setWebcamEnabled(true, null);
    }

    /**
     * Keys are sorted and written one per line, and the last newline is removed. Example: {rtt=40,
     * fps=24} gives "fps:24\nrtt:40". An empty map gives "", and a null value prints as "null".
     */
    public static String formatStats(Map<String, Integer> stats) {
        SortedSet<String> keys = new TreeSet<>(stats.keySet());
        StringBuilder sb = new StringBuilder();
        for (String s : keys) {
            sb.append(s).append(":").append(stats.get(s)).append("\n");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    private void logDeviceInfo() {
        String msg = "DEVICE:" + Build.DEVICE + ", "
                + "MODEL:" + Build.MODEL + ", "
                + "PRODUCT:" + Build.PRODUCT + ", "
                + "BOARD:" + Build.BOARD + ", "
                + "HARDWARE:" + Build.HARDWARE + ", "
                + "BRAND:" + Build.BRAND + ", "
                + "MANUFACTURER:" + Build.MANUFACTURER;
        logger.info("PFRTCHandler", msg);
        // Called from the constructor after AudioDeviceConfig has been set, so the logged
        // blacklist state and sample rate are read after those setters ran. "*manual" marks values
        // forced by ConfigFlags.
        msg = "Built-In AEC(" + com.torletro.clrtc.voe.AecInfo.isBuiltInAecUsed() + "): "
                + " HW(" + com.torletro.clrtc.voe.AecInfo.isHardwareAecAvailable() + ")"
                + "  !AOSP(" + !com.torletro.clrtc.voe.AecInfo.isAospAec() + ")"
                + "  !Blacklist(" + !com.torletro.clrtc.voe.AudioDeviceConfig.isBlacklisted() + (ConfigFlags.getForceSoftwareAec()?" *manual":"") + ")"
                + "  Sampling-Rate(" +com.torletro.clrtc.voe.AudioDeviceConfig.getSampleRate() + "Hz" + (ConfigFlags.getForceLowSampleRate()?" *manual":"") + ")";
        logger.info("PFRTCHandler", msg);
    }

    /**
     * These profile getters and setter call native code directly on the caller's thread, not
     * through the worker.
     */
    public int[] getWebcamResolution(int profile) {
        return nGetWebcamResolution(profile);
    }

    /**
     * Native code returns the list as a JSON array string, which is parsed and wrapped read-only.
     */
    public List<Integer> getWebcamEncodeProfiles() {
        String encodeProfileListString = nGetWebcamEncodeProfileList();
        List<Integer> list = parseProfileList(encodeProfileListString);
        return Collections.unmodifiableList(list);
    }

    public List<Integer> getWebcamDecodeProfiles() {
        String decodeProfileListString = nGetWebcamDecodeProfileList();
        List<Integer> list = parseProfileList(decodeProfileListString);
        return Collections.unmodifiableList(list);
    }

    public void setWebcamProfile(int profile) {
        nSetWebcamProfile(profile);
    }

    /**
     * Example: "[0,2,5]" gives [0, 2, 5], and text that is not JSON gives defaultProfiles, [0].
     * Only a JSONException falls back; an element that is not an Integer makes the cast throw
     * ClassCastException to the caller.
     */
    private List<Integer> parseProfileList(String profileListString) {
        JSONArray profileListJson;
        try {
            profileListJson = new JSONArray(profileListString);
            final List<Integer> list = new ArrayList<>();
            for (int i = 0; i < profileListJson.length(); i++) {
                int elem = (int)profileListJson.get(i);
                list.add(elem);
            }
            return list;
        } catch (JSONException e) {
           Log.e("PFRTCHandler", "");
            return defaultProfiles;
        }
    }

    /**
     * The returned handle is kept in nativePfRTCClient. The boolean results of the native methods
     * below are logged by their Java callers and never thrown.
     */
    private native long nCreatePfRTCClient(Context context, Logger logger, String tempDirPath);

    private native boolean nReleasePfRTCClient();

    private native boolean nSetPinkNoiseEnabled(boolean enabled, int min, int max);

    private native boolean nSetPoorConnectionAudioHintEnabled(boolean enabled, int threshold);

    private native boolean nSetEnableMicrophone(boolean enable);

    private native boolean nIsMicrophoneEnabled();

    private native boolean nSetEnableWebcam(boolean enable);

    private native boolean nIsWebcamEnabled();

    private native boolean nSetEglContext(Object eglContext);

    private native boolean nReInitPeerConnection();

    private native boolean nSetJoinResult(String deviceId,
                                          int[] serverSupportedProfiles,
                                          String stunServerUrl,
                                          String turnServerUrl,
                                          int maxQosOut);

    private native boolean nStartStreaming();

    private native void nAddVideoRenderer(int userId, long renderer);

    private native boolean nLeaveEvent();

    private native boolean nUpdateDownloadCount(int speakerCount, int listenerCount, int downloadCount);

    private native boolean nSetSystemVolume(int volume);

    private native void nSetVideoSource(long videoSource);

    public native void nSetVideoEncoder(MediaCodecPfVideoEncoder videoEncoder);

    private native int[] nGetWebcamResolution(int profile);

    private native String nGetWebcamEncodeProfileList();

    private native String nGetWebcamDecodeProfileList();

    private native boolean nSetWebcamProfile(int profile);
}
