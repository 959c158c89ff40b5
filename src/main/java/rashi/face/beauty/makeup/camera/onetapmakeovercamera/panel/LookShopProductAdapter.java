/*
 * Shows the products of a shop look in a RecyclerView. The constructor turns product responses
 * into ProductItems, and each is bound to a single product layout that shows its brand name and
 * image. A click opens the product's action URL with the try-it button hidden, passing the URL's
 * sourceType query value as an intent extra.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * Defines handler of products in a shop look.
 */
final class LookShopProductAdapter extends BaseRecyclerAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder> {
    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products) {
        // Registers every ViewType as a factory, then fills the list from the converted products.
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(toProductItems(products));
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so every position uses PRODUCT.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(LookShopProductAdapter.ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The superclass bind runs first; the click listener captures the item itself rather than
        // the position.
        final ProductItem item = getItem(position);
        holder.bind(item, v -> onProductClick(item, v));
    }

    private void onProductClick(ProductItem item, View v) {
        // Nothing happens for an empty action URL or when the activity fails its hangup filter.
        // The sourceType value is read before the query is appended. For example, a URL with
        // sourceType=shop opens with hideTryItBtn=true added and extra SourceType "shop"; a URL
        // without the parameter passes a null extra.
        if (!TextUtils.isEmpty(item.actionUrl)) {
            if (HangupFilters.forActivity(getActivity()).pass()) {
                // extract source type from the actionUrl
                String sourceType = Uri.parse(item.actionUrl).getQueryParameter("sourceType");
                // always hide the try-it button
                String actionUrl = ActionUrlHelper.appendQuery(item.actionUrl, "hideTryItBtn=true");
                ActionUrlHelper.openActionUrl(actionUrl, getActivity(), new Intent().putExtra("SourceType", sourceType));
            }
        }
    }

    private static List<ProductItem> toProductItems(Collection<QueryProductBySkuResponse> products) {
        // A null or empty collection gives an empty list; each product's ycsUrl becomes the item's
        // action URL.
        final List<ProductItem> items = new ArrayList<>();
        if (!CollectionUtils.isEmpty(products)) {
            for (QueryProductBySkuResponse product : products) {
                items.add(new ProductItem(product.brandName, product.imageUrl, product.ycsUrl));
            }
        }
        return items;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createProduct(inflater, parent);
            }

            public ProductViewHolder createProduct(LayoutInflater inflater, ViewGroup parent) {
                // Inflated without attaching to the parent, leaving attachment to the
                // RecyclerView.
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }
        },
    }

    static class ProductItem implements BaseRecyclerAdapter.ListItem {
        private final String brandName;
        private final String imageUri;
        private final String actionUrl;

        private ProductItem(String brandName, String imageUri, String actionUrl) {
            this.brandName = brandName;
            this.imageUri = imageUri;
            this.actionUrl = actionUrl;
        }
    }

    static class ProductViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final ImageView imageView;
        private final TextView brandNameView;

        private ProductViewHolder(View rootView) {
            super(rootView);
            imageView = rootView.findViewById(R.id.shop_product_item_image);
            brandNameView = rootView.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(ProductItem item, View.OnClickListener listener) {
            brandNameView.setText(item.brandName);
            // The image URI string is parsed as given, with no check for empty values.
            imageView.setImageURI(Uri.parse(item.imageUri));
            itemView.setOnClickListener(listener);
        }
    }
}
