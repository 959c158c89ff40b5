/*
 * Fetches banner lists per ad unit type from the network, compares each banner with the history
 * saved for that type, and downloads zipped images into per-banner folders under "banner_control"
 * in external files. The shared pendingDownloads map is only touched while synchronized on itself.
 * It stops the same banner id from being downloaded twice at once, and it is also read and cleared
 * under type keys by the fetch callbacks. Histories are saved as JSON before the asynchronous
 * downloads finish. The class also supplies the JSON parsers used by BannerPreferences, locale
 * change detection, request expiry checks and the rotation period lookup.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.MultipartDownloadTask.DownloadKey2;
import com.pf.common.network.Downloads;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent.Banner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class BannerUtils {
    /**
     * All reads and writes lock on this map. downloadBanner maps each in-flight banner id to
     * itself and removes the entry on success or failure. isCacheChanged and clearStaleEntry look
     * it up by type.
     */
    static final HashMap<String, String> pendingDownloads = new HashMap<>();
    static boolean enabled = true;

    /**
     * Each constant pairs a type name, an ad unit id and the BeautyMode it belongs to. There are 8
     * live camera entries and 16 photo edit entries.
     */
    public enum DefaultLandingBrand {
        LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
        LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
        LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
        LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
        LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
        LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
        LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
        LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),

        PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
        PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
        PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
        PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
        PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
        PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
        PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
        PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
        PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
        PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
        PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
        PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
        PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
        PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
        PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT)
        ;
        private final String type;
        private final String adUnitId;
        private final BeautyMode beautyMode;

        DefaultLandingBrand(String type, String adUnitId, BeautyMode beautyMode) {
            this.type = type;
            this.adUnitId = adUnitId;
            this.beautyMode = beautyMode;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        /**
         * Ids come back in declaration order, in a new list on every call.
         */
        public static List<String> getAllAdUnitIds() {
            List<String> result = new ArrayList<>();
            for (DefaultLandingBrand value : DefaultLandingBrand.values()) {
                result.add(value.getAdUnitId());
            }
            return result;
        }
    }

    /**
     * DEFAULT_LANDING_BRAND takes its id list from DefaultLandingBrand when this enum initializes,
     * so adding a DefaultLandingBrand constant also adds its id here.
     */
    public enum BannerAdUnitType {
        GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
        CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
        LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
        DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
        ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
        DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", DefaultLandingBrand.getAllAdUnitIds());

        private final String type;

        private final List<String> adUnitIds;

        BannerAdUnitType(String type, List<String> adUnitIds) {
            this.type = type;
            this.adUnitIds = adUnitIds;
        }

        public String getType() {
            return type;
        }

        public List<String> getAdUnitIds() {
            return adUnitIds;
        }
    }

    /**
     * The current device id and country code are recorded before the stored results and histories
     * are cleared. If neither value changes afterwards, hasLocaleChanged returns false.
     */
    static void clearBannerState() {
        BannerPreferences.setLanguage(Value.getDeviceId());
        BannerPreferences.setCountry(RegionUtils.getCountryCode());
        BannerPreferences.clearAll();
    }

    /**
     * Returns the control folder path with a trailing separator, creating the folder if needed.
     * Callers such as processResponse append a banner id directly. Returns null when the folder
     * cannot be created or an exception occurs.
     */
    static String getControlDir() {
        StringBuilder sb;
        try {
            sb = new StringBuilder();
            sb.append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null));
            sb.append(File.separator);
            sb.append("banner_control");
            sb.append(File.separator);

            File htmlDir = new File(sb.toString());
            if (!htmlDir.exists()) {
                if (!htmlDir.mkdirs()) {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e("BannerUtils", e.toString());
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Deletes the "banner_image" folder under external files. Any exception is only printed.
     */
    static void clearImageCache() {
        try {
            String picCachePath = Globals.getInstance().getApplicationContext().getExternalFilesDir(null) + File.separator +
                    "banner_image" + File.separator;
            File imageDir = new File(picCachePath);
            FileUtils2.deleteRecursively(imageDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty current value never counts as a change. For example, recorded country "TW" and
     * current "US" gives true, while a current country of "" makes the country half false.
     */
    static boolean hasLocaleChanged() {
        String recordedLanguage = BannerPreferences.getLanguage();
        String currentLanguage = Value.getDeviceId();
        String recordedCountry = BannerPreferences.getCountry();
        String currentCountry = RegionUtils.getCountryCode();
        return  ((!TextUtils.isEmpty(currentLanguage)) && (!currentLanguage.equals(recordedLanguage))) ||
                ((!TextUtils.isEmpty(currentCountry)) && (!currentCountry.equals(recordedCountry)));
    }

    /**
     * Never returns null: a parse exception or an empty result becomes a new empty list.
     */
    static ArrayList<Banner> parseHistory(String historyStr) {
        ArrayList<Banner> history = null;
        try {
            history = gson.fromJson(historyStr, new TypeToken<List<Banner>>(){}.getType());
        } catch (Exception e) {
        }
        if (CollectionUtils.isEmpty(history)) {
            history = new ArrayList<>();
        }
        return history;
    }

    /**
     * Returns null when parsing throws, and also for empty input.
     */
    static ObjectListResponse parseResponse(String response) {
        ObjectListResponse result = null;
        try {
            result = gson.fromJson(response, ObjectListResponse.class);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * On a parse exception the result is an empty immutable map, so callers cannot add to it.
     */
    static Map<String, List<BannerContent.Banner>> parseDefaultLandingBrands(String response) {
        Map<String, List<Banner>> result;
        try {
            result = gson.fromJson(response, new TypeToken<Map<String, List<Banner>>>(){}.getType());
        } catch (Exception e) {
            result = Collections.emptyMap();
        }
        return result;
    }

    /**
     * The history is rewritten only when at least one entry has expired. serializeUnexpired
     * returns null for an empty history and "" when nothing was removed, and both skip the save.
     */
    static void pruneExpiredHistory(String type) {
        ArrayList<Banner> votes = BannerPreferences.getHistory(type);
        String serialized = serializeUnexpired(votes);
        if (!TextUtils.isEmpty(serialized)) {
            BannerPreferences.saveHistory(type, serialized);
        }
    }

    /**
     * For example, with three banners of which one has an endDate before now, this returns the
     * JSON of the other two. With none expired, it returns "".
     */
    private static String serializeUnexpired(ArrayList<Banner> votes) {
        if (CollectionUtils.isEmpty(votes)) return null;
        ArrayList<Banner> unexpired = new ArrayList<>(votes);
        long currentTime = System.currentTimeMillis();
        for (Banner vote: votes) {
            if (currentTime > vote.getEndDate()) {
                unexpired.remove(vote);
            }
        }
        return votes.size() != unexpired.size() ? gson.toJson(unexpired) : "";
    }

    /**
     * Refetch when the pending entry for this type holds a value other than data, or when the
     * cached response has no usable first result.
     */
    public static boolean shouldRefetch(String type, String data, ObjectListResponse bannerAdResponse) {
        return isCacheChanged(type, data) || isResponseInvalid(bannerAdResponse);
    }

    /**
     * Only the first result is checked. It must have a non-empty banner list and a non-null ad
     * unit.
     */
    private static boolean isResponseInvalid(ObjectListResponse bannerAdResponse) {
        return null == bannerAdResponse || null == bannerAdResponse.getResults() ||
                CollectionUtils.isEmpty(bannerAdResponse.getResults()) ||
                CollectionUtils.isEmpty(bannerAdResponse.getResults().get(0).getBanners()) ||
                bannerAdResponse.getResults().get(0).getAdUnit() == null;
    }

    /**
     * Returns false when no entry exists for the type, and true only when an entry exists and
     * differs from data. data must be non-null whenever an entry is present. The lock is
     * re-entrant, so clearStaleEntry can call this while it already holds the lock.
     */
    private static boolean isCacheChanged(String type, String data) {
        final String cachedRecord;
        synchronized (pendingDownloads) {
            cachedRecord = pendingDownloads.get(type);
        }
        return !TextUtils.isEmpty(cachedRecord) && !data.equals(cachedRecord);
    }

    /**
     * Requests the ALWAYS_NETWORK strategy at HIGH priority. The work is subscribed on the
     * computation scheduler and observed on io, so both callbacks run on an io thread. Success and
     * error both call clearStaleEntry for this type.
     */
    static void fetchBanners(BannerAdUnitType type, String data,
                             BannerPrototype.OnBannerDownloadListener onBannerDownloadListener) {
        new MakeupApi.FetchBannerAd(type, data)
                .setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .toObservable()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .subscribe(response -> onBannersFetched(type, data, onBannerDownloadListener, response),
                        throwable -> onFetchError(type, data, throwable));
    }

    private static void onBannersFetched(BannerAdUnitType type,
                                         String data,
                                         BannerPrototype.OnBannerDownloadListener onBannerDownloadListener,
                                         ObjectListResponse response) throws Exception {
        // The pending entry is cleared before the response is processed.
        clearStaleEntry(type.getType(), data);
        processResponse(type.getType(), response, onBannerDownloadListener);
    }

    private static void onFetchError(BannerAdUnitType type, String data, Throwable throwable) throws Exception {
        clearStaleEntry(type.getType(), data);
    }

    /**
     * Leaves in place an entry whose value differs from data. Only an entry that is absent or
     * equal to data is removed. The check and the removal happen under one lock.
     */
    private static void clearStaleEntry(String type, String data) {
        synchronized (pendingDownloads) {
            if (isCacheChanged(type, data)) {
                return;
            }
            pendingDownloads.remove(type);
        }
    }

    /**
     * Only the first result's banners are processed. A banner needs a download unless its folder
     * holds a banner_16to9 file and the history has an entry with the same id and the same
     * lastModified. Entries for banners that are re-downloaded are replaced, and all other history
     * entries are kept.
     */
    private static void processResponse(String type, ObjectListResponse response,
                                        BannerPrototype.OnBannerDownloadListener onBannerDownloadListener) {
        if (CollectionUtils.isEmpty(response.getResults())) {
            Log.d("BannerUtils", "Data size is 0");
            return;
        }
        List<Banner> retrievedBanners = response.getResults().get(0).getBanners();
        ArrayList<Banner> history=loadHistory(type);
        final Collection<Banner> updatedHistory = new ArrayList<>(history);

        for (Banner banner: retrievedBanners) {
            // Because getControlDir ends with a separator, the item id becomes a subfolder name.
            String imageFolderPath = getControlDir() + banner.getAdUnitItemID();
            // File.list returns null when the folder is absent or cannot be read. The filter
            // matches any extension, for example banner_16to9.jpg or banner_16to9.png.
            String[] fileList= new File(imageFolderPath).list((dir, name) -> {
                        // get 16to9 only
                        String fileName = FilenameUtils.removeExtension(name);
                        return "banner_16to9".equals(fileName);
                    }
            );
            boolean needDownload = true;
            if (CollectionUtils.isEmpty(fileList)) {
                // empty folder
                needDownload = true;
            } else {
                // real content (non-empty folder)
                // check if content is here but in old version which needs update
                String bannerPath = imageFolderPath + File.separator + fileList[0];
                File file = new File(bannerPath);
                // An empty history means no earlier version can be confirmed, so the banner is
                // downloaded again.
                if (CollectionUtils.isEmpty(history) || !file.exists()) {
                    // empty history or missing file, need download and add to history later
                    needDownload = true;
                } else {
                    // non-empty history
                    for (Banner oldBanner : history) {
                        // A history entry with a different lastModified is dropped and the loop
                        // goes on. If no id matches at all, needDownload keeps its initial value
                        // of true.
                        if (oldBanner.getAdUnitItemID().equals(banner.getAdUnitItemID())) {
                            // match, check version
                            if (oldBanner.getLastModified() == banner.getLastModified()) {
                                // same version, no need download
                                needDownload = false;
                                break;
                            } else {
                                // different version, need download and remove from history
                                updatedHistory.remove(oldBanner);
                                needDownload = true;
                            }
                        }
                    }
                }
            }
            // Download images
            if (needDownload) {
                // Every old entry with this id is removed before the new banner is added, so the
                // history holds at most one entry per id from this pass.
                for (Banner oldBanner : history) {
                    if (oldBanner.getAdUnitItemID().equals(banner.getAdUnitItemID())) {
                        updatedHistory.remove(oldBanner);
                    }
                }
                updatedHistory.add(banner);
                downloadBanner(banner.getAdUnitItemID(), banner.getAdImageURL(), onBannerDownloadListener);
            }
        }
        // Saved even when nothing needed downloading. It is written before the started downloads
        // complete.
        saveHistory(type, gson.toJson(updatedHistory));
    }

    /**
     * Downloads url as "<key>.zip" into the download folder, unzips it into controlDir/<key>, then
     * clears the pending entry and notifies the listener. It returns early for an empty key, url
     * or control folder, for an id that escapes either folder, or when a download for that id is
     * already pending.
     */
    private static void downloadBanner(final String key, String url,
                                       BannerPrototype.OnBannerDownloadListener onBannerDownloadListener) {
        String controlDir = getControlDir();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url) || TextUtils.isEmpty(controlDir)) {
            return;
        }
        final File bannerDir = new File(controlDir, key);
        String downloadDir = getDownloadDir();
        // For example, a key of "../x" resolves outside controlDir and is rejected.
        if (!isWithinDirectory(new File(controlDir), bannerDir)
                || !isWithinDirectory(new File(downloadDir), new File(downloadDir, key + ".zip"))) {
            Log.e("BannerUtils", "Invalid banner id: " + key);
            return;
        }
        // The check and the put happen under one lock, so two concurrent calls for the same id
        // start only one download.
        synchronized (pendingDownloads) {
            if (pendingDownloads.containsKey(key)) {
                return;
            }
            pendingDownloads.put(key, key);
        }
        createDownload(url,
                key + ".zip",
                downloadDir,
                createDownloadKey("banner_" + key),
                0)
                .observe()
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .flatMapCompletable(new Function<Object, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Object o) throws Exception {
                        // The emitted item is cast to Pair2.FilePair, and its file is the
                        // downloaded zip.
                        return unzipAsync(bannerDir, ((Pair2.FilePair) o).getFile());
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The listener is called while the lock is held, so it runs after the id
                        // has been cleared from pending.
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (onBannerDownloadListener != null) {
                                onBannerDownloadListener.onBannerDownload();
                            }
                        }
                    }
                }, new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Clearing the pending entry on error lets a later fetch try this id
                        // again.
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(key);
                        }
                    }
                });
    }

    /**
     * The separator is added so that a sibling with the same prefix does not match. For example,
     * base /d/banner does not contain /d/banner2/x. A target equal to the base is rejected, and an
     * IOException counts as outside.
     */
    private static boolean isWithinDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Nothing runs until the Completable is subscribed. The zip is deleted in finally even when
     * unzipping throws, and the exception then reaches the error consumer.
     */
    private static CompletableSource unzipAsync(final File toDirectory, final File zipFile) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                toDirectory.mkdirs();
                try {
                    UnzipHelper.unzipFile(zipFile, toDirectory);
                } finally {
                    if (zipFile.exists())
                        FileUtils2.deleteRecursively(zipFile);
                }
            }
        });
    }

    /**
     * downloadBanner passes "banner_" + id, giving each banner its own download key.
     */
    private static DownloadKey2 createDownloadKey(String id) {
        return DownloadKey.StringKey.of(id);
    }

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The request has unzip enabled and is handed to the shared network task manager by start.
     * threadCount is passed through unchanged, and downloadBanner uses 0.
     */
    private static Download createDownload(String url,
                                           String fileName,
                                           String whereToStore,
                                           DownloadKey2 key,
                                           int threadCount) {
        return new Downloads.RequestBuilder()
                .setUri(URI.create(url))
                .setFile(createCacheFile(fileName, whereToStore))
                .setKey(key)
                .enableUnzip()
                .setThreadCount(threadCount)
                .start(NetworkTaskManagerProvider.getInstance());
    }

    /**
     * Unlike getControlDir, this path has no trailing separator, so callers build children with
     * new File(dir, name).
     */
    private static String getDownloadDir() {
        return YMKNetworkAPI.getStorageRoot() + File.separator + "download" + File.separator + "banner";
    }

    /**
     * Creates the parent folders and an empty file. A failure is only logged and the File is still
     * returned.
     */
    private static File createCacheFile(String name, String whereToStore) {
        File file = new File(whereToStore, name);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
            Log.d("Cache file created: " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.d("Failed to create cache file: " + file.getAbsolutePath());
        }
        return file;
    }

    private static void saveHistory(String key, String history) {
        BannerPreferences.saveHistory(key, history);
    }

    private static ArrayList<Banner> loadHistory(String key) {
        return BannerPreferences.getHistory(key);
    }

    /**
     * Expired when previous is 0 or less, when previous is not before now (for example after the
     * clock moved back), or when at least period ms have passed. With period 86,400,000, an age of
     * exactly 86,400,000 ms is expired and 86,399,000 ms is not.
     */
    static boolean isExpired(long previous, long period) {
        long currentTimeMillis = System.currentTimeMillis();
        return (previous <= 0 || currentTimeMillis <= previous || currentTimeMillis - previous >= period);
    }

    /**
     * Reads the stored response for type and takes the rotation time of the banner at orderId. Any
     * failure, such as a null response or an index out of range, leaves the 5000 ms default. For
     * example, 3000 becomes 5000 and 8000 stays 8000.
     */
    public static long getRotationPeriod(String type, int orderId) {
        long ret = 5000L;
        ObjectListResponse response = BannerPreferences.getResult(type);
        try {
            ret = response.getResults().get(0).getBanners().get(orderId).getRotationMS();
            // Rotate no faster than every 5 seconds
            if (ret <= 5000L) {
                ret = 5000L;
            }
        } catch (Exception e) {
            Log.d("Failed to get rotation period: " + e);
        }
        return ret;
    }

    /**
     * Clears the stored preferences state, then deletes what is inside the control folder, which
     * holds the downloaded banners. The "banner_image" cache is not touched here.
     */
    public static void clearAll() {
        clearBannerState();
        String controlDir = getControlDir();
        if (!TextUtils.isEmpty(controlDir)) {
            FileUtils2.deleteContents(new File(controlDir));
        }
    }
}
