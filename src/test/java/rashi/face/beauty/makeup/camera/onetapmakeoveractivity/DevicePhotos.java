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
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's media store for the editor's tests: in the album "Camera" (50), a 40x30 photo (id 5),
 * a 60x40 photo (id 6) and a file that is not an image (id 7).
 */
public final class DevicePhotos extends ContentProvider {
    public static final long PHOTO_ID = 5L;
    public static final long SECOND_PHOTO_ID = 6L;
    public static final long NOT_A_PHOTO_ID = 7L;
    private static final long[][] SIZES = {{PHOTO_ID, 40, 30}, {SECOND_PHOTO_ID, 60, 40}, {NOT_A_PHOTO_ID, 0, 0}};
    private static final String[] paths = new String[SIZES.length];

    /**
     * Writes the files, puts them in the media store and grants the picker its permissions; the shared
     * storage holds its public folders (Pictures), as a phone's does.
     */
    public static void install() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (int i = 0; i < SIZES.length; i++) {
            File file = new File(folder, "photo" + SIZES[i][0] + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (SIZES[i][1] > 0) {
                    Bitmap photo = Bitmap.createBitmap((int) SIZES[i][1], (int) SIZES[i][2], Bitmap.Config.ARGB_8888);
                    photo.eraseColor(i == 0 ? 0xFFE0B090 : 0xFF90B0E0);
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    out.write("not a photo".getBytes("UTF-8"));
                }
            }
            paths[i] = file.getPath();
        }
        Robolectric.buildContentProvider(DevicePhotos.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The editor on the device's first photo, once it shows the photo and its first panel (lipstick) takes taps:
     * opened as the app's pick-photo link opens it.
     */
    static EditViewActivity openEditor() throws Exception {
        return openEditor("ymk://action/pickphoto/");
    }

    /** The same, opened through the pick-photo link given (e.g. one naming an item). */
    static EditViewActivity openEditor(String link) throws Exception {
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, pickThroughLink(link, 0)).setup().get();
        PanZoomViewer viewer = editor.findViewById(R.id.panZoomViewer);
        // its SKUs are downloaded first, which takes longer in a full run
        for (int i = 0; i < 3 && !(viewer.getReadyFuture().isDone() && editor.getActivePanel() != null); i++) {
            waitFor(() -> viewer.getReadyFuture().isDone() && editor.getActivePanel() != null);
        }
        waitFor(() -> StatusManager.getInstance().isLegacyEnabled() && !editor.getThrottle().isThrottling());
        return editor;
    }

    /**
     * Taps the menu's entry (the menu scrolled on until it shows it) once the editor takes taps. While the entry's
     * group is closed (as once a panel is on), the group is tapped first: it opens its first entry (another
     * panel than the one on) and shows the others.
     */
    static void openFeature(EditViewActivity editor, int group, int entry) throws InterruptedException {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        Object[] groupTappedOn = {null};
        waitFor(() -> {
            if (!StatusManager.getInstance().isLegacyEnabled() || editor.getThrottle().isThrottling() || !showsRows(menu)
                    || (groupTappedOn[0] != null && groupTappedOn[0] == editor.getActivePanel())) {
                return false;
            }
            View title = find(menu, editor.getString(entry));
            boolean isGroup = title == null && groupTappedOn[0] == null;
            if (isGroup) {
                title = find(menu, editor.getString(group));
                groupTappedOn[0] = title != null ? editor.getActivePanel() : null;
            }
            if (title == null) {
                menu.scrollBy(menu.getWidth() / 2, 0);
                return false;
            }
            while (!title.hasOnClickListeners()) {
                title = (View) title.getParent();
            }
            return title.performClick() && !isGroup;
        });
    }

    /**
     * The pick-photo link (ymk://action/pickphoto) opened by the app's link screen: the picker it
     * starts, on the album's photo at the position, picked in its zoom view; the editor's intent.
     */
    static Intent pickThroughLink(int position) throws Exception {
        return pickThroughLink("ymk://action/pickphoto/", position);
    }

    static Intent pickThroughLink(String pickPhotoLink, int position) throws Exception {
        install();
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(pickPhotoLink))).setup().get();
        Intent picking = shadowOf(link).getNextStartedActivity();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class, picking).setup().get();
        return pick(picker, position);
    }

    /** In the picker: the album, its photo at the position, a tap in the zoom view; the intent the picker then starts. */
    static Intent pick(LibraryPickerActivity picker, int position) throws Exception {
        RecyclerView albums = picker.findViewById(R.id.AlbumView);
        RecyclerView photos = picker.findViewById(R.id.PhotoView);
        // the picker opens the album last opened in this process, else the album list
        waitFor(() -> (photos.isShown() && showsRows(photos)) || (albums.isShown() && showsRows(albums)));
        if (albums.isShown()) {
            ((ViewGroup) albums.getChildAt(0)).getChildAt(0).performClick();
        }
        waitFor(() -> showsRows(photos) && photos.getChildCount() > position);
        photos.getChildAt(position).performClick();
        View zoom = picker.findViewById(R.id.photoZoomImage);
        long now = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(picker::isFinishing);
        return shadowOf(picker).getNextStartedActivity();
    }

    /** Runs the main looper (and the background work it waits for) until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Lays the list out where its parent put it (its rows change outside a layout pass; laid at the parent's corner,
     * its rows would cover the panel's buttons until the next pass); whether it shows rows.
     */
    public static boolean showsRows(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + 1080, list.getTop() + 1920);
        return ((ViewGroup) list).getChildCount() > 0;
    }

    /** The files, as the media store lists them: all, or those of the id, album or path the selection names. */
    /** The view showing the text, in the view or under it, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int f = 0; f < SIZES.length; f++) {
            String value = selection == null ? null : selection.startsWith(MediaStore.Images.Media._ID) ? String.valueOf(SIZES[f][0])
                    : selection.startsWith(MediaStore.Images.Media.BUCKET_ID) ? "50" : paths[f];
            if (selection != null && !value.equals(args[0])) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media._ID: row[i] = SIZES[f][0]; break;
                    case MediaStore.Images.Media.BUCKET_ID: row[i] = 50L; break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.Images.Media.DATA: row[i] = paths[f]; break;
                    case MediaStore.Images.Media.WIDTH: row[i] = SIZES[f][1]; break;
                    case MediaStore.Images.Media.HEIGHT: row[i] = SIZES[f][2]; break;
                    default: row[i] = 0L;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The file of the item the URI names (what a thumbnail is made from). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (int f = 0; f < SIZES.length; f++) {
            if (uri.getLastPathSegment().equals(String.valueOf(SIZES[f][0]))) {
                return ParcelFileDescriptor.open(new File(paths[f]), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
