package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.renvivel.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.GpuBenchmarkActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

/** The skin care camera, started once the app is initialized, as the acne camera is. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {

    @Test
    public void opensTheSkinCareCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent intent = new Intent(Globals.getInstance(), SkinCareActivity.class)
                .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), true);

        SkinCareActivity activity = Robolectric.buildActivity(SkinCareActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof SkinCareFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        // No result is showing before a capture (resume then resets the preview): no result image, no diary button.
        assertFalse(activity.findViewById(R.id.detail_image).isShown());
        assertFalse(activity.findViewById(R.id.skinDiaryBtn).isShown());
        // The controls lie over the preview, on the screen: the back and camera buttons, the face
        // checks and the score panel.
        for (int id : new int[]{R.id.cameraBackButton, R.id.cameraFacingButton, R.id.detectLightingPanel, R.id.scorePanel}) {
            assertTrue(activity.getResources().getResourceEntryName(id), onScreen(activity.findViewById(id)));
        }
        // Back leaves the camera (this start asks to finish on back).
        activity.findViewById(R.id.cameraBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The device's front camera: each preview started gives a few frames (a plain grey picture),
     * and the camera previewing now gives more when asked (frames).
     */
    @Implements(Camera.class)
    public static class PreviewCamera extends ShadowCamera {
        static PreviewCamera previewing;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
            frames();
        }

        void frames() {
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0x80);
            for (int i = 0; i < 3; i++) {
                invokePreviewCallback(frame);
            }
        }
    }

    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    private static String skinLog(Date time, int totalScore, int skinAge) {
        SkinCareDaily.SkinRecordBase record = new SkinCareDaily.SkinRecordBase();
        record.time = time;
        record.totalScore = totalScore;
        record.skinAge = skinAge;
        record.spot = record.wrinkle = record.texture = record.darkCircle = totalScore;
        return Model.toJsonString(record);
    }

    /**
     * A signed-in user with analyses saved yesterday and today (on the server): the camera shows
     * its preview once the device gives the surface and frames (the renderer takes the surface's
     * size and draws), with no face found in them, and its diary button opens the diary with
     * today's record.
     */
    @Test
    // Its own sandbox: the launcher's start keeps the content server's service URLs in static
    // state, which the tests of the shared sandbox would otherwise find.
    @Config(shadows = PreviewCamera.class, instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.skincare")
    public void thePreviewShowsAndTheDiaryButtonOpensTheUsersRecords() throws Exception {
        // The instrumented diary reads the sandbox's clock for today; it shows the date the records have.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        try (StandIns servers = new StandIns()) {
            Date today = new Date();
            Date yesterday = new Date(today.getTime() - 24L * 3600 * 1000);
            servers.social.addAccount("eve@example.com", "secret1", 9L, "Eve");
            servers.social.addSkinLog(9L, "SkinCare", SkinCareDaily.formatFileTimestampWithZone(yesterday), skinLog(yesterday, 70, 30));
            servers.social.addSkinLog(9L, "SkinCare", SkinCareDaily.formatFileTimestampWithZone(today), skinLog(today, 85, 27));
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertTrue(AppSignIn.logIn(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get(), "eve@example.com", "secret1"));

            ActivityController<SkinCareActivity> controller = Robolectric.buildActivity(SkinCareActivity.class,
                    new Intent(Globals.getInstance(), SkinCareActivity.class)).setup();
            SkinCareActivity activity = controller.get();
            // The first camera measures the GPU first; its result comes back to the camera.
            ShadowActivity.IntentForResult benchmark = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.intent.getComponent().getClassName());
            controller.pause().stop();
            GpuBenchmarkActivity measuring = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark.intent).setup().get();
            assertTrue(waitUntil(measuring::isFinishing));
            shadowOf(activity).receiveResult(benchmark.intent, shadowOf(measuring).getResultCode(), null);
            controller.restart().start().resume();
            // The device gives the preview its surface and size; the camera's frames follow.
            SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
                callback.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
            }
            assertTrue(waitUntil(() -> preview.getAlpha() == 1f));
            // The engine finds no face in the frames: the face checks stay off, the hint asks for
            // the face in the circle, the score panel is dimmed with no score and no countdown
            // starts, so no shot is taken.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            PreviewCamera.previewing.frames();
            TextView hint = activity.findViewById(R.id.faceCenterWaringText);
            assertTrue(onScreen(hint));
            assertEquals(activity.getString(R.string.skin_care_keep_your_face_inside_the_circle), hint.getText().toString());
            for (int id : new int[]{R.id.detectLightingPanel, R.id.detectFacePanel, R.id.detectFaceInCirclePanel}) {
                assertFalse(activity.findViewById(id).isEnabled());
            }
            View scores = activity.findViewById(R.id.scorePanel);
            assertTrue(waitUntil(() -> scores.getAlpha() < 1f));
            assertFalse(scores.isActivated());
            assertFalse(activity.findViewById(R.id.countdownTextView).isShown());
            assertFalse(activity.findViewById(R.id.detail_image).isShown());

            View diaryButton = activity.findViewById(R.id.cameraDailyButton);
            assertTrue(waitUntil(() -> onScreen(diaryButton)));
            diaryButton.performClick();
            Intent diaryIntent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SkinCareDailyActivity.class.getName(), diaryIntent.getComponent().getClassName());
            ActivityController<SkinCareDailyActivity> diaryController = Robolectric.buildActivity(SkinCareDailyActivity.class, diaryIntent).setup();
            SkinCareDailyActivity diary = diaryController.get();
            TextView score = diary.findViewById(R.id.skin_care_all).findViewById(R.id.score_value);
            assertTrue(waitUntil(() -> "85".contentEquals(score.getText())));
            assertEquals("27", ((TextView) diary.findViewById(R.id.record_skin_age)).getText().toString());
            assertTrue(diary.findViewById(R.id.line_chart_view).isShown());
            diaryController.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }

    /** Shown with a size, inside the window. */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight();
    }
}
