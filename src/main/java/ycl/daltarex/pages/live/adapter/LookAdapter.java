/*
 * Shows a list of Live.ShopInfo items as rows, each with the item's text and its image. getView
 * reads the list on every call and inflates a new row each time. setShopInfos replaces the list
 * without notifying the view.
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

public class LookAdapter extends BaseAdapter {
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

    private List<Live.ShopInfo> shopInfos;

    public void setShopInfos(List<Live.ShopInfo> shopInfos) {
        this.shopInfos = shopInfos;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows appear before setShopInfos is called.
        if (shopInfos == null)
            return 0;
        else {
            return shopInfos.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (shopInfos == null)
            return null;
        else {
            // Positions outside 0 to size - 1 make List.get throw IndexOutOfBoundsException.
            return shopInfos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daltarex_unit_product_promotion_cabinet_look_item, null);

        ImageView productImage = (ImageView) v.findViewById(R.id.cabinet_product);
        ImageView productImageNoCrop = (ImageView) v.findViewById(R.id.cabinet_product_no_crop);

        TextView lookTitle = (TextView) v.findViewById(R.id.marquee_sign);

        // The list is non-null here, because rows are only requested for positions below getCount,
        // which is 0 while the list is null.
        lookTitle.setText(shopInfos.get(position).text);

        // Looks always use the uncropped image view, and the cropped one stays hidden.
        productImage.setVisibility(View.GONE);
        productImageNoCrop.setVisibility(View.VISIBLE);

        // With a null image URL no load starts, and the image view keeps the layout's default
        // content.
        if (shopInfos.get(position).image != null)
            Glide.with(parent.getContext())
                    .load(Uri.parse(shopInfos.get(position).image))
                    .into(productImageNoCrop);

        return v;
    }
}
