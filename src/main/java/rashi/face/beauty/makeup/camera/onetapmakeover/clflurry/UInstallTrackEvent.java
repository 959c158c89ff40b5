/*
 * Builds an install-tracking event named after the status constant's enum name, with the device's
 * default-locale country added as the "Country" parameter through addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.utility.Locales;

import java.util.HashMap;
import java.util.Map;

public class UInstallTrackEvent extends BaseEvent {
    public enum STATUS {
        UInstallTrack_Tile_Clicked,
        UInstallTrack_Installed,
        UInstallTrack_Uninstalled
    }

    public UInstallTrackEvent(STATUS status) {
        super(status.toString());
        Map<String, String> params = new HashMap<>();
        // This is the country code of the default locale. It can be empty if the locale has no
        // country.
        params.put("Country", Locales.getDefaultLocale().getCountry());
        addCommonParams(params);
    }
}
