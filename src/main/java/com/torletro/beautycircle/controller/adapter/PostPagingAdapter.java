/*
 * Base for the paged post lists. It holds state that subclasses set and read: the activity,
 * category, feed key, ad parameters and trending flag. It makes rows of view type -201 span the
 * full width in both staggered and plain grid layouts. onLoadFinished, loadPage, onPostChanged and
 * onPause are empty here and do nothing unless a subclass overrides them.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.Post;
import com.pfAD.PFADInitParam;

public abstract class PostPagingAdapter<VH extends SimpleViewHolder> extends PfPagingArrayAdapter<Post, VH> {
	protected Activity activity;
	protected String category;
	String feedKey;
	PFADInitParam adInitParam;
	public boolean adsEnabled;
	int pageSize2;
	boolean trendingMode = false;

	PostPagingAdapter(Activity activity, ViewGroup owner, int itemLayout, int footer, String cacheFileName, PostListListener listener, boolean adsEnabled) {
		super(activity, owner, itemLayout, footer, cacheFileName, listener, adsEnabled);
		this.activity = activity;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);

		int viewType = holder.getItemViewType();
		// Staggered grids take the span from each item's layout params, so it is set when the view
		// is attached; plain grids use the lookup installed in onAttachedToRecyclerView.
		if (viewType == -201) {
			// Let this view type span all columns
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
				((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
			}
		}
	}

	public void onLoadFinished() {

	}

	public void loadPage() {

	}

	/** Told that a post of the list has changed. */
	protected void onPostChanged(Post post) {

	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// The lookup is installed only if the RecyclerView already has a GridLayoutManager when
		// this adapter attaches; a layout manager set later gets none.
		if (layoutManager instanceof GridLayoutManager) {
			final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Rows of view type -201 take gridLayoutManager.getSpanCount() spans. Every other row
					// takes one.
					int viewType = getItemViewType(position);
					if (viewType == -201) {
						return gridLayoutManager.getSpanCount();
					} else {
						return 1;
					}
				}
			});
		}
	}

	void onPause() {

	}
}
