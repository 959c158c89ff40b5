/*
 * Parses brand consultation settings from a JSON reply, handing the list parsing to
 * ConsultationModeUnit.BrandSetting.parseList once BaseResponse reports OK.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public class ConsultationModeResponse extends BaseResponse {
    private final List<ConsultationModeUnit.BrandSetting> modeUnits = new LinkedList<>();

    public ConsultationModeResponse(final String response) throws IOException, JSONException {
        super(response);
        // For any non-OK status the list stays empty, so callers get an empty list rather than
        // null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        modeUnits.addAll(ConsultationModeUnit.BrandSetting.parseList(json));
    }

    public List<ConsultationModeUnit.BrandSetting> getModes() {
        // Returns the live internal list, so a caller's changes are seen by later calls.
        return modeUnits;
    }
}
