package com.torletro.uma;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class UMAActiveUser {

    enum Period {

        DAILY {

            @Override
            void truncate(Calendar c) {
                c.set(Calendar.MILLISECOND, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
            }
        },

        WEEKLY {

            @Override
            void truncate(Calendar c) {
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }
        },

        MONTHLY {

            @Override
            void truncate(Calendar c) {
                c.set(Calendar.DAY_OF_MONTH, 1);
            }
        },

        QUARTERLY {

            @Override
            void truncate(Calendar c) {
                // MONTH is zero-based, so August (7) gives 7/3*3 = 6, which is July.
                int quarterStartMonth = (c.get(Calendar.MONTH) / 3) * 3;
                c.set(Calendar.MONTH, quarterStartMonth);
            }
        };

        private int bit() {
            // Bits follow declaration order (DAILY 1, WEEKLY 2, MONTHLY 4, QUARTERLY 8), so
            // allPeriodsMask is 15 and reordering the constants changes every mask.
            return (1 << ordinal());
        }

        private boolean seenBeforePeriodStart(Calendar today, long seen) {
            // Truncates the caller's calendar in place (WEEKLY truncates a copy, as its Sunday
            // may fall in the previous month), and returns true only when seen lies before the
            // period's start.
            Calendar c = this == WEEKLY ? (Calendar) today.clone() : today;
            truncate(c);
            return seen < c.getTimeInMillis();
        }

        abstract void truncate(Calendar c);

    }

    static final int allPeriodsMask = toMask(EnumSet.allOf(Period.class));

    static int activeMask(long now, long seen) {
        return toMask(activePeriods(now, seen));
    }

    static Set<Period> activePeriods(long now, long seen) {
        // A seen time later than now is rejected.
        if (now < seen) {
            throw new IllegalArgumentException("now < seen");
        }
        Calendar today = utcCalendar();
        today.setTimeInMillis(now);
        Set<Period> s = EnumSet.noneOf(Period.class);
        // The same calendar is truncated period after period, so each one builds on the truncations before it, except WEEKLY, which works on a copy.
        for (Period period : Period.values()) {
            if (period.seenBeforePeriodStart(today, seen)) {
                s.add(period);
            }
        }
        return s;
    }

    static int toMask(Set<Period> activePeriods) {
        int i = 0;
        for (Period t : activePeriods) {
            i |= t.bit();
        }
        return i;
    }

    static Calendar utcCalendar() {
        // Locale.US makes Sunday the first day of the week, so WEEKLY moves back within the
        // current week.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    }

}
