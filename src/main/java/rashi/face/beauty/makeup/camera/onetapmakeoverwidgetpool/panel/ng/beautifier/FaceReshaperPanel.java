/*
 * Connects the offset slider panel to the face reshaper value, using stored values above -1000 as
 * they are and reading lower ones as 0. The work before each re-apply depends on hair dye. Without
 * an enabled hair dye it finishes at once. With one, it first runs the stylist in the background
 * on a fresh state that holds only the reshaper value, then passes the result to VenusHelper, all
 * subscribed on the io scheduler. The base class re-applies the full style once this chain ends.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

import ui.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SeekBarFeaturePanelBase
{
    @Override
    void reportSkuClose()
    {
        new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).send();
    }

    @Override
    protected void setIntensity(MakeupState state, int intensity)
    {
        state.setFaceReshaper(intensity);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_RESHAPER;
    }

    @Override
    protected float getIntensity(MakeupState state)
    {
        return state != null && state.getFaceReshaper() > -1000 ? state.getFaceReshaper() : 0.0F;
    }

    @Override
    Stylist.AccessoryStylistState getStylistTarget()
    {
        return Stylist.getInstance().faceReshaperState;
    }

    @Override
    protected Single<BeautifierTaskInfo> createApplyTask()
    {
        if (!hasHairDye())
        {
            // return a default BeautifierTaskInfo
            return Single.just(new BeautifierTaskInfo.Builder().build());
        }
        else
        {
            // A background task on a new MakeupState, so only the reshaper value from the session
            // is carried into this pass.
            BeautifierTaskInfo info = BeautifierTaskInfo.builder().background().build();
            MakeupState state = new MakeupState();

            state.setFaceReshaper(getEditSession().getFaceReshaper());

            Stylist.StylistApply stylistApply =
                    new Stylist.StylistApply.ApplyBuilder(state, info)
                            .setDismissSeekBar(true)
                            .withBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                            .build();

            // The task info the stylist produces feeds VenusHelper, which is also told whether
            // hair camera mode is on.
            return applyStylistAsync(stylistApply)
                    .flatMap(new Function<BeautifierTaskInfo, SingleSource<? extends BeautifierTaskInfo>>()
                    {
                        @Override
                        public SingleSource<? extends BeautifierTaskInfo> apply(BeautifierTaskInfo info)
                                throws Exception
                        {
                            return VenusHelper.getInstance().applyTask(info, isHairCamMode());
                        }
                    })
                    .subscribeOn(Schedulers.io());
        }
    }

    /**
     * True only when a hair dye entry exists and its enabled flag is set.
     */
    private boolean hasHairDye()
    {
        return getEditSession().getHairDye() != null && getEditSession().getHairDye().isEnabledFlag();
    }
}
