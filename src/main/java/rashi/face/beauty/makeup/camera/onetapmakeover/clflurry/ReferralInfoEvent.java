/*
 * Records a referral string under "ReferralString"; addCommonParams would drop the key if the
 * string were null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class ReferralInfoEvent extends BaseEvent {
    public ReferralInfoEvent(@NonNull String reffererInfoString){
        super("ReferralInfo");
        final Map<String, String> params = new HashMap<>();
        params.put("ReferralString", reffererInfoString);
        addCommonParams(params);
    }
}
