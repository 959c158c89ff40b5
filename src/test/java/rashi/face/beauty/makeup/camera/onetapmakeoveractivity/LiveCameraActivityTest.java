package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.torletro.contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraLipstickPanel;

/** The live and shop cameras as their links open them: the link's look (downloaded from the content server) or colour goes on. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The app set up, with a look (its lipstick 902040 and two lipstick colours) on the content server. */
    private void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        server = StandIns.content(folder.getRoot());
        addLook(server, "look-1", "<makeup version=\"3.0\"><lipstick><patterns><pattern guid=\"lipstick_gloss\"/></patterns><palettes>"
                + "<palette guid=\"lip_ruby\" color_intensities=\"60\"><colors><color>A01850</color></colors>"
                + "<patterns><pattern_guid>lipstick_gloss</pattern_guid></patterns></palette>"
                + "<palette guid=\"lip_pink\" color_intensities=\"60\"><colors><color>E080A0</color></colors>"
                + "<patterns><pattern_guid>lipstick_gloss</pattern_guid></patterns></palette>"
                + "</palettes></lipstick><preset guid=\"look-1\" supported_mode=\"all\"><name><def>Party</def></name>"
                + "<effect><effect_type>lipstick</effect_type><palette_guid>lip_ruby</palette_guid><color>902040</color>"
                + "</effect></preset><preset guid=\"look-smoky\" supported_mode=\"all\"><name><def>Smoky</def></name></preset></makeup>");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A look on the content server: its item among the natural looks, its template's zip at its download URL. */
    static void addLook(ContentServer server, String guid, String template) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("makeup_template.xml"));
            zip.write(template.getBytes("UTF-8"));
        }
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":1,\"guid\":\"" + guid + "\",\"name\":\"Party\",\"downloadurl\":\""
                + server.putFile("/" + guid + ".zip", bytes.toByteArray()) + "\"}");
    }

    /** The link as the system hands it on: to the activity that the manifest names for it. */
    static ActivityController<LiveCameraActivity> open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(LiveCameraActivity.class.getName(), target);
        ActivityController<LiveCameraActivity> camera = Robolectric.buildActivity(LiveCameraActivity.class,
                view.setClassName(RuntimeEnvironment.getApplication(), target)).setup();
        SurfaceView preview = camera.get().findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ShadowLooper.idleMainLooper();
        return camera;
    }

    /** The look's link downloads the look (its first use on the device) and puts it on. */
    @Test
    public void lookLinkPutsItsLookOn() throws Exception {
        setUp();
        LiveCameraActivity camera = openLook().get();

        assertEquals("look-1", BeautyRegistry.getCurrent().getStyle().getGuid());
        assertEquals(0xFF902040, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertEquals("look-1", ((CameraCtrl) ((rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment) panel).getCamera()).getSelectedLook());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lipstickLinkPutsItsColourOn() throws Exception {
        setUp();
        // the look's download brought the colours
        openLook().pause().stop().destroy();
        // lip_ruby is the colour list's second row (the last palette read is the first)
        LiveCameraActivity camera = open("ymk://action_makeupcam/lipstick?PaletteGuid=lip_ruby").get();

        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK) != null
                && BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor() == 0xFFA01850);
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel);
        assertEquals(0xFFA01850, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());

        // another colour; the lipstick opened again from the menu marks it, and the link's colour goes back on
        CameraActivityTest.pickColor(CameraActivityTest.openedColors(camera, 3), 1, BeautyMode.LIP_STICK, 0xFFE080A0);
        CameraActivityTest.openFromMenu(camera, 2);
        RecyclerView colors = CameraActivityTest.openedColors(camera, 3);
        assertTrue(colors.findViewHolderForAdapterPosition(1).itemView.isActivated());
        // the screen shows the mark (a white ring) on that colour only
        assertEquals(0xFFFFFFFF, CameraActivityTest.cornerPixel(colors.findViewHolderForAdapterPosition(1).itemView));
        assertNotEquals(0xFFFFFFFF, CameraActivityTest.cornerPixel(colors.findViewHolderForAdapterPosition(2).itemView));
        CameraActivityTest.pickColor(colors, 2, BeautyMode.LIP_STICK, 0xFFA01850);
    }

    /** After a look with no lipstick, the lipstick panel marks no colour, and one tap on a colour puts it on. */
    @Test
    public void firstTapPutsALipstickOnWhenNoneIsOn() throws Exception {
        setUp();
        openLook().pause().stop().destroy();
        CameraActivity camera = CameraActivityTest.fromLauncher();
        RecyclerView looks = camera.findViewById(R.id.cameraLookRecyclerView);
        DevicePhotos.waitFor(() -> CameraActivityTest.rowShowing(looks, "Smoky") != null);
        CameraActivityTest.tap(CameraActivityTest.rowShowing(looks, "Smoky"));
        DevicePhotos.waitFor(() -> "look-smoky".equals(BeautyRegistry.getCurrent().getStyle().getGuid()));
        assertFalse(BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));

        // the makeup tab's menu: lipstick
        ((RecyclerView) camera.findViewById(R.id.categoryRecyclerView)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView menu = camera.findViewById(R.id.live_makeup_menu_recycler_view);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(menu) && menu.findViewHolderForAdapterPosition(2) != null);
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView colors = CameraActivityTest.openedColors(camera, 3);
        assertFalse(colors.findViewHolderForAdapterPosition(1).itemView.isActivated());
        CameraActivityTest.pickColor(colors, 1, BeautyMode.LIP_STICK, 0xFFE080A0);
    }

    /**
     * A look held opens its menu; a press that the look list takes over as a drag (the look gets the cancel) opens
     * none, however long the finger stays.
     */
    @Test
    public void aDragOnTheLooksOpensNoLookMenu() throws Exception {
        setUp();
        openLook().pause().stop().destroy();
        CameraActivity camera = CameraActivityTest.fromLauncher();
        RecyclerView looks = camera.findViewById(R.id.cameraLookRecyclerView);
        DevicePhotos.waitFor(() -> CameraActivityTest.rowShowing(looks, "Smoky") != null);
        int[] at = new int[2];
        CameraActivityTest.rowShowing(looks, "Smoky").getLocationInWindow(at);
        float x = at[0] + 10;
        float y = at[1] + 10;
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        touch(looks, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu != null && menu.isShowing());
        menu.dismiss();
        touch(looks, MotionEvent.ACTION_UP, x, y);

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        touch(looks, MotionEvent.ACTION_DOWN, x, y);
        touch(looks, MotionEvent.ACTION_MOVE, x + 60, y);
        touch(looks, MotionEvent.ACTION_MOVE, x + 120, y);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertSame(menu, ShadowDialog.getLatestDialog());
        touch(looks, MotionEvent.ACTION_UP, x + 120, y);
    }

    /** A touch event at the window's point, through the screen. */
    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The look's link, once the look it downloaded is on. */
    private static ActivityController<LiveCameraActivity> openLook() throws Exception {
        ActivityController<LiveCameraActivity> camera = open("ymk://action_trymakeupcamlooks/?Guid=look-1");
        DevicePhotos.waitFor(() -> "look-1".equals(BeautyRegistry.getCurrent().getStyle().getGuid()) && BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        return camera;
    }

    /**
     * The shop camera's link (the premium looks' shop look, the consultation history's try-it) puts the
     * look on, in a registry of its own that is dropped when the camera closes.
     */
    @Test
    public void shopCameraLinkPutsItsLookOn() throws Exception {
        setUp();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action/shopmakeupcam/look?Guid=look-1"));
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Intent shop = shadowOf(Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get()).getNextStartedActivity();
        assertEquals(ShopCameraActivity.class.getName(), shop.getComponent().getClassName());

        ActivityController<ShopCameraActivity> controller = Robolectric.buildActivity(ShopCameraActivity.class, shop).setup();
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
        assertEquals("look-1", BeautyRegistry.getCurrent().getStyle().getGuid());
        assertEquals(0xFF902040, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());
        controller.pause().stop().destroy();
        assertSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
    }

    @Test
    public void unknownPaletteIsSaidSo() throws Exception {
        setUp();
        open("ymk://action_makeupcam/lipstick?PaletteGuid=lip_gone");

        DevicePhotos.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.item_not_available), ShadowToast.getTextOfLatestToast());
    }
}
