package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.Reminder;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

// Its own sandbox: the splash sets the app up (makeup database, settings) in static state that the
// tests of the shared sandbox would otherwise find already done.
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {

    @After
    public void leaveTheMeeting() {
        VideoConsultationUtility.getManager().leaveMeeting();
    }

    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    private static void startTheApp() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
    }

    /** Two brands, Lux with its advisor Ann online and Mira with Bea offline; Carl signs in and opens the reminder's brand wall. */
    private static Activity openTheBrandWall(StandIns servers) throws Exception {
        servers.consultation.addBrand(7, "Lux", 0);
        servers.consultation.addBrand(8, "Mira", 0);
        servers.consultation.addAdvisor(42, "Ann", 7, true);
        servers.consultation.addAdvisor(43, "Bea", 8, false);
        VideoConsultationUserActivityTest.logIn(servers, "carl@example.com", 6L, "Carl");
        Activity wall = Reminder.open();
        assertTrue(Reminder.waitFor(wall.getWindow().getDecorView(), "Mira"));
        return wall;
    }

    /** Calls the wall's brand: the call screen starts and shows the advisor, Ann, who answered. */
    private static ActivityController<VideoConsultationActivity> callFrom(Activity wall) throws InterruptedException {
        wall.findViewById(R.id.btnBrandCallMain).performClick();
        Intent[] meeting = new Intent[1];
        assertTrue(waitUntil(() -> {
            Intent next = shadowOf(wall).getNextStartedActivity();
            if (next != null && VideoConsultationActivity.class.getName().equals(next.getComponent().getClassName())) {
                meeting[0] = next;
            }
            return meeting[0] != null;
        }));
        ActivityController<VideoConsultationActivity> controller = Robolectric.buildActivity(VideoConsultationActivity.class, meeting[0]).setup();
        VideoConsultationActivity call = controller.get();
        // The device gives the preview its surface.
        SurfaceView preview = call.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        }
        TextView otherSide = call.findViewById(R.id.otherSideNameText);
        assertTrue(waitUntil(() -> otherSide.isShown() && "Ann".contentEquals(otherSide.getText())));
        return controller;
    }

    /**
     * From the brand wall (the reminder's) a customer calls the brand whose advisor is online: the call screen
     * (the consultation camera with its panels) creates the call on the consultation server, the
     * advisor answers, the call shows the advisor and ends when the customer leaves: the end shows the
     * call's length and the customer's rating of the advisor reaches the server. The brand
     * whose advisor is offline is not called: its card offers the online brand instead.
     */
    @Test
    public void aCustomerCallsTheOnlineAdvisorAndLeaves() throws Exception {
        startTheApp();
        try (StandIns servers = new StandIns()) {
            Activity wall = openTheBrandWall(servers);

            wall.findViewById(R.id.btnBrandCallSecondary).performClick();
            ShadowLooper.idleMainLooper();
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            assertEquals(wall.getString(R.string.call_now),
                    ((TextView) offer.findViewById(R.id.alertDialog_buttonPositive)).getText().toString());
            assertTrue(servers.consultation.getCallIds().isEmpty());
            offer.dismiss();

            long calledAt = System.currentTimeMillis();
            ActivityController<VideoConsultationActivity> controller = callFrom(wall);
            VideoConsultationActivity call = controller.get();
            String callId = servers.consultation.getCreatedCalls().get(0);
            assertEquals(servers.consultation.getCallIds().get(0), callId);
            assertEquals("joined", servers.consultation.getCallState(callId, 0));
            assertTrue(((RecyclerView) call.findViewById(R.id.categoryRecyclerView)).getChildCount() > 0);

            call.findViewById(R.id.leaveButton).performClick();
            assertTrue(waitUntil(() -> "leaved".equals(servers.consultation.getCallState(callId, 0))));
            // The call's end shows its length and asks for the customer's rating of the advisor, which the server keeps.
            assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing()));
            long lasted = (System.currentTimeMillis() - calledAt) / 1000;
            Dialog end = ShadowDialog.getLatestDialog();
            TextView title = end.findViewById(R.id.alertDialog_title);
            assertNotNull(title);
            assertTrue(title.getText().toString().startsWith("Ann"));
            String line = title.getText().toString().split("\n")[1];
            String[] length = line.substring(line.lastIndexOf(' ') + 1).split(":");
            assertTrue(line, Long.parseLong(length[0]) * 60 + Long.parseLong(length[1]) <= lasted);
            RecyclerView stars = end.findViewById(R.id.radio_group);
            stars.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            stars.layout(0, 0, 1080, stars.getMeasuredHeight());
            stars.getChildAt(4).performClick();
            end.findViewById(R.id.alertDialog_buttonPositive).performClick();
            assertTrue(waitUntil(() -> servers.consultation.getRating(callId) != null));
            assertEquals("5", servers.consultation.getRating(callId).get("rate"));
            controller.pause().stop().destroy();
        }
    }

    /**
     * In a call the customer taps the first makeup category (eyelashes): its panel opens and shows.
     */
    @Test
    public void aCustomerInACallOpensTheEyelashesPanel() throws Exception {
        startTheApp();
        try (StandIns servers = new StandIns()) {
            Activity wall = openTheBrandWall(servers);
            ActivityController<VideoConsultationActivity> controller = callFrom(wall);
            VideoConsultationActivity call = controller.get();

            ((RecyclerView) call.findViewById(R.id.categoryRecyclerView)).getChildAt(0).performClick();
            assertTrue(waitUntil(() -> {
                Fragment panel = call.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
                return panel instanceof LiveBaseFragment && ((LiveBaseFragment) panel).getBeautyMode() == BeautyMode.EYE_LASHES
                        && panel.getView().isShown();
            }));
            controller.pause().stop().destroy();
        }
    }
}
