package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig.WigPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorWigPanelTest {

    @Test
    public void theWigPanelOpensInTheEditorAndShowsItsPatterns() throws Exception {
        DevicePhotos.install();
        StatusManager.getInstance().setImageId(DevicePhotos.PHOTO_ID, LibraryViewFragment.sessionUuid);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());

        // as the makeup menu opens a feature's panel
        editor.replacePanel(new WigPanel()).commitAllowingStateLoss();
        // the pattern list holds the none item and the wigs
        DevicePhotos.waitFor(() -> {
            RecyclerView patterns = editor.findViewById(R.id.patternGridView);
            return patterns != null && patterns.getAdapter() != null && patterns.getAdapter().getItemCount() > 1;
        });

        RecyclerView patterns = editor.findViewById(R.id.patternGridView);
        assertTrue(patterns.isShown());
        assertTrue(patterns.getAdapter().getItemCount() > 1);
    }
}
