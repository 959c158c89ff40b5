/*
 * Stores string key/value pairs as user data on one Android account of a fixed type, so the values
 * live in the system AccountManager rather than in app storage. saveValue finds the account marked
 * with AM_VERSION "1", creating and registering it on first use, while loadValue only looks one up
 * and returns null when none exists. Writes skip unchanged values and bump a shared counter for
 * debug logging. In developer mode they also read several known keys back into the log.
 */
package com.torletro.beautycircle.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.utility.Log;

public class AccountDataStore {
    private static final boolean logEnabled = PfCommon.isDebuggable();
    /**
     * Counts logged writes across all calls; it is used only in the debug log line.
     */
    private static volatile int writeCount;

    /**
     * Suffixes the key, e.g. "PRODUCTION" becomes "PRODUCTION.AM_BC_ACCOUNT_INFO"; a null key
     * stays null.
     */
    public static String getAccountKey(String key) {
        if (key != null)
            return key + ".AM_BC_ACCOUNT_INFO";
        else
            return null;
    }

    private static void logWrite(String key, Object value) {
        writeCount++;
        if (logEnabled) {
            Log.logCodeWithTrace(10, "Write AccountManager (" + writeCount + "), key(" + key + "), value(" + value + ")");
        }
    }
    public static void saveValue(Context context, String key, String value) {
        // May create the account, so the first save registers it; a null account (security
        // failure) drops the write with no error to the caller.
        Account account = getOrCreateAccount(context);
        if (account != null)
            writeUserData(context, account, key, value);
    }

    public static String loadValue(Context context, String key) {
        // Never creates an account, so a read before any save returns null.
        Account account = findAccount(context);
        if (account != null)
            return readUserData(context, account, key);
        return null;
    }

    private static Account getOrCreateAccount(Context context) {
        // Reuse an existing account if there is one
        Account account = findAccount(context);
        if (account != null)
            return account;

        // Create a new account
        AccountManager accountManager = AccountManager.get(context);
        Bundle accountBundle = new Bundle();
        // Version marker that findAccount looks for
        accountBundle.putString("AM_VERSION", "1");
        // The name comes from an app string resource, and the type is the same constant that
        // findAccount queries.
        account = new Account(context.getString(R.string.bc_you_cam_apps), "xxxxxxxxxxxxxx");
        try {
            // Register the account under the app name and the fixed account type
            // If an account with this name and type already exists, mark it so findAccount selects it
            if (!accountManager.addAccountExplicitly(account, null, accountBundle))
                accountManager.setUserData(account, "AM_VERSION", "1");
        } catch (SecurityException e) {
            // Returning null here makes saveValue skip the write instead of throwing.
            account = null;
            Log.wtf("getAccount, name:" + context.getString(R.string.bc_you_cam_apps) + ", type:xxxxxxxxxxxxxx", e);
        }
        return account;
    }

    private static Account findAccount(Context context) {
        Account account = null;
        // Get an instance of the Android account manager.
        try {
            AccountManager accountManager = AccountManager.get(context);
            // Scans every account of the type, and the first one whose AM_VERSION is "1" wins; the
            // others are ignored.
            Account[] accounts = accountManager.getAccountsByType("xxxxxxxxxxxxxx");
            for (Account i : accounts) {
                String version = accountManager.getUserData(i, "AM_VERSION");
                // Only an account with version "1" is used
                if ("1".equals(version)) {
                    account = i;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and treated as no account, so loadValue returns null.
            account = null;
            Log.wtf("findAccount, name:" + context.getString(R.string.bc_you_cam_apps) + ", type:xxxxxxxxxxxxxx", e);
        }
        return account;
    }

    private static String readUserData(Context context, Account account, String key) {
        if (account != null) {
            return AccountManager.get(context).getUserData(account, key);
        }
        return null;
    }

    private static void writeUserData(Context context, Account account, String key, String value) {
        if (account == null)
            return;
        AccountManager accountManager = AccountManager.get(context);
        String valueOld = accountManager.getUserData(account, key);
        // TextUtils.equals treats two nulls as equal, so clearing an already missing key does
        // nothing and is not counted.
        if (TextUtils.equals(valueOld, value))
            return;
        logWrite(key, value);
        accountManager.setUserData(account, key, value);
        // The extra reads here only log values; they change nothing stored.
        if (DeveloperUtils.isDeveloperMode()) {
            String s = readUserData(context, account, key);
            Log.i("[Account Manager Set] " + key + ":" + (s == null ? "[null]" : s));

            s = readUserData(context, account, "AM_VERSION");
            Log.i("[Account Manager] AM_VERSION:" + (s == null ? "[null]" : s));

            s = readUserData(context, account, "AM_UMA_ID");
            Log.i("[Account Manager] AM_UMA_ID:" + (s == null ? "[null]" : s));

            s = readUserData(context, account, "AM_LOCALE");
            Log.i("[Account Manager] AM_LOCALE:" + (s == null ? "[null]" : s));

            // Reuses the key parameter for logging; this does not affect the caller's value.
            key = getAccountKey("PRODUCTION");
            s = readUserData(context, account, key);
            Log.i("[Account Manager] " + key + ":" + (s == null ? "[null]" : s));

            key = getAccountKey("DEMO1");
            s = readUserData(context, account, key);
            Log.i("[Account Manager] " + key + ":" + (s == null ? "[null]" : s));
        }
    }

}
