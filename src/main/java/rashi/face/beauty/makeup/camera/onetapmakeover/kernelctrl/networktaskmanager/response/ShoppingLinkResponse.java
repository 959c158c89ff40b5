/*
 * Builds a map from item GUID to shopping link out of a response's resultList array. The
 * constructor fills the map only when the inherited status is OK; otherwise getShoppingLinks
 * returns null. parseShoppingLinks is public and static, so it can also parse any JSON object
 * directly.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ShoppingLinkResponse extends BaseResponse {
    private Map<String, String> shoppingLinks;


    public ShoppingLinkResponse(String responseJson) throws IOException, JSONException {
        super(responseJson);
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        shoppingLinks = parseShoppingLinks(json);
    }

    public Map<String, String> getShoppingLinks() {
        return shoppingLinks;
    }

    public static Map<String, String> parseShoppingLinks(final JSONObject json) {
        Map<String, String> shoppingLinks = new HashMap<>();
        try {
            final JSONArray resultList = json.getJSONArray("resultList");
            for (int i = 0; i < resultList.length(); i++) {
                // Each entry is cast to JSONObject; a later entry with the same guid overwrites
                // the earlier link.
                shoppingLinks.put(((JSONObject) resultList.get(i)).optString("guid"), ((JSONObject) resultList.get(i)).optString("shoppingLink"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shoppingLinks;
    }

}
