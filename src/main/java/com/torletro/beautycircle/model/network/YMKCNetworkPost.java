/*
 * Model subclasses for post-creation results: CreatePostResult holds a post id and two timestamps,
 * all null by default, and CreatePostsResult pairs a main post with its sub-posts.
 */
package com.torletro.beautycircle.model.network;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Date;

public class YMKCNetworkPost {
    public static class CreatePostResult extends Model {
        public Long postId = null;
        public Date lastModified = null;
        public Date createdTime = null;
    }

    public static class CreatePostsResult extends Model {
        public CreatePostResult mainPost;
        public ArrayList<CreatePostResult> subPosts;
    }
}
