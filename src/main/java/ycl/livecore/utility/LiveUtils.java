package ycl.livecore.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.PromisedTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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

    /**
     * Today's shows of any state, from the start of today to its end on this device's clock.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listTodayLives(List<?> hostUserIds, boolean asc, long brandUser) {
        return NetworkLive.listLive(ids(hostUserIds), formatTime(dayStart(0)), formatTime(dayStart(1)), 0, 20, asc,
                Arrays.asList(NetworkLive.Status.Started, NetworkLive.Status.Paused, NetworkLive.Status.Pending, NetworkLive.Status.Ended), brandUser);
    }

    /**
     * A page of today's shows that are on or still to come, earliest first.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listTodayLiveRange(List<?> hostUserIds, long limit, long offset, long brandUser) {
        return NetworkLive.listLive(ids(hostUserIds), formatTime(dayStart(0)), formatTime(dayStart(1)), offset, limit, true,
                Arrays.asList(NetworkLive.Status.Started, NetworkLive.Status.Paused, NetworkLive.Status.Pending), brandUser);
    }

    /**
     * A page of tomorrow's shows that are still to come, earliest first.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listTomorrowPendingLives(List<?> hostUserIds, long limit, long offset, long brandUser) {
        return NetworkLive.listLive(ids(hostUserIds), formatTime(dayStart(1)), formatTime(dayStart(2)), offset, limit, true,
                Arrays.asList(NetworkLive.Status.Pending), brandUser);
    }

    /**
     * A page of the shows that have ended, latest first.
     */
    public static PromisedTask<?, ?, Live.ListLiveResponse> listEndedLives(List<?> hostUserIds, long limit, long offset, long brandUser) {
        return NetworkLive.listLive(ids(hostUserIds), null, null, offset, limit, false,
                Arrays.asList(NetworkLive.Status.Ended), brandUser);
    }

    /**
     * The shows on now, of the given brands when brandIds is not empty.
     */
    public static ListenableFuture<Live.ListLiveResponse> listActiveLives(List<?> hostUserIds, long brandUser, List<String> brandIds) {
        final SettableFuture<Live.ListLiveResponse> future = SettableFuture.create();
        NetworkLive.listLive(ids(hostUserIds), null, null, 0, 20, false,
                Arrays.asList(NetworkLive.Status.Started, NetworkLive.Status.Paused), brandUser, brandIds)
                .then(new PromisedTask<Live.ListLiveResponse, Void, Void>() {
                    @Override
                    protected Void run(Live.ListLiveResponse response) {
                        future.set(response);
                        return null;
                    }

                    @Override
                    protected void onError(TaskError error) {
                        future.setException(error);
                    }
                });
        return future;
    }

    private static List<String> ids(List<?> hostUserIds) {
        List<String> ids = new ArrayList<>();
        if (hostUserIds != null) {
            for (Object id : hostUserIds) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * Midnight days from today on this device's clock.
     */
    private static Date dayStart(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private static String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
