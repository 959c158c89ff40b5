/*
 * Binds the single-slider panel to the nose enhance value in MakeupState under the nose contour
 * beauty mode. It reads values back with negatives treated as 0, applies them through the
 * stylist's nose enhance state, and sends the nose enhance page view when the panel closes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

/**
 * Panel for nose contour
 */
public class NoseContourPanel extends FeaturePanelBase
{
    @Override
    void reportSkuClose()
    {
         new FeatureRoomPageView(YMKFeatures.EventFeature.NoseEnhance).send();
    }

    @Override
    protected void setIntensity(MakeupState state, int intensity)
    {
        state.setNoseEnhance(intensity);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.CONTOUR_NOSE;
    }

    @Override
    protected float getIntensity(MakeupState state)
    {
        // A null state or a negative stored value gives 0, so the slider never starts below zero.
        return state != null && state.getNoseEnhance() >= 0.0F ? state.getNoseEnhance() : 0.0F;
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget()
    {
        return Stylist.getInstance().noseEnhanceState;
    }
}
