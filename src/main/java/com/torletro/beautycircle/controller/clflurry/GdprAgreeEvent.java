/*
 * Reports the All_App_GDPR_Agree event as soon as it is constructed, without setting any extras.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

public class GdprAgreeEvent extends SessionInfo {

    public GdprAgreeEvent() {
        super("All_App_GDPR_Agree");
        fillAndReport();
    }
}
