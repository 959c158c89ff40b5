package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.MultiBrandBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import android.content.DialogInterface;
import android.content.Intent;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKFeatures.EventFeature;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExtraDownloadActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationSkuLauncher;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.BarrierView;
import ui.dialogs.AlertDialog;

/**
 * Helper class to define the relationships of the panel (regardless of the tabbing mode)
 * defined by three parties - data, view, and user interaction
 */
public class SkuUnit {

    /** What a SKU unit is asked for its intensity with: the intensity in use. */
    public static final class IntensityParams {
        final int intensity;

        private IntensityParams(Builder builder) {
            intensity = builder.intensity;
        }

        public static final class Builder {
            private int intensity;

            public Builder intensity(int intensity) {
                this.intensity = intensity;
                return this;
            }

            public IntensityParams build() {
                return new IntensityParams(this);
            }
        }
    }

    /**
     * Interface for a gate to restrict the access by TOUCH from SelectiveAdapter
     * In ACTIVE state, the gate blocks all the TOUCHs for further item selection.
     * In RELEASE state, the gate would trigger the listeners added by {@link #addListener(BarrierView.BarrierTouchListener)}
     * to monitor all the TOUCHs for deselectAll. The listeners would also get the TOUCH that is deselectAll.
     */
    public interface TouchGate {
        /**
         * Checks whether the state is ACTIVE
         * @return Whether the touch for selection is blocked
         */
        boolean isActive();

        /**
         * Release the gate into RELEASED state, all touch events can be caught by listeners
         * for a chance to deselectAll (won't block the touch)
         */
        void release();

        /**
         * Add listener for touch events in RELEASING state
         * @param listener A listener that gets notified when a touch occurs
         */
        void addListener(BarrierView.BarrierTouchListener listener);

        /**
         * No-op gate: it is never active, so selection is never blocked, and any added listener is
         * ignored.
         */
        TouchGate NONE = new TouchGate() {
            @Override
            public boolean isActive() { return false; }

            @Override
            public void release() {}

            @Override
            public void addListener(BarrierView.BarrierTouchListener listener) {}
        };
    }

    /** The panel's SKU (series) changed; isFromInit is true when the unit's defaults were selected. */
    public interface SeriesChangeListener {
        void onSeriesChange(SkuUnit skuUnit, SkuMetadata sku, boolean isFromInit);
    }

    /** The SKU list of the panel showed or hid; skuIndex is the index of the entry shown. */
    public interface VisibilityListener {
        void onVisibilityChanged(SkuUnit skuUnit, int skuIndex);
    }

    /**
     * Builds the unit of a panel fragment: the SKU panel that suits the fragment, with a
     * {@link SkuUnit2} of the fragment's feature as its controller.
     */
    public static final class Builder {
        private final Fragment owner;
        private final SkuUnit2.Builder unitBuilder;
        private SeriesChangeListener seriesListener;
        private final SeekBarUnit[] seekBars = new SeekBarUnit[2];
        private boolean consultation;
        private boolean seriesEnabled = true;
        private boolean compactMode;
    
        public Builder(Fragment owner) {
            this.owner = owner;
            this.unitBuilder = new SkuUnit2.Builder(owner);
        }

        /** The live camera's view; the panel reaches its views through the fragment. */
        public Builder setCameraHost(CameraPageView host) {
            return this;
        }

        /** The panel is one of the live camera (the panel type follows the owner fragment). */
        public Builder enableLiveMode() {
            return this;
        }

        /** The owner lays out its compact mode itself; the unit keeps no state for it. */
        public Builder setCompactMode(boolean compact) {
            return this;
        }

        /**
         * The shop buttons follow each item's links and the consultation check in the item
         * actions; the unit keeps no state for it.
         */
        public Builder setShowShopButtons(boolean show) {
            return this;
        }

        public Builder setItemSubTypes(ItemSubType... types) {
            unitBuilder.setItemSubTypes(types);
            return this;
        }

        /** The panel's SKU mode (which SKUs the unit lists): SkuUnit2.Builder.setSupportedMode. */
        public Builder setSupportedMode(SupportedMode mode) {
            unitBuilder.setSupportedMode(mode);
            return this;
        }

        public Builder setSeriesChangeListener(SeriesChangeListener listener) {
            seriesListener = listener;
            return this;
        }

        /** The SKU sets (hair) of the unit: SkuUnit2.Builder.setSkuSetUnit. */
        public Builder setSkuSetUnit(SkuSetUnit skuSetUnit) {
            unitBuilder.setSkuSetUnit(skuSetUnit);
            return this;
        }

        public Builder addSeekBarUnit(int index, SeekBarUnit seekBar) {
            seekBars[index] = seekBar;
            unitBuilder.withSeekBar(index, seekBar);
            return this;
        }

        /** The unit starts with the selected SKU's first palette and pattern. */
        public Builder useDefaultSeries() {
            unitBuilder.withDefaultItems();
            return this;
        }

        /** The series (SKU) switching of the panel. */
        public Series series() {
            return new Series();
        }

        /** The unit opens items with the consultation launcher. */
        public Builder consultationMode() {
            consultation = true;
            return this;
        }

        public final class Series {
            /** The user cannot switch the series. */
            public Builder disable() {
                seriesEnabled = false;
                return Builder.this;
            }
        }

        public SkuUnit build() {
            SkuPanel panel = createPanel(owner);
            SkuUnit[] built = new SkuUnit[1];
            if (seriesListener != null) {
                unitBuilder.setSeriesChangeListener((unit, sku, defaultSelect) -> seriesListener.onSeriesChange(built[0], sku, defaultSelect));
            }
            panel.setController(unitBuilder.setBeautyMode(panel.getBeautyMode()).build());
            if (panel.controller.isNonSku()) {
                // A unit is always on a SKU (its callers read the SKU's GUID): with none listed, the app's own.
                panel.controller.setPanelSku(SkuManager2.DEFAULT_SKU);
            }
            panel.setRestricted(!seriesEnabled);
            if (seekBars[0] != null && seekBars[1] != null) {
                panel.setSeekBars(seekBars[0], seekBars[1]);
            }
            built[0] = consultation ? new SkuUnit(panel, new ConsultationSkuLauncher()) : new SkuUnit(panel);
            return built[0];
        }

        static SkuPanel createPanel(Fragment owner) {
            if (owner instanceof OneBrandBasePanel) {
                return new SkuPanel.ConsultationSkuPanel((OneBrandBasePanel) owner);
            }
            if (owner instanceof MultiBrandBasePanel) {
                return new SkuPanel.LiveCameraSkuPanel((MultiBrandBasePanel) owner);
            }
            if (owner instanceof LiveBaseFragment) {
                return new SkuPanel.LiveMakeupSkuPanel((LiveBaseFragment) owner);
            }
            return new SkuPanel.FeatureRoomSkuPanel((EditingSessionPanel) owner, owner.getView());
        }
    }

    /**
     * Interface for deciding is this SKU item acceptable.
     */
    public interface PassCondition {

        boolean pass();
        /**
         * This is the default condition, so every action passes until setPassCondition replaces
         * it.
         */
        PassCondition ALWAYS_PASS = PassCondition::alwaysTrue;

        static boolean alwaysTrue() {
            return true;
        }
    }

    private final SkuPanel panel;
    private boolean skuSetSource;
    private SkuUnit2.Palette pickedPalette;
    private SkuUnit2.Pattern2 pickedPattern;
    private CameraPageView cameraHost;
    /**
     * Every handler checks this before it fires. A condition that returns false silences all four
     * actions, including their feature events.
     */
    private PassCondition passCondition = PassCondition.ALWAYS_PASS;
    private ItemAction action;

    public SkuUnit(SkuPanel panel) {
        this.panel = panel;
        initAction();
    }

    /**
     * A null action falls back to the same choice the one-argument constructor makes.
     */
    public SkuUnit(SkuPanel panel, ItemAction action) {
        this.panel = panel;
        if (action != null) {
            this.action = action;
        } else {
            initAction();
        }
    }

    /** The panel this unit binds for; its controller holds the SKU selection. */
    public SkuPanel getPanel() {
        return panel;
    }

    /**
     * The panel's SKU selection; the selection members below read and change it, and code that
     * takes a SkuUnit2 (LiveBaseFragment.resolveDefaultProduct, the palette adapters) gets it here.
     */
    public SkuUnit2 unit() {
        return panel.controller;
    }

    // ---- the SKU selection of the panel (SkuUnit2) ----

    public static String getSkuType(String skuGuid) {
        return SkuUnit2.getSkuType(skuGuid);
    }

    public String getSkuType() {
        return unit().getSkuType();
    }

    public SkuMetadata getSelectedSku() {
        return unit().getSelectedSku();
    }

    public SkuMetadata getCurrentSku() {
        return unit().getCurrentSku();
    }

    public SkuMetadata getSkuMetadata() {
        return unit().getSkuMetadata();
    }

    public boolean isDefaultSku() {
        return unit().isDefaultSku();
    }

    public boolean isCustomized() {
        return unit().isCustomized();
    }

    public boolean isPaletteMode() {
        return unit().isPaletteMode();
    }

    public void select(SkuMetadata sku) {
        unit().selectSku(sku);
    }

    public void selectSku(SkuMetadata sku) {
        unit().selectSku(sku);
    }

    /**
     * Selects the SKU of the template among the unit's SKUs, then of the selected SKU's palettes and
     * patterns those the template names, else those the live makeup wears; true when the unit has the SKU.
     */
    public Single<Boolean> load(MakeupTemplate template) {
        return Single.fromCallable(() -> template).observeOn(AndroidSchedulers.mainThread()).map(this::selectItemsOf);
    }

    private Boolean selectItemsOf(MakeupTemplate template) {
        final boolean found = selectSkuOf(template.getSkuId());
        final BeautyRegistry worn = BeautyRegistry.getCurrent();
        final BeautyMode mode = panel.getBeautyMode();
        final String palette = !TextUtils.isEmpty(template.getPaletteId()) ? template.getPaletteId() : worn.isEnabled(mode) ? worn.getName(mode) : null;
        final String pattern = !TextUtils.isEmpty(template.getPatternId()) ? template.getPatternId() : worn.isEnabled(mode) ? worn.getPath(mode) : null;
        if (palette != null && SkuUnit2.findPaletteIndex(unit().getPalettes(), palette) < 0) {
            // a palette of another of the unit's SKUs, or of the app's own (a link's pick among the device's palettes)
            final List<SkuMetadata> skus = new ArrayList<>(unit().getSkus());
            skus.add(SkuManager2.DEFAULT_SKU);
            for (SkuMetadata sku : skus) {
                if (SkuUnit2.findPaletteIndex(unit().getPaletteItemsFor(sku), palette) >= 0) {
                    unit().setPanelSku(sku);
                    break;
                }
            }
        }
        if (palette == null) {
            // none is on: the panel marks none (not the SKU's first palette), so a tap on any colour puts it on
            unit().setPalette(SkuUnit2.Palette.NONE);
        }
        for (SkuUnit2.Palette item : unit().getPalettes()) {
            if (TextUtils.equals(item.getGuid(), palette)) {
                unit().setPalette(item);
            }
        }
        for (SkuUnit2.Pattern2 item : unit().getPatterns()) {
            if (TextUtils.equals(item.getGuid(), pattern)) {
                unit().setPattern(item);
            }
        }
        return found;
    }

    private Boolean selectSkuOf(String skuGuid) {
        for (SkuMetadata sku : unit().getSkus()) {
            if (TextUtils.equals(sku.getSkuGuid(), skuGuid)) {
                unit().selectSku(sku);
                return true;
            }
        }
        return false;
    }

    /** The panel's tool shows the selected SKU's brand again. */
    public void refresh() {
        panel.refreshToolView();
    }

    public void refreshSeries(boolean notify, SkuUnit2.SeriesCallback callback) {
        unit().changeSku(unit().getSelectedSku(), notify, callback);
    }

    public List<SkuUnit2.Palette> getPalettes() {
        return unit().getPalettes();
    }

    public List<SkuUnit2.Palette> getPalettes(int colorCount) {
        return unit().getPalettes(colorCount);
    }

    /**
     * The selected SKU's lipstick palettes of the colour count and style: one-colour palettes all
     * count; of the others, those stored as upper-lower are that style and the rest are ombre.
     */
    public List<SkuUnit2.Palette> getPalettesForStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
        if (colorCount <= 1) {
            return getPalettes(colorCount);
        }
        List<SkuUnit2.Palette> palettes = new ArrayList<>();
        for (SkuUnit2.Palette palette : getPalettes(colorCount)) {
            boolean upperLower = PanelDataCenter.getLipstickStyleFromPalette(palette.getPaletteGuid()).getStyle().isUpperLower();
            if (upperLower == style.isUpperLower()) {
                palettes.add(palette);
            }
        }
        return palettes;
    }

    public List<SkuUnit2.Pattern2> getPatterns() {
        return unit().getPatterns();
    }

    public List<SkuUnit2.Pattern2> getPatternHolders() {
        return unit().getPatterns();
    }

    /** The patterns are picked apart from the palette: the selected palette names none of its own. */
    public boolean isPatternSeparated() {
        return !unit().getPalette().hasOwnPattern();
    }

    public SkuUnit2.Palette getPalette() {
        return unit().getPalette();
    }

    public SkuUnit2.Palette getSelectedPalette() {
        return unit().getPalette();
    }

    public void setPalette(SkuUnit2.Palette palette) {
        unit().setPalette(palette);
    }

    public void setSelectedPalette(SkuUnit2.Palette palette) {
        unit().setPalette(palette);
    }

    public SkuUnit2.Pattern2 getPattern() {
        return unit().getPattern();
    }

    public SkuUnit2.Pattern2 getSelectedPattern() {
        return unit().getPattern();
    }

    public void setPattern(SkuUnit2.Pattern2 pattern) {
        unit().setPattern(pattern);
    }

    public void setSelectedPattern(SkuUnit2.Pattern2 pattern) {
        unit().setPattern(pattern);
    }

    public void setUserSelected(boolean selected) {
        unit().setUserSelected(selected);
    }

    public void setNeedsApply(boolean needApply) {
        unit().setNeedApply(needApply);
    }

    public void addSeekBars(SeekBarUnit colorSeekBar, SeekBarUnit shapeSeekBar) {
        unit().addSeekBars(colorSeekBar, shapeSeekBar);
        panel.setSeekBars(colorSeekBar, shapeSeekBar);
    }

    public void resetSelection() {
        unit().resetSelection();
    }

    public void clearSelection() {
        unit().resetSelection();
    }

    public void reset() {
        unit().resetSelection();
    }

    /** Selects no palette and no pattern (the none entry). */
    public void resetToNone() {
        unit().resetSelection();
    }

    /**
     * The unit is on a SKU, whose palette and pattern the panel lists (onSkuPicked); restorePicked
     * selects again those the user picked, when onPanelEntered saved them.
     */
    public boolean hasPicked() {
        return unit().isSkuAvailable();
    }

    /** Selects again the palette and pattern saved by the last onPanelEntered. */
    public void restorePicked() {
        if (pickedPalette != null) {
            unit().setPalette(pickedPalette);
            unit().setPattern(pickedPattern);
        }
    }

    /** Entering the panel saves the user's palette and pattern for restorePicked. */
    public void onPanelEntered() {
        if (unit().isUserSelected()) {
            pickedPalette = unit().getPalette();
            pickedPattern = unit().getPattern();
        }
    }

    /** The try-out stopped: the panel sends the selection and series logs it holds. */
    public void notifyTryoutStop() {
        panel.flushEvents();
    }

    // ---- the SKU sets (hair) ----

    public SkuSetUnit getSkuSetUnit() {
        return unit().getSkuSetUnit();
    }

    public SkuSetUnit getSkuSetHelper() {
        return getSkuSetUnit();
    }

    /** The palettes come from the current SKU set. */
    public void useSkuSetSource() {
        skuSetSource = true;
    }

    /** The palettes come from the selected SKU. */
    public void useDefaultSource() {
        skuSetSource = false;
    }

    public boolean isSkuSetSource() {
        return skuSetSource;
    }

    /** Before another SKU set is selected, the palette of the last one is cleared. */
    public void prepareSkuSetChange() {
        unit().setPalette(SkuUnit2.Palette.NONE);
    }

    public void clearSkuSetSelection() {
        getSkuSetUnit().reset();
    }

    // ---- binding adapters (the names the panels use for bindItem and bindTouchGate) ----

    public <T extends EditingSessionAdapter<?, ?>> T bind(T adapter) {
        return bindItem(adapter);
    }

    public <T extends EditingSessionAdapter<?, ?>> T bindAdapter(T adapter) {
        return bindItem(adapter);
    }

    public <T extends EditingSessionAdapter<?, ?>> T applyTo(T adapter) {
        return bindItem(adapter);
    }

    public <T extends EditingSessionAdapter<?, ?>> T attach(T adapter) {
        return bindItem(adapter);
    }

    public <T extends EditingSessionAdapter<?, ?>> T wrapAdapter(T adapter) {
        return bindItem(adapter);
    }

    public <T extends EditingSessionAdapter<?, ?>> T bindPaletteAdapter(T adapter, ItemSubType subType) {
        return bindItem(adapter, subType);
    }

    public <T extends EditingSessionAdapter<?, ?>> T wrapAdapterWithGate(T adapter, TouchGate gate) {
        return bindTouchGate(adapter, gate);
    }

    public <T extends EditingSessionAdapter<?, ?>> T setTouchGate(T adapter, TouchGate gate) {
        return bindTouchGate(adapter, gate);
    }

    /** A SKU named by an intent is shown even where the SKU filter would hide it. */
    public static void preloadSku(String skuGuid) {
        SkuUnit2.addSkuWhiteList(skuGuid);
    }

    public final void openDownloadPage(CategoryType categoryType, String title) {
        // The panel listener reports the download before the extra-download page for this category
        // starts.
        panel.getEventListener().reportDownload();
        long categoryRowId = CategoryType.toId(categoryType);
        Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryRowId);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", title);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.applyDownloadFlags(intent, true);
        panel.startActivity(intent);
    }

    /**
     * The consultation mode is read only once, here. A later mode switch does not change the
     * action this unit uses.
     */
    private void initAction() {
        action = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode() ? new ConsultationSkuLauncher() : new GenericItemAction();
    }

    public void setPassCondition(SkuUnit.PassCondition condition) {
        passCondition = condition;
    }

    /**
     * Helper method to define the behavior of a SelectableAdapter so that it becomes a SkuItemAdapter
     * Binds the action of a long click to open "for free sample" and the action of a click to
     * open "purchase" shopping cart events.
     * @return The adapter in the parameter
     */
    public <T extends EditingSessionAdapter<?, ?>> T bindItem(T adapter) {
        return bindItem(adapter, null, null, null);
    }

    public <T extends EditingSessionAdapter<?, ?>>T bindItem(T adapter, ItemSubType subType) {
        return bindItem(adapter, null, null, subType);
    }

    /**
     * Helper method to define the behavior of a SelectableAdapter so that it becomes a SkuItemAdapter
     * Binds the action of a long click to open "for free sample" and the action of a click to
     * open "purchase" shopping cart events.
     * @param customTrigger The click behavior replacing openCart
     * @return The SKU adapter in the parameter
     */
    public <T extends EditingSessionAdapter<?, ?>>T bindItem(T adapter, SelectableAdapter.Trigger customTrigger) {
        return bindItem(adapter, null, customTrigger, null);
    }

    /**
     * Wires four handlers onto the adapter: click for cart (or callbackTrigger if given), long
     * click for free sample, quaternary action for more info, and fifth action for detail.
     * callback, which may be null, runs after each handler's feature event.
     */
    public <T extends EditingSessionAdapter<?, ?>> T bindItem(T adapter,
                                                              Runnable callback,
                                                              SelectableAdapter.Trigger callbackTrigger,
                                                              ItemSubType  subType) {
        ItemClickHandler moreInfoHandler = new ItemClickHandler(getActivity(), adapter, subType) {
            @Override
            protected void handleFeatureAction(SkuUnit2.ItemHolder<?> item, EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().reportMoreInfo(item, feature);
                }
            }

            @Override
            protected void handleItemAction(SkuUnit2.ItemHolder<?> item) {
                if (passCondition.pass()) {
                    // The flag is set only when the pass condition holds, just before the action
                    // launches.
                    EditViewActivity.returnedFromItem = true;
                    openMoreInfo(item);
                }
            }
        };

        ItemClickHandler cartHandler = new ItemClickHandler(getActivity(), adapter, subType) {
            @Override
            protected void handleFeatureAction(SkuUnit2.ItemHolder<?> item, EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().reportPurchase(item, feature);
                }
            }

            @Override
            protected void handleItemAction(SkuUnit2.ItemHolder<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.returnedFromItem = true;
                    openCart(item);
                }
            }
        };

        ItemClickHandler freeSampleHandler = new ItemClickHandler(getActivity(), adapter, subType) {
            @Override
            protected void handleFeatureAction(SkuUnit2.ItemHolder<?> item, EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().reportFreeSample(item, feature);
                }
            }

            @Override
            protected void handleItemAction(SkuUnit2.ItemHolder<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.returnedFromItem = true;
                    openFreeSample(item);
                }
            }
        };

        ItemClickHandler detailHandler = new ItemClickHandler(getActivity(), adapter, subType) {
            @Override
            protected void handleFeatureAction(SkuUnit2.ItemHolder<?> item, EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().reportProductReview(item, feature);
                }
            }

            @Override
            protected void handleItemAction(SkuUnit2.ItemHolder<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.returnedFromItem = true;
                    openDetail(item);
                }
            }
        };

        moreInfoHandler.setCallback(callback);
        cartHandler.setCallback(callback);
        freeSampleHandler.setCallback(callback);
        detailHandler.setCallback(callback);

        adapter.setQuaternaryAction(moreInfoHandler);
        // A custom trigger replaces the cart handler entirely, so cartHandler then never fires.
        adapter.setSecondaryAction(callbackTrigger == null ? cartHandler : callbackTrigger);
        adapter.setTertiaryAction(freeSampleHandler);
        adapter.setFifthAction(detailHandler);

        return adapter;
    }

    /**
     * Sets up a gate to toggle the permit of SkuItem selections
     * @param adapter The adapter to define SkuItem actions, surely a Selectable Adapter
     * @param gate The gate to open or to close the permit of item selection
     * @return The SkuItemAdapter
     */
    public <T extends EditingSessionAdapter<?, ?>> T bindTouchGate(T adapter, TouchGate gate) {
        adapter.setOnSelectAction(new SelectableAdapter.Trigger() {
            private final BarrierView.BarrierTouchListener barrierListener =
                (view, touchEvent, isInside) -> {
                    // A touch inside the barrier is passed through (false). A touch outside
                    // releases the gate and is consumed (true).
                    if (isInside) {
                        return false;
                    }
                    gate.release();
                    if (!gate.isActive()) {
                        // When the gate is released, ensure the deselectAll is performed
                        adapter.exitSelectionMode();
                    }
                    return true;
                };
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                // Every selection adds the same listener instance to the gate again.
                gate.addListener(barrierListener);
                return true;
            }
        });
        adapter.setOnDeselectAction((holder) -> {
            // Release the current barrier for re-select
            gate.release();
            return true;
        });
        adapter.setPrimaryAction(new ItemDeleteAction(adapter, gate));

        return adapter;
    }

    static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void openCart(SkuUnit2.ItemHolder<?> item) {
        action.openCart(getActivity(), item);
    }

    private void openFreeSample(SkuUnit2.ItemHolder<?> item) {
        action.openFreeSample(getActivity(), item);
    }

    private void openMoreInfo(SkuUnit2.ItemHolder<?> item) {
        action.openMoreInfo(getActivity(), item);
    }

    private void openDetail(SkuUnit2.ItemHolder<?> item) {
        action.openDetail(getActivity(), item);
    }

    private Activity getActivity() {
        return panel.getActivity();
    }

    /**
     * Deletion allower for a SelectableAdapter
     * @param <T> The type of item adapter which you can delete
     */
    private final class ItemDeleteAction<T extends EditingSessionAdapter<?, ?>> implements SelectableAdapter.Trigger {
        final T item;
        final TouchGate gate;

        private ItemDeleteAction(T item, TouchGate gate) {
            this.item = item;
            this.gate = gate;
        }

        /**
         * Deletes the selected item, release the touch gate when deselectAll all items
         * @param effectKey The key to the item deleting
         */
        private void finishDelete(String effectKey) {
            removeItemAndDb(effectKey);

            // The gate is released only when deselect succeeds and no item remains selected.
            if (item.deselect(item.getFirstSelectedPosition()) && !item.hasSelection()) {
                // Release the gate once no item remains selected
                gate.release();
                item.exitSelectionMode();
            }
        }

        private void removeItemAndDb(String effectKey) {
            // Selection shifts so it stays on the same item after removal. For example, with item
            // 5 selected, deleting 3 moves the selection to 4. With 3 selected, deleting 3 gives
            // 2. With 0 selected, deleting 0 gives -1, which is clamped to 0. With no selection
            // (-1), the selection is cleared instead.
            int deleteFromPosition = item.getFirstSelectedPosition();
            int deletePosition = item.indexOfSku(effectKey);
            final int deletePositionAfterDeleting = deletePosition;
            // This is true when the deleted item is the selected one. It is passed on as
            // selectionChanged and then as needUpdatePanel.
            final boolean unnecessaryRefreshUI = deleteFromPosition == deletePosition;

            if (deleteFromPosition == -1) {
                item.clearSelection();
            } else {
                if (deletePosition >= 0 && deleteFromPosition >= deletePosition) {
                    // Ignore the selection for removing
                    deleteFromPosition--;
                }
                item.selectSingle(deleteFromPosition < 0 ? 0 : deleteFromPosition);
            }

            // The database delete runs asynchronously. The adapter row is removed right away
            // without waiting for its result, and failures are only logged.
            PanelDataCenter.deleteTemplate(isEffectMode(), effectKey)
                    .subscribe(result -> logDbDelete(effectKey, result), LogErrorConsumer.INSTANCE);

            onItemRemoved(deletePositionAfterDeleting, unnecessaryRefreshUI, effectKey);
        }

        private void logDbDelete(String effectKey, Boolean result) throws Exception {
            Log.d("ItemActionUnit", "deleteFromDb " + effectKey + ": " + result);
        }

        protected void onItemRemoved(int position, boolean selectionChanged, String key) {
            item.removeItem(position);
            Log.d("OnItemDeleted"," deletePosition: " +position);
            onItemDeleted(selectionChanged, key);
        }

        @Override
        public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {

            String effectKey = item.getItem(holder.getPosition()).getSkuKey();

            // Effect mode asks observeEffectTemplates, other modes ask
            // observeMissingEffectTemplate. A true result asks for confirmation in a dialog; false
            // deletes at once. The result is handled on the main thread because it may show a
            // dialog.
            Observable<Boolean> o = isEffectMode() ? PanelDataCenter.observeEffectTemplates(effectKey) :
                    PanelDataCenter.observeMissingEffectTemplate(effectKey);
            o.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onDeleteConfirm(effectKey, result), LogErrorConsumer.INSTANCE);

            return true;
        }

        private void onDeleteConfirm(String effectKey, Boolean result) throws Exception {
            if (result.booleanValue()) {
                new AlertDialog.StyledBuilder(SkuUnit.this.getActivity()).useNoTitleStyle()
                        .setTitleRes(R.string.beautifier_download_delete_warning)
                        .setPositiveButton(R.string.btn_yes, (dialog, which) -> onDeleteDialogYes(effectKey, dialog, which))
                        .setNegativeButton(R.string.btn_no, null).show();
            } else {
                finishDelete(effectKey);
            }
        }

        private void onDeleteDialogYes(String effectKey, DialogInterface dialog, int which) {
            finishDelete(effectKey);
        }
    }

    /**
     * A callback that when the item is deleted from a panel
     * @param needUpdatePanel Have to update the panel UI
     */
    protected void onItemDeleted(final boolean needUpdatePanel, final String key) {}

    /** Subclasses' hook for a SKU change (fromBackPress: the change came back from another page). */
    protected void onSkuChanged(boolean fromBackPress, String name) {}

    /** Subclasses' hook for the panel's on/off toggle of the given item. */
    protected void onToggleChanged(boolean toggleSelected, String guid) {}

    /**
     * Subclasses override this to switch the template lookup and delete away from effect mode.
     */
    protected boolean isEffectMode() {
        return true;
    }

    /**
     * Base trigger for SKU actions. It resolves the tapped item, fires the feature event and
     * callback, then runs the item action only when the network check allows.
     */
    public static abstract class ItemClickHandler implements SelectableAdapter.Trigger {
        private final Activity activity;
        private final EditingSessionAdapter<?, ?> item;
        private final ItemSubType subType;
        private Runnable completionCallback;

        public ItemClickHandler(Activity activity, EditingSessionAdapter<?, ?> item, ItemSubType subType) {
            this.activity = activity;
            this.item = item;
            this.subType = subType;
        }

        @Override
        public final boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            // Returning false reports the touch as unhandled.
            if (holder.getPosition() == -1) {
                // No adapter position
                return false;
            }

            SkuUnit2.ItemHolder<?> itemHolder = resolveHolder(holder);
            EventFeature feature = resolveFeature(holder);

            // A shop URL that allows purchase is dispatched even without a SKU item. Any other
            // item needs a non-null SKU item. In both cases the touch is reported as handled.
            if (itemHolder.isShopUrl() && itemHolder.isPurchaseAllowed()) {
                // Shop items skip the SKU item check
                dispatchAction(itemHolder, feature);
                return true;
            } else if (hasSkuItem(itemHolder)) {
                dispatchAction(itemHolder, feature);
            }
            return true;
        }

        private void dispatchAction(SkuUnit2.ItemHolder<?> itemHolder, EventFeature feature) {
            // The feature event and callback fire before the network check, so they still fire if
            // the network dialog is then cancelled.
            handleFeatureAction(itemHolder, feature);
            runCallback();
            checkNetworkThenRun(itemHolder);
        }

        void setCallback(Runnable completionCallback) {
            this.completionCallback = completionCallback;
        }

        private void runCallback() {
            if (completionCallback != null) {
                completionCallback.run();
            }
        }

        protected abstract void handleItemAction(SkuUnit2.ItemHolder<?> item);
        protected abstract void handleFeatureAction(SkuUnit2.ItemHolder<?> item, EventFeature feature);

        private static boolean hasSkuItem(SkuUnit2.ItemHolder<?> item) {
            if (null == item.getSkuItem()) {
                Log.wtf("ItemActionUnit", "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + item.getSkuGuid(), new Throwable("Sku item is null."));
                return false;
            }

            return true;
        }

        private void checkNetworkThenRun(SkuUnit2.ItemHolder<?> item) {
            final boolean isAvailable = YMKNetworkAPI.isAvailable();
            final boolean hasQrCodeFeatureAndValidQr = ConsultationModeUnit.hasQrCodeFeature();

            // With the QR-code feature, the action runs even offline. Otherwise Retry runs this
            // check again, so the dialog repeats until the network is back or the user cancels.
            if (isAvailable || hasQrCodeFeatureAndValidQr) {
                handleItemAction(item);
                return;
            }

            new AlertDialog.StyledBuilder(activity).useNoTitleStyle()
                    .setTitleRes(R.string.network_not_available)
                    .setPositiveButton(R.string.more_retry, (dialog, which) -> retryAfterDialog(item, dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setRotation(ConsultationModeUnit.getDisplayRotation()).show();
        }

        private void retryAfterDialog(SkuUnit2.ItemHolder<?> item, DialogInterface dialog, int which) {
            checkNetworkThenRun(item);
        }

        private SkuUnit2.ItemHolder<?> resolveHolder(SelectableAdapter.SelectableViewHolder holder) {
            return item.getItem(holder.getPosition()).getProductModel();
        }

        private EventFeature resolveFeature(SelectableAdapter.SelectableViewHolder holder) {
            BeautyMode beautyMode = item.getItem(holder.getPosition()).getBeautyMode();
            // For face contour and eye lashes, a non-null subType overrides the mode's own event
            // feature.
            if (beautyMode == BeautyMode.FACE_CONTOUR || beautyMode == BeautyMode.EYE_LASHES) {
                if (subType != null) {
                    return subType.getEventFeature();
                }
            }
            return beautyMode.getEventFeature();
        }
    }
}
