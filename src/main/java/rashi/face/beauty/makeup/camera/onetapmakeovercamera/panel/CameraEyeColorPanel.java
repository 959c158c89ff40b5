/*
 * Shows a two-list picker for eye-contact makeup, with patterns in one adapter and palettes in
 * another, and renders the chosen pair on the live camera through the effect controller. Clicks,
 * flings and SKU picks change the adapters and skuUnit, then call applyAsync.
 * createApplyConfiguration then reads the first selected palette and pattern, resolves their
 * colors, saves the setting and applies it. A color picker shares the palette adapter's state: its
 * controller saves edited palette colors, stores presets, and re-applies captured eye-color items
 * on cancel and save. Optional seek bars, switched on by a test config, override the color
 * progress and intensity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.utility.HangupFilters;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

public final class CameraEyeColorPanel extends CameraPatternPalettePanel {

    /**
     * Assigned only in setupCreated when the seek-bar test config is on, so it stays null
     * otherwise; every read below checks the same flag first.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit sizeSeekBar;
    /**
     * Built in onActivityCreated; logSkuSets and the apply callback dereference it, so neither may
     * run before that.
     */
    private ColorPickerUnit colorPicker;

    @Override
    protected int getLayoutResId() {
        // Under the seek-bar test, a layout containing the two seek bars is used, with separate
        // variants for video and camera mode.
        if (TestConfigHelper.getInstance().isSeekBarTestEnabled()) {
            if (camera.isVideoMode()) {
                return R.layout.panel_unit_live_2gridview_video_seekbar;
            } else {
                return R.layout.panel_unit_live_2gridview_camera_seekbar;
            }
        }

        return super.getLayoutResId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is built before the seek bars; both need the fragment view to exist.
        initColorPicker();
        setupCreated();
    }

    private void setupCreated() {
        if (TestConfigHelper.getInstance().isSeekBarTestEnabled()) {
            colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
                @Override
                protected void onChanged(int i, boolean localChange, boolean continuous) {
                    // Only user-made changes re-apply the effect, and each such step re-applies,
                    // including during continuous drags; programmatic progress updates do not.
                    if (localChange) {
                        applyCurrentEffect();
                    }
                }
            };
            colorSeekBar.setTitle(R.string.beautifier_color);

            sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
                @Override
                protected void onChanged(int i, boolean localChange, boolean continuous) {
                    if (localChange) {
                        applyCurrentEffect();
                    }
                }
            };
            sizeSeekBar.setTitle(R.string.beautifier_size);
            // During a consultation meeting the bars are force-hidden but still exist, so
            // createApplyConfiguration keeps reading their progress.
            if (VideoConsultationUtility.isInMeeting()) {
                colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
                sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            }
        }
    }

    @Override
    Completable prepareUi() {
        setupRecyclerView();

        // The palette grid is initialised only after the pattern list completes; if that
        // Completable errors, doOnComplete never runs and the palette grid is not set up.
        return initPatternRecyclerView()
                .doOnComplete(this::initPaletteRecyclerView);
    }

    @Override
    void initPaletteRecyclerView() {

        DebugTrace.TraceSection section = DebugTrace.begin("CameraEyeColorPanel", "initPaletteRecyclerView");

        initPaletteItems();

        // Cleared first so initPaletteActivatedPosition starts from no selection even when the palette list is
        // left unchanged.
        paletteAdapter.clearSelection();

        // Palettes are loaded from the SKU only in palette mode or when a real pattern is chosen;
        // otherwise the adapter keeps what initPaletteItems gave it.
        if (skuUnit.isPaletteMode() || skuUnit.getPattern() != SkuUnit2.Pattern2.NONE) {

            DebugTrace.TraceSection getter = DebugTrace.begin("CameraEyeColorPanel", "getPalettes");
            List<SkuUnit2.Palette> palettes = skuUnit.getPalettes();
            getter.close();

            DebugTrace.TraceSection setter = DebugTrace.begin("CameraEyeColorPanel", "setPalettes");
            paletteAdapter.setPalettes(palettes);
            setter.close();
        }

        // The shared grid starts out showing palettes; refreshMenu may later swap it to patterns.
        getColorGridView().setAdapter(paletteAdapter);

        initPaletteActivatedPosition();
        bindPaletteListeners();

        section.close();
    }

    @Override
    protected void onSkuPicked(boolean needToApply) {
        // After the parent handles the pick, the grid is switched to the adapter that matches the
        // new SKU's mode.
        super.onSkuPicked(needToApply);
        DebugTrace.TraceSection section = DebugTrace.begin("CameraEyeColorPanel", "switchMainMenu");
        refreshMenu();
        section.close();
    }

    @Override
    void onModeChanged(boolean selected) {
        // The argument is ignored; the mode always follows skuUnit.isPaletteMode().
        super.onModeChanged(skuUnit.isPaletteMode());
    }

    private void refreshMenu() {
        // In palette mode the grid shows palettes and the palette selection is resynced; otherwise
        // it shows patterns and scrolls to the selected one.
        boolean firstMenuItem = skuUnit.isPaletteMode();
        getColorGridView().setAdapter(firstMenuItem ? paletteAdapter : patternAdapter);

        // Palette mode with an empty pattern list also takes this branch, so the palette grid is
        // scrolled to the pattern adapter's selected position and the palette selection is not
        // resynced.
        if (!firstMenuItem || patternAdapter.getItemCount() == 0) {
            RecyclerViewScrollUtils.scrollToPosition(getColorGridView(), patternAdapter.getSelectedPosition());
        } else {
            refreshPaletteSelection();
        }

        hideAnimation();
    }

    @Override
    protected int indexOfPalette() {
        boolean paletteDisplayed = skuUnit.isPaletteMode();
        SkuUnit2.Palette requested = skuUnit.getPalette();
        // && binds tighter than ||, so -1 is returned for a NONE palette in palette mode, or for a
        // palette with an empty id in either mode; anything else goes to the parent lookup.
        if (paletteDisplayed && requested == SkuUnit2.Palette.NONE || TextUtils.isEmpty(requested.getPaletteId())) {
            return -1;
        }

        return super.indexOfPalette();
    }

    @Override
    void exitExclusiveMode() {
        // Without EC-link permission the pattern items are left unbound.
        if (!VideoConsultationUtility.getCurrentInstance().isEcLinkAllowed()) {
            return;
        }

        // The patterns' SKU items act through a unit of this panel's SKU panel (as CameraBasePanel's
        // exclusive action buttons), passing only while the palette can show.
        SkuUnit skuUnit = new SkuUnit(this.skuUnit.getPanel());
        skuUnit.setPassCondition(() -> canShowPalette());
        skuUnit.bindItem(patternAdapter);
    }

    private boolean canShowPalette() {
        // The palette can show in every camera mode except photo.
        return !camera.isPhotoMode();
    }

    @Override
    public final void selectPattern(int index) {
        // Order matters: the adapter selection feeds skuUnit, and refreshPaletteSelection below
        // reads skuUnit's palette against the palette list as refreshed here.
        patternAdapter.select(index);
        SkuUnit2.Pattern2 pattern = patternAdapter.getFirstSelectedItem().getPattern();
        skuUnit.setPattern(pattern);
        skuUnit.setUserSelected(true);

        // The picker is refreshed from the new pattern's colors, and disabled if it has none.
        logSkuSets(pattern.getColors());

        // Outside palette mode the palette list depends on the pattern, so it is rebuilt and its
        // activated position is recomputed.
        if (!skuUnit.isPaletteMode()) {
            paletteAdapter.setPalettes(skuUnit.getPalettes());
            initPaletteActivatedPosition();
        }

        refreshPaletteSelection();
        applyAsync();
        updateProductPanel();
    }


    @Override
    public void selectPalette(int index) {
        paletteAdapter.select(index);
        SkuUnit2.Palette palette = paletteAdapter.getFirstSelectedItem().getPalette();
        skuUnit.setPalette(palette);
        // A palette needs a real pattern: when nothing or position 0 (the none entry that
        // resetToDefault selects) is chosen, position 1 is taken. For example, selected position
        // -1 or 0 becomes 1.
        if (patternAdapter.getSelectedPosition() < 1) {
            patternAdapter.select(1);
        }
        skuUnit.setPattern(patternAdapter.getFirstSelectedItem().getPattern());
        applyAsync();
        updateProductPanel();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        PaletteAdapter.ActivatedItem color = paletteAdapter.getFirstSelectedItem();
        BasePatternAdapter.PatternItem patternItem = patternAdapter.getFirstSelectedItem();

        String skuId = color.getSkuKey();
        String patternId = patternItem.getSkuKey();
        List<YMKPrimitiveData.ColorData> colors;
        // Colors are resolved through the picker-SKU path while that downloader is active, and
        // filled from the product list otherwise.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = resolveProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        } else {
            colors = fillProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        }
        // With null or empty colors the current effect is re-applied and a failed future is
        // returned, so callers see the failure without a new configuration being applied.
        if (CollectionUtils.isEmpty(colors)) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }
        int intensity = PanelDataCenter.getIntensity(patternId, skuId);
        // A stored intensity of -1 is applied as 0.
        if (intensity == -1) {
            intensity = 0;
        }

        // In the seek-bar test the bars replace the stored values: the color bar sets the first
        // color's progress, and the size bar becomes the intensity. For example, a size bar at 40
        // gives intensity 40 whatever was stored.
        if (TestConfigHelper.getInstance().isSeekBarTestEnabled()) {
            colors.get(0).setColorProgress(colorSeekBar.getProgress());
            intensity = sizeSeekBar.getProgress();
        }

        ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(skuId).setColors(colors).setIntensity(intensity)
                .setAllPayloads(PanelDataCenter.getMakeupParams(patternId, skuId))
        ;
        // The first setting is saved before build and apply, so it is persisted even if applying
        // later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ApplyEffectCtrl.EffectConfiguration configuration = builder.build();

        ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = camera.getCameraConfig().getEffectCtrl().apply(configuration);

        final List<YMKPrimitiveData.ColorData> finalColors = colors;
        // The cleanup runs on the main thread and pushes the applied colors into the picker,
        // except when consumePendingFlag returns true.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                if (!colorPicker.consumePendingFlag()) {
                    logSkuSets(finalColors);
                }
            }
        }, CallingThread.MAIN);

        return future;
    }


    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView view, boolean isVideoMode) {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, view, isVideoMode);
    }

    @Override
    protected List<SkuUnit2.Pattern2> collectPatterns() {
        return skuUnit.getPatterns();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        return new CameraPaletteAdapter.LiveSkuPaletteAdapter(getActivity(), isVideoMode);
    }

    @Override
    protected void bindPatternListeners() {
        // The two "none" view types share one handler and the two pattern view types share
        // another; no other view type gets a listener here.
        SelectableAdapter.Trigger patternTrigger = holder -> onNoneTriggered(holder);
        patternAdapter.setClickListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), patternTrigger);
        patternAdapter.setClickListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), patternTrigger);

        patternTrigger = holder -> onPatternTriggered(holder);
        patternAdapter.setClickListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), patternTrigger);
        patternAdapter.setClickListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), patternTrigger);
    }

    /**
     * Every path returns true. A tap on the already-selected item, or any tap in viewer mode,
     * changes nothing.
     */
    private boolean onNoneTriggered(SelectableAdapter.SelectableViewHolder holder) {
        if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }

        if (buttonController.isViewerMode()) {
            return true;
        }

        LiveBaseFragment.logTryoutShown();

        // Choosing "none" clears the palette, hides the SKU info, re-applies the current effect
        // and sends a control message made of three empty strings.
        selectPatternPosition(holder.getAdapterPosition());
        hideSkuInfo();
        applyCurrentEffect();
        sendControlMessage("", "", "");

        return true;
    }

    private boolean onPatternTriggered(SelectableAdapter.SelectableViewHolder holder) {
        if (holder.getAdapterPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }

        if (buttonController.isViewerMode()) {
            return true;
        }

        LiveBaseFragment.logTryoutShown();

        // selectPattern does the applying itself, so nothing further is needed here.
        selectPattern(holder.getAdapterPosition());
        return true;
    }

    private void selectPatternPosition(int position) {
        patternAdapter.select(position);
        // The palette is cleared together with the pattern move, so no palette stays attached to a
        // "none" or reset position.
        paletteAdapter.clearSelection();
    }

    @Override
    public void resetToDefault() {
        // Nothing is reset when the fragment's hang-up filter does not pass.
        if (!HangupFilters.forFragment(this).pass()) {
            return;
        }

        // Position 0 is selected and skuUnit is reset to none; no effect is applied from here.
        selectPatternPosition(0);
        hideSkuInfo();
        skuUnit.resetToNone();
    }

    @Override
    protected void initUiAfterSkuUnitReady() {
        super.initUiAfterSkuUnitReady();
        // The seek bars are handed to skuUnit only after the parent has readied it, and only under
        // the test flag that created them.
        if (TestConfigHelper.getInstance().isSeekBarTestEnabled()) {
            skuUnit.addSeekBars(colorSeekBar, sizeSeekBar);
        }
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (skuUnit == null) {
            return;
        }

        // Only horizontal flings are handled; flings in any other direction are ignored.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        if (skuUnit.isPaletteMode()) {
            scrollPalettes(direction);
        } else {
            scrollPatterns(direction);
        }
    }

    private void scrollPatterns(FlingGestureListener.Direction direction) {
        CameraPatternAdapter patternAdapter = getPatternAdapter();
        // Nothing moves while live makeup is busy, or when the adapter is missing or empty.
        if (patternAdapter == null || patternAdapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // Passes 1 where scrollPalettes passes 0, which matches pattern position 0 being the
        // "none" entry that selectPalette also skips.
        int target = nextFlingIndex(direction, 1, patternAdapter.getItemCount(), Collections.singleton(patternAdapter.getFirstSelectedPosition()));
        // -1 from nextFlingIndex means no move.
        if (target != -1) {
            RecyclerViewScrollUtils.scrollToPosition(getPatternRecyclerView(), target);
            // selectPattern applies the effect, so a fling both scrolls and re-renders.
            selectPattern(target);
        }
    }

    private void scrollPalettes(FlingGestureListener.Direction direction) {
        CameraPaletteAdapter paletteAdapter = getPaletteAdapter();
        if (paletteAdapter == null || paletteAdapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        int target = nextFlingIndex(direction, 0, paletteAdapter.getItemCount(), Collections.singleton(paletteAdapter.getFirstSelectedPosition()));
        // -1 from nextFlingIndex means no move.
        if (target != -1) {
            RecyclerViewScrollUtils.scrollToPosition(getColorGridView(), target);
            selectPalette(target);
        }
    }

    private void refreshPaletteSelection() {
        // Looks up skuUnit's palette in the adapter and selects it; when it is found, the
        // adapter's palette object is written back so both hold the same instance.
        int index = paletteAdapter.positionOfPalette(skuUnit.getPalette());
        paletteAdapter.select(index);
        initExclusiveActionButton();
        if (paletteAdapter.hasSelection()) {
            skuUnit.setPalette(paletteAdapter.getFirstSelectedItem().getPalette());
        }
        // Scrolls to the palette in palette mode and to the pattern otherwise.
        RecyclerViewScrollUtils.scrollToPosition(getColorGridView(), skuUnit.isPaletteMode() ? paletteAdapter.getSelectedPosition() : patternAdapter.getSelectedPosition());
    }

    @Override
    MakeupState.MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildEyeContact();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuListener;
    }

    /**
     * Created during construction with this panel and returned from getSkuPanelMode.
     */
    SkuPanel.SkuEventListener skuListener = new CameraEyeColorSkuListener(this);

    private void initColorPicker() {
        // The controller's callbacks work on the same adapters and skuUnit as the panel, so picker
        // edits land in the selected palette item.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Set by onCancel and taken once by the next onSave through getAndSet(null), so a
            // second save without another cancel does nothing.
            private final AtomicReference<MakeupState.EyeColorItem> pendingEyeColor = new AtomicReference<>();

            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colors) {
                // The colors passed in are ignored; applyAsync rebuilds them from the adapters.
                applyAsync();
            }

            @Override
            public Completable loadPalette() {
                // Caches the selected pattern's SKU guid and guid, then writes the picker's colors
                // back and returns the save.
                SkuUnit2.Pattern2 pattern = getPatternAdapter().getFirstSelectedItem().getPattern();
                ColorCache.getInstance().addColor(pattern.getSkuGuid(), pattern.getGuid());
                return buildSaveCompletable();
            }

            @Override
            public void onShow() {
                // Stores a preset for the current palette/pattern pair before editing starts, so
                // cancel and apply have something to read.
                persistPalette();
            }

            @Override
            public void onHide() {
                patternAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
                // Takes the preset colors, copies them into the selected palette's primitive and
                // the picker, drops the cached color, saves, then applies on the main thread. The
                // busy indicator closes whether the save succeeds or fails.
                List<YMKPrimitiveData.ColorData> colors = currentState().getEyeColor().getColors();
                // Without preset colors, apply does nothing.
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                SkuUnit2.Palette palette = getPaletteAdapter().getFirstSelectedItem().getPalette();
                palette.getPrimitive().setColors(colors);
                CameraEyeColorPanel.this.logSkuSets(colors);
                ColorCache.getInstance().removeColor(palette.getSkuGuid(), palette.getPaletteId());

                final BusySession indicator = getSupportUnit();
                addDisposable(buildSaveCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(indicator::close)
                        .subscribe(() -> applyColors(colors), e -> logResetError(e)));
            }

            private void logResetError(Throwable e) throws Exception {
                Log.e("CameraEyeColorPanel", "[onReset] failed.", e);
            }

            private void applyColors(List<YMKPrimitiveData.ColorData> colors) throws Exception {
                setColors(colors);
            }

            @Override
            public void onCancel() {
                // Captures the live eye-contact item as pending, then applies the preset-based
                // item; a later onSave applies the captured one.
                MakeupState.EyeColorItem colorItem = currentState().getEyeColor();
                if (colorItem == null) {
                    return;
                }
                pendingEyeColor.set(LiveMakeupDataBuilder.buildEyeContact());
                runOnApplyExecutor(buildApplyFuture(colorItem));
            }

            @Override
            public void onSave() {
                MakeupState.EyeColorItem colorItem = pendingEyeColor.getAndSet(null);
                if (colorItem == null) {
                    return;
                }
                runOnApplyExecutor(buildApplyFuture(colorItem));
            }

            @Override
            public void onClear() {
                openColorPicker();
            }

            Completable buildSaveCompletable() {
                // The adapter rows are updated as soon as this is called, not when the returned
                // Completable is subscribed.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getFirstSelectedItem().setColors(colorPicker.getSelectedColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }
                // Saves the selected palette and pattern primitives for the current face id and
                // beauty mode.
                return PanelDataCenter
                        .savePaletteColors(getPaletteAdapter().getFirstSelectedItem().getPalette().getPrimitive(),
                                getPatternAdapter().getFirstSelectedItem().getPattern().getPrimitive(),
                                BeautyRegistry.getCurrent().getFaceId(),
                                getBeautyMode()
                        )
                        ;
            }

            // Builds the live makeup state, making sure an eye color exists, and replaces its
            // colors with the preset stored for the selected palette.
            MakeupState currentState() {
                YMKPrimitiveData.ColorDescriptor descriptor = getPaletteAdapter()
                        .getFirstSelectedItem().getPalette().getPrimitive();
                PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getPalette(descriptor.getGuid());
                // With no preset for the selected palette's guid, a blank MakeupState is returned.
                if (palette == null) {
                    return new MakeupState();
                }

                MakeupState currentState = LiveMakeupDataBuilder.buildMakeupData();
                currentState.setEyeColor(currentState.getEyeColor() != null ? currentState.getEyeColor() : LiveMakeupDataBuilder.buildEyeContact());
                List<YMKPrimitiveData.ColorData> presetColors = palette.getColors();
                if (!CollectionUtils.isEmpty(presetColors)) {
                    MakeupState.EyeColorItem eyeColor = currentState.getEyeColor();
                    eyeColor.setColors(presetColors);
                    // The strength comes from the first preset color's intensity.
                    eyeColor.setStrength(presetColors.get(0).getIntensity());
                    currentState.setEyeColor(eyeColor);
                }
                return currentState;
            }

            void persistPalette() {
                MakeupState.MakeupItem currentPalette = LiveMakeupDataBuilder.buildEyeContact();
                // A preset is created only when none exists yet for this palette id and pattern id
                // pair.
                if (!PalettePresetHolder.getInstance().hasPalette(currentPalette.getPaletteId(), currentPalette.getPatternId())) {
                    PalettePresetHolder.Palette preset = PalettePresetHolder.getInstance().getPalette(currentPalette.getPaletteId());
                    ImmutableList.Builder<YMKPrimitiveData.ColorData> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorData> presetColors;
                    // Stored colors for the palette id are reused only when their count matches
                    // the current item; for example, 2 stored against 3 current means the current
                    // colors are used.
                    if (preset != null && preset.getColors().size() == currentPalette.getColors().size()) {
                        presetColors = preset.getColors();
                    } else {
                        presetColors = currentPalette.getColors();
                    }
                    for (int i = 0; i < presetColors.size(); i++) {
                        YMKPrimitiveData.ColorData data = new YMKPrimitiveData.ColorData(presetColors.get(i));
                        // Each copied color gets the current strength as its progress, cast to
                        // int, so 62.7 becomes 62.
                        data.setColorProgress((int) currentPalette.getStrength());
                        builder.add(data);
                    }
                    preset = new PalettePresetHolder.Palette.PaletteBuilder()
                            .setMode(getBeautyMode())
                            .setMajorId(currentPalette.getPaletteId())
                            .setMinorId(currentPalette.getPatternId())
                            .setColors(builder.build())
                            .build();
                    PalettePresetHolder.getInstance().savePalette(preset);
                }
            }

            // Builds a configuration like createApplyConfiguration, but from a makeup item: no
            // intensity is set and no seek-bar override applies.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> buildApplyFuture(MakeupState.MakeupItem makeupItem) {
                List<YMKPrimitiveData.ColorData> colors = makeupItem.getColors();
                // Only null colors fail here; an empty list is still applied.
                if (colors == null) {
                    applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                CameraEyeColorPanel.this.logSkuSets(colors);
                ApplyEffectCtrl.ConfigurationBuilder builder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(makeupItem.getPatternId())
                        .setPaletteGuid(makeupItem.getPaletteId())
                        .setColors(colors)
                        .setAllPayloads(PanelDataCenter.getMakeupParams(makeupItem.getPatternId(), makeupItem.getPaletteId()))
                ;
                PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
                ApplyEffectCtrl.EffectConfiguration configuration = builder.build();
                return camera.getCameraConfig().getEffectCtrl().apply(configuration);
            }
        });
        colorPicker.showPhotoButton();
    }

    @Override
    void onSkuMetadataSet(SkuMetadata metadata) {
        // Gives the picker the guid of the SKU that was just set.
        colorPicker.setSkuId(metadata.getSkuGuid());
    }

    @Override
    protected void onBeforeSkuInit() {
        // The picker stays disabled while the SKU loads; onAfterSkuInit enables it again only if
        // colors resolve.
        colorPicker.setEnabledState(false);
    }

    @Override
    protected void onAfterSkuInit() {
        List<YMKPrimitiveData.ColorData> colors;
        // Uses the same resolve-or-fill choice as createApplyConfiguration, so the picker starts
        // from the colors that would be applied.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            colors = resolveProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        } else {
            colors = fillProductList(skuUnit.unit(), getBeautyMode(), paletteAdapter);
        }
        logSkuSets(colors);
    }

    private void logSkuSets(List<YMKPrimitiveData.ColorData> colors) {
        // Non-empty colors are loaded into the picker and enable it. Null or empty colors only
        // disable it, leaving its previous colors in place.
        if (!CollectionUtils.isEmpty(colors)) {
            colorPicker.setColors(colors);
            colorPicker.setEnabledState(true);
        } else {
            colorPicker.setEnabledState(false);
        }
    }
}
