/*
 * Lazily creates one NetworkTaskManager, built with a YMKInitDomainHandler, when the holder class
 * is first initialized by getInstance.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {
    public static NetworkTaskManager getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static final NetworkTaskManager instance = new NetworkTaskManager(new YMKInitDomainHandler());
    }
}
