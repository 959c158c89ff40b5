package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache;

@RunWith(RobolectricTestRunner.class)
public class AiBaEditViewActivityTest {

    @After
    public void dropTheResponse() {
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
    }

    /** The result page's "try it" on a sample photo: the editor shows the photo and lists the similar looks. */
    @Test
    public void theTryLookPanelListsTheSimilarLooks() throws Exception {
        AiBaImageCache.CacheAccessor.setDefaultResponse(new RecommendationResponse("http://127.0.0.1:9/", Arrays.asList(
                new RecommendationResponse.Recommendation(11, "", "l11.jpg", "0.87", "s11.jpg", "z11.zip"),
                new RecommendationResponse.Recommendation(12, "", "l12.jpg", "0.5", "s12.jpg", "z12.zip"))));
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sample.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaEditViewActivity.class)
                .putExtra("imageURL", photo.getPath()).putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                .putExtra("AI_BA_TRY_LOOK_MODE", true).putExtra("AI_BA_TRY_LOOK_ID", "12");
        AiBaEditViewActivity editor = Robolectric.buildActivity(AiBaEditViewActivity.class, intent).setup().get();

        DevicePhotos.waitFor(() -> {
            RecyclerView list = editor.findViewById(R.id.aiBaTryLookRecyclerView);
            return list != null && list.getAdapter() != null;
        });
        RecyclerView looks = editor.findViewById(R.id.aiBaTryLookRecyclerView);
        assertEquals(2, looks.getAdapter().getItemCount());
        DevicePhotos.showsRows(looks);
        // the look picked on the result page (12, 50 %) is scrolled into view first
        assertEquals("50%", ((TextView) looks.getChildAt(0).findViewById(R.id.similarPercentText)).getText().toString());
    }
}
