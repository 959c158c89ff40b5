/*
 * Runs when a press on a look item outlasts the delay that LookTouchHandler posts, and decides
 * which actions the camera's look menu offers for that item. run() first checks the touched
 * position and item in canApplyLook, then wraps the menu request between a synthetic up event and
 * a synthetic down event built from the handler's last motion event. requestCameraLook hands the
 * camera a flag set and a LookActionCallback, which later routes the user's choice back to
 * longPressFavorite, removeFavorite or edit mode. Favorite changes go through PanelDataCenter
 * asynchronously, are observed on the main thread, and their subscriptions are handed to the panel
 * through addDisposable. All touch state is read from the shared touchHandler.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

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
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

class LongPressAction implements Runnable {

    private static final String TAG = "LookEffectPanel";

    /**
     * Shared with LookActionCallback, which reaches the panel and the touched position through
     * this field.
     */
    final LookTouchHandler touchHandler;

    LongPressAction(LookTouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public void run() {
        // canApplyLook rejects no touch (-1), position 0, premium looks for non-premium users, and
        // items whose data is not loaded.
        if (!canApplyLook()) {
            return;
        }
        final LookEffectItem.BaseItem lookItem = touchHandler.panel.lookAdapter.getLookItem(touchHandler.touchedPosition);
        if (touchHandler.touchedPosition != -1 && lookItem != null) {
            // The runnable fires after a posted delay, so both the activity and the fragment are
            // checked before touch events are dispatched to them.
            if (HangupFilters.isActivityAlive(touchHandler.panel.getActivity()) &&
                    HangupFilters.isFragmentAlive(touchHandler.panel)) {
                Activity activity = touchHandler.panel.getActivity();
                // Send an up event for the pressed position before showing the look actions
                activity.dispatchTouchEvent(MotionEvent
                        .obtain(touchHandler.lastMotionEvent.getDownTime(), touchHandler.lastMotionEvent.getEventTime(),
                                MotionEvent.ACTION_UP, touchHandler.lastMotionEvent.getX(), touchHandler.lastMotionEvent.getY(),
                                touchHandler.lastMotionEvent.getMetaState()));
                // For downloadable items, PanelDataCenter is first asked whether the look is
                // already in the collection, and chooseWithFlag uses that answer to pick the
                // flags.
                if (lookItem.isDownloadable()) {
                    touchHandler.panel.addDisposable(
                            PanelDataCenter.checkLookCollection(lookItem)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(isFavorite -> chooseWithFlag(lookItem, isFavorite), LogErrorConsumer.INSTANCE));
                } else if (IAPInfo.getInstance().isPremium() && lookItem.lookType == LookType.MAKEUP_COLLECTION) {
                    // A premium user long-pressing a makeup collection look is offered only the
                    // edit action.
                    requestCameraLook(CameraCtrl.LOOK_ACTION_EDIT, lookItem);
                } else if (!lookItem.isDownloading() &&
                        (lookItem.lookType != LookType.PREMIUM && lookItem.lookType != LookType.MAKEUP_COLLECTION
                                || IAPInfo.getInstance().isPremium())) {
                    // Otherwise only the favorite toggle is offered, and only for an item that is
                    // not downloading and is either a free type or owned by a premium user. For
                    // example, a loaded MAKEUP_COLLECTION look for a non-premium user passes
                    // canApplyLook but gets no menu here.
                    requestCameraLook(CameraCtrl.LOOK_ACTION_FAVORITE, lookItem);
                }
                // Send a down event again at the same position
                activity.dispatchTouchEvent(MotionEvent
                        .obtain(touchHandler.lastMotionEvent.getDownTime(), touchHandler.lastMotionEvent.getEventTime(),
                                MotionEvent.ACTION_DOWN, touchHandler.lastMotionEvent.getX(), touchHandler.lastMotionEvent.getY(),
                                touchHandler.lastMotionEvent.getMetaState()));
            }
        }
    }

    /**
     * The ternary binds looser than the bitwise OR. A look already in the collection gets only
     * EDIT; otherwise FAVORITE and EDIT are ORed, so the menu offers both.
     */
    private void chooseWithFlag(LookEffectItem.BaseItem lookItem, Boolean isFavorite) throws Exception {
        requestCameraLook(isFavorite ? CameraCtrl.LOOK_ACTION_EDIT : CameraCtrl.LOOK_ACTION_FAVORITE | CameraCtrl.LOOK_ACTION_EDIT, lookItem);
    }

    /**
     * A null item at a valid position yields false. A MAKEUP_COLLECTION look passes for premium
     * users even before its data is loaded; every other item needs isDataLoaded().
     */
    private boolean canApplyLook(){
        final boolean positionValid = touchHandler.touchedPosition != -1 && touchHandler.touchedPosition != 0;
        if (!positionValid) {
            return false;
        }
        final LookEffectItem.BaseItem lookItem = touchHandler.panel.lookAdapter.getLookItem(touchHandler.touchedPosition);
        if (lookItem != null && lookItem.lookType == LookType.PREMIUM && !IAPInfo.getInstance().isPremium()) {
            return false;
        }

        if (lookItem != null && lookItem.lookType == LookType.MAKEUP_COLLECTION
                && IAPInfo.getInstance().isPremium()) {
            return true;
        }
        return lookItem != null && lookItem.isDataLoaded();
    }

    /**
     * Does nothing unless the panel's camera is a CameraCtrl. The favorite state is read once here
     * and captured in the callback, so the later toggle acts on the state the item had when the
     * menu opened. showDelayedHint is passed as a second callback for the menu to run.
     */
    private void requestCameraLook(int chooseFlags, LookEffectItem lookItem) {
        if (touchHandler.panel.camera instanceof CameraCtrl) {
            boolean isFav = lookItem.isFavorite();
            ((CameraCtrl) touchHandler.panel.camera).showLookActionMenu(isFav, chooseFlags,
                    new LookActionCallback(this, isFav, lookItem), this::showDelayedHint);
        }
    }

    /**
     * Shows the hint popup with the value 2000 only when hints are enabled on the panel and the
     * activity passes the hangup filter.
     */
    private void showDelayedHint() {
        if (touchHandler.panel.hintEnabled
                && HangupFilters.forActivity(touchHandler.panel.getActivity()).pass()) {
            touchHandler.panel.hintPopup.show(
                    touchHandler.panel.getActivity(), 2000, false);
        }
    }

    /**
     * Called from LookActionCallback when the item was not a favorite. The event is sent before
     * the id check, so an item with an empty id still logs the event but is never stored.
     */
    void longPressFavorite(final LookEffectItem lookItem) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LONG_PRESS_TO_FAVORITE,
                touchHandler.panel.camera.getMode(), touchHandler.panel.camera.getTabCategory()).send();

        String lookItemIdInPack = lookItem.getItemId();
        if (TextUtils.isEmpty(lookItemIdInPack)) {
            return;
        }

        // On success onFavoriteAdded runs on the main thread; a failure is only logged.
        touchHandler.panel.addDisposable(
                PanelDataCenter.addFavoriteLook(lookItemIdInPack)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(favoriteLookInfo -> onFavoriteAdded(lookItem, favoriteLookInfo),
                                LongPressAction::logFavoriteAddError));
    }

    /**
     * Marks the item and reloads the looks with true, then notifies the panel. Finally it sets the
     * preference flags saying that a favorite exists and that its badge is visible.
     */
    private void onFavoriteAdded(LookEffectItem lookItem, FavoriteLookInfo favoriteLookInfo) throws Exception {
        Log.i(TAG, "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getGuid());
        lookItem.setFavorite(true);
        refreshLookPanel(true);
        touchHandler.panel.notifyFavoriteChanged(lookItem);
        refreshPreferences();
    }

    private static void logFavoriteAddError(Throwable e) throws Exception {
        Log.e(TAG, "addToFavorite error: ", e);
    }

    private void refreshPreferences() {
        PreferenceHelper.setHasFavorite(true);
        PreferenceHelper.setFavoriteBadgeVisible(true);
    }

    /**
     * Mirrors longPressFavorite: the event is always sent, and an empty id stops before the store
     * call.
     */
    void removeFavorite(final LookEffectItem lookItem) {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.REMOVE_FROM_FAVORITE,
                touchHandler.panel.camera.getMode(), touchHandler.panel.camera.getTabCategory()).send();

        String lookItemIdInPack = lookItem.getItemId();
        if (TextUtils.isEmpty(lookItemIdInPack)) {
            return;
        }

        touchHandler.panel.addDisposable(
                PanelDataCenter.removeFavoriteLook(lookItemIdInPack)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> onFavoriteRemoved(lookItem, pair),
                                LongPressAction::logFavoriteRemoveError));
    }

    /**
     * A null element in the pair counts as false. The first element gates every change. Inside the
     * favorite category the entry at the touched position is removed. Elsewhere the second element
     * decides between a full reload and a plain adapter redraw.
     */
    private void onFavoriteRemoved(LookEffectItem lookItem, Pair pair) throws Exception {
        boolean removeFavoriteSuccess = pair.first != null && (Boolean) pair.first;
        boolean removeLookSuccess = pair.second != null && (Boolean) pair.second;

        Log.i(TAG, "removeFromFavorite succeed: " + removeFavoriteSuccess);
        if (removeFavoriteSuccess) {
            lookItem.setFavorite(false);
            if (touchHandler.panel.isFavoriteCategory()) {
                removeFavoriteAt(touchHandler.touchedPosition);
            } else {
                if (removeLookSuccess) {
                    refreshLookPanel(false);
                } else {
                    touchHandler.panel.lookAdapter.notifyDataSetChanged();
                }
            }
            touchHandler.panel.notifyFavoriteChanged(lookItem);
        }
    }

    private static void logFavoriteRemoveError(Throwable e) throws Exception {
        Log.e(TAG, "removeFromFavorite error: ", e);
    }

    /**
     * The looks are reloaded before the adapter is notified, so the redraw uses the new data. The
     * argument is true after an add and false after a removal.
     */
    private void refreshLookPanel(boolean isAppliedFavoriteAndLook) {
        touchHandler.panel.reloadLooks(isAppliedFavoriteAndLook);
        touchHandler.panel.lookAdapter.notifyDataSetChanged();
    }

    /**
     * The selected position is read before the reload so the comparison uses the selection as it
     * was when the removal began.
     */
    private void removeFavoriteAt(int index) {
        int selectedPosition = touchHandler.panel.lookAdapter.isInEditMode()
                ? touchHandler.panel.lookAdapter.getDefaultLookPosition() : touchHandler.panel.lookAdapter.getSelectedPosition();
        Log.i(TAG, "Favorite remove position:" + index + ", selected position:" + selectedPosition);
        // Any error from the reload or the reselection is only logged at debug level, and edit
        // mode is still left in the finally block.
        try {
            refreshLookPanel(false);
            resetCameraState();
            // If the removed entry was the selected one (while editing, which clears the selection,
            // the one selected when editing began), selection falls back to position 0.
            if (selectedPosition == index) {
                touchHandler.panel.selectLook(0, false, true);
            }
        } catch (Throwable ex) {
            Log.d(TAG, "onFavoriteRemoved error: ", ex);
        } finally {
            if (touchHandler.panel.lookAdapter.isInEditMode()) {
                touchHandler.panel.exitEditMode();
            }
        }
    }

    /**
     * Clears the camera's look-applied and selection-changed flags after the favorite list has
     * changed under it.
     */
    private void resetCameraState() {
        touchHandler.panel.camera.setLookApplied(false);
        touchHandler.panel.camera.setSelectionChanged(false);
    }
}
