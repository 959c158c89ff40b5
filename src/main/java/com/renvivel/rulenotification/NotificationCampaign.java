/*
 * Notification campaign as parsed from the campaign fetch. Validity, expiry and rule checks decide
 * whether it is shown, and the PushManager.PushMessage methods expose its first Message action to
 * the push layer. isEligible combines these checks: the campaign needs an ID, a version that
 * isVersionSupported accepts and a parsable end date; it must not have reached that end date; and
 * it needs a non-null rule list whose rules all pass. Each Rule tests itself against the clock,
 * the last-use stamp from RuleNotificationManager, or the screen and Wi-Fi state from RuleUtils,
 * and logs one line per check. getLatestRuleDate and getWifiFlags summarise the rules for package
 * callers.
 */
package com.renvivel.rulenotification;

import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.model.Model;
import com.pf.common.push.PushManager;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NotificationCampaign extends Model implements PushManager.PushMessage
{
    /**
     * One condition of a campaign. ruleType selects which other fields are read: the datetime
     * pairs for the two datetime types, days for NotActive, and status for ScreenUnlock and Wifi.
     */
    public static class Rule extends Model
    {
        public static final String TYPE_LOCAL_DATETIME = "LocalDateTime";
        public static final String TYPE_UTC_DATETIME   = "UTCDateTime";
        public static final String TYPE_SCREEN_UNLOCK  = "ScreenUnlock";
        public static final String TYPE_WIFI           = "Wifi";
        public static final String TYPE_NOT_ACTIVE     = "NotActive";

        public static final String STATUS_ON  = "ON";
        public static final String STATUS_OFF = "OFF";

        public String ruleType;
        public String localDateTime;
        public String localDateTimeEnd;
        public String utcDateTime;
        public String utcDateTimeEnd;
        public String status;
        public String days;

        /**
         * Use to check the current rule is satisfied by conditions or not.
         *
         * @return true if the conditions are met.
         */
        public boolean isRuleSatisfied()
        {
            // A rule without a type can never pass, which makes its whole campaign ineligible.
            if (ruleType == null)
            {
                return false;
            }

            switch (ruleType)
            {
                // Both datetime types share the window check; getStartDate and getEndDate choose
                // the local or UTC fields from ruleType.
                case TYPE_LOCAL_DATETIME:
                case TYPE_UTC_DATETIME:
                {
                    Date startDate = getStartDate();
                    Date endDate = getEndDate();
                    Date currentDate = new Date(System.currentTimeMillis());

                    // Starts false, so a missing or unparsable start date fails the rule whatever
                    // the end date; the start itself is inclusive.
                    boolean isRulePassed = false;
                    if (startDate != null)
                    {
                        isRulePassed = currentDate.getTime() >= startDate.getTime();
                    }

                    if (endDate != null)
                    {
                        // The end is optional and exclusive: with start 10:00 and end 12:00, 11:59
                        // passes and 12:00 fails; with no end, any time from 10:00 on passes.
                        isRulePassed &= endDate.getTime() > currentDate.getTime();
                    }

                    Log.d("Rooster", String.format("   - %s: Rule(%s), Require(%s), End(%s), Current(%s)", passFailLabel(isRulePassed),
                                                    ruleType,
                                                    startDate != null ? DateUtils2.formatDateTime(startDate) : "NoDate",
                                                    endDate != null ? DateUtils2.formatDateTime(endDate) : "NoDate",
                                                    DateUtils2.formatDateTime(currentDate)));
                    return isRulePassed;
                }

                case TYPE_NOT_ACTIVE:
                {
                    Date currentDate = new Date(System.currentTimeMillis());
                    Date requireDate = getNotActiveDate();
                    // Passes once the clock reaches the date built from the last use and days; a
                    // null date, from a 0 stamp or an unreadable days value, fails the rule.
                    boolean isRulePassed = requireDate != null && currentDate.getTime() >= requireDate.getTime();

                    Log.d("Rooster", String.format("   - %s: Rule(%s), Require(%s days/%s), Current(%s)", passFailLabel(isRulePassed),
                            ruleType,
                            days,
                            requireDate != null ? DateUtils2.formatDateTime(requireDate) : "NoDate",
                            DateUtils2.formatDateTime(currentDate)));

                    return isRulePassed;
                }

                case TYPE_SCREEN_UNLOCK:
                {
                    boolean isUnlock = RuleUtils.isScreenOnUnlocked();
                    // ON requires the screen to be unlocked; any other status, null included,
                    // first requires it not to be, so status ON while locked fails.
                    boolean isRulePassed = STATUS_ON.equalsIgnoreCase(status) == isUnlock;
                    // OFF is then forced to pass, so only ON and unrecognised statuses constrain
                    // the screen state.
                    if (STATUS_OFF.equalsIgnoreCase(status))
                    {
                        isRulePassed = true;
                    }

                    Log.d("Rooster", String.format("   - %s: Rule(%s), Require(%s), Current(%s)", passFailLabel(isRulePassed),
                                                    ruleType, status,
                                                    isUnlock ? "ON" : "OFF"));

                    return isRulePassed;
                }

                case TYPE_WIFI:
                {
                    boolean isWifi = RuleUtils.isWifiConnected();
                    // Unlike ScreenUnlock there is no override here: ON needs Wi-Fi connected,
                    // while OFF or any other status needs it disconnected.
                    boolean isRulePassed = STATUS_ON.equalsIgnoreCase(status) == isWifi;
                    Log.d("Rooster", String.format("   - %s: Rule(%s), Require(%s), Current(%s)", passFailLabel(isRulePassed),
                                                    ruleType, status,
                                                    isWifi ? "ON" : "OFF"));
                    return isRulePassed;
                }

                // Unknown rule types fail, so a campaign carrying one is never eligible.
                default:
                    return false;
            }
        }

        /**
         * Only the datetime types have an end; the boolean passed to parseDate is true for the UTC
         * fields and false for the local ones.
         */
        private Date getEndDate()
        {
            if (TYPE_LOCAL_DATETIME.equals(ruleType))
            {
                return RuleUtils.parseDate(localDateTimeEnd, false);
            }

            if (TYPE_UTC_DATETIME.equals(ruleType))
            {
                return RuleUtils.parseDate(utcDateTimeEnd, true);
            }

            return null;
        }

        /**
         * Unlike getEndDate this also covers NotActive, so getLatestRuleDate counts the not-active
         * date; ScreenUnlock and Wifi give null.
         */
        private Date getStartDate()
        {
            if (TYPE_LOCAL_DATETIME.equals(ruleType))
            {
                return RuleUtils.parseDate(localDateTime, false);
            }

            if (TYPE_UTC_DATETIME.equals(ruleType))
            {
                return RuleUtils.parseDate(utcDateTime, true);
            }

            if (TYPE_NOT_ACTIVE.equals(ruleType))
            {
                return getNotActiveDate();
            }

            return null;
        }

        /**
         * Returns null when days is null or the last-use stamp is 0. Otherwise
         * DateUtils2.atDayAndHour builds the date from the last use, the day count and 18. For
         * example, days "3" gives requiredDays 3, while "three" throws and ends in null.
         */
        private Date getNotActiveDate()
        {
            long lastUsage = RuleNotificationManager.getLastUseStamp();
            if (days == null || lastUsage == 0)
            {
                return null;
            }

            try
            {
                int requiredDays = Integer.parseInt(days);
                return DateUtils2.atDayAndHour(new Date(lastUsage), requiredDays, 18);
            }
            catch (Exception e)
            {
                // Ignore
            }

            return null;
        }
    }

    /**
     * getMessage reads only actions whose actionType equals TYPE_MESSAGE; any other action is kept
     * but ignored by this class.
     */
    public static class Action extends Model
    {
        public static final String TYPE_MESSAGE = "Message";

        public String actionType;
        public Message message;
    }

    public static class Message extends Model
    {
        public String title;
        public String body;
        public Uri    url;
    }

    public String         campaignID;
    public String         campaignVersion;
    /**
     * End date as text, parsed as UTC by parseEndDate each time it is needed.
     */
    public String         endDate;
    public long           lastModified;
    public List<Rule>     rules;
    public List<Action>   actions;
    /**
     * Handed to the push layer through getIid.
     */
    public String         icon;

    public boolean isVersionSupported()
    {
        return RuleUtils.compareVersion("1.0", campaignVersion) >= 0; // Ver <= 1.0 supported
    }

    /**
     * Checks run in order, and the first failure logs its reason and returns false. A past end
     * date still counts as valid here, because expiry is left to isExpired.
     */
    public boolean isValid()
    {
        if (TextUtils.isEmpty(campaignID))
        {
            Log.d("Rooster", "[isValid] no campaignID");
            return false;
        }

        if (!isVersionSupported())
        {
            Log.d("Rooster", "[isValid] unsupported campaignVersion(" + campaignVersion + "), Required(1.0)");
            return false;
        }

        Date endDate = parseEndDate();
        if (endDate == null)
        {
            Log.d("Rooster", "[isValid] invalid endDate: " + this.endDate);
            return false;
        }

        return true;
    }

    /**
     * Use to check the current campaign is valid and match the rule conditions
     *
     * @return true if the conditions are met.
     */
    public boolean isEligible()
    {
        // Computed and logged before validation, so the log shows expiry even for campaigns that
        // isValid rejects.
        boolean isExpire = isExpired();
        Log.d("Rooster", String.format("Check Campaign(%s), Ver(%s) isExpire(%s), Rules(%s)",
                                        campaignID, campaignVersion, String.valueOf(isExpire),
                                        rules == null ? "null" : String.valueOf(rules.size())));

        if (!isValid())
        {
            return false;
        }

        boolean result = false;
        // A null rule list fails, but an empty one passes because the loop never runs: a valid,
        // unexpired campaign with rules [] is eligible.
        if (rules != null && !isExpire)
        {
            result = true;
            for (Rule rule : rules)
            {
                // The non-short-circuit & still evaluates every rule, so each one logs its line
                // even after an earlier rule has failed.
                result = result & rule.isRuleSatisfied();
            }
        }

        Log.d("Rooster", String.format("Check Campaign(%s) Result(%s)", campaignID, passFailLabel(result)));
        return result;
    }

    public static String passFailLabel(boolean pass)
    {
        return pass ? "PASS" : "FAIL";
    }

    private Date parseEndDate()
    {
        return RuleUtils.parseDate(endDate, true);
    }

    /**
     * The end is inclusive for expiry: at exactly the end time the campaign is expired, and an
     * unparsable end date also counts as expired.
     */
    public boolean isExpired()
    {
        Date endDate = parseEndDate();
        return endDate == null || System.currentTimeMillis() >= endDate.getTime();
    }

    /**
     * Returns the first Message action's message, which may itself be null; with no Message action
     * the result is null.
     */
    public Message getMessage()
    {
        if (actions == null)
        {
            return null;
        }

        for (Action action : actions)
        {
            if (Action.TYPE_MESSAGE.equals(action.actionType))
            {
                return action.message;
            }
        }

        return null;
    }

    /**
     * Latest start date over all rules, NotActive dates included. Rules without a start date are
     * skipped, and null comes back when none has one. With starts of 10:00 and 14:00 the result is
     * 14:00.
     */
    Date getLatestRuleDate()
    {
        if (rules == null)
        {
            return null;
        }

        Date latestRuleDate = null;
        for (Rule rule : rules)
        {
            Date ruleDate = rule.getStartDate();
            if (ruleDate != null && (latestRuleDate == null || latestRuleDate.before(ruleDate)))
            {
                latestRuleDate = ruleDate;
            }
        }

        return latestRuleDate;
    }

    /**
     * Sets bit 4 for any Wifi rule with status ON and bit 8 for any with status OFF, so
     * conflicting rules give 12; other statuses and rule types add nothing.
     */
    int getWifiFlags()
    {
        int flags = 0;
        if (rules != null)
        {
            for (Rule rule : rules)
            {
                if (Rule.TYPE_WIFI.equals(rule.ruleType) && Rule.STATUS_ON.equalsIgnoreCase(rule.status))
                {
                    flags |= 4;
                }
                else if (Rule.TYPE_WIFI.equals(rule.ruleType) && Rule.STATUS_OFF.equalsIgnoreCase(rule.status))
                {
                    flags |= 8;
                }
            }
        }

        return flags;
    }

    /**
     * Always empty for campaigns.
     */
    @Override public String getRawData()
    {
        return "";
    }

    /**
     * The title doubles as the ticker text. Without a Message action, both of them and the body
     * come back as empty strings rather than null.
     */
    @Override public String getTitle()
    {
        return getMessage() != null ? getMessage().title : "";
    }

    @Override public String getBody()
    {
        return getMessage() != null ? getMessage().body : "";
    }

    @Override public String getTicker()
    {
        return getMessage() != null ? getMessage().title : "";
    }

    /**
     * The push layer receives the campaign itself, as its JSON text, as its extra.
     */
    @Override public String getExtra()
    {
        return toString();
    }

    @Override public Uri getLink()
    {
        // Unlike the text getters, a missing Message action gives a null link.
        return getMessage() != null ? getMessage().url : null;
    }

    @Override public String getNid()
    {
        // The campaign ID serves as the notification ID.
        return campaignID;
    }

    @Override public String getIid()
    {
        return icon;
    }

    @Override public String getSubtitle()
    {
        return "";
    }

    @Override public Map<String, String> getExtraMap()
    {
        return Collections.emptyMap();
    }

    @Override public boolean isSilent()
    {
        return false;
    }

    /**
     * Builds a one-line log summary such as ID(c1), EndDate (x), Rules (Wifi|NotActive), Actions
     * (Message). The Rules and Actions parts are left out when their lists are null or empty.
     */
    public String toSummary()
    {
        StringBuilder summary = new StringBuilder();
        summary.append("ID(").append(campaignID).append("), ");
        summary.append("EndDate (").append(endDate).append("), ");
        if (rules != null && !rules.isEmpty())
        {
            // The divider starts as the opening label and becomes | after the first item, so the
            // types are joined without a leading separator.
            String divider = "Rules (";
            for (Rule rule : rules)
            {
                summary.append(divider).append(rule.ruleType);
                divider = "|";
            }
            summary.append("), ");
        }
        if (actions != null && !actions.isEmpty())
        {
            String divider = "Actions (";
            for (Action action : actions)
            {
                summary.append(divider).append(action.actionType);
                divider = "|";
            }
            summary.append(")");
        }
        return summary.toString();
    }
}
