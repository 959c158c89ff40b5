/*
 * Builds AdUnitContent records from a JSON reply's "result" array; the list is filled only when
 * BaseResponse reports OK.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.AdUnitContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ItemListResponse extends BaseResponse {
    /**
     * Null, not empty, when the status is not OK.
     */
    private final List<AdUnitContent> items;

    public ItemListResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = null;
            return;
        }

        items = parseItems(json);
    }

    public static List<AdUnitContent> parseItems(final JSONObject json) throws JSONException {
        // A missing "result" array throws JSONException to the caller.
        final JSONArray array = json.getJSONArray("result");

        final int count = array.length();
        // Presized to the array length, the most items the list can end up holding.
        final List<AdUnitContent> list = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // An element that fails to become an AdUnitContent is skipped without logging, so the
            // list may be shorter than the array: three elements with one bad gives two items.
            try {
                list.add(new AdUnitContent(array.getJSONObject(i)));
            } catch (Exception e) {
            }
        }

        return list;
    }
}
