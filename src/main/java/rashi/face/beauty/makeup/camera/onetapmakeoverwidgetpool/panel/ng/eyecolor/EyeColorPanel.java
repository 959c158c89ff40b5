/*
 * Lets the user edit the eye color (contact lens) look: a pattern grid and a palette grid, a
 * color-intensity seek bar and a size seek bar, a color picker, and an SkuUnit2 controller that
 * holds the current pattern and palette. onActivityCreated builds the seek bars, the SKU
 * controller, the tabs and the picker. prepareTemplate then creates the grids and starts
 * loadPreviewAsync, which loads patterns on an io thread and selects a pattern and its palettes on
 * the main thread. Selection changes go through saveChanges, which writes pattern, palette,
 * intensity and size into the edit session's EyeColorItem and renders through applyStyle. Image
 * state changes re-sync the controller and reload both grids.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.debug.NotAnError;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;

import w.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Panel for BeautyMode.EYE_CONTACT. It shares three pieces of state that must stay in step: the
 * adapters' selections, skuController's current pattern and palette, and the EyeColorItem returned
 * by getEditData.
 */
public final class EyeColorPanel extends EditingSessionPanel {
   private RecyclerView patternGridView;
   private RecyclerView colorGridView;
   private ViewFlipper categoryFlipper;
   private EyeColorPatternAdapter patternAdapter;
   private EyeColorPaletteAdapter paletteAdapter;
   private ColorPickerUnit colorPicker;
   private SeekBarUnit sizeSeekBar;
   private SeekBarUnit colorSeekBar;
   private FeatureTabHandler featureTabUnit;
   private SkuUnit skuUnit;
   /**
    * Package-private SKU controller built in setupNewColorPicker; skuListener also hands it out as
    * the primary SKU panel.
    */
   SkuUnit2 skuController;
   /**
    * Set in prepareTemplateAsync when the template came from DownloadUseUtils.UseTemplate;
    * applyPatternPreview reads it once to keep the controller's palette and then clears it.
    */
   private boolean fromTemplate;
   /**
    * Returned by getSkuPanelMode. Closing the SKU panel sends a feature-room page view for the
    * EyeColor feature.
    */
   private final SkuPanel.SkuEventListener skuListener = new EditingSessionPanel.DualSkuPanel() {
      @Override
      public void onClose() {
         new FeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
      }

      @Override
      public SkuUnit2 getPrimarySkuPanel() {
         return EyeColorPanel.this.skuController;
      }
   };

   /**
    * Needs the seek bars to exist already, because setSeekBars hands them to the picker;
    * onActivityCreated runs initControls first for that reason. Every picker callback below reads
    * the first selected row of patternAdapter or paletteAdapter, so those adapters must have a
    * selection before the picker is used.
    */
   private void createTemplate() {
      ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
      this.colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
         @Override
         public void setColors(List<YMKPrimitiveData.ColorData> list) {
            // Any color change from the picker renders at once at full quality with history.
            // applyStyle then reads the colors back from the picker when ColorPickerUnit is
            // enabled.
            EyeColorPanel.this.applyStyle(true, true);
         }

         @Override
         public Completable loadPalette() {
            // Records the current SKU guid and pattern id in ColorCache before saving; onApply
            // removes the same key again.
            ColorCache.getInstance().addColor(EyeColorPanel.this.getEditData().getSkuMetadata().getSkuGuid(), EyeColorPanel.this.getEditData().getPatternId());
            return this.buildPaletteCompletable();
         }

         @Override
         public void onHide() {
            this.persistPalette();
         }

         @Override
         public void onShow() {
            EyeColorPanel.this.patternAdapter.notifyDataSetChanged();
         }

         @Override
         public void onApply() {
            // Runs only when a preset exists for the selected palette/pattern pair and the compare
            // state has colors. It writes those colors into the palette descriptor, the edit data,
            // the session and the picker, then saves the palette with a busy dialog open.
            MakeupState.EyeColorItem item = this.buildSelectionState().getEyeColor();
            List colors = item.getColors();
            List presetColors = PalettePresetHolder.getInstance().getColors(((YMKPrimitiveData.ColorDescriptor)((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteData()).getGuid(), ((YMKPrimitiveData.PatternData)((EyeColorPatternAdapter.PatternItem)EyeColorPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getPatternData()).getGuid());
            if (!CollectionUtils.isEmpty(presetColors) && !CollectionUtils.isEmpty(colors)) {
               ((YMKPrimitiveData.ColorDescriptor)((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteData()).setColors(colors);
               EyeColorPanel.this.getEditData().setColors(colors);
               EyeColorPanel.this.getEditSession().setEyeColor(item);
               EyeColorPanel.this.applyColorState(item);
               // The busy session is closed in doFinally, so it closes whether the save succeeds
               // or fails.
               BusySession busySession = EyeColorPanel.this.openBusySession();
               ColorCache.getInstance().removeColor(item.getSkuMetadata().getSkuGuid(), item.getPatternId());
               EyeColorPanel.this.addDisposable(this.buildPaletteCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(() -> {
                  // After the save, setColors re-renders with the restored colors.
                  this.applyListSafely(colors);
               }, (ex) -> {
                  logColorPickError(ex);
               }));
            }
         }

         private void logColorPickError(Throwable ex) throws Exception {
            Log.e("EyeColorPanel", "[onReset] failed.", ex);
         }

         private void applyListSafely(List list) throws Exception {
            this.setColors(list);
         }

         @Override
         public void onCancel() {
            // The compare view shows the preset-based state from buildSelectionState next to the
            // current edit.
            compareHandler.showCompare(EyeColorPanel.this.colorPicker, this.buildSelectionState());
         }

         @Override
         public void onSave() {
            compareHandler.hideCompare(EyeColorPanel.this.colorPicker);
         }

         @Override
         public void onRelease() {
            YMKPrimitiveData.ColorDescriptor palette = (YMKPrimitiveData.ColorDescriptor)((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData)((EyeColorPatternAdapter.PatternItem)EyeColorPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getPatternData();
            // Opens the camera with the current SKU, pattern and palette guids. SkuItemGuid and
            // PatternGuid both carry the pattern guid, and the BACK_TARGET_FINISH extra is set to
            // true.
            EyeColorPanel.this.startActivity((new Intent(EyeColorPanel.this.getContext(), CameraActivity.class)).putExtra(EyeColorPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", EyeColorPanel.this.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", EyeColorPanel.this.skuController.getSkuMetadata().getSkuGuid()).putExtra("SkuItemGuid", pattern.getGuid()).putExtra("PatternGuid", pattern.getGuid()).putExtra("PaletteGuid", palette.getGuid()));
         }

         // Builds the state shown while comparing. It works on a new MakeupState made from the
         // current one, and fills in preset colors only when a preset exists. The intensity comes
         // from the first preset color.
         MakeupState buildSelectionState() {
            // Both casts assume each adapter has a selected row of the expected item type.
            YMKPrimitiveData.ColorDescriptor palette = (YMKPrimitiveData.ColorDescriptor)((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteData();
            YMKPrimitiveData.PatternData pattern = (YMKPrimitiveData.PatternData)((EyeColorPatternAdapter.PatternItem)EyeColorPanel.this.patternAdapter.getFirstSelectedItem()).getPattern().getPatternData();
            MakeupState session = new MakeupState(EyeColorPanel.this.getEditSession());
            List<YMKPrimitiveData.ColorData> presetColors = PalettePresetHolder.getInstance().getColors(palette.getGuid(), pattern.getGuid());
            if (!CollectionUtils.isEmpty(presetColors)) {
               MakeupState.EyeColorItem item = session.getEyeColor();
               item.setColors(presetColors);
               item.setStrength(presetColors.get(0).getIntensity());
               session.setEyeColor(item);
            }

            return session;
         }

         Completable buildPaletteCompletable() {
            // Takes intensity from the first selected picker color, so the picker must have at
            // least one selected color or get(0) throws.
            EyeColorPanel.this.colorSeekBar.setProgress(((YMKPrimitiveData.ColorData)EyeColorPanel.this.colorPicker.getSelectedColors().get(0)).getIntensity());
            // The palette row is only updated when the selected position is valid. The save below
            // still reads getFirstSelectedItem directly.
            if (EyeColorPanel.this.paletteAdapter.isValidPosition(EyeColorPanel.this.paletteAdapter.getFirstSelectedPosition())) {
               ((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).setColors(EyeColorPanel.this.colorPicker.getSelectedColors());
               EyeColorPanel.this.paletteAdapter.notifyItemChanged(EyeColorPanel.this.paletteAdapter.getFirstSelectedPosition());
            }

            if (EyeColorPanel.this.patternAdapter.isValidPosition(EyeColorPanel.this.patternAdapter.getFirstSelectedPosition())) {
               EyeColorPanel.this.patternAdapter.notifyItemChanged(EyeColorPanel.this.patternAdapter.getFirstSelectedPosition());
            }

            // The returned Completable saves the selected palette's descriptor, keyed by the edit
            // data's pattern, the session style name and EYE_CONTACT.
            return PanelDataCenter.savePaletteColors((YMKPrimitiveData.ColorDescriptor)((EyeColorPaletteAdapter.ColorItem)EyeColorPanel.this.paletteAdapter.getFirstSelectedItem()).getPalette().getPaletteData(), PanelDataCenter.getPattern(EyeColorPanel.this.getEditData().getPatternId()), EyeColorPanel.this.getEditSession().getStyleName(), EyeColorPanel.this.getBeautyMode());
         }

         // Saves a preset only when the session has an eye color item and none is stored yet for
         // its palette id (major) and pattern id (minor). An existing preset is never overwritten
         // here.
         void persistPalette() {
            MakeupState.EyeColorItem item = EyeColorPanel.this.getEditSession().getEyeColor();
            if (item != null) {
               if (!PalettePresetHolder.getInstance().hasPalette(item.getPaletteId(), item.getPatternId())) {
                  List<YMKPrimitiveData.ColorData> colors = item.getColors();
                  Iterator<YMKPrimitiveData.ColorData> iterator = colors.iterator();

                  while(iterator.hasNext()) {
                     YMKPrimitiveData.ColorData color = iterator.next();
                     // Each color gets the item strength truncated to int, so a strength of 55.7
                     // is stored as intensity 55.
                     color.setIntensity((int)item.getStrength());
                  }

                  PalettePresetHolder.Palette palette = (new PalettePresetHolder.Palette.PaletteBuilder()).setMode(EyeColorPanel.this.getBeautyMode()).setMajorId(item.getPaletteId()).setMinorId(item.getPatternId()).setColors(colors).build();
                  PalettePresetHolder.getInstance().savePalette(palette);
               }
            }
         }
      });
      this.colorPicker.setSeekBars(this.colorSeekBar, this.sizeSeekBar);
      // If the session already holds an eye color, the picker starts with its colors; otherwise it
      // keeps its defaults.
      if (this.getEditSession().getEyeColor() != null) {
         this.applyColorState(this.getEditSession().getEyeColor());
      }

   }

   /**
    * Enables the picker when the given item has colors and disables it when the list is empty.
    * Intensities are written onto the colors of getEditData(), while the picker receives the
    * colors of the given item; in onApply these are different objects.
    */
   private void applyColorState(MakeupState.EyeColorItem data) {
      if (!CollectionUtils.isEmpty(data.getColors())) {
         for (YMKPrimitiveData.ColorData colorData : this.getEditData().getColors()) {
            if (colorData == null) {
               continue;
            }
            // Strength is truncated to int, so 40.9 becomes 40. Null entries in the list are
            // skipped.
            colorData.setIntensity((int) this.getEditData().getStrength());
         }
         this.colorPicker.setColors(data.getColors());
         this.colorPicker.setEnabledState(true);
      } else {
         this.colorPicker.setEnabledState(false);
      }
   }

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.EYE_CONTACT;
   }

   @Override
   protected Completable prepareTemplate(MakeupTemplate template) {
      // applySkuPanel emits a Boolean, and prepareTemplateAsync passes it on as the flag that
      // chooses whether the controller's own pattern is selected.
      return this.applySkuPanel(this.skuController).flatMapCompletable(new Function<Boolean, CompletableSource>() {
         @Override
         public CompletableSource apply(Boolean skuPattern) throws Exception {
            return EyeColorPanel.this.prepareTemplateAsync(template, skuPattern);
         }
      });
   }

   /**
    * Builds the seek bars and both grids on the calling thread. It starts the preview load in its
    * own subscription and returns an already completed Completable, so the template step finishes
    * before the preview has loaded; onTemplateApplied runs only when the load completes.
    */
   private CompletableSource prepareTemplateAsync(MakeupTemplate template, Boolean skuPattern) throws Exception {
      this.fromTemplate = template.getSource() instanceof DownloadUseUtils.UseTemplate;
      this.colorPicker.setSkuId(this.skuController.getSkuMetadata().getSkuGuid());
      this.initSeekBars();
      this.initPatternGrid();
      this.initColorGrid();
      // With skuPattern true, onPreviewLoaded selects the controller's pattern and applies it;
      // with false it selects the None row.
      this.loadPreviewAsync(skuPattern.booleanValue()).subscribe(RxSchedulers.subscriber(() -> EyeColorPanel.this.onTemplateApplied()));
      return Completable.complete();
   }

   private void onTemplateApplied() throws Exception {
      // Seek bars first, so they show the loaded data before the SKU panel and tabs are refreshed.
      this.syncSeekBarsFromData();
      this.showSkuPanel(this.skuController);
      this.setupColorPickerButton();
   }

   /**
    * Color bar gets strength and size bar gets size strength, both truncated to int. With no eye
    * color item yet, getEditData creates one, so the bars show 40 and 0.
    */
   private void syncSeekBarsFromData() {
      MakeupState.EyeColorItem eyeColor = this.getEditData();
      int i_to = (int)eyeColor.getStrength();

      int i_from = (int)eyeColor.getSizeStrength();

      this.sizeSeekBar.setProgress(i_from);
      this.colorSeekBar.setProgress(i_to);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.panel_eyecolor, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // Controls must be built before createTemplate, which wires the picker to the seek bars.
      super.onActivityCreated(savedInstanceState);
      this.initControls();
      this.createTemplate();
   }

   /**
    * initSeekBars must come before setupNewColorPicker, because the SKU builder takes both seek
    * bars. setupQuickLaunch builds the tab handler that the SKU callbacks later use. skuUnit wraps
    * the controller's panel and is needed later by initPatternGrid.
    */
   private void initControls() {
      this.initSeekBars();
      this.setupNewColorPicker();
      this.setupQuickLaunch();
      this.skuUnit = new SkuUnit(this.skuController.getPanel()) {
         @Override
         protected void onSkuChanged(boolean fromBackPress, String name) {
            if (fromBackPress) {
               // A SKU change caused by back press re-applies the currently selected pattern,
               // which reloads its palettes and saves the edit.
               EyeColorPanel.this.applyPatternItem((BasePatternAdapter.PatternItem)EyeColorPanel.this.patternAdapter.getFirstSelectedItem()).subscribe(RxSchedulers.subscriber());
            }

         }
      };
   }

   private void initSeekBars() {
      // Only user changes are saved. While the finger is still tracking, the render is a quick
      // preview (immediate false); on release it is full quality with history.
      this.sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean byFingerTouch) {
            Log.d("EyeColorPanel", "[onProgressChanged] pattern progress:" + progress + " fromUser:" + fromUser + " isTracking:" + byFingerTouch);
            if (fromUser) {
               YMKApplyBaseEvent.beginSession();
               EyeColorPanel.this.saveSize(progress);
               EyeColorPanel.this.applyStyle(false, !byFingerTouch);
            }
         }
      };
      // The callback shows the PROCESSING busy message while the seek bar's work runs.
      this.sizeSeekBar.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
      this.sizeSeekBar.setTitle(R.string.beautifier_size);
      // Same flow as the size bar, but it writes intensity (strength) instead of size.
      this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean byFingerTouch) {
            Log.d("EyeColorPanel", "[onProgressChanged] palette progress:" + progress + " fromUser:" + fromUser + " isTracking:" + byFingerTouch);
            if (fromUser) {
               YMKApplyBaseEvent.beginSession();
               EyeColorPanel.this.saveIntensity(progress);
               EyeColorPanel.this.applyStyle(false, !byFingerTouch);
            }
         }
      };
      this.colorSeekBar.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
      this.colorSeekBar.setTitle(R.string.beautifier_color);
   }

   private void setupQuickLaunch() {
      // Each tab shows its flipper child and scrolls its grid to the selected row. The grids are
      // null until prepareTemplate has run, hence the null checks. The pattern tab is selected
      // first.
      this.categoryFlipper = this.findView(R.id.categoryFlipper);
      this.featureTabUnit = new FeatureTabHandler(this.getView()) {
         @Override
         void onColorTabSelected(View view, int index, boolean userLaunched) {
            // The index the tab unit passes is used directly as the flipper child index.
            EyeColorPanel.this.categoryFlipper.setDisplayedChild(index);
            if (EyeColorPanel.this.colorGridView != null) {
               RecyclerViewScrollUtils.scrollToPosition(EyeColorPanel.this.colorGridView, ((SelectableAdapter)EyeColorPanel.this.colorGridView.getAdapter()).getFirstSelectedPosition());
            }

         }

         @Override
         void onPatternTabSelected(View view, int index, boolean userLaunched) {
            EyeColorPanel.this.categoryFlipper.setDisplayedChild(index);
            if (EyeColorPanel.this.patternGridView != null) {
               RecyclerViewScrollUtils.scrollToPosition(EyeColorPanel.this.patternGridView, ((SelectableAdapter)EyeColorPanel.this.patternGridView.getAdapter()).getFirstSelectedPosition());
            }

         }
      };
      this.featureTabUnit.bindClickListeners();
      this.featureTabUnit.selectTab(this.featureTabUnit.patternTab);
   }

   private void setupColorPickerButton() {
      // Tabs are hidden when the controller has no SKU available; when one is available the
      // pattern tab is selected again.
      this.featureTabUnit.setContainerVisibility(this.skuController.isSkuAvailable() ? View.VISIBLE : View.GONE);
      if (this.skuController.isSkuAvailable()) {
         this.featureTabUnit.selectTab(this.featureTabUnit.patternTab);
      }

   }

   private void setupNewColorPicker() {
      // Seek bar slot 0 is the color bar and slot 1 is the size bar. The SKU counts as active
      // while the controller's pattern is anything but Pattern2.EMPTY.
      this.skuController = (new SkuUnit2.Builder(this)).setOnSkuChangedListener((controller, metadata, changed) -> {
         EyeColorPanel.this.onSkuPicked(controller, metadata, changed);
      }).withSeekBar(0, this.colorSeekBar).withSeekBar(1, this.sizeSeekBar).setSkuActiveChecker(() -> {
         return EyeColorPanel.this.hasActiveSku();
      }).withDefaultItems().build();
   }

   /**
    * Resets the UI to the pattern tab and the first flipper child, points the picker at the new
    * SKU, then reloads with fromTemplate true so the controller's own pattern is selected and
    * applied.
    */
   private void onSkuPicked(SkuUnit2 ctrl, SkuMetadata meta, boolean changed) {
      this.showSkuPanel(ctrl);
      this.featureTabUnit.selectTab(this.featureTabUnit.patternTab);
      this.setupColorPickerButton();
      this.categoryFlipper.setDisplayedChild(0);
      this.colorPicker.setSkuId(meta.getSkuGuid());
      this.loadPreviewAsync(true).subscribe(RxSchedulers.subscriber());
   }

   private boolean hasActiveSku() {
      return this.skuController.getPattern() != SkuUnit2.Pattern2.EMPTY;
   }

   private void initColorGrid() {
      this.colorGridView = this.findView(R.id.colorGridView);
      // With no item animator, notifyItemChanged redraws rows without a change animation.
      this.colorGridView.setItemAnimator(null);
      this.paletteAdapter = new EyeColorPaletteAdapter(this.getActivity());
      this.colorGridView.setAdapter(this.paletteAdapter);
      this.registerColorTrigger();
   }

   /**
    * Runs in prepareTemplateAsync, after initControls has created skuUnit. The adapter is set
    * twice: first wrapped by bindItem, then, after the click trigger is registered, replaced by
    * the touch-gate wrapper.
    */
   private void initPatternGrid() {
      this.patternGridView = this.findView(R.id.patternGridView);
      this.patternAdapter = new EyeColorPatternAdapter(this, this.patternGridView);
      this.patternGridView.setAdapter(this.skuUnit.bindItem(this.patternAdapter));
      this.registerPatternTrigger();
      // While the SKU panel is visible, touches on the pattern grid are routed to a barrier view
      // over the grid; release hides the barrier.
      this.patternGridView.setAdapter(this.skuUnit.bindTouchGate(this.patternAdapter, new SkuUnit.TouchGate() {
         @Override
         public boolean isActive() {
            return EyeColorPanel.this.skuController.isPanelVisible();
         }

         @Override
         public void addListener(BarrierView.BarrierTouchListener callback) {
            EyeColorPanel.this.showBarrier(EyeColorPanel.this.patternGridView, callback);
         }

         @Override
         public void release() {
            EyeColorPanel.this.hideBarrier();
         }
      }));
   }

   private void registerColorTrigger() {
      SelectableAdapter.Trigger trigger = new SelectableAdapter.Trigger() {
         @Override
         public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            return EyeColorPanel.this.onColorItemClicked(holder);
         }
      };
      this.paletteAdapter.setClickListener(EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), trigger);
   }

   /**
    * A tap on the already selected row does nothing but is still reported as handled.
    */
   private boolean onColorItemClicked(SelectableAdapter.SelectableViewHolder holder) {
      int selectedPosition = holder.getAdapterPosition();
      if (selectedPosition == this.paletteAdapter.getFirstSelectedPosition()) {
         return true;
      } else {
         YMKApplyBaseEvent.beginSession();
         this.paletteAdapter.selectSingle(selectedPosition);
         EyeColorPaletteAdapter.ColorItem item = (EyeColorPaletteAdapter.ColorItem)this.paletteAdapter.getFirstSelectedItem();
         this.skuController.setPalette(item.getPalette());
         // A palette needs a pattern to apply to. If the selected pattern has an empty SKU key
         // (the None row), the adapter's default pattern is selected and given to the controller
         // before saving.
         if (isEmptyString(this.patternAdapter.getSelectedSkuKey())) {
            this.patternAdapter.selectSingle(this.patternAdapter.getDefaultPosition());
            this.skuController.setPattern(((EyeColorPatternAdapter.PatternItem)this.patternAdapter.getFirstSelectedItem()).getPattern());
         }

         this.saveChanges();
         return true;
      }
   }

   private void registerPatternTrigger() {
      SelectableAdapter.Trigger trigger = new SelectableAdapter.Trigger() {
         @Override
         public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            return EyeColorPanel.this.onPatternItemClicked(holder);
         }
      };
      this.patternAdapter.setAllClickListeners(trigger);
   }

   /**
    * As with palettes, a tap on the selected row is consumed without work. Otherwise the new
    * pattern is selected and applied, which reloads its palettes.
    */
   private boolean onPatternItemClicked(SelectableAdapter.SelectableViewHolder holder) {
      int selectedPosition = holder.getAdapterPosition();
      if (selectedPosition == this.patternAdapter.getFirstSelectedPosition()) {
         return true;
      } else {
         YMKApplyBaseEvent.beginSession();
         this.patternAdapter.selectSingle(selectedPosition);
         this.applyPatternItem((BasePatternAdapter.PatternItem)this.patternAdapter.getFirstSelectedItem()).subscribe(RxSchedulers.subscriber());
         return true;
      }
   }

   /**
    * Patterns are fetched from the controller and loaded into patternAdapter on an io thread;
    * selection and palette loading then run on the main thread. The parameter, not the field of
    * the same name, is what gets passed on to onPreviewLoaded.
    */
   private Completable loadPreviewAsync(boolean fromTemplate) {
      return Single.fromCallable(new Callable<List>() {
         @Override
         public List call() throws Exception {
            return EyeColorPanel.this.loadSkuList();
         }
      }).flatMap((Function)(new Function<List, SingleSource>() {
         @Override
         public SingleSource apply(List list) throws Exception {
            return EyeColorPanel.this.applyPatternList(list);
         }
      })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMapCompletable(new Function<List, CompletableSource>() {
         @Override
         public CompletableSource apply(List data) throws Exception {
            return EyeColorPanel.this.onPreviewLoaded(fromTemplate, data);
         }
      });
   }

   private List loadSkuList() throws Exception {
      return this.skuController.getPatterns();
   }

   private SingleSource applyPatternList(List data) throws Exception {
      return this.patternAdapter.loadItems(data);
   }

   private CompletableSource onPreviewLoaded(boolean fromTemplate, List data) throws Exception {
      // Unless it is applied here, the unit's default pattern is not on the photo: the None row is marked.
      this.selectPatternPalette(fromTemplate ? (YMKPrimitiveData.PatternData)this.skuController.getPattern().getPatternData() : YMKPrimitiveData.PatternData.NONE);
      // From a template with a selected row, the pattern is applied, which saves and renders.
      // Otherwise only the palette grid is filled and selected, with nothing saved.
      return fromTemplate && this.patternAdapter.hasSelection() ? this.applyPatternItem((BasePatternAdapter.PatternItem)this.patternAdapter.getFirstSelectedItem()) : this.loadPatternPreview();
   }

   /**
    * No scheduler is set, so both steps run on whatever thread subscribes.
    */
   private Completable loadPatternPreview() {
      return Single.fromCallable(new Callable<List>() {
         @Override
         public List call() throws Exception {
            return EyeColorPanel.this.resetSessionState();
         }
      }).flatMapCompletable(new Function<List, CompletableSource>() {
         @Override
         public CompletableSource apply(List data) throws Exception {
            return EyeColorPanel.this.commitPalettesAsync(data);
         }
      });
   }

   private CompletableSource commitPalettesAsync(List data) throws Exception {
      return Completable.fromRunnable(new Runnable() {
         @Override
         public void run() {
            EyeColorPanel.this.commitPalettes(data);
         }
      });
   }

   /**
    * Fills the palette grid, then selects the controller's current palette or clears the
    * selection.
    */
   private void commitPalettes(List palettes) {
      this.paletteAdapter.setPalettes(palettes);
      this.selectPaletteItem(this.skuController.getPalette());
   }

   /**
    * Falls back to row 0 when the guid is not found, for example NONE missing from the list. With
    * an empty adapter the selection is left unchanged.
    */
   private void selectPatternPalette(YMKPrimitiveData.PatternData current) {
      int i_patternIndex = this.patternAdapter.indexOfSku(current.getGuid());
      if (i_patternIndex == -1) {
         if (this.patternAdapter.getItemCount() == 0) {
            return;
         }

         i_patternIndex = 0;
      }

      this.patternAdapter.selectSingle(i_patternIndex);
      RecyclerViewScrollUtils.scrollToPosition(this.patternGridView, i_patternIndex);
   }

   private void selectPaletteItem(SkuUnit2.Palette current) {
      // When the None row is selected, no palette row stays selected. Otherwise the controller's
      // palette row is selected, or the selection is cleared if the palette is not in the list.
      if (this.patternAdapter.hasSelection() && isEmptyString(this.patternAdapter.getSelectedSkuKey())) {
         this.paletteAdapter.clearSelection();
      } else {
         int i_patternIndex = this.paletteAdapter.positionOfPalette(current);
         if (i_patternIndex == -1) {
            this.paletteAdapter.clearSelection();
         } else {
            this.paletteAdapter.selectSingle(i_patternIndex);
            RecyclerViewScrollUtils.scrollToPosition(this.colorGridView, i_patternIndex);
         }
      }
   }

   private List<SkuUnit2.Palette> resetSessionState() {
      // A custom pattern row gets the palettes tied to that selection; any other row gets the
      // controller's full palette list.
      return this.hasPatternSelection() ? this.patternAdapter.getPalettesForSelection(this.skuController) : this.skuController.getPalettes();
   }

   /** Whether the two colours are the same RGB colour (their alpha is not compared). */
   public static boolean isSameColor(int color, int otherColor) {
      // For example, 0x80FF0000 and 0xFFFF0000 match, because only the low 24 bits are compared.
      return (color & 0xFFFFFF) == (otherColor & 0xFFFFFF);
   }

   private boolean hasPatternSelection() {
      // True only when the first selected position is a custom item in the pattern adapter, not
      // for any ordinary selection.
      return this.patternAdapter.isCustomItem(this.patternAdapter.getFirstSelectedPosition());
   }

   private Completable applyPatternItem(BasePatternAdapter.PatternItem patternItem) {
      // The controller gets the pattern and the user-selected flag as soon as this is called,
      // before anything subscribes to the returned Completable.
      this.skuController.setPattern(patternItem.getPattern());
      this.skuController.setUserSelected(true);
      final SkuUnit2.Pattern2 pattern = patternItem.getPattern();
      return Single.fromCallable(new Callable<List>() {
         @Override
         public List call() throws Exception {
            return EyeColorPanel.this.resetSessionState();
         }
      }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMapCompletable(new Function<List, CompletableSource>() {
         @Override
         public CompletableSource apply(List data) throws Exception {
            return EyeColorPanel.this.applyPatternPreview(pattern, data);
         }
      });
   }

   /**
    * Picks a palette in this order: for a pattern with a default palette, the controller's palette
    * when coming from a template and that palette is in the controller's list, otherwise the
    * pattern's look color set; then the controller's current palette; then the first COLOR row. A
    * pattern with an empty guid clears the palette instead. Both paths end in saveChanges, except
    * when no COLOR row exists.
    */
   private CompletableSource applyPatternPreview(SkuUnit2.Pattern2 pattern, List palettes) throws Exception {
      this.paletteAdapter.setPalettes(palettes);
      SkuUnit2.Palette p;
      int i_patternIndex = -1;
      boolean bNoPatternSelected = isEmptyString(pattern.getGuid());
      if (bNoPatternSelected) {
         this.paletteAdapter.clearSelection();
         this.skuController.setPalette(SkuUnit2.Palette.EMPTY);
         this.paletteAdapter.clearSelection();
      } else {
         if (pattern.hasDefaultPalette()) {
            // fromTemplate is cleared here, so only the first apply after a template keeps the
            // template's palette.
            if (this.fromTemplate && this.containsSku(this.skuController.getPalette().getGuid())) {
               this.fromTemplate = false;
               i_patternIndex = this.paletteAdapter.indexOfSku(this.skuController.getPalette().getGuid());
            } else {
               i_patternIndex = this.paletteAdapter.indexOfSku(PanelDataCenter.getLookColorSetId(pattern.getGuid()));
            }
         }

         if (i_patternIndex == -1) {
            p = this.skuController.getPalette();
            i_patternIndex = this.paletteAdapter.indexOfSku(p.getGuid());
         }

         if (i_patternIndex < 0) {
            this.paletteAdapter.clearSelection();
            Log.e("EyeColorPanel", "updatePreviewForPalettesAndPattern::index couldn't be invalid");
            // If rows are [other type, COLOR, COLOR], this picks 1.
            i_patternIndex = this.reportPageEvents();
            if (i_patternIndex == -1) {
               Log.wtf("EyeColorPanel", "is there no palette in adapter?", new NotAnError());
               // With no color rows at all, the method returns without saving or rendering.
               return Completable.complete();
            }
         }

         this.paletteAdapter.selectSingle(i_patternIndex);
         p = ((EyeColorPaletteAdapter.ColorItem)this.paletteAdapter.getFirstSelectedItem()).getPalette();
         this.skuController.setPalette(p);
         this.selectPaletteItem(p);
      }

      this.saveChanges();
      return Completable.complete();
   }

   /**
    * Returns the position of the first row whose view type is COLOR, or -1 when there is none.
    */
   private int reportPageEvents() {
      for(int i = 0; i < this.paletteAdapter.getItemCount(); ++i) {
         if (this.paletteAdapter.getItemViewType(i) == EyeColorPaletteAdapter.ViewType.COLOR.ordinal()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Linear scan of the controller's palettes by guid. id must not be null, because equals is
    * called on it.
    */
   private boolean containsSku(String id) {
      Iterator<SkuUnit2.Palette> value = this.skuController.getPalettes().iterator();

      while(value.hasNext()) {
         SkuUnit2.Palette item = value.next();
         if (id.equals(item.getGuid())) {
            return true;
         }
      }
      return false;
   }

   private void refreshColorSeekBar() {
      // Without an available SKU the bar is reset to 40; otherwise it takes the saved strength
      // truncated to int. The value is then passed through the controller's resolveColorIndexes
      // before being shown.
      int val = this.skuController.isSkuAvailable() ? (int)this.getEditData().getStrength() : 40;
      SkuUnit2.ColorIndexes intensity = (new SkuUnit2.ColorIndexes.Builder()).setIntensity(val).build();
      int value = this.skuController.resolveColorIndexes(intensity).getIntensity();
      this.colorSeekBar.setProgress(value);
   }

   private void refreshSizeSeekBar() {
      // Same as the color bar, but for size, with 0 as the value when no SKU is available.
      int val = this.skuController.isSkuAvailable() ? (int)this.getEditData().getSizeStrength() : 0;
      SkuUnit2.ColorIndexes intensity = (new SkuUnit2.ColorIndexes.Builder()).setShapeIntensity(val).build();
      int value = this.skuController.resolveColorIndexes(intensity).getShapeIntensity();
      this.sizeSeekBar.setProgress(value);
   }

   /**
    * Never returns null. A missing item is created with the controller's SKU metadata, empty
    * pattern and palette ids, no colors, strength 40 and size 0.
    */
   private MakeupState.EyeColorItem getEditData() {
      MakeupState session = this.getEditSession();
      MakeupState.EyeColorItem item = session.getEyeColor();
      if (item == null) {
         session.setEyeColor(new MakeupState.EyeColorItem(this.skuController.getSkuMetadata(), "", "", Collections.emptyList(), 40.0F, 0.0F));
         item = session.getEyeColor();
      }

      return item;
   }

   /**
    * Replaces the whole item while keeping palette, colors, intensity and size. A custom pattern
    * is stored under SkuManager2.DEFAULT_SKU instead of the pattern's own metadata. The
    * pattern guid must not be null.
    */
   private EyeColorPanel.SavingResult saveSkuPattern(SkuUnit2.Pattern2 pattern) {
      MakeupState.EyeColorItem data = this.getEditData();
      String id = data.getPatternId();
      if (pattern.getGuid().equals(id)) {
         return EyeColorPanel.SavingResult.UNCHANGED;
      } else {
         boolean isCustom = this.hasPatternSelection();
         SkuMetadata meta = isCustom ? SkuManager2.DEFAULT_SKU : pattern.getSkuMetadata();
         // A new item replaces the old one, keeping palette id, colors, strength and size.
         MakeupState.EyeColorItem item = new MakeupState.EyeColorItem(meta, pattern.getGuid(), data.getPaletteId(), data.getColors(), data.getStrength(), data.getSizeStrength());
         this.getEditSession().setEyeColor(item);
         return EyeColorPanel.SavingResult.MODIFIED;
      }
   }

   /**
    * Unlike saveSkuPattern, this changes the existing item in place: the new palette id and the
    * colors that PanelDataCenter gives for that palette.
    */
   private EyeColorPanel.SavingResult savePalette(SkuUnit2.Palette paletteItem) {
      MakeupState.EyeColorItem data = this.getEditData();
      String id = data.getPaletteId();
      if (paletteItem.getGuid().equals(id)) {
         return EyeColorPanel.SavingResult.UNCHANGED;
      } else {
         data.setPaletteId(paletteItem.getGuid());
         data.setColors(PanelDataCenter.getColors((YMKPrimitiveData.ColorDescriptor) paletteItem.getPaletteData()));
         return EyeColorPanel.SavingResult.MODIFIED;
      }
   }

   /**
    * The progress is compared as a float, so 40 against a stored 40.0 is UNCHANGED.
    */
   private EyeColorPanel.SavingResult saveIntensity(int progress) {
      MakeupState.EyeColorItem data = this.getEditData();
      if ((float)progress == data.getStrength()) {
         return EyeColorPanel.SavingResult.UNCHANGED;
      } else {
         data.setStrength((float)progress);
         return EyeColorPanel.SavingResult.MODIFIED;
      }
   }

   private EyeColorPanel.SavingResult saveSize(int progress) {
      MakeupState.EyeColorItem data = this.getEditData();
      if ((float)progress == data.getSizeStrength()) {
         return EyeColorPanel.SavingResult.UNCHANGED;
      } else {
         data.setSizeStrength((float)progress);
         return EyeColorPanel.SavingResult.MODIFIED;
      }
   }

   /**
    * Clears any pending apply, then resets both seek bars from the edit data before reading them
    * back, so intensity and size change only when resolveColorIndexes adjusts the stored value.
    * isSuccess is true for both UNCHANGED and MODIFIED, so changed becomes true once any save
    * runs; the render therefore happens whenever a pattern row is selected and the palette list is
    * not empty.
    */
   private void saveChanges() {
      Stylist.getInstance().clearPendingApply();
      this.refreshSizeSeekBar();
      this.refreshColorSeekBar();
      boolean changed = false;
      SkuUnit2.Pattern2 pattern = null;
      SkuUnit2.Palette paletteItem;
      if (this.patternAdapter.hasSelection()) {
         pattern = ((EyeColorPatternAdapter.PatternItem)this.patternAdapter.getFirstSelectedItem()).getPattern();
         EyeColorPanel.SavingResult patternResult = this.saveSkuPattern(pattern);
         changed |= patternResult.isSuccess;
         Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + patternResult.name());
      }

      if (this.paletteAdapter.hasSelection()) {
         paletteItem = ((EyeColorPaletteAdapter.ColorItem)this.paletteAdapter.getFirstSelectedItem()).getPalette();
      } else {
         // An empty palette list ends the save here: palette, intensity and size are not written
         // and nothing is rendered.
         if (this.paletteAdapter.getItemCount() <= 0) {
            Log.e("EyeColorPanel", "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
            return;
         }

         Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
         // With no palette row selected, the controller's palette is saved instead; after a None
         // pattern that is Palette.EMPTY.
         paletteItem = this.skuController.getPalette();
      }

      EyeColorPanel.SavingResult result = this.savePalette(paletteItem);
      changed |= result.isSuccess;
      Log.i("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
      result = this.saveIntensity(this.colorSeekBar.getProgress());
      changed |= result.isSuccess;
      result = this.saveSize(this.sizeSeekBar.getProgress());
      changed |= result.isSuccess;
      if (changed && pattern != null) {
         this.applyStyle(true, true);
      }

   }

   private void applyStyle(boolean userClick, boolean immediate) {
      this.showSkuPanel(this.skuController);
      // With the picker enabled, its selected colors and the first color's intensity become the
      // edit data; otherwise the edit data's colors are pushed into the picker.
      if (ColorPickerUnit.isEnabled()) {
         MakeupState.EyeColorItem editData = this.getEditData();
         editData.setColors(this.colorPicker.getSelectedColors());
         editData.setStrength(((YMKPrimitiveData.ColorData) this.colorPicker.getSelectedColors().get(0)).getIntensity());
      } else {
         this.applyColorState(this.getEditData());
      }
      // Immediate applies render at full quality and save history; the others only render, as used
      // while a seek bar is being dragged.
      BeautifierTaskInfo info = immediate ? BeautifierTaskInfo.builder().fullQuality().render().saveHistory().build() : BeautifierTaskInfo.builder().render().build();
      // The apply gets a new MakeupState built from the edit session, together with the shared
      // Stylist apply callback.
      this.applyStyle((new Stylist.StylistApply.ApplyBuilder(new MakeupState(this.getEditSession()), info)).setListener(Stylist.getInstance().applyCallback).setUserClick(userClick).build());
   }

   @Override
   public void onImageStateChanged(ImageStateChangedEvent event) {
      super.onImageStateChanged(event);
      SessionState state = event.getSessionState();
      if (event.isStateChanged()) {
         final String oldSkuId = this.skuController.getSkuMetadata().getSkuGuid();

         this.addDisposable(this.skuController.applySession(state).onErrorReturnItem(Boolean.valueOf(true)).flatMapCompletable(new Function<Boolean, CompletableSource>() {
            @Override
            public CompletableSource apply(Boolean skuPattern) throws Exception {
               return EyeColorPanel.this.reloadPreviewForState(oldSkuId, skuPattern);
            }
         }).subscribe(() -> {
            EyeColorPanel.this.reloadSelection();
         }, LogErrorConsumer.INSTANCE));
      }
   }

   /**
    * Same SKU: selects the controller's pattern again, then clears the palette selection for an
    * empty guid or reloads palettes otherwise. Different SKU: reloads all patterns with
    * fromTemplate false, which selects the None row first, then selects the captured pattern and
    * loads its palettes.
    */
   private CompletableSource reloadPreviewForState(String oldSkuId, Boolean skuPattern) throws Exception {
      String currentSkuId = this.skuController.getSkuMetadata().getSkuGuid();
      this.syncSeekBarsFromData();
      // The pattern is captured before any reload, so the later selectPatternPalette uses the
      // pattern from the session, not the one the reload picks.
      YMKPrimitiveData.PatternData snap = (YMKPrimitiveData.PatternData)this.skuController.getPattern().getPatternData();
      Completable load = Completable.complete();
      if (currentSkuId.equals(oldSkuId)) {
         this.selectPatternPalette(snap);
         if (isEmptyString(snap.getGuid())) {
            this.paletteAdapter.clearSelection();
         } else {
            load = this.loadPatternPreview();
         }
      } else {
         load = this.loadPreviewAsync(false).andThen(Completable.fromRunnable(() -> this.selectPatternPalette(snap))).andThen(this.loadPatternPreview());
      }
      return load;
   }

   /**
    * Refreshes the SKU panel and tab visibility after an image state change has been fully
    * reloaded.
    */
   private void reloadSelection() throws Exception {
      this.showSkuPanel(this.skuController);
      this.setupColorPickerButton();
   }

   /**
    * True for null as well as for a zero-length string.
    */
   private static boolean isEmptyString(String string) {
      return TextUtils.isEmpty(string);
   }

   @Override
   public SkuPanel.SkuEventListener getSkuPanelMode() {
      return this.skuListener;
   }

   // Compares the RGB parts of two colors, ignoring alpha.
   public static boolean matchesIgnoringAlpha(int lhsColor, int rhsColor) {
      // XOR keeps only the bits that differ. For 0x11223344 and 0xFF223344 it gives 0xEE000000,
      // the 0xFFFFFF mask clears that to 0, and the colors match.
      return ((lhsColor ^ rhsColor) & 0xffffff) == 0;
   }

   /**
    * Result of one save step. saveChanges only reads isSuccess, which is true for both UNCHANGED
    * and MODIFIED.
    */
   private static enum SavingResult {
      UNCHANGED(true),
      MODIFIED(true),
      ERROR_OCCURRED(false);

      public final boolean isSuccess;

      private SavingResult(boolean condition) {
         this.isSuccess = condition;
      }
   }

   /**
    * Builds exactly two tabs, pattern then color, and forwards each tab's selection to an abstract
    * hook that the panel implements. It also exposes the tab container so the panel can hide it
    * when no SKU is available.
    */
   private abstract static class FeatureTabHandler extends FeatureTabUnit {
      private final List<Tab> tabs;
      private final View tabContainer;
      private final FeatureTabUnit.PatternTab patternTab;
      private final FeatureTabUnit.ColorTab colorTab;

      FeatureTabHandler(View contentView) {
         super(contentView);
         this.tabContainer = contentView.findViewById(R.id.tabContainerView);
         this.patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View view, int id, boolean hasMoved) {
               FeatureTabHandler.this.onPatternTabSelected(view, id, hasMoved);
            }
         };
         this.colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View view, int id, boolean hasMoved) {
               FeatureTabHandler.this.onColorTabSelected(view, id, hasMoved);
            }
         };
         // Arrays.asList returns a fixed-size list, so getTabs always returns these two tabs in
         // this order.
         this.tabs = Arrays.asList(new FeatureTabUnit.Tab[]{this.patternTab, this.colorTab});
      }

      @Override
      protected List<Tab> getTabs() {
         return this.tabs;
      }

      abstract void onColorTabSelected(View view, int id, boolean hasMoved);

      abstract void onPatternTabSelected(View view, int id, boolean hasMoved);

      final void setContainerVisibility(int visibility) {
         this.tabContainer.setVisibility(visibility);
      }
   }
}
