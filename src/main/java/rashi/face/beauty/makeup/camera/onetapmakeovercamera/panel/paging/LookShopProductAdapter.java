/*
 * Lists the shop products for a look and opens a product's action URL when its row is tapped. The
 * constructor turns each QueryProductBySkuResponse into an immutable ProductItem holding the brand
 * name, the image URL and the ycsUrl as the action URL, then hands the list to the base adapter.
 * Every row uses the single PRODUCT view type, whose factory inflates the row layout. Binding a
 * row sets the brand text, the image URI and a click listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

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

final class LookShopProductAdapter extends BaseRecyclerAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder> {

    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products) {
        // All ViewType constants are registered as holder factories, and getItemViewType returns
        // an ordinal that indexes this list.
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(toProductItems(products));
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to PRODUCT, which has ordinal 0 and is the only registered factory.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final ProductItem item = getItem(position);
        // The listener captures the item at this position, so a tap opens the URL of the product
        // shown in the row.
        holder.bind(item, view -> onProductClicked(item, view));
    }

    private void onProductClicked(ProductItem item, View view) {
        // A tap does nothing when the action URL is null or empty, or when the hangup filter for
        // the activity does not pass.
        if (!TextUtils.isEmpty(item.actionUrl)
                && HangupFilters.forActivity(getActivity())
                .pass()) {
            // The URL's sourceType query value is forwarded as the SourceType extra, or null when
            // the URL has none. For a URL ending in ?sourceType=look, the extra is look.
            String intentName = Uri.parse(item.actionUrl).getQueryParameter("sourceType");
            ActionUrlHelper.openActionUrl(ActionUrlHelper.appendQuery(item.actionUrl, "hideTryItBtn=true"), getActivity(),
                    new Intent().putExtra("SourceType", intentName));
        }
    }

    private static List<ProductItem> toProductItems(Collection<QueryProductBySkuResponse> rawProductList) {
        final List<ProductItem> products = new ArrayList<>();
        // A null or empty collection yields an empty list, so the adapter starts with no rows.
        if (!CollectionUtils.isEmpty(rawProductList)) {
            for (QueryProductBySkuResponse rawProduct : rawProductList) {
                // The response's ycsUrl becomes the item's actionUrl, which is the URL opened on
                // click.
                final ProductItem product = new ProductItem(rawProduct.brandName, rawProduct.imageUrl, rawProduct.ycsUrl);
                products.add(product);
            }
        }
        return products;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<ProductViewHolder> {
        PRODUCT {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View productView = inflater.inflate(R.layout.shop_look_cam_product_item, parent, false);
                return new ProductViewHolder(productView);
            }
        }
        ;
    }

    static class ProductViewHolder extends SelectableAdapter.SelectableViewHolder {

        private final ImageView productImage;
        private final TextView brandNameView;

        private ProductViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.shop_product_item_image);
            brandNameView = itemView.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(ProductItem item, View.OnClickListener listener) {
            brandNameView.setText(item.brandName);
            // The image view is given the parsed URI directly, with no Glide request.
            productImage.setImageURI(Uri.parse(item.imageUrl));
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Its values are fixed at construction and are read only by the holder and the click handler.
     */
    static class ProductItem implements BaseRecyclerAdapter.ListItem {

        private final String brandName;
        private final String imageUrl;
        private final String actionUrl;

        private ProductItem(
                String brandName,
                String imageUrl,
                String actionUrl) {

            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.actionUrl = actionUrl;
        }
    }
}
