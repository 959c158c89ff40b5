/*
 * Checks that a preview set up for a portrait 1080x1920 view on a back camera mounted at 90
 * degrees gets 1280x720, even though the larger 1600x1200 is offered first. Turned by 90 degrees
 * the view is 1920x1080, a 16:9 shape (1.78) like 1280x720, while 1600x1200 is 4:3 (1.33).
 */
package com.pf.cameraview.utils;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraConfiguratorTest {

    @Test
    public void aPortraitFullHdViewGetsTheWidePreviewSizeThatFollowsALarger43One() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
        // Starts the shadow's size list afresh, so only the two sizes added next are offered, in
        // that order.
        shadowParameters.initSupportedPreviewSizes();
        shadowParameters.addSupportedPreviewSize(1600, 1200);
        shadowParameters.addSupportedPreviewSize(1280, 720);
        shadowParameters.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        // layout sets the 1080x1920 size directly, with no window and no measure pass.
        view.layout(0, 0, 1080, 1920);

        CameraConfigurator.configurePreview(0, camera, view);

        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
    }
}
