/*
 * Parses a JSON reply's "items" array into Item records, kept in order in a list and by name in a
 * map so getUrl can look up a URL by name. A non-OK status gives an empty list and an empty map.
 * An OK reply without an "items" array leaves both fields null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.CollectionUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ItemMapResponse extends BaseResponse {
    private List<Item> items;
    private Map<String/*name*/, Item> itemsByName;

    public ItemMapResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = new ArrayList<>(0);
            itemsByName = new HashMap<>(); // empty
            return;
        }

        final JSONArray array = json.optJSONArray("items");
        // Returning here leaves items and itemsByName null, so getItems returns null in this case.
        if (array == null) {
            return;
        }

        items = new ArrayList<>(array.length());
        itemsByName = new HashMap<>();
        for (int i = 0; i < array.length(); ++i) {
            // Elements that are not JSON objects are skipped.
            final JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }

            final Item item = new Item();
            item.name = o.optString("name");
            final String urlString = o.optString("url");
            // URI.create throws IllegalArgumentException for a string that is not a valid URI,
            // which ends the constructor.
            item.url = urlString != null ? URI.create(urlString) : null;
            item.lastModified = o.optLong("lastModified");

            items.add(item);
            // A repeated name keeps both items in the list, but the map holds only the later one.
            itemsByName.put(item.name, item);
        }
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Gives "" when the map is empty or has no item with this name, and otherwise the item's URI
     * as a string.
     */
    public String getUrl(final String name) {
        if (!CollectionUtils.isEmpty(itemsByName)) {
            final Item item = itemsByName.get(name);
            if (item != null) {
                return item.url.toString();
            }
        }

        return "";
    }

    /**
     * Mutable record filled field by field in the constructor loop; lastModified is 0 when the key
     * is absent.
     */
    public static class Item {
        public String name;
        public URI url;
        public long lastModified;
    }
}
