/*
 * Adds a color picker to the camera hair panel and runs it in one of two modes. In palette mode
 * the item selected in colorAdapter drives the hair-dye effect. In sku-set mode the selected sku's
 * guid is the SKU_SET_SKU_ID marker, and colors come from the set's supported pattern. The
 * anonymous picker controller builds a MakeupState, pushes it to the camera through
 * buildMakeupState and runOnApplyExecutor, and saves palette colors or pattern metadata through
 * PanelDataCenter. createApplyConfiguration builds the effect straight from panel state and
 * refreshes the picker on the main thread once the camera future is done. colorPickerUnit only
 * exists after onActivityCreated, and ColorCache, PatternCache and PalettePresetHolder are
 * singletons shared with the picker widgets.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PatternCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SkuSetAdapter;

public final class CameraHairCategoryPanel extends CameraHairPanel {

    /**
     * Assigned in initColorPicker, so it stays null until onActivityCreated has run.
     * loadSkuMetadata, onSkuMetadataSet, hideSkuControls and showColors all dereference it and
     * need that call to have happened first.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This runs after the parent's setup because initColorPicker binds shineSeekBar and
        // colorSeekBar and looks up views.
        initColorPicker();
    }

    /**
     * Returns null while the fragment has no view, which is the case before its view is created or
     * after it is destroyed.
     */
    public final View getColorContainerView() {
        if (getView() != null) {
            return getView().findViewById(R.id.liveColorContainerView);
        }
        return null;
    }

    @Override
    protected void loadSkuMetadata(String skuGuid) {
        // Hands the guid to the picker, in the same way as onSkuMetadataSet.
        this.colorPickerUnit.setSkuId(skuGuid);
    }

    // True when the selected sku stands for a whole sku set.
    private boolean isSkuSet() {
        // Each link is null-checked before the guid is read, and the constant is placed on the
        // left, so a null guid gives false. For example, a selected sku whose guid is
        // "SKU_SET_SKU_ID" gives true and sku-set mode; any other guid gives palette mode.
        return this.skuUnit != null && this.skuUnit.getSelectedSku() != null
                && "SKU_SET_SKU_ID".equals(this.skuUnit.getSelectedSku().getSkuGuid());
    }

    private void initColorPicker() {
        // Every callback in this controller reads panel state through CameraHairCategoryPanel.this
        // and calls isSkuSet again at call time. The mode is therefore decided by the sku selected
        // when the picker fires, not by the sku selected when the controller was built.
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
            // Holds the live hair-dye setting captured in onCancel. onSave reads and clears it in
            // one step, so a second onSave without a new onCancel does nothing.
            private AtomicReference<MakeupState.ContourItem> savedSetting = new AtomicReference<>();

            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colors) {
                // In sku-set mode a color change from the picker does not reapply the effect here.
                // Sku-set colors reach the camera through onShow and onApply instead.
                if (!CameraHairCategoryPanel.this.isSkuSet()) {
                    CameraHairCategoryPanel.this.applyAsync();
                }
            }

            @Override
            public Completable loadPalette() {
                // A sku set has no single palette to load, so this returns an already finished
                // Completable.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    return Completable.complete();
                }
                // Needs a selected item in colorAdapter, because the result is dereferenced
                // directly. The sku/palette pair recorded in ColorCache here is removed again by
                // onApply in palette mode.
                SkuUnit2.Palette palette = CameraHairCategoryPanel.this.colorAdapter
                        .getFirstSelectedItem().getPalette();
                ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getPaletteGuid());
                return applyPaletteSelection();
            }

            @Override
            public void onShow() {
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    // The set id registered here is removed by onApply and by onSkuSetUploaded
                    // after a reset.
                    ColorCache.getInstance()
                            .register(CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getSkuSet().getSkuSetId());
                    // Reapplies the picker's current hair-dye edit, if there is one, before the
                    // background save starts.
                    MakeupState.ContourItem contourItem = CameraHairCategoryPanel.this.colorPickerUnit.getEditData().getHairDye();
                    if (contourItem != null) {
                        CameraHairCategoryPanel.this.runOnApplyExecutor(buildMakeupState(contourItem));
                    }
                    // Saves palette colors for every item in the set on AppSchedulers.WORKER. Only
                    // the adapter refresh is moved to the main thread, because it touches views.
                    buildSkuSetObservable().subscribeOn(AppSchedulers.WORKER).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(RxSchedulers.subscriber(() -> refreshPaletteAdapter()));
                    // Runs right away and does not wait for the save above, so the pattern
                    // metadata is rewritten at the same time the saves are in flight.
                    updateSkuSetPattern();
                } else {
                    // Palette mode seeds PalettePresetHolder from the live hair-dye setting so buildState
                    // can find an entry.
                    storeHairDyeSetting();
                }
            }

            private void refreshPaletteAdapter() throws Exception {
                // Skips the refresh when paletteAdapter is null.
                if (CameraHairCategoryPanel.this.paletteAdapter != null) {
                    CameraHairCategoryPanel.this.paletteAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onHide() {
                // Refreshes whichever adapter the current mode shows: paletteAdapter for a sku
                // set, colorAdapter otherwise.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    if (CameraHairCategoryPanel.this.paletteAdapter != null) {
                        CameraHairCategoryPanel.this.paletteAdapter.notifyDataSetChanged();
                    }
                } else {
                    CameraHairCategoryPanel.this.colorAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onApply() {
                // In sku-set mode the steps run in this order: mark skuSetChanged, open a busy
                // session, build the state from PatternCache, show it, rewrite the pattern, and
                // drop the ColorCache entry. The set's palette colors are then saved, and the
                // state is applied to the camera on the main thread.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    CameraHairCategoryPanel cameraHairCategoryPanel = CameraHairCategoryPanel.this;
                    cameraHairCategoryPanel.skuSetChanged = true;
                    BusySession busySession = cameraHairCategoryPanel.getSupportUnit();
                    // Built once and captured here. showSkuSetState uses it now, and applyState
                    // uses the same object in the subscription, even if the picker changes in the
                    // meantime.
                    MakeupState buildState = buildState();
                    CameraHairCategoryPanel.this.showSkuSetState(buildState);
                    updateSkuSetPattern();
                    ColorCache.getInstance()
                            .remove(CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getSkuSet().getSkuSetId());
                    CameraHairCategoryPanel.this.addDisposable(buildSkuSetObservable().observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close).subscribe(() -> applyState(buildState), th -> onUploadFailed(th)));
                } else {
                    // Palette mode stops here without showing or saving anything when the built
                    // state has no hair dye or the hair dye has no colors.
                    MakeupState.ContourItem contourItem = buildState().getHairDye();
                    if (contourItem == null) {
                        return;
                    }
                    List<YMKPrimitiveData.ColorData> colors = contourItem.getColors();
                    if (CollectionUtils.isEmpty((Collection) colors)) {
                        return;
                    }
                    CameraHairCategoryPanel.this.showColors(colors);
                    BusySession busySession = CameraHairCategoryPanel.this.getSupportUnit();
                    // Removes the sku/palette pair that loadPalette added to ColorCache.
                    ColorCache.getInstance()
                            .removeColor(contourItem.getSkuMetadata().getSkuGuid(), contourItem.getPaletteId());
                    CameraHairCategoryPanel.this.addDisposable(applyPaletteSelection().observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close).subscribe(() -> setColorsAndRefresh(colors), th -> onApplyFailed(th)));
                }
            }

            // Sends the state's hair dye to the camera through the apply executor, then refreshes
            // paletteAdapter if it exists.
            private void applyState(MakeupState makeupState) throws Exception {
                CameraHairCategoryPanel.this.runOnApplyExecutor(buildMakeupState(makeupState.getHairDye()));
                if (CameraHairCategoryPanel.this.paletteAdapter != null) {
                    CameraHairCategoryPanel.this.paletteAdapter.notifyDataSetChanged();
                }
            }

            // Only logs the error. The busy session has already been closed by doFinally.
            private void onUploadFailed(Throwable th) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", th);
            }

            private void onApplyFailed(Throwable th) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", th);
            }

            // Exists so the call can serve as an Rx action that may throw. It delegates to
            // setColors.
            private void setColorsAndRefresh(List<YMKPrimitiveData.ColorData> list) throws Exception {
                setColors(list);
            }

            @Override
            public void onCancel() {
                // Captures the live hair-dye setting first, then applies the state built from the
                // picker. onSave later applies the captured setting. Nothing happens when the
                // built state has no hair dye.
                MakeupState.ContourItem contourItem = buildState().getHairDye();
                if (contourItem != null) {
                    this.savedSetting.set(LiveMakeupDataBuilder.buildHairDye());
                    CameraHairCategoryPanel.this.runOnApplyExecutor(buildMakeupState(contourItem));
                }
            }

            @Override
            public void onSave() {
                MakeupState.ContourItem andSet = this.savedSetting.getAndSet(null);
                if (andSet != null) {
                    CameraHairCategoryPanel.this.runOnApplyExecutor(buildMakeupState(andSet));
                }
            }

            @Override
            public void onClear() {
                // Clearing reopens the picker through the panel's openColorPicker.
                CameraHairCategoryPanel.this.openColorPicker();
            }

            @Override
            public Completable reset() {
                // Only sku-set mode has work to do here. It loads the set's products, sends the
                // set description through MakeupApi, and then drops the set's ColorCache entry.
                // Palette mode completes at once.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    SkuSet skuSet = CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getSkuSet();
                    SkuSet.SkuSetMetadata skuSetMetadata = skuSet.parseMetadata();
                    // getProductsSource is used as a Single. flatMap turns it into the upload
                    // response, and flatMapCompletable ends the chain.
                    return CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getProductsSource()
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMap(collection -> uploadSkuSet(skuSet, skuSetMetadata, collection))
                            .flatMapCompletable(baseResponse -> onSkuSetUploaded(skuSet, baseResponse));
                }
                return Completable.complete();
            }

            // Rebuilds the set as a SkuSet2: one item ref per product (sku guid and item guid) and
            // one supported pattern per stored pattern. It serializes the result with
            // GsonBaseResponse.GSON and sends the JSON with the name of the console environment.
            private io.reactivex.Single<BaseResponse> uploadSkuSet(SkuSet skuSet, SkuSet.SkuSetMetadata skuSetMetadata, Collection collection) throws Exception {
                List<SkuSetListResponse.SkuItemRef> itemRefs = new ArrayList<>();
                for (SkuSetItem item : (Collection<SkuSetItem>) collection) {
                    itemRefs.add(new SkuSetListResponse.SkuItemRef(item.getSkuGuid(), item.getItemGuid()));
                }
                List<SkuSetListResponse.SupportedPattern> supportedPatterns = new ArrayList<>();
                for (SkuSetSupportedPattern pattern : CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getPatterns()) {
                    SkuSetSupportedPattern.SkuSetPatternMetadata patternMetadata = pattern.parseMetadataObject();
                    // Unlike buildState, these metadata values get no default. A missing value or
                    // a value that is not a number makes Float.valueOf throw, and that turns the
                    // reset Completable into an error.
                    supportedPatterns.add(new SkuSetListResponse.SupportedPattern(pattern.getPatternGuid(), patternMetadata.THUMBNAIL,
                            Float.valueOf(patternMetadata.OMBRE_RANGE).floatValue(),
                            Float.valueOf(patternMetadata.OMBRE_LINE_OFFSET).floatValue(), pattern.getColorReferences()));
                }
                SkuSetListResponse.SkuSet2 skuSet2 = new SkuSetListResponse.SkuSet2(skuSet.getSkuSetId(), skuSet.getType(),
                        skuSetMetadata.NAME, skuSetMetadata.THUMBNAIL, skuSetMetadata.SHOPPING_URL, skuSet.getVendor(),
                        skuSet.getCustomerId(), skuSet.getMakeupVersion(), skuSet.getLastModified(), itemRefs, supportedPatterns);
                // Logs the full JSON payload before it is sent.
                Log.d("CameraHairCategoryPanel", "Upload sku set: " + GsonBaseResponse.GSON.toJson(skuSet2));
                return new MakeupApi.FetchPairByKeys(GsonBaseResponse.GSON.toJson(skuSet2),
                        SkuDownloader.ColorPickerSkuDownloader.getConsoleEnv().name()).toObservable();
            }

            private CompletableSource onSkuSetUploaded(SkuSet skuSet, BaseResponse baseResponse) throws Exception {
                // The status is only logged. The ColorCache entry is removed whatever status comes
                // back.
                Log.d("CameraHairCategoryPanel", "Upload sku set: " + baseResponse.getStatus());
                ColorCache.getInstance().remove(skuSet.getSkuSetId());
                return Completable.complete();
            }

            Completable applyPaletteSelection() {
                // Writes the picker's selected colors into the selected adapter item and redraws
                // that position only when there is a selection.
                if (CameraHairCategoryPanel.this.colorAdapter.hasSelection()) {
                    CameraHairCategoryPanel.this.colorAdapter.getFirstSelectedItem()
                            .setColors(CameraHairCategoryPanel.this.colorPickerUnit.getSelectedColors());
                    CameraHairCategoryPanel.this.colorAdapter.notifyItemChanged(CameraHairCategoryPanel.this.colorAdapter.getFirstSelectedPosition());
                }
                // Moves colorSeekBar to the intensity of the picker color at the picker's palette
                // index. For example, index 1 with intensities [40, 70] sets the bar to 70. The
                // cast needs that element to be a MakeupColor.
                CameraHairCategoryPanel.this.colorSeekBar.setProgress(((YMKPrimitiveData.MakeupColor) CameraHairCategoryPanel.this.colorPickerUnit
                        .getSelectedColors().get(CameraHairCategoryPanel.this.colorPickerUnit.getPaletteIndex())).getIntensity());
                YMKPrimitiveData.ColorDescriptor descriptor = CameraHairCategoryPanel.this.colorAdapter
                        .getFirstSelectedItem().getPalette().getDescriptor();
                // The palette is prepared first. ignoreElement drops its value, and andThen
                // subscribes to the save only after the preparation has finished. The pattern
                // passed in is NONE, so the colors are saved without a pattern.
                return VenusHelper.getInstance().prepareHairDyePalettes(Collections.singletonList(descriptor.getGuid())).ignoreElement()
                        .andThen(PanelDataCenter.savePaletteColors(descriptor, YMKPrimitiveData.PatternData.NONE,
                                BeautyRegistry.getCurrent().getFaceId(), CameraHairCategoryPanel.this.getBeautyMode()));
            }

            // In sku-set mode this saves palette colors for every product in the set. In palette
            // mode it is an already finished Completable.
            Completable buildSkuSetObservable() {
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    return CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getProductsSource()
                            .flatMapCompletable(collection -> buildProductRequests((Collection) collection));
                }
                return Completable.complete();
            }

            private CompletableSource buildProductRequests(Collection collection) throws Exception {
                List requests = new ArrayList<>();
                for (SkuSetItem item : (Collection<SkuSetItem>) collection) {
                    // Each item's palette descriptor is looked up by its item guid.
                    YMKPrimitiveData.ColorDescriptor palette = PanelDataCenter.getPalette(item.getItemGuid());
                    MakeupState.ContourItem contourItem = CameraHairCategoryPanel.this.colorPickerUnit.getEditData().getHairDye();
                    // When the picker's hair dye has colors, those colors replace the descriptor's
                    // colors, and every item in the set gets the same list. Otherwise the stored
                    // palette colors are saved unchanged.
                    if (contourItem != null && !CollectionUtils.isEmpty((Collection) contourItem.getColors())) {
                        palette.setColors(contourItem.getColors());
                    }
                    requests.add(PanelDataCenter.savePaletteColors(palette, YMKPrimitiveData.PatternData.NONE,
                            BeautyRegistry.getCurrent().getFaceId(), CameraHairCategoryPanel.this.getBeautyMode()));
                }
                // Completable.merge subscribes to all the saves together and completes when every
                // one of them has completed. An empty product collection completes at once.
                return Completable.merge(requests);
            }

            MakeupState buildState() {
                // In sku-set mode the contour is rebuilt from the pattern that PatternCache
                // holds for this set. If none is held, the picker's state is returned unchanged.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    MakeupState makeupState = CameraHairCategoryPanel.this.colorPickerUnit.getEditData();
                    // The color seek bar becomes the MakeupItem intensity, and the shine seek bar
                    // becomes the ContourItem shine intensity.
                    int intensity = CameraHairCategoryPanel.this.colorSeekBar.getProgress();
                    int shineIntensity = CameraHairCategoryPanel.this.shineSeekBar.getProgress();
                    SkuSetUnit.SkuSetData skuSetData = CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData();
                    SkuSetSupportedPattern pattern = PatternCache.getInstance().get(skuSetData.getSkuSet().getSkuSetId());
                    if (pattern != null) {
                        List<YMKPrimitiveData.ColorData> colorsForPattern = SkuSetUnit.getColorsForPattern(pattern);
                        SkuMetadata metadata = SkuSetUnit.toMetadata(skuSetData);
                        List<String> paletteGuids = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
                        String patternGuid = pattern.getPatternGuid();
                        String ombreRangeText = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // Missing metadata text counts as "0", so ombreRange becomes 0.0. Text
                        // that is present but not numeric makes Float.valueOf throw a
                        // NumberFormatException.
                        float ombreRange = Float.valueOf(ombreRangeText == null ? "0" : ombreRangeText);
                        String ombreLineOffsetText = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineOffset = Float.valueOf(ombreLineOffsetText == null ? "0" : ombreLineOffsetText);
                        MakeupState.MakeupItem makeupItem = new MakeupState.MakeupItem(metadata, patternGuid, "", null, colorsForPattern, intensity);
                        makeupItem.setSkuSetGuid(skuSetData.getSkuSet().getSkuSetId());
                        MakeupState.ContourItem contourItem = new MakeupState.ContourItem(makeupItem, shineIntensity);
                        // Ombre range is stored as softness and the ombre line offset as
                        // intensity. buildMakeupState later feeds these into the ColorPayload as
                        // softness and strength.
                        contourItem.setSoftness(ombreRange);
                        contourItem.setIntensity(ombreLineOffset);
                        contourItem.setNames(paletteGuids);
                        // One shine value and one intensity value per pattern color, in the
                        // pattern's color order. updateSkuSetPattern reads both lists by the same
                        // index as the palette names.
                        contourItem.setShineIntensities(FluentIterable.from(colorsForPattern).transform(color -> shineIntensityOf(color)).toList());
                        contourItem.setColorIntensities(FluentIterable.from(colorsForPattern).transform(color -> intensityOf(color)).toList());
                        makeupState.setHairDye(contourItem);
                    }
                    return makeupState;
                }
                // Palette mode needs a selected item in colorAdapter, and its palette data must be
                // a YMKPrimitiveData.Palette for this cast.
                YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) CameraHairCategoryPanel.this.colorAdapter
                        .getFirstSelectedItem().getPalette().getPaletteData();
                PalettePresetHolder.Palette entry = PalettePresetHolder.getInstance().getPalette(palette.getGuid());
                // A palette with no PalettePresetHolder entry yields an empty MakeupState;
                // storeHairDyeSetting fills the store when the picker is shown.
                if (entry == null) {
                    return new MakeupState();
                }
                // Starts from the live makeup data. If that data has no hair dye, the live
                // hair-dye setting is put in its place.
                MakeupState makeupState = LiveMakeupDataBuilder.buildMakeupData();
                makeupState.setHairDye(makeupState.getHairDye() != null ? makeupState.getHairDye() : LiveMakeupDataBuilder.buildHairDye());
                List<YMKPrimitiveData.ColorData> colors = entry.getColors();
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    MakeupState.ContourItem contourItem = makeupState.getHairDye();
                    contourItem.setColors(colors);
                    // The contour intensity comes from the first stored color. For example, preset
                    // colors with intensities 55 and 80 give 55.
                    contourItem.setIntensity(colors.get(0).getIntensity());
                    makeupState.setHairDye(contourItem);
                }
                return makeupState;
            }

            private Integer shineIntensityOf(YMKPrimitiveData.MakeupColor color) {
                return Preconditions2.checkNotNull(color).getShineIntensity();
            }

            private Integer intensityOf(YMKPrimitiveData.MakeupColor color) {
                return Preconditions2.checkNotNull(color).getIntensity();
            }

            // Stores a preset for the live palette id under the DEFAULT pattern only when none
            // exists yet, so a preset that is already stored is never overwritten. If the live
            // setting is null, the failure is logged and nothing is stored.
            void storeHairDyeSetting() {
                MakeupState.ContourItem hairDyeSetting = LiveMakeupDataBuilder.buildHairDye();
                if (hairDyeSetting == null) {
                    Log.wtf("CameraHairCategoryPanel", "hairDyeSetting is null.", new Throwable("hairDyeSetting is null"));
                    return;
                }
                // hasPalette looks at the palette id together with the DEFAULT pattern guid, while
                // getPalette below looks the entry up by palette id alone.
                if (!PalettePresetHolder.getInstance().hasPalette(hairDyeSetting.getPaletteId(), YMKPrimitiveData.Pattern.DEFAULT.getGuid())) {
                    PalettePresetHolder.Palette entry = PalettePresetHolder.getInstance().getPalette(hairDyeSetting.getPaletteId());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    List<YMKPrimitiveData.ColorData> colors;
                    // Keeps the stored colors only when their count matches the live setting. For
                    // example, a stored preset with 3 colors and a live setting with 2 colors
                    // leads to the 2 live colors being used.
                    if (entry != null && entry.getColors().size() == hairDyeSetting.getColors().size()) {
                        colors = entry.getColors();
                    } else {
                        colors = hairDyeSetting.getColors();
                    }
                    for (int i = 0; i < colors.size(); i++) {
                        // A new ColorData is built from each source color, and the intensity is
                        // set on that new object rather than on the source list's element.
                        YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(colors.get(i));
                        // Every color gets the contour's overall intensity, and the cast to int
                        // drops any fractional part. For example, 60.7 becomes 60.
                        color.setIntensity((int) hairDyeSetting.getIntensity());
                        builder.add(color);
                    }
                    PalettePresetHolder.Palette newEntry = new PalettePresetHolder.Palette.PaletteBuilder()
                            .setMode(CameraHairCategoryPanel.this.getBeautyMode()).setMajorId(hairDyeSetting.getPaletteId())
                            .setMinorId(YMKPrimitiveData.Pattern.DEFAULT.getGuid()).setColors(builder.build()).build();
                    PalettePresetHolder.getInstance().savePalette(newEntry);
                }
            }

            // Writes the edited colors back into the sku set's supported pattern and syncs it.
            private void updateSkuSetPattern() {
                // Only runs in sku-set mode, with a hair-dye edit present and set data that is not
                // the EMPTY instance. The EMPTY check compares by identity.
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    SkuSetUnit.SkuSetData skuSetData = CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData();
                    MakeupState.ContourItem contourItem = CameraHairCategoryPanel.this.colorPickerUnit.getEditData().getHairDye();
                    if (contourItem != null && skuSetData != SkuSetUnit.SkuSetData.EMPTY) {
                        List colorReferenceMaps = new ArrayList<>();
                        SkuSetSupportedPattern pattern = skuSetData.getPrimaryPattern();
                        if (pattern != null) {
                            // The primary pattern's color references are kept as JSON under
                            // COLOR_REFERENCES. When the parsed list is empty, the pattern is left
                            // as it is.
                            String json = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                            List references = (List) GsonBaseResponse.GSON.fromJson(json,
                                    new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
                            if (!CollectionUtils.isEmpty((Collection) references)) {
                                // Builds one reference map per palette name in the contour.
                                // palette_color_index comes from the stored reference at the same
                                // index, and the two intensities come from the contour's lists.
                                // The stored reference list therefore needs at least as many
                                // entries as there are names, or get(i) throws.
                                for (int i = 0; i < contourItem.getNames().size(); i++) {
                                    String paletteGuid = contourItem.getNames().get(i);
                                    Map enumMap = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                                    enumMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, paletteGuid);
                                    enumMap.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index,
                                            String.valueOf(((SkuSetSupportedPattern.ColorReference) references.get(i)).paletteColorIndex));
                                    enumMap.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity,
                                            String.valueOf(contourItem.getColorIntensities().get(i)));
                                    enumMap.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity,
                                            String.valueOf(contourItem.getShineIntensities().get(i)));
                                    colorReferenceMaps.add(enumMap);
                                }
                                // The new metadata takes the contour intensity (which buildState
                                // set from the ombre line offset), its softness (the ombre range)
                                // and the serialized reference maps.
                                SkuSetSupportedPattern updatedPattern = new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder(skuSetData.getSkuSet().getSkuSetId())
                                        .setPatternGuid(pattern.getPatternGuid())
                                        .setMetadata(PanelDataCenter.SkuSetSync.buildMetadataJson(pattern, String.valueOf(contourItem.getIntensity()),
                                                String.valueOf(contourItem.getSoftness()),
                                                GsonBaseResponse.GSON.toJson(colorReferenceMaps, ArrayList.class))).build();
                                // The set's pattern list is replaced by this single updated
                                // pattern.
                                skuSetData.setPatterns((Collection) Collections.singletonList(updatedPattern));
                                // The sync only logs on success.
                                PanelDataCenter.SkuSetSync.syncPattern(updatedPattern).subscribe(RxSchedulers.subscriber(() -> onPatternSynced()));
                            }
                        }
                    }
                }
            }

            private void onPatternSynced() throws Exception {
                Log.d("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
            }

            // This applies the effect and also saves it. With null colors it clears
            // the apply state (resetApplyState) and returns a failed future without touching the camera.
            private ListenableFuture<ApplyEffectCtrl.EffectConfiguration> buildMakeupState(MakeupState.ContourItem contourItem) {
                List<YMKPrimitiveData.ColorData> makeupColors = contourItem.getColors();
                if (makeupColors == null) {
                    CameraHairCategoryPanel.this.resetApplyState();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                ColorPayload.ColorPayloadBuilder colorPayloadBuilder = new ColorPayload.ColorPayloadBuilder();
                // Palette names and colors are paired into the payload. The contour intensity
                // becomes the strength and its softness becomes the softness.
                colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(contourItem.getNames(), makeupColors))
                        .setStrength(contourItem.getIntensity()).setSoftness(contourItem.getSoftness())
                        .setEnabled(contourItem.isEnabledFlag());
                // Updates the picker before the camera apply. In sku-set mode showColors does
                // nothing.
                CameraHairCategoryPanel.this.showColors(makeupColors);
                ApplyEffectCtrl.ConfigurationBuilder configurationBuilder = CameraHairCategoryPanel.this.camera.getCameraConfig().getEffectCtrl()
                        .newConfigurationBuilder().setBeautyMode(CameraHairCategoryPanel.this.getBeautyMode())
                        .setPaletteGuid(contourItem.getPaletteId()).setPatternGuid(contourItem.getPatternId()).setColors(makeupColors)
                        .setSkuSetGuid(CameraHairCategoryPanel.this.isSkuSet()
                                ? CameraHairCategoryPanel.this.skuUnit.getSkuSetHelper().getSkuSetData().getSkuSet().getSkuSetId() : "")
                        .setColorPayload(colorPayloadBuilder.build())
                        .setEnabled(!CameraHairCategoryPanel.this.buttonController.isViewerMode());
                // The builder's first setting is saved before build and apply, so it is stored
                // even if the camera apply later fails.
                PanelDataCenter.saveSetting(CameraHairCategoryPanel.this.getBeautyMode(), configurationBuilder.settingAt(0));
                ApplyEffectCtrl.EffectConfiguration effectConfiguration = configurationBuilder.build();
                return CameraHairCategoryPanel.this.camera.getCameraConfig().getEffectCtrl().apply(effectConfiguration);
            }
        });
        this.colorPickerUnit.showPhotoButton();
        // Binds the same seek bars that buildState and applyPaletteSelection read.
        this.colorPickerUnit.setSeekBars(this.shineSeekBar, this.colorSeekBar);
        // When the downloader ignores status, the menu container's bottom margin is set to zero
        // and its other margins are kept. The cast requires the container's layout params to be
        // RelativeLayout params.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus()) {
            View view = findViewById(R.id.liveCamMenuContainer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    void onSkuMetadataSet(SkuMetadata skuMetadata) {
        this.colorPickerUnit.setSkuId(skuMetadata.getSkuGuid());
    }

    @Override
    protected void hideSkuControls() {
        this.colorPickerUnit.setEditButtonVisible(false);
    }

    @Override
    void applyPaletteColors(List<YMKPrimitiveData.ColorData> paletteColors) {
        // In sku-set mode this shows the live makeup state with the live hair-dye setting.
        // Otherwise the product colors are resolved or filled, depending on whether the
        // color-picker downloader is active.
        if (isSkuSet()) {
            MakeupState makeupState = LiveMakeupDataBuilder.buildMakeupData();
            makeupState.setHairDye(LiveMakeupDataBuilder.buildHairDye());
            showSkuSetState(makeupState);
        } else {
            showColors(SkuDownloader.ColorPickerSkuDownloader.isActive()
                    ? resolveProductList(this.skuUnit.unit(), getBeautyMode(), this.colorAdapter)
                    : fillProductList(this.skuUnit.unit(), getBeautyMode(), this.colorAdapter));
        }
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectConfiguration> createApplyConfiguration() {
        List colors = new ArrayList<>();
        String paletteGuid = "";
        String patternGuid = "";
        String skuSetGuid = "";
        ColorPayload.ColorPayloadBuilder colorPayloadBuilder = new ColorPayload.ColorPayloadBuilder();
        boolean isSkuSet = isSkuSet();
        SkuSetUnit.SkuSetData skuSetData = null;
        if (isSkuSet) {
            // In sku-set mode the primary pattern provides the colors, the palette names and the
            // ombre values. With no pattern, the pattern guid is empty and both ombre values are
            // 0. With the EMPTY data instance, no names are sent either.
            skuSetData = this.skuUnit.getSkuSetHelper().getSkuSetData();
            skuSetGuid = skuSetData.getSkuSet().getSkuSetId();
            ArrayList noPaletteGuids = new ArrayList<>();
            SkuSetUnit.SkuSetData emptyData = SkuSetUnit.SkuSetData.EMPTY;
            float ombreLineOffset = 0.0F;
            List paletteGuids;
            float ombreRange;
            if (skuSetData != emptyData) {
                SkuSetSupportedPattern pattern = skuSetData.getPrimaryPattern();
                colors.addAll(SkuSetUnit.getColorsForPattern(pattern));
                paletteGuids = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
                if (pattern != null) {
                    patternGuid = pattern.getPatternGuid();
                    String ombreRangeText = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // As in buildState, missing text counts as "0", and text that is present but
                    // not numeric throws.
                    ombreRange = Float.valueOf(ombreRangeText == null ? "0" : ombreRangeText);
                    String ombreLineOffsetText = pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf(ombreLineOffsetText == null ? "0" : ombreLineOffsetText);
                } else {
                    patternGuid = "";
                    ombreRange = 0.0F;
                }
            } else {
                paletteGuids = noPaletteGuids;
                patternGuid = "";
                ombreRange = 0.0F;
            }
            // The strength is the line offset and the softness is the range, the same mapping that
            // buildState uses for the contour.
            colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(paletteGuids, colors))
                    .setStrength(ombreLineOffset).setSoftness(ombreRange);
        } else {
            // A selected position of -1 means nothing is selected. This fails fast with
            // resetApplyState and a failed future.
            if (this.colorAdapter == null || this.colorAdapter.getFirstSelectedPosition() == -1) {
                Log.e("CameraHairCategoryPanel", "[applyEffect] - "
                        + (this.colorAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                resetApplyState();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }
            // Palettes whose type is 2 take the pattern path. Any other type takes the
            // single-color path.
            paletteGuid = this.colorAdapter.getFirstSelectedItem().getPalette().getPaletteGuid();
            SkuUnit2.Palette palette = this.colorAdapter.getFirstSelectedItem().getPalette();
            if (((YMKPrimitiveData.Palette) palette.getPaletteData()).getType() == 2) {
                colors.addAll(palette.getColors());
                // Both blockingGet calls block the calling thread until the pattern and its color
                // intensities have loaded.
                YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPatternAsync(paletteGuid).blockingGet();
                List<Integer> colorValues = PanelDataCenter.getColorIntensities(pattern.getGuid(), palette.getPaletteGuid()).blockingGet();
                PatternRecord.MakeupParams makeupParams = PanelDataCenter.getMakeupParams(pattern.getGuid(), palette.getPaletteGuid());
                List<Integer> intensities = new ArrayList<>();
                // Shine intensities are stored as comma-separated text. For example, "30, 45"
                // becomes [30, 45]. A blank or non-integer part makes parseInt throw a
                // NumberFormatException.
                String[] split = makeupParams.getShineIntensities().split(",");
                for (String value : split) {
                    intensities.add(Integer.valueOf(Integer.parseInt(value.trim())));
                }
                float ombreRange = pattern.getSoftness();
                float ombreLineOffset = pattern.getStrength();
                // A value of -1 is treated as unset, so the payload builder keeps its own value
                // for that field.
                if (-1.0F != ombreRange) {
                    colorPayloadBuilder.setSoftness(ombreRange);
                }
                if (-1.0F != ombreLineOffset) {
                    colorPayloadBuilder.setStrength(ombreLineOffset);
                }
                colorPayloadBuilder.setColors(ColorPayload.fromNamesAndValues(Collections.singletonList(paletteGuid), colorValues, intensities));
                // The payload's enabled flag comes from the current BeautyRegistry entry for this
                // palette.
                colorPayloadBuilder.setEnabled(BeautyRegistry.getCurrent().getFlag(paletteGuid));
                patternGuid = pattern.getGuid();
            } else {
                // The single-color path resolves the default product. A null result resets the
                // apply state and returns an already failed future.
                YMKPrimitiveData.MakeupColor selectedColor = resolveDefaultProduct(this.skuUnit.unit(), getBeautyMode(), this.colorAdapter);
                if (selectedColor == null) {
                    resetApplyState();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The seek bars override the resolved color's intensity and shine before it is
                // added to the list.
                selectedColor.setIntensity(this.colorSeekBar.getProgress());
                selectedColor.setShineIntensity(this.shineSeekBar.getProgress());
                colors.add(selectedColor);
                colorPayloadBuilder.setColors(ColorPayload.fromNamesAndColors(Collections.singletonList(paletteGuid), colors));
            }
        }
        ApplyEffectCtrl.ConfigurationBuilder configurationBuilder = this.camera.getCameraConfig().getEffectCtrl().newConfigurationBuilder()
                .setBeautyMode(getBeautyMode()).setPaletteGuid(paletteGuid).setPatternGuid(patternGuid).setSkuSetGuid(skuSetGuid)
                .setColors(colors).setColorPayload(colorPayloadBuilder.build()).setEnabled(!this.buttonController.isViewerMode());
        // skuSetData is set only in the sku-set branch. Sku-set settings are therefore stored
        // under the set guid, and palette settings through saveSetting.
        if (skuSetData != null) {
            PanelDataCenter.setSkuSetColor(getBeautyMode(), configurationBuilder.settingAt(0), skuSetGuid);
        } else {
            PanelDataCenter.saveSetting(getBeautyMode(), configurationBuilder.settingAt(0));
        }
        ApplyEffectCtrl.EffectConfiguration effectConfiguration = configurationBuilder.build();
        ListenableFuture future = this.camera.getCameraConfig().getEffectCtrl().apply(effectConfiguration);
        // The callback's cleanup is dispatched with CallingThread.MAIN so that the picker views
        // are updated on the main thread.
        FutureUtils.attachOn(future, new DefaultFutureCallback<ApplyEffectCtrl.EffectConfiguration>() {
            @Override
            public void cleanup() {
                if (CameraHairCategoryPanel.this.isSkuSet()) {
                    MakeupState makeupState = LiveMakeupDataBuilder.buildMakeupData();
                    makeupState.setHairDye(LiveMakeupDataBuilder.buildHairDye());
                    CameraHairCategoryPanel.this.showSkuSetState(makeupState);
                } else if (!CameraHairCategoryPanel.this.colorPickerUnit.consumePendingFlag()) {
                    CameraHairCategoryPanel.this.showColors(colors);
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    /**
     * Does nothing in sku-set mode. In palette mode an empty list hides the edit button, and a
     * non-empty list is loaded into the picker and shows the button.
     */
    private void showColors(List<YMKPrimitiveData.ColorData> list) {
        if (!isSkuSet()) {
            if (!CollectionUtils.isEmpty((Collection) list)) {
                this.colorPickerUnit.setColors(list);
                this.colorPickerUnit.setEditButtonVisible(true);
            } else {
                this.colorPickerUnit.setEditButtonVisible(false);
            }
        }
    }

    /**
     * Only acts in sku-set mode. It needs the state to have a hair dye and paletteAdapter to
     * exist. The edit button shows only when the hair dye has palette names and the selected set
     * item is not the EMPTY item.
     */
    private void showSkuSetState(MakeupState makeupState) {
        if (isSkuSet()) {
            this.colorPickerUnit.setMakeupState(makeupState);
            this.colorPickerUnit.setEditButtonVisible(!CollectionUtils.isEmpty((Collection) makeupState.getHairDye().getNames())
                    && !SkuSetAdapter.SkuSetItem.EMPTY.equals(this.paletteAdapter.getFirstSelectedItem()));
        }
    }

    @Override
    protected int getLayoutResId() {
        // The layout must contain the container views this panel looks up, such as
        // liveColorContainerView and liveCamMenuContainer.
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }
}
