/*
 * Holds a list of ad unit switches, each pairing an ID with an on flag; the list starts empty, and
 * getResults returns that same list without copying or wrapping it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class AdUnitsResponse
        extends GsonBaseResponse
{
    private final List<AdUnitSwitch> result = Collections.emptyList();

    public List<AdUnitSwitch> getResults()
    {
        return result;
    }

    @TypeMarker
    public static final class AdUnitSwitch
    {
        private final String adUnitID;
        private final boolean on;

        /**
         * The no-arg constructor gives an empty ID and an off flag, so a switch whose state was
         * never set reads as off.
         */
        public AdUnitSwitch()
        {
            adUnitID = "";
            on = false;
        }

        public boolean isOn()
        {
            return on;
        }
    }
}
