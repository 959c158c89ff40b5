package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes.EyelashesPanel;

@RunWith(RobolectricTestRunner.class)
public class EditorEyelashesPanelTest {

    @Test
    public void theEyelashesPanelOpensInTheEditorWithItsTabsReady() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();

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
