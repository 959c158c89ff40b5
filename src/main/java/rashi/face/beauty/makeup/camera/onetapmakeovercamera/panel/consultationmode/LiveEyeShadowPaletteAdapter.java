/*
 * Shows eye shadow palettes in consultation mode, choosing for each row an accessibility layout or
 * a standard one by ConsultationModeUnit.hasLuxuryPage(). The constructor hands every ViewType
 * constant to the parent adapter as its holder factories. Binding lets the parent fill the holder
 * first, then copies selection onto the item view, gives the none row a spoken turn-off
 * description and restyles full palette rows whose SKU is luxury. The layout choice is read each
 * time a holder is created, so a change in hasLuxuryPage() only reaches holders built after it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.PfCommon;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;

public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter
{

  /**
   * onBindViewHolder compares holder.getItemViewType() with PALETTE.ordinal(), so it relies on
   * view types being these ordinals, and reordering or inserting constants changes which rows get
   * the palette styling.
   */
  enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteHolder> {
    NONE {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The none row inflates with the inflater it is given, while the other constants build one
        // from the parent's context.
        return new PaletteHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
      }
    },
    PALETTE {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_template_live_eye_shadow_accessibility : R.layout.item_template_live_eye_shadow, parent, false);
        // The second argument is the negation of hasLuxuryPage(), so it is true only when the
        // standard layout was inflated.
        return new PaletteHolder(itemView, !ConsultationModeUnit.hasLuxuryPage());
      }
    },
    SUB_PALETTE_COLOR_1 {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_palette_sku_1_color_cm_accessibility : R.layout.item_palette_sku_1_color_cm, parent, false);
        // Each SUB_PALETTE_COLOR constant has its own layout pair but always builds a
        // SubPaletteHolder.
        return new SubPaletteHolder(itemView);
      }
    },
    SUB_PALETTE_COLOR_2 {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_palette_sku_2_color_cm_accessibility : R.layout.item_palette_sku_2_color_cm, parent, false);
        return new SubPaletteHolder(itemView);
      }
    },
    SUB_PALETTE_COLOR_3 {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_palette_sku_3_color_cm_accessibility : R.layout.item_palette_sku_3_color_cm, parent, false);
        return new SubPaletteHolder(itemView);
      }
    },
    SUB_PALETTE_COLOR_4 {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_palette_sku_4_color_cm_accessibility : R.layout.item_palette_sku_4_color_cm, parent, false);
        return new SubPaletteHolder(itemView);
      }
    },
    SUB_PALETTE_COLOR_5 {
      @Override
      public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_palette_sku_5_color_cm_accessibility : R.layout.item_palette_sku_5_color_cm, parent, false);
        return new SubPaletteHolder(itemView);
      }
    }

  }

  LiveEyeShadowPaletteAdapter(Activity activity) {
    // Arrays.asList over values() keeps declaration order, so the list position of each factory
    // equals its ordinal.
    super(activity, Arrays.asList(ViewType.values()));
  }

  /** The position holds a palette (a colour item): in range and not the none row. */
  boolean isColorItem(int position) {
    return isValidPosition(position) && !isDefaultPosition(position);
  }

  @Override
  public void onBindViewHolder(PaletteHolder holder, int position) {
    // super runs first so that the selection, description and backgrounds set below are applied
    // after the parent's binding.
    super.onBindViewHolder(holder, position);
    // Selection is set on every bind because a recycled holder still carries the state of the row
    // it showed before.
    holder.itemView.setSelected(isSelected(position));
    if (isDefaultPosition(position)) {
      Resources resources = PfCommon.getContext().getResources();
      String eyeShadowDescription = AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.EYE_SHADOW);
      String turnOff = resources.getString(R.string.accessibility_turn_off);
      String button = resources.getString(R.string.accessibility_button);
      // The three strings are joined with no separator, so any spacing has to come from the
      // strings themselves.
      holder.itemView.setContentDescription(turnOff + eyeShadowDescription + button);
    } else if (holder.getItemViewType() == ViewType.PALETTE.ordinal()){
      PaletteItem item = (PaletteItem)getItem(position);
      // Luxury SKUs get the luxury drawables on the name label and the border; for other SKUs this
      // method leaves both views as they are.
      if (SkuUnit2.isLuxurySku(item.getPalette().getSkuMetadata())) {
        View itemName = holder.itemView.findViewById(R.id.itemName);
        View itemBorder = holder.itemView.findViewById(R.id.itemBorder);
        itemName.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
        itemBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
      }
    }
  }

}
