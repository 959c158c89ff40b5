/*
 * A photo's id and its original URL as a Uri.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class PostPhoto extends Model {
    public Long id;
    public Uri originalUrl;
}
