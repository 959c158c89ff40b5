/*
 * Runs one video consultation call on top of a PFRTCHandler. It creates the handler, attaches the
 * streaming controller as the video source and encoder, and routes decoded remote frames to one of
 * two remote panels. The constructor brings up the handler, and setUpViews binds the panels and
 * registers the event forwarder on the streaming controller. When an EGL context arrives, the
 * forwarder stores it and, on the main thread, attaches the renderer, source, encoder and audio
 * device to the handler. Both sides' capability lists are narrowed and intersected to pick send
 * and receive profiles, which joinCall passes to the meeting; tearDownViews releases the panels
 * and then the handler.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.clgpuimage.BaseGLFilter;
import com.torletro.clgpuimage.FilterRenderer;
import com.torletro.clrtc.CallbackDispatcher;
import com.torletro.clrtc.ConfigFlags;
import com.torletro.clrtc.PFRTCHandler;
import com.torletro.clrtc.rtc.RTCAudioManager;
import com.torletro.clrtc.util.DeviceCapability;
import com.torletro.clrtc.voe.VoiceEngineUtils;
import com.google.common.collect.Sets;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.MediaCodecPfVideoEncoder;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.TextureViewRenderer;
import org.webrtc.VideoRenderer;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

/**
 * Central hub managing the webcam rendering, GPU filters, and WebRTC engine instances.
 */
public final class VideoConsultationCtrl implements RTCAudioManager.Listener {

    /**
     * Serves as both the handler's video source and its encoder provider, and as the sink for
     * filtered camera frames; startStreaming and stopStreaming drive it.
     */
    private final VideoConsultationStreamingCtrl streamCtrl = new VideoConsultationStreamingCtrl();
    
    /**
     * Last device passed to setAudioDevice. initRtcHandler applies it again, because the device
     * can be chosen before the handler has received its EGL context.
     */
    private RTCAudioManager.AudioDevice currentAudioDevice;
    /**
     * Kept so that rejoinCall can replay the pre-join result when no create-call result was
     * stored.
     */
    private DoNetworkCall.PreJoinCallInfo preJoinData;
    /**
     * Kept so that rejoinCall can replay it; it takes priority over preJoinData.
     */
    private DoNetworkCall.CreateCallInfo connectionTokens;
    /**
     * Created in the constructor through bringUpRtc and set to null only by destroyRtc. The public
     * methods that use it check for null first, so calls after teardown do nothing.
     */
    private PFRTCHandler rtcPlatform;
    /**
     * Set by the forwarder when the EGL context is ready. startRemoteVideoRenderer initialises
     * both panels with it, so it must run after the context has arrived.
     */
    private EglBase.Context currentOpenGlCtx;

    private final FrameSwitchRenderer frameRouter = new FrameSwitchRenderer();
    /**
     * Send profile chosen by negotiateVideoProfile, 0 until then. It goes to setWebcamProfile and
     * startMeeting, and selects the camera resolution.
     */
    private int outboundBitRate; 
    /**
     * Receive profile chosen by negotiateVideoProfile, 0 until then. It goes to startMeeting and
     * to updateDownloadCount on rejoin.
     */
    private int inboundBitRate; 

    /**
     * The controller holds this strongly, while it refers back to the controller and the callback
     * only weakly. As a result, the handler and streaming controller that keep it do not keep
     * either of them alive.
     */
    private final VideoConsultationStreamingFilter.EglContextListener eventHub;
    private final View rootView;
    /**
     * When statContainer is null, all four labels are null and showInfo and the AEC text are
     * skipped.
     */
    private final View statContainer;
    private final TextView statLabel;
    private final TextView qosLabel;
    private final TextView bwidthLabel;
    private final TextView aecLabel;

    private TexturePanelUi texturePair;
    private SurfacePanelUi surfacePair;

    /**
     * Static and stateless. Both encoder problems end only in a debug toast with a distinguishing
     * prefix.
     */
    private static final VideoConsultationStreamingFilter.ErrorListener sinkErrorObserver = new VideoConsultationStreamingFilter.ErrorListener() {
        @Override
        public void onError(Exception e) {
            logError("cannotConfigureVideoEncoder: " + e);
        }

        @Override
        public void onWarning(Exception e) {
            logError("cannotGetVideoOutputBuffer: " + e);
        }
    };

    private static final class TexturePanelUi {
        final FrameLayout frameLayout;
        final ViewGroup surfaceWrapper;
        final TextureViewRenderer remoteViewRenderer;

        /**
         * Resolves the renderer inside the given panel. The cast fails if that panel's layout
         * holds a different view type under the same id.
         */
        TexturePanelUi(FrameLayout container) {
            frameLayout = container;
            surfaceWrapper = (ViewGroup) container.findViewById(R.id.rendererContainer);
            remoteViewRenderer = (TextureViewRenderer) container.findViewById(R.id.remoteRendererView);
        }
        void destroy() {
            remoteViewRenderer.release();
        }
    }

    private static final class SurfacePanelUi {
        final FrameLayout frameLayout;
        final ViewGroup surfaceWrapper;
        final SurfaceViewRenderer remoteViewRenderer;

        SurfacePanelUi(FrameLayout container) {
            frameLayout = container;
            surfaceWrapper = (ViewGroup) container.findViewById(R.id.rendererContainer);
            remoteViewRenderer = (SurfaceViewRenderer) container.findViewById(R.id.remoteRendererView);
            // Turns off media-overlay z-ordering for this SurfaceView, so it is not layered as a
            // media overlay above other surfaces in the window.
            remoteViewRenderer.setZOrderMediaOverlay(false);
        }
        void destroy() {
            remoteViewRenderer.release();
        }
    }

    /**
     * Generic so that callers receive the view already typed from the assignment target.
     */
    private <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    VideoConsultationCtrl(View rootView, PFRTCHandler.Callback callback, View statContainer) {
        this.rootView = rootView;
        this.eventHub = new WeakCallbackForwarder(callback, this);
        this.statContainer = statContainer ;
        if (statContainer != null ) {
            statLabel = statContainer.findViewById(R.id.stat_info );
            qosLabel = statContainer.findViewById(R.id.qos_info) ;
            bwidthLabel = statContainer.findViewById(R.id.set_bitrate_info) ;
            aecLabel = statContainer.findViewById( R.id.aec );
        } else {
            statLabel = null;
            qosLabel  = null;
            bwidthLabel = null; 
            aecLabel = null;
        }
        // The handler exists from construction onward, so join data and device settings can be
        // sent before setUpViews runs.
        bringUpRtc();
    }

    private static void logError(String message) {
        Toasts.showDebug(message);
    }

    private void bringUpRtc() {
        if (rtcPlatform != null) {
            // Releases any earlier handler first, so at most one engine instance is held.
            rtcPlatform.release();
        }

        DeviceCapability.Capability deviceInfo = DeviceCapability.getCapability();
        // Software echo cancellation is forced when either the device capability requires it or
        // the config flag is set.
        boolean forceSoftwareAec = deviceInfo.isSoftwareAecRequired() || ConfigFlags.getForceSoftwareAec();
        int sampleRate = 48000;
        // Rate is 48000 Hz by default and drops to 16000 Hz when the device or the config flag
        // asks for a low sample rate.
        if ( deviceInfo.isLowSampleRateRequired() || ConfigFlags.getForceLowSampleRate() ) {
            sampleRate = 16000;
        }
        rtcPlatform = new PFRTCHandler(PfCommon.getContext(), eventHub, sampleRate, forceSoftwareAec);

        // Developer-only display of the audio decisions just made, for example "Force SW AEC:false
        // / Support HW AEC:true / sampleRateHz:48000".
        if (aecLabel != null && DeveloperUtils.isDeveloperMode()) {
            String forceSwAec = "Force SW AEC:" + forceSoftwareAec + "\n";
            String supportHwAec = "Support HW AEC:" + VoiceEngineUtils.isHardwareAecSupported() + "\n";
            String sampleRateStr = "sampleRateHz:" + sampleRate;
            aecLabel.setText(forceSwAec + supportHwAec + sampleRateStr);
        }
    }

    /**
     * The call's ids (call, other side) for developers: logged, and shown under the AEC info of
     * the stat views in developer mode.
     */
    public void setDebugInfo(String debugInfo) {
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "debugInfo: " + debugInfo);
        // Appended rather than set, so the AEC lines written by bringUpRtc stay above the ids.
        if (aecLabel != null && DeveloperUtils.isDeveloperMode()) {
            aecLabel.append("\n" + debugInfo);
        }
    }

    private void destroyRtc() {
        // Nulling the field turns every guarded call after this into a no-op.
        if (rtcPlatform != null) {
            rtcPlatform.release();
            rtcPlatform = null;
        }
    }

    /**
     * Reached on the main thread through the forwarder's post. It does nothing once the handler
     * has been destroyed.
     */
    private void initRtcHandler(EglBase.Context ctx) {
        if (rtcPlatform == null) {
            return;
        }
        Log.v("VideoConsultationCtrl", "----initPFRTCHandler IN----");
        rtcPlatform.setEglContext(ctx);
        // Slot 0 receives frameRouter, so every remote frame passes through the panel switch
        // instead of going to a fixed view.
        rtcPlatform.addVideoRenderer(0, frameRouter);
        rtcPlatform.setVideoSource(streamCtrl);
        rtcPlatform.nSetVideoEncoder(streamCtrl.getEncoder());
        
        // Applies the device remembered by setAudioDevice, which may have been chosen before this
        // point.
        rtcPlatform.notifyAudioDeviceChanged(currentAudioDevice);
        Log.v("VideoConsultationCtrl", "----initPFRTCHandler OUT----");
    }

    private final class FrameSwitchRenderer implements VideoRenderer.Callbacks {
        /**
         * Volatile so that a switch made on one thread is seen by the rendering thread on its next
         * frame. Each frame goes to exactly one panel, and renderFrame needs both panels to have
         * been created by setUpViews.
         */
        private volatile boolean texturePrimaryActive = true ; 
        void routeToTextureFrame() { texturePrimaryActive = true; } 
        void routeToSurfaceFrame() { texturePrimaryActive = false; } 
        boolean isPrimarySelected() { return texturePrimaryActive; }

        @Override
        public void renderFrame(VideoRenderer.I420Frame i420Frame) {
            if (texturePrimaryActive) {
                texturePair.remoteViewRenderer.renderFrame(i420Frame);
            } else {
                surfacePair.remoteViewRenderer.renderFrame(i420Frame);
            }
        }
    }

    void routeToTexturePanel() {
        frameRouter.routeToTextureFrame();
    }

    void routeToSurfacePanel() {
        frameRouter.routeToSurfaceFrame();
    }

    /**
     * True when frames currently go to the texture panel (panel 0).
     */
    boolean isPrimarySelected() {
        return frameRouter.isPrimarySelected();
    }

    private void setUpDualRenderer() {
        // Panel 0 uses a TextureView-based renderer and panel 1 a SurfaceView-based one;
        // frameRouter picks between them per frame.
        texturePair = new TexturePanelUi(findView(R.id.remoteViewPanel0));
        surfacePair = new SurfacePanelUi(findView(R.id.remoteViewPanel1));
    }

    private void setUpStreamListeners() {
        streamCtrl.setFrameListener(sinkErrorObserver);
        // The same forwarder instance also serves as the handler's callback, so both the stream
        // controller and the engine report through it.
        streamCtrl.setEventListener(eventHub);
    }

    /**
     * Both panels are initialised with the shared EGL context, so routing can switch panels
     * mid-call without re-initialising either one.
     */
    private void startRemoteVideoRenderer() {
        if (rtcPlatform == null) {
            return;
        }
        Log.v("VideoConsultationCtrl", "----initRemoteRender IN----");
        texturePair.remoteViewRenderer.init(currentOpenGlCtx, null);
        texturePair.remoteViewRenderer.setEnableHardwareScaler(true);
        // Frames whose orientation matches the view fill and crop it; mismatched frames are fitted
        // and letterboxed.
        texturePair.remoteViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        texturePair.remoteViewRenderer.setVisibility(View.VISIBLE);

        surfacePair.remoteViewRenderer.init(currentOpenGlCtx, null);
        surfacePair.remoteViewRenderer.setEnableHardwareScaler(true);
        surfacePair.remoteViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        surfacePair.remoteViewRenderer.setVisibility(View.VISIBLE);
        Log.v("VideoConsultationCtrl", "----initRemoteRender OUT----");
    }

    public void setWebcamEnabled(boolean enabled, CallbackDispatcher<Boolean, Void> callbackDispatcher) {
        if ( rtcPlatform == null ) {
            return;
        }
        rtcPlatform.setWebcamEnabled(enabled, callbackDispatcher);
    }

    public boolean isWebcamEnabled() {
        // Reports false when no handler exists, for example after teardown.
        return rtcPlatform != null && rtcPlatform.isWebcamEnabled();
    }

    public boolean isMicrophoneEnabled() {
        return rtcPlatform != null && rtcPlatform.isMicrophoneEnabled();
    }

    public void setMicrophoneEnabled(boolean enabled, CallbackDispatcher<Boolean, Void> dispatcher) {
        if ( rtcPlatform == null ) {
            return;
        }
        rtcPlatform.setMicrophoneEnabled( enabled, dispatcher);
    }

    /**
     * Ends the meeting via leaveMeeting, whereas leaveCall resets the peer connection so the call
     * can be rejoined.
     */
    public void stopCall() {
        if ( rtcPlatform == null ) {
            return;
        }
        rtcPlatform.leaveMeeting();
    }

    public BaseGLFilter getRendererFilter() {
        return streamCtrl.getFilter();
    }

    /**
     * Must run before frames arrive or joinCall runs, since both use the panels created here.
     */
    public void setUpViews() {
        setUpStreamListeners();
        setUpDualRenderer();
    }

    /**
     * Releases the renderers before the handler. No method here recreates the handler afterwards.
     */
    public void tearDownViews() {
        teardownRenderers();
        destroyRtc();
    }

    public void startStreaming() {
        streamCtrl.advance();
    }

    public void stopStreaming() {
        streamCtrl.pauseIfRunning();
    }

    FilterRenderer.FrameReadyListener<? super FilterRenderer.YuvFrame> getStreamingFilter() {
        return streamCtrl.getSink();
    }

    @Override
    public void setAudioDevice(RTCAudioManager.AudioDevice targetDevice) {
        if ( rtcPlatform != null ){
            rtcPlatform.notifyAudioDeviceChanged(targetDevice);
        }
        // The device is remembered even without a handler, so initRtcHandler can apply it
        // later.
        currentAudioDevice = targetDevice;
    }

    /**
     * The payload is stored only while a handler exists, so rejoinCall replays only results that
     * were accepted.
     */
    public void setCreateCallInfo( DoNetworkCall.CreateCallInfo payload) {
        if ( rtcPlatform == null ) {
            return;
        }
        connectionTokens = payload;
        rtcPlatform.setJoinResult( payload.getSserverIp(), payload.getSserverPortArray(),
        payload.getStunSrvUserName(), payload.getStunSrvPasswd(), payload.getParticipantId());
    }

    public void setPreJoinCallInfo( DoNetworkCall.PreJoinCallInfo payload) {
        if ( rtcPlatform == null ) {
            return;
        }
        preJoinData = payload;
        rtcPlatform.setJoinResult( payload.getSserverIp(), payload.getSserverPortArray(),
                payload.getStunSrvUserName(), payload.getStunSrvPasswd(), payload.getParticipantId());
    }

    private void teardownRenderers() {
        if (texturePair != null) {
            texturePair.destroy();
        }
        if (surfacePair != null) {
            surfacePair.destroy();
        }
    }

    /**
     * A missing camera yields (0, 0), which filterLocalCapabilities treats as an unknown size and
     * answers with the default encode profiles.
     */
    Single<Point> queryPreviewSize(CameraCtrl cameraCtrl) {
        if (cameraCtrl == null) {
            return Single.just(new Point(0, 0));
        }
        return cameraCtrl.getPreviewSize();
    }

    // Picks the highest profiles both sides support and resizes the camera when they change.
    Completable negotiateVideoProfile(CameraCtrl cw, DoNetworkCall.ExInfo conInfo, DoNetworkCall.ExInfo liveLocCap) {
        // Without a camera or remote lists there is nothing to match. The current profiles are
        // logged and kept unchanged.
        if (cw == null || conInfo == null || CollectionUtils.isEmpty(conInfo.getEncode()) || CollectionUtils.isEmpty(conInfo.getDecode()) ){
            VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "webcamVideoProfile:" + outboundBitRate
                    + ", remoteVideoProfile:" + inboundBitRate);
            return Completable.complete();
        }
        VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "remoteExtraInfo: Decode" + conInfo.getDecode() +
                ", Encode" + conInfo.getEncode());
        // The highest profile the remote side decodes and this side encodes becomes the send
        // profile; for example, remote decode {1,2,3} and local encode {2,3,4} give 3.
        int destRes = maxMatchingDecodeProfile( liveLocCap, conInfo );
        if ( destRes > 0 ) {
            int[] resolution = getResolutionForProfile(destRes);
            // Applied before the unchanged check, so the streaming resolution is set on every
            // negotiation with a positive result.
            streamCtrl.setResolution( resolution[0], resolution[1] );
        }

        int sourRes = maxMatchingEncodeProfile( liveLocCap, conInfo );
        // When neither profile changed, the camera is not resized and the handler is not told
        // again.
        if ( outboundBitRate == destRes && inboundBitRate == sourRes ){
            VideoConsultationUtility.Logger2.logDebug( "VideoConsultationCtrl", "webcamVideoProfile:" +
                    outboundBitRate+ ", remoteVideoProfile:" + inboundBitRate );
            return Completable.complete();
        }

        outboundBitRate = destRes;
        inboundBitRate = sourRes;

        rtcPlatform.setWebcamProfile(outboundBitRate);

        VideoConsultationUtility.Logger2.logDebug( "VideoConsultationCtrl", "webcamVideoProfile:" +
                outboundBitRate + ", remoteVideoProfile:" + inboundBitRate );

        // Only a positive send profile resizes the camera, and the returned Completable finishes
        // when the resize does.
        if ( outboundBitRate > 0 ) {
            int[] resolution = getResolutionForProfile(outboundBitRate);
            return cw.setVideoResolution(resolution[0], resolution[1]);
        }
        return Completable.complete();
    }

    public void joinCall(String verifKey, String accessPointKey, boolean reachTestEnv){
        if ( rtcPlatform == null ){
            return;
        }
        startRemoteVideoRenderer();
        // Uses whatever profiles negotiateVideoProfile last stored, which is 0 for both if it
        // never changed them.
        rtcPlatform.startMeeting(verifKey, accessPointKey, reachTestEnv ,
                outboundBitRate, inboundBitRate);
    }

    public void leaveCall() {
        if ( rtcPlatform == null ) {
            return;
        }
        rtcPlatform.reInitPeerConnection();
    }

    public void rejoinCall() {
        if ( rtcPlatform == null ) {
            return;
        }
        // Replays the stored join data through the public setters, which also re-store it, and
        // prefers the create-call result over the pre-join one.
        if ( connectionTokens != null ) {
            setCreateCallInfo( connectionTokens );
        }
        else if ( preJoinData != null ) {
            setPreJoinCallInfo( preJoinData );
        }
        rtcPlatform.updateDownloadCount( 1 ,1 , inboundBitRate );
    }

    public MediaCodecPfVideoEncoder getVideoEncoder() {
        return streamCtrl.getEncoder();
    }

    private void showQosInfo(Map<String, Integer> statsInfo) {
        showInfo( qosLabel, statsInfo );
    }

    private void showStatInfo(Map<String, Integer> statsInfo) {
        showInfo( statLabel, statsInfo );
    }

    private void showInfo(TextView tv , Map<String,Integer>  map ) {
        // Nothing is shown for a missing label or empty stats. In developer mode the hidden stat
        // container is revealed on the first non-empty report.
        if ( tv == null || map == null || map.isEmpty() ) {
            return;
        }
        if ( DeveloperUtils.isDeveloperMode() && statContainer != null ) {
            statContainer.setVisibility(View.VISIBLE);
        }
        tv.setText(PFRTCHandler.formatStats(map));
        // Encoder bitrate and configuration text refreshes on every stats or QoS report, whichever
        // label triggered it.
        if ( getVideoEncoder() != null && bwidthLabel != null ) {
            bwidthLabel.setText( getVideoEncoder().getBitratesString() + "\n" +
                    getVideoEncoder().getEncoderConfigString() );
        }
    }

    public void logToNative(String eventString) {
        // Empty or null event strings are dropped before they reach the native log.
        if (rtcPlatform == null || TextUtils.isEmpty(eventString)) {
            return;
        }
        rtcPlatform.logEvent("VideoConsultationCtrl", eventString);
    }

    /**
     * The handler maps a profile to an int array whose first two entries callers use as a width
     * and height pair.
     */
    public int[] getResolutionForProfile(int profile) {
        return rtcPlatform.getWebcamResolution(profile);
    }

    /**
     * Fills liveLocCap in place and returns the same object, but only when either of its lists is
     * empty; otherwise the lists it already holds are kept. The method is synchronized, so
     * concurrent calls fill it only once.
     */
    public synchronized DoNetworkCall.ExInfo filterLocalCapabilities(Point camSize, DoNetworkCall.ExInfo liveLocCap) {
        if (CollectionUtils.isEmpty(liveLocCap.getDecode()) ||
                CollectionUtils.isEmpty(liveLocCap.getEncode())) {
            boolean requireHD = TestConfigHelper.getInstance().isVideoConsultRequestHd();
            boolean provideHD = TestConfigHelper.getInstance().isVideoConsultProvideHd();
            // Without the HD test switches, both directions fall back to
            // PFRTCHandler.defaultProfiles instead of the engine's own lists.
            List<Integer> localDecodeProfiles = requireHD ? rtcPlatform.getWebcamDecodeProfiles() : PFRTCHandler.defaultProfiles;
            List<Integer> localEncodeProfiles = provideHD ? rtcPlatform.getWebcamEncodeProfiles() : PFRTCHandler.defaultProfiles;
            VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "requireHD:" + requireHD + ", provideHD:" + provideHD);
            VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "native localVideoCaps: Decode" + localDecodeProfiles + ", Encode" + localEncodeProfiles);
            List<Integer> filteredLocalEncodeProfiles = new ArrayList<>();
            // Reference comparison: it detects whether the engine's encode list was chosen rather
            // than the shared default list.
            if (localEncodeProfiles != PFRTCHandler.defaultProfiles) {
                if (camSize.x != 0 && camSize.y != 0) {
                    for (int profile : localEncodeProfiles) {
                        int[] resolution = getResolutionForProfile(profile);
                        // Keeps profiles whose pixel count fits the camera. For example, with a
                        // 1280x720 preview (921600 pixels), a 640x480 profile (307200) is kept and
                        // a 1920x1080 one (2073600) is dropped.
                        if (camSize.x * camSize.y >= resolution[0] * resolution[1]) {
                            filteredLocalEncodeProfiles.add(profile);
                        }
                    }
                } else {
                    // A (0, 0) camera size gives no basis for filtering, so the default profiles
                    // are used.
                    filteredLocalEncodeProfiles = PFRTCHandler.defaultProfiles;
                }
            } else {
                filteredLocalEncodeProfiles = PFRTCHandler.defaultProfiles;
            }
            liveLocCap.setEncode(filteredLocalEncodeProfiles);
            liveLocCap.setDecode(localDecodeProfiles);
            VideoConsultationUtility.Logger2.logDebug("VideoConsultationCtrl", "filtered localVideoCaps: Decode" + liveLocCap.getDecode() + ", Encode" + liveLocCap.getEncode());
        }
        return liveLocCap;
    }

    private static int maxMatchingDecodeProfile( DoNetworkCall.ExInfo locCap,  DoNetworkCall.ExInfo remCap) {
        // A null list on either side raises NullPointerException here, before any intersection is
        // taken.
        Set<Integer> decodeSet = new HashSet<>(Objects.requireNonNull(remCap.getDecode()));
        Set<Integer> encodeSet = new HashSet<>(Objects.requireNonNull(locCap.getEncode()));
        Sets.SetView< Integer > intersection = Sets.intersection(decodeSet, encodeSet);
        return Collections.max( intersection.immutableCopy() );
    }

    private static int maxMatchingEncodeProfile( DoNetworkCall.ExInfo locCap,  DoNetworkCall.ExInfo remCap) {
        // The mirror case: remote encode against local decode. For example, {2,5} and {1,2,3} give
        // 2, which becomes the receive profile.
        Set<Integer> encodeSet = new HashSet<>(Objects.requireNonNull(remCap.getEncode()));
        Set<Integer> decodeSet = new HashSet<>(Objects.requireNonNull(locCap.getDecode()));
        Sets.SetView< Integer > intersection = Sets.intersection(encodeSet, decodeSet);
        return Collections.max( intersection.immutableCopy() );
    }

    /**
     * Forwards engine and stream events while holding the owner and the callback only through weak
     * references. Each event is dropped for whichever of them has already been collected.
     */
    private static class WeakCallbackForwarder implements VideoConsultationStreamingFilter.EglContextListener {

        private final WeakReference<PFRTCHandler.Callback> weakCallbacks;
        private final WeakReference<VideoConsultationCtrl> weakOwner;

        private WeakCallbackForwarder(PFRTCHandler.Callback actual, VideoConsultationCtrl owner) {
            this.weakCallbacks = new WeakReference<>(actual);
            this.weakOwner = new WeakReference<>(owner);
        }

        @Override
        public void onEglContextReady(EglBase.Context context) {
            final VideoConsultationCtrl owner = weakOwner.get();
            if (owner == null) {
                return;
            }
            // Stored on the calling thread so that a later startRemoteVideoRenderer sees it, even
            // before the posted setup has run.
            owner.currentOpenGlCtx = context;
            // Handler setup is posted to the main thread. It captures the owner strongly only
            // until that post runs.
            PfCommon.postToMainThread(() -> initRtcFromContext(owner, context));
        }

        private static void initRtcFromContext(VideoConsultationCtrl owner, EglBase.Context context) {
            owner.initRtcHandler( context );
        }

        @Override
        public void onRtcReady(String info, String detail) {
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onRtcReady(info, detail);
            }
        }

        @Override
        public void onStreamingReady() {
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onStreamingReady();
            }
        }

        @Override
        public void onLowBandwidth() {
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onLowBandwidth();
            }
        }

        @Override
        public void onRtcError(int code, String message) {
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onRtcError(code, message);
            }
        }    
        @Override
        public void onStatInfo(Map<String, Integer> stats) {
            // Stats first update the owner's developer labels and are then passed on to the
            // caller's callback; either step is skipped if its target is gone.
            VideoConsultationCtrl owner = weakOwner.get();
            if (owner != null) {
                owner.showStatInfo(stats);
            }
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onStatInfo(stats);
            }
        }

        @Override
        public void onQosInfo(Map<String, Integer> stats) {
            // QoS reports follow the same order: the owner's label first, then the caller's
            // callback.
            VideoConsultationCtrl owner = weakOwner.get();
            if (owner != null) {
                owner.showQosInfo( stats);
            }
            PFRTCHandler.Callback callbacks = weakCallbacks.get();
            if (callbacks != null) {
                callbacks.onQosInfo(stats);
            }
        }
    }
}
