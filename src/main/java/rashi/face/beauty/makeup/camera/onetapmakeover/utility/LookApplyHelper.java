/*
 * Builds a MakeupState for a named look and applies it through the Stylist and VenusHelper. The
 * async path first loads the look on the AsyncTask pool. It then waits for missing effect
 * resources to be prefetched. Finally, back on the pool, it merges the look with the active
 * image's edit data and the status manager's state. applyDefaultOriginalLook adds a skin-smoothing
 * pass and a Stylist apply to that chain, then stores the result in StatusManager. Trace sections
 * opened in one stage are closed in later ones, so the stages rely on running in this order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.os.AsyncTask;

import com.torletro.youcammakeup.jniproxy.VenusImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxConverters;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.WatermarkToolbar;

import ui.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {
    private static final String TAG = "LookApplyHelper";

    public static ListenableFuture<MakeupState> prepareOriginalLookSettingAsync(final String originalLookKey) {
        // This outer trace spans the whole chain and is closed only inside
        // prepareOriginalLookSetting, the last stage.
        final DebugTrace.TraceSection tracerOriginalLook = DebugTrace.start(TAG, "prepareOriginalLookSettingAsync");
        final DebugTrace.TraceSection traceGetLook = DebugTrace.start(TAG, "TemplateUtils::getLook");

        // The task is created first and then handed to the pool explicitly, so the look lookup
        // runs off the calling thread before ChainableFuture wraps it.
        ListenableFutureTask<YMKPrimitiveData.PrimitiveResult> templateLoadTask = ListenableFutureTask.create(() -> loadOriginalLook(originalLookKey, traceGetLook));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(templateLoadTask);

        // transformAsync waits on the prefetch future before the merge; transformOn runs the merge
        // on the pool rather than on the thread that completed the download.
        return ChainableFuture.wrap(templateLoadTask)
                .transformAsync(LookApplyHelper::checkAndDownloadMissingComponent)
                .transformOn(look -> prepareOriginalLookSetting(tracerOriginalLook, look), AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static YMKPrimitiveData.PrimitiveResult loadOriginalLook(String originalLookKey, DebugTrace.TraceSection traceGetLook) throws Exception {
        YMKPrimitiveData.PrimitiveResult lookResult = PanelDataCenter.getLookItem(originalLookKey);
        // Closes the lookup trace opened by the caller, on the pool thread that did the lookup.
        traceGetLook.close();
        return lookResult;
    }

    /**
     * Returns the prefetch future itself, so the next stage receives whatever look it yields; the
     * trace is closed from the attached callback's cleanup.
     */
    private static ListenableFuture<YMKPrimitiveData.PrimitiveResult> checkAndDownloadMissingComponent(YMKPrimitiveData.PrimitiveResult look) throws Exception {
        DebugTrace.TraceSection traceCheckLook = DebugTrace.start(TAG, "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
        ListenableFuture<YMKPrimitiveData.PrimitiveResult> downloadLookForOriginalLook = DownloadMakeupHelper.prefetchEffectResources(look);
        FutureUtils.attach(downloadLookForOriginalLook, new DefaultFutureCallback<YMKPrimitiveData.PrimitiveResult>() {
            @Override
            public void cleanup() {
                traceCheckLook.close();
            }
        });
        return downloadLookForOriginalLook;
    }

    private static MakeupState prepareOriginalLookSetting(DebugTrace.TraceSection tracerOriginalLook, YMKPrimitiveData.PrimitiveResult look) {
        DebugTrace.TraceSection tracePrepareOriginLook = DebugTrace.start(TAG, "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        MakeupState dataEditCenter = buildLookSettings(look);
        // The inner trace is closed first, then the outer trace begun in
        // prepareOriginalLookSettingAsync.
        tracePrepareOriginLook.close();
        tracerOriginalLook.close();
        return dataEditCenter;
    }

    /**
     * Seeds the new state from the look plus the active image's edit data, overlays the status
     * manager's state with two flags derived from the look's effects, and sets the watermark as a
     * side effect.
     */
    private static MakeupState buildLookSettings(YMKPrimitiveData.PrimitiveResult look) {
        DebugTrace.TraceSection traceGetEffectOfLook = DebugTrace.start(TAG, "PanelDataCenter::getEffectsOfLook");
        List<YMKPrimitiveData.Effect> effectsBeforeSkinTool = PanelDataCenter.getEffects(look);
        traceGetEffectOfLook.close();
        long activeImageId = StatusManager.getInstance().getImageId();
        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(activeImageId);

        MakeupState dataEditCenter = null;
        // Either the image info or its edit data may be absent; then fromPrimitiveResult receives
        // null as its base.
        if (info != null && info.getEditData() != null) {
            dataEditCenter = info.getEditData().getMakeupState();
        }

        DebugTrace.TraceSection traceGetLook = DebugTrace.start(TAG, "MakeupState::getLook");
        MakeupState dataEditCenterNew = MakeupState.fromPrimitiveResult(look, dataEditCenter);
        traceGetLook.close();

        // Overlay receives the negation of these flags: a look containing SKIN_SMOOTHER passes
        // false as the first flag, while a look with neither effect passes true for both.
        boolean effectSkinSmoother = false;
        boolean effectDoubleEyelid = false;
        for (YMKPrimitiveData.Effect effect : effectsBeforeSkinTool) {
            switch (effect.getType()) {
                case SKIN_SMOOTHER:
                    effectSkinSmoother = true;
                    break;
                case DOUBLE_EYELID:
                    effectDoubleEyelid = true;
                    break;
            }
        }

        MakeupState originalState = KernelAccess.statusManager.getDataEditCenter();
        if (originalState == null) {
            // Keeps overlay from receiving null when the status manager holds no state yet.
            originalState = new MakeupState(); // give a default state if originalState is null.
        }

        DebugTrace.TraceSection traceCopy = DebugTrace.start(TAG, "MakeupState::copySpecificSetting");
        dataEditCenterNew.overlay(originalState
                , !effectSkinSmoother
                , !effectDoubleEyelid);
        traceCopy.close();

        DebugTrace.TraceSection traceGetLookType = DebugTrace.start(TAG, "PanelDataCenter::getLookType");
        PanelDataCenter.LookType lookType = PanelDataCenter.getLook(look.getLookId());
        traceGetLookType.close();

        // Quick launch forces the watermark off. Otherwise it is on only when the preference is
        // enabled and the look is COSTUME; for example, a COSTUME look with the preference enabled
        // but quick launch active ends with it off.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            WatermarkToolbar.WatermarkHelper.setActive(false);
        } else if (PreferenceHelper.isWatermarkEnabled() && lookType == PanelDataCenter.LookType.COSTUME) {
            WatermarkToolbar.WatermarkHelper.setActive(true);
        } else {
            WatermarkToolbar.WatermarkHelper.setActive(false);
        }

        return dataEditCenterNew;
    }

    /**
     * Runs the state through Venus processing at strength 80, converts it back, then sets the skin
     * smoothener to the same 80 and unlocks it. The returned state is the one produced by
     * withVenusImage.
     */
    public static MakeupState applySkinDefaults(MakeupState makeupState) {
        VenusImage venusImage = VenusHelper.toVenusImage(makeupState);
        MakeupState edit = (VenusHelper.withVenusImage(makeupState, VenusHelper.getInstance().process(venusImage, 80)));
        edit.setSkinSmoothener(80);
        edit.setLocked(false);
        return edit;
    }

    public static Single<BeautifierTaskInfo> applyDefaultOriginalLook() {
        // The prepare future's result is delivered on the main thread before flatMap builds the
        // apply task.
        return RxConverters.toSingle(prepareOriginalLookSettingAsync("default_original_looks"), CallingThread.MAIN)
                .flatMap(LookApplyHelper::createDefaultLookTask);
    }

    private static SingleSource<BeautifierTaskInfo> createDefaultLookTask(MakeupState makeupState) throws Exception {
        MakeupState edit = applySkinDefaults(makeupState);
        // The task is tagged with the same default look name used to load the look.
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withLook().withName("default_original_looks").withDefaults().build();
        // The Stylist result is observed on the main thread and then mapped with the same edit
        // that was applied.
        return RxConverters.toSingle(Stylist.getInstance().apply(new Stylist.StylistApply.ApplyBuilder(edit, taskInfo).build()), CallingThread.MAIN)
                .map(skinInfo -> finishLookTask(edit, skinInfo));
    }

    /**
     * Order matters: accessory settings are filled from Venus, the Stylist is reset, and only then
     * is the edit stored as the data edit center. The task info from the apply is passed through
     * unchanged.
     */
    private static BeautifierTaskInfo finishLookTask(MakeupState edit, BeautifierTaskInfo taskInfo) throws Exception {
        applyVenusFeatureSettings(edit);
        Stylist.getInstance().reset();
        StatusManager.getInstance().setDataEditCenter(edit);
        return taskInfo;
    }

    /**
     * Only accessory sections already present in the state are filled; earrings take separate left
     * and right settings.
     */
    public static void applyVenusFeatureSettings(MakeupState edit) {
        if (edit.getEyewear() != null) {
            edit.getEyewear().setItem(VenusHelper.getInstance().getEyewearSetting());
        }

        if (edit.getHairBand() != null) {
            edit.getHairBand().setItem(VenusHelper.getInstance().getHairBandSetting());
        }

        if (edit.getNecklace() != null) {
            edit.getNecklace().setItem(VenusHelper.getInstance().getNecklaceSetting());
        }

        if (edit.getEarrings() != null) {
            edit.getEarrings().setLeftItem(VenusHelper.getInstance().getEarringSetting(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING));
            edit.getEarrings().setRightItem(VenusHelper.getInstance().getEarringSetting(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING));
        }

        if (edit.getHat() != null) {
            edit.getHat().setItem(VenusHelper.getInstance().getHatSetting());
        }
    }

    /**
     * Returns false without work when applying is not allowed. A valid face-reshaper value goes
     * through applyLookForId; anything else, including a null state, uses Venus's filtered apply.
     */
    public static Single<Boolean> applyLookIfNeeded(final MakeupState makeupState, final HangupFilters.HangupFilter hangupFilter, final boolean feedback) {
        if (Stylist.getInstance().isApplyAllowed()) {
            if (isValidLook(makeupState)) {
                return applyLookForId(makeupState.getFaceReshaper(), feedback);
            } else {
                return VenusHelper.getInstance().applyWithFilter(hangupFilter, feedback);
            }
        }
        return Single.just(false);
    }

    /**
     * The look id is placed as the face-reshaper value of a fresh MakeupState, so no other setting
     * from the caller's state is applied.
     */
    private static Single<Boolean> applyLookForId(final int lookId, final boolean feedback) {
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withAutoApply().build();
        final MakeupState edit = new MakeupState();
        edit.setFaceReshaper(lookId);
        Stylist.StylistApply stylistApply = new Stylist.StylistApply.ApplyBuilder(edit, taskInfo)
                .withBusyIndicator(true)
                .withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build();
        // Single.fromFuture blocks until the Stylist future completes, so subscribeOn(io) keeps
        // that wait and the Venus task off the subscriber's thread.
        return Single.fromFuture(Stylist.getInstance().apply(stylistApply))
                .flatMap(taskF -> runVenusTask(feedback, taskF))
                .subscribeOn(Schedulers.io())
                .map(LookApplyHelper::toSuccess);
    }

    private static SingleSource<BeautifierTaskInfo> runVenusTask(boolean feedback, BeautifierTaskInfo taskF) throws Exception {
        return VenusHelper.getInstance().runTask(taskF, feedback);
    }

    private static Boolean toSuccess(BeautifierTaskInfo taskInfo) throws Exception {
        // Any completed task maps to true; failures reach subscribers as Single errors, not false.
        return true;
    }

    private static boolean isValidLook(MakeupState se) {
        // The threshold is exclusive: -1000 is rejected, -999 passes.
        return se != null && se.getFaceReshaper() > -1000;
    }

}
