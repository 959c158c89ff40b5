/*
 * Runs the foundation (BeautyMode.SKIN_TONER) editing panel. A series SKU unit supplies palettes,
 * a swatch grid adapter selects one, and a seek bar sets its intensity. Each change is written
 * into the edit session's foundation item and rendered through the Stylist. Palette lists load off
 * the main thread, and the adapter is rebuilt only when the SKU metadata differs from
 * lastMetadata, so clearing that field forces a rebuild. Grid position 0 is the no-foundation
 * item; any other position applies that palette's first color. A color picker unit can replace
 * that color with custom colors, kept per palette through PanelDataCenter, ColorCache and
 * PalettePresetHolder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ObservableAsyncTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuAdapterBinder;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import ui.dialogs.BusyIndicatorDialog;

public class FoundationPanel extends EditingSessionPanel {
    private RecyclerView colorRecyclerView;
    /**
     * Handed to the SKU panel through getSkuPanelMode, so SKU panel events for this panel reach
     * FoundationSkuPanelListener.
     */
    private final SkuPanel.SkuEventListener panelListener = new FoundationSkuPanelListener(this);

    /**
     * Fallback color indexes passed to resolveColorIndexes when a palette is newly selected,
     * giving an intensity of 20 unless the series resolves another value.
     */
    public static final SkuUnit2.ColorIndexes DEFAULT_CONFIG = new SkuUnit2.ColorIndexes.Builder()
            .setIntensity(20)
            .build();

    private FoundationBubbleController palettePresenter;
    private SeekBarUnit seekBarUnit;
    private FaceFoundationAdapter adapter;
    private SkuAdapterBinder skuAdapterBinder;
    /**
     * Metadata of the SKU whose palettes currently fill the adapter; null means no adapter has
     * been filled yet, or a rebuild is wanted.
     */
    private SkuMetadata lastMetadata;
    private ColorPickerUnit colorPickerUnit;
    /**
     * Package-visible so FoundationSkuPanelListener can return its unit as the primary SKU panel.
     */
    SkuUnit seriesUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and the seek bar must exist before the color picker is built, because the picker's
        // seek bars and callbacks use seekBarUnit and adapter.
        initViews();
        initColorPicker();
    }

    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> viewModels) {
                // A picker color change re-renders as a makeup change with preview and history,
                // without keeping the session's enhanced intensity mode.
                refreshSelection(true, true, false);
            }

            @Override
            public Completable loadPalette() {
                // Assumes a palette item is selected; the picker is only made active for a
                // foundation that has a SKU.
                SkuUnit2.Palette palete = ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem()).getPalette();
                // Records the selected palette in ColorCache before its picker colors are saved.
                ColorCache.getInstance().addColor(palete.getSkuItemGuid(), palete.getPaletteGuid());
                return applyColors();
            }

            @Override
            public void onShow() {
                savePalette();
            }

            @Override
            public void onHide() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
                SkuUnit2.Palette palate = ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem()).getPalette();
                // The compare state holds the colors saved for this palette in
                // PalettePresetHolder; with no saved preset, nothing is applied.
                final MakeupState.FoundationItem foundationItem = buildMakeupState().getFoundation();
                final List<YMKPrimitiveData.ColorData> viewModels = foundationItem.getColors();
                if(CollectionUtils.isEmpty(viewModels)) {
                    return;
                }

                applyFoundationItem(foundationItem);
                final BusySession busy = openBusySession();
                ColorCache.getInstance().removeColor(palate.getSkuItemGuid(), palate.getPaletteGuid());
                // The busy session closes whether saving succeeds or fails, and the first color is
                // applied on the main thread, because it touches views and the edit session.
                addDisposable(applyColors()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busy::close)
                        .subscribe(()->applyFirstColor(palate, viewModels), this::logError));
            }

            private void applyFirstColor(SkuUnit2.Palette palete, List<YMKPrimitiveData.ColorData> viewModels) throws Exception {
                // The palette's first color becomes the session's foundation color, keeping the
                // session's intensity mode.
                applyPalette(palete, viewModels.get(0), true);
                setColors(viewModels);
            }

            @Override
            public void onRelease() {
                // The extras let CameraActivity open on this feature type, series and palette, and
                // finish back to this screen.
                YMKPrimitiveData.ColorDescriptor palette = (YMKPrimitiveData.ColorDescriptor) ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem()).getPalette().getPaletteData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", seriesUnit.getSkuMetadata().getSkuGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid()));
            }

            @Override
            public void onCancel() {
                compareHandler.showCompare(colorPickerUnit, buildMakeupState());
            }

            @Override
            public void onSave() {
                compareHandler.hideCompare(colorPickerUnit);
            }

            private void logError(Throwable t) throws Exception {
                Log.e("FaceFoundationPanel", "[onReset] failed.", t);
            }

            Completable applyColors() {
                // The seek bar follows the intensity of the picker color at the current palette
                // index, so it matches the color being edited.
                seekBarUnit.setProgress(((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(colorPickerUnit.getPaletteIndex())).getIntensity());

                if (adapter.hasSelection()) {
                    ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem())
                            .setColors(colorPickerUnit.getSelectedColors());
                    adapter.notifyItemChanged(adapter.getSelectedPosition());
                }

                // Saves the selected palette's colors with the default pattern under the session's
                // style name and this beauty mode; the returned Completable does the saving when
                // subscribed.
                return PanelDataCenter.savePaletteColors((YMKPrimitiveData.ColorDescriptor) ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem()).getPalette().getPaletteData(), YMKPrimitiveData.PatternData.DEFAULT, getEditSession().getStyleName(), getBeautyMode());
            }

            MakeupState buildMakeupState() {
                YMKPrimitiveData.ColorDescriptor palette = (YMKPrimitiveData.ColorDescriptor) ((PaletteAdapter.ActivatedItem) adapter.getFirstSelectedItem()).getPalette().getPaletteData();
                // A copy of the session state, so the compare view can show preset colors without
                // changing the live session.
                MakeupState cmpState = new MakeupState(getEditSession());
                List<YMKPrimitiveData.ColorData> colors = PalettePresetHolder.getInstance().getColors(palette.getGuid(), YMKPrimitiveData.PatternData.DEFAULT.getGuid());

                if(!CollectionUtils.isEmpty(colors)) {
                    MakeupState.FoundationItem cmpItem = cmpState.getFoundation();
                    cmpItem.setColors(colors);
                    // Strength follows the first preset color's intensity; for example, a first
                    // color at 40 gives strength 40.
                    cmpItem.setStrength(colors.get(0).getIntensity());
                    cmpState.setFoundation(cmpItem);
                }
                return cmpState;
            }

            void savePalette() {
                MakeupState.MakeupItem palette = getEditSession().getFoundation();
                if(palette == null) {
                    return;
                }

                // A preset is saved only once per palette id and default pattern, so reopening the
                // picker does not overwrite colors saved earlier.
                if(!PalettePresetHolder.getInstance().hasPalette(palette.getPaletteId(), YMKPrimitiveData.PatternData.DEFAULT.getGuid())) {
                    List<YMKPrimitiveData.ColorData> colors = palette.getColors();

                    for(YMKPrimitiveData.ColorData color : colors) {
                        // Each color takes the item's strength cast to int, so 35.0 becomes
                        // intensity 35 in the saved preset.
                        color.setIntensity((int) palette.getStrength());
                    }

                    PalettePresetHolder.Palette p = new PalettePresetHolder.Palette.PaletteBuilder()
                            .setMode(getBeautyMode())
                            .setMajorId(palette.getPaletteId())
                            .setMinorId(YMKPrimitiveData.PatternData.DEFAULT.getGuid())
                            .setColors(colors)
                            .build();
                    PalettePresetHolder.getInstance().savePalette(p);
                }
            }
        });

        // The picker drives the panel's single seek bar, so picker colors and the slider share one
        // intensity.
        colorPickerUnit.setSeekBars(new SeekBarUnit[] {seekBarUnit});

        // Restores picker colors and active state from a foundation already in the session.
        if(getEditSession().getFoundation() != null) {
            applyFoundationItem(getEditSession().getFoundation());
        }
    }

    private void applyFoundationItem(MakeupState.FoundationItem foundationItem) {
        List<YMKPrimitiveData.ColorData> viewModels = foundationItem.getColors();

        // With no colors, or the no-SKU foundation from grid position 0, the picker is switched
        // off.
        if(CollectionUtils.isEmpty(viewModels) || foundationItem.getSkuGuid() == SkuManager.NO_SKU) {
            colorPickerUnit.setActive(false);
        } else {
            colorPickerUnit.setColors(viewModels);
            colorPickerUnit.setActive(true);
        }
    }

    private void initViews() {
        colorRecyclerView = findView(R.id.colorGridView);
        // Without an item animator, notifyItemChanged redraws a swatch without the default change
        // animation.
        colorRecyclerView.setItemAnimator(null);

        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int intensity, boolean primaryChange, boolean end) {
                // Only primary changes edit the makeup; while dragging, end is false, so the
                // update renders as a preview with history, and the final value renders the image
                // only.
                if (primaryChange) {
                    beginSession();
                    refreshSelection(false, !end, true);
                }
            }
        };

        seekBarUnit.setCallback(
                WorkUnitFactory.forEditView(this)
                        .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .build());

        seriesUnit = new SkuUnit.Builder(this)
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit seriesUnit, SkuMetadata newSeries, boolean byUser) {
                        // A new series reloads its palettes with toReload true, so the selected
                        // item's color and intensity are reset, and the picker is pointed at the
                        // new SKU.
                        showSkuPanelAlt(seriesUnit.unit());
                        loadPalettes(true, false, null, FinishCallback.NONE);
                        colorPickerUnit.setSkuId(newSeries.getSkuGuid());
                    }
                })
                .addSeekBarUnit(0, seekBarUnit)
                .useDefaultSeries()
                .build();

        skuAdapterBinder = new SkuAdapterBinder(seriesUnit.getPanel());
        palettePresenter = new FoundationBubbleController(this);
    }


    private void loadPalettes(final boolean toReload,
                              final boolean animateSelectionOldItem,
                              final MakeupState remoteMakeupState,
                              final FinishCallback callback) {
        final SkuMetadata currentMetadata = seriesUnit.getSkuMetadata();

        // When a saved state is being restored rather than reloaded, the seek bar takes its
        // foundation intensity before any item is selected.
        if(!toReload && remoteMakeupState != null) {
            MakeupState.MakeupItem item = remoteMakeupState.getSettingFor(BeautyMode.SKIN_TONER);
            if(item != null) {
                seekBarUnit.setProgress(intensityOf(item));
            }
        }

        // The adapter and click listeners are rebuilt only for a different SKU; the same SKU only
        // re-selects within the existing adapter.
        if (!SkuMetadata.isSameSku(lastMetadata, currentMetadata)) {
            adapter = new FaceFoundationAdapter(getActivity());

            adapter.setClickListener(FaceFoundationAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
                    palettePresenter.hideAll();
                    // Tapping the item that is already selected only hides the bubbles; a new tap
                    // starts an analytics session and clears the foundation.
                    if (viewHolder.getAdapterPosition() != adapter.getSelectedPosition()) {
                        beginSession();
                        selectNone(viewHolder.getAdapterPosition(), false, true);
                    }
                    return true;
                }
            });

            adapter.setClickListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
                @Override
                public boolean onTrigger(SelectableAdapter.SelectableViewHolder viewHolder) {
                    // Null until the first palette load succeeds, so color taps before then are
                    // not consumed.
                    if (lastMetadata == null) {
                        return false;
                    }

                    palettePresenter.bind(lastMetadata);
                    if (viewHolder.getAdapterPosition() != adapter.getSelectedPosition()) {
                        beginSession();
                        selectItem(viewHolder.getAdapterPosition(), false, true);
                    }
                    return true;
                }
            });

            // A busy indicator stays open until the background palette load completes;
            // CloseOnCancelTask closes it in cleanup.
            FutureUtils.attach(setupNewColorPicker(), new CloseOnCancelTask<List<SkuUnit2.Palette>>(openBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit2.Palette> result) {
                    final List<SkuUnit2.Palette> palettes = result;
                    applyPalettes(palettes);
                }

                public void applyPalettes(List<SkuUnit2.Palette> palettes) {
                    // The adapter is filled from seriesUnit.getPalettes(), and lastMetadata is set
                    // only here, so the next call takes the fast path.
                    adapter.setPalettes(seriesUnit.getPalettes());
                    colorRecyclerView.setAdapter(skuAdapterBinder.bind(adapter));
                    lastMetadata = currentMetadata;
                    refreshPalettes(toReload, animateSelectionOldItem, remoteMakeupState);
                    // The finish callback runs after the adapter is filled and the selection
                    // refreshed; setupSkuPanelAndColorPicker depends on this order.
                    callback.onFinished();
                }
            });

        } else {
            refreshPalettes(toReload, animateSelectionOldItem, remoteMakeupState);
            callback.onFinished();
        }
    }

    private void refreshPalettes(boolean toReload, boolean animateSelectionOldItem, MakeupState remoteMakeupState) {
        final boolean withStyle;
        // Style is kept only when a restored foundation exists and its intensity mode is enhanced;
        // with no restored state, it is always false.
        if(remoteMakeupState == null || remoteMakeupState.getFoundation() == null || !remoteMakeupState.getFoundation().getIntensityMode().isEnhanced()) {
            withStyle = false;
        } else {
            withStyle = true;
        }

        // After an image state change with no foundation in the restored data, the none item at 0
        // is selected.
        if(animateSelectionOldItem && (remoteMakeupState == null || remoteMakeupState.getFoundation() == null)) {
            selectNone(0, withStyle, toReload);
        } else {
            int position = adapter.positionOfPalette(seriesUnit.getPalette());

            // A palette missing from the adapter falls back to position 0, the none item.
            if (position == -1) {
                position = 0;
            }

            if (position >= 0) {
                selectItem(position, withStyle, toReload);
            }
        }

        // With the none item selected there is no palette to describe, so the bubbles are hidden;
        // otherwise they show data for the loaded SKU.
        if(setupColorPickerButton()) {
            palettePresenter.hideAll();
        } else {
            palettePresenter.bind(lastMetadata);
        }
    }

    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        // applySkuPanel emits the toReload flag that onTemplateLoaded passes on to loadPalettes.
        return applySkuPanel(seriesUnit.unit())
                .flatMapCompletable(this::onTemplateLoaded);
    }

    private CompletableSource onTemplateLoaded(Boolean toReload) throws Exception {
        // Restores palettes from the edit session, then runs setupSkuPanelAndColorPicker once they are
        // loaded.
        loadPalettes(toReload, false, getEditSession(), this::setupSkuPanelAndColorPicker);
        return Completable.complete();
    }

    private void setupSkuPanelAndColorPicker() {
        // Runs only after palettes are loaded, so the picker and SKU panel see the series chosen
        // by the template.
        colorPickerUnit.setSkuId(seriesUnit.getSkuMetadata().getSkuGuid());
        showSkuPanelAlt(seriesUnit.unit());
        if (setupColorPickerButton()) {
            setupQuickLaunch();
        }
    }

    private ListenableFuture<List<SkuUnit2.Palette>> setupNewColorPicker() {
        // Bridges ObservableAsyncTask into a ListenableFuture: getPalettes runs in the background,
        // and its result or error settles the future.
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackgroundWork(Void... params) throws Throwable {
                return seriesUnit.getPalettes();
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, Throwable e) throws Throwable {
                Log.e("FaceFoundationPanel", "getPalettes", e);
                future.setException(e);
            }
        }, new Void[0]);
        return future;
    }

    private boolean setupColorPickerButton() {
        // Position 0 is the no-foundation item; this is true when it is selected.
        return adapter.getSelectedPosition() == 0;
    }

    private void selectItem(int position, boolean updateRecentColor, boolean resetColorAndIntensity) {
        // Nothing changes unless adapter.select(position) returns true.
        if (adapter.select(position)) {
            adapter.setActivePosition(position, updateRecentColor);
            seriesUnit.setPalette(((PaletteAdapter.ActivatedItem) adapter.getItem(position)).getPalette());

            if (resetColorAndIntensity) {
                // On reset, the seek bar takes the series' default intensity, resolved with
                // DEFAULT_CONFIG, before the new palette is applied.
                seekBarUnit.setProgress(seriesUnit.unit().resolveColorIndexes(DEFAULT_CONFIG).getIntensity());
                refreshSelection(true, true, updateRecentColor);
            }

            RecyclerViewScrollUtils.scrollToPosition(colorRecyclerView, position);
        }
    }

    private void selectNone(int position, boolean updateRecentColor, boolean animateOldItem) {
        adapter.select(position);
        adapter.setActivePosition(position, updateRecentColor);
        // Clears the series palette so later palette lookups find no selection; the makeup is
        // re-rendered only when animateOldItem is set.
        seriesUnit.clearSelection();
        if (animateOldItem) {
            refreshSelection(true, true, updateRecentColor);
        }
        RecyclerViewScrollUtils.scrollToPosition(colorRecyclerView, position);
        setupQuickLaunch();
    }

    private void setupQuickLaunch() {
        onPanelShow();
        // The no-foundation item has no intensity to adjust, so the seek bar is hidden after
        // onPanelShow.
        seekBarUnit.setVisibility(View.INVISIBLE);
    }

    protected void onTaskCompleted() {
        // Clearing lastMetadata makes loadPalettes rebuild the adapter from the series' current
        // palettes.
        lastMetadata = null;
        loadPalettes(false, false, null, FinishCallback.NONE);
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        // Events that do not change the state are ignored, so no palette reload runs for them.
        if (!event.isStateChanged()) {
            return;
        }

        // The series unit applies the session first; palettes are then reloaded from its edit
        // data, with the none item selected if that data has no foundation.
        addDisposable(seriesUnit.unit().applySession(state).ignoreElement()
                .subscribe(()->initSessionData(state), e -> Log.e("FaceFoundationPanel", "[onImageStateChanged] applySession failed.", e)));
    }

    private void initSessionData(SessionState state) throws Exception {
        showSkuPanelAlt(seriesUnit.unit());
        loadPalettes(false, true, state.getEditData(), FinishCallback.NONE);
    }

    @Override
    public void onDestroyView() {
        // A new view gets a fresh adapter on its next palette load, since the old one belonged to
        // the destroyed RecyclerView.
        lastMetadata = null;
        super.onDestroyView();
    }

    private static int intensityOf(MakeupState.MakeupItem item) {
        return item.getColor().getIntensity();
    }

    private interface FinishCallback {
        /**
         * No-op callback for loads that need no follow-up once palettes are shown.
         */
        FinishCallback NONE = new FinishCallback() {
            @Override
            public void onFinished() {}
        };
        void onFinished();
    }

    /**
     * Future callback that closes its busy session in cleanup, so the indicator does not stay
     * open.
     */
    private abstract static class CloseOnCancelTask<Result> extends DefaultFutureCallback<Result> {
        final BusySession unit;

        CloseOnCancelTask(BusySession unit) {
            this.unit = unit;
        }

        @Override
        public void cleanup() {
            unit.close();
        }
    }

    private void refreshSelection(boolean makeupChanged, boolean useUIColor, boolean applyIntensity) {
        int position = adapter.getSelectedPosition();
        final SkuUnit2.Palette palette;
        final YMKPrimitiveData.ColorData uiColor;

        // A palette item uses a copy of its first color with the seek bar's intensity; for
        // example, a slider at 60 gives that color intensity 60. The none item uses color 0 at
        // intensity 0.
        if (position > 0) {
            palette = ((PaletteAdapter.ActivatedItem) adapter.getItem(position)).getPalette();
            List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors((YMKPrimitiveData.ColorDescriptor) palette.getPaletteData());
            uiColor = new YMKPrimitiveData.ColorData(colors.get(0));
            uiColor.setIntensity(seekBarUnit.getProgress());
        } else {
            palette = SkuUnit2.Palette.NONE;
            uiColor = new YMKPrimitiveData.ColorData(0);
            uiColor.setIntensity(0);
        }

        showSkuPanelAlt(seriesUnit.unit());
        // An active picker overrides the palette color with a copy of its first selected color;
        // otherwise the palette color is applied and the picker is re-synced with the result.
        if(colorPickerUnit.isActive()) {
            YMKPrimitiveData.ColorData first = new YMKPrimitiveData.ColorData((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(0));
            first.setIntensity(((YMKPrimitiveData.ColorData) colorPickerUnit.getSelectedColors().get(0)).getIntensity());
            applyPalette(palette, first, applyIntensity);
        } else {
            applyPalette(palette, uiColor, applyIntensity);
            applyFoundationItem(getEditSession().getFoundation());
        }

        // A UI-driven change renders a preview, the image and a history entry with the Stylist
        // callback; otherwise only the image is re-rendered, with no listener.
        BeautifierTaskInfo taskInfo = useUIColor ?
                BeautifierTaskInfo.builder().withPreview().withImage().withHistory().build() :
                BeautifierTaskInfo.builder().withImage().build();

        applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), taskInfo)
                .setListener(useUIColor ? Stylist.getInstance().applyCallback : null)
                .setChanged(makeupChanged)
                .build());
    }

    private void applyPalette(SkuUnit2.Palette palette, YMKPrimitiveData.ColorData uiColor, boolean applyIntensity) {
        // The none item yields a foundation with SKU NO_SKU, which applyFoundationItem treats as
        // turning the picker off.
        MakeupState.FoundationItem foundationItem = new MakeupState.FoundationItem(!setupColorPickerButton() ? palette.getSkuGuid() : SkuManager.NO_SKU);
        foundationItem.setPaletteId(palette.getPaletteGuid());
        foundationItem.setColor(uiColor);
        foundationItem.setStrength(uiColor.getIntensity());
        // The session's current intensity mode is kept only when applyIntensity is set and a
        // foundation already exists; otherwise it falls back to NORMAL.
        foundationItem.setIntensityMode(applyIntensity && getEditSession().getFoundation() != null ? getEditSession().getFoundation().getIntensityMode() : YMKPrimitiveData.FoundationIntensityMode.NORMAL);
        getEditSession().setFoundation(foundationItem);
    }

    void createTemplate() {
        int intensity = seekBarUnit.getProgress();

        // Adds 20 to intensity, capped at 100: 70 becomes 90, and 90 becomes 100. At 100, nothing
        // is re-rendered.
        if (intensity < 100) {
            intensity += 20;
            intensity = Math.min(intensity, 100);
            seekBarUnit.setProgress(intensity);
            refreshSelection(true, true, false);
        }
    }

    @Override
    public void onMenuVisibilityChange(SkuUnit2 seriesUnit, int visibility) {
        super.onMenuVisibilityChange(seriesUnit, visibility);
        // The adapter exists only after the first palette load, hence the null check before asking
        // about the none item.
        if(visibility == View.VISIBLE || (adapter != null && setupColorPickerButton())) {
            palettePresenter.hideAll();
        } else {
            palettePresenter.bind(seriesUnit.getSkuMetadata());
        }
    }

    private static void beginSession() {
        // Starts a new analytics apply session before a user-driven change.
        YMKApplyBaseEvent.beginSession();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return panelListener;
    }
}
