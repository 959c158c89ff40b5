/*
 * Manages the sample face photos: it parses per-sample .ini feature-point files into
 * MakeupFaceData, loads sample bitmaps from the app assets, and runs a download pipeline that
 * fetches sample archives, unzips them and copies each photo into the export folder. The pipeline
 * starts with startSampleCheck, which consults a .config marker in the export folder.
 * fetchSampleList then asks the network API for URLs and queues every sample whose .ini or
 * exported photo is absent, and downloadNextSample works through that queue one item at a time.
 * The queue, counters, cancel flag and task handles are static and shared, and stopDownloads
 * cancels them together. Progress goes to a SampleDownloadListener, and a separate settable future
 * lets other code wait until markReady is called.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torletro.youcammakeup.jniproxy.BlendParams;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.LipOutline;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.Downloads;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.engine.MakeupFaceData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

/**
 * Every member is static, so all callers share one queue, one cancel flag and one set of task
 * handles.
 */
public class SampleImageHelper {

    /**
     * Root under the app's files directory where each sample gets its own subfolder holding the
     * unzipped archive and its .ini. It is computed once at class initialization, which calls
     * Globals.getInstance() at that moment. It ends with a slash, so getSampleFolderPath appends
     * the name directly.
     */
    private static final String sampleSourceDir = Globals.getInstance().getFilesDir().getAbsolutePath() + "/download/sample_source/";
    /**
     * The six samples that are checked and downloaded, in queue order of suffixes 10, 5, 1, 2, 3,
     * 4; isSampleDownloaded recognizes only these names.
     */
    private static final List<String> sampleNames = buildSampleNames();
    /**
     * Suffixes 1 through 10, used by deleteSampleFiles, so deletion covers names beyond the six
     * that are downloaded.
     */
    private static final List<String> allSampleNames = buildAllSampleNames();
    /**
     * FIFO queue filled by the list reply and consumed from index 0 by downloadNextSample; its
     * size after each removal is the remaining count sent to the listener.
     */
    private static final List<SampleDownloadItem> pendingDownloads = new ArrayList<>();
    /**
     * Delayed callback that starts the next download, kept so stopDownloads can remove it before
     * it runs.
     */
    private static Runnable nextDownloadRunnable;
    /**
     * Set by stopDownloads and cleared by startSampleCheck; while true, scheduleNextDownload stops
     * chaining, so no further queued item starts.
     */
    private static boolean cancelled;
    /**
     * Handle of the transfer in flight, cancelled by stopDownloads.
     */
    private static Download currentDownloadTask;
    /**
     * Queue length when the sample list arrived, reported once through onTotal; reset to zero at
     * each check.
     */
    private static int pendingCount = 0;
    private static int remainingCount = 0;
    /**
     * At most one check task and one download task are tracked here; starting either cancels the
     * one stored before.
     */
    private static PromisedTask<Void, Void, Void> checkTask;
    private static PromisedTask<Void, Void, Void> downloadTask;
    /**
     * volatile because resetReadyFuture swaps the reference from another call site; a caller that
     * took the old future from getReadyFuture keeps it and is not completed by markReady on the
     * new one.
     */
    private static volatile SettableFuture<Boolean> readyFuture = SettableFuture.create();
    /**
     * Subscription of the sample-list request, disposed before each new request and by
     * stopDownloads.
     */
    private static io.reactivex.disposables.Disposable subscription;

    /**
     * Each name is the fixed prefix, a hyphen and the suffix, so suffix "10" yields the prefix
     * followed by "-10".
     */
    private static List<String> buildSampleNames() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        // The array order here is the order in which missing samples are queued and downloaded.
        for (String s : new String[]{"10", "5", "1", "2", "3", "4"}) {
            builder.add("YouCamMakeup Sample" + "-" + s);
        }
        return builder.build();
    }

    private static List<String> buildAllSampleNames() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (int i = 0; i < 10; i++) {
            builder.add("YouCamMakeup Sample" + "-" + (i + 1));
        }
        return builder.build();
    }

    static {
        // Starts as an already disposed handle so the unconditional dispose() calls in
        // fetchSampleList and stopDownloads work before any request has run; this block runs after
        // the field initializers above it.
        subscription = io.reactivex.disposables.Disposables.disposed();
    }

    /**
     * Hashes the whole file with MD5 and returns Guava's lowercase hex form of 32 characters. Any
     * failure, including a missing file or a null path reaching new File, is logged and yields an
     * empty string rather than null.
     */
    public static String computeFileMd5(String path) {
        try {
            com.google.common.hash.HashCode hashCode = Files.hash(new File(path), Hashing.md5());
            return hashCode.toString();
        } catch (Throwable ex) {
            Log.e("SampleImageHelper", "", ex);
            return "";
        }
    }

    /**
     * Returns null only for a null photo; otherwise it hashes the path stored in the photo table,
     * which gives an empty string when the file can't be hashed.
     */
    private static String getPhotoMd5(MediaRecord photo) {
        if (photo == null) {
            return null;
        }
        String path = DatabaseHub.getPhotoTable().getImagePath(photo.getId());
        return computeFileMd5(path);
    }

    /**
     * Takes the last path segment as the file name, so "/x/y/Sample-3.jpg" gives "Sample-3.jpg",
     * and scales by current width over original width: an 800 px image from a 1600 px original
     * gives 0.5. The .ini is looked up under sampleSourceDir, not in assets. A null path leaves
     * the name null, so parsing logs and returns null. An original width of 0 makes the float
     * division give infinity, or NaN for 0/0, which then multiplies every coordinate.
     */
    public static MakeupFaceData loadFeaturePoints(MediaRecord photo) {
        if (photo == null) {
            return null;
        }
        String name = null;
        String path = DatabaseHub.getPhotoTable().getImagePath(photo.getId());
        if (path != null) {
            String[] items = path.split("/");
            if (items.length >= 1) {
                name = items[items.length - 1];
            }
        }
        float scale = photo.getImageSize().x / (float) photo.getOriginalSize().x;
        return parseFeaturePointFile(name, scale, false);
    }

    /**
     * Builds MakeupFaceData from an .ini read either from the assets "sample" folder (assetSample
     * true) or from the sample's download folder. Lines are matched by position, not by key: the
     * n-th line that contains "=" feeds slot n of the switch. Returns null when the name is null,
     * the file can't be opened, or a value is not numeric. A shorter file leaves the remaining
     * shapes as freshly constructed.
     */
    public static MakeupFaceData parseFeaturePointFile(String inputName, float scale, boolean assetSample) {
        String items[];
        MakeupFaceData faceData = null;
        FaceRect faceRect = new FaceRect();
        NativeFaceResult nativeFaceResult = new NativeFaceResult();
        // strip a .jpg extension from the file name
        String realName = inputName;
        // Only the first dot-separated part is kept, so "a.b.jpg" becomes "a". A name without a
        // jpg or JPG extension, such as "a.png", is used whole and looked up as "a.png.ini".
        if (inputName != null) {
            items = inputName.split("\\.");
            String extension = null;
            if (items.length > 1) {
                extension = items[items.length - 1];
            }
            if ("jpg".equals(extension) || "JPG".equals(extension)) {
                realName = items[0];
            }
        }
        // realName is null only when inputName was null.
        if (realName == null) {
            Log.e("SampleImageHelper", "getFeaturePointFromFile: no file");
            return faceData;
        }
        BufferedReader reader = null;
        try {
            // Asset lookup uses the relative path "sample/<name>.ini"; the file branch uses
            // sampleSourceDir + "<name>/<name>.ini".
            if (assetSample) {
                String fullname = "sample" + File.separator + realName + ".ini";
                Context context = Globals.getInstance().getApplicationContext();
                AssetManager assets = context.getAssets();
                InputStream is = assets.open(fullname);
                reader = new BufferedReader(new InputStreamReader(is));
            } else {
                String fullname = getIniFilePath(realName);
                File file = new File(fullname);
                FileInputStream in = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(in));
            }
            // One holder per face part; the switch fills them, and they are attached to
            // nativeFaceResult and faceData only after the loop.
            com.torletro.youcammakeup.jniproxy.LipShape mTopLip = new com.torletro.youcammakeup.jniproxy.LipShape();
            com.torletro.youcammakeup.jniproxy.LipShape mBottomLip = new com.torletro.youcammakeup.jniproxy.LipShape();
            com.torletro.youcammakeup.jniproxy.IrisShape mLeftIris = new com.torletro.youcammakeup.jniproxy.IrisShape();
            com.torletro.youcammakeup.jniproxy.IrisShape mRightIris = new com.torletro.youcammakeup.jniproxy.IrisShape();

            com.torletro.youcammakeup.jniproxy.IrisBound mLeftIrisBound = new com.torletro.youcammakeup.jniproxy.IrisBound();
            com.torletro.youcammakeup.jniproxy.IrisBound mRightIrisBound = new com.torletro.youcammakeup.jniproxy.IrisBound();
            com.torletro.youcammakeup.jniproxy.EyeSocketShape mEyeSocket = new com.torletro.youcammakeup.jniproxy.EyeSocketShape();
            com.torletro.youcammakeup.jniproxy.MouthShape mMouth = new com.torletro.youcammakeup.jniproxy.MouthShape();
            com.torletro.youcammakeup.jniproxy.FaceOvalShape mFaceOval = new com.torletro.youcammakeup.jniproxy.FaceOvalShape();

            com.torletro.youcammakeup.jniproxy.EyeShape mLeftEye = new com.torletro.youcammakeup.jniproxy.EyeShape();
            com.torletro.youcammakeup.jniproxy.EyeShape mRightEye = new com.torletro.youcammakeup.jniproxy.EyeShape();

            com.torletro.youcammakeup.jniproxy.NoseShape mLeftNose = new com.torletro.youcammakeup.jniproxy.NoseShape();

            // A single point object is used throughout: each x slot sets its x, and the following
            // slot sets y and passes the point to a shape setter.
            com.torletro.youcammakeup.jniproxy.FacePoint point = new com.torletro.youcammakeup.jniproxy.FacePoint();
            com.torletro.youcammakeup.jniproxy.IndexList imageIndex = new com.torletro.youcammakeup.jniproxy.IndexList();

            com.torletro.youcammakeup.jniproxy.ColorParams colorParams = new com.torletro.youcammakeup.jniproxy.ColorParams();
            BlendParams blendParams = new BlendParams();
            MakeupFaceData.EffectSettings settings = new MakeupFaceData.EffectSettings();
            LipOutline mLeftLip = new LipOutline();
            LipOutline mRightLip = new LipOutline();

            // Stays false when the file ends before slot 111.
            boolean enableGradientLipstick = false;
            String line;
            // Counts only lines that split into at least two parts, so blank lines and headers
            // without "=" don't shift the slot numbering.
            int currentIndex = 0;
            // each "key=value" line is read in a fixed order; point coordinates come as x then y
            while ((line = reader.readLine()) != null) {
                items = line.split("=");
                // A line such as "key=" splits to a single item, because split drops trailing
                // empty strings, so it is skipped and not counted.
                if (items.length <= 1) {
                    continue;
                }
                // Point coordinates and the face rectangle are multiplied by scale; the index
                // list, the color and blend values, the gradient flag and both effect settings
                // are used as read. A value that is not a number throws
                // NumberFormatException, which the handler below catches, so no face data is
                // returned. With "k=a=b" only "a" is read.
                float value = Float.parseFloat(items[1]);
                // Slots 106 to 113 keep their raw value, and every other slot, including 114 and
                // beyond, is scaled. With scale 0.5, "x=412" at slot 0 stores 206 as the left
                // eye's left-corner x, while "x=3" at slot 109 stays 3.
                if (currentIndex < 106 || currentIndex > 113) {
                    value *= scale;
                }
                // Slots 0 to 101 are 51 x/y pairs; 102 to 105 are the face rectangle; 106 to 108
                // are three index entries; 109 to 113 are color, blend, gradient flag and two
                // settings values. Slot 114 has no case and is consumed without effect, and 115 to
                // 138 are twelve lip-outline pairs. Lines past slot 138 are still parsed as
                // numbers but ignored.
                switch (currentIndex) {
                    case 0:
                        point.setX(value);
                        break;
                    case 1:
                        point.setY(value);
                        mLeftEye.setLeftCorner(point);
                        break;
                    case 2:
                        point.setX(value);
                        break;
                    case 3:
                        point.setY(value);
                        mLeftEye.setTop(point);
                        break;
                    case 4:
                        point.setX(value);
                        break;
                    case 5:
                        point.setY(value);
                        mLeftEye.setRightCorner(point);
                        break;
                    case 6:
                        point.setX(value);
                        break;
                    case 7:
                        point.setY(value);
                        mLeftEye.setBottom(point);
                        break;
                    case 8:
                        point.setX(value);
                        break;
                    case 9:
                        point.setY(value);
                        mTopLip.setLeftCorner(point);
                        break;
                    case 10:
                        point.setX(value);
                        break;
                    case 11:
                        point.setY(value);
                        mTopLip.setLeftPeak(point);
                        break;
                    case 12:
                        point.setX(value);
                        break;
                    case 13:
                        point.setY(value);
                        mTopLip.setCenter(point);
                        break;
                    case 14:
                        point.setX(value);
                        break;
                    case 15:
                        point.setY(value);
                        mTopLip.setRightPeak(point);
                        break;
                    case 16:
                        point.setX(value);
                        break;
                    case 17:
                        point.setY(value);
                        mTopLip.setRightCorner(point);
                        break;
                    case 18:
                        point.setX(value);
                        break;
                    case 19:
                        point.setY(value);
                        mRightEye.setLeftCorner(point);
                        break;
                    case 20:
                        point.setX(value);
                        break;
                    case 21:
                        point.setY(value);
                        mRightEye.setTop(point);
                        break;
                    case 22:
                        point.setX(value);
                        break;
                    case 23:
                        point.setY(value);
                        mRightEye.setRightCorner(point);
                        break;
                    case 24:
                        point.setX(value);
                        break;
                    case 25:
                        point.setY(value);
                        mRightEye.setBottom(point);
                        break;
                    case 26:
                        point.setX(value);
                        break;
                    case 27:
                        point.setY(value);
                        mBottomLip.setLeftCorner(point);
                        break;
                    case 28:
                        point.setX(value);
                        break;
                    case 29:
                        point.setY(value);
                        mBottomLip.setLeftPeak(point);
                        break;
                    case 30:
                        point.setX(value);
                        break;
                    case 31:
                        point.setY(value);
                        mBottomLip.setCenter(point);
                        break;
                    case 32:
                        point.setX(value);
                        break;
                    case 33:
                        point.setY(value);
                        mBottomLip.setRightPeak(point);
                        break;
                    case 34:
                        point.setX(value);
                        break;
                    case 35:
                        point.setY(value);
                        mBottomLip.setRightCorner(point);
                        break;
                    case 36:
                        point.setX(value);
                        break;
                    case 37:
                        point.setY(value);
                        mEyeSocket.setLeft(point);
                        break;
                    case 38:
                        point.setX(value);
                        break;
                    case 39:
                        point.setY(value);
                        mEyeSocket.setTop(point);
                        break;
                    case 40:
                        point.setX(value);
                        break;
                    case 41:
                        point.setY(value);
                        mEyeSocket.setRight(point);
                        break;
                    case 42:
                        point.setX(value);
                        break;
                    case 43:
                        point.setY(value);
                        mEyeSocket.setBottom(point);
                        break;
                    case 44:
                        point.setX(value);
                        break;
                    case 45:
                        point.setY(value);
                        mFaceOval.setTop(point);
                        break;
                    case 46:
                        point.setX(value);
                        break;
                    case 47:
                        point.setY(value);
                        mFaceOval.setLeft(point);
                        break;
                    case 48:
                        point.setX(value);
                        break;
                    case 49:
                        point.setY(value);
                        mFaceOval.setRight(point);
                        break;
                    case 50:
                        point.setX(value);
                        break;
                    case 51:
                        point.setY(value);
                        mFaceOval.setBottom(point);
                        break;
                    case 52:
                        point.setX(value);
                        break;
                    case 53:
                        point.setY(value);
                        mFaceOval.setLeftTemple(point);
                        break;
                    case 54:
                        point.setX(value);
                        break;
                    case 55:
                        point.setY(value);
                        mFaceOval.setRightTemple(point);
                        break;
                    case 56:
                        point.setX(value);
                        break;
                    case 57:
                        point.setY(value);
                        mMouth.setCenter(point);
                        break;
                    case 58:
                        point.setX(value);
                        break;
                    case 59:
                        point.setY(value);
                        mLeftIris.setCenter(point);
                        break;
                    case 60:
                        point.setX(value);
                        break;
                    case 61:
                        point.setY(value);
                        mLeftIris.setEdge(point);
                        break;
                    case 62:
                        point.setX(value);
                        break;
                    case 63:
                        point.setY(value);
                        mLeftIrisBound.setTopLeft(point);
                        break;
                    case 64:
                        point.setX(value);
                        break;
                    case 65:
                        point.setY(value);
                        mLeftIrisBound.setBottomRight(point);
                        break;
                    case 66:
                        point.setX(value);
                        break;
                    case 67:
                        point.setY(value);
                        mRightIris.setCenter(point);
                        break;
                    case 68:
                        point.setX(value);
                        break;
                    case 69:
                        point.setY(value);
                        mRightIris.setEdge(point);
                        break;
                    case 70:
                        point.setX(value);
                        break;
                    case 71:
                        point.setY(value);
                        mRightIrisBound.setTopLeft(point);
                        break;
                    case 72:
                        point.setX(value);
                        break;
                    case 73:
                        point.setY(value);
                        mRightIrisBound.setBottomRight(point);
                        break;
                    case 74:
                        point.setX(value);
                        break;
                    case 75:
                        point.setY(value);
                        mFaceOval.setRightCheek(point);
                        break;
                    case 76:
                        point.setX(value);
                        break;
                    case 77:
                        point.setY(value);
                        mFaceOval.setLeftCheek(point);
                        break;
                    case 78:
                        point.setX(value);
                        break;
                    case 79:
                        point.setY(value);
                        mFaceOval.setRightJaw(point);
                        break;
                    case 80:
                        point.setX(value);
                        break;
                    case 81:
                        point.setY(value);
                        mFaceOval.setLeftJaw(point);
                        break;
                    case 82:
                        point.setX(value);
                        break;
                    case 83:
                        point.setY(value);
                        mFaceOval.setRightChin(point);
                        break;
                    case 84:
                        point.setX(value);
                        break;
                    case 85:
                        point.setY(value);
                        mFaceOval.setLeftChin(point);
                        break;
                    case 86:
                        point.setX(value);
                        break;
                    case 87:
                        point.setY(value);
                        mFaceOval.setLeftForehead(point);
                        break;
                    case 88:
                        point.setX(value);
                        break;
                    case 89:
                        point.setY(value);
                        mFaceOval.setRightForehead(point);
                        break;
                    case 90:
                        point.setX(value);
                        break;
                    case 91:
                        point.setY(value);
                        mFaceOval.setLeftEar(point);
                        break;
                    case 92:
                        point.setX(value);
                        break;
                    case 93:
                        point.setY(value);
                        mFaceOval.setRightEar(point);
                        break;
                    case 94:
                        point.setX(value);
                        break;
                    case 95:
                        point.setY(value);
                        mEyeSocket.setCenter(point);
                        break;
                    case 96:
                        point.setX(value);
                        break;
                    case 97:
                        point.setY(value);
                        mLeftNose.setLeft(point);
                        break;
                    case 98:
                        point.setX(value);
                        break;
                    case 99:
                        point.setY(value);
                        mLeftNose.setTip(point);
                        break;
                    case 100:
                        point.setX(value);
                        break;
                    case 101:
                        point.setY(value);
                        mLeftNose.setRight(point);
                        break;
                    case 102:
                        // The rectangle is scaled first and then truncated toward zero by the int
                        // cast: 301 × 0.5 = 150.5 gives 150.
                        faceRect.setLeft((int) value);
                        break;
                    case 103:
                        faceRect.setTop((int) value);
                        break;
                    case 104:
                        faceRect.setRight((int) value);
                        break;
                    case 105:
                        faceRect.setBottom((int) value);
                        break;
                    case 106:
                        // These three slots append in order, so a file adds at most three entries
                        // to the list.
                        imageIndex.add((int) value);
                        break;
                    case 107:
                        imageIndex.add((int) value);
                        break;
                    case 108:
                        imageIndex.add((int) value);
                        break;
                    case 109:
                        // The int cast drops any fraction of these unscaled values, so 2.9 becomes
                        // 2.
                        colorParams.setValue((int) value);
                        break;
                    case 110:
                        blendParams.setValue((int) value);
                        break;
                    case 111:
                        // Any non-zero value enables it.
                        enableGradientLipstick = (value != 0);
                        break;
                    case 112:
                        settings.setPrimaryValue((int) value);
                        break;
                    case 113:
                        settings.setSecondaryValue((int) value);
                        break;
                    // Slot 114 found no case above. From here the lip-outline pairs put x at odd
                    // slots and y at even ones, the reverse of slots 0 to 101.
                    case 115:
                        point.setX(value);
                        break;
                    case 116:
                        point.setY(value);
                        mLeftLip.setLeftCorner(point);
                        break;
                    case 117:
                        point.setX(value);
                        break;
                    case 118:
                        point.setY(value);
                        mLeftLip.setTopLeft(point);
                        break;
                    case 119:
                        point.setX(value);
                        break;
                    case 120:
                        point.setY(value);
                        mLeftLip.setTopRight(point);
                        break;
                    case 121:
                        point.setX(value);
                        break;
                    case 122:
                        point.setY(value);
                        mLeftLip.setRightCorner(point);
                        break;
                    case 123:
                        point.setX(value);
                        break;
                    case 124:
                        point.setY(value);
                        mLeftLip.setBottomRight(point);
                        break;
                    case 125:
                        point.setX(value);
                        break;
                    case 126:
                        point.setY(value);
                        mLeftLip.setBottomLeft(point);
                        break;
                    case 127:
                        point.setX(value);
                        break;
                    case 128:
                        point.setY(value);
                        mRightLip.setLeftCorner(point);
                        break;
                    case 129:
                        point.setX(value);
                        break;
                    case 130:
                        point.setY(value);
                        mRightLip.setTopLeft(point);
                        break;
                    case 131:
                        point.setX(value);
                        break;
                    case 132:
                        point.setY(value);
                        mRightLip.setTopRight(point);
                        break;
                    case 133:
                        point.setX(value);
                        break;
                    case 134:
                        point.setY(value);
                        mRightLip.setRightCorner(point);
                        break;
                    case 135:
                        point.setX(value);
                        break;
                    case 136:
                        point.setY(value);
                        mRightLip.setBottomRight(point);
                        break;
                    case 137:
                        point.setX(value);
                        break;
                    case 138:
                        point.setY(value);
                        mRightLip.setBottomLeft(point);
                        break;
                }
                // Advances after every counted line, including slots that match no case.
                currentIndex++;
            }
            // faceData is created only after the whole file is read, so a read or parse failure
            // part way leaves it null rather than partly filled.
            nativeFaceResult.setLeftEye(mLeftEye);
            nativeFaceResult.setRightEye(mRightEye);
            nativeFaceResult.setTopLip(mTopLip);
            nativeFaceResult.setBottomLip(mBottomLip);
            nativeFaceResult.setLeftIris(mLeftIris);
            nativeFaceResult.setRightIris(mRightIris);
            nativeFaceResult.setLeftIrisBound(mLeftIrisBound);
            nativeFaceResult.setRightIrisBound(mRightIrisBound);
            nativeFaceResult.setMouth(mMouth);
            nativeFaceResult.setFaceOval(mFaceOval);
            nativeFaceResult.setEyeSocket(mEyeSocket);
            nativeFaceResult.setNose(mLeftNose);
            faceData = new MakeupFaceData(0);
            faceData.setState(faceRect, nativeFaceResult, mLeftLip, mRightLip);
            settings.setColorParams(colorParams);
            settings.setBlendParams(blendParams);
            settings.setEnabled(enableGradientLipstick);
            settings.setIndexList(imageIndex);
            faceData.setSettings(settings);
            // Closing again in finally has no effect, since closing an already closed
            // BufferedReader does nothing.
            reader.close();
        } catch (IOException | NumberFormatException ex) {
            Log.e("SampleImageHelper", "getFeaturePointFromFile: get feature point fail.", ex);
        } finally {
            closeQuietly(reader);
        }
        return faceData;
    }

    /**
     * For name "n" this gives sampleSourceDir + "n/n.ini".
     */
    private static String getIniFilePath(String name) {
        return getSampleFolderPath(name) + name + ".ini";
    }

    private static String getSampleFolderPath(String name) {
        return sampleSourceDir + name + "/";
    }

    /**
     * Null-tolerant close that logs instead of throwing, used in finally blocks so a close error
     * doesn't replace the result already computed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("SampleImageHelper", "close stream failed", e);
            }
        }
    }

    /**
     * Strips the text after the last dot of the file name, so "Sample-3.jpg" gives "Sample-3" and
     * "a.b.jpg" gives "a.b". This differs from parseFeaturePointFile, which keeps the part before
     * the first dot. A name whose only dot is at the start, such as ".x", is kept whole because
     * pos must be above 0. A null photo or path gives an empty string.
     */
    public static String getPhotoSampleName(MediaRecord photo) {
        if (photo == null) {
            return "";
        }
        String name = "";
        String path = DatabaseHub.getPhotoTable().getImagePath(photo.getId());
        if (path != null) {
            File file = new File(path);
            name = file.getName();
            int pos = name.lastIndexOf(".");
            if (pos > 0) {
                name = name.substring(0, pos);
            }
        }
        return name;
    }

    /**
     * True only when the photo's base name is one of the six downloadable sample names and that
     * sample's .ini exists under sampleSourceDir; the exported photo itself is not checked.
     */
    public static boolean isSampleDownloaded(MediaRecord photo) {
        if (photo != null) {
            String md5 = getPhotoMd5(photo);
            String name = getPhotoSampleName(photo);
            if (md5 != null && sampleNames.contains(name)) {
                String iniPath = getIniFilePath(name);
                File file = new File(iniPath);
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decodes "sample/<name>.jpg" from the app assets into a BitmapInput. Returns null when the
     * asset can't be opened or BitmapFactory can't decode it.
     */
    public static BitmapInput loadAssetSampleImage(String name) {
        String fullname = "sample/" + name + ".jpg";
        Context context = Globals.getInstance().getApplicationContext();
        AssetManager assets = context.getAssets();
        Bitmap cover = null;
        try {
            InputStream assetStream = assets.open(fullname);
            cover = BitmapFactory.decodeStream(assetStream);
            assetStream.close();
        } catch (IOException ex) {
            Log.e("SampleImageHelper", "getAssetSampleImageBufferWrapper fail. e=", ex);
        }
        BitmapInput input = null;
        if (cover != null) {
            input = new BitmapInput(cover);
        }
        return input;
    }

    /**
     * Starts the pipeline. It cancels any earlier check, then in a PromisedTask either calls
     * onFinished at once, because the .config marker says samples are in place, or resets both
     * counters and requests the sample list.
     */
    public static void startSampleCheck(final SampleDownloadListener listener) {
        // Reset here because an earlier stopDownloads leaves it true, and scheduleNextDownload
        // would otherwise halt after the first item.
        cancelled = false;
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        checkTask = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void arg) {
                if (!shouldDownloadSamples()) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    return null;
                }
                pendingCount = 0;
                remainingCount = 0;
                fetchSampleList(listener);
                return null;
            }
        }.execute(null);
    }

    /**
     * Disposes any earlier list request, asks MakeupApi for the six sample names, and handles the
     * reply on the Android main thread. doFinally calls onFileDone when this request completes,
     * fails or is disposed while active. That is separate from the download chain the reply may
     * start.
     */
    private static void fetchSampleList(final SampleDownloadListener listener) {
        subscription.dispose();
        subscription = new MakeupApi.FetchPagedResults(sampleNames).toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run()
                            throws Exception {
                        listener.onFileDone();
                    }
                })
                .subscribe(new Consumer() {
                    public void onResponse(ItemMapResponse response)
                            throws Exception {
                        // The queue is rebuilt from scratch for every reply.
                        pendingDownloads.clear();
                        String targetDir = Exporter.getOutputFolder();
                        for (String name : sampleNames) {
                            String filename = name + ".jpg";
                            String targetPath = targetDir + "/" + filename;
                            File targetFile = new File(targetPath);
                            String iniPath = getIniFilePath(name);
                            File iniFile = new File(iniPath);
                            // A sample is skipped only when both its .ini and its exported photo
                            // exist. If either is missing, the whole archive is fetched again.
                            if (iniFile.exists() && targetFile.exists()) {
                                continue;
                            }
                            SampleDownloadItem item = new SampleDownloadItem();
                            // getUrl may give null for a name; downloadNextSample then reports the
                            // item through onError and moves on.
                            item.url = response.getUrl(name);
                            item.destDir = getSampleFolderPath(name);
                            item.zipPath = item.destDir + name + ".zip";
                            item.fileName = filename;
                            pendingDownloads.add(item);
                        }
                        // pendingCount is the total reported through onTotal; remainingCount is
                        // then lowered by scheduleNextDownload as items finish.
                        pendingCount = pendingDownloads.size();
                        remainingCount = pendingCount;
                        if (pendingCount > 0) {
                            if (listener != null) {
                                listener.onTotal(pendingCount);
                            }
                            // Only the first item is started here; each later one is started by
                            // scheduleNextDownload.
                            downloadNextSample(listener);
                            return;
                        }
                        // Nothing to fetch, so the marker is written and the next check finishes
                        // at once.
                        writeDownloadConfig();
                        if (listener != null) {
                            listener.onFinished();
                        }
                    }

                    // The raw Consumer delivers Object, so accept casts the value and forwards it
                    // to onResponse.
                    @Override
                    public void accept(Object value)
                            throws Exception {
                        onResponse((ItemMapResponse) value);
                    }
                }, new Consumer() {
                    public void onError(Throwable ex)
                            throws Exception {
                        if (listener != null) {
                            // The error is turned into text by YMKNetworkAPI.getErrorMessage; the
                            // queue and counters are left as they were.
                            listener.onError(YMKNetworkAPI.getErrorMessage(ex));
                        }
                    }

                    @Override
                    public void accept(Object value)
                            throws Exception {
                        onError((Throwable) value);
                    }
                });
    }

    /**
     * Processes one queued item per call; the next call is chained through scheduleNextDownload after
     * either success or failure, so items download strictly one after another.
     */
    private static void downloadNextSample(final SampleDownloadListener listener) {
        // A previously stored download task is cancelled before the next one is created.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        downloadTask = new PromisedTask<Void, Void, Void>() {
            // This always advances to the next queued item. The current item was
            // already removed from the queue, so a failed item is not attempted again in this run.
            private void scheduleNextDownload() {
                // After stopDownloads no progress is reported and nothing is posted, so the chain
                // ends here.
                if (cancelled) {
                    return;
                }
                // Measured after the current item was dequeued. With three items queued, the first
                // completion reports 2; the last reports 0 before the next run finds the queue
                // empty and calls onFinished.
                remainingCount = pendingDownloads.size();
                if (listener != null) {
                    listener.onProgress(remainingCount);
                }
                nextDownloadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        downloadNextSample(listener);
                    }
                };
                // Posting through Globals with a delay of 200 starts the next item from a separate
                // callback, not nested inside this one. The runnable is kept so stopDownloads can
                // remove it.
                Globals.postDelayed(nextDownloadRunnable, 200L);
            }

            @Override
            protected Void run(Void arg) {
                // Reached after the last item has been dequeued and chained, or when the queue was
                // empty; this is where onFinished fires for a run that had downloads.
                if (pendingDownloads.size() == 0) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    return null;
                }
                // Removed before any work, so the item leaves the queue whether it succeeds, fails
                // or is invalid.
                final SampleDownloadItem info = pendingDownloads.get(0);
                pendingDownloads.remove(0);
                // An item with a missing field reports onError, and the chain still continues with
                // the rest.
                if (info.url == null || info.destDir == null || info.zipPath == null) {
                    if (listener != null) {
                        listener.onError("DOWNLOAD_URLS is not correct");
                    }
                    scheduleNextDownload();
                    return null;
                }
                // Creates sampleSourceDir/<name>/; the archive is written to "<name>.zip.temp"
                // inside it.
                File dir = new File(info.destDir);
                dir.deleteOnExit();
                dir.mkdirs();
                String tempDestPath = info.zipPath + ".temp";
                File tempFile = new File(tempDestPath);
                // Starts the transfer on the shared NetworkTaskManager at NORMAL priority and
                // keeps the handle so stopDownloads can cancel it.
                currentDownloadTask = new Downloads.RequestBuilder()
                        .setUri(URI.create(info.url))
                        .setFile(tempFile)
                        .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                        .start(NetworkTaskManagerProvider.getInstance());
                currentDownloadTask.observe().subscribe(new Consumer() {
                    // Unzips the downloaded file into the sample folder, which should then hold
                    // the .ini and "<name>.jpg". A null result from FileUtils2.unzip skips both
                    // the copy and the marker write, but the chain still advances.
                    public void onDownloaded(Pair2.FilePair file)
                            throws Exception {
                        File tempFile = file.getFile();
                        File destFile = FileUtils2.unzip(new File(info.destDir), tempFile);
                        Log.d("SampleImageHelper", "[getSampleSource] info.downloadDestPath:" + info.destDir);
                        if (destFile != null) {
                            // The output folder is created on demand before the copy.
                            String newFileDestPath = Exporter.getOutputFolder();
                            File newFileFolder = new File(newFileDestPath);
                            if (!newFileFolder.exists()) {
                                newFileFolder.mkdirs();
                            }
                            String srcImagePath = info.destDir + info.fileName;
                            String dstImagePath = newFileDestPath + "/" + info.fileName;
                            File srcImageFile = new File(srcImagePath);
                            File dstImageFile = new File(dstImagePath);
                            dstImageFile.deleteOnExit();
                            Log.d("SampleImageHelper", "[getSampleSource] srcImageFile:" + srcImageFile);
                            Log.d("SampleImageHelper", "[getSampleSource] dstImageFile:" + dstImageFile);
                            // If the archive produced no "<name>.jpg" directly in the sample
                            // folder, the copy is skipped, but the marker is still written below.
                            if (srcImageFile.exists()) {
                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    in = new FileInputStream(srcImageFile);
                                    out = new FileOutputStream(dstImageFile);
                                    // Copies in 1024-byte chunks; read returns -1 at end of
                                    // stream, which ends the loop.
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                    in.close();
                                    out.close();

                                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                    intent.setData(Uri.fromFile(dstImageFile));
                                    // The copy is passed to Exporter.scanFile, and the source in
                                    // the sample folder is deleted only after the copy and this
                                    // call succeed, leaving the .ini in place.
                                    Exporter.scanFile(dstImagePath);

                                    srcImageFile.delete();
                                } catch (Exception ex) {
                                    Log.e("SampleImageHelper", "getSampleSource fail. e=", ex);
                                    // On any copy failure the partial destination is removed, so a
                                    // later check sees the photo missing and queues the sample
                                    // again.
                                    dstImageFile.delete();
                                } finally {
                                    closeQuietly(in);
                                    closeQuietly(out);
                                }
                            }
                            // Runs after each unzipped item. After the first write,
                            // readDownloadConfig finds the marker, so later calls return at once.
                            writeDownloadConfig();
                        }
                        scheduleNextDownload();
                    }

                    @Override
                    public void accept(Object value)
                            throws Exception {
                        onDownloaded((Pair2.FilePair) value);
                    }
                }, new Consumer() {
                    // A failed transfer is not reported to the listener; it only advances to the
                    // next item.
                    public void onError(Throwable ex)
                            throws Exception {
                        scheduleNextDownload();
                    }

                    @Override
                    public void accept(Object value)
                            throws Exception {
                        onError((Throwable) value);
                    }
                });
                return null;
            }
        }.execute(null);
    }

    /**
     * Sets cancelled first, so a download callback arriving later stops at scheduleNextDownload.
     * It then cancels the check and download tasks, removes a posted next-step runnable, disposes
     * the list request (whose doFinally runs onFileDone if it was still active) and cancels the
     * transfer in flight. The queue is not cleared; the next list reply rebuilds it.
     */
    public static void stopDownloads() {
        cancelled = true;
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (nextDownloadRunnable != null) {
            Globals.removeCallbacks(nextDownloadRunnable);
            nextDownloadRunnable = null;
        }
        subscription.dispose();
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel();
            currentDownloadTask = null;
        }
    }

    /**
     * Walks all ten sample names, deleting each sample's .ini and its exported photo and removing
     * the photo from the MediaStore through Exporter. The .config marker is not touched, so
     * shouldDownloadSamples keeps its answer until clearDownloadConfig runs.
     */
    public static void deleteSampleFiles() {
        for (String name : allSampleNames) {
            String iniFilePath = getIniFilePath(name);
            Log.d("SampleImageHelper", "[deleteSampleFiles] iniFilePath:" + iniFilePath);
            File iniFile = new File(iniFilePath);
            if (iniFile.exists()) {
                iniFile.delete();
            }
            String imagePath = Exporter.getOutputFolder() + "/" + name + ".jpg";
            Log.d("SampleImageHelper", "[deleteSampleFiles] photoFilePath:" + imagePath);
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                imageFile.delete();
                ContentResolver resolver = Globals.getInstance().getContentResolver();
                Exporter.removeFromMediaStore(resolver, imageFile);
            }
        }
    }

    public static com.google.common.util.concurrent.ListenableFuture<Boolean> getReadyFuture() {
        return readyFuture;
    }

    public static void resetReadyFuture() {
        readyFuture = SettableFuture.create();
    }

    /**
     * Completes the current future with true. A second call before resetReadyFuture changes
     * nothing, since a SettableFuture keeps only its first value.
     */
    public static void markReady() {
        readyFuture.set(true);
    }

    /**
     * True means samples still need downloading; the marker file is read again on every call.
     */
    public static boolean shouldDownloadSamples() {
        return readDownloadConfig();
    }

    /**
     * Without the marker, the next startSampleCheck requests the list and re-checks each sample's
     * files.
     */
    public static void clearDownloadConfig() {
        String configPath = Exporter.getOutputFolder() + "/.config";
        File configFile = new File(configPath);
        if (configFile.exists()) {
            configFile.delete();
        }
    }

    // the ".config" file records whether the sample photos were already downloaded
    private static boolean readDownloadConfig() {
        String configPath = Exporter.getOutputFolder() + "/.config";
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(configPath);
            props.load(in);
        } catch (Exception e) {
            // A missing or unreadable file is logged and leaves props empty, which falls through
            // to true.
            Log.e("SampleImageHelper", "load config failed", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("SampleImageHelper", "close config input stream failed", e);
                }
            }
        }
        // Keys are compared ignoring case, and the first matching key decides. Only a Sample_Photo
        // value equal to the one writeDownloadConfig stores returns false. Another value, a
        // missing key or an empty file all return true, meaning download.
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            Log.d("SampleImageHelper", "key:" + key + " value:" + value);
            if ("Sample_Photo".equalsIgnoreCase(key)) {
                if ("54650".equalsIgnoreCase(value)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Writes the marker only when it is missing, returning early if readDownloadConfig already
     * reports false. Otherwise it creates the output folder and overwrites .config with a single
     * Sample_Photo entry, dropping any other keys the file held. A write failure is logged, and
     * the next check still reports that samples are needed.
     */
    private static void writeDownloadConfig() {
        if (!readDownloadConfig()) {
            return;
        }

        String newFileDestPath = Exporter.getOutputFolder();
        File newFileFolder = new File(newFileDestPath);
        if (!newFileFolder.exists()) {
            newFileFolder.mkdirs();
        }
        Properties props = new Properties();
        props.setProperty("Sample_Photo", "54650");
        String configPath = Exporter.getOutputFolder() + "/.config";
        OutputStream out = null;
        try {
            out = new FileOutputStream(configPath);
            props.store(out, null);
        } catch (IOException e) {
            Log.e("SampleImageHelper", "markDownloadSamplePhotos fail. e=" + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("WRITE_CONFIG", "close config output stream failed", e);
                }
            }
        }
    }

    /**
     * Returns the sample with suffix 3, which is among both the six downloadable names and the ten
     * deletable ones.
     */
    public static String getDefaultSampleName() {
        return "YouCamMakeup Sample-3";
    }


    /**
     * One queued download. url comes from the list reply, and destDir is the sample's folder
     * ending in "/". zipPath is the archive path inside destDir, and fileName "<name>.jpg" names
     * both the copy source in destDir and its destination in the output folder.
     */
    private static class SampleDownloadItem {
        public String url = null;
        public String destDir = null;
        public String zipPath = null;
        public String fileName = null;
    }

    /**
     * Callbacks of the download pipeline. onTotal fires once with the queue length before the
     * first transfer, and onProgress gives the items left after each one. onFinished fires when
     * nothing is needed or the queue has run empty, onError on a list failure or an item without a
     * URL, and onFileDone when the list request ends.
     */
    public interface SampleDownloadListener {
        void onError(String error);

        void onTotal(int total);

        void onProgress(int remaining);

        void onFinished();

        void onFileDone();
    }
}
