/*
 * Feeds a staggered grid with the posts of one category. When both the category id and the name
 * are null, it shows a trending feed instead, which carries ads and expires by age. The
 * constructor picks the mode and the cache key. loadPageData fetches each page synchronously
 * through Post.fetchPostDetails and filters it in a chained task before handing it to the base
 * adapter. refresh resets the cursor fields before the base class reloads, and isExpired adds the
 * trending timeout ahead of the base check.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DefaultCallback;
import com.torletro.beautycircle.utility.StringResolver;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class CategoryFeedAdapter extends PfBasePostListAdapter {
    public boolean hideBlocked;
	private final Long categoryId;
    private Long firstCursor = 0L;
	private Long lastCursor = 0L;

	public CategoryFeedAdapter(Activity activity, ViewGroup owner, int itemLayout, Long categoryId, String category,
							   PostListListener listener) throws NullPointerException {
		// The cache key joins the class name, the category id and the category name, writing
		// "null" for a missing part, so each category keeps its own cached list; id 5 with name
		// "makeup" gives the class name followed by "_5_makeup", and trending uses "_null_null".
		super(activity, owner, itemLayout,
				CategoryFeedAdapter.class.getName()
				+ "_" + (categoryId != null ? categoryId : "null")
				+ "_" + (category != null ? category : "null"),
				listener, true);

		this.categoryId = categoryId;
		this.category = category;

		// With neither an id nor a name there is no category to show, so trending mode is chosen:
		// the category becomes "trending", which isExpired tests, and ad parameters and a feed key
		// are filled in.
		if (categoryId == null && category == null) {
			this.category = "trending";
			keyword = "Trending";
			trendingMode = true;

			// Init Trending page ad
			adInitParam = DefaultCallback.getDefaultAdInitParam();
			feedKey = StringResolver.getText(1);
		} else {
			keyword = "Category";
		}
	}

	@Override
	public void setListSource(String listSource) {
		// The base class records the source first, and then the launcher feed gets its own ad
		// parameters and feed key.
		super.setListSource(listSource);

		if ("Launcher_Feed".equals(listSource)) {
			// Init launcher page ad
			adInitParam = DefaultCallback.getDefaultAdInitParam();
			feedKey = StringResolver.getText(2);
		}
	}

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(final int sourceId, final int pageSize, final boolean upward) {
		// Stores the next page's source position as the current one plus the page size (20 + 10
		// gives 30); it is set before the request is made.
		this.sourceId = sourceId + pageSize;
        NetworkCommon.PageResult<Post> page;
		try {
			// True only for the following-post layout; the filter below reads it.
			final boolean followingOnly = itemLayoutRes == R.layout.bc_view_item_following_post;
            Long userId = AccountManager.getUserId();
            // totalCount and nextCursor come from the base paging state; get() blocks the calling
            // thread until the chained task has run or failed.
            page = Post.fetchPostDetails(null, categoryId, category, null, null, userId, totalCount, nextCursor, pageSize)
                    .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                        @Override
                        public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> pageResult) {
							// A missing page or result list yields null, and loadPageData then
							// returns null as well.
							if (pageResult == null || pageResult.results == null) {
								return null;
							}

							// Filter posts for the following layout
							pageResult.results = new ArrayList<Post>(Collections2.filter(pageResult.results, new Predicate<Post>() {
								@Override
								public boolean apply(Post post) {
									return !followingOnly || (!(PostPageHelper.isPhotoPost(post) && PostPageHelper.hasImages(post)));
								}
							}));

                            // Tiles are attached only while the adapter reports it is loading and
                            // some posts survived the filter, so a fully filtered page skips the
                            // call.
                            if (isLoading() && pageResult.results != null && !pageResult.results.isEmpty()) {
								BCTileImage.attachTiles(pageResult.results);
                            }
							return pageResult;
						}

						@Override
						public void onError(int code) {
							super.onError(code);
							// After the base error handling, a BaseActivity host also handles the
							// error code.
							if (activity instanceof BaseActivity) {
								((BaseActivity) activity).handleError(code);
							}
						}
					}).get();
        } catch (InterruptedException|PromisedTask.TaskError|CancellationException e) {
            // Interruption, cancellation or a task error gives the base adapter a null page, after
            // the stack trace is printed.
            page = null;
            e.printStackTrace();
        }
        return page;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        int columnCount = BcUtils.getMultiColumnCount();
        return new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    public void refresh() {
        // Both cursors go back to zero before super.refresh, so the reload starts from the
        // beginning.
        firstCursor = 0L;
        lastCursor = 0L;
        super.refresh();
    }

	@Override
	public boolean isExpired() {
		// Trending page should expire if need
		if ("trending".equals(category)) {
			// The limit is 10 × 60 × 1000 = 600000 ms since lastRefreshTime. Only the trending
			// category can expire this way; when it does, needsRefresh is set as well. Every other
			// case falls through to the base rule.
			if (System.currentTimeMillis() - lastRefreshTime > 10*60*1000) { // Expired if time > 10 min
				needsRefresh = true;
				return true;
			}
		}
		return super.isExpired();
	}
}
