package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveMakeupMenuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairCategoryPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

/** The live makeup camera as the launcher's tile opens it (ActivityHelper.startCameraActivity). */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** The app is set up by the splash, as for a camera started before the launcher ran it. */
    private static void runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static CameraActivity openCamera() throws Exception {
        runSplash();
        // A downloaded look's template brings foundation and hair colour palettes, read in as the look download does.
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_tones");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><skin_toner><palettes>"
                + "<palette guid=\"tone_ivory\" color_intensities=\"50\"><colors><color>F0D0B0</color></colors></palette>"
                + "<palette guid=\"tone_beige\" color_intensities=\"50\"><colors><color>D0A070</color></colors></palette>"
                + "</palettes></skin_toner><hair_dye><palettes><palette guid=\"hair_copper\" color_intensities=\"60\">"
                + "<colors><color>A04020</color></colors></palette></palettes></hair_dye></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().setClassName(Globals.getInstance(), CameraActivity.class.getName()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void opensWithPreviewAndPanels() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CameraActivity activity = openCamera();
        // The device gives the preview its surface.
        SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        assertEquals(View.VISIBLE, preview.getVisibility());
        LiveBaseFragment panel = (LiveBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(((CameraCtrl) panel.getCamera()).isCameraStarted());
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        // The tab bar: effects, hair, favourite looks, looks, makeup, premium.
        assertEquals(6, categories.getChildCount());
        RecyclerView looks = activity.findViewById(R.id.cameraPanelContainer).findViewById(R.id.cameraLookRecyclerView);
        assertTrue(looks.getChildCount() > 0);
    }

    @Test
    public void makeupTabOpensLiveMakeupMenu() throws Exception {
        CameraActivity activity = openCamera();
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);

        categories.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();

        RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);
        assertTrue(menu.getChildCount() > 0);
    }

    @Test
    public void makeupMenuRowOpensItsCategory() throws Exception {
        CameraActivity activity = openCamera();
        ((RecyclerView) activity.findViewById(R.id.categoryRecyclerView)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);

        // The first row is the foundation.
        menu.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertFalse(panel instanceof LiveMakeupMenuPanel);
        assertEquals(BeautyMode.SKIN_TONER, ((LiveBaseFragment) panel).getBeautyMode());
        // once its SKU unit is ready the panel lists its colours: the 'none' row and the two foundation palettes
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 3);
        assertEquals(3, colors.getChildCount());
        // its SKU init ran to the end (the picked palette's colours read before its row was drawn): the close button is wired
        assertTrue(panel.getView().findViewById(R.id.livePanelCloseBtnContainer).hasOnClickListeners());
    }

    @Test
    public void makeupMenuRowsOpenTheirPanelsWithColours() throws Exception {
        runSplash();
        // the blush, lipstick and face contour rows
        for (int row : new int[]{1, 2, 8}) {
            CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                    new Intent().setClassName(Globals.getInstance(), CameraActivity.class.getName())).setup().get();
            ShadowLooper.idleMainLooper();
            ((RecyclerView) activity.findViewById(R.id.categoryRecyclerView)).getChildAt(4).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);
            menu.scrollToPosition(row);
            DevicePhotos.showsRows(menu);

            menu.findViewHolderForAdapterPosition(row).itemView.performClick();
            ShadowLooper.idleMainLooper();

            Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            assertFalse(panel instanceof LiveMakeupMenuPanel);
            RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
            DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors));
            assertTrue(String.valueOf(row), DevicePhotos.showsRows(colors));
            activity.finish();
        }
    }

    @Test
    public void shotGoesToTheEditor() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity activity = openCamera();
        SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        activity.findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        // The shot's preview offers it to the editor.
        Dialog photo = ShadowDialog.getLatestDialog();
        photo.findViewById(R.id.makeupButton).performClick();
        ShadowLooper.idleMainLooper();

        Intent editor = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("IS_EFFECT_FLATTENED", false));
        assertTrue(LiveMakeupCtrl.getCapturedImage() != null);
    }

    @Test
    public void hairTabOpensHairPanel() throws Exception {
        CameraActivity activity = openCamera();
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);

        categories.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(panel instanceof CameraHairCategoryPanel);
        // the 'none' row and the hair colour palette
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 2);
        assertEquals(2, colors.getChildCount());
    }

    @Test
    public void firstOpenWithPermissionsMeasuresGpuFirst() throws Exception {
        Shadows.shadowOf(Globals.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraActivity activity = openCamera();

        Intent benchmark = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
    }
}
