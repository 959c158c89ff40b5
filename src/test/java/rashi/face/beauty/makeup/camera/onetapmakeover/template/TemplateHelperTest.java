/*
 * Saves a 40 by 40 shot as a user look, numbers it with TemplateHelper.saveTemplate, then checks
 * that PanelDataCenter lists it as user-made with a thumbnail file still present.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.PhotoExportHelper;

/** The camera's "save my look" (CameraRedirectPageUnit.saveCurrentLook): the shot is saved as a look, then numbered. */
@RunWith(RobolectricTestRunner.class)
public class TemplateHelperTest {

    @Test
    public void aNumberedSavedLookKeepsItsThumbnail() throws Exception {
        Bitmap shot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The save is asynchronous; get waits up to ten seconds for the guid, so numbering starts
        // only after the save has finished.
        String guid = PhotoExportHelper.saveLook(null, shot, "My Look", true).get(10, TimeUnit.SECONDS);

        TemplateHelper.saveTemplate(guid);

        YMKPrimitiveData.PrimitiveResult look = PanelDataCenter.getLookItem(guid);
        assertEquals(PanelDataCenter.LookType.USERMADE, PanelDataCenter.getLook(guid));
        // The thumbnail path is the failure message, naming the missing file.
        assertTrue(look.getThumbnailPath(), new File(look.getThumbnailPath()).isFile());
    }
}
