/*
 * Product details for one SKU, held as strings and flags with prices kept as text. isDiscounted is
 * the only logic: it turns the two price strings into a discount check that never throws.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;
import com.pf.common.utility.Log;

import java.util.ArrayList;

public class QueryProductBySkuResponse extends Model
{

    public String  originalPrice;
    public String  brandId;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;
    public String  sellingPrice;
    public String  skuGuid;
    public String  skuType;
    public String  productDetailUrl;
    public String  detailUrl;
    public String  brandImageUrl;
    public ArrayList<String> badges;
    public String  productType;
    public String  ycsUrl;
    public String  formattedSellingPrice;
    public boolean valid;
    public String  formattedOriginalPrice;
    public String  brandName;
    public String  productName;
    public ArrayList<String> skinTypes;
    public String  purchaseUrl;
    public String  skuItemGuid;
    public String  productId;
    public String  lookGuid;
    public String  productUrl;
    public String  postId;
    public String  imageUrl;
    public boolean isSoldOut;
    public String  sourceType;

    /**
     * True only when both prices parse as floats and the original is above zero and above the
     * selling price: "20" and "15.5" give true, "0" and "-1" give false, and "$20" fails to parse
     * and gives false.
     */
    public boolean isDiscounted()
    {
        try
        {
            // Missing prices return false before any parsing is tried.
            if (this.originalPrice == null || this.sellingPrice == null)
            {
                return false;
            }

            return Float.valueOf(this.originalPrice) > Float.valueOf(this.sellingPrice) && Float.valueOf(this.originalPrice) > 0f;
        }
        catch (Throwable e)
        {
            // Any parse failure is logged at debug level and treated as no discount, so callers
            // never see an exception.
            Log.d("QueryProductBySkuResponse", "", e);
            return false;
        }
    }
}
