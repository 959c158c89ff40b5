/*
 * Answers ad queries with fixed results: every static check returns false, getSettings returns the
 * shared default settings, and getInstance, getNativeAd and getAdView return null, while every
 * other instance method does nothing. Callers such as FragmentAdBinder therefore see ads as
 * disabled and not loaded, and must handle null from these getters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.PFADInitParam;

public class AdController {
    public static AdController getInstance(Activity activity) {
        return null;
    }

    /**
     * Because this returns false, FragmentAdBinder.create always hands out its no-op binder.
     */
    public static boolean isAdsEnabled() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static boolean isReady() {
        return false;
    }

    /** Whether the ad of this placement is loaded; ads are not rebuilt, so never. */
    public static boolean isReady(String placement) {
        return false;
    }

    public static void runWhenReady(Runnable runnable) {
    }

    public static boolean isPlacementEnabled(String placement) {
        return false;
    }

    /**
     * The placement is ignored; every caller gets the same mutable DEFAULT object, so a field
     * changed through it changes for all.
     */
    public static AdParams.AdSettings getSettings(String placement) {
        return AdParams.AdSettings.DEFAULT;
    }

    public void loadAd(AdParams.AdCallback callback, PFADInitParam param, Activity activity) {
    }

    public enum AnimationType {SCALE, FADE_IN, NONE}

    public void initialize(Activity activity, AdParams.AdCallback callback, PFADInitParam param, boolean flag) {
    }

    public void preload() {
    }

    public void attachTo(ViewGroup root, int flag) {
    }

    public void renderInto(ViewGroup willRenderTo, View willRequestViewsFrom, int flag) {
    }

    public void playAnimation(AnimationType animation) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void show(AdListener2 listener) {
    }

    public void refresh() {
    }

    public void release(Activity activity) {
    }

    public void requestAd(AdListener2 listener) {
    }

    public void pause() {
    }

    /**
     * With null here, ActiveAdBinder.requestResult never marks the ad as loaded.
     */
    public com.pfAD.NativeAd getNativeAd() {
        return null;
    }

    public void clear() {
    }

    public View getAdView() {
        return null;
    }

    public void resume() {}

    public void stop() {
    }
}
