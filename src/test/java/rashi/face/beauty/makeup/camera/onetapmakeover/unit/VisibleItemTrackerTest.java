/*
 * Builds a RecyclerView of ten fixed-height rows in a 400 by 300 window and checks that
 * VisibleItemTracker reports each position the first time it is on screen. A repeat call with
 * nothing changed must report nothing. After a scroll, the queued UI-thread work is drained and
 * the list is laid out again, and position 5 must then be reported.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VisibleItemTrackerTest {

    /** Shown items are reported once; after a scroll only the ones that came into view are. */
    @Test
    public void reportsItemsAsTheyComeIntoView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gives ten rows 100 pixels high, so a 300-pixel-high list shows rows 0, 1 and
        // 2, which is the first report expected below.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(400, 300));
        // Without this pass the RecyclerView has no child views yet, so there would be nothing
        // visible when the tracker is created.
        layout(recyclerView);

        VisibleItemTracker tracker = new VisibleItemTracker(recyclerView);
        assertEquals(Arrays.asList(0, 1, 2), tracker.getNewlyVisiblePositions());
        // A second call with no scroll gives an empty list, so positions already reported are
        // remembered between calls.
        assertEquals(Collections.emptyList(), tracker.getNewlyVisiblePositions());

        RecyclerViewScrollUtils.scrollToPosition(recyclerView, 5);
        // Runs queued and delayed UI-thread tasks so that work posted by the scroll is done before
        // the list is laid out again.
        org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        layout(recyclerView);
        // Only position 5 is checked, because which neighbours are newly in view depends on where
        // the scroll leaves the list.
        assertTrue(tracker.getNewlyVisiblePositions().contains(5));
    }

    /**
     * Measures and lays out with exact specs that match the 400 by 300 content size, so the number
     * of rows on screen stays fixed.
     */
    private static void layout(RecyclerView recyclerView) {
        recyclerView.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 300);
    }
}
