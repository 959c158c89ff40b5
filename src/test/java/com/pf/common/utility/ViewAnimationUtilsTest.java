package com.pf.common.utility;

import static org.junit.Assert.assertEquals;

import android.animation.AnimatorListenerAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationUtilsTest {

    @Test
    public void aProjectileEndsOnItsTarget() {
        // as the shopping list flies a product from its row to the check out button below and left of it
        View view = new View(RuntimeEnvironment.getApplication());
        ViewAnimationUtils.animateProjectile(view, 800, 900, 800, 500, 1700, new AnimatorListenerAdapter() {}, 0, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(-400f, view.getTranslationX(), 0.5f);
        assertEquals(900f, view.getTranslationY(), 0.5f);
    }
}
