/*
 * Lets image-state producers broadcast an ImageStateChangedEvent to every registered
 * ImageStateListener. Registrations live in a private EventBus keyed by the listener interface.
 * Subclasses call notifyImageStateChanged, and clear drops all registrations at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import com.pf.common.utility.EventBus;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateChangedEvent;

public abstract class AbstractImageStateNotifier implements ImageStateObservable {
    private final EventBus listeners = new EventBus();

    public void notifyImageStateChanged(final ImageStateChangedEvent event) {
        // The same event object goes to each listener held under ImageStateListener.class;
        // EventBus decides the order and thread of delivery.
        listeners.notifyListeners(ImageStateListener.class, new EventBus.EventListener<ImageStateListener>() {
            @Override
            public void onEvent(ImageStateListener listener) {
                listener.onImageStateChanged(event);
            }
        });
    }

    @Override
    public void addListener(ImageStateListener listener) {
        listeners.addListener(ImageStateListener.class, listener);
    }

    @Override
    public void removeListener(ImageStateListener listener) {
        listeners.removeListener(ImageStateListener.class, listener);
    }

    public final void clear() {
        listeners.clear();
    }
}
