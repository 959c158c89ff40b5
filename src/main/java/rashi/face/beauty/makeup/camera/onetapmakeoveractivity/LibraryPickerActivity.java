package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

/**
 * The photo picker: LibraryViewFragment shows the albums and photos, and a picked photo is opened in
 * the editor. Subclasses pick another editor and session (LibraryPickerActivityForIntent).
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    /** Set by callers that want the pick back rather than an editor. */
    static final String EXTRA_FOR_RESULT = "EXTRA_FOR_RESULT";

    private final AtomicReference<Long> defaultSampleId = new AtomicReference<>();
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

    protected void prepareEditIntent(Intent intent) {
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
        return Completable.create(new LibraryPickerActivity$3(result));
    }
}
