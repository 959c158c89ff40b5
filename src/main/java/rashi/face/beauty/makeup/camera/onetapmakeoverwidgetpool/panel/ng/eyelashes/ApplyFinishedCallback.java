/*
 * Runs once the mascara palettes have loaded after a template is prepared. It takes the SKU
 * manager for the panel's subtype, applies its default selection, points the colour picker at that
 * SKU and refreshes seek bar visibility. When both patterns are active or nothing is selected,
 * index 0 is selected in whichever tab is showing, with the parent's applyAny flag passed through.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.ItemSubType;

class ApplyFinishedCallback implements SkuPanelBase.FinishCallback {
   private final ApplyCallback parent;

   ApplyFinishedCallback(ApplyCallback parent) {
      this.parent = parent;
   }

   @Override
   public void onFinished() {
      EyelashesPanel panel = this.parent.panel;
      SkuPanelBase controller;
      // Any subtype other than EYELASHES, NONE included, uses the mascara controller.
      if (panel.subType == ItemSubType.EYELASHES) {
         controller = panel.eyelashesController;
      } else {
         controller = panel.mascaraController;
      }

      controller.getSkuManager().applyDefaultSelection();
      panel.colorPicker.setSkuId(controller.getSkuManager().getSelectedSku().getSkuGuid());
      // When nothing needed applying, the seek bar takes the session strength, or 75 without an
      // eyelashes item. Otherwise it keeps its value.
      if (!this.parent.applyAny) {
         panel.updateSeekBar();
      }

      panel.refreshSkuPanel();
      if (panel.hasBothPatterns() || panel.isNoneSelected()) {
         if (panel.tabs.getSelectedMode() == ItemSubType.EYELASHES) {
            EyelashesController eyelashes = panel.eyelashesController;
            panel.eyelashesController.isSkuReady();
            eyelashes.selectPatternIndex(0, this.parent.applyAny, EyelashesController.Callback.NOOP);
         } else {
            panel.mascaraController.selectColorIndex(0, this.parent.applyAny, new SkuPanelBase.FinishCallback() {
               @Override
               public void onFinished() {
                  // Nothing to do after the first color is selected.
               }
            });
         }
      }
   }
}
