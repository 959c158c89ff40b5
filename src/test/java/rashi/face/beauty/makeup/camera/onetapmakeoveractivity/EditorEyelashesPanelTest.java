package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes.EyelashesPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorEyelashesPanelTest {

    @Test
    public void theEyelashesPanelOpensInTheEditorWithItsTabsReady() throws Exception {
        DevicePhotos.install();
        StatusManager.getInstance().setImageId(DevicePhotos.PHOTO_ID, LibraryViewFragment.sessionUuid);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        DevicePhotos.waitFor(() -> viewer.getReadyFuture().isDone());

        // as the makeup menu opens a feature's panel
        editor.replacePanel(new EyelashesPanel()).commitAllowingStateLoss();
        // the tabs are enabled once both SKU lists (eyelashes, mascara) are prepared
        DevicePhotos.waitFor(() -> {
            View mascaraTab = editor.findViewById(R.id.room_tab_mascara);
            return mascaraTab != null && mascaraTab.isEnabled();
        });

        assertTrue(editor.findViewById(R.id.room_tab_mascara).isEnabled());
        assertTrue(editor.findViewById(R.id.room_tab_eyelashes).isShown());
    }
}
