package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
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
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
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
        ShadowChoreographer.setPaused(false);
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
    }

    /**
     * A picked sample photo: its face is cut out and uploaded, the upload brings the looks, and the scan animation's next repeat
     * opens them; "try it" on the first opens the try-look editor on the photo.
     */
    @Test
    public void theScannedFaceOpensTheResultPageWithTheRecommendedLooks() throws Exception {
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
        AiBaImageCache.CacheAccessor.clearCacheDir();
        server = StandIns.content(folder.getRoot());
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":31,\"guid\":\"look_31\",\"thumbnail\":\"" + server.getDomain() + "/s31.jpg\"}");
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":32,\"guid\":\"look_32\",\"thumbnail\":\"" + server.getDomain() + "/s32.jpg\"}");
        VenusHelper.getUiVenus().manualGetFaceAlignmentData(null, point(250, 250), point(350, 250), point(300, 350), face);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "a1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaPhotoScanActivity.class)
                .putExtra("AI_BA_IMAGE_PATH", photo.getPath()).putExtra("AI_BA_IS_SAMPLE_PHOTO", true);
        // Robolectric cuts Lottie's endless repeat (lottie_loop) to one and Lottie steps frames by the real clock, so a free
        // scan animation ends before a slow upload is back: frames come only when the clock moves (paused Choreographer),
        // and the scan's animation is held while the upload runs, then goes on until its repeat opens the result page.
        ShadowChoreographer.setPaused(true);
        AiBaPhotoScanActivity scan = Robolectric.buildActivity(AiBaPhotoScanActivity.class, intent).setup().get();
        LottieAnimationView animation = scan.findViewById(R.id.scanFaceAnimation);
        DevicePhotos.waitFor(() -> animation.getVisibility() == View.VISIBLE);
        animation.pauseAnimation();
        DevicePhotos.waitFor(() -> !AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().isEmpty());
        animation.resumeAnimation();
        // The server's looks, best match first.
        assertEquals(2, AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().size());
        assertEquals(server.getDomain() + "/s31.jpg", AiBaImageCache.CacheAccessor.getCurrentResponse().getRecommendations().get(0).getSmallThumbnail());
        DevicePhotos.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(AiBaResultPageActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(photo.getPath(), result.getStringExtra("AI_BA_IMAGE_PATH"));

        AiBaResultPageActivity page = Robolectric.buildActivity(AiBaResultPageActivity.class, result).setup().get();
        RecyclerView grid = page.findViewById(R.id.similarResultRecyclerView);
        DevicePhotos.waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        DevicePhotos.showsRows(grid);
        assertEquals("66", ((TextView) grid.getChildAt(1).findViewById(R.id.similarPercentageValue)).getText().toString());
        grid.getChildAt(1).findViewById(R.id.tryIt).performClick();
        Intent tryLook = shadowOf(page).getNextStartedActivity();
        assertEquals(AiBaEditViewActivity.class.getName(), tryLook.getComponent().getClassName());
        assertEquals("31", tryLook.getStringExtra("AI_BA_TRY_LOOK_ID"));
        assertEquals(photo.getPath(), tryLook.getStringExtra("imageURL"));
    }

    private static VenusPoint point(float x, float y) {
        VenusPoint point = new VenusPoint();
        point.setX(x);
        point.setY(y);
        return point;
    }
}
