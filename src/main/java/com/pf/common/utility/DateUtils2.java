package com.pf.common.utility;

import android.text.format.DateUtils;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils2 {

    /**
     * Returns null when parsing fails, including for null input; the exception is only printed.
     */
    public static String reformat(String input, String formatIn, String formatOut) {
        String out = null;
        SimpleDateFormat in = new SimpleDateFormat(formatIn, Locale.US);
        try {
            Date date = in.parse(input);

            out = new SimpleDateFormat(formatOut, Locale.US).format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public static Date parse(String input, String format) {
        return parseWithZone(input, format, false);
    }

    /**
     * Formats are tried in order and the first success wins. Returns null if none match or no
     * formats are given.
     */
    public static Date parseAny(String input, boolean allowGmt, String... formats) {
        Date date = null;
        for (String format : formats) {
            date = parseWithZone(input, format, allowGmt);
            if (date != null) {
                break;
            }
        }
        return date;
    }

    /**
     * With allowGmt the input is read as GMT instead of the default zone. Returns null on failure.
     */
    public static Date parseWithZone(String input, String format, boolean allowGmt) {
        Date ret = null;
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        if (allowGmt) {
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        try {
            Date date = df.parse(input);
            ret = date;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String format(Date date, String format) {
        // Locale.US keeps digits and month names independent of the device locale.
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        return f.format(date);
    }

    public static String formatLongDate(Date date) {
        // Uses the device's default locale and zone.
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    public static String formatShortDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    public static String formatMediumDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Should avoid using this.
     *
     * @param date date
     * @return {@link #formatDateTime(Date)}
     */
    @Deprecated
    public static String formatDateTimeLegacy(Date date) {
        return formatDateTime(date);
    }

    public static boolean isToday(Date date) {
        // Compares calendar days as yyyyMMdd strings in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date now = new Date();
        return format.format(now).equals(format.format(date));
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static long diffMillis(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    /**
     * The comparison is strict. A negative difference, where end is before start, is always within
     * a positive limit.
     */
    public static boolean isWithin(Date start, Date end, long millis) {
        long diffInMillisec = diffMillis(start, end);
        return diffInMillisec < millis;
    }

    public static int yearsSince(Date date) {
        return yearsBetween(date, new Date(System.currentTimeMillis()));
    }

    /**
     * Number of full years from {@code start} to {@code end}, or -1 if {@code start} is after {@code end}.
     */
    public static int yearsBetween(Date start, Date end) {
        Calendar date1 = Calendar.getInstance();
        date1.setTime(end);
        Calendar date2 = Calendar.getInstance();
        date2.setTime(start);
        if (date2.after(date1)) {
            return -1;
        }
        int diffYear = date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR);
        int dayGap = date1.get(Calendar.DAY_OF_YEAR) - date2.get(Calendar.DAY_OF_YEAR);
        // Day of year decides whether the last year is complete; a matching day counts as
        // complete. For example, day 150 of year 10 from day 100 of year 0 gives 10, and day 90
        // gives 9.
        return diffYear + (dayGap >= 0 ? 0 : -1);
    }

    public static Date truncateToDay(Date date) {
        // Midnight in the default time zone, using Date's deprecated field accessors.
        return new Date(date.getYear(), date.getMonth(), date.getDate());
    }

    /**
     * Any leftover below an hour rounds hours up, and the sign applies only to days. For example,
     * 25.5 hours gives (1, 2); exactly 24 hours gives (0, 24).
     */
    public static Pair<Integer, Integer> diffDaysAndHours(Date date, Date currentTime) {
        long diff = date.getTime() - currentTime.getTime();
        int sign = 1;
        if (diff < 0) {
            sign = -1;
            diff = -diff;
        }

        int days = 0;
        if (diff > DateUtils.DAY_IN_MILLIS) {
            days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            diff -= days * DateUtils.DAY_IN_MILLIS;
        }

        int hours = 0;
        if (diff > DateUtils.HOUR_IN_MILLIS) {
            hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
            diff -= hours * DateUtils.HOUR_IN_MILLIS;
        }

        if (diff > 0) {
            hours++;
        }

        return new Pair<>(sign * days, hours);
    }

    /**
     * A partial day rounds up. For example, 25 hours gives 2, exactly 24 hours gives 1, and 0
     * gives 0.
     */
    public static int diffDays(Date date, Date currentTime) {
        long diff = date.getTime() - currentTime.getTime();
        int sign = 1;
        if (diff < 0) {
            sign = -1;
            diff = -diff;
        }

        int days = 0;
        if (diff > DateUtils.DAY_IN_MILLIS) {
            days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            diff -= days * DateUtils.DAY_IN_MILLIS;
        }
        if (diff > 0) {
            days++;
        }

        return sign * days;
    }

    /**
     * @param day       0 for today, 1 for tomorrow, etc...
     * @param hourOfDay hour of the day
     * @return date at the specified day and hour, without minutes and seconds
     */
    public static Date atDayAndHour(Date currentDay, int day, int hourOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDay);
        cal.add(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // Milliseconds are not cleared and keep the value from currentDay.
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        return cal.getTime();
    }

    /**
     * Simple stopwatch, with millisecond granularity
     */
    public static class Stopwatch {
        /**
         * Null only during the constructor's first lap(), which therefore returns 0.
         */
        private Date start = null;

        public Stopwatch() {
            lap();
        }

        /**
         * Sets the start time and returns the number of milliseconds since the last lap(), or the instantiation of the Stopwatch
         * if lap has never been called
         *
         * @return the number of milliseconds since the last lap()
         */
        public long lap() {
            long elapsedTime = elapsedMillis();
            start = new Date();

            return elapsedTime;
        }

        /**
         * Returns the number of milliseconds since the last lap(), or the instantiation of the Stopwatch
         * if lap has never been called
         *
         * @return the number of milliseconds since the last lap()
         */
        public long elapsedMillis() {
            if (start == null) {
                return 0;
            }

            return (new Date()).getTime() - start.getTime();
        }
    }

    /**
     * Time since it was made or since the last {@link #lap()}, on the monotonic clock.
     */
    public static final class ElapsedTimer {
        private long startNanos = System.nanoTime();

        public long elapsedMillis() {
            return (System.nanoTime() - startNanos) / 1000000L;
        }

        /**
         * Starts the count again from now.
         */
        public void lap() {
            startNanos = System.nanoTime();
        }
    }
}
