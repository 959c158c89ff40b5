package w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalGridViewTest {

    /**
     * Checks HorizontalGridView's list-like behavior. It builds one child per adapter item without
     * any layout pass. In single-choice mode it keeps one checked item and marks that child
     * activated. Item clicks reach the listener, and the child count follows later adapter
     * changes.
     */
    @Test
    public void singleChoiceChecksOneItemAndClicksReachTheListener() {
        HorizontalGridView grid = new HorizontalGridView(RuntimeEnvironment.getApplication());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c")));
        grid.setAdapter(adapter);
        assertEquals(3, grid.getChildCount());

        grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        grid.setItemChecked(0, true);
        // In single-choice mode, checking position 2 unchecks position 0.
        grid.setItemChecked(2, true);
        assertFalse(grid.isItemChecked(0));
        assertTrue(grid.getChildAt(2).isActivated());
        assertEquals(2, grid.getCheckedItemPosition());

        List<Integer> clicked = new ArrayList<>();
        grid.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        assertTrue(grid.performItemClick(grid.getChildAt(1), 1, 1));
        assertEquals(List.of(1), clicked);

        // ArrayAdapter.add notifies observers by default, so the grid rebuilds its children here
        // without any further call.
        adapter.add("d");
        assertEquals("the grid follows its adapter", 4, grid.getChildCount());
    }
}
