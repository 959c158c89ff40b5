package com.torletro.beautycircle.controller.adapter;

/**
 * The share targets listed in the share dialog.
 */
public class ShareAdapter {
    /** Which targets the dialog lists: the listed apps only, without the in-app message target. */
    public enum ShareListMode {
        WhiteListWithoutMessage
    }

    /** A target an invite is sent to directly: a text message to contacts, or an e-mail. */
    public enum ShareTarget {
        CONTACTS,
        EMAIL
    }
}
