/*
 * Joins a camera view to a LiveMakeupCtrl built from the given filter and scale type, and exposes
 * the ApplyEffectCtrl that LiveMakeupCtrl hands back. Effects are wrapped in a
 * ListenableFutureTask and queued on the view through queueEvent, so EffectConfiguration.apply
 * runs on whatever thread serves the view's queued events. The future then completes with the same
 * configuration object. Two static executors are also offered: a single worker thread and one that
 * posts to a handler scheduler.
 */
package com.pf.makeupcam.camera;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.concurrent.SchedulerBase;
import com.pf.pfcamera.PfCameraFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MakeupCameraController implements CameraViewProvider {
    /**
     * One worker thread, so tasks submitted here run one at a time in submission order; static, so
     * every controller instance shares it.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(NamedThreadFactory.withName("MakeupCam"));

    /**
     * Runs each command by posting it to the handler of a scheduler created once, when the class
     * initialises; execute returns without waiting for the command.
     */
    public static final Executor cameraExecutor = new Executor() {
        private final SchedulerBase.HandlerScheduler scheduler =
                SchedulerBase.create("CameraOperationExecutor");

        @Override
        public void execute(Runnable command) {
            scheduler.getHandler().post(command);
        }
    };

    private final GPUImageCameraView cameraView;
    private final LiveMakeupCtrl makeupCtrl;
    private final ApplyEffectCtrl effectCtrl;

    /**
     * makeupCtrl is given this controller while construction is still under way, and effectCtrl is
     * read from makeupCtrl right after.
     */
    public MakeupCameraController(
            GPUImageCameraView cameraView, CLMakeupLiveFilter makeupFilter, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        this.makeupCtrl = new LiveMakeupCtrl(this, makeupFilter, scaleType);
        this.effectCtrl = this.makeupCtrl.getApplyEffectCtrl();
    }

    /**
     * Same as the other constructor except that the camera library is passed through to
     * LiveMakeupCtrl.
     */
    public MakeupCameraController(
            GPUImageCameraView cameraView,
            CLMakeupLiveFilter makeupFilter,
            GPUImage.ScaleType scaleType,
            PfCameraFactory.CameraLibrary cameraLibrary) {
        this.cameraView = cameraView;
        this.makeupCtrl = new LiveMakeupCtrl(this, makeupFilter, scaleType, cameraLibrary);
        this.effectCtrl = this.makeupCtrl.getApplyEffectCtrl();
    }

    @Override
    public GPUImageCameraView getCameraView() {
        return this.cameraView;
    }

    public LiveMakeupCtrl getMakeupCtrl() {
        return makeupCtrl;
    }

    public ApplyEffectCtrl getEffectCtrl() {
        return effectCtrl;
    }

    public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyEffect(
            ApplyEffectCtrl.EffectConfiguration effect) {
        return submitEffect(null, effect);
    }

    /**
     * requester is not read here. The task is queued before it is returned, so it may already be
     * running or done when the caller attaches listeners to the future.
     */
    public ListenableFuture<ApplyEffectCtrl.EffectConfiguration> submitEffect(
            Class<?> requester, ApplyEffectCtrl.EffectConfiguration effect) {
        final ListenableFutureTask<ApplyEffectCtrl.EffectConfiguration> task =
                ListenableFutureTask.create(createEffectTask(effect));

        postToView(task);

        return task;
    }

    /**
     * Applies the effect and returns the same instance, so the future yields the configuration the
     * caller passed in; an exception from apply fails the future.
     */
    public Callable<ApplyEffectCtrl.EffectConfiguration> createEffectTask(
            final ApplyEffectCtrl.EffectConfiguration effect) {
        return new Callable<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public ApplyEffectCtrl.EffectConfiguration call() throws Exception {
                return runEffect();
            }

            public ApplyEffectCtrl.EffectConfiguration runEffect() throws Exception {
                effect.apply();
                return effect;
            }
        };
    }

    /**
     * Hands the task to the camera view's event queue instead of running it on the calling thread.
     */
    public void postToView(Runnable task) {
        this.cameraView.queueEvent(task);
    }
}
