/*
 * Receives the choice made in the camera's look action menu and turns it into favorite or
 * edit-mode changes, using the LongPressAction that opened the menu. isFavorite is the item's
 * state when the menu opened, so the toggle always goes the opposite way.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

class LookActionCallback implements CameraCtrl.CameraActionListener {

    final LongPressAction action;
    final boolean isFavorite;
    final LookEffectItem item;

    LookActionCallback(LongPressAction action, boolean isFavorite, LookEffectItem item) {
        this.action = action;
        this.isFavorite = isFavorite;
        this.item = item;
    }

    @Override
    public void onToggleFavorite() {
        // The panel's favoriteIds set changes at once, without waiting for the asynchronous store
        // call, and it changes even when that call is skipped for an empty id.
        if (isFavorite) {
            action.removeFavorite(item);
            action.touchHandler.panel.favoriteIds.remove(item.getItemId());
        } else {
            action.longPressFavorite(item);
            action.touchHandler.panel.favoriteIds.add(item.getItemId());
        }
    }

    @Override
    public void onEnterEditMode() {
        if (action.touchHandler.panel.lookAdapter.isInEditMode()) {
            return;
        }
        action.touchHandler.panel.lookAdapter.setEditMode(true);
        action.touchHandler.panel.enterEditMode(action.touchHandler.touchedPosition);
    }

    @Override
    public void onExitEditMode() {
        if (action.touchHandler.panel.lookAdapter.isInEditMode()) {
            action.touchHandler.panel.lookAdapter.setEditMode(false);
        }
    }
}
