package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports one BC_Email_Verify event: what the user did (operation) on the page that asks to verify
 * the e-mail or on the page that sends the verifying mail, and the page that led there (source).
 */
public class BC_Email_Verify extends SessionInfo {
    public enum Operation {
        show,
        verify_email_button,
        back
    }

    public enum PageType {
        verify_email,
        send_email
    }

    public BC_Email_Verify(Operation operation, PageType pageType, String source) {
        super("BC_Email_Verify");
        Map<String, String> extras = new HashMap<>();
        extras.put("operation", operation.name());
        extras.put("page_type", pageType.name());
        extras.put("source", source);
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
