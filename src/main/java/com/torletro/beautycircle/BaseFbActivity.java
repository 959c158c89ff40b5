package com.torletro.beautycircle;

import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.model.Post;

/**
 * A Beauty Circle screen that shares to outside apps (ShareOutUtils takes one as its host).
 */
public class BaseFbActivity extends BaseArcMenuActivity {
    /**
     * Sets up the Facebook sign-in and share callbacks of this screen (share: also its share
     * dialog). The Facebook SDK is not rebuilt (no registry serves it), so there is nothing to set up.
     */
    protected void initFacebook(Bundle savedInstanceState, boolean share) {
    }

    /** A post's circle-it button was tapped: the post composer opens to circle the post in. */
    public void onCircleItClick(View view, Post post) {
        Intents.openCircleIn(this, post);
    }
}
