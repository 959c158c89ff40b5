/*
 * Carries the camera look-action menu's choices back to the long-press handler that opened it.
 * Favorite toggles go to add or remove, and edit-mode entry and exit flip the adapter's previewing
 * flag, previewing the last pressed position on entry.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

class CameraActionCallback implements CameraCtrl.CameraActionListener {
    final LookEffectItem item;
    final LongPressRunnable longPressRunnable;
    private final boolean favorite;

    CameraActionCallback(LongPressRunnable longPressRunnable, boolean z, LookEffectItem lookEffectItem) {
        this.longPressRunnable = longPressRunnable;
        this.favorite = z;
        this.item = lookEffectItem;
    }

    @Override
    public void onToggleFavorite() {
        // The favorite flag was captured when the menu opened, so a true flag removes and a false
        // one adds, whatever the item's state is now.
        if (this.favorite) {
            this.longPressRunnable.removeFavorite(this.item);
        } else {
            this.longPressRunnable.addFavorite(this.item);
        }
    }

    @Override
    public void onEnterEditMode() {
        // The check means repeated entry calls start the preview only once.
        if (!this.longPressRunnable.touchListener.panel.lookAdapter.isPreviewing()) {
            this.longPressRunnable.touchListener.panel.lookAdapter.setPreviewing(true);
            this.longPressRunnable.touchListener.panel.previewLook(this.longPressRunnable.touchListener.position);
        }
    }

    @Override
    public void onExitEditMode() {
        if (this.longPressRunnable.touchListener.panel.lookAdapter.isPreviewing()) {
            this.longPressRunnable.touchListener.panel.lookAdapter.setPreviewing(false);
        }
    }
}
