package rashi.face.beauty.makeup.camera.onetapmakeover.heartbeat;

import com.pf.common.android.DeviceUtils;

/**
 * The device facts the torterra launch event (TorterraEvent) reports.
 */
public final class YMKTorterraProvider {

    /** Whether the user limited ad tracking; nothing reports it yet, so it stays false. */
    private static volatile boolean adTrackingLimited;

    private YMKTorterraProvider() {
    }

    /** Read on first use, once per process. */
    public enum LazyInitInfo {
        INSTANCE;

        /** The device's Wi-Fi MAC address (DeviceUtils). */
        public final String macAddress = DeviceUtils.getMacAddress();
    }

    public static String getAdTrackingLimited() {
        return adTrackingLimited ? "yes" : "no";
    }

    public static void setAdTrackingLimited(boolean limited) {
        adTrackingLimited = limited;
    }
}
