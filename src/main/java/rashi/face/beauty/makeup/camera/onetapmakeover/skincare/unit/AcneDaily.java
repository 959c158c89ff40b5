/*
 * Keeps the acne diary: records of pimple, blackhead and pigmented-mark counts for front, left and
 * right face photos, with their image files in the app's "Acne" folder. Records reach the screens
 * through loadRecords. It parses the server skin-log list that refreshRecords stores in the "ACNE"
 * preferences, then adds stored local records that the list lacks; filterRecords cuts the result
 * to a period and pads empty days. New records go through saveRecord into an in-memory cache and a
 * queue kept as JSON under UPLOAD_ACNE_RECORD, and uploadNextRecord drains that queue one record
 * at a time, guarded by the uploading flag. A logout seen by the account listener clears the
 * stored keys and stops any running upload.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VersionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;

public final class AcneDaily {

    /**
     * Called from the account listener when the token is empty. Only the stored preference keys
     * are cleared; recordCache stays until clearRecordCache is called.
     */
    static void onAccountLogout() {
        clearCachedPrefs();
    }

    private AcneDaily() {
    }

    /**
     * Needs Android 5.0 (Lollipop) or later, and a server-set minimum version that this app build
     * meets.
     */
    public static boolean isAcneSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAcneVersionAllowed();
    }

    /**
     * Returns false until NetworkService.initResponse and its misc block are present, so the
     * feature stays off before the server init reply arrives. A misc.acne value that does not
     * parse gives INVALID and also keeps it off; otherwise the app version must compare equal to
     * or above it.
     */
    private static boolean isAcneVersionAllowed() {
        if (null == NetworkService.initResponse || null == NetworkService.initResponse.misc) {
            return false;
        }

        VersionUtils.Version appVersion = VersionUtils.parseVersion(AppVersionInfo.getVersion());
        VersionUtils.Version acneVersion = VersionUtils.parseVersion(NetworkService.initResponse.misc.acne);

        return acneVersion != VersionUtils.Version.INVALID &&
                VersionUtils.VERSION_COMPARATOR.compare(appVersion, acneVersion) >= 0;
    }

    /**
     * Cuts recordMap down to what a period chart shows and returns it in ascending date order; a
     * null or empty map gives null, not an empty map. For the one-day period it keeps every record
     * on the anchor's calendar day under its exact time. For the other periods it keeps one record
     * per day, keyed at that day's midnight. With pad set, the result gains keys mapped to null,
     * so callers must accept null values.
     */
    public static TreeMap<Date, AcneRecord> filterRecords(Date anchorDate, Map<Date, AcneRecord> recordMap, SkinCareDaily.Period period, boolean pad) {
        if (null == recordMap || recordMap.isEmpty()) {
            return null;
        }

        AcneRecord lastAcneRecord = null;

        // Copying into a TreeMap gives the date order that descendingMap walks from newest to
        // oldest, because the input map may be unordered.
        TreeMap<Date, AcneRecord> reverseSortedAcneRecord = new TreeMap<>();
        TreeMap<Date, AcneRecord> filteredAcneRecord = new TreeMap<>();
        // putAll copies every entry, and TreeMap ordering needs every Date key to be non-null.
        reverseSortedAcneRecord.putAll(recordMap);
        if (period == SkinCareDaily.Period.TITLE_1D) {
            for (Map.Entry<Date, AcneRecord> entry : reverseSortedAcneRecord.descendingMap().entrySet()) {
                AcneRecord acneRecord = entry.getValue();
                Date date = entry.getKey();
                // record date == anchor date
                if (DateUtils2.isSameDay(date, anchorDate)) {
                    filteredAcneRecord.put(date, acneRecord);
                }
            }
            // at least one record and enable pad
            if (!filteredAcneRecord.isEmpty() && pad) {
                // Two null-valued sentinels at the earliest and latest possible Date bracket the
                // day's records. They are added only when at least one record matched, so an empty
                // day stays empty.
                filteredAcneRecord.put(new Date(0), null);
                filteredAcneRecord.put(new Date(Long.MAX_VALUE), null);
            }
        } else {
            // bound is midnight at the start of the day after the anchor. Example: an anchor at
            // 15:00 on the 10th plus one day is 15:00 on the 11th, truncated to 00:00 on the 11th,
            // so every time on the 10th lies before it.
            Date bound = DateUtils2.truncateToDay(new Date(anchorDate.getTime() + 86400000L));
            for (Map.Entry<Date, AcneRecord> entry : reverseSortedAcneRecord.descendingMap().entrySet()) {
                AcneRecord acneRecord = entry.getValue();
                Date date = entry.getKey();
                // The walk runs newest first, so the first record outside the window ends it and
                // older records are never looked at.
                if (!isWithinPeriod(period, date, bound)) {
                    break;
                }

                // Because the walk goes newest first, lastAcneRecord is the next later record. For
                // the week, month, three-month and six-month periods, a record is merged (dropped)
                // only when it falls on the same calendar day as that later one, so each day keeps
                // its latest record. For any other non-one-day period all four terms hold, so
                // every record after the first is dropped.
                boolean merge = false;
                if (null != lastAcneRecord) {
                    merge = (period != SkinCareDaily.Period.TITLE_1W ||
                            DateUtils2.isSameDay(date, lastAcneRecord.date))
                            && (period != SkinCareDaily.Period.TITLE_1M ||
                            DateUtils2.isSameDay(date, lastAcneRecord.date))
                            && (period != SkinCareDaily.Period.TITLE_3M ||
                            DateUtils2.isSameDay(date, lastAcneRecord.date))
                            && (period != SkinCareDaily.Period.TITLE_6M ||
                            DateUtils2.isSameDay(date, lastAcneRecord.date));
                }

                if (!merge) {
                    // The key is truncated to midnight, so a day's kept record sits at that day's
                    // start, which the lookups in fillMissingDates depend on. Example: a record at
                    // 21:30 on the 5th is stored under 00:00 on the 5th.
                    filteredAcneRecord.put(DateUtils2.truncateToDay(date), acneRecord);
                }

                lastAcneRecord = acneRecord;
            }
            // Padding needs at least one kept record, since the fill window is measured from the
            // earliest kept day.
            if (!filteredAcneRecord.isEmpty() && pad) {
                // start is the earliest kept day plus the period length. Example: a seven-day
                // period whose earliest kept day is the 1st gives a start on the 8th.
                Date start = new Date(filteredAcneRecord.firstKey().getTime() + period.getDays() * 86400000L);
                fillMissingDates(filteredAcneRecord, start, period);
            }
        }

        return filteredAcneRecord;
    }

    /**
     * Adds null-valued midnight keys for days that have no record, up to but not including start's
     * day. Example with a seven-day period and start on the 8th: endTime is the 8th and startTime
     * the 2nd. The earliest key, the 1st, is earlier, so startTime moves back to it and the loop
     * covers the 1st through the 7th. Days that already have a record keep it, and an empty set is
     * left unchanged.
     */
    private static void fillMissingDates(TreeMap<Date, AcneRecord> set, Date start, SkinCareDaily.Period period) {
        if (set.isEmpty()) {
            return;
        }
        long endTime = DateUtils2.truncateToDay(start).getTime();
        long startTime = endTime - (period.getDays() - 1) * 86400000L;
        long first = DateUtils2.truncateToDay(set.firstKey()).getTime();
        // A first key earlier than the computed window start widens the fill back to that key, so
        // no gap appears before the window.
        if (first < startTime) {
            startTime = first;
        }
        // The end bound is exclusive, so start's own day gets no pad.
        for (long i = startTime; i < endTime; i += 86400000L) {
            Date date = DateUtils2.truncateToDay(new Date(i));
            // get returns null both for an absent key and for an existing pad, so an existing pad
            // is simply put again with the same null value.
            if (set.get(date) == null) {
                set.put(date, null);
            }
        }
    }

    /**
     * Delegates to DateUtils2.isWithin, passing the period's day count in milliseconds as the
     * span, measured against base.
     */
    public static boolean isWithinPeriod(SkinCareDaily.Period period, Date date, Date base) {
        return DateUtils2.isWithin(date, base, period.getDays() * 86400000L);
    }


    /**
     * The score is the larger of the front count and the sum of both side counts. Example: front
     * 3, left 2 and right 2 give max(3, 4) = 4.
     */
    public static int getPimpleScore(AcneRecord acneRecord) {
        int frontFacePimple = acneRecord.frontFacePimple;
        int sideFacePimple = acneRecord.leftFacePimple + acneRecord.rightFacePimple;
        return frontFacePimple > sideFacePimple ? frontFacePimple : sideFacePimple;
    }

    /**
     * Computed exactly as getPimpleScore: the greater of the front count and left plus right.
     */
    public static int getPimpleCount(AcneRecord acneRecord) {
        int frontFacePimple = acneRecord.frontFacePimple;
        int sideFacePimple = acneRecord.leftFacePimple + acneRecord.rightFacePimple;
        return frontFacePimple > sideFacePimple ? frontFacePimple : sideFacePimple;
    }

    /**
     * Every image path below sits in the "Acne" folder of the app's internal files directory. The
     * thumbnail and original paths also serve as Glide cache keys in fetchRecordsFromServer and
     * cacheUploadedImages.
     */
    private static String getAcneDir() {
        return Globals.getInstance().getFilesDir().getPath() + File.separator + "Acne";
    }

    /**
     * dateString is expected in the formatFileTimestamp form. cacheUploadedImages and
     * fetchRecordsFromServer both build it that way, so the keys saved and the keys looked up
     * match.
     */
    public static String getFrontThumbnailPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_front_thumb.jpg";
    }

    public static String getFrontOriginalPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_front_ori.jpg";
    }

    /**
     * The result-image paths take whatever timestamp string the caller passes; nothing here looks
     * them up in the Glide cache.
     */
    public static String getFrontResultPath(String timestamp) {
        return getAcneDir() + File.separator + timestamp + "_front_result.jpg";
    }

    public static String getLeftThumbnailPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_left_thumb.jpg";
    }

    public static String getLeftOriginalPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_left_ori.jpg";
    }

    public static String getLeftResultPath(String timestamp) {
        return getAcneDir() + File.separator + timestamp + "_left_result.jpg";
    }

    public static String getRightThumbnailPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_right_thumb.jpg";
    }

    public static String getRightOriginalPath(String dateString) {
        return getAcneDir() + File.separator + dateString + "_right_ori.jpg";
    }

    public static String getRightResultPath(String timestamp) {
        return getAcneDir() + File.separator + timestamp + "_right_result.jpg";
    }

    /**
     * Local pattern without a zone, used in file names and cache keys.
     */
    public static String formatFileTimestamp(Date date) {
        return DateUtils2.format(date, "yyyyMMddHHmmss");
    }

    /**
     * Adds the zone offset to the pattern; onUploadSuccess uses this string as the skin-log uid.
     */
    public static String formatFileTimestampWithZone(Date date) {
        return DateUtils2.format(date, "yyyyMMddHHmmssZ");
    }

    /**
     * Returns a square crop around the face: about 0.75 face heights above the face centre and
     * 0.65 below, clipped to the image, with the width matched to the height. Example: a 1000×1000
     * image and a face spanning 300..500 by 400..600 give faceH 200 and centre (400, 500). Then y
     * = 500 − 150 = 350, h = 630 − 350 = 280, x = 400 − 140 = 260 and w = 280, so the crop is
     * 280×280 at (260, 350).
     */
    public static Bitmap cropFaceBitmap(Bitmap bitmap, FaceRect faceData) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        int l = faceData.getLeft();
        int r = faceData.getRight();
        int t = faceData.getTop();
        int b = faceData.getBottom();

        int faceH = b - t;
        int faceCenterX = l + (r - l) / 2;
        int faceCenterY = t + faceH / 2;
        int x, y, w, h;

        y = Math.max(0, faceCenterY - (int) (1.5 * faceH / 2.0));
        h = Math.min(imageHeight, (int) (faceH * 1.3 / 2.0) + faceCenterY) - y;
        int halfH = h / 2;
        x = Math.max(0, faceCenterX - halfH);
        // w never exceeds h and never reaches past the right edge; a face centre near a side edge
        // shrinks w below h. Example: a centre x of 50 with h 280 gives x = 0 and w = min(280, 190
        // − 0) = 190.
        w = Math.min(h, Math.min(imageWidth, faceCenterX + halfH) - x);

        // The square was narrowed by the image border; re-position it vertically for the smaller size.
        if (Math.abs(w - h) > 1) {
            // With the example w of 190, the offset is (int)(190 × 1.1538461538461537 / 2.0) =
            // 109, so a centre y of 500 gives y = 391. The check below pulls the square up when
            // its bottom would pass the image edge, keeping y + w within the height, as
            // createBitmap requires.
            y = Math.max(0, faceCenterY - (int) (w * 1.1538461538461537 / 2.0));
            if (y + w > imageHeight) {
                y = imageHeight - w;
            }
        }

        // Both sides are w, so the bitmap is always square. When w equals h, y + w stays inside
        // the image because h was clipped to imageHeight − y.
        Bitmap faceImage = Bitmap.createBitmap(bitmap, x, y, w, w);
        return faceImage;
    }

    public enum Score {GEA, PIMPLE, BLACKHEAD, PIGMENTEDMARK}

    public static class DeviceInfo extends Model {
        public String manufacture;
        public String model;
    }

    /**
     * Holds the fields an upload sends. onUploadSuccess serializes an instance of this type as the
     * skin-log body, after replacing the image paths with download URLs.
     */
    public static class AcneRecordBase extends Model {
        /**
         * The capture time. The uid, the file names, the cache keys and AcneRecord.date are all
         * derived from it.
         */
        public Date time;
        public DeviceInfo deviceInfo;
        public String frontFaceThumbnail;
        public String frontFaceOriImg;
        public String frontFaceResultImg;
        public String leftFaceThumbnail;
        public String leftFaceOriImg;
        public String leftFaceResultImg;
        public String rightFaceThumbnail;
        public String rightFaceOriImg;
        public String rightFaceResultImg;

        public int frontFacePimple;    // 正面暗瘡數
        public int frontFaceBlackhead; // 正面黑頭數
        public int frontFacePigmentedMark; //正面色素沉澱

        public int leftFacePimple;     // 左臉暗瘡數
        public int leftFaceBlackhead;  // 左臉黑頭數
        public int leftFacePigmentedMark; //左臉色素沉澱

        public int rightFacePimple;    // 右臉暗瘡數
        public int rightFaceBlackhead; // 右臉黑頭數
        public int rightFacePigmentedMark; //右臉色素沉澱

        public int geaGrade;             // GEA 等級
        public boolean doctor;
        public boolean tight;
    }

    /**
     * Adds device-side fields. date is the key in recordCache and in the record maps, and
     * fetchRecordsFromServer sets it from time. uid is the server skin-log id used for deletes.
     * isDeleted makes an upload send the record without images.
     */
    public static class AcneRecord extends AcneRecordBase {
        public Date date; // for sorting
        public boolean isDeleted;
        public String uid;
    }

    /**
     * Binds the score_value and gradeText views of a given score bar. A null view leaves both
     * null, and every setter then does nothing.
     */
    public static class AcneScoreBar {
        private final View view;
        private final boolean htmlScore;
        private TextView scoreValue;
        private TextView gradeText;

        public AcneScoreBar(View view, boolean htmlScore) {
            this.view = view;
            this.htmlScore = htmlScore;
            if (null != this.view) {
                scoreValue = this.view.findViewById(R.id.score_value);
                gradeText = this.view.findViewById(R.id.gradeText);

            }
        }

        /**
         * In HTML mode, negatives show as 0 and anything from 4 up shows as "4+", each followed by
         * a small "/4+". Example: 2 shows "2/4+" and 7 shows "4+/4+".
         */
        public void setScore(int score) {
            if (null == scoreValue) {
                return;
            }
            if (htmlScore) {
                if (score < 0) {
                    score = 0;
                }
                scoreValue.setText(
                        Html.fromHtml(score >= 4 ?
                                "4+<small>/4+</small>" :
                                score + "<small>/4+</small>"));
            } else {
                // Zero shows as "0"; only a negative score blanks the text.
                scoreValue.setText(score >= 0 ? String.valueOf(score) : "");
            }
        }

        public View getView() {
            return view;
        }

        public void setGradeTextSize(float size) {
            if (null != gradeText) {
                // The size is in raw pixels, not scaled units.
                gradeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    /**
     * Holder for a record list stored as JSON under the UPLOAD_ACNE_RECORD and LOCAL_ACNE_RECORD
     * keys.
     */
    public static class LocalAcneRecord extends Model {
        public ArrayList<AcneRecord> acneRecordList;
    }

    /**
     * One server entry. info holds an AcneRecord as JSON, which fetchRecordsFromServer parses.
     */
    public static class SkinLog extends Model {
        public String uid;
        public String info;
        public boolean isDeleted;
    }

    /**
     * Shape of the list reply that refreshRecords stores and fetchRecordsFromServer parses.
     */
    public static class SkinLogList extends Model {
        public ArrayList<SkinLog> results;
    }

    /**
     * Records added on this device, keyed by AcneRecord.date. It is a plain HashMap shared by
     * every caller, so a later record with the same date replaces the earlier one.
     */
    private static final Map<Date, AcneRecord> recordCache = new HashMap<>();

    /**
     * Hands out the live map, not a copy, so changes made through it reach the cache.
     */
    public static Map<Date, AcneRecord> getRecordCache() {
        return recordCache;
    }

    /**
     * The key is the record's date, which must already be set; a null record throws here.
     */
    public static void putRecord(AcneRecord acneRecord) {
        recordCache.put(acneRecord.date, acneRecord);
    }

    /** The cached records that are marked deleted, by date (they are drawn as deleted until the server drops them). */
    public static Map<Date, AcneRecord> getDeletedRecords() {
        final Map<Date, AcneRecord> deleted = new HashMap<>();
        for (Map.Entry<Date, AcneRecord> entry : recordCache.entrySet()) {
            if (entry.getValue().isDeleted) {
                deleted.put(entry.getKey(), entry.getValue());
            }
        }
        return deleted;
    }

    /** Follows the account while a diary screen shows the records (a logout clears them); see release. */
    public static void initRecords() {
        // Adds accountListener so that a logout clears the stored data; release removes it again.
        AccountManager.addAccountListener(accountListener);
    }

    /**
     * Pairs with initRecords; without this call the static listener keeps receiving account
     * changes.
     */
    public static void release() {
        AccountManager.removeAccountListener(accountListener);
    }

    public static void clearRecordCache() {
        recordCache.clear();
    }

    /**
     * Runs loadRecords on the computation scheduler and delivers the map on the Android main
     * thread. Nothing runs until the Single is subscribed.
     */
    public static Single<TreeMap<Date, AcneRecord>> fetchRecords(final SkinCareDaily.Period period) {
        return Single.just(period)
                .map(new Function<SkinCareDaily.Period, TreeMap<Date, AcneRecord>>() {
                    @Override
                    public TreeMap<Date, AcneRecord> apply(SkinCareDaily.Period period) throws Exception {
                        return loadRecords(period);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the map from stored data only, with no network call: the server list last saved for
     * this period kind, with local records merged in.
     */
    public static TreeMap<Date, AcneRecord> loadRecords(final SkinCareDaily.Period period) {
        boolean is1DPeriod = SkinCareDaily.Period.TITLE_1D == period;
        return mergeLocalRecords(fetchRecordsFromServer(is1DPeriod));
    }

    /**
     * Reads the list JSON that refreshRecords saved in preferences, not the network. For the
     * one-day period the whole list is ignored unless its first entry was taken today.
     */
    private static TreeMap<Date, AcneRecord> fetchRecordsFromServer(boolean is1DPeriod) {
        TreeMap<Date, AcneRecord> acneRecords = new TreeMap<>();
        String json = getCachedData(is1DPeriod);
        SkinLogList list = Model.fromJson(SkinLogList.class, json);
        if (null != list &&
                !CollectionUtils.isEmpty(list.results) &&
                isLogValidToday(is1DPeriod, list.results)) {
            for (SkinLog log : list.results) {
                try {
                    AcneRecord record = Model.fromJson(AcneRecord.class, log.info);
                    if (null == record) {
                        continue;
                    }
                    // A record whose info parses but has no time throws here; the catch below logs
                    // it and that entry is skipped.
                    record.date = new Date(record.time.getTime());
                    String fileTimestamp = formatFileTimestamp(record.date);
                    File cacheFile;
                    // Each thumbnail and original path is replaced with a file URI when Glide
                    // holds a cached copy under the local-path key, so images uploaded from this
                    // device load from the cache. Otherwise the server value stays. Result images
                    // are not looked up.
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getFrontThumbnailPath(fileTimestamp));
                    record.frontFaceThumbnail = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.frontFaceThumbnail;
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getFrontOriginalPath(fileTimestamp));
                    record.frontFaceOriImg = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.frontFaceOriImg;
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getLeftThumbnailPath(fileTimestamp));
                    record.leftFaceThumbnail = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.leftFaceThumbnail;
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getLeftOriginalPath(fileTimestamp));
                    record.leftFaceOriImg = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.leftFaceOriImg;
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getRightThumbnailPath(fileTimestamp));
                    record.rightFaceThumbnail = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.rightFaceThumbnail;
                    cacheFile = GlideUtils.getCacheFile(PfCommon.getContext(), getRightOriginalPath(fileTimestamp));
                    record.rightFaceOriImg = (null != cacheFile && cacheFile.exists()) ? cacheFile.toURI().toString() : record.rightFaceOriImg;
                    record.uid = log.uid;
                    record.isDeleted = log.isDeleted;
                    // Entries with equal times replace one another, and the later one in the list
                    // wins.
                    acneRecords.put(record.date, record);
                } catch (Exception e) {
                    Log.e("AcneDaily", "generateDataFromServer exception", e);
                }
            }
        }
        return acneRecords;
    }

    /**
     * Adds LOCAL_ACNE_RECORD entries whose date the server map lacks; when the dates match, the
     * server entry stays. A local entry marked deleted on a matching date triggers a server delete
     * by the server entry's uid. After success, that delete refreshes the one-day and week data
     * without notifying listeners.
     */
    private static TreeMap<Date, AcneRecord> mergeLocalRecords(TreeMap<Date, AcneRecord> acneRecords) {
        LocalAcneRecord localSkinRecords = getLocalRecords();
        if (!CollectionUtils.isEmpty(localSkinRecords.acneRecordList)) {
            for (AcneRecord localAcneRecord : localSkinRecords.acneRecordList) {
                if (!acneRecords.containsKey(localAcneRecord.date)) {
                    acneRecords.put(localAcneRecord.date, localAcneRecord);
                } else {
                    if (localAcneRecord.isDeleted) {
                        AcneRecord skinRecord = acneRecords.get(localAcneRecord.date);
                        if (skinRecord != null) {
                            AcneDaily.deleteServerRecord(skinRecord.uid);
                        }
                    }
                }
            }
        }
        return acneRecords;
    }

    /**
     * Any non-one-day list passes. For one day, only the first entry is checked, and its capture
     * day formatted as yyyyMMdd must equal today's. A parse failure or a null record gives false,
     * which drops the whole list.
     */
    private static boolean isLogValidToday(boolean is1DPeriod, ArrayList<SkinLog> logList) {
        if (!is1DPeriod) {
            return true;
        }
        try {
            AcneRecord record = Model.fromJson(AcneRecord.class, logList.get(0).info);
            if (null != record) {
                record.date = new Date(record.time.getTime());
                // same calendar day as today
                String dateTodayStr = DateUtils2.format(new Date(), "yyyyMMdd");
                String dateLogStr = DateUtils2.format(record.date, "yyyyMMdd");
                return dateTodayStr.equals(dateLogStr);
            }
        } catch (Exception e) {
            Log.e("AcneDaily", "isValidLog exception", e);
        }

        return false;
    }

    /**
     * uploading lets only one upload run at a time. uploadRetryNeeded is set for a record with a
     * missing image and decides, on failure, whether that record leaves the queue.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);
    private static AtomicBoolean uploadRetryNeeded = new AtomicBoolean(false);

    private static PreferencesWrapper getPrefs() {
        return PrefsHolder.prefs;
    }

    /**
     * ONE_DATA_DATA holds the last one-day list, and PERIOD_DATA the last list for every other
     * period; a missing key gives "".
     */
    private static String getCachedData(boolean is1DPeriod) {
        return getPrefs().getString(is1DPeriod ? "ONE_DATA_DATA" : "PERIOD_DATA", "");
    }

    public static void saveCachedData(boolean is1DPeriod, String data) {
        getPrefs().putString(is1DPeriod ? "ONE_DATA_DATA" : "PERIOD_DATA", data);
    }

    /**
     * Replaces the queued record whose time in millis matches, then writes the queue back. It
     * holds the class lock shared by the other queue writers, so their read-modify-write cycles do
     * not interleave. If no record matches, the index equals the list size, set throws, and the
     * catch logs it without writing.
     */
    public static void updateUploadRecord(AcneRecord acneRecord) {
        synchronized (AcneDaily.class) {
            try {
                LocalAcneRecord localUploadAcneRecords = getUploadRecords();
                // With an empty queue the record is not added, and the empty list is written back.
                if (!CollectionUtils.isEmpty(localUploadAcneRecords.acneRecordList)) {
                    int skinRecordIndex = 0;
                    for (AcneRecord localSkinRecord : localUploadAcneRecords.acneRecordList) {
                        if (localSkinRecord.date.getTime() == acneRecord.date.getTime()) {
                            break;
                        }
                        skinRecordIndex++;
                    }
                    localUploadAcneRecords.acneRecordList.set(skinRecordIndex, acneRecord);
                }
                getPrefs().putString("UPLOAD_ACNE_RECORD", localUploadAcneRecords.toString());
            } catch (Exception e) {
                Log.e("AcneDaily", "updateUploadSkinRecord exception", e);
            }
        }
    }

    /**
     * A new record from the acne camera: into the record cache and the upload queue, and the
     * upload starts when none runs.
     */
    public static void saveRecord(AcneRecord acneRecord) {
        // The record's date must be set, since putRecord keys on it and the queue matches records
        // by it.
        putRecord(acneRecord);
        addUploadRecord(acneRecord);
        uploadNextRecord();
    }

    /**
     * Appends even when a record with the same time is already queued, in which case the queue
     * holds both.
     */
    public static void addUploadRecord(AcneRecord acneRecord) {
        synchronized (AcneDaily.class) {
            try {
                LocalAcneRecord localUploadAcneRecords = getUploadRecords();
                localUploadAcneRecords.acneRecordList.add(acneRecord);
                getPrefs().putString("UPLOAD_ACNE_RECORD", localUploadAcneRecords.toString());
            } catch (Exception e) {
                Log.e("AcneDaily", "addUploadAcneRecord exception", e);
            }
        }
    }

    /**
     * Copies the raw queue string, unparsed, over LOCAL_ACNE_RECORD. The local records that
     * mergeLocalRecords adds then equal the pending queue at this moment, and any earlier local
     * list is replaced.
     */
    public static void promoteUploadRecords() {
        synchronized (AcneDaily.class) {
            try {
                String localAcneRecordStr = getPrefs().getString("UPLOAD_ACNE_RECORD", "");
                getPrefs().putString("LOCAL_ACNE_RECORD", localAcneRecordStr);
            } catch (Exception e) {
                Log.e("AcneDaily", "updateLocalSkinRecord exception", e);
            }
        }
    }

    /**
     * Removes the first queued record with the same time in millis, under the class lock. An empty
     * queue is written back unchanged. If nothing matches, the remove index equals the size, the
     * call throws, and the catch logs it without writing.
     */
    private static void removeUploadRecord(AcneRecord acneRecord) {
        synchronized (AcneDaily.class) {
            try {
                LocalAcneRecord localUploadAcneRecords = getUploadRecords();
                if (!CollectionUtils.isEmpty(localUploadAcneRecords.acneRecordList)) {
                    int skinRecordIndex = 0;
                    for (AcneRecord localSkinRecord : localUploadAcneRecords.acneRecordList) {
                        if (localSkinRecord.date.getTime() == acneRecord.date.getTime()) {
                            break;
                        }
                        skinRecordIndex++;
                    }
                    localUploadAcneRecords.acneRecordList.remove(skinRecordIndex);
                }
                getPrefs().putString("UPLOAD_ACNE_RECORD", localUploadAcneRecords.toString());
            } catch (Exception e) {
                Log.e("AcneDaily", "removeUploadSkinRecord exception", e);
            }
        }
    }

    /**
     * Never returns null and never leaves the list null. Whether the stored text is missing, fails
     * to parse or yields null, the finally block supplies an empty holder or list. Each call
     * parses anew, so every caller gets its own objects to change.
     */
    private static LocalAcneRecord getUploadRecords() {
        LocalAcneRecord acneRecords = null;
        try {
            String uploadAcneRecordStr = getPrefs().getString("UPLOAD_ACNE_RECORD", "");
            acneRecords = Model.fromJson(LocalAcneRecord.class, uploadAcneRecordStr);
        } catch (Exception e) {
            Log.e("AcneDaily", "getAcneSkinRecord exception", e);
        } finally {
            if (null == acneRecords) {
                acneRecords = new LocalAcneRecord();
            }
            if (null == acneRecords.acneRecordList) {
                acneRecords.acneRecordList = new ArrayList<>();
            }
        }

        return acneRecords;
    }

    /**
     * Gives the same guarantees as getUploadRecords, for the LOCAL_ACNE_RECORD key.
     */
    private static LocalAcneRecord getLocalRecords() {
        LocalAcneRecord acneRecords = null;
        try {
            String localSkinRecordStr = getPrefs().getString("LOCAL_ACNE_RECORD", "");
            acneRecords = Model.fromJson(LocalAcneRecord.class, localSkinRecordStr);
        } catch (Exception e) {
            Log.e("AcneDaily", "getLocalAcneRecord exception", e);
        } finally {
            if (null == acneRecords) {
                acneRecords = new LocalAcneRecord();
            }
            if (null == acneRecords.acneRecordList) {
                acneRecords.acneRecordList = new ArrayList<>();
            }
        }

        return acneRecords;
    }

    /**
     * The running copy task, the network chain and its subscription for the current upload, kept
     * so the account listener can stop them on logout.
     */
    private static PromisedTask<Void, Void, UploadBundle> uploadTask;
    private static Completable uploadSingle;
    private static Disposable uploadDisposable;

    /**
     * Runs inside a PromisedTask. On a change that leaves no account token, it clears the stored
     * keys, cancels the file-copy task and disposes the network chain. uploading is reset here
     * only when a live subscription was disposed; a cancelled task resets it in its own
     * onCancelled.
     */
    private static AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            new PromisedTask<Void, Void, Void>() {
                @Override
                protected Void run(Void aVoid) throws TaskError {
                    if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                        Log.d("AcneDaily", "Account is logout");
                        AcneDaily.onAccountLogout();
                        if (null != uploadTask) {
                            uploadTask.cancel(true);
                            uploadTask = null;
                        }
                        if (null != uploadDisposable && !uploadDisposable.isDisposed()) {
                            uploadDisposable.dispose();
                            uploadDisposable = null;
                            uploading.set(false);
                        }
                    }
                    return null;
                }
            }.execute(null);
        }
    };

    /**
     * Starts uploading the oldest queued record when none is in flight and a token exists.
     * compareAndSet lets only one caller through, so each early return below must clear the flag
     * again, or every later call would stop at this check.
     */
    public static void uploadNextRecord() {
        if (!uploading.compareAndSet(false, true)) {
            return;
        }
        if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
            Log.w("AcneDaily", "Can't upload file. The BC token is null");
            uploading.set(false);
            return;
        }
        LocalAcneRecord uploadAcneRecords = AcneDaily.getUploadRecords();
        if (CollectionUtils.isEmpty(uploadAcneRecords.acneRecordList)) {
            Log.w("AcneDaily", "Upload acne record list is empty");
            uploading.set(false);
            return;
        }
        uploadRetryNeeded.set(false);
        // Removing from the freshly parsed copy leaves the stored queue untouched; the record
        // stays stored until removeAndContinue removes it by time.
        final AcneRecord uploadRecord = uploadAcneRecords.acneRecordList.remove(0);
        uploading.set(true);
        uploadTask = new PromisedTask<Void, Void, AcneDaily.UploadBundle>() {
            @Override
            protected UploadBundle run(Void param) throws TaskError {
                return doUpload(param);
            }

            @Override
            protected void deliverResult(UploadBundle v) {
                onUploadSuccess(v);
            }

            // Works on a copy: parsing the record's JSON as AcneRecordBase yields an object with
            // only the base fields. A deleted record, or one with any missing image, gets no
            // files. Otherwise all nine images are copied into temp files and the bundle carries
            // those copies, so the local files can be removed after the upload. A failed copy
            // becomes a TaskError.
            protected UploadBundle doUpload(Void param) throws TaskError {
                AcneRecordBase recordBase = Model.fromJson(AcneRecordBase.class, uploadRecord.toString());
                UploadBundle bundle = new UploadBundle(recordBase);
                // A deleted record needs no images, so it skips the existence checks and the
                // copying.
                if (uploadRecord.isDeleted) {
                    return bundle;
                }
                File frontOri = new File(uploadRecord.frontFaceOriImg);
                File frontThumb = new File(uploadRecord.frontFaceThumbnail);
                File frontResult = new File(uploadRecord.frontFaceResultImg);
                File leftOri = new File(uploadRecord.leftFaceOriImg);
                File leftThumb = new File(uploadRecord.leftFaceThumbnail);
                File leftResult = new File(uploadRecord.leftFaceResultImg);
                File rightOri = new File(uploadRecord.rightFaceOriImg);
                File rightThumb = new File(uploadRecord.rightFaceThumbnail);
                File rightResult = new File(uploadRecord.rightFaceResultImg);
                // Flag the record when any of its images is missing.
                if (!frontOri.exists() || !frontThumb.exists() || !frontResult.exists()
                        || !leftOri.exists() || !leftThumb.exists() || !leftResult.exists()
                        || !rightOri.exists() || !rightThumb.exists() || !rightResult.exists()) {
                    uploadRetryNeeded.set(true);
                }
                // uploadRetryNeeded was cleared in uploadNextRecord just before this task, so it
                // reflects only this record.
                if (!uploadRetryNeeded.get()) {
                    frontOri = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    frontThumb = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    frontResult = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    leftOri = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    leftThumb = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    leftResult = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    rightOri = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    rightThumb = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    rightResult = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                    try {
                        FileUtils2.copyFile(new File(uploadRecord.frontFaceOriImg), frontOri);
                        FileUtils2.copyFile(new File(uploadRecord.frontFaceThumbnail), frontThumb);
                        FileUtils2.copyFile(new File(uploadRecord.frontFaceResultImg), frontResult);
                        FileUtils2.copyFile(new File(uploadRecord.leftFaceOriImg), leftOri);
                        FileUtils2.copyFile(new File(uploadRecord.leftFaceThumbnail), leftThumb);
                        FileUtils2.copyFile(new File(uploadRecord.leftFaceResultImg), leftResult);
                        FileUtils2.copyFile(new File(uploadRecord.rightFaceOriImg), rightOri);
                        FileUtils2.copyFile(new File(uploadRecord.rightFaceThumbnail), rightThumb);
                        FileUtils2.copyFile(new File(uploadRecord.rightFaceResultImg), rightResult);
                    } catch (IOException exception) {
                        // Any failed copy fails the task, and temp files copied before it are left
                        // in place.
                        throw new TaskError();
                    }
                    bundle.setFiles(frontOri, frontThumb, frontResult,
                            leftOri, leftThumb, leftResult,
                            rightOri, rightThumb, rightResult);
                }
                return bundle;
            }

            // Runs with the bundle from doUpload, and the uid is the capture time with its zone. A
            // deleted record sends only the record body. Otherwise the nine copies, when present,
            // get upload URLs, their download URLs replace the paths in recordBase, and the files
            // are uploaded. The chain then creates the skin log, registers the copies in the Glide
            // cache and deletes the local originals and thumbnails.
            protected synchronized void onUploadSuccess(final UploadBundle bundle) {
                super.deliverResult(bundle);
                uploadTask = null;
                final String token = AccountManager.getAccountToken();
                // bundle.recordBase.time comes from the copy, so it equals the queued record's
                // time.
                final String uid = AcneDaily.formatFileTimestampWithZone(new Date(bundle.recordBase.time.getTime()));
                final AtomicReference<NetworkFile.GetUploadUrlResults> getUploadUrlResultsRef = new AtomicReference<>();
                Log.d("AcneUpload", "acneRecord.isDeleted: " + uploadRecord.isDeleted);
                if (uploadRecord.isDeleted) {
                    // A deleted record is sent as a skin log whose body carries the record, with
                    // no upload results.
                    uploadSingle = NetworkUser.createUserSkinLog(token, "Acne", uid, "", "", bundle.recordBase.toString(), null).toCompletable();
                } else {
                    Collection<NetworkFile.UploadFileInfo> files = new ArrayList<>();
                    // When images were missing no files were set, so the list stays empty and the
                    // request carries no files.
                    if (bundle.frontOri != null &&
                            bundle.frontThumb != null &&
                            bundle.frontResult != null &&
                            bundle.leftOri != null &&
                            bundle.leftThumb != null &&
                            bundle.leftResult != null &&
                            bundle.rightOri != null &&
                            bundle.rightThumb != null &&
                            bundle.rightResult != null) {
                        files.add(new NetworkFile.UploadFileInfo(bundle.frontOri));
                        files.add(new NetworkFile.UploadFileInfo(bundle.frontThumb));
                        files.add(new NetworkFile.UploadFileInfo(bundle.frontResult));
                        files.add(new NetworkFile.UploadFileInfo(bundle.leftOri));
                        files.add(new NetworkFile.UploadFileInfo(bundle.leftThumb));
                        files.add(new NetworkFile.UploadFileInfo(bundle.leftResult));
                        files.add(new NetworkFile.UploadFileInfo(bundle.rightOri));
                        files.add(new NetworkFile.UploadFileInfo(bundle.rightThumb));
                        files.add(new NetworkFile.UploadFileInfo(bundle.rightResult));
                    }
                    uploadSingle = NetworkFile.getUploadUrls(token, files)
                            .flatMapCompletable(new Function<NetworkFile.GetUploadUrlResults, Completable>() {
                                @Override
                                public Completable apply(NetworkFile.GetUploadUrlResults results) throws Exception {
                                    // An empty answer fails the chain, which sends control to the
                                    // error callback below.
                                    if (null == results || CollectionUtils.isEmpty(results.results)) {
                                        throw new IllegalArgumentException("getUploadUrlResults is empty");
                                    }
                                    Log.d("AcneUpload", "getUploadUrlResults: " + results.results);
                                    if (bundle.frontOri != null &&
                                            bundle.frontThumb != null &&
                                            bundle.frontResult != null &&
                                            bundle.leftOri != null &&
                                            bundle.leftThumb != null &&
                                            bundle.leftResult != null &&
                                            bundle.rightOri != null &&
                                            bundle.rightThumb != null &&
                                            bundle.rightResult != null) {
                                        // Upload entries are matched by temp-file name; a name
                                        // absent from the results yields "".
                                        bundle.recordBase.frontFaceOriImg = findDownloadUrl(results.results, bundle.frontOri.getName());
                                        bundle.recordBase.frontFaceThumbnail = findDownloadUrl(results.results, bundle.frontThumb.getName());
                                        bundle.recordBase.frontFaceResultImg = findDownloadUrl(results.results, bundle.frontResult.getName());
                                        bundle.recordBase.leftFaceOriImg = findDownloadUrl(results.results, bundle.leftOri.getName());
                                        bundle.recordBase.leftFaceThumbnail = findDownloadUrl(results.results, bundle.leftThumb.getName());
                                        bundle.recordBase.leftFaceResultImg = findDownloadUrl(results.results, bundle.leftResult.getName());
                                        bundle.recordBase.rightFaceOriImg = findDownloadUrl(results.results, bundle.rightOri.getName());
                                        bundle.recordBase.rightFaceThumbnail = findDownloadUrl(results.results, bundle.rightThumb.getName());
                                        bundle.recordBase.rightFaceResultImg = findDownloadUrl(results.results, bundle.rightResult.getName());
                                    }

                                    // Kept so the later createUserSkinLog call can pass the URL
                                    // results along.
                                    getUploadUrlResultsRef.set(results);
                                    // The chain waits on the Future returned by uploadFiles before
                                    // moving on.
                                    return Completable.fromFuture(NetworkFile.uploadFiles(results.results));
                                }
                            });
                }
                uploadDisposable = uploadSingle
                        .andThen(Completable.fromAction(() -> {
                            NetworkUser.createUserSkinLog(token, "Acne", uid, "", "", bundle.recordBase.toString(),
                                    getUploadUrlResultsRef.get());
                            Log.d("AcneUpload", "createUserSkinLog");
                        }))
                        .andThen(Completable.fromAction(() -> {
                            // Cache the uploaded images, then delete the local copies
                            cacheUploadedImages(bundle);
                            // Deletion runs after caching, so the cache entries point at the temp
                            // copies, not at the deleted originals.
                            deleteLocalFiles(uploadRecord);
                        }))
                        .subscribe(() -> {
                            Log.d("AcneUpload", "sUploadTaskDisposable complete");
                            uploading.set(false);
                            // Success removes the record from the stored queue and starts the next
                            // one. Both period kinds are then refreshed silently, which re-saves
                            // the server lists without notifying listeners.
                            removeAndContinue();
                            SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1W;
                            AcneDaily.refreshRecords(period, true);
                            AcneDaily.refreshRecords(SkinCareDaily.Period.TITLE_1D, true);
                        }, throwable -> {
                            Log.d("AcneUpload", "sUploadTaskDisposable error, throwable: " + throwable);
                            // The flag is cleared here. The record stays in the stored queue
                            // unless images were missing, in which case it is dropped.
                            uploading.set(false);
                            // Follows the same rule as onError: a record with missing images is
                            // dropped and the next one starts. After any other failure the record
                            // stays queued, and nothing here starts it again.
                            if (uploadRetryNeeded.get()) {
                                removeAndContinue();
                            }
                        });
            }

            // Handles a doUpload failure. The flag is cleared, and the record leaves the queue
            // only when images were missing; otherwise it stays queued until the next
            // uploadNextRecord call.
            @Override
            protected void onError(int reason) {
                super.onError(reason);
                uploading.set(false);
                if (uploadRetryNeeded.get()) {
                    removeAndContinue();
                }
            }

            // Reached through the logout listener's cancel. The queue is left as stored here,
            // though logout also clears that key.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                uploading.set(false);
            }

            // Removal runs before uploadNextRecord, so the next call reads a queue without this
            // record. The flag must already be false, which each caller sees to before calling.
            private void removeAndContinue() {
                AcneDaily.removeUploadRecord(uploadRecord);
                AcneDaily.uploadNextRecord();
            }

            // Does nothing unless all six original and thumbnail paths are set.
            private void deleteLocalFiles(AcneRecord uploadRecord) {
                if (uploadRecord == null ||
                        uploadRecord.frontFaceOriImg == null ||
                        uploadRecord.frontFaceThumbnail == null ||
                        uploadRecord.leftFaceOriImg == null ||
                        uploadRecord.leftFaceThumbnail == null ||
                        uploadRecord.rightFaceOriImg == null ||
                        uploadRecord.rightFaceThumbnail == null) {
                    return;
                }
                // The result images are not deleted.
                deleteFile(uploadRecord.frontFaceOriImg);
                deleteFile(uploadRecord.leftFaceOriImg);
                deleteFile(uploadRecord.rightFaceOriImg);
                deleteFile(uploadRecord.frontFaceThumbnail);
                deleteFile(uploadRecord.leftFaceThumbnail);
                deleteFile(uploadRecord.rightFaceThumbnail);
            }

            private void deleteFile(String filePath) {
                File file = new File(filePath);
                // A missing file is skipped, and the result of delete is not checked.
                if (file.exists()) {
                    file.delete();
                }
            }

            // Maps each local original and thumbnail path key to its temp copy in the Glide cache,
            // where fetchRecordsFromServer later finds it by the same key. Any failure, such as a
            // bundle with no files, is only logged, so the chain goes on to deletion.
            private void cacheUploadedImages(UploadBundle bundle) {
                String dateString = AcneDaily.formatFileTimestamp(new Date(bundle.recordBase.time.getTime()));
                try {
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getFrontOriginalPath(dateString), bundle.frontOri.getAbsolutePath());
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getFrontThumbnailPath(dateString), bundle.frontThumb.getAbsolutePath());
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getLeftOriginalPath(dateString), bundle.leftOri.getAbsolutePath());
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getLeftThumbnailPath(dateString), bundle.leftThumb.getAbsolutePath());
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getRightOriginalPath(dateString), bundle.rightOri.getAbsolutePath());
                    GlideUtils.setCache(PfCommon.getContext(), AcneDaily.getRightThumbnailPath(dateString), bundle.rightThumb.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("AcneDaily", "setCache exception", e);
                }
            }

            // Returns the download URL of the first result whose file name equals fileName, or ""
            // when none does.
            private String findDownloadUrl(Iterable<NetworkFile.UploadUrlResult> results, String fileName) {
                for (NetworkFile.UploadUrlResult result : results) {
                    if (fileName.equals(result.fileName)) {
                        return result.download;
                    }
                }
                return "";
            }
        }.execute(null);
    }

    /**
     * Carries the record body and the nine temp copies from doUpload to onUploadSuccess. The files
     * stay null unless setFiles ran, and doUpload skips it for deleted records and for records
     * missing an image.
     */
    private static class UploadBundle {
        AcneRecordBase recordBase;
        File frontOri;
        File frontThumb;
        File frontResult;
        File leftOri;
        File leftThumb;
        File leftResult;
        File rightOri;
        File rightThumb;
        File rightResult;

        UploadBundle(AcneRecordBase recordBase) {
            this.recordBase = recordBase;
        }

        void setFiles(File frontOri, File frontThumb, File frontResult,
                      File leftOri, File leftThumb, File leftResult,
                      File rightOri, File rightThumb, File rightResult) {
            this.frontOri = frontOri;
            this.frontThumb = frontThumb;
            this.frontResult = frontResult;
            this.leftOri = leftOri;
            this.leftThumb = leftThumb;
            this.leftResult = leftResult;
            this.rightOri = rightOri;
            this.rightThumb = rightThumb;
            this.rightResult = rightResult;
        }
    }

    /**
     * Picks the first Period, in declaration order, whose day count covers the days from the
     * record's capture day to today, counting both days. Example: a record taken yesterday gives 1
     * + 1 = 2, so the first period of at least two days is returned. A null record, or one older
     * than every period, gives TITLE_1W.
     */
    public static SkinCareDaily.Period getPeriodFor(AcneRecord record) {
        if (record != null) {
            Date dateTaken = DateUtils2.truncateToDay(record.time);
            Date today = DateUtils2.truncateToDay(new Date());
            int days = (int) ((today.getTime() - dateTaken.getTime()) / 86400000L) + 1;
            for (SkinCareDaily.Period period : SkinCareDaily.Period.values()) {
                if (days <= period.getDays()) {
                    return period;
                }
            }
        }
        return SkinCareDaily.Period.TITLE_1W;
    }

    /**
     * Deletes the skin log with this uid under the current token. On success both the one-day and
     * the week data are refreshed silently; errors go only to the base handler.
     */
    public static void deleteServerRecord(String uid){
        NetworkUser.deleteUserSkinLog(AccountManager.getAccountToken(), "Acne", uid).then(new PromisedTask.ResultCallback<Void>() {
            @Override
            protected void onDone(Void result) {
                onDeleted(result);
            }

            protected void onDeleted(Void result) {
                refreshRecords(SkinCareDaily.Period.TITLE_1D, true);
                refreshRecords(SkinCareDaily.Period.TITLE_1W, true);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
            }
        });
    }

    /**
     * Does nothing without a token. It asks for today's list over "1d" for the one-day period and
     * over "180d" for any other, so every other period shares one stored list. The reply is saved
     * only when it parses; loadRecords then rebuilds the map from saved data and local records,
     * and listeners hear of it unless silent is set.
     */
    public static void refreshRecords(final SkinCareDaily.Period period, final boolean silent) {
        final String token = AccountManager.getAccountToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        NetworkUser.listUserSkinLog(token, "Acne", DateUtils2.format(new Date(), "yyyyMMdd"),
                (SkinCareDaily.Period.TITLE_1D == period) ? "1d" : "180d")
                .then(new PromisedTask<String, Void, TreeMap<Date, AcneRecord>>() {
                    @Override
                    protected TreeMap<Date, AcneRecord> run(String result) throws TaskError {
                        SkinLogList list = Model.fromJson(SkinLogList.class, result);
                        if (null != list) {
                            // The raw reply string is saved, not the parsed list, under the key
                            // for this period kind.
                            AcneDaily.saveCachedData(SkinCareDaily.Period.TITLE_1D == period, result);
                        }
                        // When the reply fails to parse, the previously saved list is used
                        // instead.
                        return loadRecords(period);
                    }
                })
                .then(new PromisedTask.ResultCallback<TreeMap<Date, AcneRecord>>() {
                    @Override
                    protected void onDone(TreeMap<Date, AcneRecord> result) {
                        onRecordsLoaded(result);
                    }

                    protected void onRecordsLoaded(TreeMap<Date, AcneRecord> recordByDate) {
                        if (!silent) {
                            // period is the one requested. The map is neither filtered nor padded
                            // here; filterRecords does that for the caller.
                            notifyRecordListeners(period, recordByDate);
                        }
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                    }
                });
    }

    public interface RecordListener {
        void onAcneRecordsChanged(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records);
    }

    /**
     * A copy-on-write set keeps each listener once, and notification walks a snapshot, so
     * listeners may add or remove themselves while being called.
     */
    private static CopyOnWriteArraySet<RecordListener> recordListeners = new CopyOnWriteArraySet<>();

    public static void addRecordListener(RecordListener listener) {
        if (null != listener) {
            recordListeners.add(listener);
        }
    }

    public static void removeRecordListener(RecordListener listener) {
        if (null != listener && recordListeners.contains(listener)) {
            recordListeners.remove(listener);
        }
    }

    private static void notifyRecordListeners(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records) {
        for (RecordListener listener : recordListeners) {
            listener.onAcneRecordsChanged(period, records);

        }
    }

    /**
     * Also drops the upload queue and the local records, so records not yet uploaded are removed
     * on logout; the product and shopping-cart keys go with them.
     */
    private static void clearCachedPrefs() {
        getPrefs().removeAllKeys(java.util.Arrays.asList("ONE_DATA_DATA", "PERIOD_DATA", "LOCAL_ACNE_RECORD", "UPLOAD_ACNE_RECORD", "ACNE_PRODUCT", "SHOPPING_CART_RESULT", "SHOPPING_CART_ID"));
    }

    /**
     * Holder class: the JVM creates prefs once, when getPrefs first reads it.
     */
    private static class PrefsHolder {
        static final PreferencesWrapper prefs = new PreferencesWrapper("ACNE");
    }
}
