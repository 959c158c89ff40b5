package rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.torletro.youcammakeup.jniproxy.EncodeParam;
import com.torletro.youcammakeup.jniproxy.ImageCodec;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditCenterData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;

/**
 * Writes edited photos to the photo folder the user picked (the device or the SD card; a folder
 * under the app's name), names them by date and time, and tells the media store about each file that comes or goes.
 */
public final class Exporter {

    /** The key of the volume setting: "Local" or "SD Card". */
    private static final String PHOTO_SAVE_PATH = "PHOTO_SAVE_PATH";
    private static final String SD_CARD = "SD Card";

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private static final Exporter INSTANCE = new Exporter();

    private static volatile String outputFolder;

    /** The exif tags every exported photo starts from (tag name to value). */
    public static final Map<String, String> baseExifData = new LinkedHashMap<>();
    private static volatile boolean folderVerified;

    /** Encodes engine images for the app's own files. */
    private final ImageCodec codec = new ImageCodec();

    private Exporter() {
    }

    /** Writes the bitmap in the format as a new photo (as export does) and gives its file. */
    public final Function<Pair<Bitmap, ExportFormat>, File> bitmapToFile =
            pair -> export(pair.first, pair.second).get().getFile();

    /** The exporter that writes engine images into the app's own files (Globals hands it out). */
    public static Exporter getInstance() {
        return INSTANCE;
    }

    public enum ExportFormat {
        DEFAULT(Bitmap.CompressFormat.JPEG, "jpg"),
        JPEG(Bitmap.CompressFormat.JPEG, "jpg");

        final Bitmap.CompressFormat compressFormat;
        final String extension;

        ExportFormat(Bitmap.CompressFormat compressFormat, String extension) {
            this.compressFormat = compressFormat;
            this.extension = extension;
        }
    }

    /** A written photo: its file and, once the media store knows it, its content URI. */
    public static final class ExportResult {
        private final long imageId;
        private final File file;
        private final Uri uri;

        ExportResult(long imageId, File file, Uri uri) {
            this.imageId = imageId;
            this.file = file;
            this.uri = uri;
        }

        public long getImageId() {
            return imageId;
        }

        public File getFile() {
            return file;
        }

        public Uri getUri() {
            return uri;
        }

        public String getSavedPath() {
            return file.getPath();
        }
    }

    /** Why an export failed: the image coder's code, or one of the app's own causes. */
    public static final class Error {
        public enum JavaError {
            OutOfMemory, MakeDirs, InvalidBuffer, FileNotFound, UnsupportExportFormat
        }

        private final UIImageCodecErrorCode codecError;
        private final JavaError javaError;

        public Error(UIImageCodecErrorCode codecError) {
            this.codecError = codecError;
            this.javaError = null;
        }

        public Error(JavaError javaError) {
            this.codecError = null;
            this.javaError = javaError;
        }

        public UIImageCodecErrorCode getCodecError() {
            return codecError;
        }

        public JavaError getJavaError() {
            return javaError;
        }

        @Override
        public String toString() {
            return codecError != null ? codecError.name() : String.valueOf(javaError);
        }
    }

    public static final class ExportException extends Exception {
        private final Error error;

        ExportException(Error error) {
            super("export failed: " + error);
            this.error = error;
        }

        public Error getError() {
            return error;
        }
    }

    /** Where a photo was taken, kept in its exif. */
    public static final class GpsInfo {
        public boolean hasLocation;
        public double latitude;
        public double longitude;
    }

    /** A copy of the exif (its tags and GPS position). */
    public static ExifInterface copyExif(ExifInterface exif) {
        ExifInterface copy = new ExifInterface();
        copy.setTags(exif.getTags());
        double[] latLong = exif.getLatLongAsDoubles();
        if (latLong != null) {
            copy.addGpsTags(latLong[0], latLong[1]);
        }
        return copy;
    }

    /** Where the exif says the photo was taken; no location when the exif is null or has none. */
    public static GpsInfo getGpsInfo(ExifInterface exif) {
        GpsInfo info = new GpsInfo();
        double[] latLong = exif != null ? exif.getLatLongAsDoubles() : null;
        if (latLong != null) {
            info.hasLocation = true;
            info.latitude = latLong[0];
            info.longitude = latLong[1];
        }
        return info;
    }

    /**
     * Renders the image with the edit data (the current edit data when none is given) and answers
     * the finished task, whose result image is the photo to export.
     */
    public static ListenableFuture<BeautifierTaskInfo> getBeautifierTaskInfo(long imageId, EditCenterData data) {
        return BeautifierManager.getInstance().runBeautifierTask(data != null ? data : BeautifierEditCenter.getInstance().getEditData());
    }

    public static Exception newException(Error error) {
        return new ExportException(error);
    }

    // ---------------------------------------------------------------- folders and names

    /** Resolves the photo folder from the volume setting; done again on each call. */
    public static void init() {
        String root = null;
        if (SD_CARD.equals(PreferenceHelper.getString(PHOTO_SAVE_PATH, "Local"))) {
            root = getExternalSdCardPath();
        }
        if (TextUtils.isEmpty(root)) {
            root = getExportDirectory();
        }
        final String folder = root + File.separator + Globals.getAppContext().getString(R.string.app_name);
        if (!folder.equals(outputFolder)) {
            outputFolder = folder;
            folderVerified = false;
        }
    }

    /** The pictures folder of the device's shared storage. */
    public static String getExportDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * The root of a removable SD card (the second volume of the app's external folders), or null
     * when there is none.
     */
    public static String getExternalSdCardPath() {
        final File[] dirs = Globals.getAppContext().getExternalFilesDirs(null);
        if (dirs == null || dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        final String path = dirs[1].getAbsolutePath();
        final int android = path.indexOf("/Android/");
        return android > 0 ? path.substring(0, android) : path;
    }

    public static String getOutputFolder() {
        if (outputFolder == null) {
            init();
        }
        return outputFolder;
    }

    /** The folder of photos saved while the quick launch is on. */
    public static String getQuickLaunchFolder() {
        return getOutputFolder() + File.separator + "QuickLaunch";
    }

    /** The folder for debugging dumps of captured frames. */
    public static String getDumpFolder() {
        final File folder = new File(Globals.getAlternateDataFolder(), "dump");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** The date format of the photo names. */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    }

    public static String newFilePath() {
        return newPath(getOutputFolder(), "IMG_");
    }

    public static String newEditedFilePath() {
        return newPath(getOutputFolder(), "IMG_Edited_");
    }

    public static String newQuickLaunchFilePath() {
        return newPath(getQuickLaunchFolder(), "IMG_");
    }

    /** A path in the folder that no file has yet: the date, then a number when taken. */
    private static String newPath(String folder, String prefix) {
        final String base = folder + File.separator + prefix + getDateFormat().format(new Date());
        String path = base + ".jpg";
        for (int i = 1; new File(path).exists(); i++) {
            path = base + "_" + i + ".jpg";
        }
        return path;
    }

    public static boolean isFolderVerified() {
        return folderVerified && outputFolder != null;
    }

    /**
     * Makes the folder where it is missing. When it can't be made, the future fails with MakeDirs
     * and false is returned.
     */
    public static boolean checkFolder(SettableFuture<?> future, File folder) {
        if (folder.isDirectory() || folder.mkdirs()) {
            if (folder.getAbsolutePath().equals(outputFolder)) {
                folderVerified = true;
            }
            return true;
        }
        future.setException(newException(new Error(Error.JavaError.MakeDirs)));
        return false;
    }

    public static OutputStream openOutputStream(String path) throws FileNotFoundException {
        return new FileOutputStream(path);
    }

    // ---------------------------------------------------------------- files and the media store

    /**
     * Moves the file to its place; false when it can't move. The media store is told of it by
     * completeExport, which every caller runs after the move.
     */
    public static Boolean moveFile(String from, String to, String mimeType) {
        final File source = new File(from);
        final File target = new File(to);
        final File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        return source.renameTo(target);
    }

    public static void scanFile(String path) {
        scanFile(path, null);
    }

    private static void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(Globals.getAppContext(), new String[]{path},
                mimeType == null ? null : new String[]{mimeType}, null);
    }

    /** Deletes the media store's row of the file. */
    public static void removeFromMediaStore(ContentResolver resolver, File file) {
        resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
    }

    /** Tells the media store that the file at the path is gone. */
    public static void notifyDeleted(String path) {
        removeFromMediaStore(Globals.getAppContext().getContentResolver(), new File(path));
    }

    // ---------------------------------------------------------------- exports

    /**
     * Ends an export that wrote the file: on the coder's error the future fails with it, else the
     * file is entered into the media store (with its place when one is known) and the result is
     * handed on. The buffer is released either way.
     */
    public static ListenableFuture<ExportResult> completeExport(long imageId, File file, UIImageCodecErrorCode err,
                                                               BitmapInput buffer, UIImageOrientation orientation,
                                                               GpsInfo location) {
        if (buffer != null) {
            buffer.release();
        }
        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
            return Futures.immediateFailedFuture(newException(new Error(err)));
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.ORIENTATION, ImageCodec.degreesOf(orientation));
        if (location != null && location.hasLocation) {
            values.put(MediaStore.Images.Media.LATITUDE, location.latitude);
            values.put(MediaStore.Images.Media.LONGITUDE, location.longitude);
        }
        Uri uri = null;
        try {
            uri = Globals.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log.e("Exporter", "completeExport", e);
        }
        return Futures.immediateFuture(new ExportResult(imageId, file, uri));
    }

    /** Writes the bitmap as a new photo in the photo folder, off the calling thread. */
    public static ListenableFuture<ExportResult> export(final Bitmap bitmap, final ExportFormat format) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null || bitmap.isRecycled()) {
                    future.setException(newException(new Error(Error.JavaError.InvalidBuffer)));
                    return;
                }
                if (!checkFolder(future, new File(getOutputFolder()))) {
                    return;
                }
                final File file = new File(newFilePath());
                try (OutputStream out = openOutputStream(file.getPath())) {
                    if (!bitmap.compress(format.compressFormat, 100, out)) {
                        future.setException(newException(new Error(UIImageCodecErrorCode.UIIMGCODEC_ENCODE_ERROR)));
                        return;
                    }
                } catch (FileNotFoundException e) {
                    future.setException(newException(new Error(Error.JavaError.FileNotFound)));
                    return;
                } catch (Throwable t) {
                    Log.e("Exporter", "export", t);
                    future.setException(newException(new Error(Error.JavaError.OutOfMemory)));
                    return;
                }
                future.setFuture(completeExport(-1, file, UIImageCodecErrorCode.UIIMGCODEC_NOERROR, null,
                        UIImageOrientation.ImageRotate0, null));
            }
        });
        return future;
    }

    /**
     * Writes the engine image of the id at full size as a new photo in the photo folder (with the
     * place it was taken, when known), off the calling thread.
     */
    public static ListenableFuture<ExportResult> export(final long imageId, final GpsInfo location, final ExportFormat format) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        final BitmapInput image = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        if (image == null || image.getImageBuffer() == null) {
            future.setException(newException(new Error(Error.JavaError.InvalidBuffer)));
            return future;
        }
        if (!checkFolder(future, new File(getOutputFolder()))) {
            image.release();
            return future;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String path = newFilePath();
                try {
                    final UIImageCodecErrorCode err = getInstance().codec.encodeToFile(path, image.getNativeImage(),
                            new EncodeParam(100, UIImageOrientation.ImageRotate0), null);
                    future.setFuture(completeExport(imageId, new File(path), err, image, UIImageOrientation.ImageRotate0, location));
                } catch (Throwable t) {
                    Log.e("Exporter", "export", t);
                    image.release();
                    future.setException(newException(new Error(Error.JavaError.OutOfMemory)));
                }
            }
        });
        return future;
    }

    /**
     * Writes the engine image, turned to the orientation, as a JPEG of full quality to the path,
     * off the calling thread. The file is the app's own, so the media store is not told. The
     * caller keeps its reference to the image.
     */
    public ListenableFuture<ExportResult> exportImage(final UIImageOrientation orientation, final BitmapInput image,
                                                      final String path, ExportFormat format) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        if (image == null || image.getImageBuffer() == null) {
            future.setException(newException(new Error(Error.JavaError.InvalidBuffer)));
            return future;
        }
        image.retain();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final UIImageCodecErrorCode err = codec.encodeToFile(path, image.getNativeImage(),
                            new EncodeParam(100, orientation), null);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        future.setException(newException(new Error(err)));
                    } else {
                        future.set(new ExportResult(-1, new File(path), null));
                    }
                } catch (Throwable t) {
                    Log.e("Exporter", "exportImage", t);
                    future.setException(newException(new Error(Error.JavaError.OutOfMemory)));
                } finally {
                    image.release();
                }
            }
        });
        return future;
    }
}
