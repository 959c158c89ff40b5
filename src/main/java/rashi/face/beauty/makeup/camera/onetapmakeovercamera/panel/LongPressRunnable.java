/*
 * Runs when a press on a look item outlasts the long-press timeout and opens the camera's
 * look-action menu, then carries out the favorite choice made there. It reads the pressed position
 * and last event from the shared LookTouchListener, and menu choices come back through
 * CameraActionCallback to addFavorite or removeFavorite. Those send an analytics event, call
 * PanelDataCenter asynchronously, and on the main thread update the item's flag, the favorite
 * category, the adapter and preferences. Each subscription is registered with the panel through
 * addDisposable.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

class LongPressRunnable implements Runnable {
    final LookTouchListener touchListener;

    LongPressRunnable(LookTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        // Position 0, position -1 and looks without long-press support do nothing.
        if (isSelectable()) {
            LookEffectItem.LookEffectStatus effectStatus = this.touchListener.panel.lookAdapter.getLookItem(this.touchListener.position);
            // Position and item are checked again, and the activity and fragment must still be
            // alive, because this runs later than the press that posted it.
            if (this.touchListener.position != -1 && effectStatus != null && HangupFilters.isActivityAlive(this.touchListener.panel.getActivity()) && HangupFilters.isFragmentAlive(this.touchListener.panel)) {
                Activity activity = this.touchListener.panel.getActivity();
                // Send an UP event for the current press, then a DOWN event again afterwards
                activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.lastEvent.getDownTime(), this.touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_UP, this.touchListener.lastEvent.getX(), this.touchListener.lastEvent.getY(), this.touchListener.lastEvent.getMetaState()));
                // Custom looks get their menu flags from an async check: EDIT alone when it
                // returns true, FAVORITE and EDIT otherwise; other non-default looks get FAVORITE
                // only, and default looks get no menu.
                if (effectStatus.isCustomLook()) {
                    this.touchListener.panel.addDisposable(PanelDataCenter.checkCustomLook(effectStatus).observeOn(AndroidSchedulers.mainThread()).subscribe(isFav -> applyFavoriteEffect(effectStatus, isFav), LogErrorConsumer.INSTANCE));
                } else if (!effectStatus.isDefaultLook()) {
                    applyEffect(CameraCtrl.LOOK_ACTION_FAVORITE, effectStatus);
                }
                // This runs before the async custom-look check returns.
                activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.lastEvent.getDownTime(), this.touchListener.lastEvent.getEventTime(), MotionEvent.ACTION_DOWN, this.touchListener.lastEvent.getX(), this.touchListener.lastEvent.getY(), this.touchListener.lastEvent.getMetaState()));
            }
        }
    }

    /**
     * The favorite result picks the menu actions passed to the camera: edit when favorited, favorite
     * and edit otherwise.
     */
    private void applyFavoriteEffect(LookEffectItem.LookEffectStatus effectStatus, Boolean isFav) throws Exception {
        applyEffect(isFav.booleanValue() ? CameraCtrl.LOOK_ACTION_EDIT : CameraCtrl.LOOK_ACTION_FAVORITE | CameraCtrl.LOOK_ACTION_EDIT, effectStatus);
    }

    private boolean isSelectable() {
        boolean selectable = this.touchListener.position != -1 && this.touchListener.position != 0;
        if (!selectable) {
            return false;
        }
        LookEffectItem.LookEffectStatus effectStatus = this.touchListener.panel.lookAdapter.getLookItem(this.touchListener.position);
        if (effectStatus == null || !effectStatus.supportsLongPress()) {
            selectable = false;
        }
        return selectable;
    }

    private void applyEffect(int chooseFlags, LookEffectItem favoriteEffectStatus) {
        if (this.touchListener.panel.camera instanceof CameraCtrl) {
            // The favorite state is read here and fixed into the callback, so the menu's toggle
            // acts on this snapshot.
            boolean isFavorite = favoriteEffectStatus.isFavorite();
            ((CameraCtrl) this.touchListener.panel.camera).showLookActionMenu(isFavorite, chooseFlags, new CameraActionCallback(this, isFavorite, favoriteEffectStatus), () -> showLongPressHint());
        }
    }

    private void showLongPressHint() {
        // Invoked as a callback from showLookActionMenu; the hint shows only if the panel is still
        // visible and the activity passes the hangup filter at that time.
        if (this.touchListener.panel.panelVisible && HangupFilters.forActivity(this.touchListener.panel.getActivity()).pass()) {
            this.touchListener.panel.favoriteHint.show(this.touchListener.panel.getActivity(), 2000, false);
        }
    }

    void addFavorite(LookEffectItem item) {
        // The event is sent before the key check, so it is logged even when an empty key means no
        // request follows.
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE, this.touchListener.panel.camera.getMode(), this.touchListener.panel.camera.getTabCategory()).send();
        String guid = item.getKey();
        if (!TextUtils.isEmpty(guid)) {
            // Results are observed on the main thread because the success path updates views.
            this.touchListener.panel.addDisposable(PanelDataCenter.addFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteLookInfo -> onAddFavoriteSucceeded(item, favoriteLookInfo), throwable -> logAddFavoriteError(throwable)));
        }
    }

    private void onAddFavoriteSucceeded(LookEffectItem item, FavoriteLookInfo favoriteLookInfo) throws Exception {
        Log.d("LookEffectPanel", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getGuid());
        // The flag is set before the refresh so the adapter redraws the item as a favorite, and
        // the favorite category is marked as having looks.
        item.setFavorite(true);
        refreshFavoriteView(true);
        this.touchListener.panel.onFavoriteChanged(item);
        updateFavoritePreferences();
    }

    private static void logAddFavoriteError(Throwable throwable) throws Exception {
        Log.e("LookEffectPanel", "addToFavorite error: ", throwable);
    }

    private void updateFavoritePreferences() {
        PreferenceHelper.setFavoriteLookAdded(true);
        PreferenceHelper.setFavoriteBadgeVisible(true);
    }

    void removeFavorite(LookEffectItem item) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE, this.touchListener.panel.camera.getMode(), this.touchListener.panel.camera.getTabCategory()).send();
        String guid = item.getKey();
        if (!TextUtils.isEmpty(guid)) {
            this.touchListener.panel.addDisposable(PanelDataCenter.removeFavoriteLook(guid).observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> onRemoveFavoriteSucceeded(item, pair), throwable -> logRemoveFavoriteError(throwable)));
        }
    }

    private void onRemoveFavoriteSucceeded(LookEffectItem item, Pair pair) throws Exception {
        boolean removeSucceed;
        boolean hasFavoriteLooks;
        // A null or false first element means nothing was removed; for example (true, false)
        // counts as removed with no favorites left.
        if (pair.first == null || !((Boolean) pair.first).booleanValue()) {
            removeSucceed = false;
        } else {
            removeSucceed = true;
        }
        // The second element tells whether any favorite looks remain; null counts as none.
        if (pair.second == null || !((Boolean) pair.second).booleanValue()) {
            hasFavoriteLooks = false;
        } else {
            hasFavoriteLooks = true;
        }
        Log.d("LookEffectPanel", "removeFromFavorite succeed: " + removeSucceed);
        if (removeSucceed) {
            item.setFavorite(false);
            // Inside the favorite category the row itself is removed; elsewhere, with no favorites
            // left the category is updated before the refresh, otherwise only the adapter
            // refreshes. With (true, false) outside the category, refreshFavoriteView(false) runs.
            if (this.touchListener.panel.isFavoriteCategory()) {
                onFavoriteRemoved(this.touchListener.position);
            } else if (!hasFavoriteLooks) {
                refreshFavoriteView(false);
            } else {
                this.touchListener.panel.lookAdapter.refresh();
            }
            this.touchListener.panel.onFavoriteChanged(item);
        }
    }

    private static void logRemoveFavoriteError(Throwable throwable) throws Exception {
        Log.e("LookEffectPanel", "removeFromFavorite error: ", throwable);
    }

    private void refreshFavoriteView(boolean hasFavoriteLooks) {
        this.touchListener.panel.updateFavoriteCategory(hasFavoriteLooks);
        this.touchListener.panel.lookAdapter.refresh();
    }

    private void onFavoriteRemoved(int favoritePosition) {
        // The selection is read before removal so it can be compared with the removed position.
        int selectedPosition = this.touchListener.panel.lookAdapter.getSelectedPosition();
        Log.d("LookEffectPanel", "Favorite remove position:" + favoritePosition + ", selected position:" + selectedPosition);
        try {
            this.touchListener.panel.lookAdapter.removeItem(favoritePosition);
            // Removing the selected look clears the camera's applied and changed flags and selects
            // position 0.
            if (selectedPosition == favoritePosition) {
                resetCameraState();
                this.touchListener.panel.selectLook(0, false, true);
            }
        } catch (Throwable e) {
            // Any failure while removing is logged rather than thrown, and the finally block still
            // runs.
            Log.d("LookEffectPanel", "onFavoriteRemoved error: ", e);
        } finally {
            // A running preview is stopped whether or not the removal succeeded.
            if (this.touchListener.panel.lookAdapter.isPreviewing()) {
                this.touchListener.panel.stopPreview();
            }
        }
    }

    private void resetCameraState() {
        this.touchListener.panel.camera.setLookApplied(false);
        this.touchListener.panel.camera.setSelectionChanged(false);
    }
}
