/*
 * Header row for FlexibleAdapter history lists that also expands to show its sub items. While it
 * has no real sub items, the list holds one private EmptyItem placeholder that shows the header's
 * emptyText or hides its text view; adding a real item drops the placeholder. The arrow shows only
 * when the header was built with showArrow and has real sub items, and its activated state follows
 * the expanded flag. Headers and placeholders compare by identity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class HistoryHeaderItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<HistoryHeaderItem.HeaderViewHolder> implements IExpandable<HistoryHeaderItem.HeaderViewHolder, eu.davidea.flexibleadapter.items.AbstractFlexibleItem>, IHeader<HistoryHeaderItem.HeaderViewHolder> {

    private boolean expanded = false;
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> subItems;
    private final String title;
    private final boolean showArrow;
    /**
     * One placeholder per header; hasSubItems and addSubItem find it by reference, since
     * EmptyItem.equals is identity.
     */
    private final EmptyItem placeholderItem = new EmptyItem();
    private String emptyText;

    HistoryHeaderItem(String title, boolean showArrow) {
        this.title = title;
        setDraggable(false);
        // Starts expanded; setExpanded only stores the flag that isExpanded reports.
        setExpanded(true);
        setSelectable(false);
        // Seeds subItems with the placeholder, so a new header starts with one sub item that
        // hasSubItems does not count.
        ensurePlaceholderItem();
        this.showArrow = showArrow;
    }

    public HistoryHeaderItem(String title) {
        this(title, true);
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, so two headers with the same title stay separate items.
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    @Override
    public HeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleText.setText(title);
        if (showArrow) {
            holder.arrowView.setActivated(isExpanded());
            // The arrow hides when only the placeholder, or nothing, is under the header.
            holder.arrowView.setVisibility(hasSubItems() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded1) {
        expanded = expanded1;
    }

    @Override
    public int getExpansionLevel() {
        // Level 0 marks a top-level expandable.
        return 0;
    }

    @Override
    public List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> getSubItems() {
        return subItems;
    }

    public final boolean hasSubItems() {
        // Example: [placeholder] gives false, [row] gives true, and a null or empty list gives
        // false.
        return !CollectionUtils.isEmpty(subItems) && !subItems.contains(placeholderItem);
    }

    public boolean removeSubItem(eu.davidea.flexibleadapter.items.AbstractFlexibleItem subItem) {
        // Returns false for a null item; removal goes by the item's equals.
        return subItem != null && subItems.remove(subItem);
    }

    public void addSubItem(eu.davidea.flexibleadapter.items.AbstractFlexibleItem subItem) {
        // The first item on a null list creates it; otherwise the placeholder, if present, is
        // removed before the item is added, so it is not left beside real rows.
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else if (subItems.contains(placeholderItem)) {
            removeSubItem(placeholderItem);
        }
        subItems.add(subItem);
    }

    private void ensurePlaceholderItem() {
        if (subItems == null) {
            subItems = new ArrayList<>();
            subItems.add(placeholderItem);
        } else if (!hasSubItems()) {
            subItems.add(placeholderItem);
        }
    }

    /**
     * Removes every sub item, placeholder included; nothing in this class adds the placeholder
     * back.
     */
    void clearSubItems() {
        if (subItems == null) {
            subItems = new ArrayList<>();
        } else {
            subItems.clear();
        }
    }

    /**
     * Read by the placeholder when it is bound, so a change shows on its next bind.
     */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    static final class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
        View headerView;
        TextView titleText;
        View arrowView;

        HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
            headerView = view;
            titleText = (TextView)view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Simple alpha animation for the header
            itemView.setAlpha(0.4f);
            animators.add(ObjectAnimator.ofFloat(itemView, "alpha", 0.4f, 1f));
        }

        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }
    }

    private static class EmptyViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        TextView emptyText;

        EmptyViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            emptyText = (TextView) view.findViewById(R.id.history_no_item_text);
        }
    }

    /**
     * Inner rather than static, so bindViewHolder can read the enclosing header's emptyText.
     */
    private class EmptyItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<EmptyViewHolder> {

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        @Override
        public EmptyViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new EmptyViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, EmptyViewHolder holder, int position, List payloads) {
            // Null or empty text hides the view rather than showing a blank line.
            if (!TextUtils.isEmpty(emptyText)) {
                holder.emptyText.setVisibility(View.VISIBLE);
                holder.emptyText.setText(emptyText);
            } else {
                holder.emptyText.setVisibility(View.GONE);
            }
        }
    }
}
