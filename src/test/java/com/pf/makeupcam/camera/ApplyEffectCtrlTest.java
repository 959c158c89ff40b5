package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.torletro.clgpuimage.CLMakeupLiveFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplyEffectCtrlTest {
    @Test
    public void appliedIntensityReachesRegistryAndLiveFilter() throws Exception {
        CLMakeupLiveFilter filter = new CLMakeupLiveFilter(true, 1, 0, 0, 0, null, 0, 0, 0, 0,
                CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, 1);
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl(filter);

        ctrl.apply(ctrl.newConfigurationBuilder().setBeautyMode(BeautyMode.FACE_RESHAPER).setIntensity(40).build())
                .get(5, TimeUnit.SECONDS);
        assertTrue(filter.isFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION));
        assertTrue(BeautyRegistry.getCurrent().isEnabled(BeautyMode.FACE_RESHAPER));
        assertEquals(40, BeautyRegistry.getCurrent().getIntensity(BeautyMode.FACE_RESHAPER));

        ctrl.apply(ctrl.newConfigurationBuilder().setBeautyMode(BeautyMode.FACE_RESHAPER).setIntensity(0).build())
                .get(5, TimeUnit.SECONDS);
        assertFalse(filter.isFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION));
    }
}
