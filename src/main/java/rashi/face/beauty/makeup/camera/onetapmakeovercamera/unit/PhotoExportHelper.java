package rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.LocalizedString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;

/**
 * Keeps what the live camera shot as a look of the user's own (a consultation's capture): the
 * shot as the look's thumbnail, the look's row in the templates' database (TemplateLook, a user-made
 * look from the camera) and the look registered with the panels.
 */
public final class PhotoExportHelper {
    /** Where the user's own looks keep their thumbnails, under the app's files. */
    private static final String LOOK_FOLDER = "custom_looks";
    /** The width a thumbnail is scaled to, unless the raw shot is kept. */
    private static final int THUMBNAIL_WIDTH = 256;

    private PhotoExportHelper() {
    }

    /**
     * The name of the next look the user saves: "My look", numbered after the user's own looks
     * ("My look 3" when two are there). Counted on the scheduler.
     */
    public static Single<String> newLookName(Scheduler scheduler) {
        return Single.fromCallable(() -> {
            int count = PanelDataCenter.getLookIds(Collections.singletonList(YMKPrimitiveData.SourceType.CUSTOM),
                    Arrays.asList(PanelDataCenter.SupportMode.values())).size();
            String name = PfCommon.getContext().getString(R.string.create_my_look);
            return count == 0 ? name : name + " " + (count + 1);
        }).subscribeOn(scheduler);
    }

    /**
     * Saves the shot as a new look of the user's named name; the future gives the look's GUID. The
     * shot is the thumbnail as it is (rawBitmap) or scaled down to the thumbnail width. The makeup
     * the look wears is the state's: its style name becomes the look's description.
     */
    public static ListenableFuture<String> saveLook(final MakeupState state, final Bitmap bitmap, final String name,
                                                    final boolean rawBitmap) {
        ListenableFutureTask<String> task = ListenableFutureTask.create(() -> {
            String guid = TemplateUtils.generateGuid();
            File thumbnail = writeThumbnail(guid, rawBitmap ? bitmap : scale(bitmap));
            String description = state != null && state.getStyleName() != null ? state.getStyleName() : "";
            SQLiteDatabase db = YmkDatabase.getWritableDb();
            LookInfo.LookDao.insert(db, new LookInfo.FavoriteLook.Builder(guid)
                    .setName(name)
                    .setDescription(description)
                    .setThumbnail(thumbnail.getAbsolutePath())
                    .setSourceType(YMKPrimitiveData.SourceType.CUSTOM.name())
                    .setSupportMode(PanelDataCenter.SupportMode.ALL.name())
                    .build(), PanelDataCenter.LookType.USERMADE.name());
            LocalizedString names = new LocalizedString();
            names.setDefault(name);
            LocalizedString descriptions = new LocalizedString();
            descriptions.setDefault(description);
            PanelDataCenter.registerLook(new YMKPrimitiveData.PrimitiveResult(guid, thumbnail.getAbsolutePath(), "", 0f,
                    names, descriptions, YMKPrimitiveData.SourceType.CUSTOM, false), PanelDataCenter.LookType.USERMADE);
            return guid;
        });
        YmkDatabase.scheduler.scheduleDirect(task);
        return task;
    }

    /**
     * Saves the camera's shot as a photo: the picture with the effect is exported; once it is
     * saved, the state's save event (when one is set) is filled with its makeup and sent.
     */
    public static ListenableFuture<Exporter.ExportResult> exportPhoto(final MakeupState state, final Bitmap originalBitmap,
                                                                      final Bitmap effectBitmap) {
        return Futures.transform(Exporter.export(effectBitmap, Exporter.ExportFormat.DEFAULT), result -> {
            if (state != null && state.getSaveEvent() != null) {
                state.fillSaveEvent(state.getSaveEvent());
            }
            return result;
        }, CallingThread.ANY);
    }

    private static Bitmap scale(Bitmap bitmap) {
        if (bitmap.getWidth() <= THUMBNAIL_WIDTH) {
            return bitmap;
        }
        int height = Math.max(1, bitmap.getHeight() * THUMBNAIL_WIDTH / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, height, true);
    }

    private static File writeThumbnail(String guid, Bitmap bitmap) throws IOException {
        File folder = new File(PfCommon.getContext().getFilesDir(), LOOK_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        File file = new File(folder, guid + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot write " + file);
            }
        }
        return file;
    }
}
