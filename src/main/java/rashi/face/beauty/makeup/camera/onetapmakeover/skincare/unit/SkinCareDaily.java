/*
 * Keeps the daily skin-care scan history: record models, the score widget for a detail view,
 * filtering of dated records into chart periods, a persisted upload queue and a cache of server
 * responses, all held in one preferences store and static state. A new scan enters the queue
 * through saveRecord, and uploadNextRecord sends one record at a time, either as two uploaded
 * images plus a skin log or, for a deleted record, as a log alone, then removes it and moves on.
 * refreshRecords fetches the server log list, caches the raw response and rebuilds a date-keyed
 * map by merging that cache with local records, which loadRecords and fetchRecords also return on
 * demand. filterRecords then cuts such a map down to one period and can pad missing days with null
 * entries. Logging out, seen through the account listener once registerAccountListener has run,
 * clears every stored key and stops a running upload.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Describes some types related to SkinCare feature.
 */
public final class SkinCareDaily {
    /**
     * Chart ranges. days feeds the span check in isWithinPeriod, the gap filling in fillGaps and
     * the choice in getPeriodFor, which relies on the constants being declared in rising order of
     * days.
     */
    public enum Period {
        TITLE_1D(1),
        TITLE_1W(7),
        TITLE_1M(30),
        TITLE_3M(90),
        TITLE_6M(180);

        private final int days;

        private Period(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }
    }

    public enum Score {
        ALL,
        SPOT,
        WRINKLE,
        TEXTURE,
        DARK_CIRCLE,
        ACNE
    }

    /**
     * Six view ids, listed in the same order as the six Score constants.
     */
    public static final int[] skinCareTabIds = new int[]{R.id.skin_care_all, R.id.skin_care_spot, R.id.skin_care_wrinkle,
            R.id.skin_care_texture, R.id.skin_care_dark_circle, R.id.skin_care_acne_circle};

    /**
     * Called by refreshRecords with the merged, unfiltered map of records when a refresh is not
     * silent.
     */
    public interface RecordListener {
        void onRecordsChanged(Period period, TreeMap<Date, SkinRecord> dataSource);
    }

    /**
     * Binds one score widget: a number, a progress bar with a target dot panel that rotates along
     * with it, and a label, and animates score changes and selection. A null root leaves every
     * view field null, and the methods that touch views then skip their work.
     */
    public static class SkinDetailViews {
        public SkinDetailViews(View root) {
            sRootView = root;
            if (sRootView != null) {
                value = (TextView) sRootView.findViewById(R.id.score_value);
                progress = (ProgressBar) sRootView.findViewById(R.id.score_progress);
                valueText = (TextView) sRootView.findViewById(R.id.score_text);
                sourceDotPanel = sRootView.findViewById(R.id.source_dot_panel);
                targetDotPanel = sRootView.findViewById(R.id.target_dot_panel);
                sourceDot = sRootView.findViewById(R.id.source_dot);
                targetDot = sRootView.findViewById(R.id.target_dot);
                scoreContainer = sRootView.findViewById(R.id.score_container);
                // Reset the main progress by stepping a fake progress.
                final int START_PROGRESS = 10;
                final int END_PROGRESS = 0;
                progress.setProgress(START_PROGRESS);
                // The max is set between the two steps so the bar ends at 0 against a max of
                // MAX_PROGRESS, the full value updateProgress animates to.
                progress.setMax(MAX_PROGRESS);
                progress.setProgress(END_PROGRESS);
            }
        }

        public void setActivatedState(boolean isActivated) {
            if (sRootView != null) {
                sRootView.setActivated(isActivated);
            }
        }

        /**
         * -1 means no score shown yet, so the first setScore call with a score of 0 or more always
         * goes through.
         */
        protected int currentScore = -1;
        protected ObjectAnimator mAnimator;
        protected ObjectAnimator mRotateAnimator;
        protected View sRootView;
        protected TextView value;
        protected ProgressBar progress;
        protected View sourceDotPanel;
        protected View targetDotPanel;
        /**
         * Full-bar value; updateProgress animates to it for a partial score and measures rotation
         * as a fraction of it.
         */
        protected static final int MAX_PROGRESS = 102;

        /**
         * A repeated score is ignored; a score of 0 shows an empty label rather than a number. The
         * progress update runs after the text even if setting the text threw.
         */
        public void setScore(int score, boolean animate) {
            if (currentScore == score) {
                // Skip to update value if it alreaedy be the same.
                return;
            }
            currentScore = score;
            try {
                String value_str = score != 0 ? String.valueOf(score) : "";
                if (this.value != null) {
                    this.value.setText(value_str);
                }
            } catch (Throwable e) {
                Log.e(TAG, "SkinDetailViews setValue " + e);
            }
            updateProgress(score, animate);
        }

        protected void updateProgress(int score, boolean animate) {
            // Only scores 1 to 99 count as partial: they fill the bar to MAX_PROGRESS and show
            // both dot panels, while 0, 100 and above, or a negative score drive the bar back to 0
            // and hide the dots.
            boolean end = score > 0 && score < 100;
            int start = end ? MAX_PROGRESS : 0;

            // Show the dot panels only for a partial score.
            if (sourceDotPanel != null) {
                sourceDotPanel.setVisibility(end ? View.VISIBLE : View.INVISIBLE);
            }
            if (targetDotPanel != null) {
                targetDotPanel.setVisibility(end ? View.VISIBLE : View.INVISIBLE);
            }
            // Handle progress & rotation animation on the targetDot panel.
            if (this.progress != null) {
                // Cancelling first keeps a running animation from competing with the new one; each
                // new animation starts from the bar's current progress, so a change mid-animation
                // continues from where the bar is.
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (mRotateAnimator != null) {
                    mRotateAnimator.cancel();
                }
                this.mAnimator = ObjectAnimator.ofInt(this.progress, "progress", progress.getProgress(), start);
                mAnimator.setDuration(600);
                mAnimator.setInterpolator(new DecelerateInterpolator());
                mAnimator.start();
                if (targetDotPanel != null) {
                    // Rotation follows the same fraction as the bar: at progress 51 of 102 the
                    // panel starts at 180 degrees and turns to 360 for a partial score or back to
                    // 0 otherwise.
                    float currentRotate = 360f * progress.getProgress() / (float) MAX_PROGRESS;
                    mRotateAnimator = ObjectAnimator.ofFloat(targetDotPanel, "rotation", currentRotate, 360 * start
                            / (float) MAX_PROGRESS);
                    mRotateAnimator.setDuration(600);
                    mRotateAnimator.setInterpolator(new DecelerateInterpolator());
                    mRotateAnimator.start();
                }
                // Without animation both animators are still started and then ended at once, which
                // jumps the views to their final values.
                if (!animate) {
                    mAnimator.end();
                    mRotateAnimator.end();
                }
            }
        }

        public void setSelectedAnimated(boolean selected, boolean animate){
            // A repeat of the current selected state is ignored, so the size animation only runs
            // on a real change.
            if (sRootView == null || selected == sRootView.isSelected()) {
                return;
            }
            // Selected sizes are the base pixel sizes times scaleFactor; a 150 px base container
            // gets 180 px when selected.
            final int largeSize = (int) ((float) largeSizePx * scaleFactor);
            final int mediumSize = (int) ((float) mediumSizePx * scaleFactor);
            final int smallSize = (int) ((float) smallSizePx * scaleFactor);
            final int tinySize = (int) ((float) tinySizePx * scaleFactor);

            if (sRootView != null) {
                sRootView.setSelected(selected);
            }
            if (progress != null) {
                progress.setSelected(selected);
            }
            if (valueText != null) {
                valueText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            }

            // Selecting runs the fraction from 0 to 1 and deselecting from 1 to 0, so the same
            // update code grows or shrinks the views.
            ValueAnimator animator = selected ?
                    ValueAnimator.ofFloat(0f, 1f) :
                    ValueAnimator.ofFloat(1f, 0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Each size is a linear blend of the scaled and base sizes: at fraction 0.5 a
                    // 150 px container with a 180 px scaled size gets 90 plus 75, so 165 px.
                    final int scoreContainerSize = (int) (largeSize * value + (1d - value) * largeSizePx);
                    final int scoreValueSize = (int) (mediumSize * value + (1d - value) * mediumSizePx);
                    final int scoreTextSize = (int) (smallSize * value + (1d - value) * smallSizePx);
                    final int dotSize = (int) (tinySize * value + (1d - value) * tinySizePx);

                    if (SkinDetailViews.this.value != null) {
                        SkinDetailViews.this.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, scoreValueSize);
                    }
                    if (valueText != null) {
                        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scoreTextSize);
                    }
                    SkinDetailViews.this.setViewSize(scoreContainer, scoreContainerSize);
                    SkinDetailViews.this.setViewSize(sourceDot, dotSize);
                    SkinDetailViews.this.setViewSize(targetDot, dotSize);
                }
            });
            animator.setDuration(200);
            animator.start();
            if (!animate) {
                animator.end();
            }
        }

        /**
         * Forces a square size on the view's existing layout params and sets them again so the
         * layout is redone; the view must already have layout params.
         */
        private void setViewSize(View view, int size) {
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = size;
                params.height = size;
                view.setLayoutParams(params);
            }
        }

        public View getRootView() {
            return sRootView;
        }

        TextView valueText;
        View targetDot;
        View sourceDot;
        View scoreContainer;
        /**
         * Base sizes read from dimension resources when the object is built; the selected state
         * scales each one by scaleFactor.
         */
        int largeSizePx = DisplayUtils.getDimensionPixelSize(R.dimen.t50dp);
        int mediumSizePx = DisplayUtils.getDimensionPixelSize(R.dimen.t20dp);
        int smallSizePx = DisplayUtils.getDimensionPixelSize(R.dimen.t10dp);
        int tinySizePx = DisplayUtils.getDimensionPixelSize(R.dimen.t4dp);
        float scaleFactor = 1.2f;
    }

    public static class Product extends Model {
        public static final String BADGE_HOT = "hot";

        public String productId;
        public String brandName;
        public String brandImageUrl;
        public String productName;
        public String imageUrl;
        public float originalPrice;
        public float sellingPrice;
        public String formattedOriginalPrice;
        public String formattedSellingPrice;
        public boolean isPriceDisplayed;
        public boolean isSoldOut;
        public boolean isBuyable;
        public int minAge;
        public int maxAge;
        public String routineId;
        public ArrayList<String> skinTypes;
        public ArrayList<String> badges;
        public String sourceType;
        public String postUrl;
        public String productDetailUrl;
        public String detailUrl;
        public String iconTypeOfProductDetailUrl;
        public String titleOfProductDetailUrl;
        public String productDesc;

        public Uri purchaseUrl;
        public String findStoreUrl;
    }

    /**
     * Wraps a list of records so a whole queue is stored as one preferences string; the upload key
     * and the local key both hold this shape, written with toString and read back with
     * Model.fromJson.
     */
    public static class LocalSkinRecord extends Model {
        public ArrayList<SkinRecord> skinRecordList;
    }

    public static class DeviceInfo extends Model {
        public String manufacture;
        public String model;
    }

    /**
     * Fields sent for every record; time is the scan moment, which fetchRecordsFromServer copies
     * into SkinRecord.date.
     */
    public static class SkinRecordBase extends Model {
        public int totalScore;
        public int skinAge;
        public int spot;
        public int wrinkle;
        public int texture;
        public int darkCircle;
        public Date time;
        public DeviceInfo deviceInfo;
    }

    /**
     * date is the map key throughout; thumbnailPath and originalPath keep the server addresses,
     * while avatarUrl and originalUrl may point at local or cached files. uid identifies the
     * server log and isDeleted marks a record to remove.
     */
    public static class SkinRecord extends SkinRecordBase {
        public Date date;
        public Uri thumbnailPath;
        public Uri avatarUrl;
        public Uri originalPath;
        public Uri originalUrl;
        public String uid;
        public boolean isDeleted;
    }

    /**
     * One server log entry; info carries a record as JSON text, which fetchRecordsFromServer and
     * isLogValidToday parse into SkinRecord, and thumbnail and oriImg are the image addresses.
     */
    public static class SkinLog extends Model {
        public Uri thumbnail;
        public Uri oriImg;
        public String info;
        public String uid;
        public boolean isDeleted;
    }

    /**
     * Shape of the raw server response stored by saveCachedData.
     */
    public static class SkinLogList extends Model {
        public ArrayList<SkinLog> results;
    }

    private static final String TAG = "SkinCareDaily";

    /**
     * Output of the background step of an upload: temporary copies of both images and the record
     * to send. For a deleted record both files are null and only base is used.
     */
    private static class UploadPayload {
        File originalFile;
        File avatarFile;
        SkinRecordBase base;

        UploadPayload(File originalFile, File avatarFile, SkinRecordBase base) {
            this.originalFile = originalFile;
            this.avatarFile = avatarFile;
            this.base = base;
        }
    }


    /**
     * Current upload chain, kept so the account listener can dispose it on logout.
     */
    private static Disposable uploadDisposable;
    /**
     * Upload step built by startUpload: the file upload or, for a deleted record, the log creation
     * alone.
     */
    private static Completable uploadSingle;
    /**
     * Background task that prepares the next payload; cleared once its result is delivered, and
     * cancelled on logout.
     */
    private static PromisedTask<Void, Void, UploadPayload> uploadTask;



    /**
     * Allows one upload at a time: uploadNextRecord claims it with compareAndSet, and its early
     * returns and the failure, cancel and completion handlers release it.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Set by the background step only when an image file is missing; the task's onError then drops
     * the record instead of leaving it queued for another try.
     */
    private static AtomicBoolean uploadRetryNeeded = new AtomicBoolean(false);

    /**
     * Copy-on-write set: notifyRecordListeners can iterate while listeners are added or removed,
     * and each listener is held once.
     */
    private static CopyOnWriteArraySet<RecordListener> recordListeners = new CopyOnWriteArraySet<>();

    /**
     * On each account change, checks the token inside a PromisedTask; an empty token means logout,
     * so stored data is cleared, a payload still being prepared is cancelled and an upload chain
     * in flight is disposed.
     */
    private static AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo info) {
            new PromisedTask<Void, Void, Void>() {
                @Override
                protected Void run(Void nullValue) throws TaskError {
                    if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
                        Log.d(TAG, "Account is logout");
                        SkinCareDaily.onAccountLogout();
                        if (SkinCareDaily.uploadTask != null) {
                            SkinCareDaily.uploadTask.cancel(true);
                            SkinCareDaily.uploadTask = null;
                        }
                        // A disposed chain calls neither its completion nor its error handler, so
                        // the flag is released here instead.
                        if (SkinCareDaily.uploadDisposable != null && !SkinCareDaily.uploadDisposable.isDisposed()) {
                            SkinCareDaily.uploadDisposable.dispose();
                            SkinCareDaily.uploadDisposable = null;
                            SkinCareDaily.uploading.set(false);
                        }
                    }
                    return null;
                }
            }.execute(null);
        }
    };

    /**
     * Called when the user logs out.
     */
    /* package */
    static void onAccountLogout() {
        // Only clear cached items.
        clearCachedPrefs();
    }

    /**
     * Debug dump of a map; a null value logs its key as a day with no data. The scores print as
     * total, age, then spot, texture, wrinkle and dark circle.
     */
    public static void printRecords(Map<Date, SkinRecord> skinRecords) {
        if (skinRecords == null) {
            return;
        }
        Log.d(TAG, String.format(Locale.US, "printRecords (%d)", skinRecords.size()));
        SimpleDateFormat sdf = Globals.dateFormat.get();
        for (Map.Entry<Date, SkinRecord> entry : skinRecords.entrySet()) {
            SkinRecord record = entry.getValue();
            if (record != null) {
                Log.d(TAG, String.format(Locale.US, "Date (%s), (%3d,%3d), (%3d,%3d,%3d,%3d)",
                        sdf.format(record.date), record.totalScore, record.skinAge,
                        record.spot, record.texture, record.wrinkle, record.darkCircle));
            } else {
                Log.d(TAG, String.format(Locale.US, "Date (%s), no data", sdf.format(entry.getKey())));
            }
        }
    }

    /**
     * Filter records by given period & current date.
     */
    public static TreeMap<Date, SkinRecord> filterRecords(Date currentDate, Map<Date, SkinRecord> dataSource, Period period, boolean autoFill) {
        // Returns null for a null or empty source, otherwise a new map; the input map is not
        // changed. Copying into a TreeMap first gives date order whatever type the input map has.
        if (dataSource == null || dataSource.isEmpty()) {
            return null;
        }
        TreeMap<Date, SkinRecord> source = new TreeMap<>();
        TreeMap<Date, SkinRecord> result = new TreeMap<>();
        source.putAll(dataSource);
        // For multi-day periods the walk goes from newest to oldest and stops at the first record
        // outside the period; date order guarantees every older record is outside too.
        if (period != Period.TITLE_1D) {
            // The right edge is the start of the day after currentDate: 10 Jan 15:00 gives 11 Jan
            // 00:00, so all of the current day counts.
            Date rightBound = DateUtils2.truncateToDay(new Date(currentDate.getTime() + DateUtils.DAY_IN_MILLIS));
            SkinRecord lastRecord = null;
            for (Map.Entry<Date, SkinRecord> entry : source.descendingMap().entrySet()) {
                SkinRecord current = entry.getValue();
                Date currentRecordDate = entry.getKey();
                if (!isWithinPeriod(period, currentRecordDate, rightBound)) {
                    break;
                }
                boolean shouldAddRecord = true;

                // Keep only the latest record of each day.
                if (lastRecord != null) {
                    if (period == Period.TITLE_1W) {
                        shouldAddRecord = !DateUtils2.isSameDay(currentRecordDate, lastRecord.date);
                    }
                    if (period == Period.TITLE_1M) {
                        shouldAddRecord = !DateUtils2.isSameDay(currentRecordDate, lastRecord.date);
                    }
                    if (period == Period.TITLE_3M) {
                        shouldAddRecord = !DateUtils2.isSameDay(currentRecordDate, lastRecord.date);
                    }
                    if (period == Period.TITLE_6M) {
                        shouldAddRecord = !DateUtils2.isSameDay(currentRecordDate, lastRecord.date);
                    }
                }

                if (shouldAddRecord) {
                    // Keys are cut to midnight, so the result holds one entry per day.
                    result.put(DateUtils2.truncateToDay(currentRecordDate), current);
                }
                lastRecord = current;
            }
            if (!result.isEmpty() && autoFill) {
                // The padding window ends period days after the earliest kept day: with a first
                // key of 4 Jan and TITLE_1W, centerDate is 11 Jan.
                Date centerDate = new Date(result.firstKey().getTime() + period.getDays() * Period.TITLE_1D.getDays() * DateUtils.DAY_IN_MILLIS);
                fillGaps(result, centerDate, period);
            }
        } else {
            // A single day keeps every record of currentDate's day under its full timestamp, not
            // cut to midnight.
            for (Map.Entry<Date, SkinRecord> entry : source.descendingMap().entrySet()) {
                SkinRecord current = entry.getValue();
                Date currentRecordDate = entry.getKey();
                if (DateUtils2.isSameDay(currentRecordDate, currentDate)) {
                    result.put(currentRecordDate, current);
                }
            }
            // Fill the lower & upper bound if it's not empty.
            if (!result.isEmpty() && autoFill) {
                // Null entries at time 0 and at the largest date bracket the day's records, so the
                // first and last keys lie outside the real data.
                result.put(new Date(0), null);
                result.put(new Date(Long.MAX_VALUE), null);
            }
        }
        return result;

    }

    /**
     * Ensure there is records for the last n days.
     */
    private static void fillGaps(TreeMap<Date, SkinRecord> dataSource, Date centerDate, Period period) {
        // Adds a null value for each missing day so empty days appear; existing keys are left
        // alone. The window is the period-long run of days ending at centerDate's day, widened
        // back to the earliest key. For TITLE_1W with centerDate 11 Jan and first key 4 Jan: the
        // start is 5 Jan, moved back to 4 Jan, and days 4 to 10 Jan are checked, while 11 Jan
        // itself is not.
        if (dataSource.isEmpty()) {
            return;
        }
        long tComend = DateUtils2.truncateToDay(centerDate).getTime();
        long tComst = tComend - (period.getDays() - Period.TITLE_1D.getDays()) * DateUtils.DAY_IN_MILLIS;
        // May fill the past records.
        long tFirstRecord = DateUtils2.truncateToDay(dataSource.firstKey()).getTime();
        if (tFirstRecord < tComst) {
            tComst = tFirstRecord;
        }
        for (long i = tComst; i < tComend; i += DateUtils.DAY_IN_MILLIS) {
            Date date = DateUtils2.truncateToDay(new Date(i));
            SkinRecord record = dataSource.get(date);
            if (record == null) {
                dataSource.put(date, null);
            }
        }
    }

    /**
     * Check if date is in period.
     */
    public static boolean isWithinPeriod(Period period, Date date, Date rightBound) {
        // The span is the period's day count in milliseconds; whether date falls inside it,
        // counted from rightBound, is decided by DateUtils2.isWithin.
        long span = period.getDays() * DateUtils.DAY_IN_MILLIS;
        return DateUtils2.isWithin(date, rightBound, span);
    }

    /**
     * Paths under this folder serve as the keys in the GlideUtils cache calls below.
     */
    private static String getSkinCareDir() {
        return Globals.getInstance().getFilesDir().getPath() + File.separator + "SkinCare";
    }

    /**
     * Both path helpers take a stamp from formatFileTimestamp, so the lookup in
     * fetchRecordsFromServer and the write in cacheFiles meet at the same key for a record time.
     */
    public static String getThumbnailPath(String timestamp) {
        return getSkinCareDir() + File.separator + timestamp + "_thumb" + ".jpg";
    }

    public static String getOriginalPath(String timestamp) {
        return getSkinCareDir() + File.separator + timestamp + "_ori" + ".jpg";
    }

    /**
     * Second-resolution stamp without zone, used for the cache keys.
     */
    public static String formatFileTimestamp(Date time) {
        return DateUtils2.format(time, "yyyyMMddHHmmss");
    }

    /**
     * Adds the zone offset; this form goes to the server with each skin log.
     */
    public static String formatFileTimestampWithZone(Date date) {
        return DateUtils2.format(date, "yyyyMMddHHmmssZ");
    }


    /**
     * Crop a square around the face with padding.
     */
    public static Bitmap cropFaceBitmap(Bitmap sourceBitmap, FaceRect face) {
        // Crops a square around the face. Vertically the box starts 0.75 face heights above the
        // face center and ends 0.65 below, clipped to the image, and that height is used as the
        // width around the face center. With a 1000x1000 image and a face 400 to 600 wide and 300
        // to 500 tall: center 500,400, top 250, height 280, left 360, giving a 280-pixel square at
        // 360,250.
        int imgWidth = sourceBitmap.getWidth();
        int imgHeight = sourceBitmap.getHeight();
        int faceLeft = face.getLeft();
        int faceRight = face.getRight();
        int faceTop = face.getTop();
        int facelen = face.getBottom() - faceTop;
        // the center of face
        int cropX = faceLeft + (faceRight - faceLeft) / 2;
        int cropY = faceTop + facelen / 2;
        double wDiscount = 1.3;
        double hDiscount = 1.5;
        int cropXFix, cropYFix;
        int copyL, copyH;

        cropYFix = Math.max(0, cropY - (int) (hDiscount * facelen / 2.0));
        copyH = Math.min(imgHeight, (int) (facelen * wDiscount / 2.0) + cropY) - cropYFix;

        // The width is clipped at both image sides and capped at the height, so the crop stays
        // square with side copyL.
        cropXFix = Math.max(0, cropX - copyH / 2);
        copyL = Math.min(copyH, Math.min(imgWidth, cropX + copyH / 2) - cropXFix);
        // Re-center vertically when the width had to be clipped
        if (Math.abs(copyL - copyH) > 1) {
            // Near the left edge, with center 100,400 and height 280: left 0, width 240, and the
            // new top is 400 minus 138, so 262, giving a 240-pixel square at 0,262 unless that
            // passes the image bottom.
            final double boxRatio = 1.1538461538461537;
            cropYFix = Math.max(0, cropY - (int) (copyL * boxRatio / 2.0));
            if (cropYFix + copyL > imgHeight) {
                cropYFix = imgHeight - copyL;
            }
        }
        return Bitmap.createBitmap(sourceBitmap, cropXFix, cropYFix, copyL, copyL);
    }

    /**
     * Runs loadRecords on the computation scheduler and delivers on the main thread; loadRecords
     * never returns null, which the map step of a Single requires.
     */
    public static Single<TreeMap<Date, SkinRecord>> fetchRecords(final SkinCareDaily.Period period) {
        return Single.just(period)
                .map(new Function<SkinCareDaily.Period, TreeMap<Date, SkinRecord>>() {
                    @Override
                    public TreeMap<Date, SkinRecord> apply(SkinCareDaily.Period period) throws Exception {
                        return loadRecords(period);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static TreeMap<Date, SkinRecord> loadRecords(SkinCareDaily.Period period) {
        // Makes no request: it rebuilds the map from the cached response for this period's key,
        // one-day or period, then merges local records. It does not cut the map to the period;
        // filterRecords does that.
        TreeMap<Date, SkinRecord> result = fetchRecordsFromServer(Period.TITLE_1D == period);
        return mergeLocalRecords(result);
    }

    /**
     * Parses the cached response, not a live request. An empty or unparseable cache, or a one-day
     * cache not from today, gives an empty map. Each log is parsed alone, so a bad entry is logged
     * and skipped, and two logs with the same time leave the later one in the map.
     */
    private static TreeMap<Date, SkinCareDaily.SkinRecord> fetchRecordsFromServer(boolean oneDayData) {
        TreeMap<Date, SkinRecord> skinRecordsMap = new TreeMap<>();
        String cachedData = getCachedData(oneDayData);
        SkinLogList skinLogList = Model.fromJson(SkinLogList.class, cachedData);
        if (skinLogList != null && !CollectionUtils.isEmpty(skinLogList.results) && isLogValidToday(oneDayData, skinLogList.results)) {
            for (SkinLog skinLog : skinLogList.results) {
                try {
                    SkinRecord record = Model.fromJson(SkinRecord.class, skinLog.info);
                    if (record != null) {
                        // The record's own time becomes its map key and its cache stamp.
                        record.date = new Date(record.time.getTime());
                        String timestamp = SkinCareDaily.formatFileTimestamp(record.date);

                        File thumbnailFile = GlideUtils.getCacheFile(PfCommon.getContext(), getThumbnailPath(timestamp));
                        // A cached image for the record's time is preferred over the server
                        // address, which is still kept in thumbnailPath.
                        record.avatarUrl = (thumbnailFile != null && thumbnailFile.exists()) ? Uri.parse(thumbnailFile.toURI().toString()) : skinLog.thumbnail;
                        record.thumbnailPath = skinLog.thumbnail;

                        File oriImgFile = GlideUtils.getCacheFile(PfCommon.getContext(), getOriginalPath(timestamp));
                        record.originalUrl = (oriImgFile != null && oriImgFile.exists()) ? Uri.parse(oriImgFile.toURI().toString()) : skinLog.oriImg;
                        record.originalPath = skinLog.oriImg;

                        record.uid = skinLog.uid;
                        record.isDeleted = skinLog.isDeleted;

                        skinRecordsMap.put(record.date, record);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "generateDataFromServer exception", e);
                }
            }
        }
        return skinRecordsMap;
    }

    public static TreeMap<Date, SkinCareDaily.SkinRecord> mergeLocalRecords(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordsMap) {
        // Merge local records that have no cloud record for that date; a local deletion removes the cloud record.
        ArrayList<SkinCareDaily.SkinRecord> localPendingSkinRecords = getLocalRecords().skinRecordList;
        if (!CollectionUtils.isEmpty(localPendingSkinRecords)) {
            for (SkinCareDaily.SkinRecord localPendingRecord : localPendingSkinRecords) {
                // A local record for a date missing from the map is added, deleted or not. When
                // the date is present the server entry stays; a local deletion only sends a delete
                // request for that entry's uid, and does so on every merge while both still hold
                // the date.
                final boolean isNonExistingRecord = !skinRecordsMap.containsKey(localPendingRecord.date);
                if (isNonExistingRecord) {
                    skinRecordsMap.put(localPendingRecord.date, localPendingRecord);
                } else if (localPendingRecord.isDeleted) {
                    SkinRecord skinRecord = skinRecordsMap.get(localPendingRecord.date);
                    deleteServerRecord(skinRecord.uid);
                }
            }
        }
        return skinRecordsMap;
    }

    /**
     * Only the first log's day is compared with today, as yyyyMMdd strings. A failed parse or a
     * missing time gives false, which makes fetchRecordsFromServer return an empty map.
     */
    private static boolean isLogValidToday(boolean oneDayData, ArrayList<SkinLog> results) {
        // if not oneDayData, always return true
        if (!oneDayData) {
            return true;
        }
        // if is oneDayData, only return true when this skinRecord is uploaded today
        try {
            SkinLog skinLog = results.get(0);
            SkinRecord record = Model.fromJson(SkinRecord.class, skinLog.info);
            if (record != null) {
                record.date = new Date(record.time.getTime());
                String todayFormatString = DateUtils2.format(new Date(), "yyyyMMdd");
                String recordFormatString = DateUtils2.format(record.date, "yyyyMMdd");
                return todayFormatString.equals(recordFormatString);
            }
        } catch (Exception e) {
            Log.e(TAG, "isValidLog exception", e);
        }
        return false;
    }

    /**
     * Holder class: the preferences object is created on the first getPrefs call, when the JVM
     * initializes this class.
     */
    private static class PreferenceHolder {
        static final PreferencesWrapper preferences = new PreferencesWrapper("SKINCARE");
    }

    private static PreferencesWrapper getPrefs() {
        return PreferenceHolder.preferences;
    }

    /**
     * The literal keys equal SKINCARE_KEY_ONE_DATA_DATA and SKINCARE_KEY_PERIOD_DATA, so
     * clearCachedPrefs removes what these two methods store. Missing data reads as an empty
     * string.
     */
    private static String getCachedData(boolean oneDayData) {
        String key = oneDayData ? "ONE_DATA_DATA" : "PERIOD_DATA";
        return getPrefs().getString(key, "");
    }

    public static void saveCachedData(boolean oneDayData, String data) {
        String key = oneDayData ? "ONE_DATA_DATA" : "PERIOD_DATA";
        getPrefs().putString(key, data);
    }

    private static void saveCartResult(BaseQueryShoppingCartResponse result) {
        // A null result is stored as an empty string, which loadShoppingCart reads as no cart.
        String data = result != null ? Model.toJsonString(result) : "";
        getPrefs().putString(SKINCARE_KEY_SHOPPING_CART_RESULT, data);
    }

    public static void saveShoppingCart(BaseQueryShoppingCartResponse result) {
        // Id and full result are stored separately; a null result sets both to empty strings.
        SkinCareDaily.saveShoppingCartId(result != null ? result.cartId : "");
        SkinCareDaily.saveCartResult(result);
    }

    public static BaseQueryShoppingCartResponse loadShoppingCart() {
        String shoppingCart = getPrefs().getString(SKINCARE_KEY_SHOPPING_CART_RESULT, "");
        // An empty stored value yields a new empty response object rather than null.
        return TextUtils.isEmpty(shoppingCart) ?
                new BaseQueryShoppingCartResponse() :
                Model.fromJson(BaseQueryShoppingCartResponse.class, shoppingCart);
    }

    public static void saveShoppingCartId(String id) {
        getPrefs().putString(SKINCARE_KEY_SHOPPING_CART_ID, id);
    }


    // upload records manage.
    /** A new record from the skin care camera: into the upload queue, and the upload starts when none runs. */
    public static void saveRecord(SkinCareDaily.SkinRecord skinRecord) {
        // The record is persisted before the upload is tried, so it survives if this call is
        // refused because an upload is running; that upload reaches it when it moves to the next
        // record.
        addUploadRecord(skinRecord);
        uploadNextRecord();
    }

    public static void addUploadRecord(SkinCareDaily.SkinRecord skinRecord) {
        // Every writer of the queue locks on the class, so one read-modify-write of the stored
        // JSON never interleaves with another; an exception is logged before anything is written.
        synchronized (SkinCareDaily.class) {
            try {
                // add upload skin record
                LocalSkinRecord localSkinRecord = getUploadRecords();
                localSkinRecord.skinRecordList.add(skinRecord);
                getPrefs().putString(SKINCARE_KEY_UPLOAD_SKIN_RECORD, localSkinRecord.toString());
            } catch (Exception e) {
                Log.e(TAG, "addUploadSkinRecord exception", e);
            }
        }
    }

    public static void updateUploadRecord(SkinRecord skinRecord) {
        synchronized (SkinCareDaily.class) {
            try {
                final LocalSkinRecord localSkinRecord = getUploadRecords();
                if (!CollectionUtils.isEmpty(localSkinRecord.skinRecordList)) {
                    // update local SkinRecord list
                    int index = 0;
                    for (SkinCareDaily.SkinRecord item : localSkinRecord.skinRecordList) {
                        if (item.date.getTime() == skinRecord.date.getTime()) {
                            break;
                        }
                        index++;
                    }
                    localSkinRecord.skinRecordList.set(index, skinRecord);
                }
                getPrefs().putString(SKINCARE_KEY_UPLOAD_SKIN_RECORD, localSkinRecord.toString());
            } catch (Exception e) {
                Log.e(TAG, "updateUploadSkinRecord exception", e);
            }
        }
    }

    public static void promoteUploadRecords() {
        synchronized (SkinCareDaily.class) {
            try {
                // Copies the queue's raw string to the local key, so mergeLocalRecords sees queued
                // records, including ones not yet uploaded. An empty queue copies an empty string,
                // which reads back as an empty list.
                String uploadSkinRecord = getPrefs().getString(SKINCARE_KEY_UPLOAD_SKIN_RECORD, "");
                getPrefs().putString(SKINCARE_KEY_LOCAL_SKIN_RECORD, uploadSkinRecord);
            } catch (Exception e) {
                Log.e(TAG, "updateLocalSkinRecord exception", e);
            }
        }
    }

    private static void removeUploadRecord(SkinCareDaily.SkinRecord skinRecord) {
        synchronized (SkinCareDaily.class) {
            try {
                final LocalSkinRecord localSkinRecord = getUploadRecords();
                if (!CollectionUtils.isEmpty(localSkinRecord.skinRecordList)) {
                    // Removes the first queued record with the same date in milliseconds; the date
                    // is a record's identity in the queue.
                    int index = 0;
                    for (SkinCareDaily.SkinRecord item : localSkinRecord.skinRecordList) {
                        if (item.date.getTime() == skinRecord.date.getTime()) {
                            break;
                        }
                        index++;
                    }
                    localSkinRecord.skinRecordList.remove(index);
                }
                getPrefs().putString(SKINCARE_KEY_UPLOAD_SKIN_RECORD, localSkinRecord.toString());
            } catch (Exception e) {
                Log.e(TAG, "removeUploadSkinRecord exception", e);
            }
        }
    }

    /**
     * Never returns null or a null list: an empty, missing or unparseable stored value yields an
     * empty queue. The result is a fresh object, so changes stay in memory until written back.
     */
    private static LocalSkinRecord getUploadRecords() {
        LocalSkinRecord localSkinRecord = null;
        try {
            localSkinRecord = Model.fromJson(SkinCareDaily.LocalSkinRecord.class, getPrefs().getString(SKINCARE_KEY_UPLOAD_SKIN_RECORD, ""));
        } catch (Exception e) {
            Log.e(TAG, "getUploadSkinRecord exception", e);
            localSkinRecord = null;
        } finally {
            if (localSkinRecord == null) {
                localSkinRecord = new SkinCareDaily.LocalSkinRecord();
            }
            if (localSkinRecord.skinRecordList == null) {
                localSkinRecord.skinRecordList = new ArrayList<>();
            }
        }
        return localSkinRecord;
    }

    /**
     * Same fallback as getUploadRecords, over the key filled by promoteUploadRecords.
     */
    private static LocalSkinRecord getLocalRecords() {
        LocalSkinRecord localSkinRecord = null;
        try {
            localSkinRecord = Model.fromJson(SkinCareDaily.LocalSkinRecord.class, getPrefs().getString(SKINCARE_KEY_LOCAL_SKIN_RECORD, ""));
        } catch (Exception e) {
            Log.e(TAG, "getLocalSkinRecord exception", e);
            localSkinRecord = null;
        } finally {
            if (localSkinRecord == null) {
                localSkinRecord = new SkinCareDaily.LocalSkinRecord();
            }
            if (localSkinRecord.skinRecordList == null) {
                localSkinRecord.skinRecordList = new ArrayList<>();
            }
        }
        return localSkinRecord;
    }

    public static boolean hasPendingUploads() {
        LocalSkinRecord result = getUploadRecords();
        return result != null && !CollectionUtils.isEmpty(result.skinRecordList);
    }


    /**
     * Starts one upload from the head of the queue when none runs: a background step checks and
     * copies the images, startUpload sends them and creates the skin log, and completion removes
     * the record and calls this method again. Without a token or with an empty queue it releases
     * the flag and returns.
     */
    public static void uploadNextRecord() {
        if (!uploading.compareAndSet(false, true)) {
            return;
        }
        if (TextUtils.isEmpty(AccountManager.getAccountToken())) {
            Log.d(TAG, "Can't upload file. The BC token is null");
            uploading.set(false);
            return;
        }
        LocalSkinRecord localUploadRecord = getUploadRecords();
        if (CollectionUtils.isEmpty(localUploadRecord.skinRecordList)) {
            Log.d(TAG, "Upload skin record list is empty");
            uploading.set(false);
            return;
        }

        // Reset for every attempt; only the missing-file branches in run set it, and only then
        // does onError drop the record.
        uploadRetryNeeded.set(false);

        // Removal here only changes the in-memory copy; the stored queue keeps the record until
        // removeAndContinue, so a failure that does not set uploadRetryNeeded leaves it at the
        // head for the next call.
        final SkinCareDaily.SkinRecord pending = localUploadRecord.skinRecordList.remove(0);

        uploading.set(true);

        uploadTask = new PromisedTask<Void, Void, UploadPayload>() {
            @Override
            protected void deliverResult(UploadPayload uploadPayload) {
                startUpload(uploadPayload);
            }

            @Override
            protected UploadPayload run(Void param) throws TaskError {
                // A deleted record needs no files; the JSON round trip copies it into the base
                // type for sending.
                if (pending.isDeleted) {
                    SkinCareDaily.SkinRecordBase skinRecord = Model.fromJson(SkinRecordBase.class, pending.toString());
                    return new UploadPayload(null, null, skinRecord);
                }
                // Make sure the original image and thumbnail still exists
                if (!TextUtils.isEmpty(pending.originalUrl.getPath()) && new File(pending.originalUrl.getPath()).exists()) {
                    if (!TextUtils.isEmpty(pending.avatarUrl.getPath()) && new File(pending.avatarUrl.getPath()).exists()) {
                        // sync copy skinRecord
                        SkinCareDaily.SkinRecordBase skinRecord = Model.fromJson(SkinRecordBase.class, pending.toString());
                        // The temporary copies are what get uploaded and later cached, so the
                        // originals can be deleted after upload without touching the cached
                        // images.
                        File original_file = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                        File avatar_file = new File(ImageUtils.createTempFilePath(PfCommon.getContext(), null));
                        try {
                            FileUtils2.copyFile(new File(pending.originalUrl.getPath()), original_file);
                            FileUtils2.copyFile(new File(pending.avatarUrl.getPath()), avatar_file);
                            return new UploadPayload(original_file, avatar_file, skinRecord);
                        } catch (IOException e) {
                            // A copy failure does not set uploadRetryNeeded, so the record stays
                            // queued.
                            throw new TaskError();
                        }
                    } else {
                        // A missing thumbnail or original cannot be fixed by another try, so the
                        // flag lets onError drop the record.
                        uploadRetryNeeded.set(true);
                        throw new TaskError();
                    }
                } else {
                    uploadRetryNeeded.set(true);
                    throw new TaskError();
                }
            }

            // Runs with the prepared payload. It clears uploadTask, since preparing is done, then
            // builds the chain: the upload step, the skin log creation, local caching and cleanup,
            // and finally onComplete or onError. Each andThen step starts only after the one
            // before completes, so a failure anywhere skips the rest.
            protected synchronized void startUpload(final UploadPayload uploadPayload) {
                super.deliverResult(uploadPayload);
                uploadTask = null;
                final String token = AccountManager.getAccountToken();
                // The server timestamp carries the zone, unlike the cache keys built in
                // cacheFiles.
                final String timestamp = SkinCareDaily.formatFileTimestampWithZone(new Date(uploadPayload.base.time.getTime()));
                // Lambdas can capture only effectively final locals, so these holders carry the
                // URLs and upload results from the upload step to createSkinLog.
                final AtomicReference<String> originalUrlReference = new AtomicReference<>();
                final AtomicReference<String> avatarUrlReference = new AtomicReference<>();
                final AtomicReference<NetworkFile.GetUploadUrlResults> uploadUrlReference = new AtomicReference<>();

                Log.d("SkinCareUpload", "skinRecord.isDeleted: " + pending.isDeleted);
                if (pending.isDeleted) {
                    // A deletion sends only the log, with empty image URLs and no upload results.
                    uploadSingle = NetworkUser.createUserSkinLog(token, "SkinCare", timestamp, "", "", uploadPayload.base.toString(), null).ignoreElement();
                } else {
                    Collection<NetworkFile.UploadFileInfo> uploadFileInfos = new ArrayList<>();
                    uploadFileInfos.add(new NetworkFile.UploadFileInfo(uploadPayload.originalFile));
                    uploadFileInfos.add(new NetworkFile.UploadFileInfo(uploadPayload.avatarFile));
                    uploadSingle = NetworkFile.getUploadUrls(token, uploadFileInfos)
                            .flatMapCompletable(results -> {
                                // An empty answer fails the chain with IllegalArgumentException,
                                // which reaches onError(Throwable) and leaves the record queued.
                                if (results == null || CollectionUtils.isEmpty(results.results)) {
                                    throw new IllegalArgumentException("getUploadUrlResults is empty");
                                }
                                Log.d("SkinCareUpload", "getUploadUrlResults: " + results.results);

                                // Each image URL is matched by its temp file's name; a name not
                                // found gives an empty string.
                                String originalUrl = findDownloadUrl(results.results, uploadPayload.originalFile.getName());
                                String avatarUrl = findDownloadUrl(results.results, uploadPayload.avatarFile.getName());
                                originalUrlReference.set(originalUrl);
                                avatarUrlReference.set(avatarUrl);
                                uploadUrlReference.set(results);
                                return Completable.fromFuture(NetworkFile.uploadFiles(results.results));
                            });
                }

                // Wrapping the later steps in fromAction defers them until the chain reaches them,
                // so the references are already filled.
                uploadDisposable = uploadSingle
                        .andThen(Completable.fromAction(() -> createSkinLog(token, timestamp, avatarUrlReference, originalUrlReference, uploadPayload, uploadUrlReference)))
                        .andThen(Completable.fromAction(() -> finishUpload(uploadPayload, pending)))
                        .subscribe(this::onComplete, this::onError);
            }

            // A network failure only releases the flag; the record stays at the head of the stored
            // queue and is tried again on the next uploadNextRecord call.
            private void onError(Throwable throwable) throws Exception {
                Log.d("SkinCareUpload", "sUploadTaskDisposable error, throwable: " + throwable);
                uploading.set(false);
            }

            // The flag is released before removeAndContinue so its call to uploadNextRecord can
            // claim it. Both refreshes are silent: they renew the cache without notifying
            // listeners.
            private void onComplete() throws Exception {
                Log.d("SkinCareUpload", "sUploadTaskDisposable complete");
                uploading.set(false);
                removeAndContinue();
                SkinCareDaily.refreshRecords(Period.TITLE_1W, true);
                SkinCareDaily.refreshRecords(Period.TITLE_1D, true);
            }

            // Caches the temp copies first, then deletes the files the pending record points at.
            private void finishUpload(UploadPayload uploadPayload, SkinRecord pending) throws Exception {
                cacheFiles(uploadPayload);
                deleteLocalFiles(pending);
            }

            private void createSkinLog(String token, String timestamp, AtomicReference<String> avatarUrlReference, AtomicReference<String> originalUrlReference, UploadPayload uploadPayload, AtomicReference<NetworkFile.GetUploadUrlResults> uploadUrlReference) throws Exception {
                // Create the skin log on the server with the uploaded file URLs.
                NetworkUser.createUserSkinLog(token, "SkinCare", timestamp, avatarUrlReference.get(), originalUrlReference.get(), uploadPayload.base.toString(), uploadUrlReference.get());
                Log.d("SkinCareUpload", "createUserSkinLog");
            }

            // Returns the download address of the first result with this exact file name, or an
            // empty string.
            private String findDownloadUrl(Iterable<NetworkFile.UploadUrlResult> list, String fileName) {
                for (NetworkFile.UploadUrlResult item : list) {
                    if (fileName.equals(item.fileName)) {
                        return item.download;
                    }
                }
                return "";
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
                // Called for a TaskError from run. Only the missing-file case drops the record and
                // moves on; a copy failure keeps it queued.
                uploading.set(false);
                // Drop the record whose files are missing and try the next one.
                if (uploadRetryNeeded.get()) {
                    removeAndContinue();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Cancellation, as done on logout, releases the flag so a later upload can start.
                uploading.set(false);
            }

            // Removes by date from the stored queue, then starts the next record if one is queued.
            private void removeAndContinue() {
                // Remove the item from upload list
                SkinCareDaily.removeUploadRecord(pending);
                SkinCareDaily.uploadNextRecord();
            }

            private void deleteLocalFiles(SkinRecord skinRecord) {
                if (skinRecord == null) return;
                // Delete local file after upload is complete.
                File originalFile = new File(skinRecord.originalUrl.toString());
                if (originalFile.exists()) {
                    originalFile.delete();
                }
                File avatarFile = new File(skinRecord.avatarUrl.toString());
                if (avatarFile.exists()) {
                    avatarFile.delete();
                }
            }

            private void cacheFiles(UploadPayload uploadPayload) {
                // Registers the temp copies under the keys fetchRecordsFromServer looks up, using
                // the zone-free stamp of the record time; each image's failure is logged on its
                // own.
                String timestamp = SkinCareDaily.formatFileTimestamp(new Date(uploadPayload.base.time.getTime()));
                try {
                    GlideUtils.setCache(PfCommon.getContext(), SkinCareDaily.getOriginalPath(timestamp), uploadPayload.originalFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, "setCache exception", e);
                }
                try {
                    GlideUtils.setCache(PfCommon.getContext(), SkinCareDaily.getThumbnailPath(timestamp), uploadPayload.avatarFile.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, "setCache exception", e);
                }
            }
        }.execute(null);
    }

    public static void addRecordListener(RecordListener listener) {
        // Null is ignored, and a listener already present is not added twice.
        if (listener != null) {
            recordListeners.add(listener);
        }
    }

    public static void removeRecordListener(RecordListener listener) {
        if (listener != null && recordListeners.contains(listener)) {
            recordListeners.remove(listener);
        }
    }

    private static void notifyRecordListeners(Period period, TreeMap<Date, SkinRecord> skinRecordsMap) {
        // Calls each listener on the current thread with the same map object.
        for (RecordListener l : recordListeners) {
            l.onRecordsChanged(period, skinRecordsMap);
        }
    }

    /**
     * Update skin care scan result to ui.
     */
    public static void refreshRecords(final SkinCareDaily.Period period, final boolean silent) {
        // Needs a token; without one nothing happens. Requests logs with today's date and a range
        // of 1d for the one-day period or 180d otherwise, then rebuilds the records through
        // loadRecords.
        String bcToken = AccountManager.getAccountToken();
        if (TextUtils.isEmpty(bcToken)) {
            return;
        }
        final String requestTimestamp = DateUtils2.format(new Date(), "yyyyMMdd");
        final String numberOfDays = Period.TITLE_1D == period ? "1d" : "180d";
        NetworkUser.listUserSkinLog(bcToken, "SkinCare", requestTimestamp, numberOfDays).then(new PromisedTask<String, Void, TreeMap<Date, SkinRecord>>() {
            @Override
            protected TreeMap<Date, SkinRecord> run(String data) throws TaskError {
                // Cache the server response if it can be parsed.
                SkinLogList skinLogList = Model.fromJson(SkinLogList.class, data);
                if (skinLogList != null) {
                    // Only a parseable response replaces the cache, so a bad answer leaves the
                    // last good data in place.
                    SkinCareDaily.saveCachedData(Period.TITLE_1D == period, data);
                }
                // If any error happened during parsing, it will use last valid data cached.
                return SkinCareDaily.loadRecords(period);
            }
        }).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onRecordsLoaded((TreeMap<Date, SkinRecord>) result);
            }

            protected void onRecordsLoaded(TreeMap<Date, SkinRecord> result) {
                // Silent refreshes only renew the cache; listeners hear of the others.
                if (!silent) {
                    notifyRecordListeners(period, result);
                }
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
            }
        });
    }

    public static void registerAccountListener() {
        // Must run for logout handling to happen; until it does, accountListener is never called.
        AccountManager.addAccountListener(accountListener);
    }

    /**
     * Remove all local saved data.
     */
    private static void clearCachedPrefs() {
        // Also removes the upload queue and the local record copy, so records not yet uploaded are
        // dropped on logout.
        getPrefs().removeAllKeys(java.util.Arrays.asList(
                SKINCARE_KEY_ONE_DATA_DATA,
                SKINCARE_KEY_PERIOD_DATA,
                SKINCARE_KEY_LOCAL_SKIN_RECORD,
                SKINCARE_KEY_UPLOAD_SKIN_RECORD,
                SKINCARE_KEY_SKIN_PRODUCT,
                SKINCARE_KEY_SHOPPING_CART_RESULT,
                SKINCARE_KEY_SHOPPING_CART_ID));
    }

    /**
     * Save SkinRecord into a file.
     */
    public static void saveRecordToFile(final SkinRecord record) {
        // Writes the record's JSON text to external storage in a file named by its time in
        // milliseconds and reports the outcome in a toast. A null record does nothing; a missing
        // folder is created first.
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) throws TaskError {
                // Save to external folder.
                if (record != null) {
                    String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acmesoft/ymk/skincare/";
                    String fileName = record.time.getTime() + ".txt";
                    String dataFilePath = folder + fileName;
                    File dataFile = new File(dataFilePath);
                    boolean ok = dataFile.getParentFile().exists() || dataFile.getParentFile().mkdirs();
                    if (ok) {
                        try {
                            FileOutputStream fos = new FileOutputStream(dataFilePath);
                            OutputStreamWriter osw = new OutputStreamWriter(fos);
                            try {
                                osw.write(record.toString());
                            } finally {
                                osw.close();
                            }
                            Toasts.showText("Save record to : " + dataFilePath);
                        } catch (Exception e) {
                            Log.e(TAG, "saveSkinRecordToFile exception", e);
                            Toasts.showText("Write file failed : " + e.toString());
                        }
                    } else {
                        Toasts.showText("Create directory failed");
                    }
                }

                return null;
            }
        }.execute(null);
    }

    /**
     * Returns the shortest period that covers the record's age in whole days, counting the current
     * day as one: a record from 5 days ago has age 5, and 6 first fits TITLE_1W. A null record, or
     * one older than 179 days, gets TITLE_1W.
     */
    public static Period getPeriodFor(SkinCareDaily.SkinRecord record) {
        if (record != null) {
            Date RecordDate = DateUtils2.truncateToDay(record.time);
            Date todayDate = DateUtils2.truncateToDay(new Date());
            int today = (int) ((todayDate.getTime() - RecordDate.getTime()) / DateUtils.DAY_IN_MILLIS);
            for (Period period : SkinCareDaily.Period.values()) {
                if (today + 1 <= period.getDays()) {
                    return period;
                }
            }
        }
        return Period.TITLE_1W;
    }

    /// private constructor
    private SkinCareDaily() {
    }

    /**
     * Asks the server to delete the log with this uid; on success both silent refreshes recache
     * the server lists for the next load.
     */
    private static void deleteServerRecord(String uid) {
        String accessToken = AccountManager.getAccountToken();
        NetworkUser.deleteUserSkinLog(accessToken, "SkinCare", uid).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                onDeleted((Void) result);
            }

            protected void onDeleted(Void result) {
                SkinCareDaily.refreshRecords(Period.TITLE_1D, true);
                SkinCareDaily.refreshRecords(Period.TITLE_1W, true);
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
            }
        });
    }

    /**
     * keys using in preferences
     */
    private final static String SKINCARE_KEY_ONE_DATA_DATA = "ONE_DATA_DATA";
    /**
     * clearCachedPrefs removes every one of these keys at once.
     */
    private final static String SKINCARE_KEY_PERIOD_DATA = "PERIOD_DATA";
    private final static String SKINCARE_KEY_SKIN_PRODUCT = "SKIN_PRODUCT";
    private final static String SKINCARE_KEY_UPLOAD_SKIN_RECORD = "UPLOAD_SKIN_RECORD";
    private final static String SKINCARE_KEY_LOCAL_SKIN_RECORD = "LOCAL_SKIN_RECORD";
    private final static String SKINCARE_KEY_SHOPPING_CART_RESULT = "SHOPPING_CART_RESULT";
    private final static String SKINCARE_KEY_SHOPPING_CART_ID = "SHOPPING_CART_ID";
}
