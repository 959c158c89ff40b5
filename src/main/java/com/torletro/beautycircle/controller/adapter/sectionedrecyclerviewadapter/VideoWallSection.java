/*
 * Adds two extra row kinds, large items and EPG entries, to a base sectioned-list section. The
 * Builder collects the header, footer, loading, failed and item layout resource ids, and the
 * constructor passes them to the base section with the item ids boxed in the order given.
 * bindViewHolder routes each section-relative position by state and by the subclass's isLargeItem
 * and isEpgEntry answers.
 */
package com.torletro.beautycircle.controller.adapter.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.primitives.Ints;

import ycl.livecore.utility.sectionedrecyclerviewadapter.BaseSection;

/**
 * Section that adds large item and EPG entry view types to the regular items.
 */
public abstract class VideoWallSection extends BaseSection {
    /**
     * Each index is the position of that kind's layout id within the item resource ids, so the ids
     * must be given in the order item, large item, EPG entry.
     */
    public enum ItemType {
        ITEM(0),
        LARGE_ITEM(1),
        EPG_ENTRY(2);

        private final int index;

        ItemType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * setFailedResIds must have been called first, since itemResIds is otherwise null. Any
     * resource id that was never set keeps the int default 0.
     */
    public VideoWallSection(Builder builder) {
        super(builder.headerResId, builder.footerResId, builder.loadingResId, builder.failedResId,
                Ints.asList(builder.itemResIds).toArray(new Integer[builder.itemResIds.length]));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (state) {
            case LOADING:
                bindLoading(holder);
                break;
            case LOADED:
                // The large-item test runs first, so a position that both predicates accept is
                // bound as a large item, matching the adapter's view-type order.
                if (isLargeItem(position)) {
                    bindLargeItem(holder, position);
                } else if (isEpgEntry(position)) {
                    bindEpgEntry(holder, position);
                } else {
                    bindItem(holder, position);
                }
                break;
            case FAILED:
                bindFailed(holder);
                break;
            default:
                throw new IllegalStateException("Invalid state");
        }
    }

    /**
     * Returns the layout resource id at index 1, which the sectioned adapter inflates for its
     * large-item view type.
     */
    public final int getLargeItemType() {
        return itemTypeResIds.get(ItemType.LARGE_ITEM.getIndex());
    }

    public final int getEpgEntryType() {
        return itemTypeResIds.get(ItemType.EPG_ENTRY.getIndex());
    }

    public abstract boolean isLargeItem(int position);
    public abstract RecyclerView.ViewHolder createLargeItemHolder(View view);
    public abstract void bindLargeItem(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder createEpgEntryHolder(View view);
    public abstract boolean isEpgEntry(int position);
    public abstract void bindEpgEntry(RecyclerView.ViewHolder holder, int position);

    // For initializing views
    public static class Builder {
        private int headerResId;
        private int footerResId;
        private int loadingResId;
        private int failedResId;
        private int[] itemResIds;

        public Builder setHeaderResId(int headerResId) {
            this.headerResId = headerResId;
            return this;
        }

        public Builder setFooterResId(int footerResId) {
            this.footerResId = footerResId;
            return this;
        }

        public Builder setLoadingResId(int loadingResId) {
            this.loadingResId = loadingResId;
            return this;
        }

        /**
         * For example, setFailedResIds(f, a, b, c) makes a the ordinary item layout, b the large
         * item layout and c the EPG entry layout.
         */
        public Builder setFailedResIds(int failedResId, int... itemResIds) {
            this.failedResId = failedResId;
            this.itemResIds = itemResIds;
            return this;
        }
    }
}
