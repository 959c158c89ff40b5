/*
 * Keeps process-wide static state: a wrapper around the app context, the user token, the signed-in
 * account summary and the preferences store. It also has helpers that build cache and external
 * storage directory paths and create the folders. Each value is set and read through a static
 * method. setUserToken also notifies NetworkManager after it stores the token.
 */
package daltarex;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvivel.model.network.account.AccountSummary;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

import java.io.File;

import ycl.daltarex.model.network.NetworkManager;

public final class DaltaRex
{
    private static ContextWrapper appContext;
    private static String userToken;
    private static AccountSummary account;
    private static PreferencesWrapper preferences;


    /**
     * Stores the summary that getAccount returns; passing null makes getAccount throw again.
     */
    public static void setAccount(AccountSummary value)
    {
        account = value;
    }

    public static void setUserToken(String value)
    {
        userToken = value;
        // Runs after the field is set, so a NetworkManager that reads getUserToken sees the new
        // token.
        NetworkManager.onUserTokenChanged();
    }

    public static String getUserToken()
    {
        return userToken;
    }

    public static Context getAppContext()
    {
        // Built lazily from PfCommon's context; callers get the wrapper's application context, not
        // the wrapper itself.
        if (appContext == null)
        {
            appContext = new ContextWrapper(PfCommon.getContext());
        }
        return appContext.getApplicationContext();
    }

    @NonNull
    public static AccountSummary getAccount()
    {
        // Read once into a local so the null check and the return see the same value.
        final AccountSummary temp = account;
        if (temp == null)
        {
            throw new IllegalStateException("DaltaRex.init() must be called first.");
        }
        return temp;
    }

    /**
     * Lazily created store named "BeautyCircle"; every DaltaRexPrefs key lives in it.
     */
    public static PreferencesWrapper getPreferences()
    {
        if (preferences == null)
        {
            preferences = new PreferencesWrapper("BeautyCircle");
        }
        return preferences;
    }


    public static synchronized String getCacheDirectory(final String path)
    {
        // appContext is assigned only in getAppContext, so that method must have run before this
        // one.
        final File cacheDir = appContext.getCacheDir();

        if (cacheDir == null)
        {
            return null;
        }

        // For example, path "images" gives the cache directory's absolute path followed by a
        // separator and "images".
        final String filePath = cacheDir.getAbsolutePath() + File.separator + path;
        File file;
        try
        {
            file = new File(filePath);
        }
        catch (IllegalArgumentException e)
        {
            Log.e("DaltaRex", "", e);
            return null;
        }

        // mkdirs also creates any missing parent folders of the requested subpath.
        if (!file.exists())
        {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    private static String getExternalDirectory(String dirname)
    {
        // Any exception yields "". An empty dirname gives the DaltaRex root ending in a separator.
        String path = "";
        try
        {
            path = Environment.getExternalStorageDirectory() + File.separator + "DaltaRex" + File.separator
                    + (!TextUtils.isEmpty(dirname) ? dirname : "");
            File folder = new File(path);
            if (!folder.exists())
            {
                folder.mkdirs();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            path = "";
        }
        return path;
    }

    public static String getLogDirectory()
    {
        // Gives the LOG folder under the DaltaRex root on external storage, or "" when building it
        // throws.
        return getExternalDirectory("LOG");
    }
}
