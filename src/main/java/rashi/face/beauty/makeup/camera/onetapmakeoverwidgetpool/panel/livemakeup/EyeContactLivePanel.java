/*
 * Drives the eye-contact panel of the live camera, which has a color grid and a pattern grid.
 * Picking a pattern clears the color stored in BeautyRegistry, then finds a color index from that
 * pattern's palette. Picking a color can move the pattern selection to a saved position.
 * refreshPanel reads both selections, resets the color to the default eye-contact strength, saves
 * the panel setting and hands a one-color configuration to applyEffectCtrl, whose result goes to
 * applyFutureCallback. Closing the SKU panel sends a page-view event tagged with the EyeColor
 * feature.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;

public final class EyeContactLivePanel extends AbstractLiveMakeupPanel {

    /**
     * Only onClose is overridden. It sends the feature-room page view for EyeColor, the event
     * feature this panel reports under.
     */
    SkuPanel.SkuEventListener skuListener = new TryoutSkuListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    MakeupState.MakeupItem getDataEditor() {
        return LiveMakeupDataBuilder.buildEyeContact();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_contact;
    }

    @Override
    protected boolean isPatternFirst() {
        return false;
    }

    @Override
    protected int getNoneIndex() {
        return 0;
    }

    @Override
    ColorPanelAdapter createColorAdapter() {
        return new ColorPanelAdapter(getActivity(), getBeautyMode());
    }

    @Override
    BeautyModePanelAdapter createPatternAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    @Override
    void setPatternIndex(int pos) {

    }

    @Override
    void refreshPanel() {
        int colorPos = colorAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorData cd = colorAdapter.getColorAt(colorPos);
        YMKPrimitiveData.ColorData same = BeautyRegistry.getInstance().getEffect(getBeautyMode());
        // When the registry already holds a color equal to the selected one, the registry's own
        // object is used, so the intensity set below lands on the stored instance.
        if(same != null && same.equals(cd)) {
            cd = same;
        }
        // When there is no color at the selected position, the current effect is reapplied as it
        // is and no new configuration is built.
        if (cd == null) {
            applyCurrentEffect();
            return;
        }
        // The intensity is overwritten with the mode's default strength, cast to int, on every
        // refresh, so any earlier intensity on this object is replaced.
        cd.setIntensity((int)BeautyRegistry.defaultStrength(BeautyMode.EYE_CONTACT));
        int patternPos = patternAdapter.getSelectedPosition();
        PatternItemView.PatternData pd = patternAdapter.getItemAt(patternPos);
        String colorFilePath = colorAdapter.getItemName(colorPos);
        // The pattern id is null when the adapter has no item at the selected pattern position.
        // The size intensity is always set to 0 for this mode.
        ApplyEffectCtrl.ConfigurationBuilder builder = applyEffectCtrl.newModeBuilder(getBeautyMode())
                .setAllPatternIds(pd != null ? pd.imagePath : null)
                .setAllPaletteIds(colorFilePath)
                .setAllColors(Collections.singletonList(cd))
                .setAllSizeIntensities(0);
        // The panel setting is stored from the builder before build(), so the saved setting
        // matches what is applied.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration config = builder.build();
        // The apply runs asynchronously, and its outcome is delivered to applyFutureCallback on
        // whatever thread completes it.
        FutureUtils.attachOn(applyEffectCtrl.apply(config), applyFutureCallback, CallingThread.ANY);

    }

    @Override
    int getSavedPatternPosition() {
        // With no stored effect and no color selected (the default index is -1), pattern 0 is
        // returned. Otherwise the registry path is matched against each pattern's image path. If
        // the path is missing or matches nothing, the result is 1. Example: a stored path equal to
        // item 3's imagePath gives 3.
        if (BeautyRegistry.getInstance().getEffect(getBeautyMode()) == null && colorAdapter.getSelectedPosition() == getDefaultIndex()) {
            return 0;
        }

        String filePath = BeautyRegistry.getInstance().getPath(getBeautyMode());
        if (filePath == null) {
            return 1;
        }

        for (int i = 0; i < patternAdapter.getCount(); i++) {
            if (patternAdapter.getItemAt(i) != null && patternAdapter.getItemAt(i).imagePath.equals(filePath)) {
                return i;
            }
        }
        return 1;
    }

    @Override
    int findSavedColorIndex() {
        // A panel with a title never derives a color index here.
        if (hasPanelTitle()) {
            return -1;
        }

        String path = "";
        // This uses the image path of the selected pattern. It assumes the adapter has an item at
        // that position; an empty path gives -1.
        if(patternAdapter.getSelectedPosition()>-1) {
            path = patternAdapter.getItemAt(patternAdapter.getSelectedPosition()).imagePath;
        }
        if(TextUtils.isEmpty(path)) {
            return -1;
        }

        int rgb = -1;
        YMKPrimitiveData.ColorData cd = BeautyRegistry.getInstance().getEffect(getBeautyMode());
        // With no color stored in the registry, the first color of the palette linked to the
        // pattern is used as the target. A palette lookup that throws NoSuchElementException ends
        // with -1.
        if (cd == null) {
            try {
                String colorSetId = PanelDataCenter.getPaletteGuidOfPattern(path);
                if (TextUtils.isEmpty(colorSetId)) {
                    return -1;
                }
                List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(colorSetId));
                rgb = colors.get(0).getColor();
            } catch (NoSuchElementException e) {
                Log.e("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
                return -1;
            }
        } else {
            rgb = cd.getColor();
        }

        // Colors are compared with EyeColorPanel.isSameColor rather than plain equality, the first
        // match wins, and -1 means no match.
        for (int i = 0; i < colorAdapter.getCount(); i++) {
            if (colorAdapter.getColorAt(i) != null && EyeColorPanel.isSameColor(colorAdapter.getColorAt(i).getColor(),rgb)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void selectPattern(final int position, final PatternItemView view) {
        patternAdapter.setSelectedPosition(position);
        if(patternAdapter.getItemViewType(position) == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
            clearSavedMakeup();
        }
        // The stored color is cleared before findSavedColorIndex runs, so that method takes the
        // new pattern's palette color instead of the previous one.
        BeautyRegistry.getInstance().setEffect(BeautyMode.EYE_CONTACT, (YMKPrimitiveData.ColorData) null);
        int pos = findSavedColorIndex();
        colorAdapter.setSelectedPosition(pos);
        colorGrid.setItemChecked(pos, true);
        colorGrid.scrollToItem(pos);

        // Posted so it runs after the current click has been handled. It hides the new badge and
        // clears the item's selected flag.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNewIconVisible(false);
                patternAdapter.setItemSelected(position, false);
            }
        });
    }

    @Override
    void selectColor(int pos) {
        colorAdapter.setSelectedPosition(pos);
        // Because getDefaultIndex is -1, any real color (pos ≥ 0) qualifies. The pattern is moved
        // only while the pattern selection is 0 or none. Example: color 2 with pattern 0 and no
        // stored path selects pattern 1.
        if (pos > getDefaultIndex() && patternAdapter.getSelectedPosition() <= 0) {
            int patternPos = getSavedPatternPosition();
            patternAdapter.setSelectedPosition(patternPos);
            patternGrid.setItemChecked(patternPos, true);
        }
    }

    /**
     * -1 means no color is selected by default. getSavedPatternPosition and selectColor compare
     * against it.
     */
    @Override
    protected int getDefaultIndex() {
        return -1;
    }
}
