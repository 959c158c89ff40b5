package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class EditorMenuToolbarTest {

    @Test
    public void theMenuOpensTheWigPanelWithItsPatterns() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);

        // the menu's Hair style entry (scrolled to) opens the wig panel
        DevicePhotos.waitFor(() -> click(menu, editor.getString(R.string.beautifier_hair_style)));
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternGridView);
            return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 1;
        });

        RecyclerView patterns = editor.findViewById(R.id.patternGridView);
        assertTrue(patterns.isShown());
        assertTrue(patterns.getAdapter().getItemCount() > 1);
    }

    @Test
    public void theMenuOpensTheColourPanelsWithTheirColours() throws Exception {
        // lipstick, foundation, blush, eyeliner, eye colour (its patterns) and eyebrows: each panel lays its list out as rows
        int[][] entries = {{R.string.beautifier_lip_stick, R.id.colorGridView}, {R.string.beautifier_skin_whiten, R.id.colorGridView},
                {R.string.beautifier_complexion, R.id.colorGridView}, {R.string.beautifier_eye_lines, R.id.colorGridView},
                {R.string.beautifier_eye_contact, R.id.patternGridView}, {R.string.beautifier_eye_brow, R.id.colorGridView}};
        for (int[] entry : entries) {
            EditViewActivity editor = DevicePhotos.openEditor();
            RecyclerView menu = editor.findViewById(R.id.makeupMenu);
            DevicePhotos.waitFor(() -> click(menu, editor.getString(entry[0])));
            DevicePhotos.waitFor(() -> {
                RecyclerView list = editor.findViewById(entry[1]);
                return list != null && list.getAdapter() != null && DevicePhotos.showsRows(list);
            });

            RecyclerView list = editor.findViewById(entry[1]);
            assertTrue(editor.getString(entry[0]), list.isShown() && DevicePhotos.showsRows(list));
            editor.finish();
        }
    }

    /** Taps the menu entry showing the text (its clickable row), else scrolls the menu on; whether it tapped. */
    private static boolean click(RecyclerView menu, String text) {
        DevicePhotos.showsRows(menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View title = find(menu.getChildAt(i), text);
            if (title != null) {
                View row = title;
                while (!row.hasOnClickListeners()) {
                    row = (View) row.getParent();
                }
                return row.performClick();
            }
        }
        menu.scrollBy(menu.getWidth() / 2, 0);
        return false;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
