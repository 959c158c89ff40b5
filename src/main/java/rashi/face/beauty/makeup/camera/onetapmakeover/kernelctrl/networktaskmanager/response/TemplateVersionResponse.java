package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * The newest version of each template type the server has; read through BaseResponse's JSON.
 */
public class TemplateVersionResponse extends BaseResponse {
    public TemplateVersionResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
