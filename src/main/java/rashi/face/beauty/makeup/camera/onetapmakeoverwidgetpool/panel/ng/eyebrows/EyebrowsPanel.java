/*
 * Drives the eyebrow editing panel: it loads the current SKU's palettes (colours) and patterns
 * (shapes) into two grids, keeps colour and shape intensities per pattern mode, writes the
 * resulting EyebrowItem into the edit session and asks Stylist to render a preview. A template
 * load runs prepareTemplate, applyTemplateState, loadPalettes, initPalette, initPattern and
 * onPatternsLoaded, which calls initPatternMode to settle slider values. User taps on palettes and
 * patterns, and slider drags, go through saveMakeupState and persistMakeupState and then
 * updatePreview. The steps share the skuUnit selection, the Stylist and StatusManager singletons,
 * the patternByMode map, the pending geometry fields and the activeTaskInfo guard. The sliders,
 * skuUnit and colorPicker are created in onActivityCreated, so it must run before a template or
 * image-state change is handled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import io.reactivex.Completable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.EyebrowMode;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.EyebrowItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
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
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PixelOffset;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveMakeupDataBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * An EditingSessionPanel for BeautyMode.EYE_BROW. Its palette grid treats position 0 as the "no
 * palette" entry, and its pattern grid holds NONE, ORIGINAL and PATTERN view types.
 */
public class EyebrowsPanel extends EditingSessionPanel {
   private EyeBrowsTabCategoryAdapter tabAdapter;
   private RecyclerView tabRecyclerView;
   private View tabContainerView;
   private View toolView;
   private ViewFlipper categoryFlipper;
   private RecyclerView colorGridView;
   private EyebrowsPaletteAdapter paletteAdapter;
   private RecyclerView patternGridView;
   private EyebrowsPatternAdapter patternAdapter;
   /**
    * Holds the current SKU metadata and the selected palette and pattern, and owns the colour and
    * shape sliders at slots 0 and 1. Nearly every method reads its selection, so it is the panel's
    * source of truth for what is applied.
    */
   SkuUnit2 skuUnit;
   private View placementView;
   private SeekBarUnit colorSlider;
   private SeekBarUnit shapeSlider;
   private SeekBarUnit archSlider;
   private SeekBarUnit thicknessSlider;
   private SeekBarUnit.DualTitleSeekBarUnit leftRightSlider;
   private SeekBarUnit.DualTitleSeekBarUnit topBottomSlider;
   /**
    * Set from the Boolean that applySkuPanel emits. While true, initPatternMode lets
    * skuUnit.applySkuIndexes override first-load values, and onSkuChanged reloads palettes without
    * applying. It is cleared once patterns are loaded or applied.
    */
   private boolean forceReload;
   /**
    * True from applyTemplateState until the next initPatternMode run. While true, initPatternMode
    * reads the eyebrow from the image's saved session state instead of using defaults.
    */
   private boolean firstLoad;
   /**
    * The preview request in flight. applyPattern ignores taps while it is non-null, and the update
    * callbacks clear it only if it is still the same object, so a late result cannot clear a newer
    * request.
    */
   private BeautifierTaskInfo activeTaskInfo;
   /**
    * True only for try-it templates whose SKU guid is in kaiBrowGuids. It makes onPatternsLoaded
    * open the PATTERN category instead of COLOR, and the first successful preview clears it.
    */
   private boolean kaiBrowActive;
   /**
    * SKU guids matched exactly, case-sensitive, through Set.contains.
    */
   private static final Set<String> kaiBrowGuids = ImmutableSet.of(
      "KAIDEL_20151217_BR_01",
      "KAIDEL_20151217_BR_02",
      "KAIDEL_20151217_BR_03",
      "KAIDEL_20151217_BR_04"
   );
   private boolean isTryIt;
   /**
    * The template's pattern id mapped through KaiPattern.fromId. isKaiPatternSelected compares it
    * with the edit session's pattern to choose the busy text.
    */
   private EyebrowsPanel.KaiPattern kaiPattern;
   private ColorPickerUnit colorPicker;
   private final List<FeatureTabUnit.Tab> tabItems = new ArrayList<>();
   private FeatureTabUnit featureTabUnit;
   /**
    * Geometry values that have no slider in this panel. They are stored without the slider offset
    * and written into 3D EyebrowItems by persistMakeupState; -1000 is the same "unset" sentinel
    * that applyBrowValues replaces with ORIGINAL defaults.
    */
   private int pendingIntensity = -1;
   private int pendingArchValue = -1000;
   private int pendingThicknessValue = -1000;
   /**
    * Mask flags copied in by applyBrowValues and passed unchanged into the 3D EyebrowItem.
    */
   private boolean isPositive;
   private boolean isVertical;
   /**
    * Wraps skuUnit's panel. Turning its toggle on selects pattern position 1 and applies it. It
    * also gates touches on the pattern grid and binds both grids' items.
    */
   private SkuUnit skuController;
   /**
    * Returned by getSkuPanelMode. Closing the SKU panel sends a FeatureRoomPageView event for
    * Eyebrows.
    */
   private final SkuPanel.SkuEventListener skuPanelListener = new DualSkuPanel() {
      @Override
      public void onClose() {
         new FeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
      }

      @Override
      public SkuUnit2 getPrimarySkuPanel() {
         return EyebrowsPanel.this.skuUnit;
      }
   };
   /**
    * Non-3D defaults taken from EyebrowMode. The *Pattern constants hold the default colour
    * intensity and the *Palette constants hold the default shape intensity of the ORIGINAL and
    * ART_DESIGN modes.
    */
   public static final int originalPattern = EyebrowMode.ORIGINAL.getDefaultColorIntensity();
   public static final int originalPalette = EyebrowMode.ORIGINAL.getDefaultShapeIntensity();
   public static final int artDesignPattern = EyebrowMode.ART_DESIGN.getDefaultColorIntensity();
   public static final int artDesignPalette = EyebrowMode.ART_DESIGN.getDefaultShapeIntensity();
   /**
    * Remembers the last colour and shape intensity for each PatternMode, so switching patterns can
    * restore them. initPatternMap fills all five keys; setPatternValues only replaces keys that
    * already exist, so writes made before initPatternMap are dropped.
    */
   private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patternByMode = new EnumMap<>(EyebrowsPanel.PatternMode.class);

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.EYE_BROW;
   }

   @Override
   protected Completable prepareTemplate(MakeupTemplate template) {
      // The Boolean emitted by applySkuPanel reaches applyTemplateState as "first" and becomes
      // forceReload.
      return this.applySkuPanel(this.skuUnit).flatMapCompletable(b -> this.applyTemplateState(template, b));
   }

   /**
    * Sets forceReload and firstLoad before the palette load starts, because onPatternsLoaded and
    * initPatternMode read them. The palette load is subscribed here rather than returned, so the
    * Completable from prepareTemplate completes before palettes and patterns finish loading.
    */
   private CompletableSource applyTemplateState(MakeupTemplate template, Boolean first) throws Exception {
      this.forceReload = first;
      this.firstLoad = true;
      this.isTryIt = template.getSource() instanceof SkuTemplateUtils.SkuTryItUrl;
      // A template launched from the colour picker resets length, thickness, arch and offsets to
      // the live defaults in both the saved and the editing eyebrow.
      if (template.getSource() instanceof ColorPickerUnit.LaunchParams) {
         this.copyDefaultSettings();
      }

      this.kaiBrowActive = this.isTryIt && kaiBrowGuids.contains(this.skuUnit.getSkuMetadata().getSkuGuid());
      this.kaiPattern = EyebrowsPanel.KaiPattern.fromId(template.getPatternId());
      this.colorPicker.setSkuId(this.skuUnit.getSkuMetadata().getSkuGuid());
      // When the palette chain finishes, applyInitialPatternMode shows the SKU panel and handles
      // the "no palette" case.
      this.initPalettePanel(first, false).subscribe(RxSchedulers.subscriber(() -> this.applyInitialPatternMode(first)));
      return Completable.complete();
   }

   /**
    * If palette position 0, the "no palette" entry, ended up selected, it is selected again
    * through selectPaletteAt. That reloads patterns, clears the SKU selection and hides the
    * sliders; the preview is applied only when firstLoad is true.
    */
   private void applyInitialPatternMode(Boolean firstLoad) throws Exception {
      if (this.getView() != null) {
         this.showSkuPanel(this.skuUnit);
      }

      if (this.isNoPaletteSelected()) {
         this.selectPaletteAt(0, firstLoad);
      }
   }

   /**
    * Copies the same live defaults into the image's stored session eyebrow and into the editing
    * eyebrow, so the before and after states agree on geometry. Colours, pattern and strength are
    * left untouched.
    */
   private void copyDefaultSettings() {
      EyebrowItem defaultSetting = LiveMakeupDataBuilder.buildEyebrow();
      EyebrowItem initialState = StatusManager.getInstance().getImageState(this.getImageId()).getSessionState().getEditData().getEyebrow();
      EyebrowItem editState = this.getEditSession().getEyebrow();
      copySettings(defaultSetting, initialState);
      copySettings(defaultSetting, editState);
   }

   /**
    * Copies only length, thickness, arch and both offsets. A null destination is skipped, but the
    * source must be non-null.
    */
   private static void copySettings(EyebrowItem src, EyebrowItem dst) {
      if (dst != null) {
         dst.setLength(src.getLength());
         dst.setThickness(src.getThickness());
         dst.setArch(src.getArch());
         dst.setOffsetX(src.getOffsetX());
         dst.setOffsetY(src.getOffsetY());
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.panel_eyebrows, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // initViews must run before initColorPicker, because the picker is given the colour and
      // shape sliders and reads skuUnit.
      super.onActivityCreated(savedInstanceState);
      this.initViews();
      this.initColorPicker();
   }

   /**
    * Position 0 of the palette grid stands for "no palette"; persistMakeupState, getPatternItems
    * and applyPattern all branch on this test.
    */
   private boolean isNoPaletteSelected() {
      return this.paletteAdapter.getSelectedPosition() == 0;
   }

   /**
    * Builds the colour picker with a controller that turns picker events into slider updates,
    * database saves and previews. The seek bars are attached only after the picker exists, and a
    * picker is primed from the editing eyebrow when there is one.
    */
   private void initColorPicker() {
      ColorPickerUnit.EditCompareHandler updater = new ColorPickerUnit.EditCompareHandler(this);
      this.colorPicker = ColorPickerUnit.create(
         this,
         new ColorPickerController.NoOpColorPickerController() {
            @Override
            public void setColors(List<YMKPrimitiveData.ColorData> colors) {
               // Any colour change in the picker re-renders the preview as a default-setting,
               // immediate update.
               EyebrowsPanel.this.updatePreview(true, true);
            }

            @Override
            public Completable loadPaletteFromColors(int arch, int thickness, int shape, int archOffset, int thicknessOffset) {
               EyebrowsPanel.this.shapeSlider.setProgress(shape);
               EyebrowsPanel.this.archSlider.setProgress(arch);
               EyebrowsPanel.this.thicknessSlider.setProgress(thickness);
               EyebrowsPanel.this.pendingArchValue = PixelOffset.subtractOffset(archOffset);
               EyebrowsPanel.this.pendingThicknessValue = PixelOffset.subtractOffset(thicknessOffset);
               if (EyebrowsPanel.this.getEditSession().getEyebrow() == null) {
                  Log.e("EyebrowsPanel", "[on3dBrowValuesUpdate] setting is null");
                  return Completable.complete();
               } else {
                  EyebrowsPanel.this.persistMakeupState();
                  EyebrowItem setting = EyebrowsPanel.this.getEditSession().getEyebrow();
                  return PanelDataCenter.updateEditData(setting.getPatternId(), setting.getPaletteId(), this.buildMakeupParams(setting));
               }
            }

            // Passes the item's eight geometry getters in order to buildMakeupParamsFromValues.
            private PatternRecord.MakeupParams buildMakeupParams(EyebrowItem setting) {
               return this.buildMakeupParamsFromValues(
                  setting.getLength(),
                  setting.getThickness(),
                  setting.getArch(),
                  setting.getTilt(),
                  setting.getDensity(),
                  setting.getSpacing(),
                  setting.getOffsetX(),
                  setting.getOffsetY()
               );
            }

            private PatternRecord.MakeupParams buildMakeupParamsFromValues(
               int arch,
               int thickness,
               int shape,
               int leftRight,
               int topBottom,
               int intensityOffset,
               int archOffset,
               int thicknessOffset
            ) {
               // The first five and the last string slots stay empty. The values fill the middle
               // slots as decimal strings in the order arch, thickness, leftRight, topBottom,
               // shape, intensityOffset, archOffset, thicknessOffset, so shape sits after
               // topBottom even though it is the third parameter. For example, arch 10 becomes
               // "10".
               return new PatternRecord.MakeupParams("", "", "", "", "", String.valueOf(arch), String.valueOf(thickness), String.valueOf(leftRight), String.valueOf(topBottom), String.valueOf(shape), String.valueOf(intensityOffset), String.valueOf(archOffset), String.valueOf(thicknessOffset), "");
            }

            @Override
            public Completable loadPalette() {
               SkuUnit2.Palette paletteHolder = ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette();
               // Marks the palette's colour as adjusted in ColorCache; the reset in onApply clears the mark.
               ColorCache.getInstance().addColor(paletteHolder.getItemGuid(), paletteHolder.getGuid());
               return this.applyAndSave();
            }

            @Override
            public void onShow() {
               // Snapshots the current palette and pattern before the picker edits anything, so
               // onApply and getCompareState have a backup to return to.
               this.prepareCurrentPalette();
            }

            @Override
            public void onHide() {
               // Redraws the palette thumbnails after the picker closes, since applyAndSave may
               // have changed the selected item's colours.
               EyebrowsPanel.this.paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApply() {
               EyebrowItem resetSetting = this.getCompareState().getEyebrow();
               if (resetSetting == null) {
                  Log.e("EyebrowsPanel", "[onReset] resetSetting is null");
               } else {
                  SkuUnit2.Palette paletteHolder = ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette();
                  SkuUnit2.Pattern2 patternHolder = ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter.getFirstSelectedItem()).getPattern();
                  List<YMKPrimitiveData.ColorData> colors = resetSetting.getColors();
                  BusySession busySession = EyebrowsPanel.this.openBusySession();
                  // The adjusted mark is cleared before the asynchronous reset.
                  ColorCache.getInstance().removeColor(paletteHolder.getItemGuid(), paletteHolder.getGuid());
                  EyebrowsPanel.this.addDisposable(
                     Completable.defer((Callable<CompletableSource>) () -> this.applyResetAsync(colors, resetSetting, paletteHolder, patternHolder))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> this.loadPaletteSafe(paletteHolder)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> this.clearPaletteBackup(paletteHolder), LogErrorConsumer.INSTANCE)
                  );
               }
            }

            // An empty colour list means there is nothing to restore, so the step completes at
            // once. Otherwise the geometry goes to the sliders, the picker's enabled state is
            // updated, and the state is saved; the colours and the pattern pairing are set
            // afterwards on the main thread.
            private CompletableSource applyResetAsync(List<YMKPrimitiveData.ColorData> colors, EyebrowItem resetSetting, SkuUnit2.Palette paletteHolder, SkuUnit2.Pattern2 patternHolder) throws Exception {
               if (!CollectionUtils.isEmpty(colors)) {
                  EyebrowsPanel.this.applyBrowValues(
                     resetSetting.getArch(),
                     resetSetting.getLength(),
                     resetSetting.getThickness(),
                     resetSetting.getTilt(),
                     resetSetting.getDensity(),
                     resetSetting.getSpacing(),
                     resetSetting.isMirrored(),
                     resetSetting.isVisible(),
                     resetSetting.getOffsetX(),
                     resetSetting.getOffsetY()
                  );
                  EyebrowsPanel.this.applyTemplateStateFromMakeup(resetSetting);
                  return this.applyAndSave()
                     .observeOn(AndroidSchedulers.mainThread())
                     .andThen(Completable.fromRunnable((Runnable) () -> this.applyColorsAndPattern(colors, paletteHolder, patternHolder)));
               } else {
                  return Completable.complete();
               }
            }

            private void applyColorsAndPattern(List<YMKPrimitiveData.ColorData> colors, SkuUnit2.Palette paletteHolder, SkuUnit2.Pattern2 patternHolder) {
               this.setColors(colors);
               // Records which pattern the palette was last paired with in PalettePresetHolder.
               PalettePresetHolder.getInstance().setPattern(paletteHolder.getGuid(), patternHolder.getGuid());
            }

            // Writes back every backup stored under this palette guid; if there are none, it
            // completes immediately.
            private CompletableSource loadPaletteSafe(SkuUnit2.Palette paletteHolder) throws Exception {
               return Observable.fromIterable(PalettePresetHolder.getInstance().getPalettes(paletteHolder.getGuid()))
                  .flatMapCompletable(backup -> this.restorePalette(backup));
            }

            private CompletableSource restorePalette(PalettePresetHolder.Palette backup) throws Exception {
               return PanelDataCenter.saveMakeupParams(backup.getMinorId(), backup.getMajorId(), backup.getMakeupParams());
            }

            // Runs only on success. If an earlier step fails, LogErrorConsumer logs the error and
            // the backups stay.
            private void clearPaletteBackup(SkuUnit2.Palette paletteHolder) throws Exception {
               PalettePresetHolder.getInstance().removePalettes(paletteHolder.getGuid());
            }

            @Override
            public void onRelease() {
               YMKPrimitiveData.Palette displayedPalette = (YMKPrimitiveData.Palette) ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getData();
               YMKPrimitiveData.Pattern displayedPattern = (YMKPrimitiveData.Pattern) ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getData();
               EyebrowsPanel.this
                  .startActivity(
                     new Intent(EyebrowsPanel.this.getContext(), CameraActivity.class)
                        .putExtra(EyebrowsPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", EyebrowsPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", EyebrowsPanel.this.skuUnit.getSkuMetadata().getSkuGuid())
                        .putExtra("SkuItemGuid", displayedPalette.getGuid())
                        .putExtra("PatternGuid", displayedPattern.getGuid())
                        .putExtra("PaletteGuid", displayedPalette.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                  );
            }

            @Override
            public void onCancel() {
               EyebrowItem compareSetting = this.getCompareState().getEyebrow();
               if (compareSetting != null) {
                  // The stored arch, thickness and offsets lack the slider offset, so addOffset
                  // converts them back to slider scale before the picker sees them.
                  EyebrowsPanel.this
                     .colorPicker
                     .setBrowValues(
                        PixelOffset.addOffset(compareSetting.getLength()),
                        PixelOffset.addOffset(compareSetting.getThickness()),
                        compareSetting.getArch(),
                        PixelOffset.addOffset(compareSetting.getOffsetX()),
                        PixelOffset.addOffset(compareSetting.getOffsetY())
                     );
               }

               // Shows the compare view using a freshly built compare state.
               updater.showCompare(EyebrowsPanel.this.colorPicker, this.getCompareState());
            }

            @Override
            public void onSave() {
               EyebrowItem setting = EyebrowsPanel.this.getEditSession().getEyebrow();
               if (setting != null) {
                  EyebrowsPanel.this
                     .colorPicker
                     .setBrowValues(
                        PixelOffset.addOffset(setting.getLength()),
                        PixelOffset.addOffset(setting.getThickness()),
                        setting.getArch(),
                        PixelOffset.addOffset(setting.getOffsetX()),
                        PixelOffset.addOffset(setting.getOffsetY())
                     );
               }

               updater.hideCompare(EyebrowsPanel.this.colorPicker);
            }

            // Syncs the colour slider to the intensity of the colour at the picker's palette
            // index, copies the picker's colours onto the selected palette item, persists and
            // saves the palette colours. persistMakeupState has just stored an eyebrow, so the
            // getEyebrow call below is non-null.
            Completable applyAndSave() {
               EyebrowsPanel.this.colorSlider.setProgress(((YMKPrimitiveData.Color) EyebrowsPanel.this.colorPicker.getSelectedColors().get(EyebrowsPanel.this.colorPicker.getPaletteIndex())).getIntensity());
               if (EyebrowsPanel.this.paletteAdapter.hasSelection()) {
                  ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem()).setColors(EyebrowsPanel.this.colorPicker.getSelectedColors());
                  EyebrowsPanel.this.paletteAdapter.notifyItemChanged(EyebrowsPanel.this.paletteAdapter.getSelectedPosition());
               }

               EyebrowsPanel.this.persistMakeupState();
               return PanelDataCenter.savePaletteColors(
                  (YMKPrimitiveData.ColorDescriptor) ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getData(),
                  PanelDataCenter.getPattern(EyebrowsPanel.this.getEditSession().getEyebrow().getPatternId()),
                  EyebrowsPanel.this.getEditSession().getStyleName(),
                  EyebrowsPanel.this.getBeautyMode()
               );
            }

            // Builds the state to compare against from the backup for the displayed palette and
            // pattern. With no backup it logs and returns an empty MakeupState. Otherwise it
            // copies the editing session and, only when stored colours exist, replaces the
            // eyebrow's colours and geometry with the backup; strength comes from the first
            // colour's intensity, so an intensity of 60 gives 60.0.
            MakeupState getCompareState() {
               YMKPrimitiveData.Palette displayedPalette = (YMKPrimitiveData.Palette) ((PaletteAdapter.ActivatedItem) EyebrowsPanel.this.paletteAdapter.getFirstSelectedItem())
                  .getPalette()
                  .getData();
               YMKPrimitiveData.Pattern displayedPattern = (YMKPrimitiveData.Pattern) ((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter.getFirstSelectedItem())
                  .getPattern()
                  .getData();
               PalettePresetHolder.Palette backup = PalettePresetHolder.getInstance().getPalette(displayedPalette.getGuid(), displayedPattern.getGuid());
               if (backup == null) {
                  Log.e("EyebrowsPanel", "[getCompareState] backeup is null");
                  return new MakeupState();
               } else {
                  MakeupState resetState = new MakeupState(EyebrowsPanel.this.getEditSession());
                  PatternRecord.MakeupParams source = backup.getMakeupParams();
                  List<YMKPrimitiveData.ColorData> colorList = PalettePresetHolder.getInstance().getColors(displayedPalette.getGuid(), displayedPattern.getGuid());
                  if (!CollectionUtils.isEmpty(colorList)) {
                     EyebrowItem eyebrow = resetState.getEyebrow();
                     eyebrow.setColors(colorList);
                     eyebrow.setStrength((float) colorList.get(0).getIntensity());
                     eyebrow.setLength(source.getEyebrowCurvature());
                     eyebrow.setThickness(source.getEyebrowThickness());
                     eyebrow.setArch(source.getEyebrowDefinition());
                     eyebrow.setOffsetX(source.getEyebrowHeadPosition());
                     eyebrow.setOffsetY(source.getEyebrowTailPosition());
                     resetState.setEyebrow(eyebrow);
                  }

                  return resetState;
               }
            }

            // Saves a backup only when none exists yet for this palette and pattern pair, so
            // repeated shows keep the first snapshot. Colours come from the palette-level backup
            // when it has as many colours as the setting, otherwise from the setting. Each copy's
            // intensity is set to the setting's strength truncated to int, so 55.7 becomes 55.
            void prepareCurrentPalette() {
               EyebrowItem setting = EyebrowsPanel.this.getEditSession().getEyebrow();
               if (setting != null) {
                  if (!PalettePresetHolder.getInstance().hasPalette(setting.getPaletteId(), setting.getPatternId())) {
                     PalettePresetHolder.Palette backup = PalettePresetHolder.getInstance().getPalette(setting.getPaletteId());
                     ImmutableList.Builder<YMKPrimitiveData.ColorData> colors = ImmutableList.builder();
                     List<? extends YMKPrimitiveData.Color> list;
                     if (backup != null && backup.getColors().size() == setting.getColors().size()) {
                        list = backup.getColors();
                     } else {
                        list = setting.getColors();
                     }

                     for(int i = 0; i < list.size(); ++i) {
                        YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(list.get(i));
                        color.setIntensity((int) setting.getStrength());
                        colors.add(color);
                     }

                     PalettePresetHolder.Palette newBackup = new PalettePresetHolder.Palette.PaletteBuilder()
                        .setMode(EyebrowsPanel.this.getBeautyMode())
                        .setMajorId(setting.getPaletteId())
                        .setMinorId(setting.getPatternId())
                        .setColors(colors.build())
                        .setMakeupParams(this.buildMakeupParams(setting))
                        .build();
                     PalettePresetHolder.getInstance().savePalette(newBackup);
                  }
               }
            }
         }
      );
      // Has to follow assignment of colorPicker; the controller callbacks above reach it through
      // the field.
      this.colorPicker.setSeekBars(this.shapeSlider, this.colorSlider);
      if (this.getEditSession().getEyebrow() != null) {
         this.applyTemplateStateFromMakeup(this.getEditSession().getEyebrow());
      }
   }

   /**
    * A non-empty colour list enables the picker and refreshes its 3D mode and values; an empty one
    * only disables it.
    */
   private void applyTemplateStateFromMakeup(EyebrowItem editSetting) {
      if (!CollectionUtils.isEmpty(editSetting.getColors())) {
         this.colorPicker.setColors(editSetting.getColors());
         this.colorPicker.setEnabledState(true);
         this.setupNewColorPicker();
      } else {
         this.colorPicker.setEnabledState(false);
      }
   }

   /**
    * The picker's 3D mode follows the current pattern's brow3d flag. In 3D the picker gets the
    * current arch, thickness and shape slider positions and the pending offsets shifted back to
    * slider scale.
    */
   private void setupNewColorPicker() {
      boolean active = ((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled();
      this.colorPicker.setThreeDMode(active);
      if (active) {
         int arch = this.archSlider.getProgress();
         int thickness = this.thicknessSlider.getProgress();
         int shape = this.shapeSlider.getProgress();
         this.colorPicker
            .setBrowValues(
               arch,
               thickness,
               shape,
               PixelOffset.addOffset(this.pendingArchValue),
               PixelOffset.addOffset(this.pendingThicknessValue)
            );
      }
   }

   @Override
   public void onImageStateChanged(ImageStateChangedEvent event) {
      super.onImageStateChanged(event);
      SessionState sessionState = event.getSessionState();
      if (!event.isStateChanged()) {
         return;
      }

      // The guid is captured before applySession, so applyStateChange can tell whether the SKU
      // changed.
      String prevSkuGuid = this.skuUnit.getSkuMetadata().getSkuGuid();
      this.addDisposable(this.skuUnit.applySession(sessionState).onErrorReturnItem(true).flatMapCompletable(b -> this.applyStateChange(prevSkuGuid, sessionState, b)).subscribe(() -> this.resetPanelState(), LogErrorConsumer.INSTANCE));
   }

   /**
    * With no eyebrow in the new edit data, the sliders go to defaults and palettes are rebuilt
    * only when the SKU changed. Otherwise the sliders are loaded from the stored eyebrow: strength
    * and mode for non-3D patterns, or strength plus geometry for 3D, where a strength of -1 means
    * the mode default. For the same SKU, Stylist and both grids are resynced to skuUnit's palette
    * and pattern; for a new SKU the palette panel is reloaded while keeping the current category.
    * The mask step completes before the pattern step.
    */
   private CompletableSource applyStateChange(String prevSkuGuid, SessionState sessionState, Boolean b) throws Exception {
      boolean isSameSku = this.skuUnit.getSkuMetadata().getSkuGuid().equals(prevSkuGuid);
      boolean is3dPattern = ((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled();
      MakeupState makeupSetting = sessionState.getEditData();
      if (!hasEyebrowSetting(sessionState)) {
         this.resetToDefault(is3dPattern, !isSameSku);
         this.updateTabVisibility();
         return Completable.complete();
      } else {
         EyebrowItem eyebrowItem = makeupSetting.getEyebrow();
         Completable applyMaskSetting;
         if (!is3dPattern) {
            SkuUnit2.ColorIndexes colorIndexes = new SkuUnit2.ColorIndexes.Builder()
               .setColorIntensity((int) (eyebrowItem != null ? eyebrowItem.getStrength() : getDefaultColorIntensity(false, this.isOriginalMode())))
               .setShapeIntensity(eyebrowItem != null ? eyebrowItem.getMode() : getDefaultShapeIntensity(false, this.isOriginalMode()))
               .build();
            this.colorSlider.setProgress(colorIndexes.getColorIntensity());
            this.shapeSlider.setProgress(colorIndexes.getShapeIntensity());
            applyMaskSetting = Completable.complete();
         } else if (eyebrowItem != null) {
            this.colorSlider.setProgress(eyebrowItem.getStrength() != -1.0F ? (int) eyebrowItem.getStrength() : getDefaultColorIntensity(true, this.isOriginalMode()));
            this.applyBrowValues(
               eyebrowItem.getArch(),
               eyebrowItem.getLength(),
               eyebrowItem.getThickness(),
               eyebrowItem.getTilt(),
               eyebrowItem.getDensity(),
               eyebrowItem.getSpacing(),
               eyebrowItem.isMirrored(),
               eyebrowItem.isVisible(),
               eyebrowItem.getOffsetX(),
               eyebrowItem.getOffsetY()
            );
            applyMaskSetting = Completable.complete();
         } else {
            applyMaskSetting = this.loadDefaultMask(false);
         }

         Completable applySavedPattern;
         if (isSameSku) {
            SkuUnit2.Palette paletteHolder = this.skuUnit.getPalette();
            Stylist.getInstance().setPalette(paletteHolder);
            this.selectPaletteItem(paletteHolder);
            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors((YMKPrimitiveData.Palette) paletteHolder.getData());
            if (!CollectionUtils.isEmpty(colors)) {
               Stylist.getInstance().setColors(colors);
            }

            SkuUnit2.Pattern2 patternHolder = this.skuUnit.getPattern();
            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) patternHolder.getData();
            Stylist.getInstance().setPattern(patternHolder);
            this.selectPatternItem(pattern);
            this.saveMakeupState(patternHolder.getGuid(), paletteHolder.getGuid());
            applySavedPattern = Completable.complete();
         } else {
            applySavedPattern = this.initPalettePanel(false, true);
         }

         this.updateTabVisibility();
         return applyMaskSetting.andThen(applySavedPattern);
      }
   }

   /**
    * With "no palette" selected, the Stylist eyebrow is reset and the sliders are hidden;
    * otherwise the sliders are resynced and the SKU panel is shown.
    */
   private void resetPanelState() throws Exception {
      if (this.isNoPaletteSelected()) {
         this.resetStatus();
      } else {
         this.syncSkuUnit();
         this.showSkuPanel(this.skuUnit);
      }
   }

   private static boolean hasEyebrowSetting(SessionState sessionState) {
      return sessionState.getEditData() != null && sessionState.getEditData().getEyebrow() != null;
   }

   /**
    * 3D patterns use the mode's 3D colour intensity. Other patterns use the constants, for example
    * is3dPattern false and isOriginal true gives originalPattern.
    */
   private static int getDefaultColorIntensity(boolean is3dPattern, boolean isOriginal) {
      if (is3dPattern) {
         return (isOriginal ? EyebrowMode.ORIGINAL : EyebrowMode.ART_DESIGN).get3dColorIntensity();
      } else {
         return isOriginal ? originalPattern : artDesignPattern;
      }
   }

   private static int getDefaultShapeIntensity(boolean is3dPattern, boolean isOriginal) {
      if (is3dPattern) {
         return (isOriginal ? EyebrowMode.ORIGINAL : EyebrowMode.ART_DESIGN).get3dShapeIntensity();
      } else {
         return isOriginal ? originalPalette : artDesignPalette;
      }
   }

   /**
    * The order matters. The sliders must exist before createSkuUnit binds them at slots 0 and 1,
    * initStylistState needs the edit session, and skuController wraps the panel that createSkuUnit
    * builds.
    */
   private void initViews() {
      this.findViews();
      this.setupSeekBars();
      this.setupTabRecyclerView();
      this.setupFeatureTabs();
      this.createSkuUnit();
      this.initStylistState();
      this.skuController = new SkuUnit(this.skuUnit.getPanel()) {
         @Override
         protected void onToggleChanged(boolean toggleSelected, String guid) {
            if (toggleSelected) {
               EyebrowsPanel.this.patternAdapter.selectSingle(1);
               EyebrowsPanel.this.applyPattern(((EyebrowsPatternAdapter.PatternItem) EyebrowsPanel.this.patternAdapter.getFirstSelectedItem()).getPattern(), false);
            }
         }
      };
   }

   private void findViews() {
      this.tabContainerView = this.findView(R.id.tabContainerView);
      this.tabRecyclerView = this.findView(R.id.tabRecyclerView);
      this.toolView = this.findView(R.id.toolView);
      this.categoryFlipper = this.findView(R.id.categoryFlipper);
      this.placementView = this.findView(R.id.placementView);
   }

   /**
    * tabItems is filled in TabCategory ordinal order, COLOR then PATTERN, so selectCategory can
    * index it by ordinal. Each tab's listener flips to its category, and the first tab is selected
    * at start.
    */
   private void setupFeatureTabs() {
      FeatureTabUnit.ColorTab colorRoomTab = new FeatureTabUnit.ColorTab() {
         @Override
         public void onTabSelected(View view, int tabSlot, boolean fromUser) {
            EyebrowsPanel.this.showCategory(EyebrowsPanel.TabCategory.COLOR);
         }
      };
      FeatureTabUnit.PatternTab patternRoomTab = new FeatureTabUnit.PatternTab() {
         @Override
         public void onTabSelected(View view, int tabSlot, boolean fromUser) {
            EyebrowsPanel.this.showCategory(EyebrowsPanel.TabCategory.PATTERN);
         }
      };
      this.tabItems.add(colorRoomTab);
      this.tabItems.add(patternRoomTab);
      this.featureTabUnit = new FeatureTabUnit(this.getView()) {
         @Override
         protected List<FeatureTabUnit.Tab> getTabs() {
            return EyebrowsPanel.this.tabItems;
         }
      };
      this.featureTabUnit.bindClickListeners();
      this.featureTabUnit.selectTab(this.tabItems.get(0));
   }

   private void setupTabRecyclerView() {
      this.tabAdapter = new EyeBrowsTabCategoryAdapter(this.getActivity());
      this.tabAdapter.setAllClickListeners(holder -> this.onTabItemClicked(holder));
      // Runs once, after the first layout, when the strip's width and height are known; it removes
      // itself before doing anything else.
      this.tabRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            EyebrowsPanel.this.tabRecyclerView.removeOnLayoutChangeListener(this);
            EyebrowsPanel.this.tabRecyclerView
               .setLayoutManager(new LinearLayoutManager(EyebrowsPanel.this.getActivity(), 0, false));
            List<Integer> tabWidths = new ArrayList<>();
            int extraWidth = EyebrowsPanel.this.tabRecyclerView.getWidth();

            // Measure every tab to find out how much horizontal space is left over.
            for(int i = 0; i < EyebrowsPanel.this.tabAdapter.getItemCount(); ++i) {
               EyeBrowsTabCategoryAdapter.TabViewHolder holder = (EyeBrowsTabCategoryAdapter.TabViewHolder) EyebrowsPanel.this.tabAdapter
                  .createViewHolder(EyebrowsPanel.this.tabRecyclerView, EyebrowsPanel.this.tabAdapter.getItemViewType(i));
               EyebrowsPanel.this.tabAdapter.bindViewHolder(holder, i);
               holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(EyebrowsPanel.this.tabRecyclerView.getHeight(), View.MeasureSpec.AT_MOST));
               holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
               int width = holder.itemView.getWidth();
               tabWidths.add(width);
               extraWidth -= width;
            }

            // Spread the remaining space evenly; the last tab also takes the rounding remainder.
            int sharedExtraWidth = extraWidth / EyebrowsPanel.this.tabAdapter.getItemCount();
            if (extraWidth > 0) {
               for(int i = 0; i < tabWidths.size(); ++i) {
                  if (i == tabWidths.size() - 1) {
                     tabWidths.set(i, tabWidths.get(i) + extraWidth - (EyebrowsPanel.this.tabAdapter.getItemCount() - 1) * sharedExtraWidth);
                  } else {
                     tabWidths.set(i, tabWidths.get(i) + sharedExtraWidth);
                  }
               }

               EyebrowsPanel.this.tabAdapter.setItemWidths(tabWidths);
            }

            // The adapter is attached in a posted runnable rather than during the layout callback.
            PfCommon.postToMainThread(() -> this.attachAdapter());
         }

         private void attachAdapter() {
            EyebrowsPanel.this.tabRecyclerView.setAdapter(EyebrowsPanel.this.tabAdapter);
         }
      });
   }

   /**
    * A negative adapter position is clamped to 0, and a missing item falls back to COLOR. The
    * click is always reported as handled.
    */
   private boolean onTabItemClicked(SelectableAdapter.SelectableViewHolder target) {
      int position = target.getAdapterPosition();
      EyeBrowsTabCategoryAdapter.TabItem tabItem = this.tabAdapter.getItem(position <= 0 ? 0 : position);
      this.selectCategory(tabItem != null ? tabItem.getCategory() : EyebrowsPanel.TabCategory.COLOR);
      return true;
   }

   /**
    * For 3D patterns not in Stylist's registry, the two feature tabs are replaced by the scrolling
    * category strip. Otherwise the feature tabs come back, and if the strip's current selection is
    * ARCH, THICKNESS or PLACEMENT the panel returns to COLOR.
    */
   private void updateTabVisibility() {
      if (this.shouldHideTabs()) {
         this.tabContainerView.setVisibility(View.GONE);
         this.tabRecyclerView.setVisibility(View.VISIBLE);
      } else {
         this.tabContainerView.setVisibility(View.VISIBLE);
         this.tabRecyclerView.setVisibility(View.GONE);
         int index = this.tabAdapter.getFirstSelectedPosition();
         if (this.tabAdapter.isValidPosition(index)) {
            EyebrowsPanel.TabCategory currentCategory = this.tabAdapter.getItem(index).getCategory();
            this.selectCategory(currentCategory != EyebrowsPanel.TabCategory.COLOR && currentCategory != EyebrowsPanel.TabCategory.PATTERN ? EyebrowsPanel.TabCategory.COLOR : currentCategory);
         }
      }
   }

   /**
    * True only when the pattern is 3D and its guid is not in Stylist's pattern registry.
    */
   private boolean shouldHideTabs() {
      YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData();
      return pattern.getBrow3d().isEnabled() && !Stylist.getInstance().getPatternRegistry().contains(pattern.getGuid());
   }

   /**
    * Selects the strip entry with the category's ordinal. For COLOR and PATTERN it flips to the
    * child with that ordinal (0 or 1) and scrolls that grid to its selection, then sets which tool
    * views are visible.
    */
   private void showCategory(EyebrowsPanel.TabCategory category) {
      this.tabAdapter.selectSingle(category.ordinal());
      RecyclerViewScrollUtils.scrollToPosition(this.tabRecyclerView, this.tabAdapter.getFirstSelectedPosition());
      switch(category) {
         case COLOR: {
            this.categoryFlipper.setDisplayedChild(EyebrowsPanel.TabCategory.COLOR.ordinal());
            RecyclerView colorGridView = this.colorGridView;
            if (colorGridView != null) {
               RecyclerViewScrollUtils.scrollToPosition(colorGridView, ((SelectableAdapter) colorGridView.getAdapter()).getFirstSelectedPosition());
            }
            break;
         }
         case PATTERN: {
            this.categoryFlipper.setDisplayedChild(EyebrowsPanel.TabCategory.PATTERN.ordinal());
            RecyclerView patternGridView = this.patternGridView;
            if (patternGridView != null) {
               RecyclerViewScrollUtils.scrollToPosition(patternGridView, ((SelectableAdapter) patternGridView.getAdapter()).getFirstSelectedPosition());
            }
            break;
         }
         default:
            break;
      }

      this.updateCategoryViews(category);
   }

   /**
    * COLOR and PATTERN show the grids; ARCH, THICKNESS and PLACEMENT each show only their own
    * control.
    */
   private void updateCategoryViews(EyebrowsPanel.TabCategory category) {
      switch(category) {
         case COLOR:
         case PATTERN:
            this.toolView.setVisibility(View.VISIBLE);
            this.categoryFlipper.setVisibility(View.VISIBLE);
            this.archSlider.setVisibility(View.GONE);
            this.thicknessSlider.setVisibility(View.GONE);
            this.placementView.setVisibility(View.GONE);
            break;
         case ARCH:
            this.toolView.setVisibility(View.GONE);
            this.categoryFlipper.setVisibility(View.GONE);
            this.archSlider.setVisibility(View.VISIBLE);
            this.thicknessSlider.setVisibility(View.GONE);
            this.placementView.setVisibility(View.GONE);
            break;
         case THICKNESS:
            this.toolView.setVisibility(View.GONE);
            this.categoryFlipper.setVisibility(View.GONE);
            this.archSlider.setVisibility(View.GONE);
            this.thicknessSlider.setVisibility(View.VISIBLE);
            this.placementView.setVisibility(View.GONE);
            break;
         case PLACEMENT:
            this.toolView.setVisibility(View.GONE);
            this.categoryFlipper.setVisibility(View.GONE);
            this.archSlider.setVisibility(View.GONE);
            this.thicknessSlider.setVisibility(View.GONE);
            this.placementView.setVisibility(View.VISIBLE);
            break;
         default:
            break;
      }
   }

   /**
    * Binds the colour slider to slot 0 and the shape slider to slot 1 of the SKU unit, under the
    * "Eyebrow_general" feature guid.
    */
   private void createSkuUnit() {
      this.skuUnit = new SkuUnit2.Builder(this)
         .setFeatureGuid("Eyebrow_general")
         .setOnSkuChangedListener((unit, metadata, limitNumberChanged) -> this.onSkuChanged(unit, metadata, limitNumberChanged))
         .withSeekBar(0, this.colorSlider)
         .withSeekBar(1, this.shapeSlider)
         .withDefaultItems()
         .build();
   }

   /**
    * A SKU change clears Stylist's cache, shows the new panel and reloads palettes, applying them
    * unless forceReload is set. The reload is started without waiting for its result.
    */
   private void onSkuChanged(SkuUnit2 unit, SkuMetadata metadata, boolean limitNumberChanged) {
      Stylist.getInstance().clearCache();
      this.showSkuPanel(unit);
      this.initPalettePanel(!this.forceReload, false).subscribe(RxSchedulers.subscriber());
      this.colorPicker.setSkuId(metadata.getSkuGuid());
   }

   /**
    * The colour and shape sliders record their pair in patternByMode on every change, whether or
    * not it came from the user. Only user changes clear the look guid, save state and preview, and
    * the preview is immediate exactly when the change is not continuous.
    */
   private void setupSeekBars() {
      this.colorSlider = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            super.onChanged(progress, fromUser, continuous);
            EyebrowsPanel.this.updatePatternValues((float) progress, (float) EyebrowsPanel.this.shapeSlider.getProgress());
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }
      };
      this.colorSlider.setTitle(R.string.beautifier_color);
      this.colorSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
      this.shapeSlider = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            super.onChanged(progress, fromUser, continuous);
            EyebrowsPanel.this.updatePatternValues((float) EyebrowsPanel.this.colorSlider.getProgress(), (float) progress);
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }
      };
      this.shapeSlider.setTitle(R.string.beautifier_shape);
      this.shapeSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
      // Progress runs from 0 to 200 and starts at addOffset(0). The label shows the progress with
      // the offset removed, which matches the unshifted values persistMakeupState stores.
      this.archSlider = new SeekBarUnit(Preconditions2.checkNotNull(this.getView()), R.id.archSliderView) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }

         @Override
         protected void updateProgressText(int progress) {
            super.updateProgressText(PixelOffset.subtractOffset(progress));
         }
      };
      this.archSlider.setProgressBackgroundColor(ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
      this.archSlider.setMax(200);
      this.archSlider.setProgress(PixelOffset.addOffset(0));
      this.archSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
      this.thicknessSlider = new SeekBarUnit(this.getView(), R.id.thicknessSliderView) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }

         @Override
         protected void updateProgressText(int progress) {
            super.updateProgressText(PixelOffset.subtractOffset(progress));
         }
      };
      this.thicknessSlider.setProgressBackgroundColor(ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
      this.thicknessSlider.setMax(200);
      this.thicknessSlider.setProgress(PixelOffset.addOffset(0));
      this.thicknessSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
      // Same offset scheme as the arch slider, with left and right end titles in black.
      this.leftRightSlider = new SeekBarUnit.DualTitleSeekBarUnit(this.getView(), R.id.seek_bar_unit_left_right, Color.BLACK) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }

         @Override
         protected void updateProgressText(int progress) {
            super.updateProgressText(PixelOffset.subtractOffset(progress));
         }
      };
      this.leftRightSlider.setProgressBackgroundColor(ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
      this.leftRightSlider.setTitles(DisplayUtils.getString(R.string.seek_bar_left), DisplayUtils.getString(R.string.seek_bar_right));
      this.leftRightSlider.setMax(200);
      this.leftRightSlider.setProgress(PixelOffset.addOffset(0));
      this.leftRightSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
      // Same offset scheme, with bottom and top end titles and their lowercase forms as content
      // descriptions.
      this.topBottomSlider = new SeekBarUnit.DualTitleSeekBarUnit(this.getView(), R.id.seek_bar_unit_top_bottom, Color.BLACK) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean continuous) {
            if (fromUser) {
               EyebrowsPanel.resetEditState();
               EyebrowsPanel.this.saveMakeupOnSliderChange();
               EyebrowsPanel.this.refreshPreview(!continuous);
            }
         }

         @Override
         protected void updateProgressText(int progress) {
            super.updateProgressText(PixelOffset.subtractOffset(progress));
         }
      };
      String stringBottom = DisplayUtils.getString(R.string.seek_bar_bottom);
      String stringTop = DisplayUtils.getString(R.string.seek_bar_top);
      this.topBottomSlider.setTitles(stringBottom, stringTop);
      this.topBottomSlider.setContentDescriptions(stringBottom.toLowerCase(), stringTop.toLowerCase());
      this.topBottomSlider.setProgressBackgroundColor(ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
      this.topBottomSlider.setMax(200);
      this.topBottomSlider.setProgress(PixelOffset.addOffset(0));
      this.topBottomSlider
         .setCallback(
            WorkUnitFactory.forEditView(this)
               .setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId)
               .build()
         );
   }

   /**
    * Uses the first mask of the current pattern, so the pattern needs at least one mask. For
    * perfect SKUs the geometry is applied straight from the mask, and only when
    * shouldApplyMakeupState is true. For other SKUs the colour slider is set from the stored
    * colour intensities on the main thread, the saved makeup params are read on the background
    * scheduler, and the result is merged with the mask on the main thread.
    */
   private Completable loadDefaultMask(boolean shouldApplyMakeupState) {
      String patternGuid = this.skuUnit.getPattern().getGuid();
      String paletteGuid = this.skuUnit.getPalette().getGuid();
      YMKPrimitiveData.Mask mask = (YMKPrimitiveData.Mask) PanelDataCenter.getMasks(patternGuid).get(0);
      if (this.isPerfectMode()) {
         if (shouldApplyMakeupState) {
            this.applyBrowValues(
               EyebrowMode.ORIGINAL.get3dShapeIntensity(),
               mask.getArch(),
               mask.getThickness(),
               mask.getLeftRight(),
               mask.getTopBottom(),
               mask.getIntensityOffset(),
               mask.isPositive(),
               mask.isVertical(),
               mask.getArchOffset(),
               mask.getThicknessOffset()
            );
         }

         return Completable.complete();
      } else {
         return PanelDataCenter.getColorIntensities(patternGuid, paletteGuid)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap((Function<List<Integer>, SingleSource<Boolean>>) colorIntensities -> this.applyColorIntensities(colorIntensities))
            .observeOn(AppSchedulers.BACKGROUND)
            .flatMap((Function<Boolean, SingleSource<PatternRecord.MakeupParams>>) b -> loadMakeupParams(patternGuid, paletteGuid, b))
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable(params -> this.applyMaskSettings(mask, params));
      }
   }

   /**
    * Only the first stored intensity is used.
    */
   private SingleSource<Boolean> applyColorIntensities(List<Integer> colorIntensities) throws Exception {
      this.colorSlider.setProgress(colorIntensities.get(0));
      return Single.just(true);
   }

   private static SingleSource<PatternRecord.MakeupParams> loadMakeupParams(String patternGuid, String paletteGuid, Boolean b) throws Exception {
      return Single.just(PanelDataCenter.getMakeupParams(patternGuid, paletteGuid));
   }

   /**
    * Any saved field holding its sentinel (-1 for definition, -1000 for the rest) falls back to
    * the mask; for example, a curvature of -1000 takes mask.getArch(). The intensity offset and
    * both flags always come from the mask.
    */
   private CompletableSource applyMaskSettings(YMKPrimitiveData.Mask mask, PatternRecord.MakeupParams setting) throws Exception {
      this.applyBrowValues(
         setting.getEyebrowDefinition() != -1 ? setting.getEyebrowDefinition() : mask.getShapeIntensity(),
         setting.getEyebrowCurvature() != -1000 ? setting.getEyebrowCurvature() : mask.getArch(),
         setting.getEyebrowThickness() != -1000 ? setting.getEyebrowThickness() : mask.getThickness(),
         setting.getEyebrowPositionX() != -1000 ? setting.getEyebrowPositionX() : mask.getLeftRight(),
         setting.getEyebrowPositionY() != -1000 ? setting.getEyebrowPositionY() : mask.getTopBottom(),
         mask.getIntensityOffset(),
         mask.isPositive(),
         mask.isVertical(),
         setting.getEyebrowHeadPosition() != -1000 ? setting.getEyebrowHeadPosition() : mask.getArchOffset(),
         setting.getEyebrowTailPosition() != -1000 ? setting.getEyebrowTailPosition() : mask.getThicknessOffset()
      );
      return Completable.complete();
   }

   /**
    * Central writer of brow geometry. A shape of -1 and the other sentinels of -1000 become
    * ORIGINAL defaults, the four slider values are shifted by addOffset into slider scale, and the
    * intensity offset, flags and two offsets are kept unshifted in the pending fields for
    * persistMakeupState.
    */
   private void applyBrowValues(
      int shape,
      int arch,
      int thickness,
      int leftRight,
      int topBottom,
      int intensityOffset,
      boolean positive,
      boolean vertical,
      int archOffset,
      int thicknessOffset
   ) {
      this.shapeSlider.setProgress(shape == -1 ? EyebrowMode.ORIGINAL.get3dShapeIntensity() : shape);
      this.archSlider.setProgress(PixelOffset.addOffset(arch == -1000 ? EyebrowMode.ORIGINAL.getDefaultArch() : arch));
      this.thicknessSlider.setProgress(PixelOffset.addOffset(thickness == -1000 ? EyebrowMode.ORIGINAL.getDefaultThickness() : thickness));
      this.leftRightSlider.setProgress(PixelOffset.addOffset(leftRight == -1000 ? EyebrowMode.ORIGINAL.getDefaultLeftRight() : leftRight));
      this.topBottomSlider.setProgress(PixelOffset.addOffset(topBottom == -1000 ? EyebrowMode.ORIGINAL.getDefaultTopBottom() : topBottom));
      this.pendingIntensity = intensityOffset;
      this.isPositive = positive;
      this.isVertical = vertical;
      this.pendingArchValue = archOffset == -1000 ? EyebrowMode.ORIGINAL.getDefaultOffset() : archOffset;
      this.pendingThicknessValue = thicknessOffset == -1000 ? EyebrowMode.ORIGINAL.getDefaultOffset() : thicknessOffset;
   }

   private void refreshPreview(boolean immediate) {
      this.updatePreview(false, immediate);
   }

   /**
    * Resets Stylist's eyebrow before seeding patternByMode from the editing eyebrow.
    */
   private void initStylistState() {
      Stylist.getInstance().resetEyebrow();
      this.initPatternMap();
   }

   /**
    * Looks the grid up again on each call and turns off item animations before loading palettes.
    */
   private Completable initPalettePanel(boolean shouldApply, boolean keepCategory) {
      this.colorGridView = this.findView(R.id.colorGridView);
      this.colorGridView.setItemAnimator(null);
      return this.loadPalettes(shouldApply, keepCategory);
   }

   /**
    * Builds a fresh pattern adapter on each call, replacing the old one. Clicks are routed by view
    * type, and while the SKU panel is visible the touch gate puts a barrier over the grid.
    */
   private void setupPatternGrid() {
      this.patternGridView = this.findView(R.id.patternGridView);
      this.patternAdapter = new EyebrowsPatternAdapter(this, this.patternGridView);
      this.patternAdapter.setClickListener(EyebrowsPatternAdapter.ViewType.NONE.ordinal(), holder -> this.onNonePatternClicked(holder));
      this.patternAdapter.setClickListener(EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(), holder -> this.onOriginalPatternClicked(holder));
      this.patternAdapter.setClickListener(EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(), holder -> this.onPatternClicked(holder));
      this.skuController.bindTouchGate(this.patternAdapter, new SkuUnit.TouchGate() {
         @Override
         public boolean isActive() {
            return EyebrowsPanel.this.skuUnit.isPanelVisible();
         }

         @Override
         public void addListener(BarrierView.BarrierTouchListener listener) {
            EyebrowsPanel.this.showBarrier(EyebrowsPanel.this.patternGridView, listener);
         }

         @Override
         public void release() {
            EyebrowsPanel.this.hideBarrier();
         }
      });
      this.skuController.bindItem(this.patternAdapter);
      this.patternGridView.setAdapter(this.patternAdapter);
   }

   private boolean onNonePatternClicked(SelectableAdapter.SelectableViewHolder target) {
      this.selectNonePalette(target);
      return true;
   }

   private boolean onOriginalPatternClicked(SelectableAdapter.SelectableViewHolder target) {
      this.selectPattern(target);
      return true;
   }

   private boolean onPatternClicked(SelectableAdapter.SelectableViewHolder target) {
      this.selectPattern(target);
      return true;
   }

   /**
    * Tapping the item that is already selected does nothing. Otherwise the look guid is cleared,
    * the sliders are shown and the pattern is applied with resetValues true, so its mode's default
    * intensities are used.
    */
   private void selectPattern(SelectableAdapter.SelectableViewHolder target) {
      if (this.patternAdapter.getSelectedPosition() != target.getAdapterPosition()) {
         resetEditState();
         this.showSliders();
         this.patternAdapter.selectSingle(target.getAdapterPosition());
         this.applyPattern(((EyebrowsPatternAdapter.PatternItem) this.patternAdapter.getFirstSelectedItem()).getPattern(), true);
      }
   }

   /**
    * Palette colours are read on the io scheduler and handled on the main thread.
    */
   private CompletableSource initPalette(SkuUnit2.Palette paletteHolder, boolean shouldApply, boolean keepCategory) {
      return Single.fromCallable((Callable<List>) () -> getPaletteColors(paletteHolder))
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .flatMapCompletable(colors -> this.onPaletteColorsLoaded(paletteHolder, keepCategory, shouldApply, colors));
   }

   private static List getPaletteColors(SkuUnit2.Palette paletteHolder) throws Exception {
      return PanelDataCenter.getColors((YMKPrimitiveData.Palette) paletteHolder.getData());
   }

   /**
    * A palette without colours is logged and not registered, and patterns then load without
    * applying. Otherwise the palette guid is stored and skuUnit and Stylist receive the palette
    * and its colours before patterns load.
    */
   private CompletableSource onPaletteColorsLoaded(SkuUnit2.Palette paletteHolder, boolean keepCategory, boolean shouldApply, List colors) throws Exception {
      if (CollectionUtils.isEmpty(colors)) {
         Log.d("EyebrowsPanel", "[initPalette]", new Throwable(paletteHolder + " color list is empty "));
         return this.initPattern(false, keepCategory);
      } else {
         saveColorGuid(paletteHolder.getGuid());
         this.skuUnit.setPalette(paletteHolder);
         Stylist.getInstance().setPalette(paletteHolder);
         Stylist.getInstance().setColors(colors);
         return this.initPattern(shouldApply, keepCategory);
      }
   }

   /**
    * Rebuilds the pattern grid, fetches and binds the pattern list on the io scheduler, and
    * finishes on the main thread in onPatternsLoaded.
    */
   private CompletableSource initPattern(boolean shouldApply, boolean keepCategory) {
      this.setupPatternGrid();
      return Single.fromCallable((Callable<List>) () -> this.getPatternItems())
         .flatMap((Function<List, SingleSource<List<EyebrowsPatternAdapter.PatternItem>>>) patterns -> this.bindPatterns(patterns))
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .doOnSuccess((Consumer<List>) result -> this.onPatternsLoaded(shouldApply, keepCategory, result))
         .ignoreElement();
   }

   /**
    * With "no palette" selected, the palette adapter supplies the pattern list for the SKU;
    * otherwise skuUnit's own patterns are used.
    */
   private List getPatternItems() throws Exception {
      return this.paletteAdapter != null && this.isNoPaletteSelected()
         ? this.paletteAdapter.getPatterns(this.skuUnit)
         : this.skuUnit.getPatterns();
   }

   private SingleSource<List<EyebrowsPatternAdapter.PatternItem>> bindPatterns(List patterns) throws Exception {
      return this.patternAdapter.loadItems(patterns);
   }

   /**
    * Selects the item matching skuUnit's pattern. If nothing is selected it logs and stops, though
    * the finally block still refreshes the tabs and sliders. Otherwise the pattern becomes
    * current, intensities are settled when applying or on first load, the state is saved, a
    * preview runs when applying, the picker is configured and, unless keepCategory is set, COLOR
    * or PATTERN is opened.
    */
   private void onPatternsLoaded(boolean shouldApply, boolean keepCategory, List result) throws Exception {
      try {
         YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData();
         this.selectPatternItem(pattern);
         SkuUnit2.Pattern2 patternHolder;
         if (this.patternAdapter.hasSelection()) {
            patternHolder = ((EyebrowsPatternAdapter.PatternItem) this.patternAdapter.getFirstSelectedItem()).getPattern();
         } else {
            patternHolder = SkuUnit2.Pattern2.EMPTY;
         }

         if (patternHolder == SkuUnit2.Pattern2.EMPTY) {
            Log.e("EyebrowsPanel", "[initPattern]", new Throwable(patternHolder + "patternHolder is null!"));
            return;
         }

         savePatternGuid(patternHolder.getGuid());
         this.skuUnit.setPattern(patternHolder);
         Stylist.getInstance().setPattern(patternHolder);
         if (shouldApply || this.firstLoad) {
            this.initPatternMode();
         }

         this.saveMakeupState(patternHolder.getGuid(), this.skuUnit.getPalette().getGuid());
         if (shouldApply) {
            this.updatePreview(true, true);
         }

         this.forceReload = false;
         pattern.getBrow3d().isEnabled();
         this.setupNewColorPicker();
         if (!keepCategory) {
            this.selectCategory(this.kaiBrowActive ? EyebrowsPanel.TabCategory.PATTERN : EyebrowsPanel.TabCategory.COLOR);
         }
      } finally {
         this.updateTabVisibility();
         this.syncSkuUnit();
      }
   }

   /**
    * Acts only when the palette has colours and its guid differs from the edit center's saved
    * palette. The palette is then marked as chosen by the user, and the pattern list is reloaded,
    * which applies the current pattern again.
    */
   private void selectPalette(SkuUnit2.Palette paletteHolder) {
      List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors((YMKPrimitiveData.Palette) paletteHolder.getData());
      if (!CollectionUtils.isEmpty(colors)) {
         String savedPaletteGuid = getSavedPaletteGuid();
         if (!((YMKPrimitiveData.Palette) paletteHolder.getData()).getGuid().equals(savedPaletteGuid)) {
            saveColorGuid(paletteHolder.getGuid());
            this.skuUnit.setPalette(paletteHolder);
            this.skuUnit.setUserSelected(true);
            Stylist.getInstance().setPalette(paletteHolder);
            Stylist.getInstance().setColors(colors);
            this.refreshPatternList();
         }
      }
   }

   /**
    * Ignored while a preview task is pending or when the pattern has no data; the tab and slider
    * refresh in finally runs even then. When "no palette" is selected, palette position 1 is
    * chosen so the pattern has colours to render. Values are loaded first, then onPatternApplied
    * saves and previews.
    */
   private void applyPattern(SkuUnit2.Pattern2 patternHolder, boolean resetValues) {
      try {
         if (this.activeTaskInfo != null) {
            return;
         }

         if (patternHolder.getData() == null) {
            return;
         }

         savePatternGuid(patternHolder.getGuid());
         this.skuUnit.setPattern(patternHolder);
         Stylist.getInstance().setPattern(patternHolder);
         if (this.isNoPaletteSelected()) {
            this.paletteAdapter.selectSingle(1);
            this.skuUnit.setPalette(((PaletteAdapter.ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette());
            SkuUnit2.Palette autoSwitchedPalette = this.skuUnit.getPalette();
            Stylist.getInstance().setPalette(autoSwitchedPalette);
            List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors((YMKPrimitiveData.Palette) autoSwitchedPalette.getData());
            if (!CollectionUtils.isEmpty(colors)) {
               Stylist.getInstance().setColors(colors);
            }
         }

         this.addDisposable(
            this.loadSavedPattern(resetValues).subscribe(() -> this.onPatternApplied(patternHolder))
         );
      } finally {
         this.updateTabVisibility();
         this.syncSkuUnit();
      }
   }

   /**
    * Saves the new pattern and palette guids, clears Stylist's cache so the render is redone, and
    * runs an immediate default preview.
    */
   private void onPatternApplied(SkuUnit2.Pattern2 patternHolder) throws Exception {
      this.saveMakeupState(patternHolder.getGuid(), this.skuUnit.getPalette().getGuid());
      Stylist.getInstance().clearCache();
      this.updatePreview(true, true);
      this.forceReload = false;
   }

   /**
    * The picker's colours go to Stylist when the picker is enabled; otherwise the picker is
    * refreshed from the editing eyebrow. An immediate request adds forceUpdate and refreshCache.
    * The new task becomes activeTaskInfo before the callback is built, so the callback's
    * requestedTask holds this same task.
    */
   private void updatePreview(boolean isSetDefault, boolean immediate) {
      this.showSkuPanel(this.skuUnit);
      if (ColorPickerUnit.isEnabled()) {
         Stylist.getInstance().setColors(this.colorPicker.getSelectedColors());
      } else {
         this.applyTemplateStateFromMakeup(this.getEditSession().getEyebrow());
      }

      try {
         this.activeTaskInfo = immediate
            ? BeautifierTaskInfo.builder().forceUpdate().withPreview().refreshCache().keepHistory().build()
            : BeautifierTaskInfo.builder().withPreview().keepHistory().build();
         this.applyStyleAsync(
            new Stylist.StylistApply.ApplyBuilder(new MakeupState(this.getEditSession()), this.activeTaskInfo)
               .withState(Stylist.getInstance().previewTarget)
               .setDefault(isSetDefault)
               .withBusyText((!this.isNoPaletteSelected() && this.isKaiPatternSelected() ? BusyIndicatorDialog.Text.KAI_EYEBROW : BusyIndicatorDialog.Text.PROCESSING).stringResId)
               .build(),
            new DefaultFutureCallback<BeautifierTaskInfo>() {
               private final BeautifierTaskInfo requestedTask = EyebrowsPanel.this.activeTaskInfo;

               @Override
               public void onSuccess(BeautifierTaskInfo taskInfo) {
                  // activeTaskInfo is cleared only when the finished task is the current one,
                  // whether it succeeds or fails.
                  EyebrowsPanel.this.applyTaskResult(taskInfo);
                  EyebrowsPanel.this.kaiBrowActive = false;
                  if (EyebrowsPanel.this.isCurrentTask(taskInfo)) {
                     EyebrowsPanel.this.activeTaskInfo = null;
                  }
               }

               @Override
               public void onFailure(Throwable throwable) {
                  Log.e("EyebrowsPanel", "applyStyle failure", throwable);
                  if (EyebrowsPanel.this.isCurrentTask(this.requestedTask)) {
                     EyebrowsPanel.this.activeTaskInfo = null;
                  }
               }

               @Override
               public void cleanup() {
                  // Resets Stylist after the task, whether it succeeded or failed.
                  EyebrowsPanel.this.resetStylist();
               }
            }
         );
      } catch (Throwable throwable) {
         Log.e("EyebrowsPanel", "updatePreview", throwable);
      }
   }

   /**
    * False without an editing eyebrow. It is true only when the template mapped to a KaiPattern
    * other than NONE and the editing pattern id maps to that same KaiPattern.
    */
   private boolean isKaiPatternSelected() {
      if (this.getEditSession().getEyebrow() == null) {
         return false;
      } else {
         EyebrowsPanel.KaiPattern pattern = EyebrowsPanel.KaiPattern.fromId(this.getEditSession().getEyebrow().getPatternId());
         return this.kaiPattern != EyebrowsPanel.KaiPattern.NONE && this.kaiPattern == pattern;
      }
   }

   /**
    * Picks one of five modes: 3D, ORIGINAL with a perfect SKU, ORIGINAL with another SKU, design
    * with a perfect SKU, or design with another SKU. On first load the saved eyebrow supplies the
    * values; otherwise defaults do. 3D uses getArch as the shape intensity and the other modes use
    * getMode. SKU modes let applySkuIndexes override the values except on a first load without
    * forceReload, so saved values win there; for example, a saved strength of 40.0 and mode 3 stay
    * (40, 3).
    */
   private void initPatternMode() {
      EyebrowItem editSettings;
      if (this.firstLoad) {
         editSettings = StatusManager.getInstance().getImageState(this.getImageId()).getSessionState().getEditData().getEyebrow();
      } else {
         editSettings = null;
      }

      boolean is3dPattern = ((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled();
      SkuUnit2.ColorIndexes indexes;
      if (is3dPattern) {
         indexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity((int) (editSettings != null ? editSettings.getStrength() : EyebrowMode.ORIGINAL.get3dColorIntensity()))
            .setShapeIntensity(editSettings != null ? editSettings.getArch() : EyebrowMode.ORIGINAL.get3dShapeIntensity())
            .build();
         this.setPatternValues(EyebrowsPanel.PatternMode.THREE_D, indexes.getColorIntensity(), indexes.getShapeIntensity());
      } else if (this.isOriginalMode()) {
         if (this.isPerfectMode()) {
            indexes = new SkuUnit2.ColorIndexes.Builder()
               .setColorIntensity((int) (editSettings != null ? editSettings.getStrength() : originalPattern))
               .setShapeIntensity(editSettings != null ? editSettings.getMode() : originalPalette)
               .build();
            this.setPatternValues(EyebrowsPanel.PatternMode.PERFECT_USER, indexes.getColorIntensity(), indexes.getShapeIntensity());
         } else {
            indexes = new SkuUnit2.ColorIndexes.Builder()
               .setColorIntensity((int) (editSettings != null ? editSettings.getStrength() : originalPattern))
               .setShapeIntensity(editSettings != null ? editSettings.getMode() : originalPalette)
               .build();
            if (!this.firstLoad || this.forceReload) {
               indexes = this.skuUnit.applySkuIndexes(indexes);
            }

            this.setPatternValues(EyebrowsPanel.PatternMode.SKU_USER, indexes.getColorIntensity(), indexes.getShapeIntensity());
         }
      } else if (this.isPerfectMode()) {
         indexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity((int) (editSettings != null ? editSettings.getStrength() : artDesignPattern))
            .setShapeIntensity(editSettings != null ? editSettings.getMode() : artDesignPalette)
            .build();
         this.setPatternValues(EyebrowsPanel.PatternMode.PERFECT_DESIGN, indexes.getColorIntensity(), indexes.getShapeIntensity());
      } else {
         indexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity((int) (editSettings != null ? editSettings.getStrength() : artDesignPattern))
            .setShapeIntensity(editSettings != null ? editSettings.getMode() : artDesignPalette)
            .build();
         if (!this.firstLoad || this.forceReload) {
            indexes = this.skuUnit.applySkuIndexes(indexes);
         }

         this.setPatternValues(EyebrowsPanel.PatternMode.SKU_DESIGN, indexes.getColorIntensity(), indexes.getShapeIntensity());
      }

      // Cleared here, so only the first initPatternMode after a template load reads the saved
      // session.
      this.firstLoad = false;
      this.colorSlider.setProgress(indexes.getColorIntensity());
      Completable loadMask;
      if (!is3dPattern) {
         this.shapeSlider.setProgress(indexes.getShapeIntensity());
         loadMask = Completable.complete();
      } else if (editSettings != null) {
         this.applyBrowValues(
            editSettings.getArch(),
            editSettings.getLength(),
            editSettings.getThickness(),
            editSettings.getTilt(),
            editSettings.getDensity(),
            editSettings.getSpacing(),
            editSettings.isMirrored(),
            editSettings.isVisible(),
            editSettings.getOffsetX(),
            editSettings.getOffsetY()
         );
         loadMask = Completable.complete();
      } else {
         loadMask = this.loadDefaultMask(false);
      }

      // The values are recorded in patternByMode only after the mask step succeeds; errors go to
      // RxJava's error consumer.
      SkuUnit2.ColorIndexes appliedIndexes = indexes;
      this.addDisposable(loadMask.subscribe(() -> this.applyColorIndexes(appliedIndexes), Functions.ERROR_CONSUMER));
   }

   private void applyColorIndexes(SkuUnit2.ColorIndexes indexes) throws Exception {
      this.updatePatternValues((float) indexes.getColorIntensity(), (float) indexes.getShapeIntensity());
   }

   /**
    * Chooses the PatternMode key by the same rules as initPatternMode and truncates both floats to
    * int.
    */
   private void updatePatternValues(float colorIntensity, float shapeIntensity) {
      if (((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled()) {
         this.setPatternValues(EyebrowsPanel.PatternMode.THREE_D, (int) colorIntensity, (int) shapeIntensity);
      } else if (this.isOriginalMode()) {
         this.setPatternValues(this.isPerfectMode() ? EyebrowsPanel.PatternMode.PERFECT_USER : EyebrowsPanel.PatternMode.SKU_USER, (int) colorIntensity, (int) shapeIntensity);
      } else {
         this.setPatternValues(this.isPerfectMode() ? EyebrowsPanel.PatternMode.PERFECT_DESIGN : EyebrowsPanel.PatternMode.SKU_DESIGN, (int) colorIntensity, (int) shapeIntensity);
      }

      new ArrayList<>().add((int) colorIntensity);
   }

   /**
    * In 3D and perfect modes, resetValues true uses the mode defaults instead of the stored pair.
    * SKU modes always start from the stored pair, or from defaults when it is missing, and then
    * apply applySkuIndexes. Non-3D patterns set both sliders directly; 3D patterns set the colour
    * slider only when perfect and resetting, then load the default mask.
    */
   private Completable loadSavedPattern(boolean resetValues) {
      boolean is3dPattern = ((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled();
      SkuUnit2.ColorIndexes indexes;
      if (is3dPattern) {
         EyebrowsPanel.ValuePair valuePair = this.getPatternValues(EyebrowsPanel.PatternMode.THREE_D);
         indexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity(!resetValues && valuePair != null ? valuePair.first : EyebrowMode.ORIGINAL.get3dColorIntensity())
            .setShapeIntensity(!resetValues && valuePair != null ? valuePair.second : EyebrowMode.ORIGINAL.get3dShapeIntensity())
            .build();
         this.setPatternValues(EyebrowsPanel.PatternMode.THREE_D, indexes.getColorIntensity(), indexes.getShapeIntensity());
      } else if (this.isOriginalMode()) {
         if (this.isPerfectMode()) {
            EyebrowsPanel.ValuePair valuePair = this.getPatternValues(EyebrowsPanel.PatternMode.PERFECT_USER);
            indexes = new SkuUnit2.ColorIndexes.Builder()
               .setColorIntensity(!resetValues && valuePair != null ? valuePair.first : originalPattern)
               .setShapeIntensity(!resetValues && valuePair != null ? valuePair.second : originalPalette)
               .build();
            this.setPatternValues(EyebrowsPanel.PatternMode.PERFECT_USER, indexes.getColorIntensity(), indexes.getShapeIntensity());
         } else {
            EyebrowsPanel.ValuePair valuePair = this.getPatternValues(EyebrowsPanel.PatternMode.SKU_USER);
            SkuUnit2.ColorIndexes storedIndexes = new SkuUnit2.ColorIndexes.Builder()
               .setColorIntensity(valuePair != null ? valuePair.first : originalPattern)
               .setShapeIntensity(valuePair != null ? valuePair.second : originalPalette)
               .build();
            indexes = this.skuUnit.applySkuIndexes(storedIndexes);
            this.setPatternValues(EyebrowsPanel.PatternMode.SKU_USER, indexes.getColorIntensity(), indexes.getShapeIntensity());
         }
      } else if (this.isPerfectMode()) {
         EyebrowsPanel.ValuePair valuePair = this.getPatternValues(EyebrowsPanel.PatternMode.PERFECT_DESIGN);
         indexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity(!resetValues && valuePair != null ? valuePair.first : artDesignPattern)
            .setShapeIntensity(!resetValues && valuePair != null ? valuePair.second : artDesignPalette)
            .build();
         this.setPatternValues(EyebrowsPanel.PatternMode.PERFECT_DESIGN, indexes.getColorIntensity(), indexes.getShapeIntensity());
      } else {
         EyebrowsPanel.ValuePair valuePair = this.getPatternValues(EyebrowsPanel.PatternMode.SKU_DESIGN);
         SkuUnit2.ColorIndexes storedIndexes = new SkuUnit2.ColorIndexes.Builder()
            .setColorIntensity(valuePair != null ? valuePair.first : artDesignPattern)
            .setShapeIntensity(valuePair != null ? valuePair.second : artDesignPalette)
            .build();
         indexes = this.skuUnit.applySkuIndexes(storedIndexes);
         this.setPatternValues(EyebrowsPanel.PatternMode.SKU_DESIGN, indexes.getColorIntensity(), indexes.getShapeIntensity());
      }

      if (!is3dPattern) {
         this.colorSlider.setProgress(indexes.getColorIntensity());
         this.shapeSlider.setProgress(indexes.getShapeIntensity());
         return Completable.complete();
      } else {
         if (this.isPerfectMode() && resetValues) {
            this.colorSlider.setProgress(indexes.getColorIntensity());
         }

         return this.loadDefaultMask(resetValues);
      }
   }

   /**
    * Binds the new palette items to the SKU controller and routes clicks by NONE and COLOR view
    * types.
    */
   private void createPaletteAdapter(List<SkuUnit2.Palette> palettes) {
      this.paletteAdapter = new EyebrowsPaletteAdapter(this.getActivity(), palettes);
      this.skuController.bindItem(this.paletteAdapter);
      this.paletteAdapter.setClickListener(EyebrowsPaletteAdapter.ViewType.NONE.ordinal(), holder -> this.onNonePaletteClicked(holder));
      this.paletteAdapter.setClickListener(EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(), holder -> this.onPaletteClicked(holder));
   }

   private boolean onNonePaletteClicked(SelectableAdapter.SelectableViewHolder target) {
      this.selectNonePalette(target);
      return true;
   }

   /**
    * Tapping the selected palette does nothing. Otherwise the look guid is cleared, the sliders
    * are shown and the tapped palette is selected and applied. The click is always reported as
    * handled.
    */
   private boolean onPaletteClicked(SelectableAdapter.SelectableViewHolder target) {
      if (this.paletteAdapter.getSelectedPosition() != target.getAdapterPosition()) {
         resetEditState();
         this.showSliders();
         this.paletteAdapter.selectSingle(target.getAdapterPosition());
         this.selectPalette(((PaletteAdapter.ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette());
      }

      return true;
   }

   /**
    * Shared by the NONE entry of both grids. It selects the palette position equal to the tapped
    * holder's adapter position and applies it, then refreshes the tabs.
    */
   private void selectNonePalette(SelectableAdapter.SelectableViewHolder target) {
      if (this.paletteAdapter.getSelectedPosition() != target.getAdapterPosition()) {
         resetEditState();
         this.selectPaletteAt(target.getAdapterPosition(), true);
         this.updateTabVisibility();
      }
   }

   /**
    * Puts both sliders at the mode defaults for the current pattern, rebuilds the palette grid
    * only when asked, then selects palette 0 without previewing.
    */
   private void resetToDefault(boolean is3dPattern, boolean reloadPalettes) {
      SkuUnit2.ColorIndexes indexes = new SkuUnit2.ColorIndexes.Builder()
         .setColorIntensity(getDefaultColorIntensity(is3dPattern, this.isOriginalMode()))
         .setShapeIntensity(getDefaultShapeIntensity(is3dPattern, this.isOriginalMode()))
         .build();
      this.colorSlider.setProgress(indexes.getColorIntensity());
      this.shapeSlider.setProgress(indexes.getShapeIntensity());
      if (reloadPalettes) {
         this.createPaletteAdapter(this.skuUnit.getPalettes());
         this.colorGridView.setAdapter(this.paletteAdapter);
      }

      this.selectPaletteAt(0, false);
   }

   /**
    * The pattern reload is asynchronous, while applyCurrentSelection runs at once, so the preview
    * and slider hiding happen before the new pattern list is bound.
    */
   private void selectPaletteAt(int position, boolean apply) {
      this.reloadPatterns(position);
      this.applyCurrentSelection(apply);
   }

   /**
    * Selects the palette, rebuilds the pattern grid and loads its items on the background
    * scheduler. On the main thread it then selects pattern 0, clears forceReload and scrolls both
    * grids.
    */
   private void reloadPatterns(int position) {
      this.paletteAdapter.selectSingle(position);
      this.setupPatternGrid();
      Single.fromCallable((Callable<List>) () -> this.getPatternsForPalette())
         .subscribeOn(AppSchedulers.BACKGROUND)
         .flatMap((Function<List, SingleSource<List<EyebrowsPatternAdapter.PatternItem>>>) patterns -> this.bindPatternList(patterns))
         .ignoreElement()
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(RxSchedulers.subscriber(() -> this.onPatternsReloaded(position)));
   }

   private List getPatternsForPalette() throws Exception {
      return this.paletteAdapter.getPatterns(this.skuUnit);
   }

   private SingleSource<List<EyebrowsPatternAdapter.PatternItem>> bindPatternList(List patterns) throws Exception {
      return this.patternAdapter.loadItems(patterns);
   }

   private void onPatternsReloaded(int position) throws Exception {
      this.patternAdapter.selectSingle(0);
      this.forceReload = false;
      RecyclerViewScrollUtils.scrollToPosition(this.colorGridView, position);
      RecyclerViewScrollUtils.scrollToPosition(this.patternGridView, 0);
   }

   /**
    * Clears the SKU selection, syncs Stylist's palette and pattern to skuUnit, saves, previews
    * only when apply is true, and then resets Stylist's eyebrow and hides the sliders.
    */
   private void applyCurrentSelection(boolean apply) {
      this.skuUnit.selectNone();
      Stylist.getInstance().setPalette(this.skuUnit.getPalette());
      Stylist.getInstance().setPattern(this.skuUnit.getPattern());
      this.saveMakeupState(this.skuUnit.getPattern().getGuid(), this.skuUnit.getPalette().getGuid());
      if (apply) {
         Stylist.getInstance().clearCache();
         this.updatePreview(true, true);
      }

      this.resetStatus();
   }

   private void resetStatus() {
      Stylist.getInstance().resetEyebrow();
      this.hideSliders();
   }

   /**
    * INVISIBLE rather than GONE, so the layout keeps their space.
    */
   private void hideSliders() {
      this.colorSlider.setVisibility(View.INVISIBLE);
      this.shapeSlider.setVisibility(View.INVISIBLE);
   }

   private void showSliders() {
      this.colorSlider.setVisibility(View.VISIBLE);
      this.shapeSlider.setVisibility(View.VISIBLE);
   }

   /**
    * The EMPTY pattern hides the colour and shape sliders; otherwise skuUnit refreshes its bound
    * sliders.
    */
   private void syncSkuUnit() {
      if (this.skuUnit.getPattern() == SkuUnit2.Pattern2.EMPTY) {
         this.hideSliders();
      } else {
         this.skuUnit.updateSliders();
      }
   }

   /**
    * The busy session opens as soon as loadPalettes is called and closes when the chain completes,
    * fails or is disposed. Palette items are read on the io scheduler.
    */
   private Completable loadPalettes(boolean shouldApply, boolean keepCategory) {
      BusySession busySession = this.openBusySession();
      return Single.fromCallable((Callable<List>) () -> this.getPaletteItems())
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .flatMapCompletable(palettes -> this.onPalettesLoaded(shouldApply, keepCategory, palettes))
         .doFinally(busySession::close);
   }

   private List getPaletteItems() throws Exception {
      return this.skuUnit.getPalettes();
   }

   /**
    * A new adapter is made for each load and skuUnit's palette is selected, falling back to
    * position 0. The selected palette is then initialised; an empty list completes immediately.
    */
   private CompletableSource onPalettesLoaded(boolean shouldApply, boolean keepCategory, List palettes) throws Exception {
      this.createPaletteAdapter(palettes);
      this.colorGridView.setAdapter(this.paletteAdapter);
      this.selectPaletteItem(this.skuUnit.getPalette());
      if (this.paletteAdapter.getItemCount() > 0) {
         return this.initPalette(((PaletteAdapter.ActivatedItem) this.paletteAdapter.getFirstSelectedItem()).getPalette(), shouldApply, keepCategory);
      }

      return Completable.complete();
   }

   /**
    * After the pattern list is rebound on the main thread, onSkuRefresh reselects skuUnit's
    * pattern and applies it while keeping the stored intensities.
    */
   private void refreshPatternList() {
      this.patternAdapter
         .loadItems(this.skuUnit.getPatterns())
         .ignoreElement()
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(RxSchedulers.subscriber(() -> this.onSkuRefresh()));
   }

   private void onSkuRefresh() throws Exception {
      this.selectPatternItem((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData());
      this.applyPattern(this.skuUnit.getPattern(), false);
   }

   /**
    * Compares by identity, so only the exact object stored in activeTaskInfo matches.
    */
   protected boolean isCurrentTask(BeautifierTaskInfo taskInfo) {
      BeautifierTaskInfo activeTaskInfo = this.activeTaskInfo;
      return activeTaskInfo != null && activeTaskInfo == taskInfo;
   }

   /**
    * With "no palette" selected, the NONE item at 0 is chosen. A guid that is not found selects
    * position 1, or leaves the selection alone when the list has one item or fewer; for example,
    * with five items and no match, position 1 is selected.
    */
   private void selectPatternItem(YMKPrimitiveData.Pattern pattern) {
      if (this.isNoPaletteSelected()) {
         this.patternAdapter.selectSingle(0);
      } else {
         String patternGuid = pattern.getGuid();
         int position = this.patternAdapter.indexOfSku(patternGuid);
         if (position == -1) {
            if (this.patternAdapter.getItemCount() <= 1) {
               return;
            }

            position = 1;
         }

         this.patternAdapter.selectSingle(position);
         this.scrollPatternIntoView(position);
      }
   }

   /**
    * Scrolls only when the position is outside the visible range, and posts the scroll so it runs
    * after pending layout.
    */
   private void scrollPatternIntoView(int position) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) this.patternGridView.getLayoutManager();
      int firstVisible = layoutManager.findFirstVisibleItemPosition();
      int lastVisible = layoutManager.findLastVisibleItemPosition();
      if (position < firstVisible || position > lastVisible) {
         this.patternGridView.post(() -> this.scrollPatternTo(position));
      }
   }

   private void scrollPatternTo(int position) {
      this.patternGridView.scrollToPosition(position);
   }

   /**
    * A palette that is not in the list selects position 0.
    */
   private void selectPaletteItem(SkuUnit2.Palette paletteHolder) {
      int position = this.paletteAdapter.positionOf(paletteHolder);
      if (position == -1) {
         position = 0;
      }

      this.paletteAdapter.selectSingle(position);
      this.scrollPaletteIntoView(position);
   }

   private void scrollPaletteIntoView(int position) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) this.colorGridView.getLayoutManager();
      int firstVisible = layoutManager.findFirstVisibleItemPosition();
      int lastVisible = layoutManager.findLastVisibleItemPosition();
      if (position < firstVisible || position > lastVisible) {
         this.colorGridView.post(() -> this.scrollPaletteTo(position));
      }
   }

   private void scrollPaletteTo(int position) {
      this.colorGridView.scrollToPosition(position);
   }

   /**
    * Reads the saved palette id from the edit center's eyebrow; with no eyebrow the empty string
    * is returned.
    */
   private static String getSavedPaletteGuid() {
      EyebrowItem eyebrow = StatusManager.getInstance().getDataEditCenter().getEyebrow();
      return eyebrow != null ? eyebrow.getPaletteId() : "";
   }

   /**
    * Logs and skips saving when the SKU unit, its pattern or its palette is null.
    */
   private void saveMakeupOnSliderChange() {
      SkuUnit2 skuUnit = this.skuUnit;
      if (skuUnit == null) {
         Log.d("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
      } else {
         SkuUnit2.Pattern2 patternHolder = skuUnit.getPattern();
         SkuUnit2.Palette paletteHolder = this.skuUnit.getPalette();
         if (patternHolder != null && paletteHolder != null) {
            this.saveMakeupState(patternHolder.getGuid(), paletteHolder.getGuid());
         } else {
            Log.d("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] patternHolder: " + patternHolder);
            Log.d("EyebrowsPanel", "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + paletteHolder);
         }
      }
   }

   /**
    * Saves when both guids are non-null and non-empty, or whenever "no palette" is selected, in
    * which case the guids are written as given. The return value reports whether a save happened.
    */
   private boolean saveMakeupState(String patternGUID, String paletteGUID) {
      if (patternGUID != null && paletteGUID != null && !patternGUID.isEmpty() && !paletteGUID.isEmpty() || this.isNoPaletteSelected()) {
         StatusManager.getInstance().setPatternGuid(patternGUID);
         StatusManager.getInstance().setPaletteGuid(paletteGUID);
         this.persistMakeupState();
         return true;
      } else {
         Log.d("EyebrowsPanel", "[saveMakeupState]", new Throwable("patternGUID or paletteGUID is null. patternGUID: " + patternGUID + ",paletteGUID: " + paletteGUID));
         return false;
      }
   }

   /**
    * Builds the editing eyebrow from the sliders. The colour slider is written into the first
    * colour's intensity and the strength, so 70 gives intensity 70 and strength 70.0. 3D patterns
    * also store the geometry sliders with the offset removed, plus the pending values. With "no
    * palette" selected, an empty item with strength -1.0 and mode -1 is stored instead.
    */
   private void persistMakeupState() {
      int shadeValue = this.colorSlider.getProgress();
      int overwriteIntensity = this.shapeSlider.getProgress();
      List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors((YMKPrimitiveData.Palette) this.skuUnit.getPalette().getData());
      if (!CollectionUtils.isEmpty(colors)) {
         colors.get(0).setIntensity(shadeValue);
      }

      MakeupState makeupState = this.getEditSession();
      EyebrowItem setting;
      if (((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getBrow3d().isEnabled()) {
         setting = new EyebrowItem(
            this.skuUnit.getPalette().getSkuMetadata(),
            this.skuUnit.getPattern().getGuid(),
            this.skuUnit.getPalette().getGuid(),
            colors,
            (float) shadeValue,
            PixelOffset.subtractOffset(this.archSlider.getProgress()),
            PixelOffset.subtractOffset(this.thicknessSlider.getProgress()),
            PixelOffset.subtractOffset(this.leftRightSlider.getProgress()),
            PixelOffset.subtractOffset(this.topBottomSlider.getProgress()),
            overwriteIntensity,
            this.pendingIntensity,
            this.pendingArchValue,
            this.pendingThicknessValue,
            this.isPositive,
            this.isVertical
         );
      } else {
         setting = new EyebrowItem(this.skuUnit.getPalette().getSkuMetadata(), this.skuUnit.getPattern().getGuid(), this.skuUnit.getPalette().getGuid(), colors, (float) shadeValue, overwriteIntensity);
      }

      makeupState.setEyebrow(!this.isNoPaletteSelected()
         ? setting
         : new EyebrowItem(SkuManager2.EMPTY_METADATA, SkuUnit2.Pattern2.EMPTY.getGuid(), SkuUnit2.Palette.EMPTY.getGuid(), Collections.emptyList(), -1.0F, -1));
   }

   private static void saveColorGuid(String paletteGuid) {
      StatusManager.getInstance().setPaletteGuid(paletteGuid);
   }

   private static void savePatternGuid(String patternGuid) {
      StatusManager.getInstance().setPatternGuid(patternGuid);
   }

   /**
    * Perfect mode is decided by SkuManager2 from the SKU metadata.
    */
   private boolean isPerfectMode() {
      return SkuManager2.isPerfect(this.skuUnit.getSkuMetadata());
   }

   /**
    * True when the pattern's mode id equals EyebrowMode.ORIGINAL's.
    */
   private boolean isOriginalMode() {
      return ((YMKPrimitiveData.Pattern) this.skuUnit.getPattern().getData()).getModeInfo().getModeId() == EyebrowMode.ORIGINAL.getModeId();
   }

   @Override
   public SkuPanel.SkuEventListener getSkuPanelMode() {
      return this.skuPanelListener;
   }

   /**
    * The saved strength and shape seed one pair: the user pair when the pattern id is
    * "Eyebrow_general", otherwise the design pair, with the other pair at defaults. For example,
    * another pattern with strength 50 and mode 2 gives design (50, 2). The 3D pair uses saved
    * values only when the eyebrow reports live support. The PERFECT and SKU keys start out sharing
    * ValuePair objects, but setPatternValues always stores a new pair.
    */
   private void initPatternMap() {
      if (this.getEditSession().getEyebrow() != null) {
         boolean isGeneralPattern = "Eyebrow_general".equals(this.getEditSession().getEyebrow().getPatternId());
         boolean is3d = this.getEditSession().getEyebrow().isLiveSupported();
         int colorIntensity = (int) this.getEditSession().getEyebrow().getStrength();
         int shapeIntensity;
         if (is3d) {
            shapeIntensity = this.getEditSession().getEyebrow().getArch();
         } else {
            shapeIntensity = this.getEditSession().getEyebrow().getMode();
         }

         EyebrowsPanel.ValuePair user = new EyebrowsPanel.ValuePair(isGeneralPattern ? colorIntensity : originalPattern, isGeneralPattern ? shapeIntensity : originalPalette);
         EyebrowsPanel.ValuePair design = new EyebrowsPanel.ValuePair(isGeneralPattern ? artDesignPattern : colorIntensity, isGeneralPattern ? artDesignPalette : shapeIntensity);
         this.patternByMode.put(EyebrowsPanel.PatternMode.PERFECT_USER, user);
         this.patternByMode.put(EyebrowsPanel.PatternMode.PERFECT_DESIGN, design);
         this.patternByMode.put(EyebrowsPanel.PatternMode.SKU_USER, user);
         this.patternByMode.put(EyebrowsPanel.PatternMode.SKU_DESIGN, design);
         EyebrowsPanel.ValuePair threeD = new EyebrowsPanel.ValuePair(!is3d ? EyebrowMode.ORIGINAL.get3dColorIntensity() : colorIntensity, !is3d ? EyebrowMode.ORIGINAL.get3dShapeIntensity() : shapeIntensity);
         this.patternByMode.put(EyebrowsPanel.PatternMode.THREE_D, threeD);
      } else {
         EyebrowsPanel.ValuePair user = new EyebrowsPanel.ValuePair(originalPattern, originalPalette);
         EyebrowsPanel.ValuePair design = new EyebrowsPanel.ValuePair(artDesignPattern, artDesignPalette);
         this.patternByMode.put(EyebrowsPanel.PatternMode.PERFECT_USER, user);
         this.patternByMode.put(EyebrowsPanel.PatternMode.PERFECT_DESIGN, design);
         this.patternByMode.put(EyebrowsPanel.PatternMode.SKU_USER, user);
         this.patternByMode.put(EyebrowsPanel.PatternMode.SKU_DESIGN, design);
         EyebrowsPanel.ValuePair threeD = new EyebrowsPanel.ValuePair(EyebrowMode.ORIGINAL.get3dColorIntensity(), EyebrowMode.ORIGINAL.get3dShapeIntensity());
         this.patternByMode.put(EyebrowsPanel.PatternMode.THREE_D, threeD);
      }
   }

   /**
    * Unknown keys are ignored instead of added.
    */
   private void setPatternValues(EyebrowsPanel.PatternMode mode, int colorIntensity, int shapeIntensity) {
      if (this.patternByMode.containsKey(mode)) {
         this.patternByMode.put(mode, new EyebrowsPanel.ValuePair(colorIntensity, shapeIntensity));
      }
   }

   /**
    * Falls back to PERFECT_DESIGN when the key is missing.
    */
   private EyebrowsPanel.ValuePair getPatternValues(EyebrowsPanel.PatternMode mode) {
      return this.patternByMode.containsKey(mode) ? this.patternByMode.get(mode) : this.patternByMode.get(EyebrowsPanel.PatternMode.PERFECT_DESIGN);
   }

   /**
    * Clears the look guid held by YMKApplyBaseEvent, so any manual adjustment drops the applied
    * look.
    */
   private static void resetEditState() {
      YMKApplyBaseEvent.resetLookGuid();
   }

   @Override
   protected void onFineTuneClose() {
      super.onFineTuneClose();
      Log.d("EyebrowsPanel", "onFineTunePageClosed");
      if (!this.shouldHideTabs()) {
         this.selectCategory(EyebrowsPanel.TabCategory.COLOR);
      }

      this.updateTabVisibility();
   }

   /**
    * COLOR and PATTERN go through featureTabUnit, whose tab listeners call showCategory; the other
    * categories are shown directly.
    */
   private void selectCategory(EyebrowsPanel.TabCategory category) {
      switch(category) {
         case COLOR:
         case PATTERN:
            this.featureTabUnit.selectTab(this.tabItems.get(category.ordinal()));
            break;
         default:
            this.showCategory(category);
            break;
      }
   }

   /**
    * first is the colour intensity and second is the shape intensity.
    */
   public static class ValuePair extends Pair<Integer, Integer> {
      public ValuePair(Integer first, Integer second) {
         super(first, second);
      }
   }

   /**
    * Keys of patternByMode, one per way initPatternMode and loadSavedPattern choose defaults.
    */
   public enum PatternMode {
      PERFECT_USER,
      PERFECT_DESIGN,
      SKU_USER,
      SKU_DESIGN,
      THREE_D
   }

   private enum KaiPattern {
      NONE("none"),
      YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
      TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
      TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),
      YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
      TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
      TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

      private final String mId;

      KaiPattern(String id) {
         this.mId = id;
      }

      /**
       * Matching ignores case and skips NONE, so an unknown or null id returns NONE.
       */
      public static EyebrowsPanel.KaiPattern fromId(String id) {
         for(EyebrowsPanel.KaiPattern p : values()) {
            if (p != NONE && p.mId.equalsIgnoreCase(id)) {
               return p;
            }
         }

         return NONE;
      }
   }

   /**
    * The ordinal order is relied on as the tab strip index, the flipper child index and the
    * tabItems index.
    */
   enum TabCategory {
      COLOR(R.string.general_category_color),
      PATTERN(R.string.general_category_style),
      ARCH(R.string.eyebrow_category_arch),
      THICKNESS(R.string.eyebrow_category_thickness),
      PLACEMENT(R.string.eyebrow_category_placement);

      public final int textRes;

      TabCategory(int textRes) {
         this.textRes = textRes;
      }
   }
}
