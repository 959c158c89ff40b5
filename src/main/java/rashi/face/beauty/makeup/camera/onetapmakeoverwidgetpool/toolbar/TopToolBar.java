package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.PanelController;

/**
 * The editor's top toolbar (the fragment at topToolBar), written from its callers: it knows the
 * feature panel on screen, is busy while a panel applies, and is ready once that panel's pending
 * edit is done.
 */
public class TopToolBar extends EditViewActivity.EditHost {
    private boolean busy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_bar, container, false);
    }

    /** The feature panel on screen, or null. */
    public PanelController getPanel() {
        final EditViewActivity activity = getEditActivity();
        return activity != null ? activity.getActivePanel() : null;
    }

    /** Done when the panel on screen finished its pending edit (at once when there is no panel). */
    public ListenableFuture<BeautifierTaskInfo> getReadyFuture() {
        final PanelController panel = getPanel();
        return panel != null ? panel.applyPendingTask() : Futures.<BeautifierTaskInfo>immediateFuture(null);
    }

    /** Shows the toolbar's buttons again for the current image state. */
    public void reload() {
        final EditViewActivity activity = getEditActivity();
        if (activity != null) {
            activity.resetToolbar();
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Enables or disables the apply button (the panel has something to apply or not). */
    public void setApplyEnabled(boolean enabled) {
        if (getView() != null) {
            getView().findViewById(R.id.topToolBarApplyBtnContainer).setEnabled(enabled);
        }
    }

    public boolean isShowing() {
        return getView() != null && getView().isShown();
    }
}
