/*
 * Static access to two database-backed preference stores. One is a general one-on-one store with
 * int and string helpers. The other is a saved-look store that keeps, per series and signed-in
 * user, a newline-joined list of look ids. Saved-look edits read the whole list, change a copy and
 * write the joined string back with a commit. cleanUp and cleanUpAsync wipe both stores together.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OneOnOnePreferenceHelper {
    private static final PreferencesWrapper preferences = new PreferencesWrapper(DatabaseSharedPreferences.getInstance("ONE_ON_ONE"));

    public static void setInt(String key, int value) {
        preferences.putIntAndCommit(key, value);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void setString(String key, String value) {
        preferences.putStringAndCommit(key, value);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void remove(String key) {
        preferences.removeAndCommit(key);
    }

    /**
     * Both stores are cleared even if the first clear fails, since each result is saved before the
     * check. Returns true only when both report success; otherwise the two results are logged and
     * false is returned.
     */
    public static boolean cleanUp() {
        boolean oneOnOneCleared = preferences.clearAndCommit();
        boolean savedLookCleared = SavedLookPreferences.preferences.clearAndCommit();
        if (oneOnOneCleared && savedLookCleared)
            return true;

        Log.e("OneOnOnePreferenceHelper", "clean result: oneOnOne=" + oneOnOneCleared + "savedLook" + savedLookCleared);
        return false;
    }

    /**
     * Runs cleanUp on the AsyncTask thread pool and returns the task itself as the future, which
     * completes when that run ends.
     */
    public static ListenableFuture<Boolean> cleanUpAsync() {
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(OneOnOnePreferenceHelper::runCleanUp);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    private static Boolean runCleanUp() throws Exception {
        cleanUp();
        return true;
    }

    private static final String KEY_SERIES = "SAVE_1_ON_1_LOOK_SERIES"; // shared pref
    /**
     * getSeries returns this value when no series has been stored.
     */
    private static final int DEFAULT_SERIES = 1;

    public static int getSeries() {
        return getInt(KEY_SERIES, DEFAULT_SERIES);
    }

    public static void setSeries(int series) {
        setInt(KEY_SERIES, series);
    }

    public final static class SavedLookPreferences {
        private final static PreferencesWrapper preferences = new PreferencesWrapper(DatabaseSharedPreferences.getInstance("ONE_ON_ONE_SAVED_LOOK"));

        /**
         * Must run on a worker thread. An empty or missing entry gives an empty list. The list
         * from Arrays.asList is fixed-size, so callers that edit it copy it first, as addSavedLook
         * and removeSavedLook do.
         */
        public static List<String> getSavedLooks(long seriesId) {
            ThreadAsserts.assertWorkerThread();

            String s = preferences.getString(keyFor(seriesId), "");
            if (StringUtils2.isEmpty(s))
                return Collections.emptyList();

            return Arrays.asList(s.split("\n"));
        }

        /**
         * Appends without checking for duplicates. It calls getSavedLooks, so it must also run on
         * a worker thread.
         */
        public static void addSavedLook(long seriesId, String lookGuid) {
            List<String> backing = new ArrayList<>(getSavedLooks(seriesId));
            backing.add(lookGuid);
            writeLooks(keyFor(seriesId), backing);
        }

        /**
         * List.remove drops only the first matching id; if the id isn't there, the list is written
         * back unchanged.
         */
        public static void removeSavedLook(long seriesId, String lookGuid) {
            List<String> backing = new ArrayList<>(getSavedLooks(seriesId));
            backing.remove(lookGuid);
            writeLooks(keyFor(seriesId), backing);
        }

        /**
         * Skips the write when the key is empty, which keyFor returns when there is no user id.
         */
        private static void writeLooks(String user, List<String> value) {
            if (TextUtils.isEmpty(user))
                return;

            // Stores ["g1", "g2"] as "g1\ng2", the form getSavedLooks splits back.
            preferences.putStringAndCommit(user, TextUtils.join("\n", value));
        }

        /**
         * Joins the series id and user id with an underscore, so series 3 and user 42 give "3_42";
         * with no user id the key is empty.
         */
        private static String keyFor(long seriesId) {
            Long userId = AccountManager.getUserId();
            return (userId != null) ? seriesId + "_" + userId : "";
        }
    }

}
