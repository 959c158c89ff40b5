/*
 * Builds short display strings for a feed item: one line joining its positive engagement counts
 * for a TextView, and a compact "time ago" label for a post date. bindCounts adds a pluralized,
 * resource-formatted entry for each count above zero in a fixed order: like, comment, circle, try,
 * join, vote, video view. It hides the view when no count qualifies. formatTimeAgo picks the
 * largest unit among weeks, days, hours and minutes that the elapsed time exceeds.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.utility.DisplayUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CountFormatter {



    /**
     * Bind various Counts to a {@link TextView} with format pattern defined
     * in string resources.
     *
     * @return true if a count is bound else false
     */
    public static boolean bindCounts(Activity activity, TextView textView, long likeCount, long commentCount, long circleCount
                        , long tryCount, Integer joinCount, Long voteCount, long videoViewCount) {
        // A null view returns false and nothing else is touched.
        if (null == textView) return false;

        String pendingText = "";
        if (likeCount > 0) {
            // The three-space separator goes only before the second and later entries. For
            // example, like 3, comment 0, circle 2 gives the like entry, three spaces, then the
            // circle entry, with no leading or trailing spaces.
            if (!pendingText.isEmpty())
                pendingText += "   ";
            // The cast to int only chooses the plural form; the full long is still passed as the
            // format argument. A count above Integer.MAX_VALUE wraps in the cast and can pick the
            // wrong plural form, but the printed number stays correct.
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_like_count_capital, (int) likeCount, likeCount);
        }
        if (commentCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_comment_count_capital, (int) commentCount, commentCount);
        }
        if (circleCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_circle_count_capital, (int) circleCount, circleCount);
        }
        if (tryCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_try_count_capital, (int) tryCount, tryCount);
        }
        // The join and vote counts are boxed and may be null; null is treated the same as zero and
        // skipped.
        if (null != joinCount && joinCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_join_count_capital, joinCount, joinCount);
        }
        if (null != voteCount && voteCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_vote_count_capital, voteCount.intValue(), voteCount);
        }
        if (videoViewCount > 0) {
            if (!pendingText.isEmpty())
                pendingText += "   ";
            pendingText += DisplayUtils.getQuantityString(
                R.plurals.bc_countpattern_video_view_count_capital, (int) videoViewCount, videoViewCount);
        }

        // Nothing qualified because every count was zero, negative or null, so the view is
        // collapsed rather than showing empty text.
        if (pendingText.isEmpty()) {
            textView.setVisibility(View.GONE);
            return false;
        }
        try {
            textView.setText(pendingText);
        }catch (NullPointerException e)
        {
            // ignored
        }
        // The view is made visible even when setText threw and was ignored above.
        textView.setVisibility(View.VISIBLE);
        return true;
    }


    public static String formatTimeAgo(Date postTime){
        if(postTime==null) return "";

        // A date in the future makes this negative, which falls through to the minute branch and
        // is clamped to 1.
        long milis = System.currentTimeMillis() - postTime.getTime();
        int time;
        String timeInfo;
        // The thresholds are strict and use integer division. Exactly 7 days (604,800,000 ms)
        // takes the day branch and shows 7. Exactly 20 days gives 2 weeks.
        if (milis > TimeUnit.DAYS.toMillis(7)) {
            time = (int) (milis / TimeUnit.DAYS.toMillis(7));
            // Locale.US keeps the number formatting fixed whatever the device locale is.
            timeInfo = String.format(Locale.US, DisplayUtils.getString(R.string.bc_short_time_week), time);
        } else if (milis > TimeUnit.DAYS.toMillis(1)) {
            time = (int) (milis / TimeUnit.DAYS.toMillis(1));
            timeInfo = String.format(Locale.US, DisplayUtils.getString(R.string.bc_short_time_day), time);
        } else if (milis > TimeUnit.HOURS.toMillis(1)) {
            time = (int) (milis / TimeUnit.HOURS.toMillis(1));
            timeInfo = String.format(Locale.US, DisplayUtils.getString(R.string.bc_short_time_hour), time);
        } else {
            time = (int) (milis / TimeUnit.MINUTES.toMillis(1));
            // Anything under a minute, including 30 s or a negative gap, still shows 1 minute
            // rather than 0.
            if(time < 1) time = 1;
            timeInfo = String.format(Locale.US, DisplayUtils.getString(R.string.bc_short_time_min), time);
        }
        return timeInfo;
    }
}
