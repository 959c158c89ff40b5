package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;

/**
 * What a feature panel offers its host beyond the panel controller: whether its first load is done
 * and applying its state (now, on confirm, on exit, before hiding).
 */
public interface PanelCallbacks {
    boolean isFirstLoadDone();

    ListenableFuture<BeautifierTaskInfo> confirmApply();

    ListenableFuture<BeautifierTaskInfo> applyCurrentState();

    ListenableFuture<BeautifierTaskInfo> applyOnExit();

    ListenableFuture<BeautifierTaskInfo> applyAndHide();
}
