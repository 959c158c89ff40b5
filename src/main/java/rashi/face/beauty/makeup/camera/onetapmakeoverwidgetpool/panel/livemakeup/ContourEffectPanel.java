/*
 * Drives the live-camera face contour panel: a list of palettes, a list of patterns for the chosen
 * palette, and highlight and contour intensity bars. onActivityCreated builds one palette entry
 * per matching pattern guid. It then restores the palette and pattern selection and the bar values
 * from the MakeupConfig stored in BeautyRegistry, loading the pattern ids asynchronously. Choosing
 * a palette loads its patterns, selects the first and applies it. Choosing a pattern fetches color
 * intensities, then builds, saves and applies a new MakeupConfig. The NONE entry removes the
 * stored config and applies the mode's default. Moving a bar sends only that intensity straight to
 * the camera. getItemSubType decides whether single-type choices act on the highlight or on the
 * contour.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupConfig;
import com.pf.makeupcam.camera.MakeupConfig.ItemSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraFaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;

public class ContourEffectPanel extends LiveBaseFragment {
    private View rootView;
    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;

    private ContourPaletteAdapter paletteAdapter;
    private ContourPatternAdapter patternAdapter;

    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching. The root is kept because onActivityCreated looks up the
        // recyclers inside it.
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        paletteRecycler = rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        patternRecycler = rootView.findViewById(R.id.cameraContourPatternRecyclerView);

        paletteAdapter = new ContourPaletteAdapter(getActivity());
        patternAdapter = new ContourPatternAdapter(this, patternRecycler);

        // Palette click: selects the item, then fetches that palette's pattern ids asynchronously
        // and applies the first one on the main thread.
        paletteAdapter.setClickListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
                paletteAdapter.selectSingle(viewHolder.getAdapterPosition());
                PaletteAdapter.ActivatedItem selectedItem = (PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem();
                final SkuUnit2.Palette palette = selectedItem.getPalette();
                addDisposable(PanelDataCenter.getPatternIdsSingle(palette.getId(), (YMKPrimitiveData.SourceType) null)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<List<String>>) patterns -> setPatternsFor(palette, patterns),
                                    (Consumer<Throwable>) ContourEffectPanel::logPatternError)
                );
                return false;
            }

            // Rebuilds the pattern list for the chosen palette, selects its first entry and
            // applies the combined palette and pattern selection.
            private void setPatternsFor(SkuUnit2.Palette palette, List<String> patterns) throws Exception {
                Collection<SkuUnit2.Pattern2> patternCollection = new ArrayList<>();
                for (String patternId : patterns) {
                    patternCollection.add(new SkuUnit2.Pattern2(palette, SkuManager2.DEFAULT_SKU, patternId, getBeautyMode()));
                }
                patternAdapter.setPatterns(patternCollection);
                patternAdapter.selectSingle(0);
                applyCurrentSelection();
            }
        });

        // NONE click: empties the pattern list, removes the stored contour config from the
        // registry and applies the mode's default configuration.
        paletteAdapter.setClickListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
                paletteAdapter.selectSingle(viewHolder.getAdapterPosition());
                patternAdapter.setPatterns(Collections.emptyList());

                final BeautyRegistry registry = BeautyRegistry.getCurrent();
                registry.setExtra(getBeautyMode(), (Object) null);

                final ApplyEffectCtrl.EffectConfiguration config = applyEffectCtrl
                        .newModeBuilder(getBeautyMode())
                        .buildDefault();
                applyEffectCtrl.apply(config);

                return false;
            }
        });

        // Pattern click reapplies the effect with the currently selected palette.
        patternAdapter.setAllClickListeners(new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
                patternAdapter.selectSingle(viewHolder.getAdapterPosition());
                applyCurrentSelection();
                return false;
            }
        });

        paletteRecycler.setAdapter(paletteAdapter);
        patternRecycler.setAdapter(patternAdapter);

        // Ids from group 1 come before those from group 2, and this order fixes the palette
        // positions used by findPaletteIndex.
        List<String> paletteIds = PanelDataCenter.getPaletteIds(getBeautyMode(), 1);
        paletteIds.addAll(PanelDataCenter.getPaletteIds(getBeautyMode(), 2));

        Collection<SkuUnit2.Palette> palettes = new ArrayList<>();
        for (final String paletteId : paletteIds) {
            // Waits synchronously for each palette's pattern guids at the positions from
            // getPatternPositions. A palette with none is skipped, and one with n guids adds n
            // entries that share the same palette id.
            final List<String> patterns = PanelDataCenter.getPatternGuids(paletteId, null, getPatternPositions(), null).blockingGet();
            if (!CollectionUtils.isEmpty(patterns)) {
                for (String patternId : patterns) {
                    palettes.add(new SkuUnit2.Palette(SkuUnit2.Pattern2.NONE, SkuManager2.DEFAULT_SKU, paletteId, patternId));
                }
            }
        }

        paletteAdapter.setPalettes(palettes);
        initSeekBars();

        // restore the selection from the stored contour setting
        MakeupConfig savedMakeupConfig = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        updatePaletteSelection(palettes, savedMakeupConfig);

        // A position greater than 0 means a real palette was restored, rather than the initial
        // entry or no selection (-1). The setting matching getItemSubType supplies the bar values
        // and the category whose patterns are loaded.
        if (paletteAdapter.getFirstSelectedPosition() > 0 && savedMakeupConfig != null) {
            ItemSetting setting;
            if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                setting = savedMakeupConfig.getHighlight();
            } else {
                setting = savedMakeupConfig.getContour();
            }
            updateSeekBars(setting.getColors(), savedMakeupConfig);
            addDisposable(PanelDataCenter.getPatternIdsSingle(setting.getCategory(), (YMKPrimitiveData.SourceType) null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<List<String>>) patterns -> updatePatternSelection(setting, patterns),
                            (Consumer<Throwable>) ContourEffectPanel::logPatternError)
            );
        }
        updateCameraDeepLink(true);
    }

    /**
     * Builds pattern items for the selected palette and selects the one whose id equals the saved
     * setting's name. indexOf gives -1 when that name is absent.
     */
    private void updatePatternSelection(ItemSetting setting, List<String> patterns) throws Exception {
        Collection<SkuUnit2.Pattern2> songPatterns = new ArrayList<>();
        for (String patternId : patterns) {
            songPatterns.add(new SkuUnit2.Pattern2(((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette(), SkuManager2.DEFAULT_SKU, patternId, getBeautyMode()));
        }
        patternAdapter.setPatterns(songPatterns);
        int currentItemIndex = patterns.indexOf(setting.getName());

        patternAdapter.selectSingle(currentItemIndex);
    }

    private static void logPatternError(Throwable throwable) throws Exception {
        Log.e("ContourEffectPanel", "getPatternIdsSingle " + throwable);
    }

    /**
     * Picks the palette to restore. A highlight and a contour that share a category select that
     * category. Otherwise, a single-color highlight is used in HIGHLIGHT mode, or a single-color
     * contour in CONTOUR mode; if neither applies, the selection is -1. Without a saved config, or
     * with neither setting present, position 0 is selected.
     */
    private void updatePaletteSelection(Iterable<SkuUnit2.Palette> palettes, MakeupConfig savedMakeupConfig) {
        if (savedMakeupConfig != null && (savedMakeupConfig.getHighlight() != null || savedMakeupConfig.getContour() != null)) {
            ItemSetting highlight = savedMakeupConfig.getHighlight();
            ItemSetting contour = savedMakeupConfig.getContour();

            if (highlight != null && contour != null && highlight.getCategory().equals(contour.getCategory())) {
                paletteAdapter.selectSingle(findPaletteIndex(palettes, highlight.getCategory()));
            } else if (highlight != null && highlight.getColors().size() == 1 && getItemSubType() == ItemSubType.HIGHLIGHT) {
                paletteAdapter.selectSingle(findPaletteIndex(palettes, highlight.getCategory()));
            } else if (contour != null && contour.getColors().size() == 1 && getItemSubType() == ItemSubType.CONTOUR) {
                paletteAdapter.selectSingle(findPaletteIndex(palettes, contour.getCategory()));
            } else {
                paletteAdapter.selectSingle(-1);
            }

        } else {
            paletteAdapter.selectSingle(0);
        }
    }

    /**
     * Positions start at 1, so for palettes [A, B, C] category B gives 2. Among entries sharing an
     * id, the first wins, and a missing category gives -1.
     */
    private static int findPaletteIndex(Iterable<SkuUnit2.Palette> palettes, String categoryName) {
        int paletteIndex = 1;
        for (SkuUnit2.Palette palette : palettes) {
            if (palette.getId().equals(categoryName)) {
                return paletteIndex;
            }
            ++paletteIndex;
        }
        return -1;
    }

    private void applyCurrentSelection() {

        // Returns early only when neither list has a selection.
        if (patternAdapter.getFirstSelectedPosition() == -1 && paletteAdapter.getFirstSelectedPosition() == -1) {
            return;
        }

        String category = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getId();
        String patternId = ((BasePatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern().getId();
        List<YMKPrimitiveData.ColorData> paletteColors = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getColors();

        // Fetches the intensities for the selected pattern and category, then applies the effect
        // on the main thread.
        addDisposable(PanelDataCenter.getColorIntensities(patternId, category)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(colorIndexes -> applyContourEffect(paletteColors, category, patternId, colorIndexes),
                        (Consumer<Throwable>) throwable -> Log.e("ContourEffectPanel", "getColorIntensities " + throwable))
        );
    }

    /**
     * Passes the palette colors and intensity indexes to FaceContourPanel.splitColors and builds
     * the config from those colors. It then syncs the bars, saves the config for FACE_CONTOUR and
     * finally applies it through the camera's effect control.
     */
    private void applyContourEffect(List<YMKPrimitiveData.ColorData> paletteColors, String category, String patternId, List<Integer> colorIndexes) throws Exception {
        FaceContourPanel.splitColors(paletteColors, colorIndexes);

        MakeupConfig config = buildEffectConfig(category, patternId, paletteColors);

        updateSeekBars(paletteColors, config);

        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(BeautyMode.FACE_CONTOUR)
                .setAllPayloads(config);

        PanelDataCenter.saveSetting(BeautyMode.FACE_CONTOUR, config);

        applyEffectCtrl.apply(builder.build());
    }

    /**
     * Exactly two colors always produce both a highlight and a contour setting, whatever the
     * subtype. Otherwise only the setting for getItemSubType is rebuilt, and the other keeps its
     * saved value. An empty category yields null for each rebuilt setting. Strength is carried
     * over from the saved config, or set to 50 when there is none.
     */
    public MakeupConfig buildEffectConfig(String category, String pattern, List<YMKPrimitiveData.ColorData> paletteColors) {
        MakeupConfig savedMakeupConfig = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        ItemSetting highlight = savedMakeupConfig == null ? null : savedMakeupConfig.getHighlight();
        ItemSetting contour = savedMakeupConfig == null ? null : savedMakeupConfig.getContour();

        ItemSubType subType;
        if (paletteColors.size() == 2) {
            subType = ItemSubType.HIGHLIGHT_CONTOUR;
        } else {
            subType = getItemSubType();
        }

        switch (subType) {
            case HIGHLIGHT_CONTOUR:
                highlight = TextUtils.isEmpty(category) ? null : new ItemSetting(pattern, category, paletteColors, ItemSubType.HIGHLIGHT, 0, 0, true);
                contour = TextUtils.isEmpty(category) ? null : new ItemSetting(pattern, category, paletteColors, ItemSubType.CONTOUR, 1, 1, true);
                break;
            case HIGHLIGHT:
                highlight = TextUtils.isEmpty(category) ? null : new ItemSetting(pattern, category, paletteColors, ItemSubType.HIGHLIGHT, 0, 0, true);
                break;
            case CONTOUR:
                contour = TextUtils.isEmpty(category) ? null : new ItemSetting(pattern, category, paletteColors, ItemSubType.CONTOUR, 0, 0, true);
                break;
        }

        return new MakeupConfig.Builder()
                .setHighlight(highlight)
                .setContour(contour)
                .setStrength(savedMakeupConfig != null ? savedMakeupConfig.getStrength() : 50)
                .build();
    }


    private void initSeekBars() {
        // Only user-triggered changes reach the camera, with -1 in the contour slot, so
        // setProgress calls from updateSeekBars never reapply the effect.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean userTriggered, boolean fromTouch) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + userTriggered + " isTracking:" + fromTouch);
                if (userTriggered) {
                    CameraFaceContourPanel.applyProgressToCamera(progress, -1, camera);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        // Mirrors the highlight bar with -1 in the highlight slot.
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean userTriggered, boolean fromTouch) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + userTriggered + " isTracking:" + fromTouch);
                if (userTriggered) {
                    CameraFaceContourPanel.applyProgressToCamera(-1, progress, camera);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        // Restores each bar from the intensity of the color at its setting's color index, and only
        // when that index lies inside the color list.
        MakeupConfig storedSetting = (MakeupConfig) BeautyRegistry.getCurrent().getExtra(BeautyMode.FACE_CONTOUR);
        if (storedSetting != null) {
            ItemSetting highlight = storedSetting.getHighlight();
            ItemSetting contour = storedSetting.getContour();

            if (highlight != null && isColorIndexValid(highlight)) {
                int progress = ((YMKPrimitiveData.ColorData) highlight.getColors().get(highlight.getColorIndex())).getIntensity();
                highlightSeekBar.setProgress(progress);
            }

            if (contour != null && isColorIndexValid(contour)) {
                int progress = ((YMKPrimitiveData.ColorData) contour.getColors().get(contour.getColorIndex())).getIntensity();
                contourSeekBar.setProgress(progress);
            }
        }
    }

    /**
     * For example, index 1 with a single color returns false.
     */
    private static boolean isColorIndexValid(ItemSetting highlight) {
        return highlight.getColorIndex() >= 0 && highlight.getColorIndex() < highlight.getColors().size();
    }

    /**
     * With two colors, both bars are shown, with intensities from colors 0 and 1. Otherwise only
     * the bar for getItemSubType is shown, read at its setting's color index. With an empty list
     * and not exactly two colors, the bars are left unchanged.
     */
    private void updateSeekBars(List<YMKPrimitiveData.ColorData> alphaValues, MakeupConfig setting) {
        if (alphaValues.size() == 2) {
            highlightSeekBar.setProgress(alphaValues.get(0).getIntensity());
            contourSeekBar.setProgress(alphaValues.get(1).getIntensity());

            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.VISIBLE);
        } else if (getItemSubType() == ItemSubType.HIGHLIGHT && !CollectionUtils.isEmpty(alphaValues)) {
            ItemSetting highlight = setting.getHighlight();
            highlightSeekBar.setProgress(alphaValues.get(highlight.getColorIndex()).getIntensity());

            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.GONE);
        } else if (getItemSubType() == ItemSubType.CONTOUR && !CollectionUtils.isEmpty(alphaValues)) {
            ItemSetting contour = setting.getContour();
            contourSeekBar.setProgress(alphaValues.get(contour.getColorIndex()).getIntensity());

            highlightSeekBar.setVisibility(View.GONE);
            contourSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a page-view event for the contour pattern feature on every resume.
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
    }

    @Override
    public View getRootView() {
        return null;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    /**
     * Returns this subtype's own pattern position plus the combined contour and highlight
     * position, so both single and combined patterns are listed.
     */
    private List<Integer> getPatternPositions() {
        TemplateConsts.PatternPosition pos;
        if (getItemSubType() == ItemSubType.HIGHLIGHT) {
            pos = TemplateConsts.PatternPosition.HIGHLIGHT;
        } else {
            pos = TemplateConsts.PatternPosition.CONTOUR;
        }

        final int position1 = pos.getPosition();
        final int contourAndHighlight = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        return Arrays.asList(position1, contourAndHighlight);
    }

    public ItemSubType getItemSubType() {
        // Fixed to CONTOUR here, and every subtype branch in this panel follows it.
        return ItemSubType.CONTOUR;
    }

    @Override
    public void onFlingStart() {

    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public String getLiveTag() {
        return null;
    }
}
