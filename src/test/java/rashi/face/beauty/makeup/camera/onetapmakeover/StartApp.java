package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (see README): Globals comes from the manifest, the stand-ins
 * come up at the addresses the app's settings name (StandIns, with mounted external storage), the
 * launcher activity that the manifest names is started, and a PNG of its screen is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Globals globals = Globals.getInstance();
        System.out.println("[start] application: " + globals.getClass().getName());
        // The package manager resolves the launcher from the manifest, so the activity class is
        // never hard-coded.
        Intent launch = globals.getPackageManager().getLaunchIntentForPackage(globals.getPackageName());
        String launcher = launch.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(launcher).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] the launcher " + launcher + " is not built yet");
            return;
        }
        // try-with-resources calls StandIns.close, which stops the servers and frees their fixed
        // ports for the next test.
        try (StandIns standIns = new StandIns()) {
            System.out.println("[start] the stand-ins are up: BeautyCircle " + standIns.social.getInitUrl()
                    + ", content " + standIns.content.getDomain() + ", chat web and XMPP, consultation "
                    + standIns.consultation.getInitUrl() + ", live " + standIns.live.getInitUrl());
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Fifty rounds of a 20 ms sleep and an idle give background work about a second to
            // post its results to the main looper before the screen is drawn.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; with the 360x640 dp xxhdpi
            // qualifiers (a 3x scale) that is about 1080x1920 pixels.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            // The start.png system property overrides the output path; the relative default
            // resolves against the working directory.
            File out = new File(System.getProperty("start.png", "target/start-screen.png")).getAbsoluteFile();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument does not change the output.
                screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("[start] " + launcher + " is running; its screen is saved in " + out);
        }
    }
}
