package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.app.Activity;
import android.content.Context;

import com.pf.common.utility.Log;
import com.torletro.uma.UMA;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends the app's analytics events (BaseEvent) to UMA and keeps the app session: the first
 * started activity or tab starts a session (YMK_Session_Start), the last stopped one ends it
 * (YMK_Session_End).
 */
public final class CLFlurryAgentHelper {
    private static final String TAG = "CLFlurryAgentHelper";

    /**
     * While set, event names get the "BrandMode_" prefix.
     */
    public static volatile boolean useBrandModePrefix;

    /**
     * One background thread, so events are built and sent in the order they are posted.
     */
    public static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    }));
    public static final Scheduler SCHEDULER = scheduler;
    public static final Scheduler CONSUMER = scheduler;
    public static final Scheduler tryoutLogger = scheduler;

    private static int sessionCounter;

    private CLFlurryAgentHelper() {
    }

    /**
     * The event's own params with the common params of the moment; the event's keys win.
     */
    static Map<String, String> collectParams(BaseEvent event) {
        Map<String, String> params = new HashMap<>(event.buildCommonParams());
        Map<String, String> own = event.getParams();
        if (own != null) {
            params.putAll(own);
        }
        return params;
    }

    static void logEvent(BaseEvent event) {
        String name = event.getPrefixedName();
        Map<String, String> params = collectParams(event);
        Log.d(TAG, "logEvent name=" + name + ", params=" + params);
        UMA.logEvent(name, params, 1);
    }

    static void logEventLater(final BaseEvent event) {
        scheduler.scheduleDirect(() -> logEvent(event));
    }

    static void logEventImmediately(BaseEvent event) {
        logEvent(event);
        UMA.flush();
    }

    public static synchronized void startSession(Context context) {
        if (++sessionCounter == 1) {
            SessionStartEvent.setSessionStartNanos(System.nanoTime());
            new SessionStartEvent().send();
        }
    }

    public static synchronized void endSession(Context context) {
        if (sessionCounter <= 0) {
            return;
        }
        if (--sessionCounter == 0) {
            new SessionEndEvent().send();
            SessionStartEvent.setLastPauseTime(System.currentTimeMillis());
        }
    }

    public static void onActivityStart(Activity activity) {
        startSession(activity);
    }

    public static void onActivityStop(Activity activity) {
        endSession(activity);
    }
}
