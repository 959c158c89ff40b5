/*
 * Checks that DeleteFileAction.run removes an existing file and that a second run on the
 * now-missing file completes without throwing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteFileActionTest {

    @Test
    public void theFileGoesAndAMissingFileFailsNothing() throws Exception {
        // createTempFile makes a real file on disk, so the first assertion proves there is
        // something to delete.
        File file = File.createTempFile("capture", ".jpg");
        assertTrue(file.exists());
        new DeleteFileAction(file).run();
        assertFalse(file.exists());
        // Run again on the file that is gone: the stream must not fail.
        new DeleteFileAction(file).run();
    }
}
