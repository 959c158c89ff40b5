/*
 * Shows a list of products as rows with a "SHOP" label and an uncropped product image. The caller
 * supplies the list with setProducts, and getCount and getItem read it. getView fills each row and
 * loads its image with Glide when a URL is present. A focus product id can be stored with
 * setFocusProductId, and resolvePosition consumes it by scanning the list once for that id.
 */
package ycl.daltarex.pages.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.utility.HangupFilters;

import java.util.Arrays;
import java.util.List;

import daltarex.R;

public class CabinetAdapter extends BaseAdapter {
    /**
     * Set by setFocusProductId and cleared by resolvePosition as soon as a product with this id is
     * found.
     */
    private String focusProductId;
    /**
     * Null until setProducts is called; while null, getCount reports 0 and getItem returns null.
     */
    private List<QueryProductByLookResponse> products;

    static final List<String> CATEGORIES = Arrays.asList(
            "eye_brow",
            "blush",
            "hair_dye",
            "eye_lash",
            "lipstick",
            "eye_line",
            "eye_contact",
            "skin_toner"
    );
    
    /**
     * Keeps the caller's list by reference and does not call notifyDataSetChanged, so a redraw has
     * to be requested separately.
     */
    public void setProducts(List<QueryProductByLookResponse> products) {
        this.products = products;
    }
    
    public void setFocusProductId(String productId) {
        focusProductId = productId;
    }
    
    @Override
    public int getCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        // For a position outside the list this throws, as List.get does.
        return products == null ? null : products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.daltarex_unit_product_promotion_cabinet_product_list_item, null);
        final ImageView productImage = (ImageView) (view.findViewById(R.id.cabinet_product));
        final ImageView productImageNoCrop = (ImageView) (view.findViewById(R.id.cabinet_product_no_crop));
        ((TextView)(view.findViewById(R.id.marquee_sign))).setText("SHOP");

        // Every row hides the cropped image view and shows the uncropped one.
        productImage.setVisibility(View.GONE);
        productImageNoCrop.setVisibility(View.VISIBLE);
        
        // Images are only loaded when the hosting activity passes the filter
        if (!(context instanceof Activity) || HangupFilters.forActivity((Activity) context).pass()) {
            final String imageUrl;
            // Reads products without a null check; this holds because getView only receives
            // positions that getCount reported, and getCount is 0 while the list is null.
            imageUrl = products.get(position).imageUrl;
            // A null or empty URL starts no load, so the image view stays empty.
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(context).load(Uri.parse(imageUrl)).into(productImageNoCrop);
            }
        }
        return view;
    }

    /**
     * The first call after setFocusProductId returns the focused product's index and clears the
     * focus. Every later call uses its own position.
     */
    private int resolvePosition(int position) {
        if (TextUtils.isEmpty(focusProductId)) {
            return position;
        }
        int result = 0;
        for (QueryProductByLookResponse product : products) {
            // The comparison is made on focusProductId, so a product whose productId is null never
            // matches and never throws.
            if (focusProductId.equals(product.productId)) {
                focusProductId = null;
                return result;
            }
            result++;
        }
        // When no product matches, the focus id is kept, so the next call scans the list again.
        return position;
    }
}
