/*
 * Listens to custom tab navigation events to report loading and loaded statuses through an event
 * builder, and to balance Reporter begin and end calls. A tab counter adds this callback to the
 * live tabs when the first tab is shown and removes it when the count returns to zero. The loaded
 * status is sent at most once, and then the builder is dropped so later page events send nothing.
 */
package com.torletro.beautycircle.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.chrometabs.ChromeTabs;
import com.pf.common.utility.Log;
import com.renvivel.analytics.Reporter;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent.BrowserType;

/**
 * A callback for ChromeTabs events with limited session lifecycle awareness.
 */
public class BrowserTabCallback extends ChromeTabs.ChromeTab {
    private final String tag = "BaseCallback";
    private YMKClickFeatureRoomPromotionButtonEvent.Builder listener;
    /**
     * Number of shown tabs not yet hidden; the guards keep it from going below zero.
     */
    private int tabCount;
    /**
     * Once set it stays true, so acquireSession calls Reporter.end at most once per instance.
     */
    private boolean sessionAcquired;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrowserTabCallback(YMKClickFeatureRoomPromotionButtonEvent.Builder listener) {
        this.listener = listener;
    }

    @Override
    public void onNavigationEvent(int eventCode, Bundle extras) {
        switch (eventCode) {
            case 5: // tab shown
                Log.v(tag, "TAB_SHOWN");
                tabCount++;
                if (tabCount == 1) {
                    addToLiveTabs(this);
                }
                Reporter.begin();
                acquireSession();
                break;
            case 6: // tab hidden
                Log.v(tag, "TAB_HIDDEN");
                dismissAll();
                break;
            case 1: // page loading
                // Avoids resending loading while the builder already holds that status.
                if (this.listener != null && (this.listener.getBrowserStatus() != BrowserStatus.LOADING)) {
                    this.listener.setBrowserType(BrowserType.CHROMETAB);
                    this.listener.setBrowserStatus(BrowserStatus.LOADING).build().send();
                }
                break;
            case 2: // page loaded
                if (this.listener != null) {
                    this.listener.setBrowserType(BrowserType.CHROMETAB);
                    this.listener.setBrowserStatus(BrowserStatus.LOADED).build().send();
                    // Clearing the builder means later loading or loaded events report nothing.
                    this.listener = null;
                }
                break;
        }
    }

    private void dismissAll() {
        if (tabCount <= 0) return;

        tabCount--;
        if (tabCount == 0) {
            removeFromLiveTabs(this);
        }

        // Reporter.end runs one second later on the main thread, after the counter has changed.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Reporter.end();
            }
        }, 1000);
    }

    @Override
    protected void dismiss() {
        if (tabCount <= 0) return;

        Log.d(tag, "Service lost. Recover the session counter. (counter=" + tabCount + ")");
        // Ends one Reporter session for each extra tab, e.g. a count of 3 gives two end calls here
        // and leaves 1 for dismissAll to bring to 0.
        while (tabCount > 1) {
            Reporter.end();
            tabCount--;
        }
        dismissAll();
        acquireSession();
    }

    private void acquireSession() {
        if (!sessionAcquired) {
            sessionAcquired = true;
            Reporter.end();
        }
    }
}
