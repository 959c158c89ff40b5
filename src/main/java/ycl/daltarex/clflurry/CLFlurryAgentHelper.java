/*
 * Passes a built Event2 to UMA.logEvent after writing it to the debug log. In debuggable builds
 * nothing is sent. The enum has no constants and only holds the static method.
 */
package ycl.daltarex.clflurry;

import com.torletro.uma.UMA;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

public enum CLFlurryAgentHelper {
    ;

    public static void recordEvent(final Event2 event2) {
        Log.d("CLFlurryAgentHelper",
                "recordEvent name=" + event2.getName() + ", Parameters is " + event2.getParams() +
                        ", Count: " + event2.getCount());
        if (PfCommon.isDebuggable() ) {
            return;
        } else if (event2.getParams()== null) {
            Log.w("CLFlurryAgentHelper", "Parameters is null");
            UMA.logEvent(event2.getName());
        } else {
            UMA.logEvent(event2.getName(), event2.getParams(), event2.getCount());
        }
    }
}
