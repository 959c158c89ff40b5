package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;

/**
 * What the editor's toolbars ask of the feature panel on screen: finish the edit still pending
 * (the toolbar waits on it before leaving the panel) and apply a makeup state.
 */
public interface PanelController {
    ListenableFuture<BeautifierTaskInfo> applyPendingTask();

    ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request);
}
