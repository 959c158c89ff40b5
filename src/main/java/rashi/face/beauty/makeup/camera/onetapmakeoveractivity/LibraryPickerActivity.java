package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecordDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PhotoChooser;

/**
 * The photo picker: LibraryViewFragment shows the albums and photos, and a picked photo is opened in
 * the editor. Subclasses pick another editor and session (LibraryPickerActivityForIntent).
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    /** Set by callers that want the pick back rather than an editor. */
    static final String EXTRA_FOR_RESULT = "EXTRA_FOR_RESULT";

    private final AtomicReference<Long> defaultSampleId = new AtomicReference<>();
    /** A photo picked in the zoom view becomes the current image and is opened (or handed back). */
    private final LibraryViewFragment.PhotoSelectionListener photoSelectionListener = new LibraryViewFragment.PhotoSelectionListener() {
        @Override
        public void onPhotoSelected(long id) {
            MediaRecord mediaRecord = DatabaseHub.getPhotoTable().getMediaRecord(id);
            if (mediaRecord == null) {
                return;
            }
            StatusManager.getInstance().setImageId(id, LibraryViewFragment.sessionUuid);
            onPhotoPicked(mediaRecord.getAlbumId());
        }

        /** The picker opens one photo at a time; a selection of several is not picked. */
        @Override
        public void onPhotosSelected(ArrayList<Long> imageIds) {
        }
    };
    private State state;
    private boolean bannerVisible;
    private boolean cloudAlbumBanner;

    /** Where the picker was started from; LibraryViewFragment reads it as the launch info. */
    public static class State {
        private final String source;

        public State(String source) {
            this.source = source == null ? "" : source;
        }

        public String getSource() {
            return source;
        }
    }

    public static String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /** This build has no cloud album service, so the picker offers none. */
    public static boolean isCloudAlbumSupported() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        state = createState();
        if (savedInstanceState == null) {
            clearSession();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        ((LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view))
                .setPhotoSelectionListener(photoSelectionListener);
        // The sample album's photos go to the color picker's chooser in the background.
        addDisposable(loadSamplePhotos(defaultSampleId)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d("LibraryPickerActivity", "samples ready: " + defaultSampleId.get()),
                        error -> Log.e("LibraryPickerActivity", "loadSamplePhotos", error)));
    }

    protected State createState() {
        return new State("editView");
    }

    public State getLaunchInfo() {
        return state;
    }

    public boolean isForResult() {
        return getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false);
    }

    /**
     * Leaving the picker opens the launcher again only when no screen of the app is left under it
     * (the launcher finishes when it opens the picker or the camera).
     */
    public boolean canReturnToLauncher() {
        return isTaskRoot();
    }

    /** A fresh pick starts with no earlier image or selection. */
    protected void clearSession() {
        StatusManager.getInstance().setImageIds(null, null);
    }

    protected void clearSelection() {
        StatusManager.getInstance().setImageIds(null, null);
    }

    protected Class<?> getEditViewActivityClass() {
        return EditViewActivity.class;
    }

    /**
     * The item of the pick-photo link the picker was opened with (ymk://action_pickphoto/<SKU type>?SkuGuid=...
     * &PaletteGuid=...&PatternGuid=...) goes to the editor as its try-it link, whose panel opens with it.
     */
    protected void prepareEditIntent(Intent intent) {
        final Uri link = getIntent().getData();
        if (link == null || link.getPathSegments().isEmpty() || !SkuTemplateUtils.isEnabled(link.getPathSegments().get(0))) {
            return;
        }
        intent.putExtra(SkuTemplateUtils.EXTRA_TRY_IT_URL, new SkuTemplateUtils.SkuTryItUrl(link.getPathSegments().get(0),
                Strings.nullToEmpty(link.getQueryParameter("SkuGuid")), Strings.nullToEmpty(link.getQueryParameter("PaletteGuid")),
                Strings.nullToEmpty(link.getQueryParameter("PatternGuid")), false, Collections.<String>emptyList()));
    }

    /**
     * The photo of the current image id (set by the photo view) was picked in the given album: a
     * result pick hands it back, any other opens the editor.
     */
    public void onPhotoPicked(long albumId) {
        if (isForResult()) {
            setResult(RESULT_OK, new Intent().putExtra("AlbumId", albumId));
        } else {
            Intent intent = new Intent(getApplicationContext(), getEditViewActivityClass());
            prepareEditIntent(intent);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Back from a page of the picker. Leaving the picker (toAlbums false) drops the selection the
     * pick would have used.
     */
    public void onBackNavigated(boolean toAlbums) {
        if (!toAlbums) {
            clearSelection();
        }
    }

    @Override
    public void handleBackPress() {
        LibraryViewFragment fragment = (LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.handleBackPress();
        }
    }

    public void setBannerVisible(boolean visible) {
        bannerVisible = visible;
    }

    /** The cloud album banner shows only where a cloud album can be offered. */
    public void refreshCloudBanner() {
        cloudAlbumBanner = isCloudAlbumSupported();
        bannerVisible = cloudAlbumBanner;
    }

    public boolean hasCloudAlbumBanner() {
        return bannerVisible && cloudAlbumBanner;
    }

    /** No location banner: the picker has no location of its photos to show. */
    public boolean hasLocationBanner() {
        return bannerVisible && !getBannerLocation().isEmpty();
    }

    public String getBannerLocation() {
        return "";
    }

    /**
     * Loads the sample album's photos into PhotoChooser (downloading the samples first when
     * needed); result gets the default sample's image id.
     */
    private static Completable loadSamplePhotos(AtomicReference<Long> result) {
        return Completable.create(new SamplePhotoLoad(result));
    }

    /**
     * Finds the sample album and hands its photos to PhotoChooser. It stores the first image id in
     * result, or null when the album has no usable photos.
     */
    private static final class SamplePhotoLoad implements CompletableOnSubscribe {
        final AtomicReference<Long> result;

        SamplePhotoLoad(AtomicReference<Long> atomicReference) {
            this.result = atomicReference;
        }

        @Override
        public void subscribe(final CompletableEmitter emitter) throws Exception {
            if (SampleImageHelper.shouldDownloadSamples()) {
                // Blocks, ignoring interrupts, until the helper is ready. Loading then continues in
                // the listener after the sample check.
                Uninterruptibles.getUninterruptibly(SampleImageHelper.getReadyFuture());
                SampleImageHelper.startSampleCheck(new SampleImageHelper.SampleDownloadListener() {
                    /*
                     * Download listener for sample photos. Only finish and error are handled. Total,
                     * file and progress callbacks do nothing.
                     */
                    @Override
                    public void onFinished() {
                        final CompletableEmitter completion = emitter;
                        // Loading reads the photo database, so it runs on the AsyncTask pool rather
                        // than in this callback.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                                loadSamplePhoto();
                                completion.onComplete();
                        });
                    }

                    @Override
                    public void onTotal(int total) {
                    }

                    @Override
                    public void onError(String message) {
                        // Logs and fails the emitter, so the load ends; a picker gone meanwhile hears nothing.
                        Log.e("activity.LibraryPickerActivity", "Sample photos download failed.");
                        emitter.tryOnError(new RuntimeException("Sample photos download failed: " + message));
                    }

                    @Override
                    public void onFileDone() {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            } else {
                // No download is needed, so the database is read directly, still on the thread pool.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        loadSamplePhoto();
                        emitter.onComplete();
                });
            }
        }

        final void loadSamplePhoto() {
            Optional<AlbumEntry> optional = findSampleBook();
            // With no sample album, neither PhotoChooser nor result is touched.
            if (optional.isPresent()) {
                List<PhotoChooser.PhotoItem> list = listSamplePhotos(optional.get().getId());
                PhotoChooser.setPhotos(list);
                // The default sample is placed at index 0, so its id becomes the result.
                result.set(list.isEmpty() ? null : list.get(0).getMediaRecord().getId());
            }
        }

        private Optional<AlbumEntry> findSampleBook() {
            for (AlbumEntry next : DatabaseHub.getPhotoTable().getAlbums(false)) {
                // Matches the name with case ignored. The first matching album wins.
                if (next.getName().equalsIgnoreCase("One Tap Makeover Sample")) {
                    return Optional.of(next);
                }
            }
            return Optional.absent();
        }

        private List<PhotoChooser.PhotoItem> listSamplePhotos(long bookId) {
            long[] imageIds = DatabaseHub.getPhotoTable().getImageIds(bookId);
            PhotoDatabase settingTable = DatabaseHub.getPhotoTable();
            EditRecordDatabase scheduleTable = DatabaseHub.getScheduleTable();
            List<PhotoChooser.PhotoItem> list = new ArrayList<>();
            PhotoChooser.PhotoItem photoItem = null;
            // Images without a media record or an edit record are skipped. If several paths contain
            // the default sample name, only the last one is kept, at the front.
            for (long imageId : imageIds) {
                MediaRecord mediaRecord = settingTable.getMediaRecord(imageId);
                EditRecord editRecord = null;
                if (mediaRecord != null) {
                    editRecord = scheduleTable.getRecord(mediaRecord.getFileId());
                }
                if (editRecord != null) {
                    if (editRecord.getFilePath().contains(SampleImageHelper.getDefaultSampleName())) {
                        photoItem = new PhotoChooser.PhotoItem(mediaRecord, editRecord, true);
                    } else {
                        list.add(new PhotoChooser.PhotoItem(mediaRecord, editRecord, true));
                    }
                }
            }
            if (photoItem != null) {
                list.add(0, photoItem);
            }
            return list;
        }
    }
}
