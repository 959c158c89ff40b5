/*
 * Drives the consultation-mode eyebrow panel: palette and pattern lists, color and shape sliders,
 * four offset sliders (arch, thickness, left/right, top/bottom) behind tabs, and applying the
 * result to the live camera. Picking a palette goes through setSelectedIndex into setPatternIndex,
 * which loads the pattern's first mask and stored makeup parameters into eyebrowParams;
 * updateEyebrowPattern then copies eyebrowParams and patternMap into the sliders. Moving any
 * slider writes back into eyebrowParams or patternMap and calls createLiveFilter, which builds one
 * effect configuration from both and applies it. onCreateView must run before onDataLoaded, and
 * showBarrier must create the sliders before updateEyebrowPattern or createLiveFilter reads them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.EffectConfiguration;
import com.pf.makeupcam.camera.EyebrowPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.EyebrowMode;
import com.pf.ymk.model.YMKPrimitiveData.Mask;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PixelOffset;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.AccessibilitySeekBar;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel.ValuePair;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyebrowMakeupPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;

public final class ConsultationEyebrowPanel2 extends MultiBrandPanelBase {
    /**
     * Result of ConsultationModeUnit.isFeatureTabsEnabled(), read once in onCreateView;
     * setTabVisibility only shows the tab strip when it is true.
     */
    private boolean accessibilityOn;
    private View liveMakeupTab;
    private View mainMenuView;
    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private TextView colorTabText;
    private TextView archTabText;
    private TextView placementTabText;
    private View archPanel;
    private TextView thickTabText;
    private View thicknessPanel;
    private FeatureTabUnit.Tab placementTab;
    private View placementPanel;
    private View advancePanel;

    private SeekBarUnit.DualTitleSeekBarUnit topBottomSlider;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSlider;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;

    /**
     * Keyed by pattern mode; this class only reads and writes the THREE_D entry, whose pair holds
     * the color-slider value as first and the shape-slider value as second.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patternMap = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Shared eyebrow geometry that createLiveFilter turns into an EyebrowPayload; it starts at the
     * ORIGINAL defaults and is overwritten by setEyebrowParams and by the four offset sliders.
     */
    private final EyebrowMakeupPanel.EyebrowValues eyebrowParams = new EyebrowMakeupPanel.EyebrowValues(
            EyebrowMode.ORIGINAL.getDefaultPattern(),
            EyebrowMode.ORIGINAL.getDefaultArch(),
            EyebrowMode.ORIGINAL.getDefaultThickness(),
            EyebrowMode.ORIGINAL.getDefaultLeftRight(),
            EyebrowMode.ORIGINAL.getDefaultTopBottom(),
            EyebrowMode.ORIGINAL.getDefaultPlacement(),
            EyebrowMode.ORIGINAL.getDefaultAdvance()
    );

    /**
     * Listener returned from getSkuPanelMode; closing the SKU panel sends an eyebrow page-view
     * event.
     */
    SkuPanel.SkuEventListener skuPanelCallback = new PanelEventListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call must come first so that findView and rootView resolve against the
        // inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        accessibilityOn = ConsultationModeUnit.isFeatureTabsEnabled();
        liveMakeupTab = findView(R.id.liveMakeupTab);
        mainMenuView = findView(R.id.live_makeup_main_menu);
        archPanel = findView(R.id.archSliderView);
        thicknessPanel = findView(R.id.thicknessSliderView);
        placementPanel = findView(R.id.placementView);
        advancePanel = findView(R.id.advanceView);
        // initTabs uses liveMakeupTab, mainMenuView and the three slider panels, so it runs only
        // after those lookups.
        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void setupPatternListener() {
        // Both the ORIGINAL item and ordinary PATTERN items take the same path: log the try-out,
        // then select by adapter position through setPatternIndex, which also starts the mask
        // load. Returning true reports the click as handled.
        patternAdapter.setClickListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(holder.getAdapterPosition());
                return true;
            }
        });

        patternAdapter.setClickListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    void setupPaletteListeners() {
        // A color item shows the feature tabs again and selects it through setSelectedIndex, which
        // also picks the matching pattern.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                LiveBaseFragment.logTryoutShown();
                setTabVisibility(View.VISIBLE);
                setSelectedIndex(holder.getAdapterPosition());
                return true;
            }
        });

        // The NONE item hides the tabs, marks itself selected, resets the panel, hides the pattern
        // button and panel, and clears the pattern selection. With no pattern selected, the next
        // createLiveFilter applies only the beauty mode.
        paletteAdapter.setClickListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                    LiveBaseFragment.logTryoutShown();
                    setTabVisibility(View.GONE);
                    paletteAdapter.selectSingle(holder.getAdapterPosition());
                    resetPanel();
                    patternButton.setVisibility(View.GONE);
                    hidePatternPanel();
                    patternAdapter.clearSelection();
                    return true;
                }
            });
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without touching the camera when the makeup controller has no live filter
        // yet.
        CLMakeupLiveFilter filter = camera.getCameraConfig().getMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }

        // The casts below need a selected pattern. With none, only the beauty mode is passed to
        // CameraBasePanel.applyEffect.
        if (patternAdapter.getFirstSelectedPosition() == -1) {
            Log.e("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }

        // Both GUIDs come from the adapters' current selections, while the guard below checks the
        // SKU unit's own pattern and palette, so the adapters and the SKU unit must agree.
        String paletteGuid = ((PaletteAdapter.ActivatedItem) paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteGuid();
        String patternGuid = patternAdapter.getFirstSelectedItem().getPattern().getPatternGuid();
        ColorData color = resolveDefaultProduct(skuUnit, getBeautyMode(), paletteAdapter);

        // A missing default product, or a NONE pattern or palette on the SKU unit, falls back to
        // applying the beauty mode alone and returns null.
        if (color == null || skuUnit.getPattern() == SkuUnit2.Pattern2.NONE || skuUnit.getPalette() == SkuUnit2.Palette.NONE) {
            CameraBasePanel.applyEffect(camera, getBeautyMode());
            return null;
        }

        // The color slider's progress becomes the product's intensity, so dragging it only changes
        // strength, not hue.
        color.setIntensity(colorSlider.getProgress());

        // Arch, thickness and the two positions come from eyebrowParams, which holds values with
        // the slider offset already removed. Shape intensity is read straight from the shape
        // slider, and pencil and extend come from the placement and advance values stored by
        // setEyebrowParams.
        EyebrowPayload params = new EyebrowPayload.Builder()
                .setArch(eyebrowParams.arch)
                .setThickness(eyebrowParams.thickness)
                .setLeftRight(eyebrowParams.leftRight)
                .setTopBottom(eyebrowParams.topBottom)
                .setShapeIntensity(shapeSlider.getProgress())
                .setPencil(eyebrowParams.pencil)
                .setExtend(eyebrowParams.extend)
                .build();

        // One palette, one pattern, one color and one payload are applied to every slot of the
        // eyebrow mode.
        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newModeBuilder(getBeautyMode())
                .setAllPatternIds(patternGuid)
                .setAllPaletteIds(paletteGuid)
                .setAllColors(Collections.singletonList(color))
                .setAllPayloads(params);

        // Setting 0 is saved before build() so PanelDataCenter keeps the last applied eyebrow
        // look.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));

        EffectConfiguration configuration = builder.build();
        try {
            // get() blocks the calling thread until the camera has applied the configuration; an
            // interrupt or failure is logged and reported as a null filter.
            camera.getCameraConfig().applyEffect(configuration).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyebrowPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean hasValidPaletteSelection() {
        // False when there is no adapter yet or when the first selected position is the adapter's
        // default position (which is also checked when nothing is selected, at -1).
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter)paletteAdapter).isDefaultPosition(paletteAdapter.getFirstSelectedPosition());
    }

    @Override
    protected PaletteAdapter<?, ?> createPaletteAdapter() {
        // Palette list limited to the eyebrow feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected MakeupState.MakeupItem getMakeupItem() {
        // Makeup item built by LiveMakeupDataBuilder for eyebrows.
        return LiveMakeupDataBuilder.buildEyebrow();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelCallback;
    }

    @Override
    protected void onDataLoaded() {
        // showBarrier creates the sliders; it has to run before onPanelLoaded, whose
        // updateEyebrowPattern sets their progress.
        showBarrier();
        EyebrowMakeupPanel.initPatterns(patternMap, eyebrowParams);
        // With false the load task completes at once, so onPanelLoaded runs as soon as this
        // subscription starts.
        createLoadTask(false).doOnComplete(this::onPanelLoaded).subscribe(RxSchedulers.subscriber());
    }

    private void onPanelLoaded() throws Exception {
        // Passing false keeps any color and shape values already in patternMap instead of
        // resetting them, before the base class finishes its own data handling.
        updateEyebrowPattern(false);
        super.onDataLoaded();
    }

    @Override
    protected void setPatternIndex(int position) {
        patternAdapter.selectSingle(position);
        patternAdapter.setAccessibilityPosition(position);

        // A pattern cannot be applied without a palette, so when no palette is selected the first
        // one (position 0) is chosen.
        if (paletteAdapter.getFirstSelectedPosition() == -1) {
            paletteAdapter.selectSingle(0);
        }

        // The SKU unit has to hold the new pattern before createLoadTask(true) reads its GUID to
        // find masks.
        skuUnit.setPattern(patternAdapter.getFirstSelectedItem().getPattern());
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(subMenuRecyclerView, position);
        // After the mask and parameter load, initAdapters resets color and shape to defaults and
        // re-attaches the filter callback.
        createLoadTask(true).doOnComplete(this::initAdapters).subscribe(RxSchedulers.subscriber());
    }

    private void initAdapters() throws Exception {
        // true sends the color and shape sliders back to the ORIGINAL defaults for the new
        // pattern, while the geometric sliders show what the load put into eyebrowParams.
        updateEyebrowPattern(true);
        attachFilterCallback();
    }

    @Override
    protected void setSelectedIndex(int position) {
        paletteAdapter.selectSingle(position);
        paletteAdapter.setAccessibilityPosition(position);
        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(paletteRecyclerView, position);
        // The selected palette item's color index is used as the pattern position, e.g. a palette
        // item with color index 2 selects the pattern at position 2. That call starts its own load
        // chain.
        setPatternIndex( (((PaletteAdapter.ActivatedItem)paletteAdapter.getFirstSelectedItem())).getColorIndex());
        layoutFullViews(getActivity());
        // observable is completed first and then a non-clearing load task, so hideBarrier runs
        // last and refreshes the sliders without resetting color and shape.
        observable.andThen(createLoadTask(false)).doOnComplete(this::hideBarrier).subscribe(RxSchedulers.subscriber());
    }

    private void hideBarrier() throws Exception {
        // Unlike initAdapters, false keeps the stored color and shape values.
        updateEyebrowPattern(false);
        attachFilterCallback();
    }

    @Override
    protected float getPanelAlpha() {
        return advancePanel.getY();
    }

    private void updateEyebrowPattern(boolean reset) {
        // Returns null when no THREE_D entry has been stored yet, and the defaults are used in
        // that case.
        ValuePair pair = EyebrowMakeupPanel.getPattern(patternMap, EyebrowsPanel.PatternMode.THREE_D);

        // Example: with reset false and a stored pair (40, 70), the color index is 40 and the
        // shape index is 70; with reset true, or no pair, both become the ORIGINAL defaults
        // whatever was stored.
        SkuUnit2.ColorIndexes indexes = new SkuUnit2.ColorIndexes.Builder()
                .setColorIndex(reset || pair == null ? EyebrowMode.ORIGINAL.getDefaultColor() : pair.first)
                .setShapeIndex(reset || pair == null ? EyebrowMode.ORIGINAL.getDefaultPattern() : pair.second)
                .build();

        // The chosen pair is written back so patternMap and the sliders hold the same values.
        EyebrowMakeupPanel.putPattern(patternMap, EyebrowsPanel.PatternMode.THREE_D, indexes.getColorIndex(), indexes.getShapeIndex());

        colorSlider.setProgress(indexes.getColorIndex());
        shapeSlider.setProgress(indexes.getShapeIndex());

        // eyebrowParams stores values without the slider offset; addOffset converts each one back
        // to a 0..200 bar position.
        archSlider.setProgress(PixelOffset.addOffset(eyebrowParams.arch));
        thicknessSlider.setProgress(PixelOffset.addOffset(eyebrowParams.thickness));
        leftRightSlider.setProgress(PixelOffset.addOffset(eyebrowParams.leftRight));
        topBottomSlider.setProgress(PixelOffset.addOffset(eyebrowParams.topBottom));
    }

    private Completable createLoadTask(boolean clearPalette) {
        // Only a pattern change (clearPalette true) loads data; otherwise a finished Completable
        // is returned so callers can still chain on it.
        if (clearPalette) {
            final String patternId = skuUnit.getPattern().getGuid();
            final String paletteId = skuUnit.getPalette().getGuid();
            List<Mask> masks = PanelDataCenter.getMasks(patternId);
            // A pattern with no masks loads nothing and leaves eyebrowParams unchanged.
            if (CollectionUtils.isEmpty((Collection<?>) masks)) {
                return Completable.complete();
            }
            final Mask mask = masks.get(0);

            // For a perfect SKU the first mask's own values are used as they are, with no stored
            // makeup parameters looked up.
            if (skuUnit.isPerfect()) {
                setEyebrowParams(mask.getShapeIntensity(), mask.getCurvature(), mask.getThickness(), mask.getPositionX(), mask.getPositionY(), mask.getHeadPosition(), mask.getTailPosition());
                return Completable.complete();
            }
            // The chain switches threads: color intensities are stored on the main thread, makeup
            // parameters are read on the YmkDatabase scheduler, and eyebrowParams is written back
            // on the main thread, where the slider callbacks also write it.
            return PanelDataCenter.getColorIntensities(patternId, paletteId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(this::onMaskListLoaded)
                    .observeOn(YmkDatabase.scheduler)
                    .flatMap(productInfo -> loadPatternsSingle(patternId, paletteId, productInfo))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(params -> applyMaskWithOverrides(mask, params));
        }

        return Completable.complete();
    }

    /**
     * Stores the first loaded value as the color index and the current eyebrowParams.shape as
     * the shape index. This runs before applyMaskWithOverrides, so the pattern is still the one
     * from before this load. An empty list makes get(0) throw and fails the chain.
     */
    private SingleSource<Boolean> onMaskListLoaded(List<Integer> masks) throws Exception {
        EyebrowMakeupPanel.putPattern(patternMap, EyebrowsPanel.PatternMode.THREE_D, masks.get(0), eyebrowParams.shape);
        return Single.just(true);
    }

    private static SingleSource<PatternRecord.MakeupParams> loadPatternsSingle(String patternId, String patternPaletteId, Boolean productInfo) throws Exception {
        // productInfo only sequences this step after onMaskListLoaded. getMakeupParams runs inside
        // flatMap on the scheduler chosen just before, so the read happens off the main thread.
        return Single.just(PanelDataCenter.getMakeupParams(patternId, patternPaletteId));
    }

    private CompletableSource applyMaskWithOverrides(Mask mask, PatternRecord.MakeupParams params) throws Exception {
        // -1 (pattern) and -1000 (others) mark unset values; the mask's own value is used instead
        setEyebrowParams(
                params.getEyebrowDefinition() != -1 ? params.getEyebrowDefinition() : mask.getShapeIntensity(),
                params.getEyebrowCurvature() != -1000 ? params.getEyebrowCurvature() : mask.getCurvature(),
                params.getEyebrowThickness() != -1000 ? params.getEyebrowThickness() : mask.getThickness(),
                params.getEyebrowPositionX() != -1000 ? params.getEyebrowPositionX() : mask.getPositionX(),
                params.getEyebrowPositionY() != -1000 ? params.getEyebrowPositionY() : mask.getPositionY(),
                params.getEyebrowHeadPosition() != -1000 ? params.getEyebrowHeadPosition() : mask.getHeadPosition(),
                params.getEyebrowTailPosition() != -1000 ? params.getEyebrowTailPosition() : mask.getTailPosition()
        );

        return Completable.complete();
    }

    /**
     * Converts unset markers into defaults: -1 for the pattern, -1000 for every other value.
     * Placement is stored as pencil and advance as extend, which is how createLiveFilter later
     * reads them.
     */
    private void setEyebrowParams(int pattern, int arch, int thickness, int leftRight, int topBottom, int placement, int advance) {
        eyebrowParams.shape = (pattern == -1 ? EyebrowMode.ORIGINAL.getDefaultPattern() : pattern);
        eyebrowParams.arch = (arch == -1000 ? EyebrowMode.ORIGINAL.getDefaultArch() : arch);
        eyebrowParams.thickness = (thickness == -1000 ? EyebrowMode.ORIGINAL.getDefaultThickness() : thickness);
        eyebrowParams.leftRight = (leftRight == -1000 ? EyebrowMode.ORIGINAL.getDefaultLeftRight() : leftRight);
        eyebrowParams.topBottom = (topBottom == -1000 ? EyebrowMode.ORIGINAL.getDefaultTopBottom() : topBottom);
        eyebrowParams.pencil = (placement == -1000 ? EyebrowMode.ORIGINAL.getDefaultPlacement() : placement);
        eyebrowParams.extend = (advance == -1000 ? EyebrowMode.ORIGINAL.getDefaultAdvance() : advance);
    }

    private void setTabVisibility(int visibility) {
        // View.VISIBLE is 0, so the strip is shown only when VISIBLE is asked for and
        // accessibilityOn is true; for example, setTabVisibility(View.VISIBLE) with the flag off
        // still gives GONE.
        liveMakeupTab.setVisibility(visibility != 0 || !accessibilityOn ? View.GONE : View.VISIBLE);
    }

    private void initTabs() {
        // The strip's visibility is set before the tabs are bound, so with the feature flag off it
        // stays hidden from the start.
        setTabVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // Each of the four tabs works the same way: show its own panel through togglePatternPanel,
        // then bold its label through highlightTab. cleanup returns null because a tab keeps no
        // state to clear.
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(View selectedTab, int id, boolean saved) {
                togglePatternPanel(mainMenuView);
                highlightTab(colorTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View selectedTab, int id, boolean saved) {
                togglePatternPanel(archPanel);
                highlightTab(archTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };

        thickTabText = (TextView) findView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View selectedTab, int id, boolean saved) {
                togglePatternPanel(thicknessPanel);
                highlightTab(thickTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };

        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View selectedTab, int id, boolean saved) {
                togglePatternPanel(placementPanel);
                highlightTab(placementTabText);
            }

            @Override
            protected String cleanup() {
                return null;
            }
        };

        FeatureTabUnit unit = new FeatureTabUnit(liveMakeupTab) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(
                        colorTab,
                        archTab,
                        thickTab,
                        placementTab
                );
            }
        };
        // Click listeners are bound before the first selection, so the color tab starts active
        // with the main menu shown and the advance panel invisible.
        unit.bindClickListeners();
        unit.selectTab(colorTab);
        // On the luxury page the tabs become one segmented control: the first and last tabs get
        // end-cap backgrounds and the middle two a plain one; labels switch to the accessibility
        // color list.
        if (ConsultationModeUnit.hasLuxuryPage()) {
            advancePanel.setBackgroundResource(R.color.accessibility_panel_background);
            for (View view : ViewChain.withView(rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (view != null) {
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View view : ViewChain.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void togglePatternPanel(View panel) {
        // All four panels are hidden first so that at most the requested one stays visible.
        ViewChain.of(mainMenuView, archPanel, thicknessPanel, placementPanel).hide();
        panel.setVisibility(View.VISIBLE);

        // The advance panel is INVISIBLE rather than GONE for the color menu, so it keeps its
        // space and the layout doesn't jump when switching tabs.
        if (panel.equals(mainMenuView)) {
            advancePanel.setVisibility(View.INVISIBLE);
        } else {
            advancePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only on the luxury page: the chosen label gets style 1 (bold) and the others style 0
     * (normal).
     */
    private void highlightTab(View tab) {
        if (ConsultationModeUnit.hasLuxuryPage()) {
            for (View view : ViewChain.of(colorTabText, archTabText, thickTabText, placementTabText)) {
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(null, view == tab ? 1 : 0);
                }
            }
        }
    }

    private void showBarrier() {
        View container = findView(R.id.seekBarContainer);

        // The color and shape sliders each read the other's progress in their callback, and only a
        // finished change (shouldHideView) stores the pair in patternMap and reapplies the effect.
        colorSlider = new SeekBarUnit.FirstSeekBarUnit(container) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    EyebrowMakeupPanel.putPattern(patternMap, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSlider.getProgress());
                    createLiveFilter();
                }
            }
        };
        colorSlider.setTitle(R.string.beautifier_color);

        shapeSlider = new SeekBarUnit.SecondSeekBarUnit(container) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    EyebrowMakeupPanel.putPattern(patternMap, EyebrowsPanel.PatternMode.THREE_D, colorSlider.getProgress(), progress);
                    createLiveFilter();
                }
            }
        };
        shapeSlider.setTitle(R.string.beautifier_shape);
        // On the luxury page the color and shape bars are hidden and not registered with the SKU
        // unit, though they still exist so their progress can be read.
        if (ConsultationModeUnit.hasLuxuryPage()) {
            container.setVisibility(View.INVISIBLE);
        } else {
            skuUnit.addSeekBars(colorSlider, shapeSlider);
        }

        boolean luxuryPage = ConsultationModeUnit.hasLuxuryPage();
        int color = luxuryPage ? R.color.white : R.color.seek_bar_progress_bg_feature_room;

        // The four geometric sliders share a pattern: 0..200 bars drawn bidirectionally, progress
        // converted with subtractOffset before it is stored or shown as text, and started at
        // addOffset(0), i.e. an offset-free value of zero.
        archSlider = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    // A finished drag stores the offset-free arch value and reapplies the effect
                    // right away.
                    eyebrowParams.arch = PixelOffset.subtractOffset(progress);
                    createLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        archSlider.setBidirectional(ColorResolver.getColorCompat(color));
        archSlider.setMax(200);
        archSlider.setProgress(PixelOffset.addOffset(0));

        // The slider's screen-reader text and value converter are set on the AccessibilitySeekBar
        // inside the view.
        setSliderDescription(findView(R.id.archSliderView), PfCommon.getContext().getString(R.string.accessibility_arch));

        thicknessSlider = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    eyebrowParams.thickness = PixelOffset.subtractOffset(progress);
                    createLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        thicknessSlider.setBidirectional(ColorResolver.getColorCompat(color));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(PixelOffset.addOffset(0));

        setSliderDescription(findView(R.id.thicknessSliderView), PfCommon.getContext().getString(R.string.accessibility_thickness));

        // Left/right and top/bottom use the dual-title variant so each end of the bar has its own
        // label.
        leftRightSlider = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    eyebrowParams.leftRight = PixelOffset.subtractOffset(progress);
                    createLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };
        leftRightSlider.setBidirectional(ColorResolver.getColorCompat(color));
        leftRightSlider.setTitles(DisplayUtils.getString(R.string.seek_bar_left), DisplayUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgress(PixelOffset.addOffset(0));

        setSliderDescription(findView(R.id.seek_bar_unit_left_right), PfCommon.getContext().getString(R.string.accessibility_position_together_apart));

        topBottomSlider = new SeekBarUnit.DualTitleSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onChanged(int progress, boolean shouldHideView, boolean animate) {
                if (shouldHideView) {
                    eyebrowParams.topBottom = PixelOffset.subtractOffset(progress);
                    createLiveFilter();
                }
            }

            @Override
            protected void updateProgressText(int progress) {
                super.updateProgressText(PixelOffset.subtractOffset(progress));
            }
        };

        String bottom = DisplayUtils.getString(R.string.seek_bar_bottom);
        String top = DisplayUtils.getString(R.string.seek_bar_top);
        topBottomSlider.setTitles(bottom, top);
        // Lower-case copies of the end labels become their content descriptions for screen
        // readers.
        topBottomSlider.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSlider.setBidirectional(ColorResolver.getColorCompat(color));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(PixelOffset.addOffset(0));

        setSliderDescription(findView(R.id.seek_bar_unit_top_bottom), PfCommon.getContext().getString(R.string.accessibility_position_down_up));

        // Only the luxury page recolors the zero-position text of the four offset sliders.
        if (luxuryPage) {
            archSlider.setZeroTextColor(-1);
            thicknessSlider.setZeroTextColor(-1);
            leftRightSlider.setZeroTextColor(-1);
            topBottomSlider.setZeroTextColor(-1);
        }
    }

    @Override
    SkuUnit2.Builder createSkuUnitBuilder() {
        // Extends the base builder with the eyebrow supported mode and the extra options.
        return super.createSkuUnitBuilder().setSupportedMode(SupportedMode.EYEBROW).enableExtraOptions();
    }

    private void setSliderDescription(View view, String string) {
        // A missing view or a child that is not an AccessibilitySeekBar is skipped. The converter
        // makes spoken values match the offset-free numbers the sliders show.
        if (view != null) {
            View child = view.findViewById(R.id.unitSeekBar);
            if (child instanceof AccessibilitySeekBar) {
                child.setContentDescription(string);
                ((AccessibilitySeekBar) child).setConverter(PixelOffset::subtractOffset);
            }
        }
    }

    @Override
    public void layoutFullViews(Activity activity) {
        // All traversal ordering is skipped when the activity's hang-up filter does not pass.
        if (HangupFilters.forActivity(activity).pass()) {
            View cameraTopBarContainer = findView(R.id.cameraTopBarContainer);
            View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View cameraPreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            // This local lookup hides the field of the same name, and its visibility picks the
            // branch below.
            View liveMakeupTab = activity.findViewById(R.id.liveMakeupTab);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View showPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            View subMenuRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            // setTraversalBefore chains screen-reader focus: top bar, preview text, watermark,
            // then either the brand name or the tab strip, then the back button.
            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);

            AccessibilityUtils.setTraversalBefore(cameraPreviewText, R.id.brand_watermark_container);

            // With the tab strip visible, the pattern button and sub-menu lead into the strip;
            // otherwise the strip is left out and they lead straight to the back button.
            if (liveMakeupTab.getVisibility() == View.VISIBLE) {
                AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, hasBrandName() ? R.id.product_brand_name : R.id.liveMakeupTab);
                AccessibilityUtils.setTraversalBefore(liveMakeupTab, R.id.onebrand_back_button);

                AccessibilityUtils.setTraversalBefore(showPatternButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityUtils.setTraversalBefore(subMenuRecyclerView, R.id.liveMakeupTab);
            } else {
                AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, R.id.onebrand_back_button);

                AccessibilityUtils.setTraversalBefore(showPatternButton, R.id.livePanelSubMenuRecyclerView);
                AccessibilityUtils.setTraversalBefore(subMenuRecyclerView, R.id.onebrand_back_button);
            }

            // The bottom of the screen is chained separately: main menu, category container, media
            // buttons, then the camera mode container.
            AccessibilityUtils.setTraversalBefore(mainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }
}
