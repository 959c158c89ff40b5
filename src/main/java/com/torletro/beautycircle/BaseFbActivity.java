package com.torletro.beautycircle;

/**
 * A Beauty Circle screen that shares to outside apps (ShareOutUtils takes one as its host).
 */
public class BaseFbActivity extends BaseArcMenuActivity {
    /**
     * Sets up the Facebook sign-in and share callbacks of this screen (share: also its share
     * dialog). The Facebook SDK is not rebuilt (no registry serves it), so there is nothing to set up.
     */
    protected void initFacebook(android.os.Bundle savedInstanceState, boolean share) {
    }
}
