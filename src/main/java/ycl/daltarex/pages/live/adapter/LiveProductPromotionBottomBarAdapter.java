/*
 * Shows promotion SKUs in a recycler list where every row uses the single SKU layout. onBindItem
 * runs the superclass binding and then hands the row's SkuItem to its holder. The holder picks the
 * cropped or the uncropped image view depending on whether the SKU type is in
 * SkuAdapter.makeupTypes. It then loads the image URL into the chosen view with Glide, or clears
 * that view when there is no URL.
 */
package ycl.daltarex.pages.live.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;

import daltarex.R;
import ycl.daltarex.model.Live;

public class LiveProductPromotionBottomBarAdapter extends ListRecyclerViewAdapter<LiveProductPromotionBottomBarAdapter.SkuItem,
                LiveProductPromotionBottomBarAdapter.SkuViewHolder> {

    private Long liveId;

    public LiveProductPromotionBottomBarAdapter(@NonNull Activity activity, Long liveId) {
        // Each ViewType constant acts as a holder factory; SKU is the only one, so every row is
        // inflated from the same layout.
        super(activity, Arrays.asList(ViewType.values()));
        this.liveId = liveId;
    }

    @Override
    public void onBindItem(SkuViewHolder holder, int position) {
        // The superclass binding runs first, then the holder fills its views from the item at this
        // position.
        super.onBindItem(holder, position);
        holder.bind(getItem(position));
    }

    public static class SkuItem implements ListRecyclerViewAdapter.Item {
        /**
         * The item fills its own Sku instance field by field, so reassigning fields on the passed
         * sku later does not change this item; only the six fields below are copied.
         */
        private final Live.Sku sku = new Live.Sku();

        public SkuItem(Live.Sku sku) {
            this.sku.skuGUID = sku.skuGUID;
            this.sku.type = sku.type;
            this.sku.actionUrl = sku.actionUrl;
            this.sku.imageUrl = sku.imageUrl;
            this.sku.vendor = sku.vendor;
            this.sku.skuName = sku.skuName;
        }

        public Live.Sku getSku() {
            return sku;
        }
    }

    static class SkuViewHolder extends SelectableAdapter.SelectableHolder {
        final ImageView productImage;
        final ImageView productImageNoCrop;
        final TextView brandView;
        final TextView descriptionView;
        private SkuItem item;

        SkuViewHolder(View view) {
            super(view);
            productImage = (ImageView) findChild(R.id.cabinet_product);
            productImageNoCrop = (ImageView) findChild(R.id.cabinet_product_no_crop);
            brandView = (TextView) findChild(R.id.cabinet_product_brand);
            descriptionView = (TextView) findChild(R.id.cabinet_product_description);
        }

        protected void bind(SkuItem skuItem) {
            item = skuItem;
            brandView.setText(item.getSku().vendor);
            descriptionView.setText(item.getSku().skuName != null ? item.getSku().skuName : "");
            // Types listed in SkuAdapter.makeupTypes show the cropped view, and every other type
            // shows the uncropped view.
            final boolean crop = SkuAdapter.makeupTypes.contains(item.getSku().type);
            // The two visibility calls are complementary, so exactly one image view is visible per
            // row.
            productImage.setVisibility(crop ? View.VISIBLE : View.GONE);
            productImageNoCrop.setVisibility(crop ? View.GONE : View.VISIBLE);
            if (item.getSku().imageUrl != null) {
                // The Glide request is scoped to the same view it loads into.
                Glide.with(crop ? productImage : productImageNoCrop)
                        .load(Uri.parse(item.getSku().imageUrl))
                        .into(crop ? productImage : productImageNoCrop);
            } else {
                // With no URL, any pending Glide request on the target is cleared and its drawable
                // is removed, so a reused holder does not keep showing the previous SKU's image.
                final ImageView target = crop ? productImage : productImageNoCrop;
                Glide.with(target).clear(target);
                target.setImageDrawable(null);
            }

        }
    }

    /**
     * The factories are handed to the superclass in the constructor; each constant inflates its
     * own row layout.
     */
    enum ViewType implements SelectableAdapter.HolderFactory<SkuViewHolder> {
        SKU {
            @Override
            public SkuViewHolder create(LayoutInflater inflater, ViewGroup container) {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                final View view = inflater.inflate(R.layout.daltarex_unit_product_promotion_item, container, false);
                return new SkuViewHolder(view);
            }
        },
    }
    
}
