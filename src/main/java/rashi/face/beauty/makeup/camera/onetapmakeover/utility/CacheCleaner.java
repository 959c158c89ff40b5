/*
 * Wipes app caches and stored state at several depths. clearPersistentState resets preferences and
 * SKU data, clearSkuAndDownloads deletes the download folder and closes the database, and
 * cleanAllCaches empties network, database, periodic and helper caches while holding the
 * SkuManager2 instance's monitor, the same one clearNetworkAndDatabase takes. cleanAllAsync shuts
 * down network tasks and only then deletes the shared preferences directory and app folders from
 * disk. clearAppUserData asks the system to erase all app data. In the synchronized methods each
 * step is wrapped in a DebugTrace section that is closed right after the call.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilmMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.NetworkCacheManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.OneOnOnePreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.TutorialHelper;

public final class CacheCleaner {

    /**
     * Package-private entry point used by the runnable from createCleanAction.
     */
    static void clearSharedPrefsDir() {
        deleteSharedPrefsDir();
    }

    /**
     * Package-private entry point used by the runnable from createCleanAction.
     */
    static void clearDownloadFolder() {
        deleteDownloadFolder();
    }

    /**
     * Preferences and SKU data are cleared synchronously. The one-on-one preference cleanup and
     * the cache provider clearing are only started, with a DefaultFutureCallback attached, so this
     * method returns without waiting for them.
     */
    public static void clearPersistentState() {
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        clearSkuAndDownloads();
        FutureUtils.attach(OneOnOnePreferenceHelper.cleanUpAsync(), new DefaultFutureCallback<>());
        FutureUtils.attach(CacheProviders.clearAllAsync(), new DefaultFutureCallback<>());
    }

    public static void clearSkuAndDownloads() {
        SkuManager2.getInstance();
        SkuManager.clearCache();
        deleteDownloadFolder();
        // Closes the database connection after the SKU cache and download folder are gone.
        YmkDatabase.closeDb();
    }

    private static void deleteDownloadFolder() {
        File downloadDir = new File(DownloadFolderHelper.getDownloadFolder());
        // Deletion is skipped when the path does not exist or is a plain file.
        if (downloadDir.exists() && downloadDir.isDirectory()) {
            FileUtils2.deleteRecursively(downloadDir);
        }
    }

    static void clearNetworkAndDatabase() {
        // Locks the SkuManager2 singleton. cleanAllCaches calls this method while already holding
        // that monitor, which works because Java monitors are reentrant.
        synchronized (SkuManager2.getInstance()) {

            DebugTrace.TraceSection t2 = DebugTrace.begin("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
            // Pending network tasks are cancelled before database rows and SKU data are removed,
            // and SKU downloads are cancelled before SKU data is cleared.
            NetworkTaskManagerProvider.getInstance().cancelAll();
            t2.close();

            DebugTrace.TraceSection t5 = DebugTrace.begin("CleanHelper", "MakeupItemDAO.deleteAll");
            MakeupItemDao.deleteAll(YmkDatabase.getWritableDb());
            t5.close();

            DebugTrace.TraceSection t6 = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
            SkuManager.getInstance().cancelAllDownloads();
            t6.close();

            DebugTrace.TraceSection t7 = DebugTrace.begin("CleanHelper", "SkuManager.getInstance().clearAll");
            SkuManager.getInstance().clearAll();
            t7.close();

            DebugTrace.TraceSection t9_1 = DebugTrace.begin("CleanHelper", "clearVideoConsultationProducts");
            VideoConsultationUtility.clearVideoConsultationProducts();
            t9_1.close();

            DebugTrace.TraceSection t11 = DebugTrace.begin("CleanHelper", "NetworkCache.clearAll");
            NetworkCacheManager.clearCache();
            t11.close();
        }
    }

    /**
     * Clear all persistent data of the app
     */
    public static void clearAppUserData() {
        // clearApplicationUserData exists only from API 19, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // requireNonNull throws NullPointerException if the activity service is unavailable,
            // instead of failing later on the cast result.
            final ActivityManager am = (ActivityManager) Objects.requireNonNull(Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
            // The returned boolean is ignored; on success the system kills the app process, so
            // code after this call should not be relied on.
            am.clearApplicationUserData(); // note: it has a return value!
        }
    }

    public static void cleanAllCaches() {
        // Holds the SkuManager2 monitor for the whole sequence, so no clearNetworkAndDatabase call
        // from another thread can interleave with it.
        synchronized (SkuManager2.getInstance()) {
            DebugTrace.TraceSection trace1 = DebugTrace.begin("CleanHelper", "cleanSkuAndAllCaches");
            clearNetworkAndDatabase();

            DebugTrace.TraceSection clearUpdateMakeupItemNetworkManager = DebugTrace.begin(
                    "CleanHelper",
                    "MakeupItemTreeManager.INSTANCE.cleanCache"
            );
            MakeupItemTreeManager.INSTANCE.invalidate();
            clearUpdateMakeupItemNetworkManager.close();

            DebugTrace.TraceSection trace2 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
            // Each periodic cache has its entries cleared in turn; the order among these clears
            // follows the code and each call is independent of the others.
            PeriodicCache.AD_UNIT_LIST_TASK.clearEntries();
            trace2.close();

            DebugTrace.TraceSection trace3 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
            PeriodicCache.AD_UNIT_CONTENT_TASK.clearEntries();
            trace3.close();

            DebugTrace.TraceSection trace4 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
            PeriodicCache.NATIVE_AD_CACHE.clearEntries();
            trace4.close();

            DebugTrace.TraceSection trace6 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
            PeriodicCache.YCS_TILE.clearEntries();
            trace6.close();

            DebugTrace.TraceSection trace7 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
            PeriodicCache.LAUNCHER_LIVE_BANNER.clearEntries();
            trace7.close();

            DebugTrace.TraceSection trace8 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
            PeriodicCache.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clearEntries();
            trace8.close();

            DebugTrace.TraceSection trace9 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
            PeriodicCache.INPLACE_MAKEUP_COLLECTION.clearEntries();
            trace9.close();

            DebugTrace.TraceSection trace9_1 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
            PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.clearEntries();
            trace9_1.close();

            DebugTrace.TraceSection trace9_2 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
            PeriodicCache.TOP_N_MAKEUP_COLLECTION.clearEntries();
            trace9_2.close();

            DebugTrace.TraceSection trace9_3 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
            PeriodicCache.TOP_N_MAKEUP_COLLECTION_METADATA.clearEntries();
            trace9_3.close();

            DebugTrace.TraceSection t11 = DebugTrace.begin("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
            CollageTemplateRequest.deleteDownloadContent();
            t11.close();

            DebugTrace.TraceSection trace12 = DebugTrace.begin("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
            PeriodicCache.HOW_TO_POST_MAPPING.clearEntries();
            trace12.close();

            DebugTrace.TraceSection trace14 = DebugTrace.begin("CleanHelper", "TutorialHelper.clearMap");
            TutorialHelper.clearCache();
            trace14.close();

            DebugTrace.TraceSection trace14_2 = DebugTrace.begin("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
            MakeupStoreShoppingHelper.clearLinks();
            trace14_2.close();

            DebugTrace.TraceSection trace15 = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.getAll");
            // Categories are read before the category table is deleted below, because each id is
            // needed to remove that category's last-modified token, beauty film count and beauty
            // film rows.
            final Collection<CategoryItem> CategoryItems = CategoryMetadataDao.getAll(YmkDatabase.getReadableDb());
            trace15.close();
            for (CategoryItem category : CategoryItems) {
                // Opened and closed at once, only so that the trace records which category is
                // being processed.
                DebugTrace.TraceSection trace16 = DebugTrace.begin("CleanHelper", "CategoryMetadata=" + category.getDescription());
                trace16.close();

                DebugTrace.TraceSection deleteCategoryMetadataSyncToken = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(category.getId()));
                deleteCategoryMetadataSyncToken.close();

                DebugTrace.TraceSection deleteBeautyFilmTotalCount = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                PreferenceHelper.removeBeautyFilmTotalCount(category.getId());
                deleteBeautyFilmTotalCount.close();

                DebugTrace.TraceSection t18 = DebugTrace.begin("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                BeautyFilmMetadataDao.deleteByCategory(YmkDatabase.getWritableDb(), category.getId());
                t18.close();
            }

            DebugTrace.TraceSection deleteCategoryMetadataSyncTokenAll = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
            // The all-categories token uses a fixed key instead of a category id, so the loop does
            // not remove it and it is cleared here.
            PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
            deleteCategoryMetadataSyncTokenAll.close();

            DebugTrace.TraceSection deleteCategoryMap = DebugTrace.begin("CleanHelper", "CategoryMetadataDAO.deleteAll");
            // Runs after the loop, because the loop needs the category rows that this call
            // deletes.
            CategoryMetadataDao.deleteAll(YmkDatabase.getWritableDb());
            deleteCategoryMap.close();

            // Only started: the returned value is not observed, so clearing may still be running
            // after the lock is released.
            CacheProviders.clearAllAsync();

            DebugTrace.TraceSection deleteIbonHtmlPackUrlPref = DebugTrace.begin("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
            PreferenceHelper.removeIbonHtmlPackUrl();
            deleteIbonHtmlPackUrlPref.close();

            // Closed last so this section spans the whole cleaning sequence.
            trace1.close();
        }
    }

    public static Completable cleanAllAsync() {
        // andThen subscribes the clean action only after shutdown completes; if shutdown fails,
        // the error is emitted and no files are deleted.
        return NetworkTaskManagerProvider.getInstance().shutdown().andThen(createCleanAction());
    }

    private static CompletableSource createCleanAction() {
        // fromRunnable defers all work until subscription. Glide's clearDiskCache must run off the
        // main thread, so the returned Completable must be subscribed on a background scheduler.
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The shared preferences directory goes first, then the database is closed before
                // the folder deletions that follow.
                CacheCleaner.clearSharedPrefsDir();
                YmkDatabase.closeDb();
                CacheCleaner.clearDownloadFolder();
                Glide.get(Globals.getInstance()).clearDiskCache();
                FileUtils2.deleteRecursively(new File(Globals.getCacheFolderPath()));
                FileUtils2.deleteRecursively(new File(Globals.getTempFolderPath()));
                FileUtils2.deleteRecursively(new File(Globals.getWorkingFolder()));
                FileUtils2.deleteRecursively(new File(Globals.getDataFolder()));
            }
        });
    }

    private static void deleteSharedPrefsDir() {
        File sharedPrefsDir = getSharedPrefsDir(Globals.getInstance());
        // A null result means the package lookup failed; in that case nothing is deleted.
        if (sharedPrefsDir != null && sharedPrefsDir.exists()) {
            FileUtils2.deleteRecursively(sharedPrefsDir);
        }
    }

    private static File getSharedPrefsDir(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        String appInfo;

        try {
            // Looks up the app's own data directory. NameNotFoundException is logged and turned
            // into a null result.
            appInfo = pm.getPackageInfo(packageName, 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            return null;
        }
        // The shared preferences directory is the data directory plus /shared_prefs.
        return new File(appInfo + "/shared_prefs");
    }
}
