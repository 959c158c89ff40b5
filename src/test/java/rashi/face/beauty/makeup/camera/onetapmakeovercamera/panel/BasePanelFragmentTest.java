package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

/** The live camera's looks panel: a tap on a look makes it the camera's look. */
@RunWith(RobolectricTestRunner.class)
public class BasePanelFragmentTest {

    @Test
    public void tappedLookIsAppliedAndSelected() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A downloaded look: its template in the download folder, read in as the look download does.
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_rose");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><preset guid=\"look_rose\""
                + " supported_mode=\"all\"><name><def>Rose</def><enu>Rose</enu></name></preset></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new android.content.Intent().setClassName(Globals.getInstance(), CameraActivity.class.getName()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        BasePanelFragment panel = (BasePanelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        RecyclerView looks = activity.findViewById(R.id.cameraLookRecyclerView);
        assertEquals(2, looks.getChildCount());

        tap(looks.getChildAt(1));
        ShadowLooper.idleMainLooper();

        assertEquals(1, panel.getLooksAdapter().getSelectedPosition());
        assertEquals("look_rose", ((CameraCtrl) panel.getCamera()).getSelectedLook());
        // The looks kept in memory outlive the test: later tests' look lists would show this one.
        PanelDataCenter.remove("look_rose");
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
