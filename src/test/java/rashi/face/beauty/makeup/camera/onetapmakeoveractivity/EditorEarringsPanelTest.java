package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EarringsPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorEarringsPanelTest {

    @Test
    public void theEarringsPanelOpensInTheEditorWithItsPatterns() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();

        // as the makeup menu opens a feature's panel
        editor.replacePanel(new EarringsPanel()).commitAllowingStateLoss();
        // the pattern list gets its adapter once the SKU's patterns are read
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
            return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 0;
        });

        RecyclerView patterns = editor.findViewById(R.id.patternRecyclerView);
        assertTrue(patterns.isShown());
        assertTrue(patterns.getAdapter().getItemCount() > 0);
        // the list lays its patterns out as rows
        assertTrue(DevicePhotos.showsRows(patterns));
    }
}
