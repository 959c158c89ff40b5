/*
 * Variant of the slider panel for values that can go below zero. The seek bar spans 0 to 200 and
 * is drawn bidirectional, and PixelOffset converts between stored intensity and slider progress in
 * both directions. Each user move stores the un-offset value and runs the subclass's
 * createApplyTask. Only when that task ends, by success or error, is the style re-applied.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

import com.pf.common.rx.LogErrorConsumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PixelOffset;

import ui.dialogs.BusyIndicatorDialog;

/**
 * A <code>FeaturePanelBase</code> whose seek bar value is offset and which runs
 * <code>createApplyTask()</code> before applying the style
 */
public abstract class SeekBarFeaturePanelBase extends FeaturePanelBase
{
    @Override
    protected void setToolbarVisibility(final int intensity)
    {
        // Image state updates arrive as stored intensities, so the offset is added before moving
        // the slider.
        this.seekBarUnit.setProgress(PixelOffset.addOffset(intensity));
    }

    @Override
    protected void setupSeekBar()
    {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onChanged (final int progress, final boolean fromUser, final boolean fullInfo)
            {
                if (fromUser && isEditable())
                {
                    beginEditSession();

                    // Progress is converted back before storing, so the session holds the
                    // intensity and not the slider position.
                    setIntensity(getEditSession(), PixelOffset.subtractOffset(progress));

                    // doFinally sits before observeOn, so applyStyle runs on the thread where the
                    // apply task ends, and it still runs after an error, which is only logged. The
                    // subscription is passed to addDisposable.
                    addDisposable(
                            createApplyTask()
                                    .doFinally(new Action()
                                    {
                                        @Override
                                        public void run() throws Exception
                                        {
                                            applyStyle(false, !fullInfo);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Functions.emptyConsumer(), LogErrorConsumer.INSTANCE));
                }
            }

            @Override
            protected void updateProgressText(final int progress)
            {
                // The label shows the stored intensity rather than the raw progress.
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };

        seekBarUnit.setCallback(WorkUnitFactory.forEditView(this)
                .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        final float intensity = getIntensity(getEditSession());

        seekBarUnit.setBidirectional(ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        seekBarUnit.setMax(200);
        seekBarUnit.setProgress(PixelOffset.addOffset((int) intensity));

        // The stored value is written back as a truncated int so it matches the slider.
        setIntensity(getEditSession(), (int) intensity);
    }

    /**
     * Work to finish before each re-apply; a Single that emits at once makes the re-apply
     * immediate.
     */
    protected abstract Single<BeautifierTaskInfo> createApplyTask();
}
