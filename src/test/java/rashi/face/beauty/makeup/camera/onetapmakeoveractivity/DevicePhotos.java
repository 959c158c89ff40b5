package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device's media store for the editor's tests: one 40x30 photo (id 5) in the album "Camera" (50). */
public final class DevicePhotos extends ContentProvider {
    public static final long PHOTO_ID = 5L;
    private static String path;

    /** Writes the photo's file, puts it in the media store and grants the picker its permissions. */
    public static void install() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        path = photo.getPath();
        Robolectric.buildContentProvider(DevicePhotos.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The editor on the device's photo, as the picker opens a picked photo, once it shows the photo. */
    static EditViewActivity openEditor() throws Exception {
        install();
        StatusManager.getInstance().setImageId(PHOTO_ID, LibraryViewFragment.sessionUuid);
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        waitFor(() -> viewer.getReadyFuture().isDone());
        return editor;
    }

    /** Runs the main looper (and the background work it waits for) until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lays the list out on the screen (its rows change outside a layout pass); whether it shows rows. */
    public static boolean showsRows(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((ViewGroup) list).getChildCount() > 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case MediaStore.Images.Media._ID: row[i] = PHOTO_ID; break;
                case MediaStore.Images.Media.BUCKET_ID: row[i] = 50L; break;
                case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                case MediaStore.Images.Media.DATA: row[i] = path; break;
                case MediaStore.Images.Media.WIDTH: row[i] = 40; break;
                case MediaStore.Images.Media.HEIGHT: row[i] = 30; break;
                default: row[i] = 0L;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
