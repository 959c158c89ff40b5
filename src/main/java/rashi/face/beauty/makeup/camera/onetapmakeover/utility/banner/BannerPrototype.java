/*
 * Keeps one ad unit's banners on disk and refreshes them in the background. The constructor does
 * one-off housekeeping and wipes banner state when the locale has changed. It then starts a
 * PromisedTask that clears the image cache, empties the save folder in the locale-change case and
 * calls requestDownload. Subclasses supply the cached server response through getResponse, and
 * getBanners reads the banner list from that response's first result. createBannerInfo pairs a
 * banner with its banner_16to9 image file, and fetch completion reaches the UI through
 * downloadCallback.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;

public abstract class BannerPrototype {
    /**
     * Set when BannerUtils reports a locale change; it triggers the state and folder wipe and lets
     * requestDownload start a fetch even while one is pending for this ad unit.
     */
    private final boolean hasCache;
    private final String saveFolder;
    private OnBannerDownloadListener downloadListener;
    private final BannerUtils.BannerAdUnitType adUnitType;
    /**
     * Bound once and handed to the fetch; notifyDownload reads downloadListener only when the
     * download finishes, so a listener set after construction still receives the event.
     */
    private final OnBannerDownloadListener downloadCallback = this::notifyDownload;

    BannerPrototype(BannerUtils.BannerAdUnitType type) {
        this.adUnitType = type;

        // The static flag is cleared at once, so later instances skip the pruning unless something
        // sets the flag again.
        if(BannerUtils.enabled){
            BannerUtils.enabled = false;
            BannerUtils.pruneExpiredHistory(type.getType());
        }
        this.saveFolder = BannerUtils.getControlDir();
        this.hasCache = BannerUtils.hasLocaleChanged();
        if(this.hasCache) {
            BannerUtils.clearBannerState();
        }
        Log.d("BannerPrototype", "Default banner save folder : " + (this.saveFolder != null ? this.saveFolder : "Unknown"));
        (new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void vd) {
                BannerUtils.clearImageCache();
                // The delete runs before requestDownload, so files saved under the old locale are
                // gone before new banners are fetched.
                if(BannerPrototype.this.hasCache && !TextUtils.isEmpty(BannerPrototype.this.saveFolder)) {
                    FileUtils2.deleteContents(new File(BannerPrototype.this.saveFolder));
                }

                BannerPrototype.this.requestDownload(BannerPrototype.this.downloadCallback);
                return null;
            }
        }).execute(null);
    }

    private void notifyDownload() {
        OnBannerDownloadListener listener = this.downloadListener;
        if (listener != null) {
            listener.onBannerDownload();
        }
    }

    List<BannerContent.Banner> getBanners() {
        List<BannerContent.Banner> result = this.loadBanners();
        // Callers see null, never an empty list, when there are no banners.
        return CollectionUtils.isEmpty(result) ? null : result;
    }

    private List<BannerContent.Banner> loadBanners() {
        ObjectListResponse response = this.getResponse();
        if(!this.hasBanners(response)) return null;
        List<BannerContent.Banner> result = new ArrayList<>();
        // Copying into a new ArrayList keeps callers' changes off the response's own list;
        // hasBanners has already vetted results.get(0).
        result.addAll(((BannerContent)response.getResults().get(0)).getBanners());
        return result;
    }

    private boolean hasBanners(ObjectListResponse response) {
        // A null or empty save folder, a null response or an empty result list all mean no
        // banners; only the first result is inspected.
        if(!TextUtils.isEmpty(this.saveFolder) && response != null && !CollectionUtils.isEmpty(response.getResults())) {
            BannerContent content = (BannerContent)response.getResults().get(0);
            return content == null?false:content.getAdUnit() != null;
        } else {
            return false;
        }
    }

    private void requestDownload(OnBannerDownloadListener listener) {
        List<BannerContent.Banner> banners = getBanners();
        // A fetch runs when the stored request has expired or when fewer than two banners are
        // cached, so a single cached banner triggers a fetch even before expiry.
        if(BannerPreferences.isRequestExpired(adUnitType.getType()) || CollectionUtils.isEmpty(banners) || banners.size() <= 1){
            String deviceId = Value.getDeviceId();
            // pendingDownloads is static and shared, and the lock makes the check and the put one
            // step. Two instances of the same ad unit therefore cannot both pass the check unless
            // hasCache is set.
            synchronized (BannerUtils.pendingDownloads) {
                if(this.hasCache || !BannerUtils.pendingDownloads.containsKey(this.adUnitType.getType())) {
                    BannerUtils.pendingDownloads.put(this.adUnitType.getType(), deviceId);
                    BannerUtils.fetchBanners(this.adUnitType, deviceId, listener);
                }
            }
        }
    }

    BannerPrototype.BannerInfo createBannerInfo(BannerContent.Banner banner, int index, int size) {
        // The item ID is appended directly to saveFolder. The image is the first name File.list
        // returns whose base name, with the extension removed, is banner_16to9.
        String bannerFolder = this.saveFolder + banner.getAdUnitItemID();
        String[] names = (new File(bannerFolder)).list(BannerPrototype::isBannerFile);
        if(CollectionUtils.isEmpty(names)) {
            return null;
        } else {
            String path = bannerFolder + File.separator + names[0];
            return new BannerPrototype.BannerInfo(path, Uri.parse(banner.getActionURL()), banner.getAdUnitItemID(), banner.getRotationMS(), index, size, banner.getBannerTitle());
        }
    }

    private static boolean isBannerFile(File dir, String name) {
        String base = FilenameUtils.removeExtension(name);
        return "banner_16to9".equals(base);
    }

    public abstract ObjectListResponse getResponse();

    public void setDownloadListener(OnBannerDownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * A sample size of 2, as BannerInfo uses, decodes at half width and half height; a null path
     * or an undecodable file yields null.
     */
    static Drawable loadDrawable(String path, int sampleSize) {
        if (path == null) {
            return null;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = sampleSize;

        Bitmap bmp = BitmapFactory.decodeFile(path, bitmapOptions);
        if (bmp == null) {
            return null;
        }

        return new BitmapDrawable(null,  bmp);
    }

    public static class BannerInfo {
        public String path;
        public Uri uri;
        public String bannerId;
        public long size;
        public int index;
        public int total;
        public String actionUrl;

        BannerInfo(String imgPath, Uri uri, String bannerId, long timeLength, int idx, int total, String title) {
            this.path = imgPath;
            this.uri = uri;
            this.bannerId = bannerId;
            this.size = timeLength;
            this.index = idx;
            this.total = total;
            this.actionUrl = title;
        }

        public Drawable loadDrawable() {
            Drawable d = null;

            try {
                d = BannerPrototype.loadDrawable(this.path, 2);
            } catch (Exception e) {
                // Any Exception while decoding is logged and returned as null, the same result as
                // a missing file.
                Log.d("BannerPrototype", "Catch a exception when call get Drawable", e);
            }

            return d;
        }
    }

    @FunctionalInterface
    public interface OnBannerDownloadListener {
        void onBannerDownload();
    }
}
