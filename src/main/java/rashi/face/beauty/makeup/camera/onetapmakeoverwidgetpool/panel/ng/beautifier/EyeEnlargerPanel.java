/*
 * Connects the offset slider panel to the eye enlarger value in MakeupState, with its own stylist
 * state and page view event. Stored values above -1000 are used as they are, so negative enlarger
 * levels reach the slider; a value at or below -1000 reads as 0.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

public class EyeEnlargerPanel extends SeekBarFeaturePanelBase
{
    @Override
    void reportSkuClose()
    {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).send();
    }

    @Override
    protected void setIntensity(MakeupState state, int intensity)
    {
        state.setEyeEnlarger(intensity);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_ENLARGER;
    }

    @Override
    protected float getIntensity(MakeupState state)
    {
        return state != null && state.getEyeEnlarger() > -1000 ? state.getEyeEnlarger() : 0.0F;
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget()
    {
        return Stylist.getInstance().eyeEnlargerState;
    }

    @Override
    protected Single<BeautifierTaskInfo> createApplyTask()
    {
        // There is no extra work: the default task info is emitted at once, so the base class
        // re-applies the style straight after each user move.
        return Single.just(new BeautifierTaskInfo.Builder().build());
    }
}
