/*
 * Extends the base comment with a sub-comment count, the latest sub-comment and tags; ExtComment
 * maps XML rooted at ExtComment with a version attribute.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.ModelX;

public class Comment extends CommentBase {
    public Long subCommentCount = null;
    public CommentBase latestSubComment = null;
    public Tags tags = null;

    //-------==========------- For ModelX -------==========-------//
    @ModelX.XmlRoot(name = "ExtComment")
    public static class ExtComment extends ModelX {
        public ModelX.Attribute version;
    }
}
