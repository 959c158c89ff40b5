/*
 * Sends a session-start event and keeps static timing values shared by every caller in the
 * process; SessionEndEvent reads sessionStartNanos to work out the duration. The constructor sets
 * none of these values, so setSessionStartNanos must run before a matching end event for the
 * duration to count from the real start.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

public class SessionStartEvent extends BaseEvent {

    /**
     * Both values start at 0 until their setters run.
     */
    private static long lastPauseTime = 0;
    /**
     * Read by SessionEndEvent; if left at 0, the reported duration equals the raw System.nanoTime
     * reading.
     */
    private static long sessionStartNanos = 0;
    /**
     * The running brand mode session, 0 while none runs.
     */
    private static long brandModeSession = 0;

    public static long getLastPauseTime() {
        return lastPauseTime;
    }

    public static void setLastPauseTime(final long lastPauseTime) {
        SessionStartEvent.lastPauseTime = lastPauseTime;
    }

    public static void setSessionStartNanos(final long sessionStartNanos) {
        SessionStartEvent.sessionStartNanos = sessionStartNanos;
    }

    public static long getSessionStartNanos() {
        return SessionStartEvent.sessionStartNanos;
    }

    public static long getBrandModeSession() {
        return brandModeSession;
    }

    public static void setBrandModeSession(final long brandModeSession) {
        SessionStartEvent.brandModeSession = brandModeSession;
    }

    /**
     * Carries only the version map and session_start "yes", passed through addParams rather than
     * addCommonParams.
     */
    public SessionStartEvent() {
        super("YMK_Session_Start", "5");
        Map<String, String> params = buildVersionMap();
        params.put("session_start", "yes");
        addParams(params);
    }
}
