/*
 * Parses a reply of ECLink entries, each an id plus items that pair an item guid and a guid with a
 * link Uri. The base constructor sets the status, and the model is built only for OK replies.
 * getEcLinks covers the non-OK case, so callers never see the unset field.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.renvivel.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetReplacedECLinkResponse extends BaseResponse {
    public static class ECLinkItem extends Model {
        public String itemGuid;
        public String guid;
        public Uri link;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    private Response response;

    public GetReplacedECLinkResponse(String jsonString) throws IOException, JSONException {
        super(jsonString);
        if (status != YMKNetworkAPI.ResponseStatus.OK) return;

        response = Model.fromJsonObject(Response.class, json);
    }

    public ArrayList<ECLink> getEcLinks() {
        if (status == YMKNetworkAPI.ResponseStatus.OK && response != null) {
            return response.eclinks;
        }
        // Non-OK or unparsed replies return a fresh empty list, so callers can iterate without a
        // null check.
        return new ArrayList<>();
    }
}
