package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationRedirectActivityTest {

    @Test
    public void theReminderOpensTheConsultationPageOnceTheServerTakesTheApp() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            servers.consultation.addBrand(7, "Lux", 0);
            // As the service-hours reminder opens it (OneOnOneRemindReceiver).
            Intent intent = VideoConsultationRedirectActivity.createIntent(RuntimeEnvironment.getApplication(),
                    new VideoConsultationRedirectActivity.LaunchRequest.Builder(
                            VideoConsultationUtility.buildConsultationUri(YMKOneToOneConsultationEvent.Source.REMINDER),
                            VideoConsultationRedirectActivity.RedirectPage.TILE).build());
            Activity activity = Robolectric.buildActivity(VideoConsultationRedirectActivity.class, intent).setup().get();
            Intent next = null;
            for (int i = 0; i < 250 && next == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
            }

            assertEquals(VideoConsultationUserActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
