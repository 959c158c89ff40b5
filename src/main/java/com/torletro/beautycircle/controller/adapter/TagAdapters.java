/*
 * Provides RecyclerView adapters for rows of text tags. A shared base adapter inflates one layout
 * resource per adapter for every row, holds the item list and reports a selected position, which
 * is -1 when nothing is selected. Two subclasses turn plain strings, or string resource ids, into
 * TagItems and fill a text view. Each bound row stores its position as an Integer tag so click
 * handlers can find the item.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.List;

public class TagAdapters {
    public static class TagItem {
        public final String text;
        TagItem(final String text) {
            this.text = text;
        }
    }

    public static abstract class BaseTagAdapter<T extends TagItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        private final int layoutResId;
        private int selectedPosition = -1;
        /**
         * Package-private and kept as given, so code in this package reading it sees the same list
         * the adapter shows.
         */
        List<T> items;

        protected BaseTagAdapter(Activity activity, int layoutResId, List<T> items) {
            this.activity = activity;
            this.layoutResId = layoutResId;
            this.items = items;
        }

        public T getItem(int position) {
            // Throws IndexOutOfBoundsException for positions outside the list.
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    layoutResId, parent, false);
            // Only one view type exists, so every row gets the same plain holder and views are
            // found by id at bind time.
            return new BaseTagViewHolder(view);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        protected static class BaseTagViewHolder extends RecyclerView.ViewHolder {
            public BaseTagViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    public static class SmartTagAdapter extends BaseTagAdapter<TagItem> {
        private static List<TagItem> tagsFromStrings(final List<String> strings) {
            final List<TagItem> tags = new ArrayList<>();
            for (final String s : strings) {
                tags.add(new TagItem(s));
            }
            return tags;
        }

        public SmartTagAdapter(Activity activity, final List<String> strings) {
            super(activity, R.layout.bc_view_item_smart_tag, tagsFromStrings(strings));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final View view = holder.itemView;
            ((TextView) view.findViewById(R.id.bc_smart_tag)).setText(getItem(position).text);
            // The Integer position tag is how a row's click handler maps back to getItem.
            view.setTag(Integer.valueOf(position));
        }
    }

    public static class SuggestionTagAdapter extends BaseTagAdapter<TagItem> {
        private static List<TagItem> tagsFromStrings(final List<String> strings) {
            final List<TagItem> tags = new ArrayList<>();
            for (final String s : strings) {
                tags.add(new TagItem(s));
            }
            return tags;
        }

        private static List<TagItem> tagsFromResources(final int[] ids) {
            final List<TagItem> tags = new ArrayList<>();
            for (final int id : ids) {
                // Resource ids are resolved to text once, through the application context, when
                // the adapter is constructed; later locale changes do not alter the items.
                tags.add(new TagItem(PfCommon.getContext().getString(id)));
            }
            return tags;
        }

        public SuggestionTagAdapter(Activity activity, final List<String> strings) {
            super(activity, R.layout.bc_view_item_suggestion_tag, tagsFromStrings(strings));
        }

        public SuggestionTagAdapter(Activity activity, final int[] ids) {
            super(activity, R.layout.bc_view_item_suggestion_tag, tagsFromResources(ids));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Marks only the row at the selected position as activated; with -1, no row is.
            holder.itemView.setActivated(position == getSelectedPosition());
            final View view = holder.itemView;
            ((TextView) view.findViewById(R.id.name)).setText(getItem(position).text);
            view.setTag(Integer.valueOf(position));
        }
    }
}
