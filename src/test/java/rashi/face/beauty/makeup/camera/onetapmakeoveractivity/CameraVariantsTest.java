package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.view.View;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import com.airbnb.lottie.LottieAnimationView;
import com.torletro.beautycircle.Intents;
import com.torletro.contentserver.ContentServer;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.VenusPoint;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AiBaTryLookAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.LivePreviewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AiBaTryLookFragment2;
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
                + "<palette guid=\"hair_auburn\" color_intensities=\"60\"><colors><color>A04020</color></colors></palette>"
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

    /**
     * The shop camera as the consultation history's try-it opens it (a shopmakeupcam action link,
     * through the link screen): the link's look goes on, in a registry of its own that is dropped
     * when the camera closes.
     */
    @Test
    public void shopCameraLinkPutsItsLookOn() throws Exception {
        runSplash();
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_1");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><preset guid=\"look-1\""
                + " supported_mode=\"all\"><name><def>Party</def></name><effect><effect_type>lipstick</effect_type>"
                + "<color>902040</color></effect></preset></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        android.app.Activity history = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Intents.openUri(history, android.net.Uri.parse("ymk://action/shopmakeupcam/look?Guid=look-1&FROM_ONE_ON_ONE_HISTORY=true"));
        Intent link = shadowOf(history).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        DeepLinkActivity linkScreen = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        Intent shop = shadowOf(linkScreen).getNextStartedActivity();
        assertEquals(ShopCameraActivity.class.getName(), shop.getComponent().getClassName());

        ActivityController<ShopCameraActivity> controller = Robolectric.buildActivity(ShopCameraActivity.class, shop).setup();
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
        assertEquals("look-1", BeautyRegistry.getCurrent().getStyle().getGuid());
        assertEquals(0xFF902040, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());

        controller.pause().stop().destroy();
        assertSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
    }

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    private ContentServer server;
    private final NativeFaceResult face = new NativeFaceResult();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        VenusHelper.getUiVenus().deleteFace(face.getFace());
        ShadowChoreographer.setPaused(false);
    }

    /**
     * The AI advisor's try-look camera as the AI result page opens it: a photo's scan brings two
     * recommended looks (the AI server), "try it" on the second opens the camera (on its own
     * registry) under the recommendation's look list, on the tried look.
     */
    @Test
    public void aiBaTryLookCameraStartsOnTheTriedLook() throws Exception {
        runSplash();
        AiBaImageCache.CacheAccessor.clearCacheDir();
        server = StandIns.content(serverFolder.getRoot());
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":31,\"guid\":\"look_31\",\"thumbnail\":\"s31.jpg\"}");
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":32,\"guid\":\"look_32\",\"thumbnail\":\"s32.jpg\"}");
        VenusHelper.getUiVenus().manualGetFaceAlignmentData(null, point(250, 250), point(350, 250), point(300, 350), face);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowChoreographer.setPaused(true);
        AiBaPhotoScanActivity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AiBaPhotoScanActivity.class).putExtra("AI_BA_IMAGE_PATH", photo.getPath())).setup().get();
        LottieAnimationView animation = scan.findViewById(R.id.scanFaceAnimation);
        DevicePhotos.waitFor(() -> animation.getVisibility() == View.VISIBLE);
        animation.pauseAnimation();
        DevicePhotos.waitFor(() -> !AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().isEmpty());
        animation.resumeAnimation();
        DevicePhotos.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        ShadowChoreographer.setPaused(false);
        AiBaResultPageActivity page = Robolectric.buildActivity(AiBaResultPageActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        RecyclerView grid = page.findViewById(R.id.similarResultRecyclerView);
        DevicePhotos.waitFor(() -> grid.getAdapter() != null && DevicePhotos.showsRows(grid));
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tryIt).performClick();
        Intent tryIt = shadowOf(page).getNextStartedActivity();

        ActivityController<AiBaTryLookCameraActivity> controller = Robolectric.buildActivity(AiBaTryLookCameraActivity.class, tryIt).setup();
        Fragment looks = controller.get().getSupportFragmentManager().findFragmentById(R.id.cameraOverlayContainer);
        DevicePhotos.waitFor(() -> ((AiBaTryLookFragment2) looks).aiBaTryLookRecyclerView.getAdapter() != null);

        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
        AiBaTryLookAdapter list = ((AiBaTryLookFragment2) looks).aiBaTryLookAdapter;
        assertEquals(2, list.getItemCount());
        assertEquals("32", list.getFirstSelectedItem().getLookId());
        controller.pause().stop().destroy();
    }

    private static VenusPoint point(float x, float y) {
        VenusPoint point = new VenusPoint();
        point.setX(x);
        point.setY(y);
        return point;
    }

    /** The live preview, as the web store's free try opens it for a look: the look goes on the camera. */
    @Test
    public void livePreviewPutsTheTriedLookOn() throws Exception {
        runSplash();
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/look_1");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><preset guid=\"look-1\""
                + " supported_mode=\"all\"><name><def>Party</def></name><effect><effect_type>lipstick</effect_type>"
                + "<color>902040</color></effect></preset></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        LauncherActivity store = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        IAPStruct.FreeTryResponse freeTry = new IAPStruct.FreeTryResponse();
        freeTry.item = new IAPWebStoreHelper.ItemMetaData();
        freeTry.item.type = "Look";
        freeTry.item.guid = "look-1";
        freeTry.item.actionType = "free_try";
        freeTry.item.payload = new IAPWebStoreHelper.Payload();
        freeTry.item.payload.title = "Party";
        IAPWebStoreHelper.SubItemInfo look = new IAPWebStoreHelper.SubItemInfo();
        look.apiType = "makeup_item";
        look.type = "Look";
        look.guid = "look-1";
        freeTry.item.payload.subItems = java.util.Collections.singletonList(look);
        freeTry.itemGUID = "look-1";
        IAPWebStoreHelper.showFreeTry(store, freeTry);
        Intent started = shadowOf(store).getNextStartedActivity();
        assertEquals(LivePreviewActivity.class.getName(), started.getComponent().getClassName());

        LivePreviewActivity preview = Robolectric.buildActivity(LivePreviewActivity.class, started).setup().get();
        DevicePhotos.waitFor(() -> BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));

        assertTrue(preview.getSupportFragmentManager().findFragmentById(R.id.cameraOverlayContainer) instanceof LivePreviewFragment);
        assertEquals("look-1", BeautyRegistry.getCurrent().getStyle().getGuid());
        assertEquals(0xFF902040, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());
    }
}
