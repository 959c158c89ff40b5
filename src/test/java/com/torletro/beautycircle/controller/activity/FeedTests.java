package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/** The social feed's tests: the app started from its launcher, and waiting on what it shows. */
final class FeedTests {
    private FeedTests() {
    }

    /** The launcher as the device starts it (resumed), to pause and resume as other screens come and go. */
    static ActivityController<LauncherActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup();
    }

    /** The list's row that shows the text. */
    static View rowOf(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PostListActivityTest.shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Runs the main looper (and the background work it waits for) until the condition holds, 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
