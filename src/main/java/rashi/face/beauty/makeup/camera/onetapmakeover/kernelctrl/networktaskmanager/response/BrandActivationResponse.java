/*
 * Parses a brand activation reply and builds user-facing error text for it. The base constructor
 * parses the JSON text first, and then the response object is mapped into a model that holds an ip
 * string and an expiry timestamp. The static helper turns a failure status, that expiry and a
 * client id into a localized message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.renvivel.model.Model;
import com.pf.common.utility.Locales;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class BrandActivationResponse extends BaseResponse {

    @SuppressWarnings("unused")
    public static class Response extends Model {
        public String ip;
        public long expiredDate;
    }

    private Response response;

    public BrandActivationResponse(String jsonContent) throws IOException, JSONException {
        super(jsonContent);
        response = Model.fromJsonObject(Response.class, json);
    }

    public long getExpiredDate() {
        return response.expiredDate;
    }

    public String getIp() {
        return response.ip;
    }

    public static String buildErrorMessage(final YMKNetworkAPI.ResponseStatus status, final long expiredDate, final String clientId) {
        final Globals g = Globals.getInstance();
        switch (status) {
            case NOTFOUND:
                return g.getString(R.string.consultation_error_not_found);
            case EXPIRED:
                // The expiry is passed to format as epoch milliseconds and rendered as
                // year/month/day hours:minutes:seconds in the default locale; that text fills the
                // placeholder in the expired string.
                String timeString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locales.getDefaultLocale()).format(expiredDate);
                return String.format(g.getString(R.string.consultation_error_expired), timeString);
            case EXCEEDLIMITATION:
                return g.getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
                // The client id goes on its own line after the not-allowed text.
                return g.getString(R.string.consultation_error_not_allowed) + "\n" + clientId;
            default:
                // Every other status, OK included, gives an empty message.
                return "";
        }
    }
}
