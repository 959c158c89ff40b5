package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The system notices of the app; read through BaseResponse's JSON.
 */
public class SystemNoticeResponse extends BaseResponse {
    public SystemNoticeResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
