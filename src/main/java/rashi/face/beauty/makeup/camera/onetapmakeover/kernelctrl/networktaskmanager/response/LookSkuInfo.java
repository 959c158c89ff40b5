/*
 * Reads one look SKU record from JSON text into final fields. It uses the opt getters, so missing
 * keys give 0, NaN or empty strings instead of throwing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LookSkuInfo {

    public final int classId;
    public final double conf;
    public final String lookGuid;
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;
    private final JSONObject json;

    public LookSkuInfo(String contentString) throws IOException, JSONException {
        json = new JSONObject(contentString);

        classId = json.optInt("class_id");
        conf = json.optDouble("conf");
        lookGuid = json.optString("look_guid");
        patternId = optPatternId(json);
        skuType = json.optString("sku_type");
        skuGuid = json.optString("sku_guid");
        skuItemGuid = json.optString("sku_item_guid");
    }

    private static String optPatternId(JSONObject json){
        String obj = json.optString("pattern_id");
        // optString returns the text null for a JSON null, so that text in any letter case is
        // mapped to an empty string, the same as a missing key.
        return "null".equalsIgnoreCase(obj) ? "" : obj;
    }
}
