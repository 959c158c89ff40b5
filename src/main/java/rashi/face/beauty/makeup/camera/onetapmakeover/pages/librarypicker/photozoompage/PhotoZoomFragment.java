package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker.ImageLoadTask;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view.TouchImageView;

/**
 * The library picker's full-size view of one photo: it can be zoomed and panned, and a tap picks it.
 */
public class PhotoZoomFragment extends Fragment {

    /** Hears of the photo picked in the zoom view. */
    public interface OnZoomSelectedListener {
        void onImageSelected(long imageId);
    }

    private TouchImageView imageView;
    private OnZoomSelectedListener zoomSelectedListener;
    private ImageLoadTask loadTask;
    private long imageId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo_zoom, container, false);
        imageView = root.findViewById(R.id.photoZoomImage);
        imageView.setOnClickListener(v -> {
            if (zoomSelectedListener != null && imageId != -1) {
                zoomSelectedListener.onImageSelected(imageId);
            }
        });
        return root;
    }

    public void setOnZoomSelectedListener(OnZoomSelectedListener listener) {
        zoomSelectedListener = listener;
    }

    /** Shows the photo (the album only tells where it was picked); a load still running is dropped. */
    public void showImage(long albumId, long imageId) {
        this.imageId = imageId;
        load();
    }

    /** Loads the photo shown again, after the library changed. */
    public void refresh() {
        if (imageId != -1) {
            load();
        }
    }

    private void load() {
        if (imageView == null) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        imageView.setImageId(imageId);
        loadTask = new ImageLoadTask(imageView, imageId);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroyView();
    }
}
