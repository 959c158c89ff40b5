package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import com.pf.common.utility.EventBus;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;

public interface ImageStateObservable {
    void addListener(ImageStateListener listener);

    void removeListener(ImageStateListener listener);

    /**
     * Extends EventBus.Event so listeners can be registered on the EventBus used by
     * AbstractImageStateNotifier.
     */
    interface ImageStateListener extends EventBus.Event {
        void onImageStateChanged(ImageStateChangedEvent event);
    }
}
