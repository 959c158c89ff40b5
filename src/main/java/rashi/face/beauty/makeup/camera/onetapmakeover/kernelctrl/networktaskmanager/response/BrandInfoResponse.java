/*
 * Holds a brand-information reply; the constructor only hands the text to BaseResponse and passes
 * on its exceptions.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * A brand's information; read through BaseResponse's JSON.
 */
public class BrandInfoResponse extends BaseResponse {
    public BrandInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
