/*
 * Drives the live-camera hair dye panel. It shows either a grid of one- or two-colour palettes or,
 * when the selected SKU carries the SKU-set marker guid, a separate grid of SKU sets. Palettes
 * load through loadHairDyeThumbnails, which resets the applied state, fills the colour adapter and
 * then runs a follow-up action. SKU sets load through loadSkuSetColors and onSkuSetLoaded. A
 * palette click, SKU set click, fling, category toggle, seek bar move or colour switch ends in
 * applyAsync, whose configuration createApplyConfiguration builds either from the current SKU
 * set's primary pattern or from the selected palette plus the two seek bars. The categoryCycle
 * iterator and currentCategory must stay in step, and advanceCategory restores that after any
 * direct category change.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.utility.SafetyChecks;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuSetProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.TwoProductsShoppingCartBottomBar;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceTierHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2.HairDyeSkuSetAdapter;

public class CameraHairPanel extends CameraPatternPalettePanel {

    private static final String TAG = "CameraHairPanel";

    /**
     * Palette groupings offered for the default SKU; stringId labels the category button and
     * colorCount holds how many colours a grouping's palettes carry.
     */
    private enum Category {

        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);
        private final int stringId;
        private final int colorCount;

        Category(int id, int count) {
            stringId = id;
            colorCount = count;
        }
    }

    /**
     * Adapter of the SKU set grid; it stays null until initPalette runs at the end of
     * prepareAndRun, and each such run replaces it with a new instance.
     */
    protected HairDyeSkuSetAdapter paletteAdapter;

    /** The base panel's palette adapter (normal palettes), kept under its hair type. */
    protected CameraPaletteAdapter.LiveHairPaletteAdapter colorAdapter;

    /**
     * Set to true by selectSkuSet; nothing in this class sets it back to false.
     */
    protected boolean skuSetChanged;

    /**
     * Grid holding the SKU sets; initPalette looks it up, and it is shown only in SKU set mode
     * while the colour grid is shown otherwise.
     */
    private RecyclerView multiColorGridView;

    /**
     * Built in initSeekBars with progress 50 and handed to the SKU unit and to
     * HairDyePanel.create; for a single-colour palette their progress becomes the colour's
     * strength and shine.
     */
    protected SeekBarUnit colorSeekBar;
    protected SeekBarUnit shineSeekBar;

    /**
     * Endless ONE_COLOR, TWO_COLORS, ONE_COLOR... iterator whose next value a category click
     * takes, so it must stay one step ahead of currentCategory. Taking the first value here leaves
     * currentCategory at ONE_COLOR and the first click at TWO_COLORS.
     */
    final Iterator<CameraHairPanel.Category> categoryCycle = Iterables.cycle(CameraHairPanel.Category.ONE_COLOR, CameraHairPanel.Category.TWO_COLORS).iterator();
    CameraHairPanel.Category currentCategory = categoryCycle.next();

    /**
     * Returned by getSkuPanelMode; only onStart is overridden, and it does nothing.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void onStart() {
        }
    };

    /**
     * Product info for the current SKU set; showSkuSetInfo creates it lazily and rebuilds it when
     * the SKU set unit differs.
     */
    SkuSetProductItemInfoUnit skuSetInfoUnit;

    /**
     * Shopping bar for the SKU set's products; initTryoutUnit builds it once, and only while the
     * exclusive mode unit is active.
     */
    private TwoProductsShoppingCartBottomBar tryoutUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Builds and applies the hair dye effect for the current selection, returning the apply
     * future, or a failed future when nothing usable is selected. Ids, colours and the payload are
     * filled per mode, then the builder's first setting is saved through PanelDataCenter before
     * the configuration is built and applied.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        // Guids that a mode does not fill stay empty: SKU set mode leaves paletteGuid empty, and
        // normal mode sets patternGuid only for two-colour palettes.
        String paletteGuid = "";
        String patternGuid = "";
        String skuSetGuid = "";
        float soft = 0;
        float strength = 0;
        ColorPayload.ColorPayloadBuilder colorPayloadBuilder = new ColorPayload.ColorPayloadBuilder();

        // The selected SKU's guid equals this marker string when the user has picked the SKU set
        // entry instead of a normal product.
        boolean isSkuSetMode = "SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getSkuGuid());

        // Sku Set mode
        if (isSkuSetMode) {
            SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getCurrentSkuSet();

            skuSetGuid = data.getSkuSet().getSkuSetId();

            List<String> paletteGuids = new ArrayList<>();
            // With the EMPTY set no colours or palette guids are added, and softness and strength
            // stay 0.
            if (data != SkuSetUnit.SkuSetData.EMPTY) {
                SkuSetSupportedPattern pattern = data.getPrimaryPattern();
                colors.addAll(SkuSetUnit.getColorsForPattern(pattern));

                paletteGuids = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
                if (pattern != null) {

                    patternGuid = pattern.getPatternGuid();

                    // Missing ombre metadata counts as 0: a pattern without OMBRE_RANGE but with
                    // OMBRE_LINE_OFFSET "0.4" gives soft 0 and strength 0.4. A value that is not a
                    // number makes Float.valueOf throw NumberFormatException out of this method.
                    String softMetadata = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    if (softMetadata == null) {
                        softMetadata = "0";
                    }
                    soft = Float.valueOf(softMetadata);

                    String strengthMetadata = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    if (strengthMetadata == null) {
                        strengthMetadata = "0";
                    }
                    strength = Float.valueOf(strengthMetadata);
                }
            }

            // fromNamesAndColors pairs the palette guids with the colours, and the ombre values
            // travel in the same payload.
            colorPayloadBuilder
                    .setColors(ColorPayload.fromNamesAndColors(paletteGuids, colors))
                    .setStrength(strength)
                    .setSoftness(soft);
        }
        // Normal mode
        else {
            // must check if selected position is valid (-1)
            if (colorAdapter == null || colorAdapter.getFirstSelectedPosition() == -1) {
                // A missing adapter or no selection clears the applied state and returns a failed
                // future instead of throwing, so callers see the failure only through the future.
                Log.e(TAG, "[applyEffect] - " + (colorAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                resetApplyState();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }

            // get current palette guid
            paletteGuid = colorAdapter.getFirstSelectedItem().getPalette().getPaletteGuid();

            final SkuUnit2.Palette palette = colorAdapter.getFirstSelectedItem().getPalette();
            final YMKPrimitiveData.ColorDescriptor colorDescriptor = palette.getDescriptor();
            // Two-colour palettes take their pattern data from PanelDataCenter; the blockingGet
            // calls hold the calling thread until both lookups finish.
            if (colorDescriptor.getColorCount() == 2) {
                colors.addAll(palette.getColors());

                YMKPrimitiveData.PatternData ymkPattern = PanelDataCenter.getPatternAsync(paletteGuid).blockingGet();
                List<Integer> intensities = PanelDataCenter.getColorIntensities(ymkPattern.getGuid(), palette.getPatternGuid()).blockingGet();

                PatternRecord.MakeupParams makeupParams = PanelDataCenter.getMakeupParams(ymkPattern.getGuid(), palette.getPatternGuid());
                List<Integer> shines = new ArrayList<>();
                // Shine intensities are stored as one comma-separated string, so " 30, 60" becomes
                // [30, 60] after trim. An empty or non-numeric part makes parseInt throw
                // NumberFormatException.
                for (String s : makeupParams.getShineIntensities().split(",")) {
                    shines.add(Integer.valueOf(Integer.parseInt(s.trim())));
                }
                float softness = ymkPattern.getSoftness();
                float patternStrength = ymkPattern.getStrength();
                // -1 marks an unset pattern value, and then the builder keeps its own softness or
                // strength.
                if (-1.0f != softness) {
                    colorPayloadBuilder.setSoftness(softness);
                }
                if (-1.0f != patternStrength) {
                    colorPayloadBuilder.setStrength(patternStrength);
                }
                colorPayloadBuilder.setColors(ColorPayload.fromNamesAndValues(Collections.singletonList(paletteGuid), intensities, shines));
                // This is the per-palette flag that onEditClick toggles through the switch colour
                // button.
                colorPayloadBuilder.setEnabled(BeautyRegistry.getCurrent().getFlag(paletteGuid));
                patternGuid = ymkPattern.getGuid();
            } else {
                // Any palette that is not two-colour goes through resolveDefaultProduct; a null
                // result resets the applied state and fails the future.
                YMKPrimitiveData.ColorData colorData = resolveDefaultProduct(skuUnit.unit(), this.getBeautyMode(), this.colorAdapter);
                if (colorData == null) {
                    resetApplyState();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // For a single color, the color seek bar drives strength and the shine seek bar
                // sets the colour's shine (as in CameraHairCategoryPanel).
                colorData.setStrength(colorSeekBar.getProgress());
                colorData.setShineIntensity(shineSeekBar.getProgress());
                colors.add(colorData);
                colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(Collections.singletonList(paletteGuid), colors));
            }
        }

        // In viewer mode the effect is still built and applied, but marked disabled.
        ApplyEffectCtrl.ConfigurationBuilder configurationBuilder = camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .createFeature(getBeautyMode())
                .setAllPaletteIds(paletteGuid)
                .setAllPatternIds(patternGuid)
                .setSkuSetGuid(skuSetGuid)
                .setAllColors(colors)
                .setAllPayloads(colorPayloadBuilder.build())
                .setEnabled(!buttonController.isViewerMode());

        // Saving precedes the apply call, so the setting is stored even when the returned future
        // later fails.
        PanelDataCenter.saveSetting(getBeautyMode(), configurationBuilder.settingAt(0));

        final ApplyEffectCtrl.EffectConfiguration configuration = configurationBuilder.build();
        return camera.getCameraConfig().getEffectCtrl().apply(configuration);
    }

    /**
     * Relies on colorAdapter being set, which happens when the base panel calls
     * createPaletteAdapter.
     */
    @Override
    boolean areItemsReady() {
        return this.colorAdapter.hasSelection();
    }

    /**
     * Storing the new adapter in colorAdapter makes the base panel and this class share one
     * instance.
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        return colorAdapter = new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), isVideoMode);
    }

    @Override
    MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildHairDye();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * Besides the base panel's SKU info, hides the colour switch button and, when they exist, the
     * SKU set info and the tryout bar.
     */
    @Override
    protected void hideSkuInfo() {
        super.hideSkuInfo();
        setSwitchButtonVisibility(View.GONE);
        if (skuSetInfoUnit != null) {
            skuSetInfoUnit.hide();
        }

        if (tryoutUnit != null) {
            tryoutUnit.hide();
        }
    }

    /**
     * Reloads the thumbnails with no follow-up action.
     */
    @Override
    void initPaletteRecyclerView() {
        loadHairDyeThumbnails(Runnables.doNothing());
    }

    /**
     * Force initialize the displaying hair dye thumbnails.
     *
     * @param action a action to be run after palette loaded
     */
    private void loadHairDyeThumbnails(final Runnable action) {
        //clean up existing EffectSettings
        resetApplyState();
        //we need to reset all adapter selected states since palette just force reload
        this.colorAdapter.clearSelection();

        // The default SKU in the two-colours category asks for two-colour palettes; every other
        // case asks for one-colour palettes.
        List<SkuUnit2.Palette> palettes = skuUnit.getPalettes(isTwoColorsCategory() ? 2 : 1);
        // Steps run in this order: sync the palette colours, fill the adapter through
        // onThumbnailsLoaded, move to the io scheduler, prepare the seek bars with
        // HairDyePanel.create, then run the caller's action. Sync errors are logged and swallowed
        // so the chain goes on, and the subscriber only logs completion.
        HairDyePaletteAdapter.syncPaletteColors(palettes)
                .onErrorResumeNext(e -> onThumbnailsError(e))
                .andThen(Completable.fromRunnable(() -> onThumbnailsLoaded(palettes)))
                .observeOn(Schedulers.io())
                .andThen(HairDyePanel.create(skuUnit.unit(), colorSeekBar, shineSeekBar))
                .andThen(Completable.fromRunnable(action))
                .subscribe(RxSchedulers.subscriber(() -> logPaletteInitComplete()));
    }

    /**
     * Error handler for the colour sync: it logs and returns a source that completes its observer
     * at once, so the rest of the thumbnail chain still runs.
     */
    private static CompletableSource onThumbnailsError(Throwable e) throws Exception {
        Log.e(TAG, "Something wrong when initHairDyeColorThumbnails", e);
        return CompletableObserver::onComplete;
    }

    /**
     * Sets the palettes on the colour adapter and shows the category button only for the default
     * SKU. It attaches the adapter, picks an initial palette for the default SKU, rebinds the
     * click listeners and refreshes visibility.
     */
    private void onThumbnailsLoaded(List palettes) {
        Log.d(TAG, "CameraHairPanel - initHairDyeColorThumbnails complete.");
        colorAdapter.setPalettes(palettes);
        setCategoryVisible(skuUnit.isDefaultSku());
        getColorGridView().setAdapter(colorAdapter);
        if (skuUnit.isDefaultSku()) {
            isPanelReady();
        }
        bindPaletteListeners();
        refreshVisibility();
    }

    private static void logPaletteInitComplete() {
        Log.d(TAG, "CameraHairPanel - initPaletteRecyclerView complete.");
    }

    /**
     * Colour and two-colour items share paletteListener, while the none item gets its own handler.
     */
    @Override
    void bindPaletteListeners() {
        colorAdapter.setClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), paletteListener);
        colorAdapter.setClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), paletteListener);
        // A click on the none item is ignored when that item is already selected or in viewer
        // mode. Otherwise it selects and applies the none item, clears the applied state and sends
        // an empty control message.
        colorAdapter.setClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), c -> {
            if (c.getAdapterPosition() == colorAdapter.getFirstSelectedPosition()) {
                // do nothing if cancel self
                return true;
            }
            if (buttonController.isViewerMode()) {
                return true;
            }

            hideSkuControls();
            selectNonePosition(c.getAdapterPosition());
            setSwitchButtonVisibility(View.GONE);
            resetApplyState();
            sendControlMessage("", "", "");
            return true;
        });
    }

    /**
     * Click handler shared by palette items; it always returns true. Out-of-range positions are
     * logged, clicks on the selected item or in viewer mode are ignored, and a valid new position
     * goes to selectPalette.
     */
    private final SelectableAdapter.Trigger paletteListener = c -> {
        final int position = c.getAdapterPosition();
        if (null == colorAdapter || position >= colorAdapter.getItemCount()) {
            Log.e(TAG, "[oneOrTwoColorsEventListener onTrigger] - " + (null == colorAdapter ? "palette adapter is null" : "palette adapter position is: " + position + ", bigger or equal than palette adapter size: " + colorAdapter.getItemCount()));
            return true;
        }

        if (position == colorAdapter.getFirstSelectedPosition()) {
            // do nothing if cancel self
            return true;
        }
        if (buttonController.isViewerMode()) {
            return true;
        }

        if (colorAdapter.isValidPosition(position)) {
            hideSkuControls();
            selectPalette(position);
        }
        return true;
    };

    /**
     * True only for the default SKU; any other SKU counts as one-colour whatever currentCategory
     * holds.
     */
    boolean isTwoColorsCategory() {
        return skuUnit != null && skuUnit.isDefaultSku() && currentCategory == CameraHairPanel.Category.TWO_COLORS;
    }

    /**
     * When the SKU unit's palette is not in the adapter, selects position 0 if the registry has no
     * hair dye name and the device tier preference is on. Otherwise it selects the adapter's
     * default position, then writes that palette back to the SKU unit.
     */
    void isPanelReady() {
        int position = colorAdapter.positionOfPalette(skuUnit.getPalette());
        if (!colorAdapter.isValidPosition(position)) {
            boolean isNone = TextUtils.isEmpty(BeautyRegistry.getCurrent().getName(getBeautyMode()));
            boolean selectFirst = isNone && DeviceTierHelper.isEnabledByPreference();
            position = selectFirst ? 0 : colorAdapter.getDefaultPosition();
            colorAdapter.selectSingle(position);
            skuUnit.setPalette(colorAdapter.getFirstSelectedItem().getPalette());    // Update the data
        }
    }

    /**
     * The switch button appears only for the default SKU with a two-colour palette, since it
     * toggles the flag that createApplyConfiguration reads only for two-colour palettes.
     */
    private void updateSliderVisibility() {
        SkuUnit2.Palette palette = skuUnit.getPalette();
        int visibility = skuUnit.isDefaultSku() && palette.getDescriptor().getColorCount() == 2 ? View.VISIBLE : View.GONE;
        setSwitchButtonVisibility(visibility);
    }

    /**
     * Selects the palette without triggering callbacks, then refreshes the SKU info and the switch
     * button. It applies the effect only once HairDyePanel.create completes, and errors go to
     * LogErrorConsumer. The purchase bar is refreshed only when the panel was opened from an
     * intent or by direct entry.
     */
    @Override
    public void selectPalette(int position) {
        setPaletteIndexSilently(position);

        updateSkuInfo(skuUnit);

        updateSliderVisibility();

        HairDyePanel.create(skuUnit.unit(), colorSeekBar, shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                applyAsync();
                updateProductPanel();
                if (applyFromIntent || isDirectEntry) {
                    updatePurchaseBottomBar();
                }
            }
        }, LogErrorConsumer.INSTANCE);
    }

    /**
     * Clears any SKU set selection first, so choosing a palette drops the SKU set.
     */
    @Override
    void setPaletteIndexSilently(int position) {
        skuUnit.clearSkuSetSelection();
        super.setPaletteIndexSilently(position);
    }

    /**
     * Also clears the SKU set selection and selects item 0 of the SKU set grid when that adapter
     * exists.
     */
    @Override
    public void resetPanel() {
        super.resetPanel();
        if (null != skuUnit) {
            skuUnit.clearSkuSetSelection();
        }
        if (null != paletteAdapter) {
            paletteAdapter.selectSingle(0);
        }
    }

    /**
     * Only horizontal flings act. In SKU set mode they move through the SKU set grid and otherwise
     * through the colour grid. Nothing happens with no adapter, an empty list, or while the live
     * makeup control is busy.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        // In SKU set mode, fling scrolls the SKU set list
        boolean isSkuSetMode = skuUnit != null && skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getSkuGuid());
        SelectableAdapter pA = isSkuSetMode ? paletteAdapter : getPaletteAdapter();
        RecyclerView recycler = isSkuSetMode ? multiColorGridView : getColorGridView();

        if (pA == null || pA.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        // With no selection, position 0 goes to nextFlingIndex as the invisible set; with a
        // selection, the selected positions go instead.
        Set<Integer> invisiblePositions = Collections.singleton(0);
        if (pA.hasSelection()) {
            invisiblePositions = pA.getSelectedPositions();
        }

        int nextPos = nextFlingIndex(direction, 1, pA.getItemCount(), invisiblePositions);
        // -1 from nextFlingIndex means there is no target, so nothing scrolls or changes.
        if (nextPos != -1) {
            RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(recycler, nextPos);
            if (isSkuSetMode) {
                selectSkuSetAt(nextPos);
            } else {
                selectPalette(nextPos);
            }
        }
    }

    /**
     * On devices where the tier preference is off, the makeup control's hair dye mode is switched
     * on here and off again in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The SKU unit and its seek bars are always built by CameraBasePanel.
        super.onActivityCreated(savedInstanceState);

        if (!DeviceTierHelper.isEnabledByPreference()) {
            camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(true);
        }

        // These run after the base has created the view, since each looks up its view by id.
        setupCategoryButton();
        initSeekBars();
        initSwitchColorButton();
    }

    private View switchColorButton;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DeviceTierHelper.isEnabledByPreference()) {
            camera.getCameraConfig().getMakeupCtrl().setHairDyeMode(false);
        }
    }

    /**
     * Hands the seek bars to the SKU unit, then aligns the category and the switch button with the
     * SKU's current palette.
     */
    @Override
    protected void initUiAfterSkuUnitReady() {
        super.initUiAfterSkuUnitReady();

        skuUnit.addSeekBars(colorSeekBar, shineSeekBar);
        // The SKU items' actions pass only outside the two-colours category (the default SKU's
        // two-colour palettes are no products).
        skuUnit.setPassCondition(() -> !isTwoColorsCategory());
        updateCategoryFromSku();
        updateSliderVisibility();
    }

    public void onClose() {
        closePanel();
    }

    /**
     * A picked SKU reloads the panel without forcing the default category, then refreshes the
     * switch button.
     */
    @Override
    protected void onSkuPicked(boolean show) {
        showPaletteAndRun(show, false, this::updateSliderVisibility);
    }

    /**
     * Empty here, so the metadata loads requested by showPaletteAndRun and selectSkuSet do nothing
     * in this class.
     */
    protected void loadSkuMetadata(String skuGuid) {
    }

    /**
     * Hides the SKU's own controls before a palette change. The hair panel has none; the category
     * panel hides its colour picker's edit button.
     */
    protected void hideSkuControls() {
    }

    /** Selects the none item at the position and applies the emptied selection, as the base's none item does. */
    private void selectNonePosition(int position) {
        onPaletteItemSelected(position);
        applyCurrentEffect();
    }

    /**
     * For the default SKU, forces TWO_COLORS when selectDefault is set or the registry has hair
     * dye disabled or unnamed, and otherwise restores the category from the SKU's palette. SKU set
     * mode then hides the palettes and loads SKU sets, while any other SKU reloads the colour
     * grid. In both cases action runs after the thumbnail reload.
     */
    private void showPaletteAndRun(boolean show, boolean selectDefault, Runnable action) {
        if (skuUnit.isDefaultSku()) {
            if (selectDefault || !BeautyRegistry.getCurrent().isEnabled(this.getBeautyMode()) || TextUtils.isEmpty(BeautyRegistry.getCurrent().getName(this.getBeautyMode()))) {
                // default state selection: two color
                applyCategory(CameraHairPanel.Category.TWO_COLORS);
            } else {
                // restore last selection
                updateCategoryFromSku();
            }
        }

        if (skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getSkuGuid())) {
            // hide palette and load sku metadata
            prepareAndRun(() -> hidePaletteAndRun(show, action));
            loadSkuMetadata(skuUnit.getSkuSetUnit().getCurrentSkuSet().getSkuSet().getSkuSetId());

        } else {
            // hide sku set palette and reload
            prepareAndRun(() -> loadPalette(show, action));
            loadSkuMetadata(skuUnit.getSelectedSku().getSkuGuid());
        }
    }

    /**
     * Switches the SKU unit to the SKU set source, hides both grids and the switch button, starts
     * the SKU set load, then runs action.
     */
    private void hidePaletteAndRun(boolean show, Runnable action) {
        skuUnit.useSkuSetSource();
        multiColorGridView.setVisibility(View.GONE);
        getColorGridView().setVisibility(View.GONE);
        setSwitchButtonVisibility(View.GONE);
        loadSkuSetColors(show);
        action.run();
    }

    /**
     * Refreshes the menu state and switches the SKU unit to the default source, then shows the
     * colour grid in place of the SKU set grid.
     */
    private void loadPalette(boolean show, Runnable action) {
        refreshMenuState(show);
        skuUnit.useDefaultSource();
        multiColorGridView.setVisibility(View.GONE);
        getColorGridView().setVisibility(View.VISIBLE);
        action.run();
    }

    /**
     * Loads the SKU set list and its patterns, then shows it
     */
    private void loadSkuSetColors(boolean applyEffect) {
        // The busy session is closed in doFinally, so it ends on success, error or disposal alike.
        BusySession busySession = getSupportUnit();
        // Fetches the SKU sets for the selected SKU's vendor, pushes them into the adapter and
        // selects the default set. It then loads that set's patterns after moving to io, and shows
        // the result on the main thread.
        Single.fromCallable(this::fetchSkuSetList)
                .flatMapCompletable(this::fetchSkuSetCompletable)
                .andThen(Completable.fromCallable(this::selectDefaultPalette))
                .observeOn(Schedulers.io())
                .andThen(Completable.defer(this::fetchSkuCompletable))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxSchedulers.subscriber(() -> onSkuSetLoaded(applyEffect)));
    }

    private List fetchSkuSetList() throws Exception {
        return skuUnit.getSkuSetUnit().getSkuSets(skuUnit.getSelectedSku().getDisplayVendor());
    }

    private CompletableSource fetchSkuSetCompletable(List skuSets) throws Exception {
        return paletteAdapter.updateSkuSets(skuSets);
    }

    /**
     * Returns true only so it fits Completable.fromCallable; the value is ignored.
     */
    private Boolean selectDefaultPalette() throws Exception {
        selectPaletteByIndex();
        return true;
    }

    private CompletableSource fetchSkuCompletable() throws Exception {
        return skuUnit.getSkuSetUnit().getCurrentSkuSet().loadPatterns();
    }

    /**
     * Update UI on SkuSet load complete
     * 1. Make the palette visible
     * 2. Show tryout unit if necessary
     * 3. Make current effect
     */
    private void onSkuSetLoaded(boolean makeEffect) throws Exception {
        // Fades the SKU set grid in from fully transparent.
        multiColorGridView.setAlpha(0.f);
        multiColorGridView.setVisibility(View.VISIBLE);
        multiColorGridView.animate().alpha(1.f);
        updateSkuSetPattern();
        showSkuSetInfo(skuUnit.getSkuSetUnit());
        initTryoutUnit();

        // Applies the effect when asked; otherwise it only runs onAfterSkuInit.
        if (makeEffect) {
            applyAsync();
        } else {
            onAfterSkuInit();
        }
        // Passing true makes updateActivePalette scroll the selected set into view.
        updateActivePalette(true);
    }

    /**
     * Get the position of current SKU set in palette adapter,
     * falling back to 1 when it is not found or at index 0
     */
    private int getDefaultPaletteIndex() {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getCurrentSkuSet();
        int index = paletteAdapter.indexOfSkuSet(data);
        // A set found at 3 gives 3, while -1 (not found) and 0 both give 1, so index 0 is never
        // returned.
        return (index != -1 && index != 0) ? index : 1;
    }

    /**
     * Load palette UI / select specified from the DefaultPaletteIndex()
     */
    private void selectPaletteByIndex() {
        int index = getDefaultPaletteIndex();
        // An empty adapter selects the EMPTY set, which selectSkuSet turns into a cleared SKU set
        // selection.
        SkuSetUnit.SkuSetData defaultData = paletteAdapter.getItemCount() > 0
                ? paletteAdapter.getItem(index).getSkuSetData()
                : SkuSetUnit.SkuSetData.EMPTY;
        selectSkuSet(defaultData);
    }

    /**
     * Highlights the current SKU set in the grid, falling back to position 0 when it is not found;
     * with an empty adapter nothing is selected.
     */
    private void updateActivePalette(boolean fromServer) {
        SkuSetUnit.SkuSetData currentData = skuUnit.getSkuSetUnit().getCurrentSkuSet();
        int position = paletteAdapter.indexOfSkuSet(currentData);

        // not found old sku set item
        if (position == -1) {
            // no selected item
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }

            position = 0;
        }

        if (multiColorGridView != null) {
            paletteAdapter.selectSingle(position);
            if (fromServer) {
                scrollToPosition(position);
            }
        }
    }

    /**
     * Scroll to position
     */
    private void scrollToPosition(final int position) {
        // Casts the grid's layout manager to LinearLayoutManager. Scrolls only when the position
        // lies outside the visible range, and posts the scroll so it runs on a later pass of the
        // grid's message queue.
        LinearLayoutManager llm = (LinearLayoutManager) multiColorGridView.getLayoutManager();
        int first = llm.findFirstVisibleItemPosition();
        int last = llm.findLastVisibleItemPosition();
        if (position < first || position > last) {
            multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    multiColorGridView.scrollToPosition(position);
                }
            });
        }
    }

    /**
     * Deferred: the palette setup runs when the returned Completable is subscribed, on the
     * subscribing thread.
     */
    Completable loadPalettes() {
        return Completable.fromCallable(this::onPaletteInitTask);
    }

    private Object onPaletteInitTask() throws Exception {
        prepareAndRun(Runnables.doNothing());
        return true;
    }

    /**
     * Sets up the colour grid and reloads the thumbnails; only when that chain reaches its final
     * step does it start the SKU set load, build the SKU set grid and run action.
     */
    private void prepareAndRun(Runnable action) {
        setupRecyclerView();
        loadHairDyeThumbnails(() -> subscribeAndRun(action));
    }

    private void subscribeAndRun(Runnable action) {
        // The SKU set load is started without waiting, and its outcome only reaches the default
        // subscriber.
        skuUnit.getSkuSetUnit().load().subscribe(RxSchedulers.subscriber());

        // Each call builds a new SKU set adapter, so the old grid selection is dropped.
        initPalette();
        action.run();
    }

    private void initTryoutUnit() {
        View root = getView();
        FragmentActivity activity = getActivity();
        // Does nothing without a view, a valid activity or an active exclusive mode.
        if (root == null || !SafetyChecks.isValid(activity) || !ExclusiveModeUnit.isActive()) {
            return;
        }

        if (tryoutUnit == null) {
            // The data source looks up the current SKU set on each call, so the bar follows later
            // set changes.
            tryoutUnit = new TwoProductsShoppingCartBottomBar.Builder(activity, root, skuUnit.getSkuSetUnit(), this.getBeautyMode())
                    .setDataSource(() -> getPaletteItemSource()).build();
        }
        tryoutUnit.show();
    }

    private Observable getPaletteItemSource() {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getCurrentSkuSet();
        // When the current set is not in the adapter, the -1 index is passed on to loadBitmaps
        // unchanged.
        int index = paletteAdapter.indexOfSkuSet(data);
        return paletteAdapter.loadBitmaps(index);
    }

    /*============================================================================

                                    SKU Related

    =============================================================================*/
    private SkuSetUnit createSkuSetUnit() {
        Log.d(TAG, "initSkuSetUnit");
        BusySession busySession = this.getSupportUnit();
        // Any pick from the SKU set unit calls onSkuPicked(true), ignoring the listener's
        // arguments.
        SkuSetUnit skuSetUnit = new SkuSetUnit.SkuSetUnitBuilder(this.getActivity(), BeautyMode.HAIR_DYE)
                .setListener((unit, skuMetadata, applyEffect) -> {
                    onSkuPicked(true);
                })
                .build();

        // The loader is subscribed as soon as the unit is created; the busy session opened above
        // closes when it ends, whatever the outcome.
        skuSetUnit.getLoader().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(RxSchedulers.subscriber());
        return skuSetUnit;
    }

    private void initPalette() {
        multiColorGridView = (RecyclerView) findViewById(R.id.multiColorGridView);
        // The placeholder layout depends on whether exclusive mode is active, while colour items
        // always use one layout.
        paletteAdapter = new HairDyeSkuSetAdapter(getActivity(),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.PlaceholderItemFactory(ExclusiveModeUnit.isActive()
                        ? R.layout.item_color_none_hair_dye_camera : R.layout.item_color_hairdye_sku_set_none_live_generic),
                new HairDyeSkuSetAdapter.HairDyeViewTypeFactory.DrawableItemFactory(R.layout.item_color_hairdye_sku_set_color_live_generic));
        multiColorGridView.setAdapter(paletteAdapter);
        setupSkuSetListener();
    }

    private void setupSkuSetListener() {
        // Every item type selects its SKU set on click and consumes the click.
        paletteAdapter.setAllClickListeners(c -> {
            selectSkuSetAt(c.getAdapterPosition());
            return true;
        });
    }

    /**
     * Selects the set in the grid and makes it current. It shows the set's info, plus the tryout
     * bar in exclusive mode, then applies the effect.
     */
    private void selectSkuSetAt(int position) {
        paletteAdapter.selectSingle(position);
        selectSkuSet(paletteAdapter.getFirstSelectedItem().getSkuSetData());
        skuSetInfoUnit.show();
        if (ExclusiveModeUnit.isActive()) {
            tryoutUnit.show();
        }
        applyAsync();
    }

    private void selectSkuSet(SkuSetUnit.SkuSetData data) {
        // prepareSkuSetChange runs before any change. EMPTY clears the selection; any other set
        // becomes current with its primary pattern guid, or an empty guid when it has no primary
        // pattern.
        skuUnit.prepareSkuSetChange();
        if (data == SkuSetUnit.SkuSetData.EMPTY) {
            skuUnit.clearSkuSetSelection();
        } else {
            skuUnit.getSkuSetUnit().setCurrentSkuSet(data);
            String patternGuid = data.getPrimaryPattern() == null ? "" : data.getPrimaryPattern().getPatternGuid();
            skuUnit.getSkuSetUnit().setSelection(new SkuUnit2.SkuSetSelection(SkuSetUnit.getSkuGuid(data),
                    patternGuid, getBeautyMode()));
        }
        skuSetChanged = true;
        // Metadata is requested for whichever set is current after the change.
        loadSkuMetadata(skuUnit.getSkuSetUnit().getCurrentSkuSet().getSkuSet().getSkuSetId());
    }

    /**
     * Records the selection for the current set as selectSkuSet does, but without setting
     * skuSetChanged.
     */
    private void updateSkuSetPattern() {
        SkuSetUnit.SkuSetData data = skuUnit.getSkuSetUnit().getCurrentSkuSet();
        String patternGuid = data.getPrimaryPattern() == null ? "" : data.getPrimaryPattern().getPatternGuid();
        skuUnit.getSkuSetUnit().setSelection(new SkuUnit2.SkuSetSelection(SkuSetUnit.getSkuGuid(data),
                patternGuid, getBeautyMode()));
    }

    @Override
    protected void updateSkuInfo(SkuUnit skuUnit) {
        // Hides all SKU info first. In SKU set mode it then shows the set info and, in exclusive
        // mode, the tryout bar; any other SKU falls back to the base panel's info.
        hideSkuInfo();
        // hideSkuInfo hides the SKU units alone: the colour switch still follows the palette
        updateSliderVisibility();
        if (this.skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSelectedSku().getSkuGuid())) {
            if (skuSetInfoUnit != null) {
                skuSetInfoUnit.show();
            }

            if (tryoutUnit != null && ExclusiveModeUnit.isActive()) {
                tryoutUnit.show();
            }
        } else {
            super.updateSkuInfo(skuUnit);
        }

    }

    protected void showSkuSetInfo(SkuSetUnit skuSetUnit) {
        // Skipped while the fragment has no view.
        if (getView() == null) {
            return;
        }

        if (skuSetInfoUnit == null || skuSetInfoUnit.isDifferentSkuSet(skuSetUnit)) {
            skuSetInfoUnit = new SkuSetProductItemInfoUnit(this.getActivity(), this.getBeautyMode(), this.getView(), skuSetUnit, true);
        }

        skuSetInfoUnit.show();
    }

    @Override
    SkuUnit.Builder createSkuUnitBuilder(MakeupTemplate template) {
        // Adds a series listener and a newly created SKU set unit to the base builder. The last
        // step picks ALTERNATE mode while exclusive mode is active and DEFAULT otherwise.
        SkuUnit.Builder builder = super.createSkuUnitBuilder(template)
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit unit, SkuMetadata sku, boolean defaultSelect) {
                        // Refreshes the SKU info and, for the default SKU, resets both seek bars
                        // to 50. It then reloads with the default category forced, showing the
                        // palette only when the button controller is not controlling, and re-runs
                        // initUiAfterSkuUnitReady afterwards.
                        updateSkuInfo(unit);
                        resetSeekBarsIfLocked(unit);
                        showPaletteAndRun(!buttonController.isControlling(), true, CameraHairPanel.this::initUiAfterSkuUnitReady);
                    }

                    private void resetSeekBarsIfLocked(SkuUnit unit) {
                        if (unit.isDefaultSku()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setSkuSetUnit(createSkuSetUnit());
        boolean defaultSku = SkuManager2.isPerfectStyle(template.getSkuId());
        // In a video meeting, the default SKU shows its default palette (the base builder already
        // gave the meeting's consultation options and the item sub type, and prepared the template).
        if (VideoConsultationUtility.isInMeeting()) {
            if (defaultSku) {
                builder.useDefaultSeries();
            }
        }
        return builder.setSupportedMode(ExclusiveModeUnit.isActive() ? SupportedMode.ALTERNATE : SupportedMode.DEFAULT);
    }

    private void setupCategoryButton() {
        View btn = this.findViewById(R.id.makeupCamHairDyeCategory);

        // Clicks are throttled and filtered by the activity's hangup filter before
        // onCategoryClicked runs.
        btn.setOnClickListener(HangupFilters.wrapClickListener(
                HangupFilters.forActivity(getActivity()),
                this.lifecycleHelper.throttleClick(c -> onCategoryClicked(c))));
    }

    private void onCategoryClicked(View view) {
        // Flips to the other category and relabels the button. It reloads the thumbnails for the
        // new colour count, then reselects the adapter's first selected position.
        setCategory(categoryCycle.next());
        setCategoryText(currentCategory.stringId);
        loadHairDyeThumbnails(() -> reselectCurrentPalette());
    }

    private void reselectCurrentPalette() {
        selectPalette(colorAdapter.getFirstSelectedPosition());
    }

    private void setCategoryVisible(boolean v) {
        View btn = this.findViewById(R.id.makeupCamHairDyeCategory);
        btn.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    private void setCategory(CameraHairPanel.Category category) {
        currentCategory = category;
    }

    private void setCategoryText(int resId) {
        TextView text = (TextView) findViewById(R.id.makeupCamHairDyeCategoryText);
        text.setText(Globals.getAppContext().getString(resId));
    }

    /**
     * Advances the cycle until it has just returned currentCategory, so its next value is the
     * other category. After applyCategory(TWO_COLORS) the loop stops on TWO_COLORS, and the next
     * click gets ONE_COLOR.
     */
    private void advanceCategory() {
        CameraHairPanel.Category next;
        do {
            next = categoryCycle.next();
        } while (currentCategory != next);
    }

    private void updateCategoryFromSku() {
        applyCategory(resolveCategory(skuUnit.getPalette(), currentCategory));
    }

    private void applyCategory(CameraHairPanel.Category category) {
        // setCategory must come before advanceCategory, which syncs the cycle to the new
        // currentCategory.
        setCategory(category);
        advanceCategory();
        setCategoryText(category.stringId);
    }

    private static CameraHairPanel.Category resolveCategory(SkuUnit2.Palette palette, CameraHairPanel.Category category) {
        // The NONE palette keeps the given category; otherwise a palette with 0 or 1 colours maps
        // to ONE_COLOR and one with 2 or more maps to TWO_COLORS.
        if (SkuUnit2.Palette.NONE == palette) {
            return category;
        }
        return palette.getDescriptor().getColorCount() <= 1 ? CameraHairPanel.Category.ONE_COLOR : CameraHairPanel.Category.TWO_COLORS;
    }
    /*============================================================================

                                    Seek bars Related

    =============================================================================*/
    private void initSeekBars() {
        // Only user moves apply the effect, live; the analytics event is sent only for moves where
        // lastMove is false.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int value, boolean fromUser, boolean lastMove) {
                if (fromUser) {
                    applyAsync();

                    if (!lastMove) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY,
                                camera.getMode(), camera.getTabCategory()).send();
                    }
                }
            }
        };

        // Both bars start at 50, the same value the series listener resets them to for the default
        // SKU.
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        // Same rule as the colour bar, with a shine-intensity event.
        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int value, boolean fromUser, boolean lastMove) {
                if (fromUser) {
                    applyAsync();
                    if (!lastMove) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY,
                                camera.getMode(), camera.getTabCategory()).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    private void initSwitchColorButton() {
        switchColorButton = findViewById(R.id.switchColorButton);
        // Clicks pass only when both the activity filter and this fragment's filter allow them.
        switchColorButton.setOnClickListener(HangupFilters.wrapClickListener(HangupFilters.allOf(HangupFilters.forActivity(getActivity()), HangupFilters.forFragment(this)),
                (View.OnClickListener) view -> onEditClick(view)));
    }

    private void onEditClick(View view) {
        // With no adapter or no selection the click is only logged.
        if (colorAdapter == null || colorAdapter.getFirstSelectedPosition() == -1) {
            Log.e(TAG, "[switchColorButton onClick] - " + (null == colorAdapter ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
            return;
        }

        // Toggles the enabled flag keyed by the selected palette's guid, then reapplies
        // the same position. An empty guid makes the click a no-op.
        String paletteGuid = colorAdapter.getFirstSelectedItem().getPalette().getPaletteGuid();
        if (!TextUtils.isEmpty(paletteGuid)) {
            boolean flag = !BeautyRegistry.getCurrent().getFlag(paletteGuid);
            BeautyRegistry.getCurrent().setFlag(paletteGuid, flag);
            selectPalette(colorAdapter.getFirstSelectedPosition());
        }
    }

    private void setSwitchButtonVisibility(int visibility) {
        // Tolerates calls made before initSwitchColorButton has found the button.
        if (null != switchColorButton) {
            switchColorButton.setVisibility(visibility);
        }
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_camera_hair;
    }
}
