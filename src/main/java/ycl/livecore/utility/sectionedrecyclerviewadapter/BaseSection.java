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

    @Override
    public abstract int getItemCount();

    @Override
    public abstract RecyclerView.ViewHolder createItemHolder(View view);

    @Override
    public int getContentItemsTotal() {
        return getItemCount() - (hasHeader() ? 1 : 0) - (hasFooter() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return createItemHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(RecyclerView.ViewHolder holder, int position) {
    }

    public void bindLoading(RecyclerView.ViewHolder holder) {
    }

    public void bindFailed(RecyclerView.ViewHolder holder) {
    }

    /**
     * Binds the footer knowing its row in the section.
     */
    public void bindFooterPosition(RecyclerView.ViewHolder holder, int position) {
    }
}
