/*
 * Shows contour or highlight palettes in consultation mode with three row kinds, each inflating an
 * accessibility or standard layout by ConsultationModeUnit.hasLuxuryPage(). Binding defers to the
 * parent first, then applies selection, the none row's spoken description and luxury backgrounds
 * on full palette rows. The subType given at construction only decides which feature that
 * description names. getPatterns turns the selected palette into Pattern2 entries by asking
 * PanelDataCenter for GUIDs at the SKU's primary position or the combined contour-plus-highlight
 * position, and falls back to the SKU's own patterns when none come back.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter {

  /**
   * onBindViewHolder matches holder.getItemViewType() against PALETTE.ordinal(), so the order of
   * these constants must not change.
   */
  enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteViewHolder> {
    NONE {
      @Override
      public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new PaletteViewHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
      }
    },
    PALETTE {
      @Override
      public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_template_live_contour_accessibility : R.layout.item_template_live_contour, parent, false);
        // The flag is the negation of hasLuxuryPage(), so it is true only for the standard layout.
        return new PaletteViewHolder(itemView,  !ConsultationModeUnit.hasLuxuryPage());
      }
    },
    SUB_PALETTE {
      @Override
      public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_template_face_contour_sub_palette_accessibility : R.layout.item_template_face_contour_sub_palette, parent, false);
        // Sub palette rows use the one-argument constructor, unlike PALETTE.
        return new PaletteViewHolder(itemView);
      }
    }
  }

  /**
   * CONTOUR picks the contour description for the none row; any other value, null included, picks
   * the highlight one.
   */
  private final ItemSubType subType;
  LiveFaceContourPaletteAdapter(Activity activity, ItemSubType subType) {
    super(activity, Arrays.asList(ViewType.values()));
    this.subType = subType;
  }

  @Override
  public void onBindViewHolder(PaletteViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    // Set on every bind so a recycled holder drops the selection of the row it showed before.
    holder.itemView.setSelected(isSelected(position));

    if (isDefaultPosition(position)) {
      Resources resources = PfCommon.getContext().getResources();
      String accessibilityDescription;
      if (subType == ItemSubType.CONTOUR) {
        accessibilityDescription = AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN);
      } else {
        accessibilityDescription = AccessibilityUtils.getFeatureDescription(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);
      }
      String turnOff = resources.getString(R.string.accessibility_turn_off);
      String button =  resources.getString(R.string.accessibility_button);
      // Joined with no separator, so spacing must come from the resource strings.
      holder.itemView.setContentDescription(turnOff + accessibilityDescription + button);
    } else if (holder.getItemViewType() == ViewType.PALETTE.ordinal()){
      PaletteItem item = getItem(position);
      if (SkuUnit2.isLuxurySku(item.getPalette().getSkuMetadata())) {
        View itemName = holder.itemView.findViewById(R.id.itemName);
        View itemBorder = holder.itemView.findViewById(R.id.itemBorder);
        itemName.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
        itemBorder.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
      }
    }


  }

  @Override
  public List<SkuUnit2.Pattern2> getPatterns(SkuUnit2 sku) {
    final int pos = getSelectedPosition();

    // With no selection the result is an empty list, not the fallback to sku.getPatterns() used
    // further down.
    if (pos == -1) {
      return Collections.emptyList();
    }

    List<SkuUnit2.Pattern2> out = new ArrayList<>();
    final YMKPrimitiveData.ColorDescriptor descriptor = getItem(pos).getPalette().getDescriptor();
    // HIGHLIGHT wins whenever the SKU lists it, even alongside CONTOUR; for example a SKU with
    // both subtypes asks for the highlight position plus the combined one.
    final int primary = (sku.getSubTypes().contains(ItemSubType.HIGHLIGHT)) ?  TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() : TemplateConsts.PatternPosition.CONTOUR.getPosition();
    // The combined position is asked for in every case, so patterns covering both contour and
    // highlight come back together with the primary ones.
    final int combined = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
    // blockingGet waits on the calling thread until the lookup finishes.
    List<String> patternIds = PanelDataCenter.getPatternGuids(descriptor.getId(), getItem(pos).getPalette().getPaletteKey(), Arrays.asList(primary, combined), null).blockingGet();

    if (!CollectionUtils.isEmpty(patternIds)) {
      for (String patternId : patternIds) {
        // Each GUID is paired with the SKU's selected item, keeping the order the lookup returned.
        out.add(new SkuUnit2.Pattern2(sku.getSelectedSku(), patternId));
      }
    }

    // An empty lookup, or one returning null, gives back the SKU's own patterns instead.
    return out.isEmpty() ? sku.getPatterns() : out;
  }
}
