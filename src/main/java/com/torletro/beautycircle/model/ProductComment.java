/*
 * A rated product comment, plus a result type that carries a list of them, a total size and a
 * separate userComment.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class ProductComment extends Model {
    public static class ProductCommentResult extends Model {
        public ArrayList<ProductComment> results;
        public Integer totalSize;
        public ProductComment userComment;
    }

    public long id;
    public Creator creator;
    /**
     * rating and lastModified are primitives, so they read 0 until set, not null.
     */
    public float rating;
    public String comment;
    public long lastModified;
}
