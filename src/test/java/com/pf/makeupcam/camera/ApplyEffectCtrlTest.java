/*
 * Tests ApplyEffectCtrl, which applies effect configurations to a CLMakeupLiveFilter in the
 * background and returns a Future for each. The tests check that an applied mode reaches both the
 * filter's feature switches and the shared BeautyRegistry, that payloads, palettes and patterns
 * are recorded, and that LiveMakeupCtrl reports itself busy only while an effect is applied. Two
 * tests hold the controller's worker with a latch to see the busy state and the cancelling of a
 * queued effect. BeautyRegistry.getCurrent() and LiveMakeupCtrl.isBusy() are read as static state
 * shared between tests.
 */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.clgpuimage.CLMakeupLiveFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplyEffectCtrlTest {
    @Test
    public void appliedIntensityReachesRegistryAndLiveFilter() throws Exception {
        // The same constructor arguments are used in every test here.
        CLMakeupLiveFilter filter = new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1);
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(filter);

        // Waiting on the Future, bounded at five seconds, makes the assertions below see the
        // applied state rather than race the worker.
        ctrl.apply(ctrl.newConfigurationBuilder().setBeautyMode(BeautyMode.FACE_RESHAPER).setIntensity(40).build())
                .get(5, TimeUnit.SECONDS);
        // The face reshaper mode turns on the filter's face distortion feature, and the registry
        // holds the mode with its intensity of 40.
        assertTrue(filter.isFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION));
        assertTrue(BeautyRegistry.getCurrent().isEnabled(BeautyMode.FACE_RESHAPER));
        assertEquals(40, BeautyRegistry.getCurrent().getIntensity(BeautyMode.FACE_RESHAPER));

        // Intensity 0 for the same mode switches the filter feature off again.
        ctrl.apply(ctrl.newConfigurationBuilder().setBeautyMode(BeautyMode.FACE_RESHAPER).setIntensity(0).build())
                .get(5, TimeUnit.SECONDS);
        assertFalse(filter.isFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION));
    }

    @Test
    public void aFeaturesPayloadIsRecordedAndAFeatureSetOffIsSwitchedOff() throws Exception {
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1));
        Object contour = new Object();

        // newModeBuilder puts the given mode in setting 0, which is checked before the
        // configuration is built.
        ApplyEffectCtrl.ConfigurationBuilder builder = ctrl.newModeBuilder(BeautyMode.FACE_CONTOUR).setAllPayloads(contour);
        assertEquals(BeautyMode.FACE_CONTOUR, builder.settingAt(0).beautyMode);
        ctrl.applyAsync(builder.build()).get(5, TimeUnit.SECONDS);
        assertTrue(BeautyRegistry.getCurrent().isEnabled(BeautyMode.FACE_CONTOUR));
        // The payload object is recorded as the mode's extra.
        assertEquals(contour, BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR));

        // The same payload with setEnabled(false) clears the mode from the registry.
        ctrl.applyAsync(ctrl.newModeBuilder(BeautyMode.FACE_CONTOUR).setAllPayloads(contour).setEnabled(false).build())
                .get(5, TimeUnit.SECONDS);
        assertFalse(BeautyRegistry.getCurrent().isEnabled(BeautyMode.FACE_CONTOUR));
    }

    @Test
    public void liveMakeupIsBusyUntilTheEffectIsApplied() throws Exception {
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1));
        CountDownLatch release = new CountDownLatch(1);
        // An empty group whose apply waits on the latch holds the controller's worker until the
        // test counts it down.
        ApplyEffectCtrl.EffectConfiguration blocking = new ApplyEffectCtrl.AnyActiveGroup(Collections.emptyList()) {
            @Override
            public void apply() {
                Uninterruptibles.awaitUninterruptibly(release);
            }
        };
        Future<?> applied = ctrl.apply(blocking);
        // Checked while apply is still blocked, so busy must be set before the effect finishes.
        assertTrue(LiveMakeupCtrl.isBusy());
        release.countDown();
        applied.get(5, TimeUnit.SECONDS);
        // After the Future completes, the busy flag has been cleared.
        assertFalse(LiveMakeupCtrl.isBusy());
    }

    @Test
    public void theChosenPaletteAndPatternAreRecorded() throws Exception {
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1));

        ctrl.apply(ctrl.newModeBuilder(BeautyMode.LIP_STICK).setPaletteGuid("palette-1").setPatternGuid("pattern-1")
                .setColors(Collections.singletonList(new YMKPrimitiveData.ColorData(0xFFAA0000))).build())
                .get(5, TimeUnit.SECONDS);
        // The registry keeps the palette GUID under getName and the pattern GUID under getPath for
        // the lipstick mode.
        assertEquals("palette-1", BeautyRegistry.getCurrent().getName(BeautyMode.LIP_STICK));
        assertEquals("pattern-1", BeautyRegistry.getCurrent().getPath(BeautyMode.LIP_STICK));
    }

    @Test
    public void anEffectCancelledBeforeItRunsLeavesLiveMakeupFree() throws Exception {
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1));
        CountDownLatch release = new CountDownLatch(1);
        ApplyEffectCtrl.EffectConfiguration blocking = new ApplyEffectCtrl.AnyActiveGroup(Collections.emptyList()) {
            @Override
            public void apply() {
                Uninterruptibles.awaitUninterruptibly(release);
            }
        };
        // The blocking effect occupies the worker, so the next apply is still queued when it is
        // cancelled.
        Future<?> applying = ctrl.apply(blocking);
        // cancel(false) does not interrupt; it only stops the queued effect from running.
        ctrl.apply(ctrl.newModeBuilder(BeautyMode.FACE_RESHAPER).setIntensity(40).build()).cancel(false);
        release.countDown();
        applying.get(5, TimeUnit.SECONDS);
        // A cancelled effect that never ran must not leave the busy flag set once the effect
        // before it has finished.
        assertFalse(LiveMakeupCtrl.isBusy());
    }
}
