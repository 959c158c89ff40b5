/*
 * Checks that commitNow through the wrapper still adds a fragment, found by its tag, when the
 * reported SDK level is M, below Nougat.
 */
package com.pf.common.android;

import static org.junit.Assert.assertNotNull;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FragmentTransactionWrapperTest {
    /**
     * Read when the test instance is built, before the test fakes the level, so restoreSdk can put
     * the real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void commitNowBelowNougatAddsTheFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Faked only after setup, so the activity is built at the real level and only the commit
        // sees M.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);

        new FragmentTransactionWrapper(activity.getSupportFragmentManager().beginTransaction())
                .add(new Fragment(), "added")
                .commitNow();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("added"));
    }
}
