package ycl.livecore.utility.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * A section with several kinds of item, each with its layout; the first is the plain item. A
 * layout id of 0 means the section has no such row. Subclasses count their rows and make and bind
 * the holders themselves.
 */
public abstract class BaseSection extends Section {

    protected final List<Integer> itemTypeResIds;

    public BaseSection(int headerResId, int footerResId, int loadingResId, int failedResId, Integer... itemTypeResIds) {
        super(headerResId == 0 ? null : headerResId, footerResId == 0 ? null : footerResId,
                itemTypeResIds[0], loadingResId == 0 ? null : loadingResId, failedResId == 0 ? null : failedResId);
        this.itemTypeResIds = Arrays.asList(itemTypeResIds);
    }

    /**
     * The section's items (without header and footer).
     */
    public abstract int getItemCount();

    @Override
    public abstract RecyclerView.ViewHolder createItemHolder(View view);

    @Override
    public int getContentItemsTotal() {
        return getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return createItemHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Binds a plain item (VideoWallSection's bindViewHolder calls it) through bindFooterPosition,
     * where the subclass binds it.
     */
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindFooterPosition(holder, position);
    }

    public void bindLoading(RecyclerView.ViewHolder holder) {
    }

    public void bindFailed(RecyclerView.ViewHolder holder) {
    }

    /**
     * Binds the plain item at position among the section's items (the video wall's name for the
     * item binder).
     */
    public void bindFooterPosition(RecyclerView.ViewHolder holder, int position) {
    }
}
