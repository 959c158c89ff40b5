/*
 * A post that also carries an Android view for an ad.
 */
package com.torletro.beautycircle.model;

import android.view.View;

public class AdPost extends Post {
    public View mAdView;
}
