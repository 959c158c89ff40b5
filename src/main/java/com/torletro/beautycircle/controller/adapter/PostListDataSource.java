/*
 * Defines the contract for a titled, paged source of posts: it loads pages by start and limit,
 * keeps the loaded items and exposes the previous and next paging cursors.
 */
package com.torletro.beautycircle.controller.adapter;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;

import java.util.ArrayList;

public interface PostListDataSource {
    public String getTitle();

    public NetworkCommon.PageResult<Post> loadPosts(int start, int limit);

    public ArrayList<Post> getItems();

    public String getPrevCursor();

    public String getNextCursor();
}
