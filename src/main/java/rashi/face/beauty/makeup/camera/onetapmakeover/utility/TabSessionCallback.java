/*
 * Tracks a Chrome Custom Tab's lifecycle for analytics. Navigation events 1 and 2 report LOADING
 * and LOADED through the click-event builder, and create BrowserLoadEvent objects when a start
 * time was given. Events 5 and 6 count shown and hidden tabs. The first show adds the tab to the
 * live tabs, and a return to zero removes it. Each show starts an analytics session and each hide
 * ends one after a one-second delay on the main looper. dismiss brings the counter back to zero
 * after the service connection is lost.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torletro.beautycircle.controller.clflurry.BrowserLoadEvent;
import com.pf.common.chrometabs.ChromeTabs;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CLFlurryAgentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;

public class TabSessionCallback extends ChromeTabs.ChromeTab {
    /**
     * Nulled after the LOADED report, so the builder sends LOADED at most once.
     */
    private YMKClickFeatureRoomPromotionButtonEvent.Builder callback;
    private long startTimeMillis;
    /**
     * Guards reportSessionOnce so its endSession call happens at most once per instance.
     */
    private boolean loadReported;
    /**
     * Shown events minus hidden events; it never drops below zero.
     */
    private int sessionCounter;
    private final String tag = "BaseCallback";
    /**
     * Bound to the main looper, so the delayed endSession runs on the main thread whatever thread
     * posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TabSessionCallback(YMKClickFeatureRoomPromotionButtonEvent.Builder browserCallback, long startTimeMillis) {
        this.callback = browserCallback;
        this.startTimeMillis = startTimeMillis;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        YMKClickFeatureRoomPromotionButtonEvent.Builder cb;
        switch (navigationEvent) {
            case 1:
                cb = this.callback;
                // LOADING is sent only if the builder is not already at LOADING, so repeated event
                // 1 calls report it once.
                if (cb != null && cb.getBrowserStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    this.callback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    this.callback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }

                // A zero start time means none was supplied, so no load event is created.
                if (startTimeMillis != 0) {
                    new BrowserLoadEvent(
                            BrowserLoadEvent.fromMillis(System.currentTimeMillis()),
                            this.startTimeMillis,
                            "loading");
                }
                break;
            case 2:
                cb = this.callback;
                if (cb != null) {
                    this.callback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    this.callback.setBrowserStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    // Later event 1 or event 2 calls now skip the builder entirely.
                    this.callback = null;
                }

                if (startTimeMillis != 0) {
                    new BrowserLoadEvent(
                            BrowserLoadEvent.fromMillis(System.currentTimeMillis()),
                            this.startTimeMillis,
                            "loaded");
                }
                break;

            case 5: // session start
                Log.v(tag, "TAB_SHOWN");
                // Only the first of nested shows registers this tab, matching removal when the
                // counter returns to zero.
                if (++sessionCounter == 1) {
                    addToLiveTabs(this);
                }

                CLFlurryAgentHelper.startSession(getAppContext());
                reportSessionOnce();
                break;
            case 6:
                // session end
                Log.v(tag, "TAB_HIDDEN");
                dismissAll();
                break;
        }
    }

    private void dismissAll() {
        // A hide with no matching show is ignored, so the counter cannot go negative.
        if (sessionCounter <= 0)
            return;

        if (--sessionCounter == 0) {
            removeFromLiveTabs(this);
        }

        final int DELAY_END_REPORTING_WAITING = 1000; // milliseconds
        // endSession waits a second after the hide; the counter is already decremented.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.endSession(getAppContext());
            }
        }, DELAY_END_REPORTING_WAITING);
    }

    private Context getAppContext() {
        return Globals.getInstance();
    }

    @Override
    protected void dismiss() {
        if (sessionCounter <= 0)
            return;

        Log.d(tag, "Service lost. Recover the session counter. (counter=" + sessionCounter + ")");
        // Example: with the counter at 3, two immediate endSession calls bring it to 1, then
        // dismissAll drops it to 0, unregisters the tab and posts the last delayed end.
        while (sessionCounter > 1) {
            CLFlurryAgentHelper.endSession(getAppContext());
            --sessionCounter;
        }

        dismissAll();
        reportSessionOnce();
    }

    /**
     * Reached from both a tab shown event and dismiss; whichever comes first performs the single
     * endSession call.
     */
    private void reportSessionOnce() {
        if (!loadReported) {
            loadReported = true;
            CLFlurryAgentHelper.endSession(Globals.getInstance().getApplicationContext());
        }
    }
}
