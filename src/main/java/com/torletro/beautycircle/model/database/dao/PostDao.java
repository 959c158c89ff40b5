/*
 * Keeps Post objects in cache rows keyed by Post.buildCacheKey, through the DAO from
 * DatabaseManager.getSecondDao, and parses a row's data back with Model.fromJson.
 */
package com.torletro.beautycircle.model.database.dao;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;

import java.util.ArrayList;
import java.util.List;

public class PostDao {

    public Post getPost(final long postId) {
        Cache cache = DatabaseManager.getSecondDao().getCache(Post.buildCacheKey(postId));
        if (cache == null || cache.data == null || cache.data.isEmpty()) return null;
        return Model.fromJson(Post.class, cache.data);
    }

    public void insertPosts(final Post[] posts) {
        List<Cache> cache = new ArrayList<Cache>();
        for (Post post : posts) {
            cache.add(post.toCache());
        }
        DatabaseManager.getSecondDao().insertCaches(cache.toArray(new Cache[cache.size()]));
    }

    public void setLiked(Post post, boolean isLiked) {
        if (post == null) return;
        post.isLiked = isLiked;
        if (post.likeCount != null) {
            // Each call moves the count by one without checking the old isLiked, e.g. 5 and true
            // give 6; a null count stays null.
            post.likeCount += isLiked ? 1 : -1;
        }
        insertPost(post);
    }

    public void setCommentCount(Post post, Long count) {
        if (post == null || count == null) return;
        post.commentCount = count;
        insertPost(post);
    }

    public void insertPost(Post post) {
        // updateCache only rewrites an existing row, so a post that was never stored is not saved
        // here, nor by setLiked or setCommentCount.
        DatabaseManager.getSecondDao().updateCache(post.toCache());
    }

    /**
     * Stores a post that has no row yet; a stored copy is written over only when replaceAd is set.
     */
    public void savePost(Post post, boolean replaceAd) {
        if (post == null) return;
        // The check goes through getPost, so a row with null or empty data counts as absent and is
        // overwritten.
        if (replaceAd || getPost(Defaults.orZero(post.postId)) == null) {
            DatabaseManager.getSecondDao().insertCache(post.toCache());
        }
    }
}
