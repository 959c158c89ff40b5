package com.torletro.beautycircle.model.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * The user feedback that the feedback pages send: the page settings, and the report with the
 * device facts and the attached files.
 */
public class NetworkFeedback {

    /** Handed from page to page in an intent extra ("FeedbackConfig"). */
    public static class FeedbackConfig implements Serializable {
        /** Files (paths) attached to the report when it is built. */
        public List<String> attachmentPath = new ArrayList<>();
    }

    /** One report: what the user wrote, the device it came from and its attachments. */
    public static class FeedbackParam {
        public String description;
        public String email;
        public String product;
        public String timeZone;
        public String osVersion;
        public String sr;
        public String language;
        public String vendor;
        public String model;
        public String screenResolution;
        public String umaId;
        public String codeName;
        public String rooted;
        public ArrayList<NetworkFile.FileAttachment> attachments = new ArrayList<>();
    }
}
