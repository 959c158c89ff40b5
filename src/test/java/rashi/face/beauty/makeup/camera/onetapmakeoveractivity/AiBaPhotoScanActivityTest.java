package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;

import com.torletro.contentserver.ContentServer;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.VenusPoint;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache;

@RunWith(RobolectricTestRunner.class)
public class AiBaPhotoScanActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private final NativeFaceResult face = new NativeFaceResult();

    @After
    public void cleanUp() {
        if (server != null) {
            server.stop();
        }
        VenusHelper.getUiVenus().deleteFace(face.getFace());
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
    }

    /** A picked sample photo: its face is cut out and uploaded, and the upload brings the recommended looks. */
    @Test
    public void theScannedFaceBringsTheRecommendedLooks() throws Exception {
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
        AiBaImageCache.CacheAccessor.clearCacheDir();
        File root = folder.getRoot();
        Files.write(new File(root, "serverTimestamp.json").toPath(), "{\"status\":\"OK\",\"timestamp\":1700000000}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "uploadForAiBa.json").toPath(), ("{\"status\":\"OK\",\"base_path\":\"http://127.0.0.1:9/\",\"recommendations\":["
                + "{\"id\":31,\"postid\":\"\",\"large_thumbnail\":\"l31.jpg\",\"similarity\":\"0.8\",\"small_thumbnail\":\"s31.jpg\",\"zip_url\":\"z31.zip\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = new ContentServer(0, root).start();
        QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
        VenusHelper.getUiVenus().manualGetFaceAlignmentData(null, point(250, 250), point(350, 250), point(300, 350), face);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaPhotoScanActivity.class)
                .putExtra("AI_BA_IMAGE_PATH", photo.getPath()).putExtra("AI_BA_IS_SAMPLE_PHOTO", true);
        AiBaPhotoScanActivity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class, intent).setup().get();

        DevicePhotos.waitFor(() -> !AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().isEmpty());
        assertEquals("s31.jpg", AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().get(0).getSmallThumbnail());
    }

    private static VenusPoint point(float x, float y) {
        VenusPoint point = new VenusPoint();
        point.setX(x);
        point.setY(y);
        return point;
    }
}
