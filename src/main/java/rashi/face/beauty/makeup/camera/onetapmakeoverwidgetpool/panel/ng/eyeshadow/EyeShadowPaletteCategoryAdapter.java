/*
 * Builds the fixed list of eye-shadow palette categories shown as selectable tiles, and maps
 * between categories and their positions. The constructor assembles the list once. A favourites
 * entry comes first, but only when custom eye-shadow items exist, and the five colour-count
 * categories follow from five down to one. Binding shows each category's image and text, and
 * callers can ask for a category's position or whether a position holds favourites.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class EyeShadowPaletteCategoryAdapter extends BaseRecyclerAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder>  {

    EyeShadowPaletteCategoryAdapter(final Activity activity) {
        // There is only one view type, so the CATEGORY factory creates every row.
        super(activity, Collections.singletonList(ViewType.CATEGORY));

        final List<CategoryItem> items = new ArrayList<>();

        // This check is evaluated once, when the adapter is built.
        if (PanelDataCenter.hasItems(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM)) {
            items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.FAVORITE));
        }

        // Colour categories go in descending order. With favourites present, COLOR_5 sits at
        // position 1 and COLOR_1 at 5; without favourites, each shifts down by one.
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_5));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_4));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_3));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_2));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_1));

        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        // The base bind runs first, then the row's image and label are filled from its category.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    /**
     * Scans the current items in order and returns the first matching position, or -1 when the
     * category is absent. For example, FAVORITE gives -1 when no custom items were found at
     * construction.
     */
    int positionOf(final EyeShadowPanel.PaletteCategory category) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).category == category) {
                return i;
            }
        }
        return -1;
    }

    boolean isFavoritePosition(final int position) {
        // The position must be a valid index; this method makes no bounds check of its own.
        return getItem(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<CategoryViewHolder> {
        CATEGORY {
            @Override
            public CategoryViewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
                // Inflates with the parent's context and attachToRoot false, so the RecyclerView
                // attaches the row itself.
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
                return new CategoryViewHolder(view);
            }
        }
    }

    static class CategoryViewHolder extends SelectableAdapter.SelectableViewHolder {

        /**
         * Each view is looked up in the item view as the holder is constructed, through the base
         * holder's findView.
         */
        private final ImageView seriesImage = findView(R.id.sku_series_image);
        private final ImageView seriesThumbnail = findView(R.id.sku_series_thumbnail_image);
        private final TextView seriesText = findView(R.id.sku_series_text);

        CategoryViewHolder(final View itemView) {
            super(itemView);
        }

        void bind(final CategoryItem item) {
            AssetImageLoader.displayImage(seriesImage, item.category.imagePath);
            seriesText.setText(item.category.textRes);
            // INVISIBLE rather than GONE keeps the thumbnail's space in the row layout.
            seriesThumbnail.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps one category as a list entry; its constructor is private, so only the enclosing
     * adapter creates instances.
     */
    static class CategoryItem implements BaseRecyclerAdapter.ListItem {

        final EyeShadowPanel.PaletteCategory category;

        private CategoryItem(final EyeShadowPanel.PaletteCategory category) {
            this.category = category;
        }
    }
}
