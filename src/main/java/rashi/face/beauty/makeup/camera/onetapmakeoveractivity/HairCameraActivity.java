/*
 * Camera activity that, on each pause, records "hairDyeCameraView" as the paused page in the
 * shared Globals instance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public class HairCameraActivity extends CameraActivity {
    @Override
    protected void onPause() {
        super.onPause();

        Globals.getInstance().setPausedPage("hairDyeCameraView");
    }
}
