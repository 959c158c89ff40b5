package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.torletro.contentserver.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.ScannerViewCamera;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraLipstickPanel;

/** The barcode camera: a product's code in front of it is read and looked up on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeCamActivityTest.BarcodeCamera.class)
public class BarcodeCamActivityTest {
    static final String CODE = "4901234567894";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    /** The device's back camera, held over a product's EAN-13 code: each preview frame shows it. */
    @Implements(Camera.class)
    public static class BarcodeCamera extends ShadowCamera {
        @Implementation
        protected void startPreview() {
            super.startPreview();
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0xFF);
            BitMatrix code = new EAN13Writer().encode(CODE, BarcodeFormat.EAN_13, size.width - 40, size.height / 2);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(y + size.height / 4) * size.width + x + 20] = 0;
                    }
                }
            }
            invokePreviewCallback(frame);
        }
    }

    @After
    public void stopServer() {
        ExclusiveModeUnit.reset();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The app's barcode camera, opened through its link (the barcode's back link, ExclusiveModeUnit; the link screen
     * drops a link repeated within 500 ms, so each test names its own customer), its preview on: it reads CODE.
     */
    private BarcodeCamActivity scan(String customerId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("ymk://action/barcode_v2?format=EAN_13,%20UPC_A&CustomerID=" + customerId));
        DeepLinkActivity linkScreen = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        Intent intent = shadowOf(linkScreen).getNextStartedActivity();
        assertEquals(BarcodeCamActivity.class.getName(), intent.getComponent().getClassName());
        BarcodeCamActivity activity = Robolectric.buildActivity(BarcodeCamActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ScannerViewCamera scanner = activity.findViewById(R.id.barcode_cam_camera_view);
        assertNotNull(scanner);
        // The view's surface comes up: the preview starts and the camera shows the code.
        SurfaceView preview = (SurfaceView) scanner.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return activity;
    }

    @Test
    public void aScannedCodeIsLookedUp() throws Exception {
        server = StandIns.content(folder.getRoot());
        server.addSku("{\"skuGUID\":\"sku-1\",\"type\":\"lipstick\",\"items\":[{\"itemGUID\":\"item-1\"}]}");
        server.addBarcode("0012345678905", "sku-1");
        BarcodeCamActivity activity = scan("store-7");
        android.app.Dialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog() instanceof ui.dialogs.AlertDialog ? ShadowDialog.getLatestDialog() : null;
        }

        // The server knows another code only: the product is not found.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.alertDialog_text);
        assertEquals(activity.getString(R.string.barcode_product_not_found), message.getText().toString());
    }

    /**
     * A code put on the server with its lipstick: the live camera opens on the lipstick with that product and the barcode
     * product row; the panel lists the product's colour and the live makeup wears it; the product row and name show.
     */
    @Test
    public void aKnownCodeOpensItsProductInTheCamera() throws Exception {
        server = StandIns.content(folder.getRoot());
        byte[] content = EditorMenuToolbarTest.zip("makeup_template.xml", "<makeup version=\"3.0\"><lipstick><patterns><pattern guid=\"lipstick_gloss\"/></patterns><palettes>"
                + "<palette guid=\"lip_scan\" color_intensities=\"60\"><colors><color>C02030</color></colors>"
                + "<patterns><pattern_guid>lipstick_gloss</pattern_guid></patterns></palette></palettes></lipstick></makeup>");
        byte[] images = EditorMenuToolbarTest.zip("room.txt", "room");
        server.addSku("{\"skuGUID\":\"sku_scan\",\"type\":\"lipstick\",\"skuName\":\"Red\",\"statusCode\":0,\"lastModified\":5,\"startDate\":0,"
                + "\"endDate\":4102444800000,\"items\":[{\"itemGUID\":\"lip_scan\"}],\"subItems\":[{\"subitemGUID\":\"lipstick_gloss\"}],\"content_zip\":\"" + server.putFile("/sku_scan/content.zip", content)
                + "\",\"content_zip_md5\":\"" + EditorMenuToolbarTest.md5(content) + "\",\"sku_images_room_zip\":\"" + server.putFile("/sku_scan/room.zip", images)
                + "\",\"sku_images_room_zip_md5\":\"" + EditorMenuToolbarTest.md5(images) + "\",\"sku_images_dfp_zip\":\"" + server.putFile("/sku_scan/dfp.zip", images)
                + "\",\"sku_images_dfp_zip_md5\":\"" + EditorMenuToolbarTest.md5(images) + "\"}");
        server.addBarcode(CODE, "sku_scan");
        BarcodeCamActivity activity = scan("store-8");
        Intent[] started = {null};
        DevicePhotos.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && CameraActivity.class.getName().equals(started[0].getComponent().getClassName()));

        // The live camera opens on the product's feature with the product as its SKU, and the barcode's product row.
        assertEquals(CameraActivity.class.getName(), started[0].getComponent().getClassName());
        // the app set up through its splash, as the camera needs (else it goes through the splash first)
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        DevicePhotos.waitFor(splash::isFinishing);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started[0]).setup().get();
        DevicePhotos.waitFor(() -> camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof CameraLipstickPanel
                && "sku_scan".equals(((CameraLipstickPanel) camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer)).getSkuName())
                && ((RecyclerView) camera.findViewById(R.id.exclusive_mode_action_button_container)).getAdapter() != null);
        CameraLipstickPanel panel = (CameraLipstickPanel) camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertEquals("sku_scan", panel.getSkuName());
        assertNotNull(((RecyclerView) camera.findViewById(R.id.exclusive_mode_action_button_container)).getAdapter());
        // the panel lists the product's colour, marked, and the live makeup wears it
        RecyclerView colors = panel.getView().findViewById(R.id.liveColorGridView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 2 && swatch(colors).endsWith("draw color " + 0xFFC02030)
                && BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        assertEquals(2, colors.getChildCount());
        assertTrue(swatch(colors), swatch(colors).endsWith("draw color " + 0xFFC02030));
        View row = colors.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(row.isActivated());
        assertTrue(BeautyRegistry.getCurrent().isEnabled(BeautyMode.LIP_STICK));
        assertEquals(0xFFC02030, BeautyRegistry.getCurrent().getEffect(BeautyMode.LIP_STICK).getColor());
        // the screen shows the product row and the product's name
        TextView name = camera.findViewById(R.id.product_name);
        DevicePhotos.waitFor(() -> "Red".contentEquals(name.getText()));
        assertTrue(name.isShown() && name.getHeight() > 0);
        assertTrue(camera.findViewById(R.id.exclusive_mode_action_button_container).getHeight() > 0);
    }

    /** What the list's product row (after "None") draws in its swatch. */
    private static String swatch(RecyclerView colors) {
        Canvas canvas = new Canvas();
        colors.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.colorItemColor).draw(canvas);
        return shadowOf(canvas).getDescription();
    }
}
