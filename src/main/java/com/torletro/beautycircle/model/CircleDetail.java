/*
 * Full circle data that adds follow state, creator, counts, post thumbnails, type and secrecy
 * flags to the base circle fields.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;

public class CircleDetail extends CircleBasic {
    public Boolean isFollowed;
    public String creatorName;
    public Boolean isEditable;
    public Long followerCount;
    public Long postCount;
    public ArrayList<Uri> postThumbnails;
    public Long circleTypeId;
    public Boolean isSecret;
    public Long circleCreatorId;
    public Date lastModified;

    /**
     * Returns the id field inherited from the superclass chain, since this class does not declare
     * one.
     */
    @Override
    public Long getId() {
        return id;
    }
}
