/*
 * Drives two test-settings screens under Robolectric. The photo output size page's list is checked
 * by its row count, its first title and its last value. On the camera page, after a back camera is
 * registered with the camera shadow, the first row names that camera. Tapping the row starts a
 * chooser around a send intent that carries text.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import com.pf.makeupcam.utility.CameraUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.PreferenceView;

/** The test settings' device pages: the photo output sizes and the cameras. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoScreensTest {

    @Test
    public void outputSizePageListsEachQualityAndTheLimits() {
        PhotoOutputSizeInfoActivity page = Robolectric.buildActivity(PhotoOutputSizeInfoActivity.class).setup().get();
        ViewGroup list = page.findViewById(R.id.list_output_size_info);
        // Normal and Smart HD, then texture length, texture size, camera resolution, memory criteria
        assertEquals(6, list.getChildCount());
        assertEquals(page.getString(R.string.photo_quality_normal),
                ((TextView) list.getChildAt(0).findViewById(R.id.item_goto_left_text)).getText().toString());
        assertEquals("NORMAL", ((PreferenceView) list.getChildAt(5)).getValue().toString());
    }

    @Test
    public void cameraPageListsEachCameraAndSharesItsParameters() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera at id 0 with Robolectric's camera shadow, so the page
        // has a camera to list.
        ShadowCamera.addCameraInfo(0, back);
        CameraUtils.initialize(null); // the camera controllers keep the cameras read by an earlier test
        ShowAllCameraInfoActivity page = Robolectric.buildActivity(ShowAllCameraInfoActivity.class).setup().get();
        ViewGroup list = page.findViewById(R.id.list_show_all_camera_info);
        // The list fills later, so this polls up to 200 times, 20 ms apart (about 4 s), idling the
        // main looper until a row exists.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PreferenceView row = (PreferenceView) list.getChildAt(0);
        assertEquals(page.getString(R.string.test_setting_back_camera), row.getValue().toString());

        row.performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT; only non-empty text is required, not
        // any given content.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
