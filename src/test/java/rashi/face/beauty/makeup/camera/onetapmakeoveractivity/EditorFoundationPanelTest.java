package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation.FoundationPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorFoundationPanelTest {

    @Test
    public void theFoundationPanelOpensInTheEditorWithItsPalettes() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        CameraActivityTest.addDownloadedPalettes();

        // as the makeup menu opens a feature's panel
        FoundationPanel panel = new FoundationPanel();
        editor.replacePanel(panel).commitAllowingStateLoss();

        // the 'none' row and the two foundation palettes
        DevicePhotos.waitFor(() -> panel.getView() != null
                && DevicePhotos.showsRows(panel.getView().findViewById(R.id.colorGridView))
                && ((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getChildCount() == 3);
        assertEquals(3, ((RecyclerView) panel.getView().findViewById(R.id.colorGridView)).getChildCount());
    }
}
