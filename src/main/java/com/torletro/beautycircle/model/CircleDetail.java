package com.torletro.beautycircle.model;

import android.net.Uri;

import java.util.ArrayList;

public class CircleDetail extends CircleBasic {
    public Boolean isFollowed;
    public String creatorName;
    public Boolean isEditable;
    public Long followerCount;
    public Long postCount;
    public ArrayList<Uri> postThumbnails;

    /**
     * Returns the id field from CircleBasic. The count fields are boxed and may be null.
     */
    @Override
    public Long getId() {
        return id;
    }
}
