package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest;
import com.torletro.contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveMakeupMenuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto.SharePhotoDialog;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairCategoryPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging.PremiumLookEffectPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ShareOptionsDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

/** The live makeup camera as the launcher's tile opens it (ActivityHelper.startCameraActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.FrameCamera.class)
public class CameraActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The device's camera; the test gives frames through the one that previews. */
    @Implements(Camera.class)
    public static class FrameCamera extends ShadowCamera {
        static FrameCamera previewing;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = this;
        }

        Camera.Size previewSize() {
            return getParameters().getPreviewSize();
        }
    }

    /** The app is set up by the splash, as for a camera started before the launcher ran it. */
    private static void runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The makeup of the tests, on the content server: a look whose template brings lipsticks, foundations, blushes,
     * hair colours (one, and two as a pattern of their own) and a second look, "Party night" (a lipstick); its look link (as LiveCameraActivityTest's) downloads it.
     */
    private void downloadMakeup() throws Exception {
        downloadMakeup(server = StandIns.content(folder.getRoot()));
    }

    /** The tests' makeup on the content server given, downloaded. */
    private static void downloadMakeup(ContentServer server) throws Exception {
        Shadows.shadowOf(Globals.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LiveCameraActivityTest.addLook(server, "look_tones", "<makeup version=\"3.0\"><lipstick><palettes>"
                + "<palette guid=\"lip_red\" color_intensities=\"60\"><colors><color>C02030</color></colors></palette>"
                + "<palette guid=\"lip_pink\" color_intensities=\"60\"><colors><color>E080A0</color></colors></palette>"
                + "</palettes></lipstick><skin_toner><palettes>"
                + "<palette guid=\"tone_ivory\" color_intensities=\"50\"><colors><color>F0D0B0</color></colors></palette>"
                + "<palette guid=\"tone_beige\" color_intensities=\"50\"><colors><color>D0A070</color></colors></palette>"
                + "</palettes></skin_toner><blush><patterns><pattern guid=\"blush_soft\"/></patterns><palettes>"
                + "<palette guid=\"blush_peach\" color_intensities=\"40\"><colors><color>F08070</color></colors>"
                + "<patterns><pattern_guid>blush_soft</pattern_guid></patterns></palette>"
                + "<palette guid=\"blush_rose\" color_intensities=\"40\"><colors><color>D05070</color></colors>"
                + "<patterns><pattern_guid>blush_soft</pattern_guid></patterns></palette></palettes></blush>"
                + "<hair_dye><patterns><pattern guid=\"hair_duo\"/></patterns><palettes><palette guid=\"hair_copper\" color_intensities=\"60\">"
                + "<colors><color>A04020</color></colors></palette><palette guid=\"hair_duo\"><colors><color>A04020</color><color>402010</color></colors>"
                + "<supported_patterns><pattern pattern_guid=\"hair_duo\"><color_references><color_reference palette_color_index=\"0\" color_intensity=\"60\""
                + " shine_intensity=\"50\"/><color_reference palette_color_index=\"1\" color_intensity=\"60\" shine_intensity=\"50\"/></color_references>"
                + "</pattern></supported_patterns></palette></palettes></hair_dye><preset guid=\"look_tones\" supported_mode=\"all\"><name><def>Tones</def></name></preset>"
                + "<preset guid=\"look_party\" supported_mode=\"all\"><name><def>Party night</def></name>"
                + "<effect><effect_type>lipstick</effect_type><palette_guid>lip_red</palette_guid><color>902040</color>"
                + "<color_intensity>60</color_intensity></effect></preset></makeup>");
        runSplash();
        ActivityController<LiveCameraActivity> link = LiveCameraActivityTest.open("ymk://action_trymakeupcamlooks/?Guid=look_tones");
        // the look on, and its makeup in (an earlier test's camera may have left the look's name on)
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().getStyle() != null && "look_tones".equals(BeautyRegistry.getCurrent().getStyle().getGuid())
                && !PanelDataCenter.getPaletteIds(BeautyMode.HAIR_DYE, 0).isEmpty());
        link.pause().stop().destroy();
    }

    /** The app set up (with the makeup downloaded, when asked), then the launcher's Camera button. */
    private CameraActivity openCamera(boolean makeup) throws Exception {
        if (makeup) {
            downloadMakeup();
        } else {
            runSplash();
        }
        return fromLauncher();
    }

    static CameraActivity fromLauncher() {
        LauncherActivity launcher = launcher();
        launcher.findViewById(R.id.launcher_camera_button).performClick();
        ShadowLooper.idleMainLooper();
        CameraActivity activity = (CameraActivity) Robolectric.buildActivity(CameraActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The launcher, as the app's icon starts it. */
    private static LauncherActivity launcher() {
        Intent launch = Globals.getInstance().getPackageManager().getLaunchIntentForPackage(Globals.getInstance().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /** The device's media store: the photos saved into it, by id and by file. */
    public static class MediaStorePhotos extends android.content.ContentProvider {
        private final java.util.List<String> files = new java.util.ArrayList<>();

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            files.add(values.getAsString(android.provider.MediaStore.Images.Media.DATA));
            return android.content.ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                String id = String.valueOf(i + 1);
                if (args != null && !args[0].equals(selection.startsWith(android.provider.MediaStore.Images.Media.DATA) ? files.get(i) : id)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = android.provider.MediaStore.Images.Media.DATA.equals(projection[c]) ? files.get(i) : (Object) (long) (i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The list's row that shows the text; null when none does. */
    static View rowShowing(RecyclerView list, String text) {
        DevicePhotos.showsRows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The colour list of the panel in the container, once its SKU init is done. */
    static RecyclerView openedColors(CameraActivity activity, int rows) throws InterruptedException {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == rows
                && panel.getView().findViewById(R.id.livePanelCloseBtnContainer).hasOnClickListeners());
        return colors;
    }

    /** The hair panel's colours, once its one-colour palettes (loaded off the main thread) are listed. */
    static RecyclerView oneColorPalettes(CameraActivity activity) throws InterruptedException {
        RecyclerView colors = openedColors(activity, 2);
        DevicePhotos.waitFor(() -> ((SectionedAdapter<?, ?>) colors.getAdapter()).getItem(1).getPalette().getColorCount() == 1);
        return colors;
    }

    /** Closes the panel back to the makeup menu and opens the menu's row. */
    static void openFromMenu(CameraActivity activity, int row) throws InterruptedException {
        activity.findViewById(R.id.livePanelCloseBtnContainer).performClick();
        DevicePhotos.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof LiveMakeupMenuPanel);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof LiveMakeupMenuPanel);
        RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);
        DevicePhotos.showsRows(menu);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the colour row where the screen shows it and waits until the live makeup wears the colour. */
    static void pickColor(RecyclerView colors, int row, BeautyMode mode, int color) throws InterruptedException {
        // a while after the last tap (the screen takes no taps in quick succession), the screen laid out again
        colors.requestLayout();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View cell = colors.findViewHolderForAdapterPosition(row).itemView;
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        assertTrue(cell.isShown() && cell.getHeight() > 0);
        // the panel lies at the bottom of the preview, under the shot button
        int[] shot = new int[2];
        colors.getRootView().findViewById(R.id.cameraShotButton).getLocationInWindow(shot);
        assertTrue(at[1] > shot[1]);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            colors.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0));
        }
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().getEffect(mode) != null
                && BeautyRegistry.getCurrent().getEffect(mode).getColor() == color);
        assertEquals(Integer.toHexString(color), Integer.toHexString(BeautyRegistry.getCurrent().getEffect(mode).getColor()));
        assertTrue(BeautyRegistry.getCurrent().isEnabled(mode));
    }

    /** Taps the view where the screen shows it, a while after the last tap. */
    static void touch(View view) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view.isShown() && view.getHeight() > 0);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The screen's pixel at the cell's top left corner, as drawn (with native graphics). */
    static int cornerPixel(View cell) {
        View root = cell.getRootView();
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        return screen.getPixel(at[0] + 1, at[1] + 1);
    }

    /**
     * The live makeup from the launcher: a look, then two lipsticks, the panel closed back to the
     * makeup menu, two foundations; the shot is taken from the live makeup's frame, saved and shared.
     */
    @Test
    public void fromTheLauncherMakeupIsPutOnShotSavedAndShared() throws Exception {
        Shadows.shadowOf(Globals.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStorePhotos.class).create(android.provider.MediaStore.AUTHORITY);
        CameraActivity activity = openCamera(true);
        SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        // the look: its lipstick goes on
        RecyclerView looks = activity.findViewById(R.id.cameraLookRecyclerView);
        DevicePhotos.waitFor(() -> rowShowing(looks, "Party night") != null);
        tap(rowShowing(looks, "Party night"));
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        assertEquals("look_party", BeautyRegistry.getCurrent().getStyle().getGuid());
        assertEquals("look_party", ((CameraCtrl) ((LiveBaseFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.cameraPanelContainer)).getCamera()).getSelectedLook());
        assertEquals(0xFF902040, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());

        // the makeup tab's menu: lipstick, two colours
        ((RecyclerView) activity.findViewById(R.id.categoryRecyclerView)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);
        DevicePhotos.showsRows(menu);
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView lipColors = openedColors(activity, 3);
        pickColor(lipColors, 2, BeautyMode.LIP_STICK, 0xFFC02030);
        pickColor(lipColors, 1, BeautyMode.LIP_STICK, 0xFFE080A0);
        pickColor(lipColors, 2, BeautyMode.LIP_STICK, 0xFFC02030);

        // its close goes back to the menu; the foundation, two colours; the blush
        openFromMenu(activity, 0);
        RecyclerView toneColors = openedColors(activity, 3);
        pickColor(toneColors, 2, BeautyMode.SKIN_TONER, 0xFFF0D0B0);
        pickColor(toneColors, 1, BeautyMode.SKIN_TONER, 0xFFD0A070);
        assertEquals(0xFFC02030, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());
        openFromMenu(activity, 1);
        pickColor(openedColors(activity, 3), 2, BeautyMode.BLUSH, 0xFFD05070);

        // the lipstick panel opened again marks the colour on the face
        openFromMenu(activity, 2);
        assertTrue(openedColors(activity, 3).findViewHolderForAdapterPosition(2).itemView.isActivated());

        // the shot is the live makeup's frame: none before the camera gives one
        activity.findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog() instanceof SharePhotoDialog);
        Camera.Size size = FrameCamera.previewing.previewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        FrameCamera.previewing.invokePreviewCallback(frame);
        Dialog photo = shoot(activity);
        photo.findViewById(R.id.saveButton).performClick();
        DevicePhotos.waitFor(() -> !photo.isShowing());
        String saved = Globals.getInstance().getLastSavedPath();
        assertTrue(new File(saved).length() > 0);

        // another shot, shared: it is saved and the saved photo is offered for sharing
        shoot(activity).findViewById(R.id.shareButton).performClick();
        DevicePhotos.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        Fragment share = activity.getSupportFragmentManager().findFragmentByTag("ShareDialog");
        assertTrue(share instanceof ShareOptionsDialog);
        String shared = Globals.getInstance().getLastSavedPath();
        assertFalse(saved.equals(shared));
        assertEquals("file://" + shared, share.getArguments().getParcelable("BUNDLE_KEY_URI").toString());
    }

    /**
     * A look the content server offers in its shop (not downloaded) is listed in the camera's premium looks under its name, and so is
     * its makeup collection in place (listed under its first look's name).
     */
    @Test
    public void fromTheLauncherTheShopsLookIsListed() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.content.addMakeupItem(7420059, "natural_looks", "{\"id\":41,\"guid\":\"look_41\",\"name\":\"Rose gold\",\"supportMode\":\"all\"}");
            standIns.content.addShopItem("look", "{\"guid\":\"look_41\",\"thumbnailURL\":\"" + standIns.content.getDomain()
                    + "/shop/41.png\",\"actionLink\":\"ymk://action/shopmakeupcam/look?Guid=look_41\",\"inplace\":true}");
            standIns.content.addMakeupItem(7420059, "natural_looks", "{\"id\":42,\"guid\":\"look-velvet\",\"name\":\"Velvet\",\"supportMode\":\"all\"}");
            standIns.content.addShopItem("MakeupCollection", "{\"guid\":\"col_1\",\"inplace\":true}");
            standIns.content.addMakeupCollection("{\"guid\":\"col_1\",\"type\":\"MakeupCollection\",\"payload\":{\"collectionGUID\":\"col_1\","
                    + "\"title\":\"Evening\",\"subItems\":[{\"apiType\":\"makeupitem\",\"guid\":\"look-velvet\"}]}}");
            CameraActivity activity = openCamera(false);
            // the premium looks tab
            ((RecyclerView) activity.findViewById(R.id.categoryRecyclerView)).getChildAt(5).performClick();
            DevicePhotos.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer)
                    instanceof PremiumLookEffectPanel);
            RecyclerView looks = activity.findViewById(R.id.cameraPanelContainer).findViewById(R.id.cameraLookRecyclerView);
            // the original look, the collection, its divider and the shop's look
            DevicePhotos.waitFor(() -> looks.getAdapter().getItemCount() == 4);
            DevicePhotos.waitFor(() -> rowShowing(looks, "Rose gold") != null && rowShowing(looks, "Velvet") != null);
            assertTrue(rowShowing(looks, "Rose gold") != null);
            assertTrue(rowShowing(looks, "Velvet") != null);
        }
    }

    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The shutter, a while after the last tap: the shot's preview. */
    private static Dialog shoot(CameraActivity activity) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity.findViewById(R.id.cameraShotButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo instanceof SharePhotoDialog);
        return photo;
    }

    @Test
    public void opensWithPreviewAndPanels() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CameraActivity activity = openCamera(false);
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
        CameraActivity activity = openCamera(false);
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);

        categories.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();

        RecyclerView menu = activity.findViewById(R.id.live_makeup_menu_recycler_view);
        assertTrue(menu.getChildCount() > 0);
    }

    @Test
    public void makeupMenuRowOpensItsCategory() throws Exception {
        CameraActivity activity = openCamera(true);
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
            CameraActivity activity = fromLauncher();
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
        CameraActivity activity = openCamera(false);
        SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera.Size size = FrameCamera.previewing.previewSize();
        FrameCamera.previewing.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        // The shot's preview offers it to the editor.
        Dialog photo = shoot(activity);
        photo.findViewById(R.id.makeupButton).performClick();
        ShadowLooper.idleMainLooper();

        Intent editor = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("IS_EFFECT_FLATTENED", false));
        assertTrue(LiveMakeupCtrl.getCapturedImage() != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hairTabOpensHairPanel() throws Exception {
        CameraActivity activity = openCamera(true);
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);

        categories.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(panel instanceof CameraHairCategoryPanel);
        // the 'none' row and the hair colour palette
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 2);
        assertEquals(2, colors.getChildCount());
        pickColor(colors, 1, BeautyMode.HAIR_DYE, 0xFFA04020);
        // the screen marks the colour in use (a white ring), not the 'none' row
        assertEquals(0xFFFFFFFF, cornerPixel(colors.findViewHolderForAdapterPosition(1).itemView));
        assertNotEquals(0xFFFFFFFF, cornerPixel(colors.findViewHolderForAdapterPosition(0).itemView));
    }

    /**
     * The hair camera from its manifest entry: on two colours, the colour switch swaps the dye's two colours; on one
     * colour, the Shine slider dragged sets the dye's shine.
     */
    @Test
    public void hairCameraShineSliderSetsTheDyesShine() throws Exception {
        downloadMakeup();
        Intent entry = new Intent().setClassName(Globals.getInstance(), HairCameraActivity.class.getName());
        assertTrue(Globals.getInstance().getPackageManager().resolveActivity(entry, 0) != null);
        CameraActivity activity = Robolectric.buildActivity(HairCameraActivity.class, entry).setup().get();
        ShadowLooper.idleMainLooper();
        pickColor(openedColors(activity, 2), 1, BeautyMode.HAIR_DYE, 0xFFA04020);
        assertEquals("hair_duo", BeautyRegistry.getCurrent().getName(BeautyMode.HAIR_DYE));
        assertFalse(((ColorPayload) BeautyRegistry.getCurrent().getExtra(BeautyMode.HAIR_DYE)).isEnabled());
        touch(activity.findViewById(R.id.switchColorButton));
        DevicePhotos.waitFor(() -> ((ColorPayload) BeautyRegistry.getCurrent().getExtra(BeautyMode.HAIR_DYE)).isEnabled());
        assertTrue(((ColorPayload) BeautyRegistry.getCurrent().getExtra(BeautyMode.HAIR_DYE)).isEnabled());
        // One Color: the copper
        touch(activity.findViewById(R.id.makeupCamHairDyeCategory));
        pickColor(oneColorPalettes(activity), 1, BeautyMode.HAIR_DYE, 0xFFA04020);
        dragShine(activity);
    }

    /** The Shine slider, dragged through the screen, sets the shine of the colour on (the copper). */
    private static void dragShine(CameraActivity activity) throws InterruptedException {
        View shine = activity.findViewById(R.id.seek_bar_unit_1);
        assertEquals("Shine", ((android.widget.TextView) shine.findViewById(R.id.seekbarTitleText)).getText().toString());
        View bar = shine.findViewById(R.id.unitSeekBar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertTrue(bar.isShown() && bar.getHeight() > 0);
        // a drag along the slider, a while after the tap
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        long now = android.os.SystemClock.uptimeMillis();
        float y = at[1] + bar.getHeight() / 2f;
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            bar.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50 * i, actions[i], at[0] + bar.getWidth() * (0.5f + 0.15f * i), y, 0));
        }
        int progress = ((android.widget.SeekBar) bar).getProgress();
        assertTrue(progress > 50);
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().getEffect(BeautyMode.HAIR_DYE).getShineIntensity() == progress);
        assertEquals(progress, BeautyRegistry.getCurrent().getEffect(BeautyMode.HAIR_DYE).getShineIntensity());
        assertEquals(0xFFA04020, BeautyRegistry.getCurrent().getEffect(BeautyMode.HAIR_DYE).getColor());
    }

    /**
     * The launcher's Shop tab: its page's hair colour link, tapped, opens the shop's camera (in shop camera mode) on the
     * plain hair colour panel, whose Shine and Color sliders show; Shine dragged sets the dye's shine.
     */
    @Test
    public void shopsHairLinkOpensThePlainHairPanel() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addShopLink("Copper hair", "ymk://action/shopmakeupcam/hair_dye");
            downloadMakeup(standIns.content);
            LauncherActivity launcher = launcher();
            // signed in, the app has the BeautyCircle init, which names the shop's home page
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_shop).performClick();
            ShadowLooper.idleMainLooper();
            WebView web = launcher.findViewById(R.id.web_fragment_container).findViewById(R.id.web_view);
            String html;
            try (java.io.InputStream in = new java.net.URL(Shadows.shadowOf(web).getLastLoadedUrl()).openStream()) {
                html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\">Copper hair<").matcher(html);
            assertTrue(html, link.find());
            Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
            Activity deepLink = LiveAudienceShowTest.follow(Shadows.shadowOf(launcher).getNextStartedActivity());
            Intent camera = LiveAudienceShowTest.next(deepLink);
            CameraActivity activity = (CameraActivity) Robolectric.buildActivity(Class.forName(camera.getComponent().getClassName())
                    .asSubclass(CameraActivity.class), camera).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(CameraHairPanel.class, activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer).getClass());
            // One Color (the panel opens on Two Colors unless a copper was on): the copper
            openedColors(activity, 2);
            if (!activity.getString(R.string.hair_dye_multi_color_category_one_color).contentEquals(
                    ((android.widget.TextView) activity.findViewById(R.id.makeupCamHairDyeCategoryText)).getText())) {
                touch(activity.findViewById(R.id.makeupCamHairDyeCategory));
            }
            pickColor(oneColorPalettes(activity), 1, BeautyMode.HAIR_DYE, 0xFFA04020);
            View color = activity.findViewById(R.id.seek_bar_unit_2);
            assertEquals("Color", ((android.widget.TextView) color.findViewById(R.id.seekbarTitleText)).getText().toString());
            assertTrue(color.isShown() && color.getHeight() > 0);
            dragShine(activity);
        }
    }

    @Test
    public void firstOpenWithPermissionsMeasuresGpuFirst() throws Exception {
        Shadows.shadowOf(Globals.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraActivity activity = openCamera(false);

        Intent benchmark = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
    }
}
