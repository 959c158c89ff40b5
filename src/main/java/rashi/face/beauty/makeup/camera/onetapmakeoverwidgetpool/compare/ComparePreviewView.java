package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Covers the editor's image with a still picture (the photo as it was) while the compare button is
 * held. A bitmap handed in before the view exists is shown once it is created.
 */
public class ComparePreviewView extends Fragment {
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Lets go of the bitmap; its owner recycles it.
     */
    public void release() {
        bitmap = null;
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageView = null;
    }
}
