/*
 * Builds a list of makeup item metadata from a response's itemList array, placed after any items
 * the caller already holds, and records the server's totalCount. The constructors that take JSON
 * pass the text to the base class first, then parseItems reads the inherited status and json
 * fields. The no-arg constructor leaves items null and totalCount zero.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class MakeupItemListResponse extends BaseResponse {
    private List<MakeupItemMetadata> items;
    private int totalCount;


    public MakeupItemListResponse(String responseJson) throws IOException, JSONException {
        this(responseJson, null);
    }

    public MakeupItemListResponse(){}

    /**
     * Items in the given list come first in the result, followed by the parsed ones; a null list
     * counts as no prior items.
     */
    public MakeupItemListResponse(String responseJson, List<MakeupItemMetadata> items) throws IOException, JSONException {
        super(responseJson);
        parseItems(items, items != null ? items.size() : 0) ;
    }

    private void parseItems(List<MakeupItemMetadata> first, int firstSize) throws JSONException {

        // Any non-OK status leaves items null rather than empty, so callers of getItems must check
        // for null.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.items = null;
            this.totalCount = 0;
            return;
        }
        JSONObject JSON = this.json;

        // A missing or non-array itemList throws JSONException out of the constructor.
        final JSONArray itemList = JSON.getJSONArray("itemList");
        // Capacity covers both sources: for example, 3 prior items and 5 parsed entries give 8.
        final int maxCount = itemList.length() + firstSize;
        this.items = new ArrayList<>(maxCount);
        if (firstSize != 0) {
            this.items.addAll(first);
        }
        for (int i = 0; i < itemList.length(); i++) {
            try {
                final MakeupItemMetadata item = new MakeupItemMetadata((JSONObject) itemList.get(i));
                items.add(item);
            } catch (ParseException e) {
                // A null placeholder keeps each entry at its array position, so the list may hold
                // nulls.
                this.items.add(null);
                e.printStackTrace();
            }
        }

        // Without totalCount, the count stays at its default of zero.
        if (JSON.has("totalCount")) {
            this.totalCount = JSON.getInt("totalCount");
        }

    }

    public List<MakeupItemMetadata> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
