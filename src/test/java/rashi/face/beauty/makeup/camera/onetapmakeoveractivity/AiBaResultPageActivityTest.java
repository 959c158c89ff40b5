package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache;

@RunWith(RobolectricTestRunner.class)
public class AiBaResultPageActivityTest {

    @After
    public void dropTheResponse() {
        AiBaImageCache.CacheAccessor.setDefaultResponse(AiBaImageCache.CacheAccessor.getDefaultResponse());
    }

    /** The scan's result page lists the recommended looks; "try it" on the first opens the try-look editor on the sample photo. */
    @Test
    public void listsTheLooksAndTriesTheFirst() throws Exception {
        AiBaImageCache.CacheAccessor.setDefaultResponse(new RecommendationResponse("http://127.0.0.1:9/", Arrays.asList(
                new RecommendationResponse.Recommendation(21, "", "l21.jpg", "0.9", "s21.jpg", "z21.zip"),
                new RecommendationResponse.Recommendation(22, "", "l22.jpg", "0.6", "s22.jpg", "z22.zip"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaResultPageActivity.class)
                .putExtra("AI_BA_AVATAR_IMAGE_PATH", "").putExtra("AI_BA_IMAGE_PATH", "/sample/face.jpg")
                .putExtra("AI_BA_IS_SAMPLE_PHOTO", true);
        AiBaResultPageActivity page = Robolectric.buildActivity(AiBaResultPageActivity.class, intent).setup().get();
        RecyclerView grid = page.findViewById(R.id.similarResultRecyclerView);
        DevicePhotos.waitFor(() -> grid.getAdapter() != null);

        assertEquals(3, grid.getAdapter().getItemCount());
        DevicePhotos.showsRows(grid);
        assertEquals("90", ((TextView) grid.getChildAt(1).findViewById(R.id.similarPercentageValue)).getText().toString());
        grid.getChildAt(1).findViewById(R.id.tryIt).performClick();

        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(AiBaEditViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("21", started.getStringExtra("AI_BA_TRY_LOOK_ID"));
        assertEquals("/sample/face.jpg", started.getStringExtra("imageURL"));
    }
}
