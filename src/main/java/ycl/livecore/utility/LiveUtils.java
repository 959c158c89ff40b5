package ycl.livecore.utility;

import android.app.Activity;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;

/**
 * Small helpers of the live pages: counts for display, show states and server times.
 */
public final class LiveUtils {

    private LiveUtils() {
    }

    /**
     * 999 stays 999, 1,250 becomes 1.2K and 3,400,000 becomes 3.4M; null shows as 0.
     */
    public static String formatCount(Long count) {
        long value = count == null ? 0 : count;
        if (value < 1000) {
            return String.valueOf(value);
        }
        if (value < 1000000) {
            return String.format(Locale.US, "%.1fK", Math.floor(value / 100.0) / 10);
        }
        return String.format(Locale.US, "%.1fM", Math.floor(value / 100000.0) / 10);
    }

    /**
     * False for a null activity and for one that is finishing or destroyed, whose views must not
     * be touched any more.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isStarted(Live.GetLiveInfoResponse info) {
        return info != null && NetworkLive.Status.fromValue(info.status) == NetworkLive.Status.Started;
    }

    public static boolean isPaused(Live.GetLiveInfoResponse info) {
        return info != null && NetworkLive.Status.fromValue(info.status) == NetworkLive.Status.Paused;
    }

    /**
     * Started or paused: the show is on, though its host may have stepped away.
     */
    public static boolean isLiveOngoing(Live.GetLiveInfoResponse info) {
        return isStarted(info) || isPaused(info);
    }

    /**
     * Started, paused or ended: the show has begun at some time.
     */
    public static boolean hasStarted(Live.GetLiveInfoResponse info) {
        return isLiveOngoing(info)
                || (info != null && NetworkLive.Status.fromValue(info.status) == NetworkLive.Status.Ended);
    }

    /**
     * Still pending although its start time has come.
     */
    public static boolean isPendingUpcoming(Live.GetLiveInfoResponse info) {
        return info != null && NetworkLive.Status.fromValue(info.status) == NetworkLive.Status.Pending
                && parseTimeMillis(info.startTime) <= System.currentTimeMillis();
    }

    /**
     * A quiz without an expiry time never expires.
     */
    public static boolean isQuizExpired(Live.Quiz quiz) {
        if (quiz == null || TextUtils.isEmpty(quiz.quizExpireTime)) {
            return false;
        }
        return parseTimeMillis(quiz.quizExpireTime) < System.currentTimeMillis();
    }

    /**
     * Reads a server time in ISO 8601 UTC ("2017-07-01T12:30:00Z", with or without milliseconds);
     * 0 for an empty or unreadable one.
     */
    public static long parseTimeMillis(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(time).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
