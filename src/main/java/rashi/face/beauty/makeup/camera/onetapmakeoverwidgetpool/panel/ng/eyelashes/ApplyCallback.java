/*
 * Once eyelashes entries are applied, loads the mascara palettes. Mascara counts as ready when it
 * is the panel's subtype or its SKU is ready. ApplyFinishedCallback then continues with these
 * flags.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import com.pf.ymk.model.ItemSubType;

class ApplyCallback implements EyelashesController.Callback {
   final EyelashesPanel panel;
   final boolean applyMascara;
   /**
    * Read by ApplyFinishedCallback: when false the seek bar takes the session strength, and it is
    * passed on when index 0 is selected.
    */
   final boolean applyAny;

   ApplyCallback(EyelashesPanel panel, boolean applyMascara, boolean applyAny) {
      this.panel = panel;
      this.applyMascara = applyMascara;
      this.applyAny = applyAny;
   }

   @Override
   public void onFinished() {
      this.panel.mascaraController.loadPalettes(this.applyMascara, this.panel.subType == ItemSubType.MASCARA || this.panel.isMascaraReady(), false, new ApplyFinishedCallback(this));
   }
}
