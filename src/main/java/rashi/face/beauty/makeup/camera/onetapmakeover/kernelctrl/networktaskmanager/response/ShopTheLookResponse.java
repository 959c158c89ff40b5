/*
 * Reads a response's itemList array into ShopItem objects through the ShopItem builder. The
 * constructor passes the text to the base class and parses the inherited json only when the
 * inherited status is OK; otherwise the item list stays empty. A parse failure stops the loop, but
 * items built before it are kept.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopItem;

public class ShopTheLookResponse extends BaseResponse {
    /**
     * Never null, so callers need no null check; getShopItems returns this same mutable list.
     */
    private final List<ShopItem> shopItems = new LinkedList<>();

    public ShopTheLookResponse(final String JSON) throws IOException, JSONException {
        super(JSON);

        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        shopItems.addAll(parseShopItems(this.json));
    }

    public List<ShopItem> getShopItems() {
        return shopItems;
    }

    private static List<ShopItem> parseShopItems(final JSONObject json) {
        final List<ShopItem> shopItems = new ArrayList<>();
        // A null json yields an empty list.
        if (json == null)
            return shopItems;
        try {
            // If itemList is missing or an entry is not an object, the JSONException is logged and
            // the items parsed so far are returned; for example, a bad third entry keeps the first
            // two.
            final JSONArray its = json.getJSONArray("itemList");
            for (int i = 0; i < its.length(); i++) {
                final JSONObject e = its.getJSONObject(i);
                // Missing fields fall back to the optString and optBoolean defaults:
                // promotionPlace defaults to the PROMOTE_NATURAL type name, and inplace defaults
                // to false.
                final ShopItem item = new ShopItem.ShopItemBuilder(e.optString("guid"))
                        .setActionImageURL(e.optString("actionImageURL"))
                        .setThumbnailURL(e.optString("thumbnailURL"))
                        .setActionLink(e.optString("actionLink"))
                        .setPromotionPlace(e.optString("promotionPlace", ShopItem.PromotionPlace.PROMOTE_NATURAL.getTypeName()))
                        .setInplace(e.optBoolean("inplace"))
                        .setNotInplaceActionImageURL(e.optString("notInplaceActionImageURL"))
                        .setNotInplaceActionLink(e.optString("notInplaceActionLink"))
                        .build();
                shopItems.add(item);
            }
        } catch (final JSONException e) {
            Log.e("GetShopTheLookResponse", "parseItemList exception", e);
        }
        return shopItems;
    }
}
