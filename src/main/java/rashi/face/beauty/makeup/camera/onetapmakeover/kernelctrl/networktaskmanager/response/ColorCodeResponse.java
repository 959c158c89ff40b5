/*
 * Reads a single color code string from a status-bearing JSON reply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class ColorCodeResponse extends BaseResponse {
    public ColorCodeResponse(final String response) throws ParseException, IOException, JSONException {
        super(response);
    }

    public String getColorCode() {
        // Returns an empty string, not null, when the key is absent, even for a non-OK reply.
        return json.optString("colorCode", "");
    }
}
