/*
 * Runs the eyebrow panel of the consultation live camera: a pattern list, a palette list, color
 * and shape intensity sliders, and arch, thickness and position sliders grouped under four tabs.
 * Picks and slider moves update two shared holders: patternValues keeps the color/shape intensity
 * pair for the THREE_D mode, and eyebrowValues keeps the brow geometry. Each change then calls
 * createLiveFilter, which builds an EyebrowPayload and an effect configuration and waits until the
 * camera has applied it. When a pattern or palette is picked, createLoadCompletable may first load
 * stored mask and makeup values for the current SKU, moving between the main thread and the
 * database scheduler. After that, applyEyebrowValues pushes the values onto the sliders, so
 * setupSeekBars has to run first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.PfCommon;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PixelOffset;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyebrowMakeupPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;

public final class ConsultationEyebrowPanel extends LiveMakeupPanel {

    private View thicknessSliderView;
    private View placementView;
    private View advanceView;
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;

    /**
     * Read once in onCreateView; setTabsVisibility only shows the tab bar when this is true.
     */
    private boolean tabsEnabled;
    private View tabsContainer;
    private View mainMenuView;
    private View archSliderView;
    private FeatureTabUnit.Tab colorTab, archTab, thickTab, placementTab;
    private SeekBarUnit archSeekBar, thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    /**
     * Holds a color/shape intensity pair per pattern mode; this panel only reads and writes the
     * THREE_D entry.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Brow geometry that starts from the ORIGINAL mode defaults. The geometry sliders and the
     * stored-value load write it, and createLiveFilter reads it for the payload.
     */
    private final EyebrowMakeupPanel.EyebrowValues eyebrowValues = new EyebrowMakeupPanel.EyebrowValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getLeftRight(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getTopBottom(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPencil(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getExtend());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be read before bindViews, because bindViews calls setTabsVisibility, which checks
        // this flag.
        tabsEnabled = ConsultationModeUnit.isFeatureTabsEnabled();
        tabsContainer = findChildView(R.id.liveMakeupTab);
        mainMenuView = findChildView(R.id.live_makeup_main_menu);
        archSliderView = findChildView(R.id.archSliderView);
        thicknessSliderView = findChildView(R.id.thicknessSliderView);
        placementView = findChildView(R.id.placementView);
        advanceView = findChildView(R.id.advanceView);
        bindViews();
        return view;
    }

    @Override
    protected void findRecyclerView() {
        // ORIGINAL and PATTERN items share the same handling: log the try-out and select that
        // position through setPatternIndex.
        patternAdapter.setClickListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder v) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(v.getAdapterPosition());
                return true;
            }
        });
        patternAdapter.setClickListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder v) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(v.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    void initFromIntent() {
        // A COLOR item goes through setSelectedIndex, so the SKU controller and the stored values
        // follow the new palette, and the tabs are shown again.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder v) {
                LiveBaseFragment.logTryoutShown();
                setSelectedIndex(v.getAdapterPosition());
                setTabsVisibility(View.VISIBLE);
                return true;
            }
        });
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder v) {
                LiveBaseFragment.logTryoutShown();
                paletteAdapter.selectSingle(v.getAdapterPosition());
                resetPanel();
                // NONE selects its item directly instead of going through setSelectedIndex, so
                // skuController's palette is not updated here. The tabs are hidden until a color is
                // picked again.
                setTabsVisibility(View.GONE);
                return true;
            }
        });
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // With no live filter from the makeup controller there is nothing to apply, so null is
        // returned before any selection is read.
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }
        int selectedIndex = patternAdapter.getFirstSelectedPosition();
        // With no pattern selected, the plain effect for the beauty mode is applied instead and no
        // filter is returned.
        if (selectedIndex == RecyclerView.NO_POSITION) {
            Log.e("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }
        final String paletteId = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteGuid();
        final String patternId = patternAdapter.getFirstSelectedItem().getPattern().getPatternGuid();
        // If no default color can be resolved for the current SKU and palette, the code falls back
        // to the plain effect, as it does when no pattern is selected.
        YMKPrimitiveData.ColorData selectedColor = resolveDefaultProduct(skuController, getBeautyMode(), paletteAdapter);
        if (selectedColor == null) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }
        // Color intensity comes from the color slider even on the luxury page, where that slider
        // is hidden but still laid out.
        selectedColor.setIntensity(colorSeekBar.getProgress());
        // Geometry comes from eyebrowValues, but shape intensity comes from the shape slider's
        // current progress.
        EyebrowPayload payload = new EyebrowPayload.Builder().setArch(eyebrowValues.arch).setThickness(eyebrowValues.thickness).setLeftRight(eyebrowValues.leftRight).setTopBottom(eyebrowValues.topBottom).setShapeIntensity(shapeSeekBar.getProgress()).setPencil(eyebrowValues.pencil).setExtend(eyebrowValues.extend).build();
        // A single pattern, palette, color and payload are set for all positions of this beauty
        // mode.
        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getMakeupCtrl().getApplyEffectCtrl().newModeBuilder(getBeautyMode()).setAllPatternIds(patternId).setAllPaletteIds(paletteId).setAllColors(Collections.singletonList(selectedColor)).setAllPayloads(payload);
        // Settings are stored from the builder before build runs.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration config = builder.build();
        try {
            // get() blocks the caller until the async apply finishes. On interruption or failure
            // the error is logged and null is returned.
            camera.getCameraConfig().getMakeupCtrl().applyEffectAsync(config).get();
            return filter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyebrowPanel", "", e);
            return null;
        }
    }

    @Override
    protected boolean isPaletteSelectionMissing() {
        // True only when a palette adapter exists and its first selected position is not a color
        // item, for example when NONE is selected.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isColorPosition(this.paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        // Pattern items get their clicks from findRecyclerView, which wires both ORIGINAL and
        // PATTERN view types.
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected MakeupState.MakeupItem getEditCenter() {
        return LiveMakeupDataBuilder.buildEyebrow();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    /**
     * When the try-out panel closes, a feature page-view event is sent for Eyebrows.
     */
    SkuPanel.SkuEventListener skuEventListener = new OneBrandBasePanel.TryoutListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    protected void setFilterApplied(final boolean animation) {
        // Sliders are created first, because finishPrepareData writes their progress. initPatterns
        // then fills both value holders before anything reads them.
        setupSeekBars();
        EyebrowMakeupPanel.initPatterns(patternValues, eyebrowValues);
        // createLoadCompletable(false) is already complete, so finishPrepareData runs during
        // subscribe, on the calling thread.
        createLoadCompletable(false).doOnComplete(() -> finishPrepareData(animation)).subscribe(RxSchedulers.subscriber());
    }

    private void finishPrepareData(boolean animation) throws Exception {
        // false keeps the intensities saved in patternValues instead of resetting them to the
        // defaults.
        applyEyebrowValues(false);
        super.setFilterApplied(animation);
    }

    @Override
    protected void setPatternIndex(int index) {
        patternAdapter.selectSingle(index);
        // createLiveFilter reads the first selected palette item, so the first palette entry is
        // selected when none is.
        if (paletteAdapter.getFirstSelectedPosition() == RecyclerView.NO_POSITION) {
            paletteAdapter.selectSingle(0);
        }
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(subMenuRecyclerView, index);
        SkuUnit2.Pattern2 pattern = patternAdapter.getFirstSelectedItem().getPattern();
        skuController.setPattern(pattern);
        // true makes the load read stored mask values. applyEyebrowValues(true) then resets the
        // intensities to the ORIGINAL defaults.
        createLoadCompletable(true).doOnComplete(this::applyPatternState).subscribe(RxSchedulers.subscriber());
    }

    private void applyPatternState() throws Exception {
        applyEyebrowValues(true);
        initExclusiveActionButtons();
    }

    @Override
    protected void setSelectedIndex(int index) {
        paletteAdapter.selectSingle(index);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(paletteRecyclerView, index);
        SkuUnit2.Palette palette = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette();
        skuController.setPalette(palette);
        // The guid is read before and after applySelection so the two can be compared. If the SKU is
        // unchanged, stored mask values are loaded and the intensities reset to the defaults. If
        // it changed, the load completes at once and saved intensities are restored.
        String oldUuid = skuController.getCurrentSku().getSkuGuid();
        skuController.applySelection(palette);
        boolean isSameSkuSession = Objects.equals(skuController.getCurrentSku().getSkuGuid(), oldUuid);
        onSeriesSelected(palette);
        applyPaletteColors(palette.getColors());
        // The load starts only after the inherited observable completes. applyPaletteState is
        // passed as the completion action of the subscriber.
        observable.andThen(createLoadCompletable(isSameSkuSession)).subscribe(RxSchedulers.subscriber(() -> applyPaletteState(isSameSkuSession)));
    }

    private void applyPaletteState(boolean isSameSkuSession) throws Exception {
        applyEyebrowValues(isSameSkuSession);
        initExclusiveActionButtons();
    }

    @Override
    protected float getPanelAlpha() {
        return advanceView.getY();
    }

    /**
     * true, or no saved THREE_D pair, gives the ORIGINAL color and shape intensities; otherwise
     * the saved pair is used. For example, with false and a saved pair of 40 and 60, the color
     * slider gets 40 and the shape slider 60.
     */
    private void applyEyebrowValues(boolean isSaSession) {
        EyebrowsPanel.ValuePair savedValues = EyebrowMakeupPanel.getPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D);
        SkuUnit2.ColorIndexes colors = new SkuUnit2.ColorIndexes.Builder()
                .colorIntensity(isSaSession || savedValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : savedValues.first)
                .shapeIntensity(isSaSession || savedValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : savedValues.second)
                .build();
        // Writes the chosen intensities back, so patternValues matches the sliders even when
        // defaults were used.
        EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, colors.getColorIntensity(), colors.getShapeIntensity());
        colorSeekBar.setProgress(colors.getColorIntensity());
        shapeSeekBar.setProgress(colors.getShapeIntensity());
        // Geometry sliders take the stored values converted with addOffset; the slider listeners
        // convert back with subtractOffset.
        archSeekBar.setProgress(PixelOffset.addOffset(eyebrowValues.arch));
        thicknessSeekBar.setProgress(PixelOffset.addOffset(eyebrowValues.thickness));
        leftRightSeekBar.setProgress(PixelOffset.addOffset(eyebrowValues.leftRight));
        topBottomSeekBar.setProgress(PixelOffset.addOffset(eyebrowValues.topBottom));
    }

    /**
     * Returns a Completable that is already complete when false is passed, when the SKU has no
     * stored masks, or when the SKU controller reports isPerfect. Otherwise it returns a chain
     * that finishes the load later.
     */
    private Completable createLoadCompletable(boolean isSaSession) {
        if (isSaSession) {
            final String uuid = skuController.getCurrentSku().getSkuGuid();
            final String patternId = skuController.getSkuItem().getItemGuid();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(uuid);
            if (CollectionUtils.isEmpty(masks)) {
                return Completable.complete();
            }
            // Only the first stored mask is used.
            final YMKPrimitiveData.Mask mask = masks.get(0);
            if (skuController.isPerfect()) {
                // On this path the mask's own values go straight into eyebrowValues, with no
                // database read.
                setEyebrowValues(mask.getShapeIntensity(), mask.getArch(), mask.getThickness(), mask.getLeftRight(), mask.getTopBottom(), mask.getPencil(), mask.getExtend());
                return Completable.complete();
            }
            // Each step runs on a set thread. patternValues is written on the main thread, makeup
            // params are read on YmkDatabase.scheduler, and eyebrowValues is written back on the
            // main thread.
            return PanelDataCenter.getColorIntensities(uuid, patternId)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(this::applyPaletteResult)
                .observeOn(YmkDatabase.scheduler)
                .flatMap(isSameData -> fetchPaletteData(uuid, patternId, isSameData))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(params -> applyMaskSettings(mask, params));
        }
        return Completable.complete();
    }

    /**
     * Takes the first list element as the color intensity, and keeps the current shape from
     * eyebrowValues for the THREE_D pair. Always emits true to continue the chain.
     */
    private SingleSource<Boolean> applyPaletteResult(List pair) throws Exception {
        EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, ((Integer) pair.get(0)).intValue(), eyebrowValues.shape);
        return Single.just(true);
    }

    /**
     * Wraps a synchronous read. Because the flatMap runs after observeOn(YmkDatabase.scheduler),
     * the read happens on that scheduler; isSameData is not read.
     */
    private static SingleSource<PatternRecord.MakeupParams> fetchPaletteData(
            String uuid,
            String patternId ,
            Boolean isSameData
    ) throws Exception {
        return Single.just(PanelDataCenter.getMakeupParams(uuid, patternId));
    }

    private CompletableSource applyMaskSettings(
            YMKPrimitiveData.Mask mask,
            PatternRecord.MakeupParams b
    ) throws Exception {
        // -1 / -1000 mark values that are not stored, so the mask's own values are used
        setEyebrowValues(
                b.getEyebrowDefinition() != -1 ? b.getEyebrowDefinition() : mask.getShapeIntensity(),
                b.getEyebrowCurvature() != -1000 ? b.getEyebrowCurvature() : mask.getArch(),
                b.getEyebrowThickness() != -1000 ? b.getEyebrowThickness() : mask.getThickness(),
                b.getEyebrowPositionX() != -1000 ? b.getEyebrowPositionX() : mask.getLeftRight(),
                b.getEyebrowPositionY() != -1000 ? b.getEyebrowPositionY() : mask.getTopBottom(),
                b.getEyebrowHeadPosition() != -1000 ? b.getEyebrowHeadPosition() : mask.getPencil(),
                b.getEyebrowTailPosition() != -1000 ? b.getEyebrowTailPosition() : mask.getExtend());
        return Completable.complete();
    }


    /**
     * Copies the seven values into eyebrowValues, replacing sentinels with ORIGINAL defaults: -1
     * for shape, -1000 for the rest. For example, an arch of -1000 from both params and mask ends
     * up as the ORIGINAL arch.
     */
    private void setEyebrowValues(
            int shapeIntensity,
            int arch,
            int thickness,
            int leftRight,
            int topDown,
            int pencil,
            int extend
    ) {
        eyebrowValues.shape = shapeIntensity == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : shapeIntensity;
        eyebrowValues.arch = arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : arch;
        eyebrowValues.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
        eyebrowValues.leftRight = leftRight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getLeftRight() : leftRight;
        eyebrowValues.topBottom = topDown == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTopBottom() : topDown;
        eyebrowValues.pencil = pencil == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPencil() : pencil;
        eyebrowValues.extend = extend == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getExtend() : extend;
    }

    /**
     * Refreshes the series from the given SKU's palette; the position argument is not read.
     */
    public void onSkuSelected(SkuUnit2 preSku, int position) {
        onSeriesSelected(preSku.getPalette());
        // skuController is notified after the base class has handled the new SKU.
        skuController.notifyPanelChanged();
    }

    /**
     * A VISIBLE request shows the tabs only if tabsEnabled is true. Any other request, INVISIBLE
     * included, results in GONE.
     */
    private void setTabsVisibility(int visibility) {
        tabsContainer.setVisibility(visibility == View.VISIBLE && tabsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds four tabs (color, arch, thickness, placement). Each one shows its own section and
     * bolds its label, and the panel starts on the color tab. The cleanup overrides return null.
     */
    private void bindViews() {
        setTabsVisibility(View.VISIBLE);
        colorTabText = (TextView) findChildView(R.id.room_tab_color_text);
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View view, int id, boolean longClick) {
                showSectionView(mainMenuView);
                updateTabTypeface(colorTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        archTabText = (TextView) findChildView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View view, int id, boolean longClick) {
                showSectionView(archSliderView);
                updateTabTypeface(archTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        thickTabText = (TextView) findChildView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View view, int id, boolean longClick) {
                showSectionView(thicknessSliderView);
                updateTabTypeface(thickTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        placementTabText = (TextView) findChildView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View view, int id, boolean longClick) {
                showSectionView(placementView);
                updateTabTypeface(placementTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };
        FeatureTabUnit tabUnit = new FeatureTabUnit(tabsContainer) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thickTab, placementTab);
            }
        };
        tabUnit.bindClickListeners();
        tabUnit.selectTab(colorTab);

        // Luxury page
        if (ConsultationModeUnit.hasLuxuryPage()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            // The color and placement tabs sit at the two ends and get edge backgrounds; the
            // middle tabs share a plain one. Views that are not found come back null and are
            // skipped.
            for (View tab : ViewChain.withView(view,
                    R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (tab != null) {
                    if (tab.getId() == R.id.room_tab_color) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (tab.getId() == R.id.room_tab_placement) {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        tab.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }
            // The loop variable shadows the view field only inside this loop.
            for (View view : ViewChain.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void showSectionView(View view) {
        // All four sections are hidden first, so exactly one is visible afterwards.
        ViewChain.of(mainMenuView, archSliderView, thicknessSliderView, placementView).hide();
        view.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps advanceView in the layout, so getPanelAlpha still
        // reads a laid-out position while the main menu shows.
        if (view.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only changes anything on the luxury page. The passed label, matched by identity, turns bold
     * and the other three go normal.
     */
    private void updateTabTypeface(View view) {
        if (ConsultationModeUnit.hasLuxuryPage()) {
            for (View item : ViewChain.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (item instanceof TextView) {
                    ((TextView) item).setTypeface(null, view == item ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Creates all six sliders. Every listener returns early on changes not made by the user, so
     * the setProgress calls in applyEyebrowValues and below do not trigger createLiveFilter.
     */
    private void setupSeekBars() {
        View seekBarContainer = findChildView(R.id.seekBarContainer);
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarContainer) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                // Stores the new color with the current shape, then reapplies the effect right
                // away.
                EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                createLiveFilter();
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarContainer) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                // Stores the current color with the new shape, then reapplies the effect.
                EyebrowMakeupPanel.putPattern(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                createLiveFilter();
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
        // On the luxury page, the color and shape sliders stay laid out but invisible and are not
        // given to skuController. applyEffect still reads their progress.
        if (ConsultationModeUnit.hasLuxuryPage()) {
            seekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            skuController.addSeekBars(colorSeekBar, shapeSeekBar);
        }

        // The luxury flag chooses white over the feature-room color for the bidirectional track
        // and, further down, a white zero label.
        final boolean luxuryPage = ConsultationModeUnit.hasLuxuryPage();
        final int seekBarColorRes =
                luxuryPage ? R.color.white : R.color.seek_bar_progress_bg_feature_room;

        // Progress runs from 0 to 200. subtractOffset turns progress into the stored arch value,
        // and the shown text uses that converted value too.
        archSeekBar = new SeekBarUnit(view, R.id.archSliderView) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                eyebrowValues.arch = PixelOffset.subtractOffset(progress);
                createLiveFilter();
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        archSeekBar.setBidirectional(ColorResolver.getColorCompat(seekBarColorRes));
        // The maximum is set before the starting progress, which is addOffset(0), the slider
        // position for a zero arch.
        archSeekBar.setMax(200);
        archSeekBar.setProgress(PixelOffset.addOffset(0));
        setSeekBarContentDescription(findChildView(R.id.archSliderView), PfCommon.getContext().getString(R.string.accessibility_arch));

        // Same conversion and range as the arch slider, written to eyebrowValues.thickness.
        thicknessSeekBar = new SeekBarUnit(view, R.id.thicknessSliderView) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                eyebrowValues.thickness = PixelOffset.subtractOffset(progress);
                createLiveFilter();
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        thicknessSeekBar.setBidirectional(ColorResolver.getColorCompat(seekBarColorRes));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(PixelOffset.addOffset(0));
        setSeekBarContentDescription(findChildView(R.id.thicknessSliderView), PfCommon.getContext().getString(R.string.accessibility_thickness));

        // Together/apart position; same 0 to 200 range and offset conversion, written to
        // eyebrowValues.leftRight.
        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(view, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                eyebrowValues.leftRight = PixelOffset.subtractOffset(progress);
                createLiveFilter();
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        leftRightSeekBar.setBidirectional(ColorResolver.getColorCompat(seekBarColorRes));
        leftRightSeekBar.setTitles(DisplayUtils.getString(R.string.seek_bar_left), DisplayUtils.getString(R.string.seek_bar_right));
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(PixelOffset.addOffset((0)));
        setSeekBarContentDescription(findChildView(R.id.seek_bar_unit_left_right), PfCommon.getContext().getString(R.string.accessibility_position_together_apart));

        // Down/up position; same conversion, written to eyebrowValues.topBottom.
        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(view, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean fineTune) {
                if (!fromUser) {
                    return;
                }
                eyebrowValues.topBottom = PixelOffset.subtractOffset(progress);
                createLiveFilter();
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        final String bottom = DisplayUtils.getString(R.string.seek_bar_bottom);
        final String top = DisplayUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(bottom, top);
        // The end descriptions reuse the titles in lower case.
        topBottomSeekBar.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSeekBar.setBidirectional(ColorResolver.getColorCompat(seekBarColorRes));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(PixelOffset.addOffset(0));
        setSeekBarContentDescription(findChildView(R.id.seek_bar_unit_top_bottom), PfCommon.getContext().getString(R.string.accessibility_position_down_up));

        if (luxuryPage) {
            archSeekBar.setZeroTextColor(Color.WHITE);
            thicknessSeekBar.setZeroTextColor(Color.WHITE);
            leftRightSeekBar.setZeroTextColor(Color.WHITE);
            topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    protected SkuUnit2.Builder createSkuUnit() {
        // Limits the SKU unit to eyebrow mode and this panel's beauty mode.
        return super.createSkuUnit().setSupportedMode(SupportedMode.EYEBROW).setBeautyMode(getBeautyMode());
    }

    /**
     * Does nothing if the container or its inner unitSeekBar child is missing; otherwise the
     * description goes on that inner child.
     */
    private void setSeekBarContentDescription(View view, String seekbarText) {
        if (view != null) {
            View seekbar = view.findViewById(R.id.unitSeekBar);
            if (seekbar != null) {
                seekbar.setContentDescription(seekbarText);
            }
        }
    }

    @Override
    protected int bindPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }

    @Override
    public BeautyMode getBeautyMode() {
        // Fixed to EYE_BROW; used for the effect builder, saved settings, fallback effects and the
        // SKU unit.
        return BeautyMode.EYE_BROW;
    }

}
