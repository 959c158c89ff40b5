/*
 * A singleton preferences store, created lazily through its holder class, that keeps three
 * counters: share photo dialog, location tutorial and location promotion. Each counter has a
 * getter that returns 0 when nothing is stored and a reset that writes 0. No method here increases
 * a counter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import com.pf.common.utility.PreferencesWrapper;

public final class LocationPreferences extends PreferencesWrapper {

    private static final class SingletonHolder {
        private static final LocationPreferences instance = new LocationPreferences();
    }

    public static LocationPreferences getInstance() {
        return SingletonHolder.instance;
    }

    private LocationPreferences() {
        super("LocationPreferences");
    }

    public long getShareDialogCount() {
        return getLong(Key.SHOW_SHARE_PHOTO_DIALOG_COUNT, 0);
    }

    public void resetShareDialogCount() {
        putLong(Key.SHOW_SHARE_PHOTO_DIALOG_COUNT, 0);
    }

    public long getLocationTutorialCount() {
        return getLong(Key.SHOW_LOCATION_TUTORIAL_COUNT, 0);
    }

    public void resetLocationTutorialCount() {
        putLong(Key.SHOW_LOCATION_TUTORIAL_COUNT, 0);
    }

    public long getLocationPromotionCount() {
        return getLong(Key.SHOW_LOCATION_PROMOTION_COUNT, 0);
    }

    public void resetLocationPromotionCount() {
        putLong(Key.SHOW_LOCATION_PROMOTION_COUNT, 0);
    }


    /**
     * These names are the stored preference keys; renaming one loses the counts already saved
     * under it.
     */
    private interface Key {
        String SHOW_LOCATION_PROMOTION_COUNT = "SHOW_LOCATION_PROMOTION_COUNT";
        String SHOW_LOCATION_TUTORIAL_COUNT = "SHOW_LOCATION_TUTORIAL_COUNT";
        String SHOW_SHARE_PHOTO_DIALOG_COUNT = "SHOW_SHARE_PHOTO_DIALOG_COUNT";
    }

}
