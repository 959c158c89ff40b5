/*
 * Drives the lipstick panel of the live makeup camera. It lists lipstick palettes filtered by a
 * cycling category (one color, ombre, two colors) and lets a picked pattern set the lipstick type
 * and palette texture. It sends the chosen colors to the camera's effect controller.
 * createApplyConfiguration builds an effect configuration from the pattern and palette adapters,
 * saves it through PanelDataCenter and loads the colors, lipstick types and edit params into the
 * color picker. The picker's controller, created in onActivityCreated, stores per-palette presets,
 * persists edited colors and params, and reloads patterns when the lipstick type changes; the
 * category field and its cycle iterator are shared state that must stay in step.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.LiveCamFeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerAdjuster;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

/**
 * Subclass hooks for layout, adapters, default selection and SKU init are filled in here; skuUnit,
 * patternAdapter, camera and the apply executor used below come from the base panel.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel {
    /**
     * Endless iterator over the three categories, shared by the category button and
     * advanceCategory; its position must stay one past the current category for a click to move on
     * by exactly one.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();
    private final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;
    YMKPrimitiveData.LipstickType lipstickType = defaultLipstickType;
    /**
     * Field initializers run in order, so this takes ONE_COLOR from the cycle created above and
     * leaves OMBRE as the next value.
     */
    Category category = categoryCycle.next();
    /**
     * Returned by getSkuPanelMode; closing the SKU panel logs a lip color page view.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void onClose() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };
    /**
     * Created in setupColorPicker during onActivityCreated; the cleanup in
     * createApplyConfiguration, onBeforeSkuInit and the other picker calls rely on that having
     * run.
     */
    private ColorPickerUnit colorPicker;
    private View topCircleView;
    private View bottomCircleView;
    /**
     * Built on the first play and reused, tied to the circle views found at that time.
     */
    private Animator animator;
    /**
     * Typed copy of the palette adapter, set in createPaletteAdapter, so lipstick-specific calls
     * such as selectLipstick and loadThumbnail can be made.
     */
    CameraPaletteAdapter.LipstickPaletteExAdapter paletteAdapter;

    private static class LipstickAnimations {
        /**
         * After a 500 ms delay the circle and the ring play at once; the circle runs
         * 167+167+668+668 = 1670 ms, so the whole hint ends about 2170 ms after start.
         */
        static Animator createIntroAnimator(View topCircleView, View bottomCircleView) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setStartDelay(500L);
            animatorSet.playTogether(new Animator[]{createCircleAnimator(topCircleView), createRingAnimator(bottomCircleView)});
            return animatorSet;
        }

        private static Animator createCircleAnimator(View view) {
            AnimatorSet animatorSet = new AnimatorSet();
            // Four steps in sequence: fade in while shrinking to 0.65, grow to 0.75 at alpha 0.8,
            // hold for 668 ms, then fade out over 668 ms.
            animatorSet.playSequentially(new Animator[]{parallelWithDuration(167, alphaAnimator(view, 0.05f, 0.6f), scaleXAnimator(view, 1.0f, 0.65f), scaleYAnimator(view, 1.0f, 0.65f)), parallelWithDuration(167, alphaAnimator(view, 0.6f, 0.8f), scaleXAnimator(view, 0.65f, 0.75f), scaleYAnimator(view, 0.65f, 0.75f)), parallelWithDuration(668, alphaAnimator(view, 0.8f, 0.8f), scaleXAnimator(view, 0.75f, 0.75f), scaleYAnimator(view, 0.75f, 0.75f)), parallelWithDuration(668, alphaAnimator(view, 0.8f, 0.0f))});
            return animatorSet;
        }

        private static Animator createRingAnimator(View view) {
            AnimatorSet animatorSet = new AnimatorSet();
            // Five steps totalling 334+167+167+167+167 = 1002 ms: the ring grows from nothing to
            // 0.4 and then 0.95, dims, expands to 1.25 and fades to zero, finishing well before
            // the circle.
            animatorSet.playSequentially(new Animator[]{parallelWithDuration(334, alphaAnimator(view, 0.0f, 0.3f), scaleXAnimator(view, 0.0f, 0.4f), scaleYAnimator(view, 0.0f, 0.4f)), parallelWithDuration(167, alphaAnimator(view, 0.3f, 0.6f), scaleXAnimator(view, 0.4f, 0.95f), scaleYAnimator(view, 0.4f, 0.95f)), parallelWithDuration(167, alphaAnimator(view, 0.6f, 0.4f)), parallelWithDuration(167, alphaAnimator(view, 0.4f, 0.2f), scaleXAnimator(view, 0.95f, 1.25f), scaleYAnimator(view, 0.95f, 1.25f)), parallelWithDuration(167, alphaAnimator(view, 0.2f, 0.0f))});
            return animatorSet;
        }

        /**
         * Setting the duration on the set applies it to every child, so each tween in one step
         * lasts exactly duration ms.
         */
        private static Animator parallelWithDuration(long duration, Animator... animators) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(duration);
            animatorSet.playTogether(animators);
            return animatorSet;
        }

        private static Animator alphaAnimator(View view, float fromAlpha, float toAlpha) {
            return ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{fromAlpha, toAlpha});
        }

        private static Animator scaleXAnimator(View view, float fromX, float toX) {
            return ObjectAnimator.ofFloat(view, View.SCALE_X, new float[]{fromX, toX});
        }

        private static Animator scaleYAnimator(View view, float fromY, float toY) {
            return ObjectAnimator.ofFloat(view, View.SCALE_Y, new float[]{fromY, toY});
        }
    }

    /**
     * A category's colorCount and style are used together to filter palettes in initPaletteRecyclerView.
     */
    private enum Category {
        /**
         * ONE_COLOR matches palettes with one color and no style; the other two both need two
         * colors, so only the style keeps them apart when palettes are filtered.
         */
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int colorCount;
        /**
         * String resource shown on the category button by setCategoryText.
         */
        private final int stringId;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        private Category(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected int getLayoutResId() {
        // The video layout is used both in consultation mode and while a meeting is in progress.
        return (this.camera.isVideoConsultationMode() || VideoConsultationUtility.isInMeeting()) ? R.layout.panel_unit_live_2gridview_video_lipstick : R.layout.panel_unit_live_2gridview_camera_lipstick;
    }

    /**
     * Colors come from resolveProductList when the color picker SKU downloader is active,
     * otherwise from fillProductList; the ids of the selected palette and pattern go into every
     * feature setting and into the look payload.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        PaletteAdapter.ActivatedItem paletteItem = this.paletteAdapter.getFirstSelectedItem();
        String paletteId = paletteItem.getSkuKey();
        // With no pattern listed, the pattern id is empty (the default gloss texture), as in updatePaletteTexture.
        String patternId = this.patternAdapter.hasSelection() ? this.patternAdapter.getFirstSelectedItem().getSkuKey() : "";
        List<YMKPrimitiveData.ColorData> colors = SkuDownloader.ColorPickerSkuDownloader.isActive() ? resolveProductList(this.skuUnit.unit(), getBeautyMode(), this.paletteAdapter) : fillProductList(this.skuUnit.unit(), getBeautyMode(), this.paletteAdapter);
        // With no colors the current effect is reapplied and the caller gets a failed future
        // instead of a configuration.
        if (CollectionUtils.isEmpty(colors)) {
            applyCurrentEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        ApplyEffectCtrl.LookSettings lookSettings = new ApplyEffectCtrl.LookSettings.LookSettingsBuilder().setBeautyMode(getBeautyMode()).setPaletteId(paletteId).setPatternId(patternId).build();
        ApplyEffectCtrl.ConfigurationBuilder builder = this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder().createFeature(getBeautyMode()).setAllPatternIds(patternId).setAllPaletteIds(paletteId).setAllColors(colors).setAllPayloads(PanelDataCenter.getLookParams(lookSettings));
        // Only the first setting is saved, which stores the chosen look before the apply call is
        // made.
        PanelDataCenter.saveSetting(getBeautyMode(), builder.settingAt(0));
        ListenableFuture<ApplyEffectCtrl.EffectConfiguration> future = this.camera.getCameraConfig().getEffectCtrl().apply(builder.build());
        // The cleanup runs on the main thread; unless consumePendingFlag reports a pending flag,
        // the picker is reloaded with these colors, the lipstick type list and the stored edit
        // params, every color taking the first color's intensity.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                if (!CameraLipstickPanel.this.colorPicker.consumePendingFlag()) {
                    CameraLipstickPanel.this.applyColors(patternId, paletteId, colors, colors.get(0).getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * The category button and color picker are wired after the base panel's own setup; from then
     * on the picker controller callbacks below can fire.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupCategoryButton();
        setupColorPicker();
    }

    private void setupCategoryButton() {
        // Clicks pass a hang-up filter for the activity and a throttle before reaching the
        // handler.
        findViewById(R.id.makeupCamLipstickCategory).setOnClickListener(HangupFilters.wrapClickListener(HangupFilters.forActivity(getActivity()), this.lifecycleHelper.throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the button as clicked stops further intro animations, as checked in
                // shouldShowIntroAnimation.
                PreferenceHelper.setLipstickCategoryClicked(true);
                // Takes the next category from the shared cycle, e.g. ONE_COLOR moves to OMBRE and
                // TWO_COLORS wraps back to ONE_COLOR, then the text and palette list follow it.
                CameraLipstickPanel.this.setCategory(CameraLipstickPanel.this.categoryCycle.next());
                CameraLipstickPanel.this.setCategoryText(CameraLipstickPanel.this.category.stringId);
                CameraLipstickPanel.this.initPaletteRecyclerView();
            }
        })));
    }

    private void setupColorPicker() {
        // The controller is an anonymous class whose callbacks read and write the panel's
        // adapters, skuUnit and PanelDataCenter; savedItem is its only own state.
        this.colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Holds the lipstick state captured by onCancel until onSave restores it;
            // getAndSet(null) lets each capture be restored only once.
            private AtomicReference<MakeupState.LipColorItem> savedItem = new AtomicReference<>();

            @Override
            public void onShow() {
                saveCustomPalette();
            }

            // When the picker closes, the selected palette cell is redrawn from the adapter's
            // current item.
            @Override
            public void onHide() {
                CameraLipstickPanel.this.paletteAdapter.notifyItemChanged(CameraLipstickPanel.this.paletteAdapter.getSelectedPosition());
            }

            // Temporarily applies the stored preset, keeping the current state to restore later.
            @Override
            public void onCancel() {
                // The preset is read by palette GUID in buildStateFromPalette; the snapshot is
                // taken before the apply is queued, so it holds the look the user had.
                MakeupState.LipColorItem item = buildStateFromPalette().getLipColor();
                if (item != null) {
                    this.savedItem.set(LiveMakeupDataBuilder.buildLipstick());
                    CameraLipstickPanel.this.runOnApplyExecutor(applyMakeupItem(item));
                }
            }

            @Override
            public void onSave() {
                // If onCancel never captured a state, or it was already restored, nothing is
                // applied.
                MakeupState.LipColorItem item = this.savedItem.getAndSet(null);
                if (item != null) {
                    CameraLipstickPanel.this.runOnApplyExecutor(applyMakeupItem(item));
                }
            }

            // Resets the selected palette to its stored preset in order: load the picker with the
            // preset colors, drop the palette's cache entry, persist the picker colors, write the
            // preset params as edit data for the current pattern and palette, then apply the
            // preset's lipstick type.
            @Override
            public void onApply() {
                SkuUnit2.Palette currentPalette = CameraLipstickPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette();
                SkuUnit2.Pattern2 currentPattern = CameraLipstickPanel.this.getPatternAdapter().getFirstSelectedItem().getPattern();
                MakeupState.LipColorItem state = buildStateFromPalette().getLipColor();
                // Without a preset lip color, or with an empty color list, nothing changes.
                if (state != null && !CollectionUtils.isEmpty(state.getColors())) {
                    List colors = state.getColors();
                    PatternRecord.MakeupParams makeupParams = state.toMakeupParams();
                    CameraLipstickPanel.this.applyColorsToPicker(colors, ((YMKPrimitiveData.ColorData) colors.get(0)).getIntensity());
                    // The busy session is closed in doFinally, so it ends on completion, error or
                    // disposal alike.
                    BusySession session = CameraLipstickPanel.this.getSupportUnit();
                    ColorCache.getInstance().removeColor(currentPalette.getGuid(), currentPalette.getId());
                    // The chain is tied to the panel's disposables; on success setColors reapplies
                    // the current effect, and a failure is only logged.
                    CameraLipstickPanel.this.addDisposable(buildPersistCompletable().andThen(PanelDataCenter.updateEditData(currentPattern.getId(), currentPalette.getId(), makeupParams)).andThen(applyPaletteFor(state.getPatternId())).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> onResetDone(colors), error -> logResetFailure(error)));
                }
            }

            private void onResetDone(List colors) throws Exception {
                setColors(colors);
            }

            private void logResetFailure(Throwable error) throws Exception {
                Log.e("CameraLipstickPanel", "[onReset] failed.", error);
            }

            // The list is ignored; the effect is rebuilt from the adapters via applyCurrentEffect.
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> all) {
                CameraLipstickPanel.this.applyCurrentEffect();
            }

            // Records the palette in ColorCache, the counterpart of the removeColor call in
            // onApply, and returns the save of the picker's colors.
            @Override
            public Completable loadPalette() {
                SkuUnit2.Palette currentPalette = CameraLipstickPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette();
                ColorCache.getInstance().addColor(currentPalette.getGuid(), currentPalette.getId());
                return buildPersistCompletable();
            }

            @Override
            public Completable loadPaletteFor(ColorPickerAdjuster.ColorPattern pattern) {
                return applyPaletteFor(pattern.id);
            }

            // Switches the current lipstick to the type whose id is minorId: the type is changed
            // in PanelDataCenter, the pattern list is rebuilt from collectPatterns, and on the
            // main thread the matching pattern is set on skuUnit. If the current state lacks a
            // pattern or palette id, it completes at once without changes.
            private Completable applyPaletteFor(String minorId) {
                MakeupState.LipColorItem data = LiveMakeupDataBuilder.buildLipstick();
                if (TextUtils.isEmpty(data.getPatternId()) || TextUtils.isEmpty(data.getPaletteId())) {
                    return Completable.complete();
                }
                // The patterns are collected inside fromCallable, so they are read only after
                // changeLipstickType completes.
                return PanelDataCenter.changeLipstickType(data.getPatternId(), data.getPaletteId(), minorId)
                        .andThen(Single.fromCallable((Callable<List>) () -> loadPatterns())
                        .flatMap((Function) ((Function<List, SingleSource>) list -> reloadPatterns(list))))
                        .observeOn(AndroidSchedulers.mainThread()).flatMapCompletable(list -> selectPattern(minorId, (List) list));
            }

            private List loadPatterns() throws Exception {
                return CameraLipstickPanel.this.collectPatterns();
            }

            private SingleSource reloadPatterns(List patterns) throws Exception {
                return CameraLipstickPanel.this.patternAdapter.setHolders(patterns);
            }

            // The list argument is unused; the index comes from the adapter by minorId, and when
            // it is not a valid position the pattern stays as it was.
            private CompletableSource selectPattern(String minorId, List patterns) throws Exception {
                int index = CameraLipstickPanel.this.patternAdapter.indexOfSku(minorId);
                if (CameraLipstickPanel.this.patternAdapter.isValidPosition(index)) {
                    SkuUnit2.Pattern2 pattern2 = CameraLipstickPanel.this.patternAdapter.getItem(index).getPattern();
                    CameraLipstickPanel.this.skuUnit.setPattern(pattern2);
                }
                return Completable.complete();
            }

            // Writes the adjuster's hue, saturation, brightness, selected indices and shimmer
            // values as edit data for the current pattern and palette, then refreshes the
            // thumbnail on the main thread; nothing happens when either id is empty.
            @Override
            public Completable loadPaletteFromAdjust(int hue, int saturation, int brightness, int selectedMajorIndex, int selectedMinorIndex, int shimmerIntensity, int shimmerDensity) {
                MakeupState.LipColorItem data = LiveMakeupDataBuilder.buildLipstick();
                if (TextUtils.isEmpty(data.getPatternId()) || TextUtils.isEmpty(data.getPaletteId())) {
                    return Completable.complete();
                }
                return PanelDataCenter.updateEditData(data.getPatternId(), data.getPaletteId(), toMakeupParams(hue, saturation, brightness, selectedMajorIndex, selectedMinorIndex, shimmerIntensity, shimmerDensity)).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> loadHolographicThumbnail(data)));
            }

            private void loadHolographicThumbnail(MakeupState.LipColorItem state) {
                // Only holographic lipsticks get a thumbnail reload here; other types keep theirs.
                if (YMKPrimitiveData.LipstickType.fromId(state.getPatternId()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    CameraLipstickPanel.this.paletteAdapter.loadThumbnail(state.getPaletteId());
                }
            }

            // Clearing the picker reopens it through the panel instead of resetting colors here.
            @Override
            public void onClear() {
                CameraLipstickPanel.this.openColorPicker();
            }

            private PatternRecord.MakeupParams toMakeupParams(int hue, int saturation, int brightness, int selectedMajorIndex, int selectedMinorIndex, int shimmerIntensity, int shimmerDensity) {
                return MakeupState.LipColorItem.buildMakeupParams(hue, saturation, brightness, selectedMajorIndex, selectedMinorIndex, shimmerIntensity, shimmerDensity);
            }

            // Copies the picker's selected colors into the selected palette item, when there is
            // one, and redraws that cell; then returns a save of the palette and pattern data for
            // the current face and the lipstick mode.
            Completable buildPersistCompletable() {
                if (CameraLipstickPanel.this.paletteAdapter.hasSelection()) {
                    CameraLipstickPanel.this.paletteAdapter.getFirstSelectedItem().setColors(CameraLipstickPanel.this.colorPicker.getSelectedColors());
                    CameraLipstickPanel.this.paletteAdapter.notifyItemChanged(CameraLipstickPanel.this.paletteAdapter.getSelectedPosition());
                }
                SkuUnit2.Palette currentPalette = CameraLipstickPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette();
                SkuUnit2.Pattern2 currentPattern = CameraLipstickPanel.this.getPatternAdapter().getFirstSelectedItem().getPattern();
                return PanelDataCenter.savePaletteColors(currentPalette.getData(), currentPattern.getData(), BeautyRegistry.getCurrent().getFaceId(), CameraLipstickPanel.this.getBeautyMode());
            }

            // Builds a MakeupState from the preset stored under the selected palette's GUID; with
            // no preset an empty MakeupState is returned, and a preset without colors leaves the
            // current lip color unchanged.
            MakeupState buildStateFromPalette() {
                YMKPrimitiveData.ColorDescriptor colorDescriptor = CameraLipstickPanel.this.getPaletteAdapter().getFirstSelectedItem().getPalette().getData();
                PalettePresetHolder.Palette palette = PalettePresetHolder.getInstance().getPalette(colorDescriptor.getGuid());
                if (palette == null) {
                    return new MakeupState();
                }
                MakeupState dataEditData = LiveMakeupDataBuilder.buildMakeupData();
                // A missing lip color in the current makeup data is filled from the live lipstick
                // state, so the steps below have an item to write into.
                dataEditData.setLipColor(dataEditData.getLipColor() != null ? dataEditData.getLipColor() : LiveMakeupDataBuilder.buildLipstick());
                List<YMKPrimitiveData.ColorData> colors = palette.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    PatternRecord.MakeupParams editData = palette.getMakeupParams();
                    MakeupState.LipColorItem lipstickState = dataEditData.getLipColor();
                    lipstickState.setColors(colors);
                    // Strength comes from the first color, e.g. colors with intensities 80 and 50
                    // give a strength of 80; the id is set from the preset's gloss value and the
                    // shimmer settings from its params.
                    lipstickState.setStrength(colors.get(0).getIntensity());
                    lipstickState.setId(editData.getGloss());
                    lipstickState.setParams(new MakeupState.LipColorParams(editData.parseShimmerColor(), editData.getShimmerIntensity(), editData.getShimmerDensity(), editData.getShimmerGranularity()));
                    dataEditData.setLipColor(lipstickState);
                }
                return dataEditData;
            }

            // Called when the picker opens. It stores the current look as a preset only when none
            // exists yet for this palette (filed under the empty pattern id, as getPalette reads one
            // per palette), so later compares and resets have something to fall back to.
            void saveCustomPalette() {
                MakeupState.LipColorItem state = LiveMakeupDataBuilder.buildLipstick();
                if (!PalettePresetHolder.getInstance().hasPalette(state.getPaletteId(), SkuUnit2.Pattern2.EMPTY.getId())) {
                    List<YMKPrimitiveData.ColorData> colors = state.getColors();
                    // Each color takes the overall strength cast to int, so with a strength of 55,
                    // colors at 70 and 40 are both stored at 55.
                    for (YMKPrimitiveData.ColorData colorData : colors) {
                        colorData.setIntensity((int) state.getStrength());
                    }
                    // The preset's major id is the palette id and its minor id the pattern id,
                    // with params read from the database for skuUnit's current pattern and
                    // palette.
                    PalettePresetHolder.Palette palette = new PalettePresetHolder.Palette.PaletteBuilder().setMode(CameraLipstickPanel.this.getBeautyMode()).setMajorId(state.getPaletteId()).setMinorId(state.getPatternId()).setColors(colors).setMakeupParams(CameraLipstickPanel.this.getDefaultEditData()).build();
                    PalettePresetHolder.getInstance().savePalette(state.getPaletteId(), SkuUnit2.Pattern2.EMPTY.getId(), palette);
                }
            }

            // Same flow as createApplyConfiguration but driven by a stored item: the picker is
            // updated before the effect is applied, and no cleanup callback is attached.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> applyMakeupItem(MakeupState.MakeupItem item) {
                List<YMKPrimitiveData.ColorData> colors = item.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    CameraLipstickPanel.this.applyCurrentEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                CameraLipstickPanel.this.applyColors(item.getPatternId(), item.getPaletteId(), colors, colors.get(0).getIntensity());
                ApplyEffectCtrl.LookSettings lookSettings = new ApplyEffectCtrl.LookSettings.LookSettingsBuilder().setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPaletteId(item.getPaletteId()).setPatternId(item.getPatternId()).build();
                ApplyEffectCtrl.ConfigurationBuilder builder = CameraLipstickPanel.this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder().createFeature(CameraLipstickPanel.this.getBeautyMode()).setAllPatternIds(item.getPatternId()).setAllPaletteIds(item.getPaletteId()).setAllColors(colors).setAllPayloads(PanelDataCenter.getLookParams(lookSettings));
                PanelDataCenter.saveSetting(CameraLipstickPanel.this.getBeautyMode(), builder.settingAt(0));
                return CameraLipstickPanel.this.camera.getCameraConfig().getEffectCtrl().apply(builder.build());
            }
        });
        this.colorPicker.showPhotoButton();
    }

    /**
     * Reads stored edit params for skuUnit's current pattern and palette.
     */
    private PatternRecord.MakeupParams getDefaultEditData() {
        return loadEditData(this.skuUnit.getPattern().getId(), this.skuUnit.getPalette().getId());
    }

    /**
     * majorId is the pattern id and minorId the palette id, matching how both callers pass them.
     */
    private static PatternRecord.MakeupParams loadEditData(String majorId, String minorId) {
        return PanelRecordStore.queryEditParams(YmkDatabase.getReadableDb(), majorId, minorId);
    }

    /**
     * Loads the picker in three steps: colors with one shared intensity, the list of lipstick
     * types with majorId selected, and the stored edit params for that pattern and palette.
     */
    private void applyColors(String majorId, String minorId, List<YMKPrimitiveData.ColorData> all, int defaultIntensity) {
        applyColorsToPicker(all, defaultIntensity);
        setLipstickTypes(majorId);
        setEditData(majorId, minorId);
    }

    private void applyColorsToPicker(List<YMKPrimitiveData.ColorData> all, int defaultIntensity) {
        // An empty or null list disables the picker without passing it any colors or touching
        // intensities.
        if (CollectionUtils.isEmpty(all)) {
            this.colorPicker.setEnabledState(false);
            return;
        }
        // The list is changed in place: every color gets the same intensity, e.g. intensities 70
        // and 40 with a default of 70 both become 70.
        for (YMKPrimitiveData.ColorData colorData : all) {
            colorData.setIntensity(defaultIntensity);
        }
        this.colorPicker.setColors(all);
        this.colorPicker.setEnabledState(true);
    }

    /**
     * Builds the adjuster's list from every LipstickType except NONE, in enum order, and selects
     * the one whose id equals majorId.
     */
    private void setLipstickTypes(String majorId) {
        int selectedIndex = -1;
        List<ColorPickerAdjuster.ColorPattern> adjusterPalette = new LinkedList<>();
        for (YMKPrimitiveData.LipstickType lipstickType : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE != lipstickType) {
                if (lipstickType.getId().equals(majorId)) {
                    // The index is read before the add, so it is the position this type will take,
                    // e.g. the first non-NONE type gets 0.
                    selectedIndex = adjusterPalette.size();
                }
                adjusterPalette.add(new ColorPickerAdjuster.ColorPattern(lipstickType.getId(), lipstickType.getName(), lipstickType.isShimmerAdjustable(), lipstickType.isDensityAdjustable(), lipstickType.isColorAdjustable()));
            }
        }
        // When no type matches, an "undefined" entry with nothing adjustable is appended and
        // selected, so with N types it lands at index N and the selection is always within the
        // list.
        if (selectedIndex == -1) {
            selectedIndex = adjusterPalette.size();
            adjusterPalette.add(new ColorPickerAdjuster.ColorPattern("undefined", "undefined", false, false, false));
        }
        this.colorPicker.setAdjusterPalette(adjusterPalette, selectedIndex);
    }

    private void setEditData(String majorId, String minorId) {
        this.colorPicker.setMakeupParams(loadEditData(majorId, minorId));
    }

    @Override
    void onSkuMetadataSet(SkuMetadata metadata) {
        // Passes the SKU GUID to the picker whenever metadata is set.
        this.colorPicker.setSkuId(metadata.getSkuGuid());
    }

    @Override
    void refreshVisibility() {
        // The local SKU list and the category button are both shown only for the default SKU.
        initLocalSku(this.skuUnit.isDefaultSku());
        setCategoryVisible(this.skuUnit.isDefaultSku());
    }

    private void setCategoryVisible(boolean visible) {
        findViewById(R.id.makeupCamLipstickCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
        // The circle views are looked up here, before playIntroAnimation needs them; the animator
        // built on first play keeps the views found then.
        this.topCircleView = findViewById(R.id.topCircle);
        this.bottomCircleView = findViewById(R.id.bottomCircle);
        if (visible && shouldShowIntroAnimation()) {
            playIntroAnimation();
        }
    }

    private static boolean shouldShowIntroAnimation() {
        // The hint plays until the category button is first clicked and at most three times, since
        // each play raises the count: counts 0, 1 and 2 pass, 3 does not.
        return !PreferenceHelper.isLipstickCategoryClicked() && PreferenceHelper.getLipstickCategoryHintCount() < 3;
    }

    private void setCategoryText(int resourceId) {
        ((TextView) findViewById(R.id.makeupCamLipstickCategoryText)).setText(Globals.getAppContext().getString(resourceId));
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoMode) {
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, isVideoMode);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isVideoMode) {
        this.paletteAdapter = new CameraPaletteAdapter.LipstickPaletteExAdapter(getActivity(), isVideoMode);
        return this.paletteAdapter;
    }

    @Override
    protected void onPanelInitialized() {
        super.onPanelInitialized();
        // After the base setup, the category is synced to the current palette so the button text
        // and palette filter match it.
        syncCategoryFromPalette();
    }

    /**
     * Rebuilds the palette grid for the current category: items are cleared, palettes with the
     * category's color count and style are fetched and set, and the adapter is attached before the
     * activated position and listeners are restored. Trace sections time the whole rebuild and the
     * fetch and set steps.
     */
    @Override
    void initPaletteRecyclerView() {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("CameraLipstickPanel", "initPaletteRecyclerView");
        initPaletteItems();
        this.paletteAdapter.replaceItems(Collections.emptyList());
        DebugTrace.TraceSection getPalettesSection = DebugTrace.begin("CameraLipstickPanel", "getPalettes");
        List<SkuUnit2.Palette> palettes = this.skuUnit.getPalettesForStyle(getCategoryColorCount(), this.category.style);
        getPalettesSection.close();
        DebugTrace.TraceSection setPalettesSection = DebugTrace.begin("CameraLipstickPanel", "setPalettes");
        this.paletteAdapter.setPalettes(palettes);
        setPalettesSection.close();
        getColorGridView().setAdapter(this.paletteAdapter);
        initPaletteActivatedPosition();
        bindPaletteListeners();
        traceSection.close();
    }

    /**
     * Finds the selected palette three ways: by the registry's name for this mode under the
     * teaching-mode rule, by palette object for palettes with fewer than two colors, and by
     * palette id otherwise.
     */
    @Override
    protected int indexOfPalette() {
        CameraPaletteAdapter adapter = getPaletteAdapter();
        DebugTrace.TraceSection traceSection;
        int i;
        if (useTeachingModeBaDefaultItemRule()) {
            traceSection = DebugTrace.begin("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            i = adapter.indexOfSku(BeautyRegistry.getCurrent().getName(getBeautyMode()));
            traceSection.close();
            return i;
        } else if (this.skuUnit.getPalette().getData().getColorCount() < 2) {
            traceSection = DebugTrace.begin("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            i = adapter.positionOfPalette(this.skuUnit.getPalette());
            traceSection.close();
            return i;
        } else {
            traceSection = DebugTrace.begin("CameraLipstickPanel", "indexOf");
            i = adapter.indexOfSku(this.skuUnit.getPalette().getId());
            traceSection.close();
            return i;
        }
    }

    private void syncCategoryFromPalette() {
        // The category is set first and the cycle advanced past it, so the next click moves on
        // from the synced category instead of from wherever the cycle stood.
        setCategory(categoryOf(this.skuUnit.getPalette()));
        advanceCategory();
        setCategoryText(this.category.stringId);
    }

    private Category categoryOf(SkuUnit2.Palette palette) {
        // Palettes with zero or one color are one-tone; with two or more colors, an upper-lower
        // style gives TWO_COLORS and any other style, or none found, gives OMBRE.
        if (palette.getData().getColorCount() <= 1) {
            return Category.ONE_COLOR;
        }
        YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyleFromPalette(palette.getId());
        return (style == null || !style.getStyle().isUpperLower()) ? Category.OMBRE : Category.TWO_COLORS;
    }

    private void setCategory(Category category) {
        this.category = category;
    }

    // Moves the cycle iterator past the current category so the next click shows the following one.
    private void advanceCategory() {
        // Ends because the cycle yields every category; e.g. with category TWO_COLORS and OMBRE
        // next in the cycle, it consumes OMBRE and TWO_COLORS, so the next click gives ONE_COLOR.
        do {
        } while (this.category != this.categoryCycle.next());
    }

    private int getCategoryColorCount() {
        return this.category.colorCount;
    }

    private void playIntroAnimation() {
        // The animator is created once and reused on later plays.
        if (this.animator == null) {
            this.animator = LipstickAnimations.createIntroAnimator(this.topCircleView, this.bottomCircleView);
        }
        // The circles are made visible at alpha 0 so they stay hidden during the 500 ms start
        // delay, until the first tween sets their alpha.
        showCircles();
        setCircleAlpha(0.0f);
        this.animator.start();
        // Each play counts toward the limit checked by shouldShowIntroAnimation.
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(float alpha) {
        this.topCircleView.setAlpha(alpha);
        this.bottomCircleView.setAlpha(alpha);
    }

    private void showCircles() {
        this.topCircleView.setVisibility(View.VISIBLE);
        this.bottomCircleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSkuPicked(boolean needToApply) {
        // For the default SKU the category is resynced to the picked palette before the base class
        // handles the pick.
        if (this.skuUnit.isDefaultSku()) {
            DebugTrace.TraceSection traceSection = DebugTrace.begin("CameraLipstickPanel", "setCategoryByPalette");
            syncCategoryFromPalette();
            traceSection.close();
        }
        super.onSkuPicked(needToApply);
    }

    @Override
    protected void initPicked(boolean shouldAnimate) {
        // After the base picks its items, the palette texture is refreshed from the selected
        // pattern.
        super.initPicked(shouldAnimate);
        DebugTrace.TraceSection traceSection = DebugTrace.begin("CameraLipstickPanel", "updatePaletteTexture");
        updatePaletteTexture();
        traceSection.close();
    }

    @Override
    public void selectPattern(int position) {
        logWithMessage("onPatternClick position: " + position);
        super.selectPattern(position);
        // A new pattern means a new lipstick type, so the palette texture is refreshed after the
        // base selection.
        updatePaletteTexture();
    }

    @Override
    public void selectPalette(int position) {
        logWithMessage("onPaletteClick position: " + position);
        // After a palette click the texture is refreshed too, using whichever pattern is still
        // selected.
        super.selectPalette(position);
        updatePaletteTexture();
    }

    /**
     * For the default SKU, or when the database holds no records for the palette's GUID, the
     * pattern matching the current lipstickType is chosen, falling back to Pattern2.EMPTY when the
     * adapter has none, and the base default selection is skipped; otherwise the base class
     * decides.
     */
    @Override
    void applyDefaultSelection() {
        SkuUnit2.Palette targetPalette = this.skuUnit.getPalette();
        if (this.skuUnit.isDefaultSku() || CollectionUtils.isEmpty(PanelRecordStore.queryRecords(YmkDatabase.getReadableDb(), targetPalette.getData().getGuid(), (YMKPrimitiveData.SourceType) null))) {
            int targetIndex = this.patternAdapter.indexOfSku(this.lipstickType.getId());
            SkuUnit2.Pattern2 pattern = targetIndex != -1 ? this.patternAdapter.getItem(targetIndex).getPattern() : SkuUnit2.Pattern2.EMPTY;
            this.skuUnit.setPattern(pattern);
            return;
        }
        super.applyDefaultSelection();
    }

    void updatePaletteTexture() {
        // With no pattern selected the type falls back to the default GLOSS; the adapter then gets
        // that type's texture and the selected pattern key, or an empty string.
        this.lipstickType = this.patternAdapter.hasSelection() ? YMKPrimitiveData.LipstickType.fromId(this.patternAdapter.getFirstSelectedItem().getSkuKey()) : this.defaultLipstickType;
        this.paletteAdapter.selectLipstick(this.lipstickType.getTexture(), this.patternAdapter.hasSelection() ? this.patternAdapter.getFirstSelectedItem().getSkuKey() : "");
    }

    @Override
    MakeupState.MakeupItem getDataEditCenter() {
        return LiveMakeupDataBuilder.buildLipstick();
    }

    @Override
    public void resetToDefault() {
        super.resetToDefault();
        // updatePaletteTexture below overwrites this when a pattern is selected, so the reset to
        // GLOSS only holds while no pattern is selected.
        this.lipstickType = this.defaultLipstickType;
        updatePaletteTexture();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.skuPanelListener;
    }

    @Override
    protected void onBeforeSkuInit() {
        // The picker stays disabled while SKUs load; onAfterSkuInit turns it back on when colors
        // are found.
        this.colorPicker.setEnabledState(false);
    }

    @Override
    protected void onAfterSkuInit() {
        // Colors are fetched the same two ways as in createApplyConfiguration; an empty result
        // keeps the picker disabled, and the 0 intensity is then never used.
        List<YMKPrimitiveData.ColorData> newColorData = SkuDownloader.ColorPickerSkuDownloader.isActive() ? resolveProductList(this.skuUnit.unit(), getBeautyMode(), this.paletteAdapter) : fillProductList(this.skuUnit.unit(), getBeautyMode(), this.paletteAdapter);
        applyColorsToPicker(newColorData, CollectionUtils.isEmpty(newColorData) ? 0 : newColorData.get(0).getIntensity());
    }
}
