/*
 * Holds one section's layout ids, load state and visibility, and turns them into the row count and
 * row kinds that BaseSectionAdapter reads. getSectionItemsTotal shrinks the content to one row
 * unless the state is LOADED. bindViewHolder forwards to the subclass's item binder only in that
 * state, so subclasses bind only real items. A null id marks an absent header or footer. The
 * create and bind wrappers delegate to hooks that may be overridden, with plain holders by
 * default.
 */
package ycl.livecore.utility.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A part of a BaseSectionAdapter's list: an optional header, then its items (or one loading or
 * failed row while it has no items to show), then an optional footer.
 */
public abstract class Section {

    public enum State {
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * Protected, so subclasses may assign it directly; setState and this field only store the
     * value and tell no adapter.
     */
    protected State state = State.LOADED;
    private boolean visible = true;

    /**
     * Null means the row is absent; hasHeader and hasFooter read only these two ids.
     */
    private final Integer headerResId;
    private final Integer footerResId;
    private final Integer itemResId;
    private final Integer loadingResId;
    private final Integer failedResId;

    /**
     * A section without header and footer.
     */
    public Section(int itemResId, int loadingResId, int failedResId) {
        this(null, null, itemResId, loadingResId, failedResId);
    }

    /**
     * Package-private, so only the public constructor's form (no header or footer) is open outside
     * this package.
     */
    Section(Integer headerResId, Integer footerResId, Integer itemResId, Integer loadingResId, Integer failedResId) {
        this.headerResId = headerResId;
        this.footerResId = footerResId;
        this.itemResId = itemResId;
        this.loadingResId = loadingResId;
        this.failedResId = failedResId;
    }

    /**
     * Read only while the state is LOADED; other states count one row instead.
     */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * position is the index among the items, with the header not counted.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new BaseSectionAdapter.Holder(view);
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new BaseSectionAdapter.Holder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean hasHeader() {
        return headerResId != null;
    }

    public boolean hasFooter() {
        return footerResId != null;
    }

    public Integer getHeaderResId() {
        return headerResId;
    }

    public Integer getFooterResId() {
        return footerResId;
    }

    public Integer getItemResId() {
        return itemResId;
    }

    public Integer getLoadingResId() {
        return loadingResId;
    }

    public Integer getFailedResId() {
        return failedResId;
    }

    /**
     * The rows of the section: header, the items (one row while loading or failed), footer.
     */
    public int getSectionItemsTotal() {
        // Example: with a header and a footer, LOADED with 3 items gives 5 rows; the same section
        // LOADING gives 1+1+1=3.
        int content = state == State.LOADED ? getContentItemsTotal() : 1;
        return content + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    public RecyclerView.ViewHolder createHeaderHolder(View view) {
        return getHeaderViewHolder(view);
    }

    public RecyclerView.ViewHolder createFooterHolder(View view) {
        return getFooterViewHolder(view);
    }

    public RecyclerView.ViewHolder createItemHolder(View view) {
        return getItemViewHolder(view);
    }

    /**
     * Loading and failed rows get a plain holder unless a subclass overrides these.
     */
    public RecyclerView.ViewHolder createLoadingHolder(View view) {
        return new BaseSectionAdapter.Holder(view);
    }

    public RecyclerView.ViewHolder createFailedHolder(View view) {
        return new BaseSectionAdapter.Holder(view);
    }

    public void bindHeader(RecyclerView.ViewHolder holder) {
        onBindHeaderViewHolder(holder);
    }

    public void bindFooter(RecyclerView.ViewHolder holder) {
        onBindFooterViewHolder(holder);
    }

    /**
     * Binds the row at position among the section's items; a loading or failed row shows as laid
     * out.
     */
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and failed rows keep their inflated layout unchanged.
        if (state == State.LOADED) {
            onBindItemViewHolder(holder, position);
        }
    }
}
