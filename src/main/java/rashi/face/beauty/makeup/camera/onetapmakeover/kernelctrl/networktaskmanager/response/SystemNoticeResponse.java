package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The system notices of the app; read through BaseResponse's JSON.
 */
public class SystemNoticeResponse extends BaseResponse {
    public SystemNoticeResponse(String response) throws IOException, JSONException {
        super(response);
    }

    /**
     * The reply's "customerIds" array (the key the customer requests send); empty when absent.
     */
    public List<String> getCustomerIds() {
        final List<String> ids = new ArrayList<>();
        final JSONArray array = json.optJSONArray("customerIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        }
        return ids;
    }
}
