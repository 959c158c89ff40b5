/*
 * Drives the eye shadow editing panel: the user picks a palette category, a palette or
 * sub-palette, and a pattern, and each choice is written into the edit session's EyeShadowItem and
 * rendered through applyStyle. Palettes and patterns load on AsyncTask's thread pool and come back
 * on the main thread to PaletteFetchCallback and PatternFetchCallback. Those callbacks chain
 * through refreshPaletteAndPattern and fetchPatterns, and reach applyPaletteAndPattern when the
 * mode asks to apply. skuUnit2 holds the live SKU, palette and pattern, while the adapters hold
 * what is shown. The initPending flag and one pendingInit runnable hold back a refresh requested
 * mid-load until that load finishes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.EyeShadowItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimationUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SavePaletteDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import ui.dialogs.AlertDialog;

/**
 * Fragment state shared by all handlers. skuUnit2 is the selection source. paletteAdapter is
 * rebuilt whenever the SKU or category reloads, so handlers re-read the field rather than keeping
 * the old object. categoryAdapter is rebuilt on every category refresh and loses its selection
 * unless the caller reselects it.
 */
public final class EyeShadowPanel extends EditingSessionPanel {
    /**
     * Returned by getSkuPanelMode. Visibility changes are forwarded to onMenuVisibilityChange, and
     * the More button opens the palette browser and then tells it which palette is current.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.SkuEventReporter() {
        public void onSkuPanelVisibilityChanged(SkuPanel panel, int visibility) {
            EyeShadowPanel.this.onMenuVisibilityChange(EyeShadowPanel.this.skuUnit2, visibility);
        }

        public void onMoreButtonClick(SkuPanel a, int sei) {
            EyeShadowPanel.this.browserPanel.show();
            EyeShadowPanel.this.updatePaletteForSku(EyeShadowPanel.this.skuUnit2.getSelectedSku());
        }
    };
    /**
     * Fragment-scoped gate. fetchPalettes, fetchPatterns, applyStyle and the favorite click
     * handler return without effect when pass() is false, and the browser click listeners are
     * wrapped with it.
     */
    private final HangupFilters.HangupFilter hangupFilter = HangupFilters.forFragment(this);
    private ViewFlipper categoryFlipper;
    /**
     * SKU the current palette adapter was loaded for. fetchPalettes compares it with skuUnit2's
     * selected SKU to decide whether the adapter can be reused; it starts null, so the first fetch
     * reloads.
     */
    private SkuMetadata selectedSku;
    private RecyclerView categoryRecycler;
    private View tabContainerView;
    /**
     * Replaced by setupPaletteAdapter: for the default SKU it comes from panelController for the
     * selected category, otherwise it is an EyeShadowPaletteAdapter. Several methods branch on its
     * concrete class with instanceof.
     */
    private BaseColorAdapter<? extends PaletteAdapter.ActivatedItem, ?> paletteAdapter;
    private RecyclerView paletteRecycler;
    private EyeShadowPatternAdapter patternAdapter;
    private RecyclerView patternRecycler;
    private EyeShadowToolView toolViewHelper;

    /**
     * Package-private and read by the anonymous listeners and inner classes; holds the selected
     * SKU, palette and pattern that the save and apply methods read.
     */
    SkuUnit2 skuUnit2;
    private EyeShadowPanelController panelController;

    private ColorPickerUnit colorPickerUnit;
    /**
     * True from fetchPalettes until clearInitPending; while it is set, scheduleRefresh queues into
     * pendingInit instead of fetching.
     */
    private boolean initPending;

    private EyeShadowTabUnit tabUnit;
    private EyeShadowBrowserPanel browserPanel;
    private View browserContainer;

    private SkuUnit skuUnit;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    /**
     * Holds at most one deferred refresh. A later scheduleRefresh replaces an earlier queued one,
     * and clearInitPending runs it once and then resets it to a no-op.
     */
    private Runnable pendingInit = Runnables.doNothing();

    private final ColorPickerCallback colorPickerCallback = new ColorPickerCallback();
    /**
     * Both chains are built on first use and reused afterwards.
     */
    private ViewChain manualButtonChain;
    private ViewChain colorWidgetsChain;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.panel_eye_shadow, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The order matters. skuUnit2 must exist before setupSkuTool wraps its panel, and
        // setupSkuTool must run before setupPaletteAdapter binds to skuUnit. setupColorPanel must
        // create panelController before the palette adapter and the color picker use it.
        // setupCategoryAdapter must precede setupCategoryContainer, which attaches it. On this
        // first pass categoryAdapter is still null when setupPaletteAdapter runs, so it sees
        // PaletteCategory.UNDEFINED.
        setupCategoryFlipper();
        setupSkuUnit();
        setupSkuTool();
        setupColorPanel();
        setupPaletteAdapter();
        setupPaletteRecycler();
        setupPatternAdapter();
        setupPatternRecycler();
        setupCategoryAdapter();
        setupCategoryContainer();
        setupPaletteBrowser();
        setupToolView();
        // Guarantees an EyeShadowItem exists before setupColorPicker reads its colors.
        ensureEyeShadowItem();
        setupColorPicker();
    }

    private void setupColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, colorPickerCallback);
        // Links the picker to the controller's seek bar; panelController already exists because
        // setupColorPanel ran earlier.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{panelController.getSeekBarUnit()});
        applyEyeShadowColors(getEyeShadowItem());
    }

    /**
     * The picker is enabled only when the item has at least one color. For a list
     * CollectionUtils.isEmpty treats as empty, it is disabled and its colors are left unchanged.
     */
    private void applyEyeShadowColors(EyeShadowItem item) {
        if (!CollectionUtils.isEmpty(item.getColors())) {
            colorPickerUnit.setColors(item.getColors());
            colorPickerUnit.setEnabledState(true);
        } else {
            colorPickerUnit.setEnabledState(false);
        }
    }

    private void setupCategoryFlipper() {
        categoryFlipper = findView(R.id.categoryFlipper);
        // The fades run whenever the tab handlers switch the flipper's displayed child.
        categoryFlipper.setInAnimation(ViewAnimationUtils.fadeIn());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.fadeOut());
        tabUnit = new EyeShadowTabUnit(getView()) {
            @Override
            void onColorTabSelected(View v, int child, boolean sourceType) {
                // While the controller panel shows, the brand is reset and shimmer turned off only
                // when the tab flag is true; while it is hidden, the brand is always reset. The
                // browser button is shown only for the default SKU and is clickable on this tab.
                if (panelController.isPanelVisible()) {
                    if (sourceType) {
                        panelController.setShimmerActivated(false);
                        skuUnit2.setNormalBrand();
                    }
                } else {
                    skuUnit2.setNormalBrand();
                }
                setBrowserButtonVisible(skuUnit2.isDefaultSku());
                setBrowserButtonClickable(true);
                categoryFlipper.setDisplayedChild(child);
                setupScroll(paletteRecycler);
            }

            @Override
            void onPatternTabSelected(View view, int child, boolean visible) {
                categoryFlipper.setDisplayedChild(child);
                updateCategoryView(visible);
                setBrowserButtonVisible(skuUnit2.isDefaultSku());
                setBrowserButtonClickable(false);
                setupScroll(patternRecycler);
            }

            @Override
            void onOpenPaletteBrowser(View view) {
                updatePaletteForSku(skuUnit2.getSelectedSku());
                browserPanel.show();
                new YMKFeatureRoomOperationEvent.FeatureRoomEventBuilder(YMKFeatureRoomOperationEvent.Operation.UNFOLD).send();
            }
        };
        tabUnit.bindClickListeners();
    }

    /**
     * Does nothing while the flipper shows child 0. For the default SKU it acts only when
     * shouldUpdate is true, turning on shimmer and choosing the brand from the palette selection.
     * For any other SKU it switches to the custom brand and rebinds the tool view to skuUnit2.
     */
    private void updateCategoryView(boolean shouldUpdate) {
        if (categoryFlipper.getDisplayedChild() == 0) {
            return;
        }
        if (skuUnit2.isDefaultSku()) {
            if (shouldUpdate) {
                panelController.setShimmerActivated(true);
                refreshPaletteSelection();
            }
        } else {
            skuUnit2.setCustomBrand();
            toolViewHelper.bindSku(skuUnit2);
        }
    }

    /**
     * The custom brand needs a selection that is not the default item. For example, a selection on
     * the default position, or no selection at all, yields the normal brand.
     */
    private void refreshPaletteSelection() {
        if (!paletteAdapter.isDefaultPosition(paletteAdapter.getFirstSelectedPosition()) && paletteAdapter.hasSelection()) {
            skuUnit2.setCustomBrand();
            syncColorPanelToToolView();
        } else {
            skuUnit2.setNormalBrand();
        }
    }

    private void setupSkuUnit() {
        // A series change shows the alternate SKU panel, commits the series (which reloads
        // palettes with SERIES_CHANGE) and points the color picker at the new SKU guid. The SKU
        // listener shows the category container only for SKUs that SkuManager2.isPerfect accepts.
        skuUnit2 = new SkuUnit2.Builder(this).setSeriesChangeListener(new SkuUnit2.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit2 skuUnit2, SkuMetadata metadata, boolean isNewSku) {
                showSkuPanelAlt(skuUnit2);
                selectSeries(metadata);
                colorPickerUnit.setSkuId(metadata.getSkuGuid());
            }
        }).setSkuChangeListener(new SkuUnit2.SkuChangeListener() {
            @Override
            public void onSkuChanged(SkuUnit2 skuUnit, SkuMetadata sku) {
                tabContainerView.setVisibility(
                        SkuManager2.isPerfect(sku) ? View.VISIBLE : View.GONE);
            }

        }).withDefaultItems().build();

    }

    /**
     * setSelectedSku must come first. fetchPalettes reads skuUnit2's selected SKU and reloads when
     * it differs from selectedSku or when the mode requests palettes, which SERIES_CHANGE does.
     */
    private void selectSeries(SkuMetadata sku) {
        skuUnit2.setSelectedSku(sku);
        saveSkuMetadata(sku);
        fetchPalettes(InitMode.SERIES_CHANGE);
    }

    private void setupSkuTool() {
        // Wraps skuUnit2's panel to handle palette deletion. runAction deletes the palette with
        // the given id under a busy session, and doFinally closes that session on success or
        // error. Afterwards, update=true reloads the browser's category; otherwise, if only
        // default items remain, the five-color category is selected.
        skuUnit = new SkuUnit(skuUnit2.getPanel()) {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            protected void runAction(final boolean update, final String fix) {
                final BusySession scope = EyeShadowPanel.this.openBusySession();
                deletePalette(fix).doFinally(scope::close).subscribe(deleted -> {
                    if (update) {
                        browserPanel.loadCategory(getSelectedCategory());
                    } else if (paletteAdapter.hasNoNonDefaultItems()) {
                        selectFiveColorCategory();
                    }
                });
            }

            protected boolean shouldCloseOnError() {
                return false;
            }
        };
    }

    /**
     * Only SKUs accepted by SkuManager2.isPerfect update the browser. If the controller's colors
     * differ from the palette's stored colors and intensities, the browser receives Palette.EMPTY,
     * so no stored palette is marked as matching the edited one.
     */
    private void updatePaletteForSku(SkuMetadata sku) {
        if (SkuManager2.isPerfect(sku)) {
            EyeShadowPanelController.PaletteHolder holder = panelController.getCurrentPaletteState();
            boolean changed = hasColorChanged(holder);
            browserPanel.onSkuChanged(changed ? SkuUnit2.Palette.EMPTY : holder.getPalette());
        }
    }

    /**
     * visible is a View visibility constant. When the menu shows, the controller panel is hidden,
     * the manual button and color widgets go INVISIBLE, and the category list is rebuilt;
     * otherwise only the manual button is made visible. The category container is GONE for
     * non-default SKUs and otherwise copies the menu's visibility.
     */
    @Override
    public void onMenuVisibilityChange(SkuUnit2 skuUnit2, int visible) {
        super.onMenuVisibilityChange(skuUnit2, visible);
        if (visible == View.VISIBLE) {
            panelController.hidePanel();
            showManualButton();
            refreshCategoryAndPalette();
        } else {
            showManualButtonOnly();
        }
        tabContainerView.setVisibility(!skuUnit2.isDefaultSku() ? View.GONE : visible);
    }

    /**
     * Sets the manual button and the color widgets to INVISIBLE together, so they keep their
     * layout space while the SKU menu is open.
     */
    private void showManualButton() {
        if (manualButtonChain == null) {
            manualButtonChain = ViewChain.withView(getView(),
                    R.id.editingManualButton,
                    R.id.colorWidgets);
        }
        manualButtonChain.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores only the manual button; the color widgets keep whatever visibility they had.
     */
    private void showManualButtonOnly() {
        if (colorWidgetsChain == null) {
            colorWidgetsChain = ViewChain.of(findView(R.id.editingManualButton));
        }
        colorWidgetsChain.setVisibility(View.VISIBLE);
    }

    /**
     * The category is read before setupCategoryAdapter replaces the adapter and drops its
     * selection, and is then reselected by value. indexOfCategory falls back to the three-color
     * default and then to position 0.
     */
    private void refreshCategoryAndPalette() {
        PaletteCategory category = getSelectedCategory();
        setupCategoryAdapter();
        setupCategoryContainer();
        int index = indexOfCategory(categoryAdapter, category);
        categoryAdapter.selectSingle(index);
        RecyclerViewScrollUtils.postScrollToPosition(categoryRecycler, index, true);
    }

    /**
     * For the default SKU, palettes come from panelController's adapter for the selected category;
     * other SKUs use a plain EyeShadowPaletteAdapter. The adapter is bound to skuUnit for
     * deletion, and the NONE view type gets its own trigger.
     */
    private void setupPaletteAdapter() {
        paletteAdapter = skuUnit2.isDefaultSku() ?
                panelController.createPaletteAdapter(getActivity(), getSelectedCategory()) :
                new EyeShadowPaletteAdapter(getActivity());
        skuUnit.bindAdapter(paletteAdapter);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                // Tapping the already selected item skips the apply. Both paths refresh the
                // expanded sub-palette rows and report the click as handled.
                int position = holder.getAdapterPosition();
                if (position != paletteAdapter.getFirstSelectedPosition()) {
                    paletteAdapter.setSelectedPosition(position);
                    resetApplyEvent();
                    applyPaletteSelection();
                }
                updatePaletteScroll();
                return true;
            }
        });
        // One trigger serves the whole-palette item and all five sub-palette color item types.
        SelectableAdapter.Trigger trigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                return onPaletteTriggered(holder);
            }
        };
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(), trigger);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), trigger);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), trigger);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), trigger);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), trigger);
        paletteAdapter.setClickListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), trigger);
    }

    /**
     * A new position starts a fresh apply-event session and selects the palette. Patterns are then
     * refetched in BUILD_IMAGE mode, which applies once they arrive, and the choice is mirrored in
     * the browser.
     */
    private boolean onPaletteTriggered(SelectableAdapter.SelectableViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != paletteAdapter.getFirstSelectedPosition()) {
            resetApplyEvent();
            selectPaletteAt(position);
            browserPanel.selectInPalette(paletteAdapter.getItem(position).getPalette());
        }
        updatePaletteScroll();
        return true;
    }

    /**
     * Expands the selected row and a sibling, only for EyeShadowPaletteAdapter and only when a row
     * after position 0 is selected. Example: a selection at 4 whose palette id first resolves to 2
     * gives positions [4, 2] and scrolls to 4. If the id resolves to 4 itself, the pair is [4, 5]
     * and the scroll goes to 5.
     */
    private void updatePaletteScroll() {
        int count = paletteAdapter.getFirstSelectedPosition();
        if (count > 0 && paletteAdapter.getItemCount() > count && paletteAdapter instanceof EyeShadowPaletteAdapter) {
            List<Integer> positions = new ArrayList<>();
            positions.add(count);
            PaletteAdapter.ActivatedItem info = paletteAdapter.getItem(count);
            int selected = ((EyeShadowPaletteAdapter) paletteAdapter).indexOfPaletteId(info.getPalette().getGuid());
            positions.add((selected == count) ? count + 1 : selected);
            ((EyeShadowPaletteAdapter) paletteAdapter).setExpandedPositions(positions);
            int pos = Math.max(positions.get(0), positions.get(1));
            RecyclerViewScrollUtils.scrollToPosition(paletteRecycler, pos);
        }
    }

    /**
     * Handles the no-palette item. The pattern becomes Pattern2.EMPTY and the controller is reset;
     * for the default SKU it is also reselected with the empty pattern. The edit session gets the
     * palette, the empty pattern, the default SKU metadata and an empty color list. Patterns are
     * then refetched with UPDATE_ITEMS, which does not apply, and applyStyle renders with history
     * and thumbnail.
     */
    private void applyPaletteSelection() {
        SkuUnit2.Palette palette = paletteAdapter.getFirstSelectedItem().getPalette();
        SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.EMPTY;
        panelController.resetPalette();
        if (skuUnit2.isDefaultSku()) {
            panelController.selectPalette(palette);
            panelController.applyPatternColors(pattern, null);
        }
        patternAdapter.clearSelection();
        skuUnit2.setPalette(palette);
        savePalette(palette);
        skuUnit2.setPattern(pattern);
        savePatternId(pattern);
        saveSkuMetadata(SkuManager2.DEFAULT_SKU);
        saveColors(Collections.<YMKPrimitiveData.ColorData>emptyList());
        fetchPatterns(InitMode.UPDATE_ITEMS);
        applyStyle(true, true);
        onPanelShow();
    }

    /**
     * Looks the views up on each call, so the categoryAdapter built last is the one attached.
     */
    private void setupCategoryContainer() {
        tabContainerView = findView(R.id.eyeshadow_palette_category_container);
        categoryRecycler = tabContainerView.findViewById(R.id.theGridView);
        categoryRecycler.setAdapter(categoryAdapter);
    }

    /**
     * Each call builds a new adapter with no selection. A category tap records its event name and
     * selects it, hides the container, switches to the default SKU series (reloading its palettes
     * for that category) and opens the SKU panel.
     */
    private void setupCategoryAdapter() {
        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());
        categoryAdapter.setClickListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                PaletteCategory category = ((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getItem(holder.getAdapterPosition())).category;
                skuUnit2.setCategoryEventName(category.eventName);
                int position = holder.getAdapterPosition();
                categoryAdapter.selectSingle(position);
                tabContainerView.setVisibility(View.GONE);
                selectSeries(SkuManager2.DEFAULT_SKU);
                showSkuPanel(skuUnit2);
                return true;
            }
        });
    }

    /**
     * applyPaletteSku marks the palette as needing application. BUILD_IMAGE carries the apply
     * flag, so PatternFetchCallback finishes by calling applyPaletteAndPattern.
     */
    private void selectPaletteAt(int position) {
        paletteAdapter.setSelectedPosition(position);
        applyPaletteSku(paletteAdapter.getFirstSelectedItem().getPalette());
        fetchPatterns(InitMode.BUILD_IMAGE);
    }

    private void applyPaletteSku(SkuUnit2.Palette palette) {
        skuUnit2.setPalette(palette);
        skuUnit2.setNeedApply(true);
    }

    private void setupPaletteRecycler() {
        paletteRecycler = findView(R.id.paletteRecyclerView);
        paletteRecycler.setAdapter(paletteAdapter);
    }

    /**
     * A pattern tap first makes sure a real palette is selected: with no selection (-1) or the
     * default item, the first non-default palette is selected. Only a different pattern starts a
     * new apply session and runs selectPatternAt. Long clicks and the primary action are disabled
     * with Trigger.NONE.
     */
    private void setupPatternAdapter() {
        patternAdapter = new EyeShadowPatternAdapter(this, patternRecycler);
        patternAdapter.setClickListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                int pos = paletteAdapter.getFirstSelectedPosition();
                if (pos == -1 || paletteAdapter.isDefaultPosition(pos)) {
                    paletteAdapter.setSelectedPosition(paletteAdapter.firstNonDefaultPosition());
                    updatePaletteScroll();
                }
                int position = holder.getAdapterPosition();
                if (position != patternAdapter.getSelectedPosition()) {
                    resetApplyEvent();
                    selectPatternAt(position);
                }
                return true;
            }
        });
        patternAdapter.setLongClickListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(), SelectableAdapter.Trigger.NONE);
        patternAdapter.setPrimaryAction(SelectableAdapter.Trigger.NONE);
    }

    /**
     * For the default SKU the controller is also recolored with the new pattern and no stored
     * intensities. The palette and pattern are then saved and applied.
     */
    private void selectPatternAt(int position) {
        patternAdapter.setSelectedPosition(position);
        EyeShadowPatternAdapter.PatternItem info = (EyeShadowPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem();
        SkuUnit2.Pattern2 pattern = info.getPattern();
        skuUnit2.setPattern(pattern);
        if (skuUnit2.isDefaultSku()) {
            panelController.applyPatternColors(pattern, null);
        }
        updateCategoryView(true);
        applyPaletteAndPattern();
    }

    private void setupPatternRecycler() {
        patternRecycler = findView(R.id.patternRecyclerView);
        patternRecycler.setAdapter(patternAdapter);
    }

    private void setupColorPanel() {
        // checkNotNull fails fast if the fragment has no view yet. The visibility listener keeps
        // the tab row and the controller panel from showing together: the tabs go INVISIBLE while
        // the panel is VISIBLE.
        panelController = new EyeShadowPanelController(this, Preconditions2.checkNotNull(getView()));
        panelController.setVisibilityListener(new EyeShadowPanelController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                tabUnit.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        EyeShadowListener listener = new EyeShadowListener();
        panelController.setSelectionListener(listener);
        panelController.setChangeListener(listener);
        // An activated favorite view saves the item as a custom palette and shows the save dialog.
        // A non-activated one removes the palette stored in the edit session from favorites.
        // Clicks that hangupFilter blocks are ignored.
        panelController.setClickListener(new EyeShadowPanelController.PaletteClickListener() {
            @Override
            public void onPaletteClick(View view, PerfectStylePaletteAdapter.PaletteItem item) {
                if (!hangupFilter.pass()) {
                    return;
                }
                if (view.isActivated()) {
                    saveCustomPalette(item);
                    new SavePaletteDialog(getActivity()).show();
                    new YMKFeatureRoomOperationEvent.FeatureRoomEventBuilder(YMKFeatureRoomOperationEvent.Operation.FAVORITE).send();
                } else {
                    removeCurrentFavorite();
                }
            }
        });
        // ColorPickerCallback also receives the controller's intensity changes, which move the
        // picker to the touched color index.
        panelController.setIntensityListener(colorPickerCallback);
    }

    private void setupPaletteBrowser() {
        browserPanel = new EyeShadowBrowserPanel.Builder().
                setRootView(findView(R.id.paletteBrowser)).
                setHost(this).
                setPaletteController(skuUnit).
                setSkuSource(skuUnit2).
                build();
        // The browser starts hidden, and its backdrop is clickable only while the browser is
        // shown, so a tap outside it closes it.
        browserPanel.hide();
        final View container = setupBrowserContainer();
        browserPanel.setVisibilityListener(new EyeShadowBrowserPanel.VisibilityListener() {
            @Override
            public void onShown(boolean animate) {
                container.setClickable(true);
            }

            @Override
            public void onHidden(boolean animate) {
                container.setClickable(false);
            }
        });
        browserPanel.setSelectionListener(new EyeShadowBrowserPanel.SelectionListener() {
            @Override
            public void onSelected(SkuUnit2.Palette pkt, boolean repick) {
                // A re-pick while the palette list has only default items falls back to the
                // five-color category. Otherwise the chosen palette is restored and patterns are
                // refetched with BUILD_IMAGE, so the palette gets applied.
                if (repick && EyeShadowPanel.this.paletteAdapter.hasNoNonDefaultItems()) {
                    selectFiveColorCategory();
                    return;
                }
                resetApplyEvent();
                restorePalette(pkt);
                fetchPatterns(InitMode.BUILD_IMAGE);
            }
        });
        // Opens the eye shadow download page; the click passes through hangupFilter first.
        browserPanel.setMoreClickListener(HangupFilters.wrapClickListener(hangupFilter, new View.OnClickListener() {
            @Override
            public void onClick(View es) {
                skuUnit.openDownloadPage(CategoryType.EYE_SHADOWS, getString(R.string.beautifier_eye_shadow));
            }
        }));
    }

    /**
     * Returned so the browser's visibility listener can toggle the backdrop's clickability; a tap
     * on the backdrop hides the browser.
     */
    private View setupBrowserContainer() {
        browserContainer = findView(R.id.paletteBrowserContainer);
        browserContainer.setOnClickListener(HangupFilters.wrapClickListener(hangupFilter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePaletteBrowser();
            }
        }));
        browserContainer.setClickable(false);
        return browserContainer;
    }

    private void hidePaletteBrowser() {
        browserPanel.hide();
        browserContainer.setClickable(false);
    }

    /**
     * Selects the five-color category and reloads the default SKU's palettes for it through
     * selectSeries.
     */
    private void selectFiveColorCategory() {
        categoryAdapter.selectSingle(categoryAdapter.positionOf(PaletteCategory.COLOR_5));
        selectSeries(SkuManager2.DEFAULT_SKU);
    }

    /**
     * Example: when FAVORITE is missing from the adapter, this resolves to the three-color
     * default's position. If that is also missing it returns 0, so the result is never negative.
     */
    private static int indexOfCategory(EyeShadowPaletteCategoryAdapter adapter, PaletteCategory category) {
        int index = adapter.positionOf(category);
        if (index < 0) {
            index = defaultCategoryIndex(adapter);
        }
        return index < 0 ? 0 : index;
    }

    private static int defaultCategoryIndex(EyeShadowPaletteCategoryAdapter adapter) {
        return adapter.positionOf(PaletteCategory.DEFAULT_CATEGORY);
    }

    /**
     * The adapter's selection is checked after the controller call; if nothing is selected,
     * Palette.EMPTY is stored instead. The adapter is then reselected by guid, the sub-palettes
     * for that guid are shown, and the list scrolls to the selection.
     */
    private void restorePalette(SkuUnit2.Palette sourcePkt) {
        panelController.selectPalette(sourcePkt);
        if (!paletteAdapter.hasSelection()) {
            sourcePkt = SkuUnit2.Palette.EMPTY;
        }
        applyPaletteSku(sourcePkt);
        syncColorPanelToToolView();
        int position = paletteAdapter.indexOfPalette(sourcePkt.getGuid());
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.showSubPalettes(sourcePkt.getGuid());
        setupScroll(paletteRecycler);
    }

    private void setupToolView() {
        toolViewHelper = new EyeShadowToolView(this);
    }

    private void ensureEyeShadowItem() {
        MakeupState state = getEditSession();
        if (state.getEyeShadow() == null) {
            state.setEyeShadow(new EyeShadowItem());
        }
    }

    /**
     * The tool view mirrors the controller's colors only while the controller panel is visible.
     */
    private void syncColorPanelToToolView() {
        if (panelController.isPanelVisible()) {
            toolViewHelper.bindColors(panelController.getCurrentPaletteState().getColors());
        }
    }

    /**
     * Returns UNDEFINED (color count -1) before the category adapter exists or while nothing is
     * selected.
     */
    private PaletteCategory getSelectedCategory() {
        if (categoryAdapter == null || !categoryAdapter.hasSelection()) {
            return PaletteCategory.UNDEFINED;
        }
        return ((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getFirstSelectedItem()).category;
    }

    /**
     * Starts a new apply-event session; called before each user-driven palette or pattern change.
     */
    private static void resetApplyEvent() {
        YMKApplyBaseEvent.beginSession();
    }

    /**
     * Runs after palettes are in the adapter. For the default SKU with the reset flag, the
     * controller is reset and repopulated, and the browser is reloaded and told the palette, or
     * null if its colors were edited. With only the fetch flag, the browser is reloaded and then
     * synced. SERIES_CHANGE and HISTORY_CHANGE_FOR_PERFECT_STYLE carry both flags and take the
     * reset branch. SAVE_CUSTOM_PALETTE is the only mode without pattern fetching, so it clears
     * initPending here; the other modes clear it in PatternFetchCallback.
     */
    private void refreshPaletteAndPattern(InitMode initA) {
        SkuUnit2.Palette palette = resolvePalette(initA, skuUnit2.getPalette());
        updateDefault(palette);
        if (skuUnit2.isDefaultSku()) {
            panelController.showPanel();
            if (initA.shouldResetPerfectStyleUnit()) {
                panelController.resetPalette();
                applyPaletteState(palette, initA);
                EyeShadowPanelController.PaletteHolder holder = panelController.getCurrentPaletteState();
                SkuUnit2.Palette pkt = holder.getPalette();
                applyPaletteAsync(hasColorChanged(holder) ? null : pkt);
            } else if (initA.shouldFetchPalette()) {
                FutureUtils.attach(applyPaletteAsync(null),
                        HangupFilters.wrapCallback(HangupFilters.forFragment(this), new DefaultFutureCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                onPalettesShown((Boolean) o);
                            }

                            private void onPalettesShown(Boolean yes) {
                                updatePaletteForSku(skuUnit2.getSelectedSku());
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                            }
                        }));
            }
        }
        if (initA.shouldFetchPattern()) {
            fetchPatterns(initA);
        } else {
            clearInitPending();
        }
    }

    /**
     * A palette found in the adapter is selected and scrolled to. The exception is an EMPTY
     * palette on a default-SKU series change, which picks the first real palette instead. A
     * missing palette on a default-SKU series change also picks the first real palette. During a
     * history change a missing palette only clears the adapter selection, and any other miss
     * stores Palette.EMPTY.
     */
    private SkuUnit2.Palette resolvePalette(InitMode initA, SkuUnit2.Palette palette) {
        int palettePosition = indexOfPalette(palette);
        if (palettePosition >= 0) {
            if (skuUnit2.isDefaultSku() && initA == InitMode.SERIES_CHANGE && palette == SkuUnit2.Palette.EMPTY) {
                palette = selectFirstColor();
            } else {
                paletteAdapter.setSelectedPosition(palettePosition);
                setupScroll(paletteRecycler);
                updatePaletteScroll();
            }
        } else if (skuUnit2.isDefaultSku() && initA == InitMode.SERIES_CHANGE) {
            palette = selectFirstColor();
        } else if (initA.isHistoryChange()) {
            paletteAdapter.clearSelection();
        } else {
            palette = SkuUnit2.Palette.EMPTY;
            applyPaletteSku(palette);
        }
        return palette;
    }

    /**
     * Perfect-style adapters are searched by guid and then by palette id; other adapters use
     * positionOfPalette. A negative result means the palette is not listed.
     */
    private int indexOfPalette(SkuUnit2.Palette palette) {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            int i = paletteAdapter.indexOfPalette(palette.getGuid());
            if (i < 0) {
                i = ((PerfectStylePaletteAdapter) paletteAdapter).indexOfPaletteId(palette.getGuid());
            }
            return i;
        }
        return paletteAdapter.positionOfPalette(palette);
    }

    /**
     * For perfect-style adapters the palette comes from the item's copyState, so edited colors
     * carry over. When only default items exist, Palette.EMPTY is selected and stored.
     */
    private SkuUnit2.Palette selectFirstColor() {
        SkuUnit2.Palette palette;
        int position = paletteAdapter.firstNonDefaultPosition();
        if (position >= 0) {
            if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
                palette = ((PerfectStylePaletteAdapter.PaletteItem) ((PerfectStylePaletteAdapter) paletteAdapter).getItem(position)).copyState().getPalette();
            } else {
                palette = paletteAdapter.getItem(position).getPalette();
            }
        } else {
            palette = SkuUnit2.Palette.EMPTY;
        }
        paletteAdapter.setSelectedPosition(paletteAdapter.indexOfPalette(palette.getGuid()));
        applyPaletteSku(palette);
        return palette;
    }

    /**
     * Compares by identity with the EMPTY sentinel. With no palette the panel's default view is
     * shown; with any palette the alternate SKU panel is shown.
     */
    private void updateDefault(SkuUnit2.Palette palette) {
        if (palette == SkuUnit2.Palette.EMPTY) {
            onPanelShow();
        } else {
            showSkuPanelAlt(skuUnit2);
        }
    }

    private boolean isInitPending() {
        return initPending;
    }

    private void markInitPending() {
        initPending = true;
    }

    /**
     * The flag is cleared before the queued runnable runs, so a fetchPalettes it starts can mark
     * loading again. The slot is then reset, so each queued runnable runs once.
     */
    private void clearInitPending() {
        initPending = false;
        pendingInit.run();
        pendingInit = Runnables.doNothing();
    }

    /**
     * Marks loading first, so refresh requests that arrive meanwhile are queued. Modes that fetch
     * patterns hide the controller panel and its colors and return to the color tab unless they
     * carry the keep-tab flag. With the same SKU and no palette-fetch flag, the current adapter is
     * reused and refreshed at once. Otherwise the adapter and recycler are rebuilt and palettes
     * load on the thread pool.
     */
    private void fetchPalettes(final InitMode mode) {
        if (!hangupFilter.pass()) {
            return;
        }
        markInitPending();
        if (mode.shouldFetchPattern()) {
            panelController.hidePanelAndColors();
            if (!mode.shouldKeepTab()) {
                tabUnit.selectTab(tabUnit.colorTab);
            }
        }
        SkuMetadata curSku = skuUnit2.getSelectedSku();
        if (SkuMetadata.isSameSku(selectedSku, curSku) && !mode.shouldFetchPalette()) {
            refreshPaletteAndPattern(mode);
        } else {
            selectedSku = curSku;
            setupPaletteAdapter();
            setupPaletteRecycler();
            ListenableFutureTask task = ListenableFutureTask.create(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return loadPalettes();
                }

                private List<SkuUnit2.Palette> loadPalettes() throws Exception {
                    List<SkuUnit2.Palette> palettes = loadPaletteList();
                    // Loads the palette data and colors off the main thread.
                    for (SkuUnit2.Palette p : palettes) {
                        p.getPaletteData();
                        p.getColors();
                    }
                    return palettes;
                }

                // Runs on the worker thread. A non-default SKU returns all its palettes, and the
                // favorite category returns the user's saved palettes. Any other category asks for
                // palettes with its color count: COLOR_4 asks for 4, UNDEFINED for -1.
                private List<SkuUnit2.Palette> loadPaletteList() {
                    if (!skuUnit2.isDefaultSku()) {
                        return skuUnit2.getPalettes();
                    }
                    if (categoryAdapter.isFavoritePosition(categoryAdapter.getFirstSelectedPosition())) {
                        return skuUnit2.getUserPalettes();
                    }
                    return skuUnit2.getPalettes(getSelectedCategory().colorCount);
                }
            });
            // The result is delivered on the main thread through a fragment hangup-filter wrapper.
            // TaskCallback.cleanup closes the busy session opened here.
            Futures.addCallback(task,
                    HangupFilters.wrapCallback(HangupFilters.forFragment(this),
                            new PaletteFetchCallback(mode, openBusySession(1500L, 0))),
                    CallingThread.MAIN);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * Works like palette loading: the list is built on the thread pool and handed on the main
     * thread to PatternFetchCallback, whose mode decides whether to apply.
     */
    private void fetchPatterns(final InitMode type) {
        if (!hangupFilter.pass()) {
            return;
        }
        ListenableFutureTask task = ListenableFutureTask.create(this::fetchPatternList);
        Futures.addCallback(task,
                HangupFilters.wrapCallback(HangupFilters.forFragment(this),
                        new PatternFetchCallback(type, openBusySession(1500L, 0))),
                CallingThread.MAIN);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * With the default item selected, patterns come from the adapter for skuUnit2; otherwise they
     * come from skuUnit2. Guava's Lists.transform returns a lazy view, so each read of an element
     * builds a new PatternItem.
     */
    @SuppressWarnings("unchecked")
    private List fetchPatternList() throws Exception {
        BaseColorAdapter adapter = paletteAdapter;
        List<SkuUnit2.Pattern2> patterns = adapter.isDefaultPosition(adapter.getSelectedPosition()) ?
                adapter.getPatterns(skuUnit2) :
                skuUnit2.getPatterns();
        return Lists.transform(patterns, EyeShadowPatternAdapter.PatternItem::new);
    }

    /**
     * Persists the palette and pattern, and persists colors only when both are real. Colors come
     * from the controller for perfect-style SKUs and from the palette otherwise. With a
     * sub-palette, indexes [0, 3], stored intensities [60, 40] and five colors set colors 0 and 3
     * to 60 and 40, and two units are saved with mask indexes 0 and 1. Indexes past the color list
     * are skipped. Only a MODIFIED result from some step triggers applyStyle.
     */
    private void applyPaletteAndPattern() {
        SkuUnit2.Palette palette = currentPalette();
        SavingResult result = savePalette(palette);
        boolean modified = result.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + result.name());
        SkuUnit2.Pattern2 pattern = patternAdapter.hasSelection() ?
                ((EyeShadowPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern() :
                SkuUnit2.Pattern2.EMPTY;
        result = savePatternId(pattern);
        modified |= result.isSuccess();
        Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + result.name());
        if (palette != SkuUnit2.Palette.EMPTY && pattern != SkuUnit2.Pattern2.EMPTY) {
            String types = pattern.getGuid();
            String sku = palette.getGuid();
            List<YMKPrimitiveData.ColorData> colors = SkuManager2.isPerfectStyle(palette.getSkuGuid()) ?
                    panelController.getCurrentPaletteState().getSelectedColors() :
                    palette.getColors();

            if (!TextUtils.isEmpty(palette.getSubPaletteGuid())) {
                // blockingGet waits on the calling thread for the stored sub-palette intensities.
                List<Integer> positions = (List<Integer>) PanelDataCenter.getSubPaletteIntensities(types, sku, palette.getSubPaletteGuid()).blockingGet();
                for (int i = 0; i < palette.getSubPaletteIndexes().size(); i++) {
                    if (i < positions.size() && palette.getSubPaletteIndexes().get(i) < colors.size()) {
                        colors.get(palette.getSubPaletteIndexes().get(i)).setIntensity(positions.get(i));
                    }
                }
                List<EyeShadowItem.ColorUnit> colorUnits = new ArrayList<>();
                for (int i = 0; i < palette.getSubPaletteIndexes().size(); i++) {
                    if (palette.getSubPaletteIndexes().get(i) < colors.size()) {
                        colorUnits.add(new EyeShadowItem.ColorUnit(types, sku, palette.getSubPaletteIndexes().get(i), i, colors));
                    }
                }
                result = saveColorUnits(colorUnits);
            } else {
                fillColors(colors, PanelDataCenter.getColorIntensities(types, sku).blockingGet());
                result = saveColors(colors);
            }
            modified |= result.isSuccess();
            Log.d("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)=" + result.name());
        }
        if (modified) {
            applyStyle(true, true);
        }
    }

    /**
     * For perfect-style adapters this returns the palette from the item's copyState, which carries
     * edits; with no selection it returns the EMPTY sentinel.
     */
    private SkuUnit2.Palette currentPalette() {
        if (!paletteAdapter.hasSelection()) {
            return SkuUnit2.Palette.EMPTY;
        }
        return paletteAdapter instanceof PerfectStylePaletteAdapter ?
                ((PerfectStylePaletteAdapter.PaletteItem) ((PerfectStylePaletteAdapter) paletteAdapter).getFirstSelectedItem()).copyState().getPalette() :
                paletteAdapter.getFirstSelectedItem().getPalette();
    }

    /**
     * Creates and installs an item when the session has none, so callers never get null.
     */
    private EyeShadowItem getEyeShadowItem() {
        MakeupState makeupState = getEditSession();
        EyeShadowItem item = makeupState.getEyeShadow();
        if (item == null) {
            item = new EyeShadowItem();
            makeupState.setEyeShadow(item);
        }
        return item;
    }

    /**
     * When both ids are empty (null or ""), the stored id is normalized to "" and the result is
     * UNCHANGED; equal ids are also UNCHANGED. Otherwise the SKU metadata is saved first. When
     * that installs a new EyeShadowItem, the id must go on the new item, which is why the item is
     * read again.
     */
    private SavingResult savePalette(SkuUnit2.Palette palette) {
        EyeShadowItem oldItem = getEyeShadowItem();
        String oldSku = oldItem.getPaletteId();
        String newSku = palette.getGuid();
        if (TextUtils.isEmpty(oldSku) && TextUtils.isEmpty(newSku)) {
            oldItem.setPaletteId("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(oldSku, newSku)) {
            return SavingResult.UNCHANGED;
        }
        EyeShadowItem newItem = saveSkuMetadata(skuUnit2.getSelectedSku()).isSuccess() ? getEyeShadowItem() : oldItem;
        newItem.setPaletteId(palette.getGuid());
        return SavingResult.MODIFIED;
    }

    /**
     * Follows the same rules as savePalette, applied to the pattern id.
     */
    private SavingResult savePatternId(SkuUnit2.Pattern2 pattern) {
        EyeShadowItem oldItem = getEyeShadowItem();
        String oldPatternId = oldItem.getPatternId();
        String newPatternId = pattern.getGuid();
        if (TextUtils.isEmpty(oldPatternId) && TextUtils.isEmpty(newPatternId)) {
            oldItem.setPatternId("");
            return SavingResult.UNCHANGED;
        }
        if (TextUtils.equals(oldPatternId, newPatternId)) {
            return SavingResult.UNCHANGED;
        }
        EyeShadowItem newItem = saveSkuMetadata(skuUnit2.getSelectedSku()).isSuccess() ? getEyeShadowItem() : oldItem;
        newItem.setPatternId(pattern.getGuid());
        return SavingResult.MODIFIED;
    }

    /**
     * Compared through sameColors, so a change in count, order or any intensity counts as
     * modified.
     */
    private SavingResult saveColors(List<YMKPrimitiveData.ColorData> colors) {
        MakeupItem item = getEyeShadowItem();
        if (sameColors(item.getColors(), colors)) {
            return SavingResult.UNCHANGED;
        }
        MakeupItem newItem = saveSkuMetadata(skuUnit2.getSelectedSku()).isSuccess() ? getEyeShadowItem() : item;
        newItem.setColors(colors);
        return SavingResult.MODIFIED;
    }

    /**
     * Unit lists are compared position by position with ColorUnit.isSame.
     */
    private SavingResult saveColorUnits(List<EyeShadowItem.ColorUnit> colorUnits) {
        EyeShadowItem item = getEyeShadowItem();
        if (sameColorUnits(item.getUnits(), colorUnits)) {
            return SavingResult.UNCHANGED;
        }
        EyeShadowItem newItem = saveSkuMetadata(skuUnit2.getSelectedSku()).isSuccess() ? getEyeShadowItem() : item;
        newItem.setUnits(colorUnits);
        return SavingResult.MODIFIED;
    }

    /**
     * Compared by SKU guid. On a change, the session gets a new EyeShadowItem built from only the
     * new SKU and the old item's units, so the callers above re-read the item before writing their
     * own field.
     */
    private SavingResult saveSkuMetadata(SkuMetadata sku) {
        EyeShadowItem item = getEyeShadowItem();
        if (TextUtils.equals(item.getSkuMetadata().getSkuGuid(), sku.getSkuGuid())) {
            return SavingResult.UNCHANGED;
        }
        EyeShadowItem newItem = new EyeShadowItem(sku, item.getUnits());
        getEditSession().setEyeShadow(newItem);
        return SavingResult.MODIFIED;
    }

    /**
     * Skipped when the hangup filter blocks. execute=true records history, renders and refreshes
     * the thumbnail; false only renders, which is used for paused controller selections. autoTrace
     * is passed as the user-click flag, and a MakeupState built from the edit session is what gets
     * applied.
     */
    private void applyStyle(boolean autoTrace, boolean execute) {
        if (!hangupFilter.pass()) {
            return;
        }
        if (paletteAdapter.hasSelection()) {
            updateDefault(currentPalette());
        }
        applyEyeShadowColors(getEyeShadowItem());
        BeautifierTaskInfo type = execute ?
                BeautifierTaskInfo.builder().setHistory().setRender().setThumbnail().build() :
                BeautifierTaskInfo.builder().setRender().build();
        applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), type).
                setListener(Stylist.getInstance().applyCallback).
                setUserClick(autoTrace).
                build());
    }

    /**
     * Rebuilds the colors the palette shows: all of them, or only those at existing sub-palette
     * indexes (indexes [1, 4] on a 3-color palette keep one color). Stored intensities for the
     * current pattern are filled in. Any difference from the holder's colors, including shimmer or
     * glitter, counts as changed. blockingGet waits on the calling thread.
     */
    private boolean hasColorChanged(EyeShadowPanelController.PaletteHolder holder) {
        List<YMKPrimitiveData.ColorData> colors = holder.getColors();
        SkuUnit2.Palette palette = holder.getOrigin();
        List<YMKPrimitiveData.ColorData> originalColors = palette.getColors();

        List<YMKPrimitiveData.ColorData> showingColors = new ArrayList<>();
        if (TextUtils.isEmpty(palette.getSubPaletteGuid())) {
            showingColors.addAll(palette.getColors());
        } else {
            for (int pos : palette.getSubPaletteIndexes()) {
                if (pos < originalColors.size()) {
                    showingColors.add(originalColors.get(pos));
                }
            }
        }

        List<Integer> valueList = TextUtils.isEmpty(palette.getSubPaletteGuid()) ?
                PanelDataCenter.getColorIntensities(skuUnit2.getPattern().getGuid(), palette.getGuid()).blockingGet() :
                (List<Integer>) PanelDataCenter.getSubPaletteIntensities(skuUnit2.getPattern().getGuid(), palette.getGuid(), palette.getSubPaletteGuid()).blockingGet();
        fillColors(showingColors, valueList);
        return !sameColors(showingColors, colors);
    }

    /**
     * Order matters: lists of different length never match, and each pair must be equal and share
     * shimmer, intensity and glitter values.
     */
    private static boolean sameColors(List<YMKPrimitiveData.ColorData> colors, List<YMKPrimitiveData.ColorData> colors2) {
        if (colors.size() != colors2.size()) {
            return false;
        }
        for (int i = 0; i < colors.size(); i++) {
            YMKPrimitiveData.Color c1 = colors.get(i);
            YMKPrimitiveData.Color c2 = colors2.get(i);
            if (!c1.equals(c2) || c1.getShimmerIntensity() != c2.getShimmerIntensity()
                    || c1.getIntensity() != c2.getIntensity() || c1.getGlitterIntensity() != c2.getGlitterIntensity()) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameColorUnits(List<EyeShadowItem.ColorUnit> units, List<EyeShadowItem.ColorUnit> units2) {
        if (units.size() != units2.size()) {
            return false;
        }
        for (int i = 0; i < units.size(); i++) {
            if (!units.get(i).isSame(units2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check runs on the thread pool because hasColorChanged blocks. dirty makes the favorite
     * state VISIBLE, otherwise GONE. Shimmer needs a user palette and either no edits or a palette
     * guid that differs from its origin. Example: an edited user palette whose guid equals its
     * origin gets VISIBLE and no shimmer.
     */
    private void loadColorPreview(final EyeShadowPanelController.PaletteHolder holder) {
        ListenableFutureTask<Pair<Boolean, Boolean>> task = ListenableFutureTask.create(() -> computePreview(holder));
        FutureUtils.attach(task,
                HangupFilters.wrapCallback(HangupFilters.forFragment(this), new DefaultFutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onPreviewReady((Pair<Boolean, Boolean>) result);
                    }

                    private void onPreviewReady(Pair<Boolean, Boolean> pair) {
                        boolean dirty = pair.first;
                        boolean inStock = pair.second;
                        int visibility = dirty ? View.VISIBLE : View.GONE;
                        boolean shimmer = inStock && (!dirty || !holder.getPalette().getGuid().equals(holder.getOrigin().getGuid()));
                        panelController.applyFavoriteState(visibility, shimmer);
                        setupScroll(paletteRecycler);
                    }
                }));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private Pair<Boolean, Boolean> computePreview(EyeShadowPanelController.PaletteHolder holder) throws Exception {
        return new Pair<>(hasColorChanged(holder), PanelDataCenter.isUserPalette(holder.getPalette().getGuid()));
    }

    /**
     * With the setup-by-setting flag, the controller takes the colors stored in the edit session,
     * and the pattern is recolored with the controller's intensities, restoring the saved look.
     */
    private void applyPaletteState(SkuUnit2.Palette palette, InitMode mode) {
        panelController.selectPalette(palette);
        browserPanel.onSkuChanged(palette);
        if (mode.shouldSetupPerfectStyleBySetting()) {
            MakeupItem makeupItem = getEyeShadowItem();
            panelController.setPaletteColors(palette, makeupItem.getColors());
            panelController.applyPatternColors(skuUnit2.getPattern(), panelController.getCurrentPaletteState().getIntensities());
        }
    }

    /**
     * Leaves the current selection unchanged when the pattern is not listed.
     */
    private void selectPattern(SkuUnit2.Pattern2 pattern) {
        int position = patternAdapter.positionOf(pattern);
        if (position >= 0) {
            patternAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Runs onTemplateReady with the boolean that applySkuPanel emits.
     */
    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        return applySkuPanel(skuUnit2).flatMapCompletable(this::onTemplateReady);
    }

    /**
     * A true result becomes SERIES_CHANGE for the default SKU when the category changed, and
     * BUILD_IMAGE otherwise; a false result uses REENTER_PANEL. scheduleRefresh queues the mode if
     * a load is running, and the browser is hidden in every case.
     */
    private CompletableSource onTemplateReady(Boolean aBoolean) throws Exception {
        colorPickerUnit.setSkuId(skuUnit2.getSelectedSku().getSkuGuid());
        saveSkuMetadata(skuUnit2.getSelectedSku());
        syncPaletteCategory();
        boolean isSelectedCategoryChanged = selectCategoryForPalette();
        scheduleRefresh(aBoolean ?
                (skuUnit2.isDefaultSku() && isSelectedCategoryChanged ?
                        InitMode.SERIES_CHANGE :
                        InitMode.BUILD_IMAGE) :
                InitMode.REENTER_PANEL);
        hidePaletteBrowser();
        return Completable.complete();
    }

    /**
     * Only perfect-style adapters that already list skuUnit2's palette by id are resynced through
     * restorePalette.
     */
    private void syncPaletteCategory() {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            if (((PerfectStylePaletteAdapter) paletteAdapter).indexOfPaletteId(skuUnit2.getPalette().getGuid()) >= 0) {
                restorePalette(skuUnit2.getPalette());
            }
        }
    }

    /**
     * Rebuilds the category list and, for the default SKU, picks the category from the palette. A
     * custom-source palette goes to FAVORITE when that category exists. Another real palette goes
     * to the category matching its color count, or its sub-palette index count when it has
     * sub-palettes. The EMPTY palette keeps the previous category. Example: a 5-color palette with
     * sub-palette indexes [0, 2] selects COLOR_2. Non-default SKUs use the three-color default.
     */
    private boolean selectCategoryForPalette() {
        PaletteCategory prevCategory = getSelectedCategory();
        setupCategoryAdapter();
        setupCategoryContainer();
        int index = defaultCategoryIndex(categoryAdapter);
        if (skuUnit2.isDefaultSku()) {
            PaletteCategory newCategory = ((YMKPrimitiveData.Palette) skuUnit2.getPalette().getPaletteData()).getSourceType() == YMKPrimitiveData.SourceType.CUSTOM &&
                    categoryAdapter.positionOf(PaletteCategory.FAVORITE) >= 0 ?
                    PaletteCategory.FAVORITE :
                    skuUnit2.getPalette() != SkuUnit2.Palette.EMPTY ?
                            PaletteCategory.fromColorCount(CollectionUtils.isEmpty(skuUnit2.getPalette().getSubPaletteIndexes()) ?
                                    ((YMKPrimitiveData.Palette) skuUnit2.getPalette().getPaletteData()).getColorCount() :
                                    skuUnit2.getPalette().getSubPaletteIndexes().size()) :
                            prevCategory;
            index = indexOfCategory(categoryAdapter, newCategory);
        }
        categoryAdapter.selectSingle(index);
        RecyclerViewScrollUtils.postScrollToPosition(categoryRecycler, index, true);
        // Reports a change only when a category was selected before; the first selection after
        // UNDEFINED returns false.
        return ((EyeShadowPaletteCategoryAdapter.CategoryItem) categoryAdapter.getFirstSelectedItem()).category != prevCategory
                && prevCategory != PaletteCategory.UNDEFINED;
    }

    /**
     * Fetches at once when idle; otherwise replaces any queued refresh with this mode.
     */
    private void scheduleRefresh(final InitMode initA) {
        if (!isInitPending()) {
            fetchPalettes(initA);
        } else {
            pendingInit = new Runnable() {
                @Override
                public void run() {
                    fetchPalettes(initA);
                }
            };
        }
    }

    /**
     * Item updates do not refresh the list while the favorite category is shown.
     */
    protected void onItemsUpdated() {
        if (getSelectedCategory() != PaletteCategory.FAVORITE) {
            scheduleRefresh(InitMode.UPDATE_ITEMS);
        }
    }

    /**
     * Unchanged states are ignored. Otherwise skuUnit2 adopts the session state first and only
     * then is the panel resynced; errors are logged.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState state = event.getSessionState();
        if (!event.isStateChanged()) {
            return;
        }
        addDisposable(skuUnit2.applySession(state).ignoreElement().subscribe(
                () -> onHistoryChanged(state, event),
                LogErrorConsumer.INSTANCE
        ));
    }

    /**
     * Edit data without an eye shadow resets the SKU to the default. A category change under the
     * default SKU, or a palette change that hasPaletteChange detects, forces a palette reload with
     * HISTORY_CHANGE_FOR_PERFECT_STYLE. Otherwise HISTORY_CHANGE reuses the current list.
     */
    private void onHistoryChanged(SessionState state, ImageStateChangedEvent event) throws Exception {
        if (!(state.getEditData() == null || state.getEditData().getEyeShadow() != null)) {
            saveSkuMetadata(SkuManager2.DEFAULT_SKU);
        }
        boolean changed = selectCategoryForPalette();
        boolean hasChanged = hasPaletteChange(event);
        fetchPalettes(skuUnit2.isDefaultSku() && changed || hasChanged ?
                InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE :
                InitMode.HISTORY_CHANGE);
        showSkuPanelAlt(skuUnit2);
    }

    /**
     * Any missing level yields "".
     */
    private static String paletteIdOf(SessionState state) {
        if (state == null || (state.getEditData() == null) || (state.getEditData().getEyeShadow() == null)) {
            return "";
        }
        return state.getEditData().getEyeShadow().getPaletteId();
    }

    /**
     * oldId is read from the event's session state and newId from its previous state. A reload is
     * needed when the session's palette is not in the adapter. It is also needed when the previous
     * palette is a non-user palette that is in the adapter and differs from oldId.
     */
    private boolean hasPaletteChange(ImageStateChangedEvent event) {
        String oldId = paletteIdOf(event.getSessionState());
        String newId = paletteIdOf(event.getPreviousState());

        boolean needFetch = !TextUtils.isEmpty(oldId) && paletteAdapter.indexOfPalette(oldId) < 0;
        boolean needRefresh = !TextUtils.isEmpty(newId) &&
                !PanelDataCenter.isUserPalette(newId) && !TextUtils.equals(oldId, newId) &&
                paletteAdapter.indexOfPalette(newId) >= 0;

        return needFetch || needRefresh;
    }

    /**
     * Copies the intensity list onto the colors, starting at offset 0.
     */
    protected static void fillColors(List<YMKPrimitiveData.ColorData> colors, List<Integer> details) {
        TemplateConsts.PrimitiveDefaults.fillFromList(colors, details, 0);
    }

    /**
     * Refuses to save past 100 user palettes. When the save returns an empty id, the controller is
     * reset and an error is shown. Both dialogs appear only while the activity is alive. The new
     * palette is committed only if the session's palette is the item's origin or its edited copy.
     */
    private void saveCustomPalette(PerfectStylePaletteAdapter.PaletteItem info) {
        if (HangupFilters.isActivityAlive(getActivity()) &&
                skuUnit2.getUserPalettes().size() >= 100) {
            new AlertDialog.StyledBuilder(getActivity())
                    .useNoTitleStyle()
                    .setTitleRes(R.string.beautifier_my_palette_reach_maximum)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }
        String id = PanelDataCenter.saveCustomPalette(
                (YMKPrimitiveData.Palette) info.getPalette().getPaletteData(),
                (YMKPrimitiveData.Pattern) skuUnit2.getPattern().getPatternData(),
                info.copyState().getColors());
        if (HangupFilters.isActivityAlive(getActivity()) && TextUtils.isEmpty(id)) {
            panelController.resetPalette();
            new AlertDialog.StyledBuilder(getActivity())
                    .useNoTitleStyle()
                    .setTitleRes(R.string.CAF_Message_Info_Save_Error)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }
        String cur = getEyeShadowItem().getPaletteId();
        String origin = info.getPalette().getGuid();
        String candidate = info.copyState().getPalette().getGuid();
        boolean choose = TextUtils.equals(cur, origin) || TextUtils.equals(cur, candidate);
        // The saved palette belongs to the default SKU and is identified by the returned id.
        SkuUnit2.Palette pkt = new SkuUnit2.Palette(SkuManager2.DEFAULT_SKU, id);
        panelController.updatePaletteItem(pkt, info);
        if (choose) {
            commitPalette(pkt);
        }
    }

    /**
     * The id is stored and skuUnit2 is pointed at the palette. The controller's colors are saved,
     * and the current image state's edit data is applied to the edit session. The list then
     * reloads with SAVE_CUSTOM_PALETTE, which does not refetch patterns.
     */
    private void commitPalette(final SkuUnit2.Palette pkt) {
        savePalette(pkt);
        applyPaletteSku(pkt);
        saveColors(panelController.getCurrentPaletteState().getColors());
        updateStatusSession();
        fetchPalettes(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * Reloads the browser for the selected category. On success the browser is told the palette
     * unless null was passed; failures are ignored.
     */
    private ListenableFuture<Boolean> applyPaletteAsync(final SkuUnit2.Palette pkt) {
        return FutureUtils.attach(browserPanel.loadCategory(getSelectedCategory()),
                HangupFilters.wrapCallback(HangupFilters.forFragment(this), new DefaultFutureCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        onPalettesLoaded((Boolean) o);
                    }

                    private void onPalettesLoaded(Boolean yes) {
                        if (pkt != null) {
                            browserPanel.onSkuChanged(pkt);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                }));
    }

    /**
     * Applies only when the current image state has session edit data.
     */
    private void updateStatusSession() {
        EditSession imageState = StatusManager.getInstance().getCurrentImageState();
        if (!(imageState.getSessionState() == null || imageState.getSessionState().getEditData() == null)) {
            imageState.getSessionState().getEditData().applyTo(getEditSession());
        }
    }

    private void removeCurrentFavorite() {
        removeFavoritePalette(getEyeShadowItem().getPaletteId());
    }

    /**
     * The result is handled on the main thread, and errors are logged.
     */
    private void removeFavoritePalette(final String id) {
        PanelDataCenter.removeFavoritePalette(id, true).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Boolean paletteAccessible) -> onFavoriteRemoved(id, paletteAccessible),
                        LogErrorConsumer.INSTANCE);
    }

    /**
     * When the palette is still listed, its item is refreshed in the session, the controller and
     * the browser. It is removed from the browser's SKU list in every case.
     */
    private void onFavoriteRemoved(String pid, Boolean paletteAccessible) throws Exception {
        int position = paletteAdapter.indexOfPalette(pid);
        if (position >= 0) {
            PerfectStylePaletteAdapter.PaletteItem info = (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getItem(position);
            SkuUnit2.Palette pkt = info.getPalette();
            savePalette(pkt);
            panelController.updatePaletteItem(pkt, info);
            browserPanel.onSkuChanged(pkt);
        }
        browserPanel.removeSkuById(pid);
    }

    /**
     * The map step runs on the main thread after removal, so the adapter is changed there.
     */
    private Observable<Boolean> deletePalette(final String id) {
        return PanelDataCenter.removeFavoritePalette(id, true).
                observeOn(AndroidSchedulers.mainThread())
                .map((Boolean paletteAccessible) -> reselectAfterDelete(id, paletteAccessible));
    }

    /**
     * Only perfect-style adapters remove the row; PaletteStepper chooses the next selection before
     * removal shifts positions. The removal's boolean result passes through unchanged.
     */
    private Boolean reselectAfterDelete(String id, Boolean accessible) throws Exception {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter = (PerfectStylePaletteAdapter) paletteAdapter;
            int position = adapter.indexOfPaletteId(id);
            if (position >= 0) {
                new PaletteStepper(adapter, position) {
                    @Override
                    void select(int position) {
                        selectPaletteAt(position);
                    }
                }.run();
            }
        }
        return accessible;
    }

    /**
     * Null recyclers are ignored; the attached adapter must be a SelectableAdapter.
     */
    private static void setupScroll(RecyclerView v) {
        if (v != null) {
            RecyclerViewScrollUtils.scrollToPosition(v, ((SelectableAdapter) v.getAdapter()).getFirstSelectedPosition());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }

    /**
     * Entries of the category list. colorCount selects palettes by size, with 0 for favorites and
     * -1 for UNDEFINED. eventName is handed to skuUnit2 when a category is tapped.
     */
    enum PaletteCategory {
        UNDEFINED(-1, "", 0, ""),
        FAVORITE(0, SkuTemplateUtils.getImagePath("img_favorite_color.png"),
                R.string.eye_shadow_category_favorite, "Eyeshadow_favorite_color"),
        COLOR_5(5, SkuTemplateUtils.getImagePath("img_5color.png"),
                R.string.eye_shadow_category_5_colors, "Eyeshadow_5color"),
        COLOR_4(4, SkuTemplateUtils.getImagePath("img_4color.png"),
                R.string.eye_shadow_category_4_colors, "Eyeshadow_4color"),
        COLOR_3(3, SkuTemplateUtils.getImagePath("img_3color.png"),
                R.string.eye_shadow_category_3_colors, "Eyeshadow_3color"),
        COLOR_2(2, SkuTemplateUtils.getImagePath("img_2color.png"),
                R.string.eye_shadow_category_2_colors, "Eyeshadow_2color"),
        COLOR_1(1, SkuTemplateUtils.getImagePath("img_1color.png"),
                R.string.eye_shadow_category_1_colors, "Eyeshadow_1color");

        /**
         * Resolves to COLOR_3, the only entry with three colors. It is declared after the
         * constants, so values() is already filled when it runs.
         */
        static final PaletteCategory DEFAULT_CATEGORY = findDefault();
        public final int colorCount;
        public final String imagePath;
        public final int textRes;
        public final String eventName;

        PaletteCategory(int colorCount, String image, int string, String name) {
            this.colorCount = colorCount;
            this.imagePath = image;
            this.textRes = string;
            this.eventName = name;
        }

        private static PaletteCategory findDefault() {
            for (PaletteCategory x : values()) {
                if (x.colorCount == 3) {
                    return x;
                }
            }
            throw new AssertionError();
        }

        /**
         * Counts with no entry map to UNDEFINED; for example, 6 gives UNDEFINED and 0 gives
         * FAVORITE.
         */
        public static PaletteCategory fromColorCount(int colorCount) {
            for (PaletteCategory it : values()) {
                if (it.colorCount == colorCount) {
                    return it;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Flags per refresh mode. FETCH_PALETTE forces a reload even for the same SKU, and
     * FETCH_PATTERN chains a pattern load. DO_APPLY applies after patterns load.
     * SETUP_PERFECT_STYLE_BY_SETTING restores controller colors from the edit session, and
     * RESET_PERFECT_STYLE_UNIT resets the controller. DO_NOT_CHANGE_TAB keeps the current tab.
     * ON_HISTORY_CHANGE makes a missing palette clear the selection instead of storing EMPTY.
     */
    private enum InitMode {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT),
        SAVE_CUSTOM_PALETTE(Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT),
        REENTER_PANEL(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        HISTORY_CHANGE_FOR_PERFECT_STYLE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.SETUP_PERFECT_STYLE_BY_SETTING, Flag.RESET_PERFECT_STYLE_UNIT, Flag.DO_NOT_CHANGE_TAB, Flag.ON_HISTORY_CHANGE),
        UPDATE_ITEMS(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_NOT_CHANGE_TAB),
        SERIES_CHANGE(Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.RESET_PERFECT_STYLE_UNIT);

        private final Set<Flag> flags;

        /**
         * EnumSet.of needs at least one element, hence the separate first parameter.
         */
        InitMode(Flag fa, Flag... arrflag) {
            this.flags = EnumSet.of(fa, arrflag);
        }

        public final boolean shouldFetchPalette() {
            return this.flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean shouldFetchPattern() {
            return this.flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean shouldApply() {
            return this.flags.contains(Flag.DO_APPLY);
        }

        public final boolean shouldSetupPerfectStyleBySetting() {
            return this.flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING);
        }

        public final boolean shouldResetPerfectStyleUnit() {
            return this.flags.contains(Flag.RESET_PERFECT_STYLE_UNIT);
        }

        public final boolean shouldKeepTab() {
            return this.flags.contains(Flag.DO_NOT_CHANGE_TAB);
        }

        public final boolean isHistoryChange() {
            return this.flags.contains(Flag.ON_HISTORY_CHANGE);
        }

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE;

            private Flag() {
            }
        }

    }

    /**
     * MODIFIED is the only success value; callers OR the results together to decide whether to
     * apply.
     */
    private enum SavingResult {
        UNCHANGED(false), MODIFIED(true);
        private final boolean isSuccess;

        SavingResult(boolean success) {
            this.isSuccess = success;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    /**
     * Tab row with the color and pattern tabs and the browser button; the panel supplies the three
     * abstract callbacks.
     */
    private static abstract class EyeShadowTabUnit extends FeatureTabUnit {
        View.OnClickListener browserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EyeShadowTabUnit.this.onOpenPaletteBrowser(view);
            }
        };
        private final List<Tab> tabs;
        private final ColorTab colorTab;
        private final PatternTab patternTab;
        private final View tabContainer;
        private final View browserButton;

        EyeShadowTabUnit(View v) {
            super(v);
            tabContainer = v.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int tabPosition, boolean visibility) {
                    EyeShadowTabUnit.this.onColorTabSelected(view, tabPosition, visibility);
                }

                @Override
                protected String cleanup() {
                    return FeatureTabUnit.FeatureTab.PALETTE.getName();
                }
            };
            patternTab = new FeatureTabUnit.PatternTab() {
                @Override
                public void onTabSelected(View view, int tabPosition, boolean visibility) {
                    EyeShadowTabUnit.this.onPatternTabSelected(view, tabPosition, visibility);
                }
            };
            // This order defines the tab positions that getTabs exposes.
            tabs = Arrays.<Tab>asList(colorTab, patternTab);
            browserButton = v.findViewById(R.id.openPaletteBrowserBtn);
            browserButton.setOnClickListener(browserClickListener);
        }

        /**
         * Hidden with GONE, so the button takes no space.
         */
        void setBrowserButtonVisible(boolean visibility) {
            browserButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }

        void setBrowserButtonClickable(boolean clickable) {
            browserButton.setClickable(clickable);
        }

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

        final void setVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onOpenPaletteBrowser(View view);

        abstract void onColorTabSelected(View v, int child, boolean src);

        abstract void onPatternTabSelected(View view, int child, boolean visibility);
    }

    /**
     * Exposes skuUnit2 as the primary SKU panel; closing sends an eye shadow page-view event, and
     * refresh does nothing.
     */
    private final class EyeShadowDualSkuPanel extends EditingSessionPanel.DualSkuPanel {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuUnit2;
        }

        @Override
        public void onClose() {
            (new FeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow)).send();
        }

        public void refresh() {
        }
    }

    /**
     * Connects the color picker and the controller's intensity control to the edit session and to
     * the palette presets.
     */
    private final class ColorPickerCallback extends ColorPickerController.NoOpColorPickerController
            implements EyeShadowPanelController.IntensityListener {
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        ColorPickerCallback() {
        }

        /**
         * With sub-palettes, the colors are rebuilt from the palette data, the palette's stored
         * intensities are copied onto the sub-palette indexes, and units are saved. Example:
         * intensities [70, 30] with indexes [2, 4] set colors 2 and 4 to 70 and 30. Without
         * sub-palettes, the given colors are saved directly. The style is reapplied in both cases.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.ColorData> colors) {
            SkuUnit2.Pattern2 pattern = skuUnit2.getPattern();
            SkuUnit2.Palette palette = skuUnit2.getPalette();
            if (!CollectionUtils.isEmpty(palette.getSubPaletteIndexes())) {
                List<YMKPrimitiveData.ColorData> colorsOfPalette = PanelDataCenter.getColors((YMKPrimitiveData.Palette) palette.getPaletteData());
                for (int i = 0; i < ((YMKPrimitiveData.Palette) palette.getPaletteData()).getIntensities().size(); i++) {
                    if (i < palette.getSubPaletteIndexes().size() && palette.getSubPaletteIndexes().get(i) < colorsOfPalette.size()) {
                        colorsOfPalette.get(palette.getSubPaletteIndexes().get(i))
                                .setIntensity(((YMKPrimitiveData.Palette) palette.getPaletteData()).getIntensities().get(i));
                    }
                }
                List<EyeShadowItem.ColorUnit> colorUnits = new ArrayList<>();
                for (int i = 0; i < palette.getSubPaletteIndexes().size(); i++) {
                    if (palette.getSubPaletteIndexes().get(i) < colorsOfPalette.size()) {
                        colorUnits.add(new EyeShadowItem.ColorUnit(pattern.getGuid(), palette.getGuid(), palette.getSubPaletteIndexes().get(i), i, colorsOfPalette));
                    }
                }
                saveColorUnits(colorUnits);
            } else {
                saveColors(colors);
            }
            applyStyle(true, true);
        }

        /**
         * The current unit's color at its palette index is cached by SKU guid, palette guid and
         * index before the palette is rebuilt. The picker's palette index must be a valid unit
         * position.
         */
        @Override
        public Completable loadPalette() {
            SkuUnit2.Palette palette = skuUnit2.getPalette();
            EyeShadowItem.ColorUnit cu = getEyeShadowItem().getUnits().get(colorPickerUnit.getPaletteIndex());
            ColorCache.getInstance().addColorAt(palette.getSkuGuid(), palette.getGuid(), cu.getPaletteColorIndex(), new YMKPrimitiveData.PaletteColor(cu.getColors().get(cu.getPaletteColorIndex())));
            return buildPaletteAsync();
        }

        @Override
        public void onShow() {
            // Snapshots the palette into the preset holder when the picker opens.
            savePaletteInternal();
        }

        @Override
        public void onHide() {
            // Redraws the palette rows after the picker closes.
            paletteAdapter.notifyDataSetChanged();
        }

        @Override
        public void onIntensityChanged(int pos) {
            // Skips resetting the picker when the touched index is already active.
            if (colorPickerUnit.getPaletteIndex() == pos) {
                return;
            }
            colorPickerUnit.setPaletteIndex(pos);
        }

        /**
         * Each color is cached at its palette position: i itself, or the i-th sub-palette index
         * when a sub-palette is active. The chained steps then apply the colors, restore the
         * latest preset, close the busy session on any outcome, and drop the presets on success.
         */
        @Override
        public void onApply() {
            SkuUnit2.Palette palette = skuUnit2.getPalette();
            SkuUnit2.Pattern2 pattern = skuUnit2.getPattern();
            EyeShadowItem item = getState().getEyeShadow();
            List<YMKPrimitiveData.ColorData> colors = item.getColors();
            BusySession busy = EyeShadowPanel.this.openBusySession();
            for (int i = 0; i < colors.size(); i++) {
                int pos = TextUtils.isEmpty(palette.getSubPaletteGuid()) ? i : palette.getSubPaletteIndexes().get(i);
                ColorCache.getInstance().addColorAt(palette.getSkuGuid(), palette.getGuid(), pos, new YMKPrimitiveData.PaletteColor(colors.get(i)));
            }
            // Completable.defer delays each step until subscription, so the preset restore starts
            // only after applyColors completes.
            addDisposable(Completable.defer(
                    () -> applyColors(colors, item, palette, pattern)).
                    andThen(Completable.defer(() -> persistPalette(palette))).
                    observeOn(AndroidSchedulers.mainThread()).
                    doFinally(busy::close).
                    subscribe(() -> removePalettePreset(palette),
                            LogErrorConsumer.INSTANCE));
        }

        /**
         * With no colors there is nothing to apply. Otherwise the picker is refreshed and the
         * palette saved, and then the colors are persisted on the main thread.
         */
        private CompletableSource applyColors(List<YMKPrimitiveData.ColorData> colors, EyeShadowItem item, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) throws Exception {
            if (!CollectionUtils.isEmpty(colors)) {
                applyEyeShadowColors(item);
                return buildPaletteAsync().observeOn(AndroidSchedulers.mainThread()).andThen(
                        Completable.fromRunnable(() -> persistColors(colors, palette, pattern))
                );
            }
            return Completable.complete();
        }

        /**
         * setColors saves and renders, and then the preset for this palette, pattern and
         * sub-palette is dropped.
         */
        private void persistColors(List<YMKPrimitiveData.ColorData> colors, SkuUnit2.Palette palette, SkuUnit2.Pattern2 pattern) {
            setColors(colors);
            PalettePresetHolder.getInstance().removePalette(palette.getGuid(), pattern.getGuid(), palette.getSubPaletteGuid());
        }

        /**
         * Restores the latest preset for the palette and sub-palette into the stored palette data.
         */
        private CompletableSource persistPalette(final SkuUnit2.Palette palette) throws Exception {
            return Observable.just(PalettePresetHolder.getInstance().getLatestPalette(palette.getGuid(), palette.getSubPaletteGuid()))
                    .flatMapCompletable(this::toCompletable);
        }

        /**
         * A copy of the preset colors is passed to the restore.
         */
        private CompletableSource toCompletable(PalettePresetHolder.Palette p) throws Exception {
            return PanelDataCenter.restorePalette(p.getMajorId(),
                    p.getMinorId(),
                    PanelDataCenter.copyColors(p.getColors()));
        }

        /**
         * Drops all presets for the palette and sub-palette.
         */
        private void removePalettePreset(SkuUnit2.Palette palette) throws Exception {
            PalettePresetHolder.getInstance().removePalettes(palette.getGuid(), palette.getSubPaletteGuid());
        }


        /**
         * Opens the camera with the current SKU, palette, pattern and sub-palette; SkuItemGuid and
         * PaletteGuid both carry the palette guid.
         */
        @Override
        public void onRelease() {
            YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) skuUnit2.getPalette().getPaletteData();

            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit2.getPattern().getPatternData();

            Intent intent = new Intent(getContext(), CameraActivity.class)
                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                    .putExtra("SkuGuid", skuUnit2.getSelectedSku().getSkuGuid())
                    .putExtra("SkuItemGuid", palette.getGuid())
                    .putExtra("PatternGuid", pattern.getGuid())
                    .putExtra("PaletteGuid", palette.getGuid())
                    .putExtra("subPalette", skuUnit2.getPalette().getSubPaletteGuid());
            startActivity(intent);
        }


        @Override
        public void onCancel() {
            // Shows the compare view against getState, which reflects the preset colors.
            compareHandler.showCompare(colorPickerUnit, getState());
        }

        @Override
        public void onSave() {
            compareHandler.hideCompare(colorPickerUnit);
        }

        /**
         * When the controller panel is visible, its selected index and colors follow the picker.
         * The picker colors then go into the palette data. With a sub-palette they overwrite only
         * the listed positions: positions [1, 3] with picker colors [a, b] set entries 1 and 3.
         * Otherwise they replace the whole list. The palette and pattern data are read before
         * skuUnit2 is pointed at currentPalette(), and the sub-palette test reads the new palette.
         * Intensities are taken from the picker colors in order.
         */
        Completable buildPaletteAsync() {
            if (panelController.isPanelVisible()) {
                List<YMKPrimitiveData.ColorData> listOfPalette = colorPickerUnit.getSelectedColors();
                panelController.setSelectedColorIndex(colorPickerUnit.getPaletteIndex());
                panelController.syncColors(listOfPalette);
            }
            List<YMKPrimitiveData.ColorData> listOfColor = colorPickerUnit.getSelectedColors();
            YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) skuUnit2.getPalette().getPaletteData();
            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit2.getPattern().getPatternData();
            List<YMKPrimitiveData.ColorData> colorsOfPalette = PanelDataCenter.getColors(palette);
            skuUnit2.setPalette(currentPalette());
            if (!TextUtils.isEmpty(skuUnit2.getPalette().getSubPaletteGuid())) {
                List<Integer> positionList = skuUnit2.getPalette().getSubPaletteIndexes();
                for (int i = 0; i < listOfColor.size(); i++) {
                    if (i < positionList.size()) {
                        colorsOfPalette.set(positionList.get(i), listOfColor.get(i));
                    }
                }
                palette.setSubPaletteIndexes(positionList);
            } else {
                colorsOfPalette = listOfColor;
            }
            palette.setColors(colorsOfPalette);
            if (paletteAdapter.isCustomPalette(paletteAdapter.getFirstSelectedPosition()) && paletteAdapter instanceof EyeShadowPaletteAdapter) {
                ((EyeShadowPaletteAdapter) paletteAdapter).updateSubPaletteColors(colorsOfPalette, palette.getGuid());
            }
            List<Integer> colors = new ArrayList<>();
            for (YMKPrimitiveData.Color color : listOfColor) {
                colors.add(color.getIntensity());
            }
            palette.setIntensities(colors);
            return PanelDataCenter.savePaletteColors(skuUnit2.getPalette().getPaletteData(),
                    skuUnit2.getPattern().getPatternData(),
                    getEditSession().getStyleName(),
                    getBeautyMode());
        }

        /**
         * Returns a MakeupState built from the edit session. When presets hold colors for this
         * palette, pattern and sub-palette, each unit is rebuilt with those colors and keeps its
         * ids and indexes.
         */
        MakeupState getState() {
            YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) skuUnit2.getPalette().getPaletteData();

            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) skuUnit2.getPattern().getPatternData();

            MakeupState state = new MakeupState(getEditSession());
            List<YMKPrimitiveData.ColorData> colorsOfPalette = PalettePresetHolder.getInstance().getColors(palette.getGuid(), pattern.getGuid(), skuUnit2.getPalette().getSubPaletteGuid());
            if (!CollectionUtils.isEmpty(colorsOfPalette)) {
                EyeShadowItem item = state.getEyeShadow();
                List<EyeShadowItem.ColorUnit> colorUnits = new ArrayList<>();
                for (EyeShadowItem.ColorUnit cu : item.getUnits()) {
                    colorUnits.add(new EyeShadowItem.ColorUnit(cu.getPatternId(), cu.getPaletteId(), cu.getPaletteColorIndex(), cu.getPatternMaskIndex(), colorsOfPalette));
                }
                item.setUnits(colorUnits);
                state.setEyeShadow(item);
            }
            return state;

        }


        /**
         * Returns early when there is no eye shadow item or a preset already exists. Otherwise a
         * newer preset supplies the colors, each taking the intensity at the same index in the
         * first unit. Without one, the first unit's colors are copied, and each unit's index is
         * replaced by a cached color (keeping the unit's intensity) or by the unit's own color. At
         * least one unit is required. The result is saved under the palette id, the pattern id and
         * the sub-palette guid.
         */
        void savePaletteInternal() {
            EyeShadowItem item = getEditSession().getEyeShadow();
            if (item == null) {
                return;
            }
            boolean hasPaletteChanged =
                    !PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(), item.getPatternId(), skuUnit2.getPalette().getSubPaletteGuid());
            if (!hasPaletteChanged) {
                return;
            }
            PalettePresetHolder.Palette palette =
                    PalettePresetHolder.getInstance().getLatestPalette(item.getPaletteId(), skuUnit2.getPalette().getSubPaletteGuid());
            ImmutableList.Builder<YMKPrimitiveData.ColorData> builder = ImmutableList.builder();
            if (palette != null) {
                for (int i = 0; i < palette.getColors().size(); i++) {
                    YMKPrimitiveData.Color sourceColor = palette.getColors().get(i);
                    YMKPrimitiveData.ColorData newColor = new YMKPrimitiveData.ColorData(sourceColor);
                    newColor.setIntensity(item.getUnits().get(0).getColors().get(i).getIntensity());
                    builder.add(newColor);
                }
            } else {
                List<YMKPrimitiveData.ColorData> colors = new ArrayList<>(item.getUnits().get(0).getColors());
                for (EyeShadowItem.ColorUnit unit : item.getUnits()) {
                    if (ColorCache.getInstance().hasColorAt(skuUnit2.getPalette().getSkuGuid(), skuUnit2.getPalette().getGuid(), unit.getPaletteColorIndex())) {
                        YMKPrimitiveData.Color color = ColorCache.getInstance().getColorAt(skuUnit2.getPalette().getSkuGuid(), skuUnit2.getPalette().getGuid(), unit.getPaletteColorIndex());
                        if (color != null) {
                            YMKPrimitiveData.ColorData newColor = new YMKPrimitiveData.ColorData(color);
                            newColor.setIntensity(unit.getColors().get(unit.getPaletteColorIndex()).getIntensity());
                            colors.set(unit.getPaletteColorIndex(), newColor);
                        } else {
                            colors.set(unit.getPaletteColorIndex(), unit.getColors().get(unit.getPaletteColorIndex()));
                        }
                    } else {
                        colors.set(unit.getPaletteColorIndex(), unit.getColors().get(unit.getPaletteColorIndex()));
                    }
                }
                builder.addAll(colors);
            }
            PalettePresetHolder.Palette pp = new PalettePresetHolder.Palette.PaletteBuilder().
                    setMode(getBeautyMode()).
                    setMajorId(item.getPaletteId()).
                    setMinorId(item.getPatternId()).
                    setLabel(skuUnit2.getPalette().getSubPaletteGuid()).
                    setColors(builder.build()).
                    build();
            PalettePresetHolder.getInstance().savePalette(pp);
        }
    }

    /**
     * Receives the controller's palette edits. A selection applies only when its flag is true, and
     * renders without history while autoPause is set; a palette change always applies with
     * history.
     */
    private final class EyeShadowListener implements EyeShadowPanelController.PaletteChangeListener, EyeShadowPanelController.SelectionListener {
        @Override
        public void onSelectionChanged(EyeShadowPanelController.PaletteHolder paletteHolder, boolean mode, boolean autoPause) {
            if (mode) {
                applyPaletteHolder(paletteHolder);
                applyStyle(false, !autoPause);
            }
        }

        @Override
        public void onPaletteChanged(EyeShadowPanelController.PaletteHolder paletteHolder) {
            applyPaletteHolder(paletteHolder);
            applyStyle(true, true);
        }

        /**
         * Starts a new apply session, reselects the pattern in the adapter, and saves the colors
         * and the origin palette. The selected row is then refreshed and its favorite state
         * recomputed off the main thread; that row must hold a perfect-style item.
         */
        private void applyPaletteHolder(EyeShadowPanelController.PaletteHolder paletteHolder) {
            resetApplyEvent();
            selectPattern(skuUnit2.getPattern());
            saveColors(paletteHolder.getColors());
            savePalette(paletteHolder.getOrigin());
            if (paletteAdapter.hasSelection()) {
                PerfectStylePaletteAdapter.PaletteItem i = (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getFirstSelectedItem();
                panelController.updatePaletteItem(i.getPalette(), i);
                loadColorPreview(i.copyState());
            }

        }
    }

    /**
     * Receives the pattern list for a refresh mode; the busy session is closed through
     * TaskCallback.
     */
    private final class PatternFetchCallback extends TaskCallback {
        PatternFetchCallback(InitMode mode, BusySession busy) {
            super(mode, busy);
        }

        @Override
        public void onSuccess(Object o) {
            onPatternsLoaded((List<EyeShadowPatternAdapter.PatternItem>) o);
        }

        private void onPatternsLoaded(List<EyeShadowPatternAdapter.PatternItem> items) {
            // The pattern adapter and recycler are rebuilt even for an empty list, so no stale
            // patterns stay shown.
            resetPatternAdapter();
            if (items == null || items.isEmpty()) {
                clearInitPending();
                return;
            }
            patternAdapter.replaceItems(items);
            // The apply modes (BUILD_IMAGE, SERIES_CHANGE) take the pattern from skuUnit2; the
            // other modes restore the id stored in the edit session.
            String pattern = (mode.shouldApply() ?
                    skuUnit2.getPattern().getGuid() :
                    getEyeShadowItem().getPatternId());
            int position = patternAdapter.indexOfSku(pattern);
            SkuUnit2.Pattern2 p;
            // A pattern is selected only if it is listed and the palette adapter supports
            // patterns; otherwise skuUnit2 gets Pattern2.EMPTY and the selection is cleared.
            if (position >= 0 && paletteAdapter.supportsPattern()) {
                patternAdapter.setSelectedPosition(position);
                p = ((EyeShadowPatternAdapter.PatternItem) patternAdapter.getFirstSelectedItem()).getPattern();
                setupScroll(patternRecycler);
            } else {
                p = SkuUnit2.Pattern2.EMPTY;
                skuUnit2.setPattern(p);
                patternAdapter.clearSelection();
            }
            // For the default SKU the controller is recolored, using stored intensities only when
            // the mode restores from settings, and the browser and favorite state are updated.
            if (skuUnit2.isDefaultSku()) {
                List<Integer> details = mode.shouldSetupPerfectStyleBySetting() ?
                        panelController.getCurrentPaletteState().getIntensities() : null;
                panelController.applyPatternColors(p, details);
                updatePaletteForSku(skuUnit2.getSelectedSku());
                loadColorPreview(panelController.getCurrentPaletteState());
            }
            updateCategoryView(true);
            if (mode.shouldApply()) {
                applyPaletteAndPattern();
            }
            // Cleared last, so a queued refresh runs only after this apply.
            clearInitPending();
        }

        private void resetPatternAdapter() {
            setupPatternAdapter();
            setupPatternRecycler();
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e("EyeShadowPanel", "PatternFetchCallback", t);
            // Cleared on failure as well, so queued refreshes still run.
            clearInitPending();
        }
    }

    private final class PaletteFetchCallback extends TaskCallback {
        PaletteFetchCallback(InitMode mode, BusySession busy) {
            super(mode, busy);
        }

        @Override
        public void onSuccess(Object o) {
            onPalettesLoaded((List<SkuUnit2.Palette>) o);
        }

        /**
         * A null or empty list clears loading and leaves the adapter as it was; otherwise the list
         * is installed and refreshPaletteAndPattern continues.
         */
        private void onPalettesLoaded(List<SkuUnit2.Palette> packetList) {
            if (packetList == null || packetList.isEmpty()) {
                clearInitPending();
                return;
            }
            paletteAdapter.setPalettes(packetList);
            refreshPaletteAndPattern(mode);
        }

        @Override
        public void onFailure(Throwable err) {
            Log.e("EyeShadowPanel", "PaletteFetchCallback", err);
            clearInitPending();
        }
    }

    /**
     * Carries the refresh mode to the main-thread handler; cleanup closes the busy session opened
     * when the task was scheduled.
     */
    private abstract static class TaskCallback<Result> extends DefaultFutureCallback<Result> {
        final InitMode mode;
        private final BusySession busy;

        TaskCallback(InitMode mode, BusySession busy) {
            this.mode = mode;
            this.busy = busy;
        }

        @Override
        public void cleanup() {
            busy.close();
        }
    }

    /**
     * Removes one perfect-style palette row and chooses what to select afterwards. Guids are
     * captured before removal because removal shifts positions. With rows [none, A, B, C] and B
     * selected, removing B selects C through select. Removing A keeps B, reselected at its new
     * index with selectSingle, which does not apply. Removing C while it is selected picks B.
     */
    private abstract static class PaletteStepper implements Runnable {
        private final PerfectStylePaletteAdapter adapter;
        private final int position;
        private String nextGuid;
        private String selectedGuid;

        PaletteStepper(PerfectStylePaletteAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            prepareNeighbors();
            adapter.removeItem(position);
            applyNeighbor();
        }

        /**
         * With no selection, nothing is chosen afterwards; removing a row after the selection
         * needs no action.
         */
        private void prepareNeighbors() {
            if (!adapter.hasSelection()) {
                return;
            }
            int index = adapter.getFirstSelectedPosition();
            if (position == index) {
                chooseNeighbor();
            } else if (position < index) {
                selectedGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getFirstSelectedItem()).getPalette().getGuid();
            }
        }

        /**
         * Prefers the next row, then the previous non-default row, then the first non-default row
         * if that is not the row being removed.
         */
        private void chooseNeighbor() {
            if (position + 1 < adapter.getItemCount()) {
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItem(position + 1)).getPalette().getGuid();
            } else if (position - 1 >= 0 && !adapter.isDefaultPosition(position - 1)) {
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItem(position - 1)).getPalette().getGuid();
            } else if (!adapter.hasNoNonDefaultItems() && adapter.firstNonDefaultPosition() != position) {
                nextGuid = ((PerfectStylePaletteAdapter.PaletteItem) adapter.getItem(adapter.firstNonDefaultPosition())).getPalette().getGuid();
            }
        }

        /**
         * select applies the chosen neighbour, while selectSingle only moves the highlight.
         */
        private void applyNeighbor() {
            if (nextGuid != null) {
                int index = adapter.indexOfPaletteId(nextGuid);
                select(index);
            } else if (!TextUtils.isEmpty(selectedGuid)) {
                int index = adapter.indexOfPaletteId(selectedGuid);
                adapter.selectSingle(index);
            }
        }

        /**
         * reselectAfterDelete routes this to selectPaletteAt.
         */
        abstract void select(int indexOfTypeFace);
    }
}
