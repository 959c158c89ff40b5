/*
 * Hosts the eyelashes editing panel. It has two tabs: an EyelashesController drives lash patterns
 * and a MascaraController drives mascara palettes. Preparing a template readies both SKU managers
 * in parallel, then applies eyelashes entries, and through ApplyCallback and ApplyFinishedCallback
 * the mascara palettes and default selection. Picks from the seek bar and the colour picker go
 * through applySku. It pushes pattern, palette, colours and intensity into the shared Stylist,
 * writes the eyelashes item into the edit session and runs a beautifier task. subType, the busy
 * session and the current pattern and palette are shared state the controllers and callbacks in
 * this package read and set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.ViewFlipper;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.FeatureTabUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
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
import w.BarrierView;

public class EyelashesPanel extends EditingSessionPanel {
   EyelashesController eyelashesController;
   MascaraController mascaraController;
   private ViewFlipper categoryFlipper;
   ColorPickerUnit colorPicker;
   EyelashesTabs tabs;
   private SeekBarUnit seekBarUnit;
   /**
    * The side the panel is working on. It starts as NONE and is set by templates, state changes
    * and tab switches. getCurrentSkuManager and the callbacks read it to choose between the
    * eyelashes and mascara controllers.
    */
   ItemSubType subType;
   /**
    * Set from outside through setPendingRefresh. onResume consumes it once and then clears it.
    */
   private boolean pendingRefresh;
   private boolean fromOriginal;
   /**
    * Reset on each resume, so markTabTouched sends the feature event only for the first tab pick
    * after that.
    */
   private boolean tabTouched;
   /**
    * Returned by getSkuPanelMode. The tabs also call its onClose to send the feature-usage event.
    */
   private final SkuPanel.SkuEventListener skuListener;

   public EyelashesPanel() {
      this.subType = ItemSubType.NONE;
      this.skuListener = new PanelSkuListener(this);
   }

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.EYE_LASHES;
   }

   @Override
   protected Completable prepareTemplate(MakeupTemplate template) {
      // The pending refresh is dropped because the template prepare below re-applies entries
      // anyway.
      this.pendingRefresh = false;
      // Recorded before updateSubType. It is true when the edit session has no eyelashes item yet.
      this.fromOriginal = this.noSessionYet();
      this.updateSubType(template);
      // Both SKU managers prepare together, and zip waits for both results before onSkusPrepared
      // decides what to apply. The returned Completable completes once onSkusPrepared returns. The
      // applies it starts report through their own callbacks.
      return Single.zip(this.applySkuPanel(this.eyelashesController.getSkuManager()), this.applySkuPanel(this.mascaraController.getSkuManager()), (eyelashesResult, mascaraResult) -> this.onSkusPrepared(eyelashesResult, mascaraResult)).ignoreElement();
   }

   /**
    * Decides which side to apply. Example: eyelashes true with subtype EYELASHES flags eyelashes
    * only. Subtype MASCARA with mascara true flags mascara only. Subtype MASCARA with only
    * eyelashes true flags nothing, so isNeedAnyApply is false.
    */
   private Boolean onSkusPrepared(Boolean eyelashesResult, Boolean mascaraResult) throws Exception {
      boolean isNeedApplyEyelashes = eyelashesResult && this.subType != ItemSubType.MASCARA;
      boolean isNeedApplyMascara = mascaraResult && this.subType == ItemSubType.MASCARA;
      boolean isNeedAnyApply = isNeedApplyEyelashes || isNeedApplyMascara;
      // Quick-launch-only means quick launch is on, there are no eyelashes SKUs and there are
      // mascara SKUs. Then the mascara tab is forced and only mascara is applied.
      if (isNeedAnyApply && this.isQuickLaunchOnly()) {
         this.tabs.selectTab(this.tabs.mascaraTab);
         isNeedApplyMascara = true;
         isNeedApplyEyelashes = false;
      } else {
         this.selectTabFor(this.subType);
      }

      // Tabs were disabled in initTabs and are enabled only here, after both SKU managers have
      // answered.
      this.tabs.setTabsEnabled(true);
      Log.d("EyelashesPanel", "skuUnit first subType: " + this.subType);
      Log.d("EyelashesPanel", "isFromOriginal: " + this.fromOriginal);
      Log.d("EyelashesPanel", "isNeedApplyEyelashes: " + isNeedApplyEyelashes);
      Log.d("EyelashesPanel", "isNeedApplyMascara: " + isNeedApplyMascara);
      // Starts the apply chain: eyelashes entries first, then ApplyCallback loads the mascara
      // palettes, then ApplyFinishedCallback settles the default selection. Eyelashes counts as
      // ready when it is the subtype or its SKU is ready.
      this.eyelashesController.applyEntries(isNeedApplyEyelashes, this.subType == ItemSubType.EYELASHES || this.isEyelashesReady(), false, false, new ApplyCallback(this, isNeedApplyMascara, isNeedAnyApply));
      return true;
   }

   private boolean isQuickLaunchOnly() {
      return QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && this.eyelashesController.getSkuManager().isEmpty() && !this.mascaraController.getSkuManager().isEmpty();
   }

   private boolean noSessionYet() {
      return this.getEditSession().getEyelashes() == null;
   }

   void setFromOriginal(boolean tmp) {
      this.fromOriginal = tmp;
   }

   /**
    * Uses the session's eyelashes strength, or 75 without an eyelashes item.
    */
   void updateSeekBar() {
      this.setSeekBarProgress(getIntensity(this.getEditSession()));
   }

   /**
    * Package-visible wrappers over base-panel methods and the controllers' SKU managers. The
    * prepare calls pass false as the first flag.
    */
   void onShowPanel() {
      this.onPanelShow();
   }

   void ensureReady() {
      this.ensurePanelReady();
   }

   void startEyelashesTask(SkuUnit2.SeriesCallback task) {
      this.eyelashesController.getSkuManager().prepare(false, task);
   }

   void startMascaraTask(SkuUnit2.SeriesCallback task) {
      this.mascaraController.getSkuManager().prepare(false, task);
   }

   void startMascaraFinish(SkuPanelBase.FinishCallback task) {
      this.mascaraController.loadPalettes(false, true, false, task);
   }

   /**
    * Switching to the eyelashes tab takes one of three routes. A SKU session whose eyelashes
    * series isn't ready prepares it first. A SKU session, or a session already keyed to eyelashes,
    * applies at once. Anything else refreshes the SKU manager first. Success and failure both end
    * in applyEyelashesTab, so the switch completes even when loading fails.
    */
   private void selectEyelashesTab() {
      if (this.isSkuType() && !this.eyelashesController.isSkuReady()) {
         this.eyelashesController.getSkuManager().prepare(false, new SkuUnit2.SeriesCallback() {
            @Override
            public void onSuccess() {
               EyelashesPanel.this.applyEyelashesTab();
            }

            @Override
            public void onFailure() {
               EyelashesPanel.this.applyEyelashesTab();
            }
         });
      } else if (!this.isOriginalType() && this.isSkuType() || this.currentSkuKey().equals(ItemSubType.EYELASHES.getKey())) {
         this.applyEyelashesTab();
      } else {
         this.eyelashesController.getSkuManager().refresh(true, new SkuUnit2.SeriesCallback() {
            @Override
            public void onSuccess() {
               EyelashesPanel.this.applyEyelashesTab();
            }

            @Override
            public void onFailure() {
               EyelashesPanel.this.applyEyelashesTab();
            }
         });
      }

   }

   /**
    * Syncs the panel to the eyelashes side. A ready side refreshes its primitive. A side that
    * isn't ready resets any leftover selection, or hides the seek bar when nothing is selected.
    * Then subType becomes EYELASHES, the panel updates, the colour picker gets the selected SKU
    * and the grid scrolls to its first selected cell.
    */
   private void applyEyelashesTab() {
      if (this.eyelashesController.isSkuReady()) {
         this.eyelashesController.refreshPrimitive(false);
      }

      if (!this.eyelashesController.isSkuReady()) {
         if (this.eyelashesController.hasSelectedItem()) {
            this.eyelashesController.reset();
         } else {
            this.setSeekBarVisible(false);
         }
      }

      this.subType = ItemSubType.EYELASHES;
      this.eyelashesController.getSkuManager().updatePanel();
      this.colorPicker.setSkuId(this.eyelashesController.getSkuManager().getSelectedSku().getSkuGuid());
      // The grid or its adapter may not exist yet, and then no scroll is done.
      if (this.eyelashesController.gridView != null && this.eyelashesController.gridView.getAdapter() != null) {
         RecyclerViewScrollUtils.scrollToPosition(this.eyelashesController.gridView, ((SelectableAdapter)this.eyelashesController.gridView.getAdapter()).getFirstSelectedPosition());
      }

   }

   /**
    * Mirror of selectEyelashesTab for the mascara side. It compares against the mascara key and
    * ends in applyMascaraTab on success, on failure and on the direct route alike.
    */
   private void selectMascaraTab() {
      if (this.isSkuType() && !this.mascaraController.isSkuReady()) {
         this.mascaraController.getSkuManager().prepare(false, new SkuUnit2.SeriesCallback() {
            @Override
            public void onSuccess() {
               EyelashesPanel.this.applyMascaraTab();
            }

            @Override
            public void onFailure() {
               EyelashesPanel.this.applyMascaraTab();
            }
         });
      } else if (!this.isOriginalType() && this.isSkuType() || this.currentSkuKey().equals(ItemSubType.MASCARA.getKey())) {
         this.applyMascaraTab();
      } else {
         this.mascaraController.getSkuManager().refresh(true, new SkuUnit2.SeriesCallback() {
            @Override
            public void onSuccess() {
               EyelashesPanel.this.applyMascaraTab();
            }

            @Override
            public void onFailure() {
               EyelashesPanel.this.applyMascaraTab();
            }
         });
      }

   }

   /**
    * Like applyEyelashesTab, but a ready mascara side selects the SKU manager's palette in the
    * grid instead of refreshing a primitive. The reset check uses hasActiveSelection.
    */
   private void applyMascaraTab() {
      if (this.mascaraController.isSkuReady()) {
         this.mascaraController.selectPaletteInGrid(this.mascaraController.getSkuManager().getPalette());
      }

      if (!this.mascaraController.isSkuReady()) {
         if (this.mascaraController.hasActiveSelection()) {
            this.mascaraController.reset();
         } else {
            this.setSeekBarVisible(false);
         }
      }

      this.subType = ItemSubType.MASCARA;
      this.mascaraController.getSkuManager().updatePanel();
      this.colorPicker.setSkuId(this.mascaraController.getSkuManager().getSelectedSku().getSkuGuid());
      if (this.mascaraController.gridView != null && this.mascaraController.gridView.getAdapter() != null) {
         RecyclerViewScrollUtils.scrollToPosition(this.mascaraController.gridView, ((SelectableAdapter)this.mascaraController.gridView.getAdapter()).getFirstSelectedPosition());
      }

   }

   private boolean isOriginalType() {
      // Both type checks return false when the session has no eyelashes item, so neither SKU nor
      // original is assumed then.
      return this.getEditSession().getEyelashes() != null && this.getEditSession().getEyelashes().getSkuInfo() == SkuInfo.ORIGINAL;
   }

   private boolean isSkuType() {
      return this.getEditSession().getEyelashes() != null && this.getEditSession().getEyelashes().getSkuInfo() == SkuInfo.SKU;
   }

   private String currentSkuKey() {
      // Without an eyelashes item the NONE key is returned, and the tab routes compare that
      // against each tab's own key.
      return this.getEditSession().getEyelashes() != null ? this.getEditSession().getEyelashes().getSkuInfo().getSubTypeKey() : ItemSubType.NONE.getKey();
   }

   void syncFromMascara() {
      // Copies the mascara pattern into the eyelashes SKU manager only when all three hold:
      // eyelashes is ready, mascara has a selection, and PanelDataCenter marks the pattern as
      // shared. Otherwise nothing changes.
      if (this.eyelashesController.isSkuReady() && this.mascaraController.hasActiveSelection() && PanelDataCenter.isSharedPattern(this.mascaraController.getPattern().getGuid())) {
         this.eyelashesController.getSkuManager().setPattern(this.mascaraController.getPattern());
      }

   }

   void syncFromEyelashes() {
      // The reverse direction: the eyelashes palette goes to the mascara SKU manager under the
      // same conditions, with a shared palette instead of a shared pattern.
      if (this.mascaraController.isSkuReady() && this.eyelashesController.hasSelectedItem() && PanelDataCenter.isSharedPalette(this.eyelashesController.getPalette().getGuid())) {
         this.mascaraController.getSkuManager().setPalette(this.eyelashesController.getPalette());
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.tabTouched = false;
      // A refresh requested while away runs once on resume, with the apply flag false. The second
      // flag follows isDefaultLook, which is true without an eyelashes item or when it is a SKU
      // item.
      if (this.pendingRefresh) {
         this.pendingRefresh = false;
         Log.d("EyelashesPanel", "onResume update eyelashMenu");
         if (this.isDefaultLook()) {
            this.eyelashesController.applyEntries(false, true, true, false, EyelashesController.Callback.NOOP);
         } else {
            this.eyelashesController.applyEntries(false, false, true, false, EyelashesController.Callback.NOOP);
         }
      }

   }

   final void setPendingRefresh(boolean tmp) {
      this.pendingRefresh = tmp;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.panel_eyelash, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // Views and controllers are built only after the base class has run. The colour picker comes
      // after them because it attaches the seek bar made in initViews.
      super.onActivityCreated(savedInstanceState);
      this.initViews();
      this.initColorPicker();
   }

   /**
    * Builds the colour picker with a controller whose callbacks work on the current SKU manager's
    * selection. setColors stores colours and reapplies. onApply reloads the preset-based colours.
    * onRelease saves a preset palette when none exists. onCancel and onClear show and hide the
    * compare view built by buildEditData.
    */
   private void initColorPicker() {
      final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
      this.colorPicker = ColorPickerUnit.create(this, new ColorPickerController.NoOpColorPickerController() {
         @Override
         public void setColors(List<YMKPrimitiveData.ColorData> colors) {
            // The colours go into the session's eyelashes item first. Then the current SKU is
            // reapplied with both the seek-bar flag and the save flag true.
            this.storeColors(colors);
            EyelashesPanel panel = EyelashesPanel.this;
            panel.applySku(panel.getCurrentSkuManager(), true, true, EyelashesController.Callback.NOOP);
         }

         @Override
         public Completable loadPalette() {
            SkuUnit2.Palette palette = EyelashesPanel.this.getCurrentSkuManager().getPalette();
            // Registers the palette under its SKU in the colour cache before the flow runs.
            ColorCache.getInstance().addColor(palette.getSkuGuid(), palette.getGuid());
            return this.loadPaletteFlow();
         }

         // Saves the palette and pattern colours under the session's style name and this panel's
         // beauty mode.
         Completable buildPaletteSource(SkuUnit2 skuUnit) {
            return PanelDataCenter.savePaletteColors(skuUnit.getPalette().getData(), skuUnit.getPattern().getData(), EyelashesPanel.this.getEditSession().getStyleName(), EyelashesPanel.this.getBeautyMode());
         }

         @Override
         public void onRelease() {
            this.persistPalette();
         }

         @Override
         public void onHide() {
            // Hiding the picker on the mascara tab clears the mascara grid's selection.
            if (EyelashesPanel.this.subType == ItemSubType.MASCARA) {
               EyelashesPanel.this.mascaraController.getAdapter().clearSelection();
            }

         }

         @Override
         public void onApply() {
            // Works on the compare copy. Without preset colours nothing happens. Otherwise the
            // picker shows them, a busy session opens, the cache entry is dropped and the palette
            // flow runs. On the main thread the colours are then set again, which reapplies them.
            // doFinally closes the busy session on success and on error alike.
            MakeupState.MakeupItem item = this.buildEditData().getEyelashes();
            final List<YMKPrimitiveData.ColorData> colors = item.getColors();
            if (CollectionUtils.isEmpty((Collection)colors)) {
               return;
            }

            EyelashesPanel.this.updateColorPicker(item);
            final BusySession busySession = EyelashesPanel.this.openBusySession();
            ColorCache.getInstance().removeColor(item.getSkuInfo().getGuid(), item.getSkuGuid());
            EyelashesPanel.this.addDisposable(this.loadPaletteFlow().observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe(() -> this.resetWith(colors), throwable -> this.logResetError(throwable)));
         }

         private void logResetError(Throwable throwable) throws Exception {
            Log.e("EyelashesPanel", "[onReset] failed.", throwable);
         }

         private void resetWith(List<YMKPrimitiveData.ColorData> colors) throws Exception {
            this.setColors(colors);
         }

         @Override
         public void onSave() {
            SkuUnit2 skuUnit = EyelashesPanel.this.getCurrentSkuManager();
            YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette)skuUnit.getPalette().getData();
            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern)skuUnit.getPattern().getData();
            EyelashesPanel panel = EyelashesPanel.this;
            // Opens the camera with the current SKU, pattern and palette GUIDs. The palette GUID
            // is sent both as SkuItemGuid and as PaletteGuid.
            panel.startActivity((new Intent(panel.getContext(), CameraActivity.class)).putExtra(panel.getResources().getString(R.string.BACK_TARGET_FINISH), true).putExtra("SkuType", panel.getBeautyMode().getFeatureType().toString()).putExtra("SkuGuid", skuUnit.getSelectedSku().getSkuGuid()).putExtra("SkuItemGuid", palette.getGuid()).putExtra("PatternGuid", pattern.getGuid()).putExtra("PaletteGuid", palette.getGuid()).putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
         }

         @Override
         public void onCancel() {
            // Cancel shows the compare view with the preset-based copy, and clear hides it.
            compareHandler.showCompare(EyelashesPanel.this.colorPicker, this.buildEditData());
         }

         @Override
         public void onClear() {
            compareHandler.hideCompare(EyelashesPanel.this.colorPicker);
         }

         Completable loadPaletteFlow() {
            EyelashesPanel panel = EyelashesPanel.this;
            // Sets the seek bar from the colour at the picker's palette index. On the mascara tab
            // with a selection, it copies the picker colours into the selected cell and redraws
            // that cell. Then the palette colours are saved.
            panel.setSeekBarProgress(((YMKPrimitiveData.Color)panel.colorPicker.getSelectedColors().get(panel.colorPicker.getPaletteIndex())).getIntensity());
            if (panel.subType == ItemSubType.MASCARA && panel.mascaraController.getAdapter().hasSelection()) {
               ((PaletteAdapter.ActivatedItem)panel.mascaraController.getAdapter().getFirstSelectedItem()).setColors(panel.colorPicker.getSelectedColors());
               panel.mascaraController.getAdapter().notifyItemChanged(panel.mascaraController.getAdapter().getSelectedPosition());
            }

            return this.buildPaletteSource(panel.getCurrentSkuManager());
         }

         MakeupState buildEditData() {
            SkuUnit2 skuUnit = EyelashesPanel.this.getCurrentSkuManager();
            YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette)skuUnit.getPalette().getData();
            YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern)skuUnit.getPattern().getData();
            // Built as a separate MakeupState for the compare view. The eyelashes setting is
            // replaced only when a preset exists.
            MakeupState editSession = new MakeupState(EyelashesPanel.this.getEditSession());
            // When preset colours exist for this palette and pattern, they replace the copy's
            // colours, and its strength becomes the first colour's intensity. For example, a first
            // colour at 60 gives strength 60.
            List<YMKPrimitiveData.ColorData> colors = PalettePresetHolder.getInstance().getColors(palette.getGuid(), pattern.getGuid());
            if (!CollectionUtils.isEmpty((Collection)colors)) {
               MakeupState.MakeupItem item = editSession.getEyelashes();
               item.setColors(colors);
               item.setStrength(colors.get(0).getIntensity());
               editSession.setEyelashes(item);
            }

            return editSession;
         }

         void persistPalette() {
            MakeupState.MakeupItem item = EyelashesPanel.this.getEditSession().getEyelashes();
            // Without an eyelashes item there is nothing to save.
            if (item == null) {
               return;
            }

            // Saves a preset only when none exists for this SKU and palette id. First each
            // colour's intensity is set to the item's strength, so a strength of 40 stores 40 for
            // every colour.
            if (!PalettePresetHolder.getInstance().hasPalette(item.getSkuMetadata().getSkuGuid(), item.getPaletteId())) {
               List<YMKPrimitiveData.ColorData> colors = item.getColors();
               for (YMKPrimitiveData.Color color : colors) {
                  color.setIntensity((int)item.getStrength());
               }

               PalettePresetHolder.Palette preset = (new PalettePresetHolder.Palette.PaletteBuilder()).setMode(EyelashesPanel.this.getBeautyMode()).setMajorId(item.getSkuMetadata().getSkuGuid()).setMinorId(item.getPaletteId()).setColors(colors).build();
               PalettePresetHolder.getInstance().savePalette(preset);
            }
         }

         private void storeColors(List<YMKPrimitiveData.ColorData> colors) {
            EyelashesPanel.this.getEditSession().getEyelashes().setColors(colors);
         }
      });
      // The panel's single seek bar is the only one attached to the picker.
      this.colorPicker.setSeekBars(new SeekBarUnit[]{this.seekBarUnit});
      // Without an eyelashes item the picker keeps its initial state.
      if (this.getEditSession().getEyelashes() != null) {
         this.updateColorPicker(this.getEditSession().getEyelashes());
      }

   }

   public void updateColorPicker(MakeupState.MakeupItem item) {
      // The item must be non-null. An original item only disables the picker and leaves its
      // colours as they were. Any other type loads the item's colours and enables it.
      if (item.getSkuInfo() != SkuInfo.ORIGINAL) {
         this.colorPicker.setColors(item.getColors());
         this.colorPicker.setEnabledState(true);
      } else {
         this.colorPicker.setEnabledState(false);
      }

   }

   @Override
   public void onImageStateChanged(ImageStateChangedEvent event) {
      super.onImageStateChanged(event);
      final SessionState state = event.getSessionState();
      // The base class always sees the event first. Events without a state change stop here.
      if (!event.isStateChanged()) {
         return;
      }

      MakeupTemplate template = MakeupTemplate.fromSessionMode(state, BeautyMode.EYE_LASHES);
      this.updateSubType(template);
      // updateSubType maps a session's subtype to eyelashes or mascara, but the assignment here
      // overwrites it with the template's own subtype. That lets the switch reach its default
      // branch.
      ItemSubType type = this.subType = template.getSubType();
      switch (type) {
         case EYELASHES:
            this.eyelashesController.switchToState(state, new EyelashesController.Callback() {
               @Override
               public void onFinished() {
                  EyelashesPanel panel = EyelashesPanel.this;
                  // With exactly one side ready, mascara adopts the eyelashes palette and shows it
                  // in the grid. Otherwise the mascara palette is refreshed.
                  if (panel.isOtherActive()) {
                     panel.mascaraController.selectPalette(panel.eyelashesController.getPalette());
                     panel.mascaraController.selectPaletteInGrid(panel.mascaraController.getPalette());
                  } else {
                     panel.mascaraController.refreshPalette();
                  }

                  panel.applySessionState(state, panel.eyelashesController.getSkuManager());
               }
            });
            break;
         case MASCARA:
            this.mascaraController.applySession(state, new SkuPanelBase.FinishCallback() {
               @Override
               public void onFinished() {
                  EyelashesPanel panel = EyelashesPanel.this;
                  // With exactly one side ready, eyelashes adopts the mascara pattern and
                  // refreshes its primitive. Otherwise the default eyelashes pattern is selected.
                  if (panel.isOtherActive()) {
                     panel.eyelashesController.selectPattern(panel.mascaraController.getPattern());
                     panel.eyelashesController.refreshPrimitive(true);
                  } else {
                     panel.eyelashesController.selectDefaultPattern();
                  }

                  panel.applySessionState(state, panel.mascaraController.getSkuManager());
               }
            });
            break;
         default:
            // Neither subtype: eyelashes switches first, then mascara applies the state. After
            // that both SKU GUIDs are cleared to empty strings and the eyelashes manager is
            // applied.
            this.eyelashesController.switchToState(state, new EyelashesController.Callback() {
               @Override
               public void onFinished() {
                  EyelashesPanel.this.mascaraController.applySession(state, new SkuPanelBase.FinishCallback() {
                     @Override
                     public void onFinished() {
                        EyelashesPanel.this.setSkuGuids("", "");
                        EyelashesPanel.this.applySessionState(state, EyelashesPanel.this.eyelashesController.getSkuManager());
                     }
                  });
               }
            });
            break;
      }

   }

   private void applySessionState(SessionState state, SkuUnit2 skuManager) {
      // Acts only when the state's edit data has an eyelashes item. The seek bar takes that
      // strength, the Stylist gets the manager's pattern and palette at that value, and the seek
      // bar visibility follows the manager.
      if (state.getEditData() != null && state.getEditData().getEyelashes() != null) {
         this.setSeekBarProgress(getIntensity(state.getEditData()));
         this.applyCurrentSelection(skuManager.getPattern(), skuManager.getPalette(), this.getSeekBarProgress(), SkuPanelBase.FinishCallback.NO_OP);
         this.updateSeekBarFor(skuManager);
      }

   }

   /**
    * Sets pattern and palette on the Stylist at once, then loads the palette colours
    * asynchronously under a busy session. On success it sets the colours and a one-element
    * intensity list holding the given progress, and then runs the callback.
    */
   private void applyCurrentSelection(SkuUnit2.Pattern2 patternHolder, SkuUnit2.Palette colorHolder, final int progress, final SkuPanelBase.FinishCallback callback) {
      final Stylist stylist = Stylist.getInstance();
      stylist.setPattern(patternHolder);
      stylist.setPalette(colorHolder);
      FutureUtils.attach(SkuPanelBase.loadColors((YMKPrimitiveData.Palette)colorHolder.getData()), new SkuPanelBase.ColorsCallback(this.openBusySession(0L, 0)) {
         @Override
         public void onSuccess(Object result) {
            this.onColors((List)result);
         }

         public void onColors(List<YMKPrimitiveData.ColorData> colors) {
            stylist.setColors(colors);
            List<Integer> intensities = new ArrayList<>();
            intensities.add(progress);
            stylist.setIntensities(intensities);
            callback.onFinished();
         }
      });
   }

   private void selectTabFor(ItemSubType subType) {
      Log.d("EyelashesPanel", "subtype: " + subType);
      Log.d("EyelashesPanel", "mTab.getSelectedMode(): " + this.tabs.getSelectedMode());
      // A tab is selected only when no tab is selected yet or the other one is. Any subtype other
      // than the two, NONE included, leaves the tabs as they are.
      if (subType == ItemSubType.EYELASHES && (!this.tabs.hasSelectedTab() || this.tabs.getSelectedMode() != ItemSubType.EYELASHES)) {
         this.tabs.selectTab(this.tabs.eyelashesTab);
      } else if (subType == ItemSubType.MASCARA && (!this.tabs.hasSelectedTab() || this.tabs.getSelectedMode() != ItemSubType.MASCARA)) {
         this.tabs.selectTab(this.tabs.mascaraTab);
      }

   }

   private static int getIntensity(MakeupState editData) {
      MakeupState.MakeupItem item = editData.getEyelashes();
      // Falls back to 75 without an eyelashes item. Otherwise the strength is cast to int.
      return item == null ? 75 : (int)item.getStrength();
   }

   private void initViews() {
      // The seek bar is built first, and it already takes the session intensity there. The tabs
      // come last.
      this.initSeekBar();
      this.initEyelashes();
      this.initMascara();
      this.initTabs();
   }

   private void initSeekBar() {
      this.seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
         @Override
         protected void onChanged(int progress, boolean fromUser, boolean onTracking) {
            Log.d("EyelashesPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + onTracking);
            // Only user moves apply. Each one starts a new event session. The target is the other
            // side's manager when exactly one side is ready, else the current manager. The result
            // is saved only once tracking has ended.
            if (fromUser) {
               EyelashesPanel.beginEventSession();
               SkuUnit2 skuUnit = EyelashesPanel.this.isOtherActive() ? EyelashesPanel.this.getOtherSkuManager() : EyelashesPanel.this.getCurrentSkuManager();
               EyelashesPanel.this.applySku(skuUnit, false, !onTracking, SkuPanelBase.FinishListener.NO_OP);
            }

         }
      };
      // Seek bar work shows the processing message through a work unit built for this edit view.
      this.seekBarUnit.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
      this.setSeekBarProgress(getIntensity(this.getEditSession()));
   }

   private boolean isOtherActive() {
      // Exclusive-or of the two readiness flags: true when exactly one of eyelashes and mascara is
      // ready.
      return this.isEyelashesReady() && !this.isMascaraReady() || !this.isEyelashesReady() && this.isMascaraReady();
   }

   private SkuUnit2 getOtherSkuManager() {
      // Returns the eyelashes manager when eyelashes isn't ready, otherwise the mascara one. With
      // exactly one side ready, that is the side whose SKU isn't ready.
      return !this.isEyelashesReady() ? this.eyelashesController.getSkuManager() : this.mascaraController.getSkuManager();
   }

   private SkuUnit2 getCurrentSkuManager() {
      Log.d("EyelashesPanel", "current item subtype: " + this.subType);
      // The side matching subType wins when it has a selection. Otherwise eyelashes wins if it has
      // a selected item, else mascara. Example: subType MASCARA with no mascara selection but a
      // selected eyelashes item returns eyelashes.
      if (this.eyelashesController.hasSelectedItem() && this.subType == ItemSubType.EYELASHES) {
         return this.eyelashesController.getSkuManager();
      } else if (this.mascaraController.hasActiveSelection() && this.subType == ItemSubType.MASCARA) {
         return this.mascaraController.getSkuManager();
      } else {
         return this.eyelashesController.hasSelectedItem() ? this.eyelashesController.getSkuManager() : this.mascaraController.getSkuManager();
      }
   }

   private void initTabs() {
      this.categoryFlipper = this.findView(R.id.categoryFlipper);
      // Both tab callbacks flip the category page on every call, but only a selected tab runs the
      // tab logic.
      this.tabs = new EyelashesTabs(this.getView()) {
         @Override
         void onEyelashesTabSelected(View view, int position, boolean selected) {
            EyelashesPanel.this.categoryFlipper.setDisplayedChild(position);
            if (selected) {
               this.markTabTouched();
               EyelashesPanel.this.selectEyelashesTab();
            }

         }

         @Override
         void onMascaraTabSelected(View view, int position, boolean selected) {
            EyelashesPanel.this.categoryFlipper.setDisplayedChild(position);
            if (selected) {
               this.markTabTouched();
               EyelashesPanel.this.selectMascaraTab();
            }

         }

         // Reports the feature event only for the first tab switch while the panel is shown.
         private void markTabTouched() {
            if (!EyelashesPanel.this.tabTouched) {
               EyelashesPanel.this.tabTouched = true;
               EyelashesPanel.this.skuListener.onClose();
            }

         }
      };
      // Tabs stay disabled until onSkusPrepared enables them.
      this.tabs.bindClickListeners();
      this.tabs.setTabsEnabled(false);
   }

   private void initEyelashes() {
      this.eyelashesController = new EyelashesController(this, this.getView());
   }

   private void initMascara() {
      this.mascaraController = new MascaraController(this, this.getView());
   }

   private void updateSubType(MakeupTemplate template) {
      // With a session, only a mascara template gives MASCARA and everything else gives EYELASHES.
      // Without a session the subtype is inferred.
      if (this.hasSession()) {
         this.subType = template.getSubType() == ItemSubType.MASCARA ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
      } else {
         this.subType = this.inferSubType();
      }

   }

   private ItemSubType inferSubType() {
      boolean hasOwnedEyelashes = !this.eyelashesController.getSkuManager().isEmpty();
      boolean hasOwnedMascara = !this.mascaraController.getSkuManager().isEmpty();
      boolean isEyelashesFeatureAvailable = this.eyelashesController.isAvailable();
      boolean isMascaraFeatureAvailable = this.mascaraController.isAvailable();
      // Availability wins over ownership, and eyelashes wins when both are available. With neither
      // available, mascara is chosen only when mascara SKUs exist and eyelashes SKUs don't.
      if (isEyelashesFeatureAvailable || isMascaraFeatureAvailable) {
         return isEyelashesFeatureAvailable ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
      } else {
         return hasOwnedMascara && !hasOwnedEyelashes ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
      }
   }

   private boolean hasSession() {
      return this.getEditSession().getEyelashes() != null;
   }

   private void setSeekBarProgress(int progress) {
      this.seekBarUnit.setProgress(progress);
   }

   private int getSeekBarProgress() {
      return this.seekBarUnit.getProgress();
   }

   private void applySkuSelection(final SkuUnit2 skuManager, final SkuPanelBase.FinishCallback callback) {
      final MakeupState editData = this.getEditSession();
      // With nothing selected, the Stylist's current eyelashes setting is stored at the seek bar
      // value and the callback runs at once. Otherwise the palette colours load first. Then a new
      // SKU item is stored, built from the manager's pattern and palette GUIDs, those colours and
      // the seek bar value.
      if (!this.isAnySelected()) {
         final MakeupState.MakeupItem item = Stylist.getInstance().getEyelashesSetting();
         item.setIntensity(this.getSeekBarProgress());
         editData.setEyelashes(item);
         callback.onFinished();
      } else {
         FutureUtils.attach(SkuPanelBase.loadColors((YMKPrimitiveData.Palette)skuManager.getPalette().getData()), new SkuPanelBase.ColorsCallback(this.openBusySession(0L, 0)) {
            @Override
            public void onSuccess(Object result) {
               this.onColors((List)result);
            }

            public void onColors(List<YMKPrimitiveData.ColorData> colors) {
               // requireNonNull throws when the load delivered null colours, so a null list never
               // reaches the item.
               final MakeupState.MakeupItem item = new MakeupState.MakeupItem(SkuInfo.SKU, skuManager.getPattern().getGuid(), skuManager.getPalette().getGuid(), null, Objects.requireNonNull(colors), EyelashesPanel.this.getSeekBarProgress());
               item.setIntensity(EyelashesPanel.this.getSeekBarProgress());
               editData.setEyelashes(item);
               callback.onFinished();
            }
         });
      }

   }

   private void setSeekBarVisible(boolean visible) {
      this.seekBarUnit.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   final boolean isDefaultLook() {
      MakeupState.MakeupItem item = this.getEditSession().getEyelashes();
      // True without an eyelashes item, or when the item is a SKU item.
      return item != null ? SkuInfo.isSku(item.getSkuInfo()) : true;
   }

   final SeekBarUnit getSeekBar() {
      return this.seekBarUnit;
   }

   final String getSkuGuid() {
      MakeupState.MakeupItem item = this.getEditSession().getEyelashes();
      // Empty string without an eyelashes item, and getItemGuid below does the same.
      return item != null ? item.getSkuGuid() : "";
   }

   final String getItemGuid() {
      MakeupState.MakeupItem item = this.getEditSession().getEyelashes();
      return item != null ? item.getItemGuid() : "";
   }

   final void updateIntensity(final SkuUnit2 skuUnit, boolean lastFirst) {
      int lastIntensityCandidate = getIntensity(this.getEditSession());
      // Chooses the start value: the session strength when lastFirst is set and the unit has a
      // SKU, else the seek bar. Example: strength 50, bar 30, lastFirst true with a SKU gives 50.
      Number lastIntensity = (Number)(lastFirst && skuUnit.hasSku() ? lastIntensityCandidate : this.seekBarUnit.getProgress());
      Log.d("EyelashesPanel", "lastIntensity: " + lastIntensity);
      final SkuUnit.IntensityParams intensityInput = (new SkuUnit.IntensityParams.Builder()).intensity(lastIntensity.intValue()).build();
      // The unit's intensity future is awaited on the background scheduler. The result is set on
      // the seek bar on the main thread, and errors are only logged.
      this.addDisposable(Single.fromCallable((Callable<Integer>)() -> {
         return skuUnit.getIntensity(intensityInput).get();
      }).subscribeOn(AppSchedulers.background).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
         @Override
         public void accept(Integer intensity) throws Exception {
            Log.d("EyelashesPanel", "intensity from sku: " + intensity);
            EyelashesPanel.this.setSeekBarProgress(intensity.intValue());
         }
      }, LogErrorConsumer.INSTANCE));
   }

   final void refreshSkuPanel() {
      // When exactly one side is ready, the seek bar follows the side that isn't ready. Otherwise
      // it follows the current manager.
      this.updateSeekBarFor(this.isOtherActive() ? this.getOtherSkuManager() : this.getCurrentSkuManager());
   }

   final void applySku(final SkuUnit2 skuUnit, final boolean useSeekBar, final boolean save, final SkuPanelBase.FinishListener callback) {
      // The central apply. It first refreshes seek bar visibility, and then applyPatternHolder
      // runs with the unit's palette.
      this.refreshSkuPanel();
      Log.d("EyelashesPanel", "skuUnit subType: " + this.subType);
      final SkuUnit2.Pattern2 patternHolder = skuUnit.getPattern();
      final SkuUnit2.Palette colorHolder = skuUnit.getPalette();
      // When the unit has a SKU but no eyelashes item and no pattern is selected, the eyelashes
      // secondary pattern type is chosen for both controllers, after preparing eyelashes SKUs if
      // they aren't ready. Otherwise the unit's own pattern is used.
      if (skuUnit.hasSku() && !this.eyelashesController.hasSelectedItem() && !this.isAnySelected()) {
         if (!this.eyelashesController.isSkuReady()) {
            // Success and failure both continue, so the apply runs even when the prepare fails.
            this.eyelashesController.getSkuManager().prepare(false, new SkuUnit2.SeriesCallback() {
               @Override
               public void onSuccess() {
                  this.applyDefaultPattern();
               }

               @Override
               public void onFailure() {
                  this.applyDefaultPattern();
               }

               private void applyDefaultPattern() {
                  SkuUnit2.Pattern2 mascaraPatternHolder = EyelashesPanel.this.eyelashesController.getSecondaryPatternType();
                  Log.d("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + mascaraPatternHolder.getGuid());
                  EyelashesPanel.this.mascaraController.selectPattern(mascaraPatternHolder);
                  EyelashesPanel.this.selectAndGoToEyelash(mascaraPatternHolder);
                  EyelashesPanel.this.applyPatternHolder(skuUnit, useSeekBar, save, mascaraPatternHolder, colorHolder, callback);
               }
            });
         } else {
            SkuUnit2.Pattern2 mascaraPatternHolder = this.eyelashesController.getSecondaryPatternType();
            Log.d("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + mascaraPatternHolder.getGuid());
            this.mascaraController.selectPattern(mascaraPatternHolder);
            this.selectAndGoToEyelash(mascaraPatternHolder);
            this.applyPatternHolder(skuUnit, useSeekBar, save, mascaraPatternHolder, colorHolder, callback);
         }
      } else {
         this.applyPatternHolder(skuUnit, useSeekBar, save, patternHolder, colorHolder, callback);
      }

   }

   /**
    * Applies in stages: the Stylist gets the selection and colours, then the status tag and path
    * are set. An active picker then overrides the colours. Next the session item is written, a
    * beautifier task runs, and finally the caller's callback fires.
    */
   private void applyPatternHolder(final SkuUnit2 skuUnit, final boolean useSeekBar, final boolean save, final SkuUnit2.Pattern2 patternHolder, final SkuUnit2.Palette colorHolder, final SkuPanelBase.FinishListener callback) {
      Log.d("EyelashesPanel", "skuUnit patternHolder: " + patternHolder.getGuid());
      this.applyCurrentSelection(patternHolder, colorHolder, this.getSeekBarProgress(), new SkuPanelBase.FinishCallback() {
         @Override
         public void onFinished() {
            EyelashesPanel.setTagAndPath(colorHolder.getGuid(), patternHolder.getGuid());
            // An active picker overrides the palette colours, and its first colour's intensity
            // becomes the single intensity.
            if (EyelashesPanel.this.colorPicker.isActive()) {
               Stylist stylist = Stylist.getInstance();
               stylist.setColors(EyelashesPanel.this.colorPicker.getSelectedColors());
               List<Integer> colorIndexes = new ArrayList<>();
               colorIndexes.add(((YMKPrimitiveData.Color)EyelashesPanel.this.colorPicker.getSelectedColors().get(0)).getIntensity());
               stylist.setIntensities(colorIndexes);
            }

            EyelashesPanel.this.applySkuSelection(skuUnit, new SkuPanelBase.FinishCallback() {
               @Override
               public void onFinished() {
                  EyelashesPanel.this.updateColorPicker(EyelashesPanel.this.getEditSession().getEyelashes());

                  try {
                     if (useSeekBar) {
                        EyelashesPanel.this.showBusy(EyelashesPanel.this.createBusyDialog(BusyIndicatorDialog.Text.PROCESSING.stringResId));
                     }

                     // Queued Stylist tasks are cleared before this apply's task is built.
                     Stylist.getInstance().clearTasks();
                     BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().withDefaults();
                     if (save) {
                        // Only a saving apply commits and records history. Seek bar drags while
                        // tracking pass save false.
                        builder.commit().recordHistory();
                     }

                     BeautifierTaskInfo info = builder.build();
                     boolean started = Stylist.getInstance().runTask(info);
                     // If the task didn't start, a busy indicator shown for it is hidden now,
                     // because showBusy's after-tasks hook may not fire for it. Errors are logged
                     // and the callback still runs.
                     if (!started && useSeekBar) {
                        EyelashesPanel.this.hideBusy();
                     }
                  } catch (Throwable throwable) {
                     Log.w("EyelashesPanel", "updatePreviewWithSku", throwable);
                  }

                  callback.onFinished();
               }
            });
         }
      });
   }

   private static void setTagAndPath(String tag, String path) {
      // The palette GUID becomes the tag and the pattern GUID becomes the path.
      StatusManager.getInstance().setTag(tag);
      StatusManager.getInstance().setPath(path);
   }

   final boolean hasBothPatterns() {
      // Requires both: eyelashes at its first item and the mascara SKU enabled. isAnySelected
      // below is the either-of version.
      return this.eyelashesController.isAtFirstItem() && this.mascaraController.isSkuEnabled();
   }

   private boolean isAnySelected() {
      return this.eyelashesController.isAtFirstItem() || this.mascaraController.isSkuEnabled();
   }

   final boolean isNoneSelected() {
      // True only when neither eyelashes nor mascara has a selection.
      return !this.eyelashesController.hasSelectedItem() && !this.mascaraController.hasActiveSelection();
   }

   final boolean isMascaraColorMode() {
      return this.mascaraController.isColorMode();
   }

   final boolean isEyelashesSelected() {
      // Eyelashes counts as selected only when its SKU is also ready. Mascara needs only an active
      // selection.
      return this.eyelashesController.isSkuReady() && this.eyelashesController.hasSelectedItem();
   }

   final boolean isMascaraSelected() {
      return this.mascaraController.hasActiveSelection();
   }

   final boolean isEyelashesPatternActive() {
      return this.eyelashesController.isAtFirstItem();
   }

   final boolean isMascaraPatternActive() {
      return this.mascaraController.isSkuEnabled();
   }

   final boolean isEyelashesReady() {
      return this.eyelashesController.isSkuReady();
   }

   final boolean isMascaraReady() {
      return this.mascaraController.isSkuReady();
   }

   final SkuUnit2.Pattern2 getEyelashesPattern() {
      return this.eyelashesController.getPattern();
   }

   final SkuUnit2.Palette getMascaraPalette() {
      return this.mascaraController.getPalette();
   }

   final SkuUnit2.Pattern2 getEyelashesPatternType() {
      return this.eyelashesController.getSelectedPatternType();
   }

   final void selectDefaultEyelashes() {
      this.eyelashesController.selectDefaultPattern();
   }

   final void restoreMascaraPattern() {
      this.mascaraController.restorePattern();
   }

   final void resetEyelashesSelection() {
      this.eyelashesController.selectDefaultPattern();
   }

   final void refreshMascaraPalette() {
      this.mascaraController.refreshPalette();
   }

   final void resetEyelashesPatternIndex() {
      this.eyelashesController.resetPatternIndex();
   }

   final void resetEyelashesPaletteIndex() {
      this.eyelashesController.resetPaletteIndex();
   }

   final void selectMascaraNone() {
      this.mascaraController.selectNone();
   }

   final void resetEyelashesSkuSelection() {
      this.eyelashesController.getSkuManager().clearSelection();
   }

   final void hideMascaraMenu() {
      this.mascaraController.hideMenu();
   }

   final void selectAndGoToEyelash(SkuUnit2.Pattern2 patternHolder) {
      Log.d("EyelashesPanel", "selectAndGoToEyelash");
      this.eyelashesController.selectPattern(patternHolder);
      // Selects the pattern, then refreshes the eyelashes primitive with the flag true.
      this.eyelashesController.refreshPrimitive(true);
   }

   final void selectEyelashesPalette(SkuUnit2.Palette item) {
      // Ignored while the eyelashes SKU isn't ready. selectMascaraPattern below does the same for
      // mascara.
      if (this.eyelashesController.isSkuReady()) {
         this.eyelashesController.selectPalette(item);
      }

   }

   final void selectMascaraPattern(SkuUnit2.Pattern2 patternHolder) {
      if (this.mascaraController.isSkuReady()) {
         this.mascaraController.selectPattern(patternHolder);
      }

   }

   ColorPickerUnit getColorPicker() {
      return this.colorPicker;
   }

   @Override
   public SkuPanel.SkuEventListener getSkuPanelMode() {
      return this.skuListener;
   }

   static void beginEventSession() {
      YMKApplyBaseEvent.beginSession();
   }

   // ---- the controllers' side of the panel: the selection being applied and its state ----

   /** The pattern and palette being applied (EMPTY: none yet). */
   private SkuUnit2.Pattern2 currentPattern = SkuUnit2.Pattern2.EMPTY;
   private SkuUnit2.Palette currentPalette = SkuUnit2.Palette.EMPTY;
   private boolean modified;
   private boolean editingStarted;
   private boolean moreButtonClicked;
   private final SkuState skuState = new SkuState();
   /**
    * Busy session shown by showBusy. It is EMPTY when none is shown, and hideBusy closes it and
    * resets it to EMPTY.
    */
   private BusySession busy = BusySession.EMPTY;

   /** The SKU and SKU item GUIDs the panel's selection is for. */
   static final class SkuState {
      /**
       * Both GUIDs start as empty strings.
       */
      private String skuGuid = "";
      private String itemGuid = "";

      void setSkuGuid(String skuGuid) {
         this.skuGuid = skuGuid;
      }

      void setItemGuid(String itemGuid) {
         this.itemGuid = itemGuid;
      }
   }

   SkuState getSkuState() {
      return this.skuState;
   }

   /**
    * Sets both GUIDs together. The default branch of onImageStateChanged passes two empty strings.
    */
   void setSkuGuids(String skuGuid, String itemGuid) {
      this.skuState.setSkuGuid(skuGuid);
      this.skuState.setItemGuid(itemGuid);
   }

   /** The GUID of the session's eyelashes SKU, the one the SKU managers start on. */
   String getSelection() {
      return this.getSkuGuid();
   }

   void setModified(boolean modified) {
      this.modified = modified;
   }

   /** The seek bar follows the selection the SKU managers settled on. */
   void refreshViews() {
      this.refreshSkuPanel();
   }

   void refreshAfterTask() {
      this.refreshSkuPanel();
   }

   void refreshSelection() {
      this.refreshSkuPanel();
   }

   /** Back from the "more" page, the palette in use is selected again. */
   boolean shouldRestorePalette() {
      return this.moreButtonClicked;
   }

   void setMoreButtonClicked(boolean clicked) {
      this.moreButtonClicked = clicked;
   }

   /** Without an eyelashes setting, the first (none) cell is the selection. */
   boolean shouldSelectFirst() {
      return !this.hasSession();
   }

   SkuUnit2.Pattern2 getCurrentPattern() {
      return this.currentPattern;
   }

   SkuUnit2.Palette getCurrentPalette() {
      return this.currentPalette;
   }

   void setCurrentPattern(SkuUnit2.Pattern2 pattern) {
      this.currentPattern = pattern;
   }

   void setCurrentPalette(SkuUnit2.Palette palette) {
      this.currentPalette = palette;
   }

   /** The pattern of the session's eyelashes, the one applied ("" without one): a pick of it is not applied again. */
   String getCurrentPatternGuid() {
      MakeupState.MakeupItem item = this.getEditSession().getEyelashes();
      return item != null ? item.getPatternId() : "";
   }

   String getCurrentPaletteGuid() {
      // Unlike getCurrentPatternGuid, this reads the field set by prepareSelection or
      // setCurrentPalette, not the session.
      return this.currentPalette.getGuid();
   }

   /** Takes the SKU manager's selection as the one being applied. */
   void prepareSelection() {
      // Goes through getCurrentSkuManager, so the result depends on subType and on the selections
      // at call time.
      SkuUnit2 skuUnit = this.getCurrentSkuManager();
      this.currentPattern = skuUnit.getPattern();
      this.currentPalette = skuUnit.getPalette();
   }

   void clearSkuInfo() {
      // Resets only the pattern. The palette is reset by clearPaletteInfo.
      this.currentPattern = SkuUnit2.Pattern2.EMPTY;
   }

   void clearPaletteInfo() {
      this.currentPalette = SkuUnit2.Palette.EMPTY;
   }

   /** The colour picker works on the SKU of the selection. */
   void updateApplyButton() {
      this.colorPicker.setSkuId(this.getCurrentSkuManager().getSelectedSku().getSkuGuid());
   }

   boolean isEditingStarted() {
      return this.editingStarted;
   }

   /** The stylist edits this panel's session from the first apply on. */
   void startEditing() {
      // The flag is set before the session data is handed to the Stylist.
      this.editingStarted = true;
      Stylist.setSessionData(this.getEditSession());
   }

   /** The SKU of the selection has its series (a SKU selected). */
   boolean isSeriesReady() {
      return !this.getCurrentSkuManager().isNonSku();
   }

   void loadSeries(SkuUnit2.SeriesCallback callback) {
      this.getCurrentSkuManager().prepare(false, callback);
   }

   boolean hasPendingTask() {
      return Stylist.getInstance().hasPendingTasks();
   }

   /** Runs the task once the applies queued by now have run. */
   void postTask(Runnable task) {
      Stylist.getInstance().runAfterTasks(task);
   }

   /** The busy indicator a load shows until its task ends. */
   BusySession getTaskGuard() {
      return this.openBusySession(0L, 0);
   }

   void setBarrier(RecyclerView view, BarrierView.BarrierTouchListener listener) {
      this.showBarrier(view, listener);
   }

   void releaseBarrier() {
      this.hideBarrier();
   }

   /** A user's pick starts a new apply-event session. */
   static void trackSelection() {
      YMKApplyBaseEvent.beginSession();
   }

   /** The editor's busy indicator; the text is the one its session shows. */
   BusySession createBusyDialog(int textResId) {
      return this.openBusySession();
   }

   /** Shows the busy indicator until the applies queued by now have run (or hideBusy). */
   void showBusy(BusySession session) {
      this.busy = session;
      // hideBusy runs once the queued tasks finish. applyPatternHolder also calls it directly when
      // the task didn't start.
      Stylist.getInstance().runAfterTasks(this::hideBusy);
   }

   void hideBusy() {
      this.busy.close();
      this.busy = BusySession.EMPTY;
   }

   /** The seek bar shows while the unit has a palette or pattern selected. */
   private void updateSeekBarFor(SkuUnit2 skuUnit) {
      // Compares by identity against the EMPTY sentinels. The bar shows when either the palette or
      // the pattern isn't EMPTY, so a pattern alone keeps it visible.
      this.setSeekBarVisible(skuUnit.getPalette() != SkuUnit2.Palette.EMPTY || skuUnit.getPattern() != SkuUnit2.Pattern2.EMPTY);
   }

   /**
    * Two fixed tabs, each forwarding its selection to an abstract hook. cleanup returns the tab's
    * name.
    */
   abstract static class EyelashesTabs extends FeatureTabUnit {
      private final FeatureTabUnit.Tab eyelashesTab = new FeatureTabUnit.Tab(R.id.room_tab_eyelashes) {
         @Override
         public void onTabSelected(View view, int index, boolean userInteraction) {
            EyelashesTabs.this.onEyelashesTabSelected(view, index, userInteraction);
         }

         @Override
         protected String cleanup() {
            return "eyelashes";
         }
      };
      private final FeatureTabUnit.Tab mascaraTab = new FeatureTabUnit.Tab(R.id.room_tab_mascara) {
         @Override
         public void onTabSelected(View view, int index, boolean userInteraction) {
            EyelashesTabs.this.onMascaraTabSelected(view, index, userInteraction);
         }

         @Override
         protected String cleanup() {
            return "mascara";
         }
      };
      private final List<FeatureTabUnit.Tab> tabList;

      EyelashesTabs(View root) {
         super(root);
         // Tab order is eyelashes first, then mascara.
         this.tabList = Arrays.asList(this.eyelashesTab, this.mascaraTab);
      }

      @Override
      protected List<FeatureTabUnit.Tab> getTabs() {
         return this.tabList;
      }

      final boolean hasSelectedTab() {
         // -1 means no tab is selected.
         return this.getSelectedTabIndex() != -1;
      }

      final ItemSubType getSelectedMode() {
         // Any index other than the eyelashes tab's, including -1 with no selection, is reported
         // as MASCARA.
         return this.getSelectedTabIndex() == this.indexOfTab(this.eyelashesTab) ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
      }

      abstract void onEyelashesTabSelected(View view, int position, boolean selected);

      abstract void onMascaraTabSelected(View view, int position, boolean selected);
   }
}
