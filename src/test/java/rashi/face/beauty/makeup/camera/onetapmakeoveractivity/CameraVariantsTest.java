package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairCategoryPanel;

/** The makeup camera's hair-dye and shop forms. */
@RunWith(RobolectricTestRunner.class)
public class CameraVariantsTest {

    private static void runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The hair camera opens on the hair colours; a picked colour dyes the hair. */
    @Test
    public void hairCameraDyesTheHairWithThePickedColour() throws Exception {
        runSplash();
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/hair_tones");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><hair_dye><palettes>"
                + "<palette guid=\"hair_copper\" color_intensities=\"60\"><colors><color>A04020</color></colors></palette>"
                + "</palettes></hair_dye></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        HairCameraActivity camera = Robolectric.buildActivity(HairCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(panel instanceof CameraHairCategoryPanel);
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 2
                && panel.getView().findViewById(R.id.livePanelCloseBtnContainer).hasOnClickListeners());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DevicePhotos.showsRows(colors);
        colors.findViewHolderForAdapterPosition(1).itemView.performClick();
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().isEnabled(BeautyMode.HAIR_DYE));

        assertTrue(BeautyRegistry.getCurrent().isEnabled(BeautyMode.HAIR_DYE));
        assertEquals(0xFFA04020, BeautyRegistry.getCurrent().getEffect(BeautyMode.HAIR_DYE).getColor());
    }

    /** The shop camera keeps its makeup in a registry of its own, dropped when it closes. */
    @Test
    public void shopCameraUsesItsOwnRegistry() throws Exception {
        runSplash();
        ActivityController<ShopCameraActivity> controller = Robolectric.buildActivity(ShopCameraActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cameraGLSurfaceView).getVisibility());
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());

        controller.pause().stop().destroy();
        assertSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
    }

    /** The AI advisor's try-look camera (from the AI result page) opens on its own registry too. */
    @Test
    public void aiBaTryLookCameraShowsThePreview() throws Exception {
        runSplash();
        ActivityController<AiBaTryLookCameraActivity> controller = Robolectric.buildActivity(AiBaTryLookCameraActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cameraGLSurfaceView).getVisibility());
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
        controller.pause().stop().destroy();
    }
}
