/*
 * Checks the store list built by MoreMakeupAdapter. It shows a titled premium-collections block
 * first, then a second title, then one row per category, and each row's new badge follows that
 * category's flag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class MoreMakeupAdapterTest {

    @Test
    public void theStoreListsItsPremiumBlockAndItsCategories() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Both categories have the same badge drawable; only the last flag differs, which decides
        // whether the new icon shows.
        list.setAdapter(new MoreMakeupAdapter(activity, Arrays.asList(
                new Category(1420059L, "Party looks", R.drawable.pages_new_badge, true, true),
                new Category(7L, "Daily looks", R.drawable.pages_new_badge, true, false))));
        activity.setContentView(list);
        // The list is 4000 pixels tall so that all five rows are laid out and become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // Title, premium collections, title, then a row per category.
        assertEquals(5, list.getChildCount());
        assertEquals(activity.getString(R.string.premium_collections),
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Party looks", ((TextView) list.getChildAt(3).findViewById(R.id.categoryName)).getText().toString());
        // The first category's last flag is true, so its new icon is visible.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.categoryNewIcon).getVisibility());
        assertEquals("Daily looks", ((TextView) list.getChildAt(4).findViewById(R.id.categoryName)).getText().toString());
        // With the flag false the icon is INVISIBLE, which keeps its space in the row instead of
        // removing it.
        assertEquals(View.INVISIBLE, list.getChildAt(4).findViewById(R.id.categoryNewIcon).getVisibility());
    }
}
