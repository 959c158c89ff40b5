/*
 * Exports an edited photo to its output folder and writes cloud-album sidecar files into a
 * metadata folder: an original copy, a look file and a JSON description of the applied makeup.
 * Each export encodes through one shared native codec into a staging folder, then, on a
 * four-thread executor, looks up the look's filter guid and purchase status, writes the sidecars
 * named by the staged file's MD5, moves the staged file out and completes or fails. The sidecars
 * must be written before the move. A pending look guid is state shared between callers and the
 * save steps. Per-mode feature serializers fill the JSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.youcammakeup.jniproxy.EncodeParam;
import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.ImageCodec;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageFormat;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.ContourItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.FaceArtItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState.MakeupItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LastLocationHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPUtils;

public class CloudAlbumExporter {
    /**
     * Staging folder. Each encode writes here first, under the same file name as its final target,
     * and the file is moved out only after the sidecars are written. createDirectories wipes it at
     * the start of every public export call, so anything still staged from an earlier call is
     * removed.
     */
    static final String savePhotoDir = TempFolderHelper.getTempFolder() + "/save_photo";
    /**
     * Holds the sidecars of each export. All three share the MD5 string of the staged photo as
     * base name, with .jpg for the original, .mklk for the look and .json for the upload
     * description. deleteCacheFiles removes them by that base name.
     */
    public static final String metadataDir = CloudAlbumFolderHelper.getAlbumFolder() + "/metadata";
    /**
     * One codec instance serves every export and sandbox encode of the singleton. The constructor
     * installs its output stream factory once, before any encode can run.
     */
    final ImageCodec nativeExporter = new ImageCodec();
    /**
     * Runs the export and sandbox AsyncTasks and the listener that releases scaled buffers. With
     * four threads, up to four encodes can run at once on the shared codec and staging folder.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, NamedThreadFactory.withPrefix("CloudAlbumExporter"));
    /**
     * Look tag handed from callers to the save steps. setPendingLookGuid stores it.
     * saveCloudAlbumDataFromBitmap uses it as the look-file tag and then clears it. The engine and
     * database paths clear it after writing their sidecars. The empty string means nothing is
     * pending.
     */
    private String pendingLookGuid = "";
    /**
     * Photo table taken once at construction; exportFromDatabaseRecord reads the media record for
     * an image id from it.
     */
    private final PhotoDatabase database;

    // Static holder class to implement the singleton pattern
    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first touched, which Java class initialisation makes lazy
         * and runs only once, even with concurrent first calls to getInstance.
         */
        private static final CloudAlbumExporter INSTANCE = new CloudAlbumExporter();
    }

    private CloudAlbumExporter() {
        this.database = DatabaseHub.getPhotoTable();
        // Every file the codec opens is created through Exporter.openOutputStream, so staged
        // exports and sandbox originals are opened the same way.
        nativeExporter.setOutputStreamFactory(new ImageCodec.OutputStreamFactory() {
            @Override
            public OutputStream open(String path) throws FileNotFoundException {
                return Exporter.openOutputStream(path);
            }
        });
    }

    /**
     * Each call returns the same instance, so the executor, codec and pending look guid are shared
     * by all callers.
     */
    public static CloudAlbumExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Deletes the staging folder with its contents, then recreates it and makes sure the metadata
     * folder exists. It returns false if either folder is missing and cannot be created, and the
     * export entry points turn that into a MakeDirs error without starting any work. The metadata
     * folder is not wiped, so sidecars of earlier exports stay.
     */
    private static boolean createDirectories() {
        File saveDir = new File(savePhotoDir);
        File metadataDirFile = new File(metadataDir);
        FileUtils2.deleteRecursively(saveDir);
        return (saveDir.exists() || saveDir.mkdirs()) && (metadataDirFile.exists() || metadataDirFile.mkdirs());
    }

    /**
     * Stores the tag used for the next bitmap export's look file; it stays until a save step
     * clears it.
     */
    public void setPendingLookGuid(String lookGuid) {
        this.pendingLookGuid = lookGuid;
    }

    public String getPendingLookGuid() {
        return pendingLookGuid;
    }

    /**
     * Called from the save steps right after their sidecars are written, so a stored tag applies
     * to a single export.
     */
    final void clearPendingLookGuid() {
        this.pendingLookGuid = "";
    }

    /**
     * Returns a future that completes later, except when the folders cannot be prepared; then it
     * is already failed. A reserved engine id is exported straight from the current beautifier
     * result with no rotation. Any other id goes through exportById, which re-exports from the
     * database record. A failed task-info lookup is reported as an OutOfMemory error whatever its
     * cause.
     */
    public ListenableFuture<Exporter.ExportResult> exportFromEngine(final long imageId, final String lookGuid, final String lookTag) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        if (!createDirectories()) {
            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
            return future;
        }

        if (ViewEngine.ReservedIds.contains(imageId)) {
            FutureUtils.attach(
                    Exporter.getBeautifierTaskInfo(imageId, null),
                    new DefaultFutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleTaskInfo((BeautifierTaskInfo) result);
                        }

                        public void handleTaskInfo(final BeautifierTaskInfo taskInfo) {
                            // A null task info is treated like a failed lookup and reported as
                            // OutOfMemory.
                            if (taskInfo == null) {
                                future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                                return;
                            }
                            // GPS tags are requested only for id -7 and only while saving location
                            // is enabled; every other reserved id is exported without location.
                            boolean isQuickLaunchWithGps = imageId == -7L && QuickLaunchPreferenceHelper.isSaveLocationEnabled();
                            // setFuture ties the returned future to the inner export, so the
                            // caller sees that export's result or failure.
                            future.setFuture(exportWithRotation(imageId, UIImageOrientation.ImageRotate0, lookGuid, taskInfo.getResultImage(), isQuickLaunchWithGps, lookTag));
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                        }
                    }
            );
        } else {
            // exportById performs its own task-info lookup for this id before re-exporting from
            // the database record.
            future.setFuture(exportById(imageId, lookGuid, lookTag));
        }
        return future;
    }

    /**
     * Exports filteredImage as the photo and origImage as the sandbox original, using the given
     * makeup state for purchase status and metadata instead of the kernel's edit data. The image
     * is encoded without rotation. GPS tags are added whenever saving location is enabled and a
     * last location is known.
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmaps(final Bitmap origImage, final Bitmap filteredImage,
                                                                 final String lookGuid, final MakeupState dataCenter) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        if (!createDirectories()) {
            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
            return future;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Quick-launch mode selects the folder checked here; the file path below is picked
                // by the same mode check.
                String resourceLocation = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getOutputFolder();
                File folder = new File(resourceLocation);
                // The folder is checked only until Exporter reports it verified. checkFolder
                // receives the future; when it returns false the task stops here without touching
                // the future itself.
                if (!Exporter.isFolderVerified() && !Exporter.checkFolder(future, folder)) {
                    return null;
                }

                // Wraps the filtered bitmap so the codec can read it as a native buffer. The
                // wrapper is released on an encode error, or handed to completeExport or
                // cleanupAndFail later.
                BitmapInput bitmapInput = new BitmapInput();
                bitmapInput.setBitmap(filteredImage);
                try {
                    ImageBuffer bufObj = bitmapInput.getNativeImage();
                    UIImageOrientation rotation = UIImageOrientation.ImageRotate0;
                    EncodeParam encodeParam = new EncodeParam(100, rotation);

                    // The final path is generated first and the staged file reuses its name, so
                    // the later move only changes the folder. Example: a final path ending in
                    // X.jpg is staged as save_photo/X.jpg.
                    File file = new File(QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newFilePath());
                    File handWriteFile = new File(savePhotoDir, file.getName());

                    Exporter.GpsInfo previousLocation = null;
                    ExifInterface exifWriter = null;
                    // Location comes from the last cached fix. With no fix the file is written
                    // without EXIF and previousLocation stays null, so completeExport gets no GPS
                    // info.
                    if (QuickLaunchPreferenceHelper.isSaveLocationEnabled()) {
                        Location location = LastLocationHolder.getInstance().getLastLocation();
                        if (location != null) {
                            previousLocation = new Exporter.GpsInfo();
                            previousLocation.hasLocation = true;
                            previousLocation.latitude = location.getLatitude();
                            previousLocation.longitude = location.getLongitude();
                            exifWriter = new ExifInterface();
                            exifWriter.setTags(Exporter.baseExifData);
                            exifWriter.addGpsTags(location.getLatitude(), location.getLongitude());
                        }
                    }
                    // Encodes straight into the staging folder; nothing reaches the final folder
                    // until moveFile succeeds.
                    UIImageCodecErrorCode err = nativeExporter.encodeToFile(handWriteFile.getPath(), bufObj, encodeParam, exifWriter);
                    // An encode error releases the wrapper and fails the export with the codec's
                    // own error code.
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        bitmapInput.release();
                        future.setException(Exporter.newException(new Exporter.Error(err)));
                        return null;
                    }
                    final Exporter.GpsInfo finalPreviousLocation = previousLocation;
                    // Four steps run in order, each after the previous future completes. They look
                    // up the filter guid of the look, fetch the purchase status and pair both in
                    // ExportParams, write the sidecars and move the staged file, then complete or
                    // clean up. A failure in any step fails the returned future directly; the
                    // catch below only sees errors thrown before the chain is built.
                    future.setFuture(
                            ChainableFuture.wrap(PanelDataCenter.getFilterGuid(lookGuid))
                                    .transformAsync(filterGuid -> resolveExportParams(dataCenter, filterGuid))
                                    .transform((ExportParams exportParams) -> {
                                        return saveBitmapAndExport(origImage, handWriteFile, bufObj, lookGuid, dataCenter, file, exportParams);
                                    })
                                    .transformAsync(saveSuccess -> finishExport(file, err, bitmapInput, rotation, finalPreviousLocation, saveSuccess)));

                } catch (Throwable t) {
                    // Any throwable while preparing or encoding, including a real out-of-memory,
                    // is logged and reported as an OutOfMemory export error.
                    Log.e("CloudAlbumExporter", "", t);
                    future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }

            // Purchase status here comes from the caller's makeup state; the engine and database
            // paths read the kernel's edit data instead.
            private ListenableFuture<ExportParams> resolveExportParams(MakeupState dataCenter, String filterGuid) throws Exception {
                return ChainableFuture.wrap(IAPUtils.getPurchaseStatus(dataCenter))
                        .transform(collectionInfo -> newExportParams(filterGuid, collectionInfo));
            }

            private ExportParams newExportParams(String filterGuid, IAPUtils.PurchaseStatus collectionInfo) {
                return new ExportParams(filterGuid, collectionInfo);
            }

            // Sidecars are written first because their names come from the MD5 of the staged file,
            // which has left the staging folder once moved. Sidecar errors are logged inside the
            // save method and do not stop the move, so only moveFile's result reaches
            // finishExport. Other throwables are rethrown through Exceptions.propagate so that the
            // chained future fails.
            private Boolean saveBitmapAndExport(Bitmap origImage, File handWriteFile, ImageBuffer bufObj,
                                                String lookGuid, MakeupState dataCenter, File file,
                                                ExportParams params) {
                try {
                    // A null ExportParams fails the chain before any sidecar or move.
                    Preconditions2.checkNotNull(params);
                    saveCloudAlbumDataFromBitmap(origImage, handWriteFile, bufObj.getWidth(), bufObj.getHeight(), lookGuid, dataCenter, params);
                    return Exporter.moveFile(handWriteFile.getPath(), file.getPath(), "image/*");
                } catch (Throwable throwable) {
                    throw Exceptions.propagate(throwable);
                }
            }

            private ListenableFuture finishExport(File file, UIImageCodecErrorCode err, BitmapInput bitmapInput, UIImageOrientation rotation, Exporter.GpsInfo previousLocation, Boolean saveSuccess) throws Exception {
                // A null or false result from the move deletes both files and releases the buffer
                // before failing. Otherwise the export is completed with image id -1.
                if (saveSuccess == null || !saveSuccess) {
                    // The staged path is rebuilt from the final file's name, because only the
                    // final file is passed to this step.
                    return cleanupAndFail(new File(savePhotoDir, file.getName()), file, bitmapInput, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                }
                return Exporter.completeExport(-1, file, err, bitmapInput, rotation, previousLocation);
            }
        }.executeOnExecutor(executor);
        return future;
    }

    /**
     * Fetches the beautifier result for a non-reserved id and passes it to
     * exportFromDatabaseRecord. A failed or null lookup is reported as OutOfMemory, the same as in
     * exportFromEngine.
     */
    private ListenableFuture<Exporter.ExportResult> exportById(final long imageId, final String lookGuid, final String lookTag) {
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        FutureUtils.attach(
                Exporter.getBeautifierTaskInfo(imageId, null),
                new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleTaskInfo((BeautifierTaskInfo) result);
                    }

                    public void handleTaskInfo(final BeautifierTaskInfo taskInfo) {
                        if (taskInfo == null) {
                            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                            return;
                        }
                        // A null result image is passed on as is; exportFromDatabaseRecord reports
                        // it as InvalidBuffer.
                        BitmapInput bufferImage = taskInfo.getResultImage();
                        future.setFuture(exportFromDatabaseRecord(imageId, lookGuid, bufferImage, lookTag));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    }
                }
        );
        return future;
    }

    /**
     * Start to export image via native exporter.
     *
     * @param imageId        image identifier
     * @param ori            image orientation
     * @param lookGuid       lookset guid
     * @param bufferImage    buffer image
     * @param isQuickLaunch  whether the last known location is written into the exif data
     * @param lookTag        look tag
     * @return ListenableFuture<ExportResult>
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportWithRotation(final long imageId, final UIImageOrientation ori,
                                                                       final String lookGuid, final BitmapInput bufferImage,
                                                                       final boolean isQuickLaunch, final String lookTag) {
        // Follows the same staging, sidecar and move steps as exportBitmaps. The buffer comes from
        // the engine, the orientation is passed in, and purchase status is read from the kernel's
        // edit data. After the folder and buffer checks, every failure except a throw before the
        // chain goes through cleanupAndFail, which also deletes the staged and final files and
        // releases the engine buffer.
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Quick-launch mode picks this folder and, below, the matching file path
                // generator.
                String resourceLocation = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getOutputFolder();
                File folder = new File(resourceLocation);
                if (!Exporter.isFolderVerified() && !Exporter.checkFolder(future, folder)) {
                    return null;
                }

                // Checked after the folder, so a folder failure is reported first and a null
                // buffer only when the folder is usable.
                if (bufferImage == null) {
                    future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                    return null;
                }

                try {
                    // The native buffer is read from the engine image; its width and height later
                    // go into the metadata as the after-photo size.
                    ImageBuffer bufObj = bufferImage.getNativeImage();
                    EncodeParam encodeParam = new EncodeParam(100,ori);

                    File inputFile = new File(QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newFilePath());

                    // The staged file takes the final file's name, so moveFile only changes its
                    // folder.
                    File handWriteFile = new File(savePhotoDir, inputFile.getName());

                    // Prepare exif data with GPS, if requested
                    Exporter.GpsInfo previousLocation = null;
                    ExifInterface exifWriter = null;
                    // Location is attached only when the caller asked for it and a last fix
                    // exists; otherwise exifWriter stays null and the codec writes no EXIF.
                    if (isQuickLaunch) {
                        Location location = LastLocationHolder.getInstance().getLastLocation();
                        if (location != null) {
                            previousLocation = new Exporter.GpsInfo();
                            previousLocation.hasLocation = true;
                            previousLocation.latitude = location.getLatitude();
                            previousLocation.longitude = location.getLongitude();
                            exifWriter = new ExifInterface();
                            exifWriter.setTags(Exporter.baseExifData);
                            exifWriter.addGpsTags(location.getLatitude(), location.getLongitude());
                        }
                    }

                    // Start exporting image from makeup engine to given file path
                    UIImageCodecErrorCode err = nativeExporter.encodeToFile(handWriteFile.getPath(), bufObj, encodeParam, exifWriter);
                    if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        // An encode error deletes both files and releases the engine buffer before
                        // failing with the codec's code.
                        future.setFuture(cleanupAndFail(handWriteFile, inputFile, bufferImage, err));
                    } else {
                        final Exporter.GpsInfo finalPreviousLocation = previousLocation;
                        // Same four-step chain as exportBitmaps, but the sidecars come from the
                        // image id and the kernel's edit data.
                        future.setFuture(
                                ChainableFuture.wrap(PanelDataCenter.getFilterGuid(lookGuid))
                                        .transformAsync(filterGuid -> resolveExportParams(filterGuid))
                                        .transform((ExportParams exportParams) -> saveAndExport(imageId, handWriteFile, bufObj, lookGuid, lookTag, inputFile, exportParams))
                                        .transformAsync(
                                                saveSuccess -> finishExportWithFallback(inputFile, err, bufferImage, ori, finalPreviousLocation, handWriteFile, saveSuccess)
                                        )
                        );
                    }
                } catch (Throwable t) {
                    Log.e("CloudAlbumExporter", "", t);
                    future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }

            // Purchase status is read from the kernel's current edit data, not from a state passed
            // by the caller.
            private ListenableFuture<ExportParams> resolveExportParams(String filterGuid) throws Exception {
                return ChainableFuture.wrap(IAPUtils.getPurchaseStatus(KernelAccess.getEditData()))
                        .transform(collectionInfo -> newExportParams(filterGuid, collectionInfo));
            }

            private ExportParams newExportParams(String filterGuid, IAPUtils.PurchaseStatus collectionInfo) {
                return new ExportParams(filterGuid, collectionInfo);
            }

            // Writes the sidecars from the staged file, clears the pending look guid and then
            // moves the staged file to inputFile. The clear comes before the move, so the guid is
            // cleared even when the move fails.
            private Boolean saveAndExport(long imageId, File handWriteFile, ImageBuffer bufObj,
                                                                  String lookGuid, String lookTag, File inputFile, ExportParams params) {
                try {
                    // A null ExportParams fails the chain before anything is written or cleared.
                    Preconditions2.checkNotNull(params);
                    saveCloudAlbumDataFromFile(imageId, handWriteFile, bufObj.getWidth(), bufObj.getHeight(), lookGuid, params, lookTag);
                    clearPendingLookGuid();
                    return Exporter.moveFile(handWriteFile.getPath(), inputFile.getPath(), "image/*");
                } catch (Throwable throwable) {
                    throw Exceptions.propagate(throwable);
                }
            }

            // A null or false move result goes through cleanupAndFail. Otherwise completeExport
            // runs with image id -1 and the GPS info captured before encoding.
            private ListenableFuture finishExportWithFallback(File inputFile, UIImageCodecErrorCode err, BitmapInput bufferImage, UIImageOrientation ori, Exporter.GpsInfo previousLocation, File handWriteFile, Boolean saveSuccess) throws Exception {
                if (saveSuccess == null || !saveSuccess) {
                    return cleanupAndFail(handWriteFile, inputFile, bufferImage, err);
                } else {
                    return Exporter.completeExport(-1, inputFile, err, bufferImage, ori, previousLocation);
                }
            }
        }.executeOnExecutor(executor);
        return future;
    }

    /**
     * Export image again using its database record.
     *
     * @param imageId     image identifier
     * @param lookGuid    guid
     * @param bufferImage bitmap
     * @return ListenableFuture<ExportResult>
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportFromDatabaseRecord(final long imageId, final String lookGuid,
                                                                             final BitmapInput bufferImage, final String lookTag) {
        // Both records are read on the calling thread, before the task starts. The edit record is
        // looked up in the schedule table by the media record's file id, and its file path is
        // where the original EXIF is read from.
        final MediaRecord record = database.getMediaRecord(imageId);
        final EditRecord editRecord = record != null ? DatabaseHub.getScheduleTable().getRecord(record.getFileId()) : null;
        final SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // These checks fail the future before any background work; a null buffer is reported ahead
        // of a missing edit record.
        if (bufferImage == null) {
            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return future;
        } else if (editRecord == null) {
            future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return future;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String resourceLocation = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.getQuickLaunchFolder() : Exporter.getOutputFolder();
                File folder = new File(resourceLocation);
                // Unlike the other paths, the folder is checked on every call, whether or not
                // Exporter already reports it verified.
                if (!Exporter.checkFolder(future, folder)) {
                    return null;
                }
                // The media record is read again inside the task for its orientation and size.
                MediaRecord mediaRecord = DatabaseHub.getPhotoTable().getMediaRecord(imageId);
                ImageStateInfo imageInfo = StatusManager.getInstance().getImageStateInfo(imageId);
                // Orientation prefers the live image state, then the stored media record, then no
                // rotation. Example: with no state info and a record holding a 90-degree
                // orientation, that orientation goes into the encode parameters.
                UIImageOrientation ori = imageInfo != null ? imageInfo.orientation : mediaRecord != null ? mediaRecord.getOrientation() : UIImageOrientation.ImageRotate0;

                BitmapInput currBufferImage = bufferImage;
                // With Smart HD, a buffer slightly smaller than the recorded size is scaled up to it
                if (mediaRecord != null) {
                    int editWidth = Math.max(mediaRecord.getWidth(), mediaRecord.getHeight());
                    int viewbufferWidth = Math.max((int) bufferImage.getWidth(), (int) bufferImage.getHeight());
                    PhotoQuality photoQuality = PreferenceHelper.getPhotoQuality();
                    // Scaling needs all three conditions: Smart HD quality, a buffer whose long
                    // side is smaller than the record's, and a gap under 30%. Example: a record of
                    // 4000x3000 and a buffer of 3200x2400 give 3200 * 1.3 = 4160 > 4000, so the
                    // buffer is scaled by 4000 / 3200 = 1.25. A 3000-pixel buffer gives 3900 and
                    // is exported as is.
                    if (viewbufferWidth < editWidth && viewbufferWidth * 1.3 > editWidth && PhotoQuality.SMART_HD == photoQuality) {
                        currBufferImage = ViewEngine.getInstance().scaleImage(bufferImage, (float) editWidth / (float) viewbufferWidth);
                        // The scaled copy is released once the export future completes.
                        final BitmapInput scaledImage = currBufferImage;
                        future.addListener(scaledImage::release, executor);
                    } else {
                        currBufferImage = bufferImage;
                    }
                }

                // The scaled copy, when made, is what gets encoded; cleanupAndFail and
                // completeExport still receive the original bufferImage.
                ImageBuffer bufObj = currBufferImage.getNativeImage();
                EncodeParam encodeParam = new EncodeParam(100, ori);
                String imagePath = editRecord.getFilePath();
                // If the original exif cannot be read, the image is exported without it.
                ExifInterface exifWriter = new ExifInterface();
                exifWriter.setTags(Exporter.baseExifData);
                ExifInterface exifOrig = null;
                try {
                    // readExif loads the edited source file's tags into exifWriter; the copy from
                    // copyExif is written into the new file and later supplies its GPS info.
                    exifWriter.readExif(imagePath);
                    exifOrig = Exporter.copyExif(exifWriter);
                } catch (Throwable t) {
                    Log.e("CloudAlbumExporter", "", t);
                }

                try {
                    // The name comes from the edited-file generator, or from the quick-launch one
                    // in quick-launch mode.
                    File inputFile = new File(QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? Exporter.newQuickLaunchFilePath() : Exporter.newEditedFilePath());
                    // Only JPEG output is accepted; any other format in the encode parameters
                    // fails with UnsupportExportFormat and nothing is written.
                    if (encodeParam.getFormat() != UIImageFormat.FORMAT_JPEG) {
                        future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                    } else {
                        File handWriteFile = new File(savePhotoDir, inputFile.getName());

                        // Export image
                        UIImageCodecErrorCode err = nativeExporter.encodeToFile(handWriteFile.getPath(), bufObj, encodeParam, exifOrig);
                        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                            // The original bufferImage is released here; the scaled copy is
                            // released by its own listener.
                            future.setFuture(cleanupAndFail(handWriteFile, inputFile, bufferImage, err));
                        } else {
                            // backup original image
                            ExifInterface finalExifOrig = exifOrig;
                            // Same chain as the engine path, except that the last step reports the
                            // real image id and GPS info read from the original EXIF.
                            future.setFuture(ChainableFuture.wrap(PanelDataCenter.getFilterGuid(lookGuid))
                                    .transformAsync(filterGuid -> resolveExportParams(filterGuid))
                                    .transform((ExportParams exportParams) -> saveAndExport(imageId, handWriteFile, bufObj, lookGuid, lookTag, inputFile, exportParams))
                                    .transformAsync(saveSuccess -> finishAfterSave(finalExifOrig, imageId, inputFile, err, bufferImage, ori, handWriteFile, saveSuccess)));
                        }
                    }
                } catch (Throwable t) {
                    Log.e("CloudAlbumExporter", "", t);
                    // Any throwable from choosing the path or encoding is logged and reported as
                    // OutOfMemory.
                    future.setException(Exporter.newException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
                return null;
            }

            // Purchase status again comes from the kernel's edit data, as in exportWithRotation.
            private ListenableFuture<ExportParams> resolveExportParams(String filterGuid) throws Exception {
                return ChainableFuture.wrap(IAPUtils.getPurchaseStatus(KernelAccess.getEditData()))
                        .transform(collectionInfo -> newExportParams(filterGuid, collectionInfo));
            }

            private ExportParams newExportParams(String filterGuid, IAPUtils.PurchaseStatus collectionInfo) {
                return new ExportParams(filterGuid, collectionInfo);
            }

            private Boolean saveAndExport(long imageId, File handWriteFile, ImageBuffer bufObj,
                                                                  String lookGuid, String lookTag, File inputFile, ExportParams params) {
                try {
                    Preconditions2.checkNotNull(params);
                    saveCloudAlbumDataFromFile(imageId, handWriteFile, bufObj.getWidth(), bufObj.getHeight(), lookGuid, params, lookTag);
                    // Cleared before the move, so the guid is gone even if the move fails.
                    clearPendingLookGuid();
                    return Exporter.moveFile(handWriteFile.getPath(), inputFile.getPath(), "image/*");
                } catch (Throwable throwable) {
                    throw Exceptions.propagate(throwable);
                }
            }

            // Unlike the other finish steps, a null move result fails checkNotNull and so fails
            // the chain without cleanup. A false result deletes both files and fails with
            // DISK_FULL.
            private ListenableFuture finishAfterSave(ExifInterface finalExifOrig, long imageId, File inputFile, UIImageCodecErrorCode err, BitmapInput image, UIImageOrientation ori, File handWriteFile, Boolean saveSuccess) throws Exception {
                Preconditions2.checkNotNull(saveSuccess);

                if (saveSuccess) {
                    // On success the real imageId is reported, with GPS info taken from the copied
                    // original EXIF.
                    return Exporter.completeExport(imageId, inputFile, err, image, ori, Exporter.getGpsInfo(finalExifOrig));
                } else {
                    return cleanupAndFail(handWriteFile, inputFile, image, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                }
            }
        }.executeOnExecutor(executor);

        return future;
    }

    // Deletes both files, releases the buffer and fails with the given error
    private ListenableFuture<Exporter.ExportResult> cleanupAndFail(File handWriteFile,
                                                                  File inputFile,
                                                                  BitmapInput bufferImage,
                                                                  UIImageCodecErrorCode err
    ) {
        SettableFuture<Exporter.ExportResult> future = SettableFuture.create();
        // Delete results are ignored, so a file that was never created is not an error. The buffer
        // is released here for every caller.
        inputFile.delete();
        handWriteFile.delete();
        bufferImage.release();
        // The returned future is already failed, so setFuture on an outer future fails that one
        // immediately.
        future.setException(Exporter.newException(new Exporter.Error(err)));
        return future;
    }

    /**
     * Pairs the look's filter guid with the purchase status once both lookups finish.
     * buildMetadataJson reads both fields, and saveCloudAlbumDataFromBitmap uses the filter guid
     * to pick the look export mode.
     */
    static final class ExportParams {
        final String filterGuid;
        final IAPUtils.PurchaseStatus collectionInfo;

        ExportParams(String filterGuid, IAPUtils.PurchaseStatus collectionInfo) {
            this.filterGuid = filterGuid;
            this.collectionInfo = collectionInfo;
        }
    }

    /**
     * Produces the .jpg original sidecar at dstPath. A database image is copied from its stored
     * path, and the future returned is already complete. A reserved engine id re-exports the
     * original session state through the global Exporter, in that image's export format and
     * orientation. The engine buffer is released on both success and failure, and a failure
     * becomes an IOException.
     */
    private static ListenableFuture<File> saveOriginalToSandbox(long imageId, String dstPath) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();
        if (!ViewEngine.ReservedIds.contains(imageId)) {
            PhotoDatabase db = DatabaseHub.getPhotoTable();
            String origPath = db.getImagePath(imageId);
            File srcFile = new File(origPath);
            File destFile = new File(dstPath);
            // A copy error is thrown from this method rather than returned as a failed future.
            FileUtils2.copyFile(srcFile, destFile);
            return Futures.immediateFuture(destFile);
        } else {
            SessionState oriSession = KernelAccess.statusManager.getCurrentImageState().getOriginalState();
            ImageStateInfo imageStateInfo = oriSession != null ? oriSession.getImageStateInfo() : null;
            final BitmapInput bufferImage = oriSession != null ? oriSession.acquireEngineImage() : null;
            // A missing original session, state info or native image throws at once; the calling
            // save method catches and logs it and skips its remaining sidecars.
            if (imageStateInfo == null || bufferImage == null || bufferImage.getNativeImage() == null) {
                throw new IllegalStateException("Buffer of CompareState is null");
            }
            // The format is looked up by the id stored in the original session's state info, not
            // by the id passed in.
            Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(imageStateInfo.imageId);
            FutureUtils.attach(
                    Globals.getInstance().getExporter().exportImage(imageStateInfo.orientation, bufferImage, dstPath, exportFormat),
                    new FutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleResult((Exporter.ExportResult) result);
                        }

                        public void handleResult(final Exporter.ExportResult result) {
                            // The acquired engine image is released before the future completes,
                            // in both callbacks.
                            bufferImage.release();
                            future.set(result.getFile());
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            bufferImage.release();
                            future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
                        }
                    }
            );
            return future;
        }
    }

    /**
     * Encodes the original bitmap directly to dstPath on the executor, with no staging or move,
     * adding GPS EXIF the same way as exportBitmaps. The wrapper is released in both outcomes, and
     * an encode error becomes an IOException carrying the codec's code. The caller waits for it
     * from a task on this same executor, so it needs a free pool thread within the caller's
     * 10-second limit.
     */
    private ListenableFuture<File> saveBitmapToSandbox(final Bitmap bitmap, final String dstPath) throws IOException {
        final SettableFuture<File> future = SettableFuture.create();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                BitmapInput bitmapInput = new BitmapInput();
                bitmapInput.setBitmap(bitmap);
                ImageBuffer bufObj = bitmapInput.getNativeImage();
                EncodeParam encodeParam = new EncodeParam(100, UIImageOrientation.ImageRotate0);
                File handWriteFile = new File(dstPath);
                Exporter.GpsInfo previousLocation = null;
                ExifInterface exifWriter = null;
                if (QuickLaunchPreferenceHelper.isSaveLocationEnabled()) {
                    Location location = LastLocationHolder.getInstance().getLastLocation();
                    if (location != null) {
                        previousLocation = new Exporter.GpsInfo();
                        previousLocation.hasLocation = true;
                        previousLocation.latitude = location.getLatitude();
                        previousLocation.longitude = location.getLongitude();
                        exifWriter = new ExifInterface();
                        exifWriter.setTags(Exporter.baseExifData);
                        exifWriter.addGpsTags(location.getLatitude(), location.getLongitude());
                    }
                }
                UIImageCodecErrorCode err = nativeExporter.encodeToFile(handWriteFile.getPath(), bufObj, encodeParam, exifWriter);
                if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    bitmapInput.release();
                    future.setException(new IOException("saveOriginalImageToSandbox get error, error: " + err));
                } else {
                    bitmapInput.release();
                    future.set(handWriteFile);
                }
                return null;
            }
        }.executeOnExecutor(executor);
        return future;
    }

    /**
     * Deletes each entry in the metadata folder whose name without extension equals fileGuid,
     * ignoring case. Example: a guid abc matches abc.jpg, ABC.json and abc.mklk but not abc2.json.
     * Matching entries are deleted recursively, so a matching folder goes too.
     */
    public static void deleteCacheFiles(final String fileGuid) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return fileGuid.equalsIgnoreCase(FileUtils2.getFileNameWithoutExtension(new File(name)));
            }
        };

        File[] relatedCacheFiles = new java.io.File(metadataDir).listFiles(filenameFilter);
        // listFiles returns null when the folder is missing or cannot be read; there is then
        // nothing to delete.
        if (relatedCacheFiles == null) {
            return;
        }

        for (File cacheFile : relatedCacheFiles) {
            FileUtils2.deleteRecursively(cacheFile);
        }
    }

    /**
     * Writes the three sidecars for an engine or database export. It must run while the photo is
     * still at its staged path, since that file's MD5 names them. The original is saved through
     * saveOriginalToSandbox and waited for up to 10 seconds. A timeout or failure there is caught
     * and logged, and the look and JSON are then not written. No error leaves this method.
     */
    static void saveCloudAlbumDataFromFile(final long imageId, File photoFile, final long w, final long h,
                                           final String lookGuid, CloudAlbumExporter.ExportParams params, String lookTag) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extraData = new CloudAlbumService.ExtraUploadDesc();

            // The MD5 of the staged photo becomes the shared base name of the .jpg, .mklk and
            // .json sidecars.
            String md5 = FileUtils2.getFileMd5(photoFile.getPath());

            // Save original photo
            extraData.origPath = metadataDir + '/' + md5 + ".jpg";
            saveOriginalToSandbox(imageId, extraData.origPath).get(10, TimeUnit.SECONDS);

            // Save look file
            MakeupState dataCenter = KernelAccess.getEditData();
            // A look file is written only for a non-empty look guid; otherwise lookPath stays
            // unset.
            if (!TextUtils.isEmpty(lookGuid)) {
                // The look is exported from the kernel's edit data with no mode and lookTag as its
                // tag, then renamed into the metadata folder. lookPath is set whether or not the
                // rename worked.
                File lookFile = new File(TemplateUtils.exportLookFile(dataCenter, null, lookTag));
                File savedFile = new File(metadataDir, md5 + ".mklk");
                lookFile.renameTo(savedFile);
                extraData.lookPath = savedFile.getPath();
            }
            // Save json
            extraData.metadata = buildMetadataJson(dataCenter, lookGuid, params, w, h);
            // The JSON sidecar holds extraData's string form, written as UTF-8, so it carries the
            // original path, any look path and the metadata.
            Files.asCharSink(new File(metadataDir, md5 + ".json"), Charsets.UTF_8).write(extraData.toString());
        } catch (Throwable e) {
            Log.e("CloudAlbumExporter", "saveCloudAlbumData", e);
        }
    }

    /**
     * Bitmap variant of the sidecar writer. The original comes from origImage via
     * saveBitmapToSandbox, and the look and metadata come from the caller's makeup state. As in
     * the file variant, a failed or timed-out original save skips the rest, and errors are logged
     * rather than rethrown.
     */
    final void saveCloudAlbumDataFromBitmap(final Bitmap origImage, File photoFile, final long w, final long h,
                                            final String lookGuid, MakeupState dataCenter, CloudAlbumExporter.ExportParams params) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extraData = new CloudAlbumService.ExtraUploadDesc();

            String md5 = FileUtils2.getFileMd5(photoFile.getPath());

            // Save original photo
            extraData.origPath = metadataDir + '/' + md5 + ".jpg";
            saveBitmapToSandbox(origImage, extraData.origPath).get(10, TimeUnit.SECONDS);

            // Save look file
            if (!TextUtils.isEmpty(lookGuid)) {
                // An empty filter guid exports the look in ALL mode; a present one exports it in
                // LIVE mode.
                PanelDataCenter.SupportMode mode = TextUtils.isEmpty(params.filterGuid) ? PanelDataCenter.SupportMode.ALL : PanelDataCenter.SupportMode.LIVE;
                File lookFile = new File(TemplateUtils.exportLookFile(dataCenter, mode, getPendingLookGuid()));
                // The pending guid is cleared right after it is read as the look tag, before the
                // rename.
                clearPendingLookGuid();
                File savedFile = new File(metadataDir, md5 + ".mklk");
                lookFile.renameTo(savedFile);
                extraData.lookPath = savedFile.getPath();
            }

            // Save json
            extraData.metadata = buildMetadataJson(dataCenter, lookGuid, params, w, h);
            Files.asCharSink(new File(metadataDir, md5 + ".json"), Charsets.UTF_8).write(extraData.toString());
        } catch (Throwable e) {
            Log.e("CloudAlbumExporter", "saveCloudAlbumData", e);
        }
    }

    /**
     * Fills a metadata object and returns its string form. The version strings are fixed. The
     * after-photo size is cast to int. Collection fields are set only when the purchase status
     * says purchased, and CoGuid only when the collection guid is non-empty; otherwise they keep
     * the object's defaults.
     */
    private static String buildMetadataJson(MakeupState dataCenter, String lookGuid, CloudAlbumExporter.ExportParams params,
                                            long w, long h) {
        CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
        metadata.makeupVer = "38.0";
        metadata.lookGuid = lookGuid;
        metadata.filterGuid = params.filterGuid;
        // photoInfo and photoInfo.after must already exist on a new metadata object; if not,
        // checkNotNull throws, and the calling save method logs it and writes no JSON.
        Preconditions2.checkNotNull(metadata.photoInfo);
        Preconditions2.checkNotNull(metadata.photoInfo.after);
        metadata.photoInfo.after.width = (int) w;
        metadata.photoInfo.after.height = (int) h;
        if (params.collectionInfo.purchased) {
            metadata.CoVer = "4.0";
            metadata.actionType = "MkCollection";

            if (!TextUtils.isEmpty(params.collectionInfo.collectionGuid)) {
                metadata.CoGuid = params.collectionInfo.collectionGuid;
            }
        }
        // Feature serialization runs last and adds per-mode entries to the same object.
        FeatureSerializers.serializeFeatures(dataCenter, metadata);
        return metadata.toString();
    }

    /**
     * Maps the active makeup modes to feature entries in the metadata. Each serializer binds one
     * makeup item from the state to one metadata field, which it creates on first use.
     */
    private static class FeatureSerializers {
        static void serializeFeatures(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
            // All serializers share the same state and metadata objects. Order matters only within
            // one mode: FACE_CONTOUR matches both the face contour and face highlight serializers,
            // and they run in list order.
            ImmutableList<FeatureSerializer> serializers = ImmutableList.of(
                    // Blush
                    new BlushSerializer(dataCenter, metadata),
                    // Skin Tone
                    new SkinTonerSerializer(dataCenter, metadata),
                    // Eye-shadow
                    new EyeShadowSerializer(dataCenter, metadata),
                    // Color Contact
                    new EyeContactSerializer(dataCenter, metadata),
                    // Eye-Brow
                    new EyebrowSerializer(dataCenter, metadata),
                    // Eye-line
                    new EyeLineSerializer(dataCenter, metadata),
                    // Eye-lashes
                    new EyeLashSerializer(dataCenter, metadata),
                    new EyeLashSerializer(dataCenter, metadata),
                    // Lip-Stick
                    new LipstickSerializer(dataCenter, metadata),
                    // Wig
                    new WigSerializer(dataCenter, metadata),
                    // Hair Dye
                    new HairDyeSerializer(dataCenter, metadata),
                    // Eye-Wear
                    new EyeWearSerializer(dataCenter, metadata),
                    // Hair Band
                    new HairBandSerializer(dataCenter, metadata),
                    // Necklace
                    new NecklaceSerializer(dataCenter, metadata),
                    // Earrings
                    new EarringsSerializer(dataCenter, metadata),
                    // Hat
                    new HatSerializer(dataCenter, metadata),
                    // Face Contour
                    new FaceContourSerializer(dataCenter, metadata),
                    // Face Highlight
                    new FaceHighlightSerializer(dataCenter, metadata),
                    // Face Art
                    new FaceArtSerializer(dataCenter, metadata),
                    // Double Eye-lid
                    new DoubleEyelidSerializer(dataCenter, metadata));

            // Only modes returned by getGeneralModes are serialized, so features of other modes
            // stay null. A throw from filterByMode or from any apply ends that mode's loop, skips
            // its later serializers and moves on to the next mode.
            for (BeautyMode mode : dataCenter.getGeneralModes()) {
                try {
                    for (FeatureSerializer serializer : filterByMode(serializers, mode)) {
                        serializer.apply();
                    }
                } catch (Throwable e) {
                    // A mode without a serializer or with a failing one is left out
                }
            }
        }

        /**
         * Returns each serializer whose mode equals the given one, in container order. It throws
         * UnsupportedOperationException when none matches, which serializeFeatures catches.
         */
        static List<FeatureSerializer> filterByMode(Iterable<FeatureSerializer> container, BeautyMode mode) {
            List<FeatureSerializer> ret = new ArrayList<>();
            for (FeatureSerializer serializer : container) {
                if (serializer.getMode() == mode) {
                    ret.add(serializer);
                }
            }
            if (CollectionUtils.isEmpty(ret)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }
            return ret;
        }

        /**
         * Subclasses name the item, the metadata field, the mode and the SKU item id; apply turns
         * these into SKU ids, pattern guids and colors. getFeature must return the same object on
         * each call, because apply and the subclass overrides write to it in several steps.
         */
        abstract static class FeatureSerializer {
            final MakeupState dataCenter;
            final CloudAlbumDetailMetadata metadata;

            FeatureSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                this.dataCenter = dataCenter;
                this.metadata = metadata;
            }

            /**
             * SKU ids are written only for paid products. The pattern list holds the single
             * pattern id, or is null when there is none. Colors are written only for ColorFeature
             * fields with a non-empty color list, so plain Feature fields get none.
             */
            void apply() {
                MakeupItem panelInfo = getPanelInfo();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isFreeProduct()) {
                    feature.skuId = panelInfo.getSkuMetadata().getSkuGuid();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(panelInfo.getPatternId()) ?
                        Lists.newArrayList(panelInfo.getPatternId()) : null;

                if (!CollectionUtils.isEmpty(getColorList())
                        && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (ColorData colorData : getColorList()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorData.getColor());
                        // The item-wide strength wins unless it is -1. Example: strength 60 with a
                        // color at 40 gives 60, and strength -1 gives 40.
                        color.intensity = pickIntensity((int) panelInfo.getStrength(), colorData.getIntensity());
                        color.shimmer = colorData.isShimmer() ? 1 : 0;
                        colorFeature.colors.add(color);
                    }
                }
            }

            /**
             * Free or paid is decided from the item's SKU metadata by SkuManager2; free products
             * get no SKU ids.
             */
            boolean isFreeProduct() {
                return SkuManager2.isFree(getPanelInfo().getSkuMetadata());
            }

            abstract MakeupItem getPanelInfo();

            abstract CloudAlbumDetailMetadata.Feature getFeature();

            /**
             * The default color source is the item's own colors; subclasses replace it to use a
             * palette or one selected level.
             */
            Collection<ColorData> getColorList() {
                return getPanelInfo().getColors();
            }

            abstract BeautyMode getMode();

            abstract String getSkuItemId();

            /**
             * Returns the first argument unless it is -1, then the second. WigSerializer overrides
             * this to invert the result.
             */
            int pickIntensity(int colorIntensity, int intensity) {
                return (colorIntensity == -1) ? intensity : colorIntensity;
            }
        }

        /**
         * Blush colors come from the full palette of the item's SKU rather than from the item's
         * own color list.
         */
        static class BlushSerializer extends FeatureSerializer {
            BlushSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getBlush();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.blush == null) {
                    metadata.blush = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.blush;
            }

            @Override
            Collection<ColorData> getColorList() {
                MakeupItem panelInfo = getPanelInfo();
                // An item with no colors yields no colors. Otherwise each palette color gets the
                // first item color's intensity. Example: an item color at 70 and a three-color
                // palette give three colors at 70. The palette is built anew on each call, and
                // apply calls this twice.
                if (CollectionUtils.isEmpty(panelInfo.getColors())) {
                    return Collections.emptyList();
                }
                List<ColorData> colorList = new SkuUnit2.Palette(panelInfo.getSkuMetadata(),  panelInfo.getPaletteId()).getColors();
                for (ColorData colorData : colorList) {
                    colorData.setIntensity(panelInfo.getColors().get(0).getIntensity());
                }
                return colorList;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.BLUSH;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }
        }

        /**
         * The foundation item goes to skin_toner, with the palette id as SKU item id and the
         * default color handling.
         */
        static class SkinTonerSerializer extends FeatureSerializer {
            SkinTonerSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getFoundation();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.skin_toner == null) {
                    metadata.skin_toner = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.skin_toner;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.SKIN_TONER;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }
        }

        /**
         * Eye shadow uses the base apply unchanged, with the palette id as SKU item id.
         */
        static class EyeShadowSerializer extends FeatureSerializer {
            EyeShadowSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyeShadow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_shadow == null) {
                    metadata.eye_shadow = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_shadow;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_SHADOW;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }
        }

        /**
         * The eye color item goes to an EyeContact feature. Its SKU item id is the pattern id, and
         * it also gets a radius.
         */
        static class EyeContactSerializer extends FeatureSerializer {
            EyeContactSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                super.apply();
                // The radius is the item's size strength cast to int, set after the base fields
                // are filled.
                getEyeContactFeature().radius = (int) dataCenter.getEyeColor().getSizeStrength();
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyeColor();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_contact == null) {
                    metadata.eye_contact = new CloudAlbumDetailMetadata.EyeContact();
                }
                return metadata.eye_contact;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_CONTACT;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }

            private CloudAlbumDetailMetadata.EyeContact getEyeContactFeature() {
                return (CloudAlbumDetailMetadata.EyeContact) getFeature();
            }
        }

        /**
         * The eyebrow item goes to an Eyebrow feature. Besides the base fields it carries hidden
         * intensity and optional shape values.
         */
        static class EyebrowSerializer extends FeatureSerializer {
            EyebrowSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                super.apply();
                // Hidden intensity is always written. The five shape values are written only when
                // the item has shape settings, and otherwise keep their defaults.
                getEyebrowFeature().hiddenIntensity = dataCenter.getEyebrow().getHiddenIntensity();
                if (dataCenter.getEyebrow().hasShapeSettings()) {
                    getEyebrowFeature().browdefinition = dataCenter.getEyebrow().getDensity();
                    getEyebrowFeature().browcurvature = dataCenter.getEyebrow().getArch();
                    getEyebrowFeature().browthickness = dataCenter.getEyebrow().getThickness();
                    getEyebrowFeature().browpositionx = dataCenter.getEyebrow().getOffsetX();
                    getEyebrowFeature().browpositiony = dataCenter.getEyebrow().getOffsetY();
                }
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyebrow();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_brow == null) {
                    metadata.eye_brow = new CloudAlbumDetailMetadata.Eyebrow();
                }
                return metadata.eye_brow;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_BROW;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }

            private CloudAlbumDetailMetadata.Eyebrow getEyebrowFeature() {
                return (CloudAlbumDetailMetadata.Eyebrow) getFeature();
            }
        }

        /**
         * The eye liner item goes to eye_line, with the palette id as SKU item id and the default
         * color handling.
         */
        static class EyeLineSerializer extends FeatureSerializer {
            EyeLineSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyeLiner();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_line == null) {
                    metadata.eye_line = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_line;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LINES;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }
        }

        /**
         * The eyelashes item goes to eye_lash, with the palette id as SKU item id and the default
         * color handling.
         */
        static class EyeLashSerializer extends FeatureSerializer {
            EyeLashSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyelashes();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lash == null) {
                    metadata.eye_lash = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lash;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_LASHES;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }
        }

        /**
         * The lip color item goes to a Lipstick feature, which also gets a style guid after the
         * base fields.
         */
        static class LipstickSerializer extends FeatureSerializer {
            LipstickSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                super.apply();

                MakeupItem info = getPanelInfo();
                CloudAlbumDetailMetadata.Lipstick feature = getLipstickFeature();

                // The item's own style id is preferred. If it is empty, the style comes from the
                // palette via PanelDataCenter, and if none is found the style guid is null.
                String lipStyleGuid = info.getStyleId();
                if (TextUtils.isEmpty(lipStyleGuid)) {
                    LipstickStyle style = PanelDataCenter.getLipstickStyleFromPalette(info.getPaletteId());
                    lipStyleGuid = style != null ? style.getGuid() : null;
                }
                feature.styleGuid = lipStyleGuid;
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getLipColor();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.lipstick == null) {
                    metadata.lipstick = new CloudAlbumDetailMetadata.Lipstick();
                }
                return metadata.lipstick;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.LIP_STICK;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }

            private CloudAlbumDetailMetadata.Lipstick getLipstickFeature() {
                return (CloudAlbumDetailMetadata.Lipstick) getFeature();
            }
        }

        /**
         * The wig item, with the pattern id as SKU item id; its colors use an inverted intensity.
         */
        static class WigSerializer extends FeatureSerializer {
            WigSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                super.apply();
                MakeupItem info = getPanelInfo();
                getFeature();
                PanelDataCenter.getPattern(info.getPatternId());
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getWig();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.wig == null) {
                    metadata.wig = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.wig;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.WIG;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }

            /**
             * Subtracts the chosen value from 100. Example: strength 30 gives 70, and strength -1
             * with a color at 45 gives 55.
             */
            @Override
            int pickIntensity(int colorIntensity, int intensity) {
                return 100 - ((colorIntensity == -1) ? intensity : colorIntensity);
            }
        }

        /**
         * Hair dye replaces the base apply entirely, with its own SKU, pattern and color handling.
         */
        static class HairDyeSerializer extends FeatureSerializer {
            HairDyeSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                // The item must be a ContourItem; otherwise the cast throws and the rest of this
                // mode is skipped.
                ContourItem info = (ContourItem) getPanelInfo();
                CloudAlbumDetailMetadata.HairDye feature = getHairDyeFeature();
                if (!isFreeProduct()) {
                    // A paid item in a SKU set lists one entry per color descriptor the item
                    // names, each with the descriptor's SKU guid and its own guid. A paid item
                    // outside a set gets the single SKU id and palette id instead.
                    if (!TextUtils.isEmpty(info.getSkuSetGuid())) {
                        feature.skuSetId = info.getSkuSetGuid();
                        feature.items = new ArrayList<>();
                        for (String colorDescId : info.getNames()) {
                            YMKPrimitiveData.ColorDescriptor colorDescriptor = PanelDataCenter.getColorDescriptor(colorDescId);
                            CloudAlbumDetailMetadata.Item item = new CloudAlbumDetailMetadata.Item();
                            item.skuId = colorDescriptor.getSkuGuid();
                            item.skuItemId = colorDescriptor.getGuid();
                            feature.items.add(item);
                        }
                    } else {
                        feature.skuId = info.getSkuMetadata().getSkuGuid();
                        feature.skuItemId = getSkuItemId();
                    }
                }
                // The pattern list holds the item's pattern id or is null, the same as in the base
                // apply.
                feature.patternGuids = !TextUtils.isEmpty(info.getPatternId()) ?
                        Lists.newArrayList(info.getPatternId()) : null;

                if (!CollectionUtils.isEmpty(getColorList())) {
                    feature.colors = new ArrayList<>();
                    List<ColorData> colorList = (List<ColorData>) getColorList();
                    // Reversed items list colors back to front. Example: with three colors and
                    // reversed set, indexes 2, 1 and 0 are read. The color list must be a List
                    // here, since it is cast for indexed access.
                    boolean reverse = info.isColorReversed();
                    for (int i = 0; i < colorList.size(); i++) {
                        ColorData colorData = colorList.get(reverse ? colorList.size() - 1 - i : i);
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorData.getColor());
                        // Intensity uses the item-wide intensity unless it is -1, then the color's
                        // own.
                        color.intensity = pickIntensity((int) info.getIntensity(), colorData.getIntensity());
                        color.shimmer = 0; // Always no shimmer for hair dye
                        feature.colors.add(color);
                    }
                }
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getHairDye();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_dye == null) {
                    metadata.hair_dye = new CloudAlbumDetailMetadata.HairDye();
                }
                return metadata.hair_dye;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_DYE;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }

            private CloudAlbumDetailMetadata.HairDye getHairDyeFeature() {
                return (CloudAlbumDetailMetadata.HairDye) getFeature();
            }
        }

        /**
         * Accessory serializers such as this one use a plain Feature, so the base apply writes the
         * SKU and pattern ids but no colors.
         */
        static class EyeWearSerializer extends FeatureSerializer {
            EyeWearSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEyewear();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_wear == null) {
                    metadata.eye_wear = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.eye_wear;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EYE_WEAR;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }
        }

        /**
         * Hair band: plain Feature with the pattern id as SKU item id, so no colors are written.
         */
        static class HairBandSerializer extends FeatureSerializer {
            HairBandSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getHairBand();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hair_band == null) {
                    metadata.hair_band = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hair_band;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAIR_BAND;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }
        }

        /**
         * Necklace: plain Feature with the pattern id as SKU item id, so no colors are written.
         */
        static class NecklaceSerializer extends FeatureSerializer {
            NecklaceSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getNecklace();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.necklace == null) {
                    metadata.necklace = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.necklace;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.NECKLACE;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }
        }

        /**
         * Earrings: plain Feature with the pattern id as SKU item id, so no colors are written.
         */
        static class EarringsSerializer extends FeatureSerializer {
            EarringsSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getEarrings();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.earrings == null) {
                    metadata.earrings = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.earrings;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.EARRINGS;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }
        }

        /**
         * Hat: plain Feature with the pattern id as SKU item id, so no colors are written.
         */
        static class HatSerializer extends FeatureSerializer {
            HatSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getHat();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.hat == null) {
                    metadata.hat = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hat;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.HAT;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPatternId();
            }
        }

        /**
         * Reads the highlight item and writes metadata.face_contour, using only the color at the
         * item's selected index.
         */
        static class FaceContourSerializer extends FeatureSerializer {
            FaceContourSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getHighlight();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_contour == null) {
                    metadata.face_contour = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_contour;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }

            @Override
            Collection<ColorData> getColorList() {
                Collection<ColorData> ret = new ArrayList<>();
                // Index -1 or an empty list gives no colors. Example: four colors with index 2
                // give only the third. An index past the end throws, and serializeFeatures skips
                // the rest of the mode.
                int levelIndex = dataCenter.getHighlight().getColorIndex();
                if (!CollectionUtils.isEmpty(dataCenter.getHighlight().getColors()) && levelIndex >= 0) {
                    ret.add(dataCenter.getHighlight().getColors().get(levelIndex));
                }
                return ret;
            }

            /**
             * Same as the base apply, except that each color keeps its own intensity and shimmer
             * is written as 0.
             */
            @Override
            void apply() {
                MakeupItem panelInfo = getPanelInfo();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isFreeProduct()) {
                    feature.skuId = panelInfo.getSkuMetadata().getSkuGuid();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(panelInfo.getPatternId()) ?
                        Lists.newArrayList(panelInfo.getPatternId()) : null;

                if (!CollectionUtils.isEmpty(getColorList())
                        && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (ColorData colorData : getColorList()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorData.getColor());
                        color.intensity = colorData.getIntensity();
                        color.shimmer = 0;
                        colorFeature.colors.add(color);
                    }
                }
            }
        }

        /**
         * Reads the shading item and writes metadata.face_highlight. Its mode is FACE_CONTOUR, so
         * it runs right after FaceContourSerializer within that mode.
         */
        static class FaceHighlightSerializer extends FeatureSerializer {
            FaceHighlightSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getShading();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_highlight == null) {
                    metadata.face_highlight = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_highlight;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_CONTOUR;
            }

            @Override
            String getSkuItemId() {
                return getPanelInfo().getPaletteId();
            }

            @Override
            Collection<ColorData> getColorList() {
                Collection<ColorData> ret = new ArrayList<>();
                // Same single-level selection as the contour serializer, applied to the shading
                // item.
                int levelIndex = dataCenter.getShading().getColorIndex();
                if (!CollectionUtils.isEmpty(dataCenter.getShading().getColors()) && levelIndex >= 0) {
                    ret.add(dataCenter.getShading().getColors().get(levelIndex));
                }
                return ret;
            }

            /**
             * Same as the base apply, except that the selected color keeps its own intensity and
             * shimmer is 0.
             */
            @Override
            void apply() {
                MakeupItem panelInfo = getPanelInfo();
                CloudAlbumDetailMetadata.Feature feature = getFeature();

                if (!isFreeProduct()) {
                    feature.skuId = panelInfo.getSkuMetadata().getSkuGuid();
                    feature.skuItemId = getSkuItemId();
                }
                feature.patternGuids = !TextUtils.isEmpty(panelInfo.getPatternId()) ?
                        Lists.newArrayList(panelInfo.getPatternId()) : null;

                if (!CollectionUtils.isEmpty(getColorList())
                        && feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (ColorData colorData : getColorList()) {
                        CloudAlbumDetailMetadata.Color color = new CloudAlbumDetailMetadata.Color();
                        color.rgb = TemplateUtils.toRgbString(colorData.getColor());
                        color.intensity = colorData.getIntensity();
                        color.shimmer = 0;
                        colorFeature.colors.add(color);
                    }
                }
            }
        }

        /**
         * Face art has an empty SKU item id and lists every face-art id as patterns.
         */
        static class FaceArtSerializer extends FeatureSerializer {
            FaceArtSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            void apply() {
                super.apply();

                // The base pattern list is replaced by all face-art ids, or null when there are
                // none. The id list is cast to ArrayList, so another List type throws and the rest
                // of the mode is skipped.
                FaceArtItem info = dataCenter.getFaceArt();
                getFeature().patternGuids = !CollectionUtils.isEmpty(info.getIds()) ?
                        (ArrayList<String>) info.getIds() : null;
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getFaceArt();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.face_art == null) {
                    metadata.face_art = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_art;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.FACE_ART;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }

        /**
         * Double eyelid uses a ColorFeature with an empty SKU item id; its colors come from the
         * item's own list.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer {
            DoubleEyelidSerializer(MakeupState dataCenter, CloudAlbumDetailMetadata metadata) {
                super(dataCenter, metadata);
            }

            @Override
            MakeupItem getPanelInfo() {
                return dataCenter.getDoubleEyelid();
            }

            @Override
            CloudAlbumDetailMetadata.Feature getFeature() {
                if (metadata.eye_lid == null) {
                    metadata.eye_lid = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lid;
            }

            @Override
            BeautyMode getMode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            @Override
            String getSkuItemId() {
                return "";
            }
        }
    }
}
