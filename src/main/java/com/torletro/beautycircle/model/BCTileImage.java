package com.torletro.beautycircle.model;

import java.util.List;

/**
 * The tile of a post that the user has just shared into BeautyCircle. The share result hands the
 * post in (setPendingPost, handleSharedPost); the next feed page that loads shows it first
 * (attachTiles), so the user sees the new post at once; like and state changes made meanwhile are
 * kept on it.
 */
public final class BCTileImage {

    private static Post pendingPost;

    private BCTileImage() {
    }

    public static synchronized void setPendingPost(Post post) {
        pendingPost = post;
    }

    public static void handleSharedPost(Post post) {
        setPendingPost(post);
    }

    /**
     * Puts the pending post at the top of the page, unless the page already holds it, and lets it
     * go.
     */
    public static synchronized void attachTiles(List<Post> posts) {
        if (pendingPost == null || posts == null) {
            return;
        }
        boolean present = false;
        for (Post post : posts) {
            if (post != null && post.postId != null && post.postId.equals(pendingPost.postId)) {
                present = true;
                break;
            }
        }
        if (!present) {
            posts.add(0, pendingPost);
        }
        pendingPost = null;
    }

    /**
     * A newer copy of the pending post replaces it.
     */
    public static synchronized void update(Post post) {
        if (isPending(post)) {
            pendingPost = post;
        }
    }

    public static synchronized void updateLike(Post post) {
        if (isPending(post)) {
            pendingPost.isLiked = true;
            pendingPost.likeCount = post.likeCount;
        }
    }

    private static boolean isPending(Post post) {
        return post != null && pendingPost != null && post.postId != null && post.postId.equals(pendingPost.postId);
    }
}
