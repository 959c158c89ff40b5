/*
 * Eyebrow panel of the live makeup camera: the user picks a brow color and a pattern, and two
 * sliders set the color intensity and the shape. Slider values are kept per pattern mode in
 * patternValues, of which only THREE_D is used here. The remaining brow geometry in defaultValues
 * starts from the original eyebrow mode and is replaced by the first mask of a newly selected
 * pattern. refreshPanel turns the current color, pattern, slider values and geometry into one
 * effect configuration, saves its setting through PanelDataCenter and applies it asynchronously.
 * The sliders are read by refreshPanel and applyPattern, so initViews has to run first, as
 * onActivityCreated does.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.EyebrowEffectSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyebrowMakeupPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

public final class EyebrowPanel extends AbstractLiveMakeupPanel {
    /**
     * Maps each pattern mode to a slider pair; filled by initPatterns, and the THREE_D entry is
     * overwritten by applyPattern and by user slider moves.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Starts from the ORIGINAL eyebrow mode; setEyebrowValues replaces its fields when a pattern
     * with a mask is selected, and refreshPanel reads them into the effect payload.
     */
    private final EyebrowMakeupPanel.EyebrowValues defaultValues = new EyebrowMakeupPanel.EyebrowValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getLeft(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getRight(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getMiddle(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getHelp(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getXPos());
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;

    /**
     * Closing the product panel sends a page-view event for the eyebrows feature.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutSkuListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    public EyebrowPanel() {
    }

    @Override
    BeautyModePanelAdapter createPatternAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    void refreshPanel() {
        int index = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData effect = colorAdapter.getColorAt(index);
        // When the registry already holds an equal color, that object is used, so the intensity
        // below is set on the object the registry returned.
        YMKPrimitiveData.ColorData old = BeautyRegistry.getCurrent().getEffect(getBeautyMode());
        if (old != null && old.equals(effect))
            effect = old;
        // With no color at the selected position, the current effect is reapplied unchanged.
        if (effect == null)
            applyCurrentEffect();
        else {
            // The first slider sets the intensity here, and the second slider sets the shape in
            // the payload below.
            effect.setIntensity(colorSeekBar.getProgress());
            final int patternIndex = patternAdapter.getSelectedPosition();
            final PatternItemView.PatternData pattern = patternAdapter.getItemAt(patternIndex);
            // No pattern at the selected position gives a null pattern path.
            final String maskPath = pattern != null ? pattern.imagePath : null;

            // Fields are passed across by position: arch as width, thickness as left, leftRight as
            // right, topBottom as middle, pencil as help and extend as xPos, the same order in
            // which setEyebrowValues fills them from a mask.
            EyebrowEffectSetting extra = new EyebrowEffectSetting.Builder()
                    .setWidth(defaultValues.arch)
                    .setLeft(defaultValues.thickness)
                    .setRight(defaultValues.leftRight)
                    .setMiddle(defaultValues.topBottom)
                    .setShape(shapeSeekBar.getProgress())
                    .setHelp(defaultValues.pencil)
                    .setXPos(defaultValues.extend)
                    .build();

            String palette = colorAdapter.getItemName(index);
            ApplyEffectCtrl.ConfigurationBuilder builder = applyEffectCtrl.newModeBuilder(getBeautyMode())
                    .setPatternGuid(maskPath)
                    .setPaletteGuid(palette)
                    .setColors(Collections.singletonList(effect))
                    .setAllPayloads(extra);

            // The setting is saved from the builder before build() and apply, so it is stored
            // however the apply call turns out.
            PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.EffectConfiguration config = builder.build();
            // The callback may run on any thread.
            FutureUtils.attachOn(applyEffectCtrl.apply(config), applyFutureCallback, CallingThread.ANY);
        }
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildEyebrow();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates the two sliders from the fragment's view; refreshPanel and applyPattern read
        // them, so this has to come before either runs.
        initViews();
        EyebrowMakeupPanel.initPatterns(patternValues, defaultValues);
    }

    @Override
    void selectPattern(final int position, final PatternItemView pattern) {
        super.selectPattern(position, pattern);
        // A new pattern resets both sliders to the original values and loads that pattern's mask
        // geometry before the sliders are shown.
        applyPattern(true);
        setSeekBarsVisibility(View.VISIBLE);
    }

    /**
     * Empty, so setting a pattern index this way has no effect.
     */
    @Override
    void setPatternIndex(final int index) {
    }

    @Override
    void selectColor(final int position) {
        super.selectColor(position);
        // Position 0 hides both sliders; INVISIBLE keeps their space in the layout, so the panel
        // does not shift.
        setSeekBarsVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    private void initViews() {
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(final int value, final boolean fromUser, final boolean fromSystem) {
                // Only changes flagged fromUser store the new pair under THREE_D, keeping the
                // other slider's current value, and reapply the effect.
                if (fromUser) {
                    EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, value, shapeSeekBar.getProgress());
                    refreshPanel();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(final int value, final boolean fromUser, final boolean fromSystem) {
                if (fromUser) {
                    EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), value);
                    refreshPanel();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
    }

    @Override
    protected void onViewsReady() {
        // When the views are ready, the stored pair is shown without touching the mask geometry.
        applyPattern(false);
    }

    /**
     * With reset, or with no stored pair, the sliders go to the original intensity and color;
     * otherwise they take the stored pair. The result is stored back, so a THREE_D pair exists
     * afterwards, and only reset also reads the mask.
     */
    private void applyPattern(final boolean reset) {
        final EyebrowsPanel.ValuePair pair = EyebrowMakeupPanel.getPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D);
        final SkuUnit2.ColorIndexes colorIndexes = new SkuUnit2.ColorIndexes.Builder()
                .setFirst(reset || pair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : pair.first)
                .setSecond(reset || pair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : pair.second)
                .build();

        EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorIndexes.getFirst(), colorIndexes.getSecond());

        colorSeekBar.setProgress(colorIndexes.getFirst());
        shapeSeekBar.setProgress(colorIndexes.getSecond());

        if (reset) {
            final int patternIndex = patternAdapter.getSelectedPosition();
            final PatternItemView.PatternData pattern = patternAdapter.getItemAt(patternIndex);
            final String maskPath = pattern != null ? pattern.imagePath : null;
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(maskPath);
            // A missing or empty mask list leaves defaultValues as they were.
            YMKPrimitiveData.Mask mask = CollectionUtils.isEmpty(masks) ? null : masks.get(0);
            if (mask != null)
                setEyebrowValues(mask.getColor(),
                        mask.getWidth(),
                        mask.getLeft(),
                        mask.getRight(),
                        mask.getMiddle(),
                        mask.getHelp(),
                        mask.getXPos());
        }
    }

    private void setSeekBarsVisibility(final int visibility) {
        colorSeekBar.setVisibility(visibility);
        shapeSeekBar.setVisibility(visibility);
    }

    // An unset mask value (-1 for color, -1000 otherwise) falls back to the original eyebrow value
    private void setEyebrowValues(final int color, final int width, final int left, final int right, final int middle, final int help, final int xPos) {
        defaultValues.shape = color == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : color;
        // E.g. a mask width of -1000 becomes the original width, while a width of 0 is kept as 0.
        defaultValues.arch = width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : width;
        defaultValues.thickness = left == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getLeft() : left;
        defaultValues.leftRight = right == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getRight() : right;
        defaultValues.topBottom = middle == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getMiddle() : middle;
        defaultValues.pencil = help == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHelp() : help;
        defaultValues.extend = xPos == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getXPos() : xPos;
    }
}
