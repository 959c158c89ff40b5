/*
 * Two checks on ConsultationModeUnit: a launch carrying a BrandId extra puts the app in that
 * brand's mode and restarts LauncherActivity, and the test-log helpers write message and error
 * lines to the consultation log file.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.LocaleNames;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class ConsultationModeUnitTest {

    /**
     * The launcher started with a brand (its BrandId extra, as a brand's caller sends it) enters that brand's mode,
     * not consultation, and starts again; the SKUs are keyed by the brand's locale name.
     */
    @Test
    public void theLauncherWithABrandEntersItsBrandMode() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("BrandId", "chs");
        // setup takes the activity through create, start and resume, so the launcher acts on the
        // extra here.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent again = null;
        // The restart may arrive later, so the loop polls up to 250 times, 20 ms apart (about five
        // seconds), idling the main looper each pass until a started intent names
        // LauncherActivity; any other started intent is skipped.
        for (int i = 0; i < 250 && (again == null || !LauncherActivity.class.getName().equals(again.getComponent().getClassName())); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            again = shadowOf(launcher).getNextStartedActivity();
        }
        // If the loop ran out with no match, this line fails, or throws when again is still null.
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("chs", ConsultationModeUnit.getCurrentBrandId());
        assertFalse(ConsultationModeUnit.isConsultationMode());
        assertEquals(LocaleNames.getLocaleName(Locale.CHINA), ConsultationKeyProvider.currentKey());
    }

    @Test
    public void testMessagesGoToTheConsultationLogFile() throws Exception {
        ConsultationLogger.refreshLogger();
        ConsultationModeUnit.logTestMessage("Test_Log", "start download sku");
        ConsultationModeUnit.logTestError("Test_Log", "download sku failed", new IllegalStateException("offline"));

        // Reads log_2.txt in the Logger's log directory as UTF-8; the error entry is expected to
        // put the exception's toString on the line after the message.
        String log = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(com.torletro.beautycircle.utility.doserver.Logger.getLogDir(), "log_2.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("/Test_Log: start download sku"));
        assertTrue(log, log.contains("/Test_Log: download sku failed\njava.lang.IllegalStateException: offline"));
    }
}
