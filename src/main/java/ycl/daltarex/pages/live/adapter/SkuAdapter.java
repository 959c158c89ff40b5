/*
 * Shows a list of Live.Sku items as rows with vendor, SKU name and product image. Each row is
 * inflated anew in getView. The SKU's type decides which of two image views holds the picture:
 * types in makeupTypes use the cropped view and all others use the uncropped one. setSkus replaces
 * the list without notifying the view.
 */
package ycl.daltarex.pages.live.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.List;

import daltarex.R;
import ycl.daltarex.model.Live;

public class SkuAdapter extends BaseAdapter{
    /**
     * Types listed here get the cropped image view. The match is exact and case-sensitive, through
     * List.contains.
     */
    static final List<String> makeupTypes = Arrays.asList(
            "eye_brow",
            "blush",
            "hair_dye",
            "eye_lash",
            "lipstick",
            "eye_line",
            "eye_contact",
            "skin_toner"
    );

    private List<Live.Sku> skus;

    public void setSkus(List<Live.Sku> skus) {
        this.skus = skus;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows appear before setSkus is called.
        if (skus == null)
            return 0;
        else {
            return skus.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (skus == null)
            return null;
        else {
            // Positions outside 0 to size - 1 make List.get throw IndexOutOfBoundsException.
            return skus.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daltarex_unit_product_promotion_cabinet_sku_item, null);

        ImageView productImage = (ImageView) v.findViewById(R.id.cabinet_product);
        ImageView productImageNoCrop = (ImageView) v.findViewById(R.id.cabinet_product_no_crop);

        TextView promotionTitle = (TextView) v.findViewById(R.id.cabinet_product_title);
        TextView promotionDescription = (TextView) v.findViewById(R.id.cabinet_product_description);

        promotionTitle.setText(skus.get(position).vendor);
        promotionDescription.setText(skus.get(position).skuName);

        // For type "lipstick" showCrop is true and the cropped view is shown. A null or unlisted
        // type selects the uncropped view.
        boolean showCrop = makeupTypes.contains(skus.get(position).type);
        productImage.setVisibility(showCrop ? View.VISIBLE : View.GONE);
        productImageNoCrop.setVisibility(showCrop ? View.GONE : View.VISIBLE);

        // The image loads into whichever view is visible. With a null URL nothing loads.
        if (skus.get(position).imageUrl != null)
            Glide.with(parent.getContext())
                    .load(Uri.parse(skus.get(position).imageUrl))
                    .into(showCrop ? productImage : productImageNoCrop);

        return v;
    }
}
