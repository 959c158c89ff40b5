/*
 * Reads an HTML pack URL and a list of collage strings from the "result" object of a JSON reply,
 * only when BaseResponse reports OK.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.renvivel.model.Model;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class IbonSettingResponse extends BaseResponse {
    private String htmlPackUrl = null;  //reset if OK
    /**
     * Stays null if the reply is not OK or if the collage list fails to convert.
     */
    private List<String> collages;

    public IbonSettingResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            htmlPackUrl = null;
            return;
        }

        parseSettings();
    }

    private void parseSettings() throws IOException, JSONException {
        // A missing "result" object or "collages" array throws JSONException out of the
        // constructor.
        final JSONObject jsonResult =  json.getJSONObject("result");

        final JSONArray jsonA = jsonResult.getJSONArray("collages");
        // Conversion errors are only logged at debug level, so parsing goes on to read htmlPackURL
        // with collages left null.
        try {
            collages = Model.listFromJsonArray(String.class, jsonA);
        } catch (Exception e) {
            Log.d("GetIbonSettingResponse", "parse ibon setting exception", e);
        }
        // A missing "htmlPackURL" throws JSONException from the constructor.
        htmlPackUrl = jsonResult.getString("htmlPackURL");
    }

    public String getHtmlPackUrl() {
        return htmlPackUrl;
    }

    public List<String> getCollages() {
        return collages;
    }
}
