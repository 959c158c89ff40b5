/*
 * Checks that binding position 1 puts its label on the radio button and that clicking it reports
 * index 1 to the listener. It then checks that the adapter keeps that choice.
 */
package ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioOptionAdapterTest {

    @Test
    public void clickingAnOptionChecksItAndTellsTheListener() {
        RadioOptionAdapter adapter = new RadioOptionAdapter(Arrays.asList("one", "two"), 0);
        List<Integer> picked = new ArrayList<>();
        adapter.setItemClickListener((view, index) -> picked.add(index));
        // The parent is only used for inflating holders. It is never measured or laid out.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        RadioOptionAdapter.RadioViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(second, 1);
        assertEquals("two", second.radioButton.getText().toString());
        second.radioButton.performClick();

        assertEquals(List.of(1), picked);
        // The test binds a fresh holder instead of re-reading `second`, which shows that the
        // checked state lives in the adapter and not in a reused view.
        RadioOptionAdapter.RadioViewHolder rebound = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(rebound, 1);
        assertTrue(rebound.radioButton.isChecked());
    }
}
