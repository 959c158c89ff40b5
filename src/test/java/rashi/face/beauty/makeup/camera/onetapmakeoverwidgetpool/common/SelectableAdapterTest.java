/*
 * Exercises the selection rules of BaseRecyclerAdapter over three items and no view holder
 * factories. select reports whether the selection changed and refuses a position out of range.
 * getFirstSelectedPosition returns the earliest-selected position still selected rather than the
 * lowest one. selectSingle(-1) clears every selection.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {

    @Test
    public void firstSelectedIsTheEarliestStillSelectedAndOutOfRangeIsRejected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same empty item fills all three positions, so selection is told apart by position,
        // not by item.
        BaseRecyclerAdapter.ListItem item = new BaseRecyclerAdapter.ListItem() {
        };
        BaseRecyclerAdapter<BaseRecyclerAdapter.ListItem, SelectableAdapter.SelectableViewHolder> adapter =
                new BaseRecyclerAdapter<>(activity,
                        Collections.<SelectableAdapter.ViewHolderFactory<SelectableAdapter.SelectableViewHolder>>emptyList(),
                        Arrays.asList(item, item, item));

        assertEquals(-1, adapter.getFirstSelectedPosition());
        assertTrue(adapter.select(2));
        assertTrue(adapter.select(0));
        assertFalse(adapter.select(2));
        assertFalse(adapter.select(3));
        // 2 was selected before 0, so it counts as first although 0 is lower.
        assertEquals(2, adapter.getFirstSelectedPosition());

        assertTrue(adapter.deselect(2));
        assertEquals(0, adapter.getFirstSelectedPosition());

        assertTrue(adapter.selectSingle(-1));
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(adapter.areAllSelected());
    }
}
