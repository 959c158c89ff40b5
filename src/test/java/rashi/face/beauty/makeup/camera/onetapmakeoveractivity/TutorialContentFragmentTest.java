/*
 * Builds a ViewPager inside a bare FragmentActivity, attaches a TutorialPagerAdapter to it, and
 * checks that adding an empty page and then a tutorial gives two pages, shows the newer one, and
 * puts the tutorial's string in its description.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialContentFragmentTest {

    @Test
    public void pagerShowsEachAddedTutorialAndMovesToIt() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        // The pager gets an id before use, because fragment-based pager adapters place their pages
        // in the container by its id.
        pager.setId(1234);
        activity.setContentView(pager);
        TutorialContentFragment.TutorialPagerAdapter adapter =
                new TutorialContentFragment.TutorialPagerAdapter(activity.getSupportFragmentManager());
        adapter.setViewPager(pager);
        pager.setAdapter(adapter);

        adapter.addEmptyFragment();
        // The Tutorial's first two arguments are null here; only the third, a string resource, is
        // checked below.
        adapter.addTutorial(new TutorialContentFragment.Tutorial(null, null, android.R.string.ok));
        // Idling runs the pending fragment transactions and the pager's move before anything is
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals(2, adapter.getCount());
        assertEquals("the newest page is shown", 1, pager.getCurrentItem());
        // Page 1's fragment must have created its view by now, or getView returns null.
        TextView text = adapter.getItem(1).getView().findViewById(R.id.opening_tutorial_description);
        assertEquals(activity.getString(android.R.string.ok), text.getText().toString());
    }
}
