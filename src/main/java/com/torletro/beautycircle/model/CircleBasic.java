package com.torletro.beautycircle.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvivel.model.Model;

/**
 * A circle as the circle lists give it: its id, name, icon, group attribute (CircleType.NONE,
 * R_ON, ...) and the default type it was made from. iconBmp holds the placeholder drawn for a
 * circle without an icon and is not part of the JSON.
 */
public class CircleBasic extends Model {
    public Long id;
    public String circleName;
    public Uri iconUrl;
    public String gAttr;
    public String defaultType;
    public transient Bitmap iconBmp;

    @Override
    public Long getId() {
        return id;
    }
}
