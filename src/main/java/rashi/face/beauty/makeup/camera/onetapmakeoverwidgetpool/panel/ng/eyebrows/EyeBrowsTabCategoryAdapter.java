/*
 * Builds the tab strip for the eyebrows panel: a single-view-type recycler adapter whose items are
 * five eyebrow categories, in the order the constructor adds them. Binding a tab may first force
 * the cell's width from the list given to setItemWidths. It then lets the base adapter bind, and
 * finally sets the label from the category's text resource. Widths set before binding apply to
 * matching positions, and positions past the end of the width list keep the layout's own width.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public class EyeBrowsTabCategoryAdapter
        extends BaseRecyclerAdapter<EyeBrowsTabCategoryAdapter.TabItem,EyeBrowsTabCategoryAdapter.TabViewHolder> {

    public enum ViewType implements SelectableAdapter.ViewHolderFactory<TabViewHolder> {
        TAB {
            @Override
            public TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is ignored; the cell is inflated from the parent's context
                // with attachToRoot false, so the RecyclerView attaches it itself.
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(cell);
            }
        };
    }

    /**
     * Starts as an empty list, so binding before setItemWidths leaves every tab at its inflated
     * width.
     */
    private List<Integer> itemWidths = Collections.emptyList();

    EyeBrowsTabCategoryAdapter(Activity context) {
        super(context, Arrays.asList(EyeBrowsTabCategoryAdapter.ViewType.values()));

        // The tabs appear in the order these items are added, and replaceItems hands the whole
        // list to the base adapter at once.
        List<TabItem> items = new ArrayList<>();
        //just change the category order here
        items.add(new TabItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PLACEMENT));

        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(TabViewHolder holder, int position) {

        // The size check keeps a short width list safe: with 3 widths and 5 tabs, positions 3 and
        // 4 keep their layout width.
        if(position <itemWidths.size()){
            holder.itemView.getLayoutParams().width = itemWidths.get(position);
        }
        // The base class binds after the width has been written into the existing layout params.
        super.onBindViewHolder(holder, position);
        // binds the tab item to the view holder
        holder.bind(getItem(position));
    }

    public static class TabItem implements ListItem {
        private final EyebrowsPanel.TabCategory category;
        // holds the text resource of the category
        private final int textRes;

        private TabItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            // The text resource is copied from the category once, when the item is created.
            this.textRes =  category.textRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }

    static class TabViewHolder extends SelectableAdapter.SelectableViewHolder {

        // label of the tab
        final TextView tabText;

        TabViewHolder(View itemView) {
            super(itemView);
            tabText = findView(R.id.tabText);
        }

        public void bind(TabItem data) {
            // shows the category text on the tab
            tabText.setText(data.getTextRes());
        }
    }

    /**
     * Only the reference is stored, so later changes to the list show up on the next bind; this
     * method does not itself ask for a rebind.
     */
    void setItemWidths(List<Integer> itemWidths) {
        this.itemWidths = itemWidths;
    }
}
