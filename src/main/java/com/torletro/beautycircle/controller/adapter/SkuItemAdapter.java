/*
 * Shows each SKU item as a product thumbnail, a tinted color swatch, or nothing. getView reuses or
 * inflates a row and hands it to the static bindView. bindView asks getDisplayType which form to
 * show, and getLayoutResId uses the same test to pick a row layout. Each layout must contain the
 * sku_item_thumb, color_palette and color_name views, because bindView looks up all three.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Sku;

import w.TintableImageView;

public class SkuItemAdapter extends ArrayAdapter<Sku.SkuItem> {
    public enum skuDisplayType {
        type_unknown,
        type_color_palette,
        type_thumb,
    }

    protected Activity activity;
    protected LayoutInflater inflater;
    protected int layoutResId;

    public SkuItemAdapter(Activity activity, int layoutResId) {
        super(activity, layoutResId);
        this.activity = activity;
        this.layoutResId = layoutResId;
        this.inflater = this.activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is rebound as it is, so every row this adapter hands out must
        // come from the same layoutResId.
        return bindView(
                convertView == null ? inflater.inflate(layoutResId, parent, false) : convertView,
                getItem(position));
    }

    /**
     * The tag holds the item only for thumbnail and swatch rows and is cleared otherwise, so a
     * reused view never keeps an earlier item's tag.
     */
    public static View bindView(final View view, final Sku.SkuItem skuItem) {
        ImageView itemThumb = (ImageView) view.findViewById(R.id.sku_item_thumb);
        TintableImageView colorPalette = (TintableImageView) view.findViewById(R.id.color_palette);
        TextView colorName = (TextView) view.findViewById(R.id.color_name);

        skuDisplayType type = getDisplayType(skuItem);
        if(type == skuDisplayType.type_thumb) {
            view.setTag(skuItem);

            itemThumb.setVisibility(View.VISIBLE);
            itemThumb.setImageURI(skuItem.imgUrl);

            colorPalette.setVisibility(View.GONE);
            colorName.setText(skuItem.nameS);
            colorName.setVisibility(View.VISIBLE);
        } else if(type == skuDisplayType.type_color_palette) {
            view.setTag(skuItem);

            itemThumb.setVisibility(View.GONE);

            // Only the first color tints the swatch; when there is none, a null tint list is
            // passed instead of a color.
            Integer color = skuItem.getFirstColor();
            ColorStateList colorStateList = color != null?ColorStateList.valueOf(color):null;
            colorPalette.setImageTintList(colorStateList);
            colorPalette.setVisibility(View.VISIBLE);
            colorName.setText(skuItem.nameS);
            colorName.setVisibility(View.VISIBLE);
        } else {
            // Unknown items hide all three children, so a reused row shows nothing from its
            // previous item.
            view.setTag(null);
            itemThumb.setVisibility(View.GONE);
            colorPalette.setVisibility(View.GONE);
            colorName.setVisibility(View.GONE);
        }

        return view;
    }

    public static skuDisplayType getDisplayType(Sku.SkuItem skuItem) {
        skuDisplayType t = skuDisplayType.type_unknown;
        // A thumbnail takes priority: an item with a non-empty image URL and two colors is
        // type_thumb, while a null item or one with neither is type_unknown.
        if(skuItem != null && skuItem.imgUrl != null && !skuItem.imgUrl.toString().isEmpty()) {
            t = skuDisplayType.type_thumb;
        } else if(skuItem != null && skuItem.colors != null && !skuItem.colors.isEmpty()) {
            t = skuDisplayType.type_color_palette;
        }
        return t;
    }

    public static int getLayoutResId(Sku.SkuItem skuItem) {
        // Color and unknown items both get the color layout; only thumbnails get the rectangle
        // layout.
        int resId = R.layout.bc_view_product_color;
        if(getDisplayType(skuItem) == skuDisplayType.type_thumb) {
            resId = R.layout.bc_view_product_rectangle;
        }
        return resId;
    }
}
