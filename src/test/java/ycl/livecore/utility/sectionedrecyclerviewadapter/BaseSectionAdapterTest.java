/*
 * Builds a BaseSectionAdapter from two sections. Each section's row count comes from its state,
 * its visibility and its content count. The adapter adds these up, gives every row a view type,
 * and turns a global position into a position within its section. LoadMoreAdapter then wraps it,
 * adding one trailing row while more data is available, and binding that row calls the request
 * callback.
 */
package ycl.livecore.utility.sectionedrecyclerviewadapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;
import ycl.livecore.utility.loadmore.LoadMoreAdapter;

@RunWith(RobolectricTestRunner.class)
public class BaseSectionAdapterTest {

    /**
     * A section whose content count is the size of its items list and which records every
     * in-section position it is asked to bind.
     */
    private static class Products extends Section {
        final List<String> items = new ArrayList<>();
        final List<Integer> bound = new ArrayList<>();

        Products() {
            super(R.layout.daltarex_unit_shopping_list_item, R.layout.daltarex_item_loading, R.layout.daltarex_item_no_data_available);
        }

        @Override
        public int getContentItemsTotal() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new BaseSectionAdapter.Holder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            bound.add(position);
        }
    }

    @Test
    public void rowsFollowEachSectionsStateAndTheLoadMoreRowAsksForMore() {
        BaseSectionAdapter adapter = new BaseSectionAdapter();
        Products first = new Products();
        Products second = new Products();
        adapter.addSection("first", first);
        adapter.addSection("second", second);

        first.setState(Section.State.LOADING);
        second.items.add("a");
        second.items.add("b");
        // The first section, in LOADING state, contributes 1 row and the second section
        // contributes 2 items, so there are 3 rows.
        assertEquals(3, adapter.getItemCount());
        assertEquals("loading row of the first section", 2, adapter.getItemViewType(0));
        assertEquals("items of the second section", 5 + 4, adapter.getItemViewType(2));

        first.setState(Section.State.FAILED);
        first.setVisible(false);
        // The first section is now hidden and contributes nothing, so global position 1 is the
        // second section's position 1. The null holder is harmless because Products ignores it.
        adapter.onBindViewHolder(null, 1);
        assertEquals("position within the section", List.of(1), second.bound);

        List<String> asked = new ArrayList<>();
        LoadMoreAdapter more = new LoadMoreAdapter(null, adapter, () -> asked.add("more"));
        // The adapter's 2 rows plus the load-more row make 3.
        assertEquals(3, more.getItemCount());
        assertEquals(LoadMoreAdapter.VIEW_TYPE_LOAD_MORE, more.getItemViewType(2));
        // Binding the load-more row, at index 2, is what calls the request callback.
        more.onBindViewHolder(null, 2);
        assertEquals(List.of("more"), asked);
        more.setHasMore(false);
        // setHasMore(false) removes the trailing row, leaving the adapter's own 2 rows.
        assertEquals(2, more.getItemCount());
    }
}
