/*
 * Binds SKU series items to RecyclerView rows that show an image, a title, a luxury-style
 * background and a checkmark for the first selected position. The constructor's layoutType
 * argument is the layout resource each holder inflates. The static layoutType decides, when a
 * holder is created, whether the row is rotated 90 or 270 degrees and shrunk to 90%, or laid out
 * flat with side margins. onBindViewHolder calls bindItem for the content and setCheckmarkVisible
 * for the selection. Because holders are recycled, bindItem resets image visibility, the title and
 * backgrounds on every bind.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * Adapter for SKU series items; the item views are rotated and scaled for side panel layouts.
 */
class SkuSeriesAdapter extends BaseRecyclerAdapter<SkuPanel.SkuItem, SkuSeriesAdapter.SkuSeriesViewHolder> {

  /**
   * Passed to every bindItem call; when quick launch is on, true picks the smaller two-line title
   * and false the larger one-line title.
   */
  private final boolean highlightSelected;
  /**
   * Shared by all adapters and read in each holder constructor; it starts from the brand setting's
   * panel layout type and changes only through setLayoutType, so rows already created keep the
   * rotation they were built with.
   */
  private static int layoutType = ConsultationModeUnit.getBrandSetting().getPanelLayoutType();
  /**
   * Horizontal margin applied only to unrotated rows.
   */
  private static final int itemMargin = DisplayUtils.getDimensionPixelSize(R.dimen.t4dp);

  SkuSeriesAdapter(Activity activity, List<SkuPanel.SkuItem> skuSeriesItems, int layoutType, boolean highlightSelected) {
    // layoutType here is the constructor parameter, used as the layout resource id, not the static
    // field; the single factory means every row has the same view type.
    super(activity, Collections.singletonList(SkuSeriesAdapter.createViewHolderFactory(layoutType)));

    this.highlightSelected = highlightSelected;

    replaceItems(skuSeriesItems);
  }

  @Override
  public final void onBindViewHolder(SkuSeriesViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    SkuPanel.SkuItem item = getItem(position);
    holder.bindItem(this, item, highlightSelected);
    // Only the position equal to getFirstSelectedPosition gets the checkmark, so when several
    // positions are selected just the first shows it and every other row hides it.
    holder.setCheckmarkVisible(position == getFirstSelectedPosition());
  }

  private static SelectableAdapter.ViewHolderFactory<SkuSeriesViewHolder> createViewHolderFactory(final int layoutKind) {
    return new SelectableAdapter.ViewHolderFactory<SkuSeriesViewHolder>() {
      @Override
      public SkuSeriesViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The inflater argument is not used; inflating against the parent with attachToRoot false
        // gives the view layout params from the parent and leaves attaching to the RecyclerView,
        // and the holder constructor casts those params to MarginLayoutParams.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutKind, parent, false);
        return new SkuSeriesViewHolder(view, layoutKind);
      }
    };
  }

  /**
   * Linear scan that compares SKU GUIDs and returns the first matching position, or -1 when
   * nothing matches or the adapter is empty.
   */
  int indexOf(SkuMetadata series) {
    for (int i = 0; i < getItemCount(); i++) {
      SkuPanel.SkuItem item = getItem(i);
      if (item.skuMetadata.getSkuGuid().equals(series.getSkuGuid())) {
        return i;
      }
    }

    return -1;
  }

  public static int getLayoutType() {
    return layoutType;
  }

  /**
   * Writes the static field, so it changes the rotation of holders created afterwards by every
   * adapter instance, not just this one.
   */
  public void setLayoutType(int tmpLayoutType) {
    layoutType = tmpLayoutType;
  }

  static class SkuSeriesViewHolder extends SelectableAdapter.SelectableViewHolder {

    private final ImageView seriesImage;
      private final ImageView thumbnailImage;
    private final TextView seriesText;
    private final View background;
    private final View checkmark;
    private final int layoutRes;
    private final android.graphics.drawable.Drawable defaultTextBackground;
    private final android.graphics.drawable.Drawable defaultBackground;

    SkuSeriesViewHolder(View itemView, int layoutKind) {
      super(itemView);

      // Values 1 and 3 drop all margins and shrink the row to 90% on both axes before rotating it;
      // any other value keeps a flat, full-size row with itemMargin on the left and right.
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
      // Add vertical rotate layout style for rightPanel and leftPanel
      if (1 == getLayoutType()) {
        layoutParams.setMargins(0, 0, 0, 0);
        itemView.setLayoutParams(layoutParams);
        itemView.setScaleX(0.9f);
        itemView.setScaleY(0.9f);
        itemView.setRotation(90);
      } else if (3 == getLayoutType()) {
        layoutParams.setMargins(0, 0, 0, 0);
        itemView.setLayoutParams(layoutParams);
        itemView.setScaleX(0.9f);
        itemView.setScaleY(0.9f);
        // 270 degrees turns the row the opposite way from the 90-degree branch.
        itemView.setRotation(270);
      } else {
        layoutParams.setMargins(itemMargin, 0, itemMargin, 0);
        itemView.setLayoutParams(layoutParams);
        itemView.setScaleX(1f);
        itemView.setScaleY(1f);
        itemView.setRotation(0);
      }

      seriesImage = (ImageView) findView(R.id.sku_series_image);
      thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
      seriesText = (TextView) findView(R.id.sku_series_text);
      background = findView(R.id.sku_series_background);
      checkmark = findView(R.id.checkmarkIcon);
      layoutRes = layoutKind;
      // Saved before any bind so that non-luxury items can put the layout's own backgrounds back
      // after a recycled holder showed a luxury item.
      defaultTextBackground = seriesText.getBackground();
      defaultBackground = background.getBackground();
    }

    void bindItem(SkuSeriesAdapter adapter, SkuPanel.SkuItem item, boolean highlightSelected) {
      // Corner items load the subtitle image into the thumbnail view and others into the main
      // image; the unused view is made INVISIBLE rather than GONE, so it keeps its space.
      AssetImageLoader.displayImage(item.isCorner ? thumbnailImage : seriesImage, item.subtitle);
            seriesImage.setVisibility(item.isCorner ? View.INVISIBLE : View.VISIBLE);
            thumbnailImage.setVisibility(item.isCorner ? View.VISIBLE :View.INVISIBLE);

      // Optimize UI for QuickLaunch mode.
      if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
        // Example: either live-one-brand layout gets t6dp with highlighting or t9dp without it;
        // any other layout gets t7dp or t10dp.
        if (highlightSelected) {
          //Set 2 lines when there's a selected item.

            //Optimize text size in LiveOneBrand mode.
            this.seriesText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (layoutRes == R.layout.item_live_one_brand_sku_series
                    || layoutRes == R.layout.item_live_one_brand_sku_series_accessibility)
                            ? DisplayUtils.getDimensionPixelSize(R.dimen.t6dp)
                            : DisplayUtils.getDimensionPixelSize(R.dimen.t7dp));

            this.seriesText.setLines(2);
        }
        else {
          //Set normal size and 1 line when there's no selected item.
          this.seriesText.setTextSize(
                  TypedValue.COMPLEX_UNIT_PX,
                  (layoutRes == R.layout.item_live_one_brand_sku_series
                  || layoutRes == R.layout.item_live_one_brand_sku_series_accessibility)
                          ? DisplayUtils.getDimensionPixelSize(R.dimen.t9dp)
                          : DisplayUtils.getDimensionPixelSize(R.dimen.t10dp));

          this.seriesText.setLines(1);
          this.seriesText.setPadding(0,0,0,0);
        }
      }

      String displayName = item.title;
      if (!TextUtils.isEmpty(displayName)) {
        this.seriesText.setText(displayName);
          this.seriesText.setVisibility(View.VISIBLE);
          // The content description is the title followed by the accessibility button string.
          this.seriesText.setContentDescription(displayName + Globals.getAppContext().getString(R.string.accessibility_button));
      }
      else {
          this.seriesText.setVisibility(View.INVISIBLE);
      }

      // Check if item is luxury sku or not.
      if(SkuUnit2.isLuxurySku(item.skuMetadata))
      {
          // Luxury SKUs get fixed drawables; the else branch restores the saved defaults so a
          // recycled row does not keep the luxury look.
          this.seriesText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
          background.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
      }
      else
      {
          this.seriesText.setBackground(defaultTextBackground);
          background.setBackground(defaultBackground);
      }
    }

    void setCheckmarkVisible(boolean visible) {
      // A null checkmark view is skipped.
      if (null != checkmark) {
        checkmark.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }
  }
}
