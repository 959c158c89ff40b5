/*
 * Typed accessors over one preferences file for purchase and subscription state, account-hold info
 * and request timestamps. Subscribed means a non-empty subscribed id, and an account is on hold
 * when it is not subscribed but hold info is stored. Two kinds of server request are limited to
 * about once a day by comparing their stored timestamps in isRequestExpired.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.pf.common.utility.PreferencesWrapper;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

@SuppressWarnings({"unused", "WeakerAccess"})
public class IAPPreferences
{
    // Holder idiom, so the wrapper is created thread-safely on the first getPrefs call through
    // class initialization.
    private static class PrefsHolder
    {
        static final PreferencesWrapper instance = new PreferencesWrapper("YOUCAMMAKEUP_IAP");
    }

    private static PreferencesWrapper getPrefs()
    {
        return PrefsHolder.instance;
    }

    static boolean isProPurchased()
    {
        return getPrefs().getBoolean("PURCHASE_PRO", false);
    }

    static boolean isNeedToDeleteMakeupCollection()
    {
        return getPrefs().getBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", false);
    }

    private static void setNeedToDeleteMakeupCollection(boolean value)
    {
        getPrefs().putBoolean("IS_NEED_TO_DELETE_MAKEUP_COLLECTION", value);
    }

    public static boolean isSubscribed()
    {
        return !TextUtils.isEmpty(getSubscribedId());
    }

    @Nonnull
    public static String getSubscribedId()
    {
        return getPrefs().getString("PURCHASE_SUBSCRIBED_ID", "");
    }

    // The flag is overwritten on every call. For example, "abc" to "" sets it true, and a
    // following "" to "" sets it false again. A null id counts as empty.
    public static void setSubscribedId(String subscriptionId)
    {
        // Losing an existing subscription marks the makeup collection for deletion
        final boolean needToDeleteCollection = !TextUtils.isEmpty(getSubscribedId()) && TextUtils.isEmpty(subscriptionId);
        setNeedToDeleteMakeupCollection(needToDeleteCollection);
        getPrefs().edit().putString("PURCHASE_SUBSCRIBED_ID", subscriptionId).apply();
    }

    public static String getOrderId()
    {
        return getPrefs().getString("PURCHASE_ORDER_ID", null);
    }

    public static void setOrderId(String orderId)
    {
        getPrefs().edit().putString("PURCHASE_ORDER_ID", orderId).apply();
    }

    // Returns null both when nothing is stored and when parsing throws.
    public static AccountHoldInfo getAccountHoldInfo()
    {
        try {
            final String accountHoldJson = getPrefs().getString("ACCOUNT_HOLD_INFO", null);
            return accountHoldJson == null ? null : AccountHoldInfo.Companion.fromJson2(accountHoldJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setAccountHoldInfo(String accountHoldInfo)
    {
        getPrefs().edit().putString("ACCOUNT_HOLD_INFO", accountHoldInfo).apply();
    }

    public static int getIapIdStatus()
    {
        return getPrefs().getInt("IAP_ID_STATUS", 0);
    }

    public static void setAccountHoldLastRequestTime(long time)
    {
        getPrefs().edit().putLong("ACCOUNT_HOLD_LAST_REQUEST_TIME", time).apply();
    }

    public static void setDisplayAccountHoldDialog(boolean display)
    {
        getPrefs().edit().putBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", display).apply();
    }

    public static boolean isDisplayAccountHoldDialog()
    {
        return getPrefs().getBoolean("DISPLAY_ACCOUNT_HOLD_DIALOG", false);
    }

    public static boolean isAccountOnHold()
    {
        // For example, an empty subscribed id with stored hold JSON that parses gives true, and
        // any subscribed id gives false.
        return !isSubscribed() && getAccountHoldInfo() != null;
    }

    public static void setIapBcSubscribe(boolean bcSubscribe)
    {
        getPrefs().edit().putBoolean("IAP_BC_SUBSCRIBE", bcSubscribe).apply();
    }

    public static boolean isIapBcSubscribe()
    {
        return getPrefs().getBoolean("IAP_BC_SUBSCRIBE", false);
    }

    public static void setLastUserIdSubscribedWithBcServer(long userId)
    {
        getPrefs().edit().putLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", userId).apply();
    }

    public static Long getLastUserIdSubscribedWithBcServer()
    {
        // Returns -1 when no user id has been stored.
        return getPrefs().getLong("LAST_USERID_SUBSCRIBE_WITH_BC_SERVER", -1);
    }

    public static boolean shouldSubscribeWithBcServer()
    {
        // A timestamp that was never stored reads as 0, which counts as expired, so the first
        // check returns true.
        long requestTime = getPrefs().getLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", 0L);
        return isRequestExpired(requestTime, TimeUnit.DAYS.toMillis(1));
    }

    public static void markSubscribeBcServerRequest()
    {
        getPrefs().edit().putLong("LAST_REQUEST_SUBSCRIBE_BC_SERVER", System.currentTimeMillis()).apply();
    }

    public static boolean shouldRequestSubscriptionId()
    {
        long requestTime = getPrefs().getLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", 0L);
        return isRequestExpired(requestTime, TimeUnit.DAYS.toMillis(1));
    }

    public static void setLastSubscriptionIdRequestTime(long time)
    {
        getPrefs().putLong("LAST_REQUEST_GET_SUBSCRIPTION_ID", time);
    }

    // Returns true when no request was recorded (zero or less), when the clock reads at or before
    // the recorded time, or when at least the given interval has passed. For example, with one
    // day, a request 23 hours ago gives false and one 24 hours ago gives true.
    private static boolean isRequestExpired(long lastRequestTime, long expiredTimeInMillis)
    {
        long now = System.currentTimeMillis();
        boolean timeError = lastRequestTime > 0 && now <= lastRequestTime;
        return timeError || lastRequestTime <= 0 || now - lastRequestTime >= expiredTimeInMillis;
    }
}
