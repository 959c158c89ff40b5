package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.SessionSourceEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau.DauPromoteUnit;

import com.torletro.uma.countly.session.SessionCallback;
import com.renvivel.rulenotification.RuleNotificationManager;

/**
 * Session hooks. Each start sends a source event. Each end records the launch time and schedules the DAU notification,
 * records the time for rule notifications, and leaves exclusive mode.
 */
public class SessionMonitor implements SessionCallback {
    public void onSessionStart(String pageId, String source) {
        new SessionSourceEvent().send();
    }

    public void onSessionEnd(String reason, String referrer) {
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleFromSource("YMKSessionMonitor");
        // The stored time is when the session ended, not when it started.
        RuleNotificationManager.setLastUseStamp(System.currentTimeMillis());
        if (ExclusiveModeUnit.isActive()) {
            ExclusiveModeUnit.reset();
        }
    }
}
