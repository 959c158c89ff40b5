package com.torletro.beautycircle;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.ShareOutUtils;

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

    /** The link of a share as sent to one place (tag: where it goes), so the visit tells where it came from. */
    public String getShareUrl(ShareOutUtils.ShareInfo info, String tag) {
        if (TextUtils.isEmpty(info.link)) {
            return "";
        }
        return Uri.parse(info.link).buildUpon().appendQueryParameter("SourceType", tag).build().toString();
    }
}
