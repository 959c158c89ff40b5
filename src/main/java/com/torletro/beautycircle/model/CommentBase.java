/*
 * Fields shared by comments and their sub-comments; commentId and likeCount start at -1 rather
 * than 0 until set.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Date;

public class CommentBase extends Model {
    public long commentId = -1;
    public Creator creator = null;
    public Date lastModified = null;
    public Date createdTime = null;
    public String comment = null;
    public boolean isLiked = false;
    public long likeCount = -1;
}
