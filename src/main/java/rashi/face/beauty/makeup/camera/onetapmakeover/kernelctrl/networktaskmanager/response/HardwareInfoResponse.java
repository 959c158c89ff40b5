package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The device's hardware as the server knows it; read through BaseResponse's JSON.
 */
public class HardwareInfoResponse extends BaseResponse {
    public HardwareInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
