package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview.ItemViewTag;

/**
 * Loads the small MediaStore thumbnail of one image for a picker cell and shows it there, unless
 * the cell has been given another item meanwhile. The cell's item is Loading while the task runs
 * and Loaded once the thumbnail is shown.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ItemView> viewRef;
    private final LibraryItem item;
    private final long imageId;

    public ThumbnailLoadTask(ItemView view, LibraryItem item) {
        this(view, item, item.getImageId());
    }

    public ThumbnailLoadTask(ItemView view, long imageId) {
        this(view, view.getItem(), imageId);
    }

    private ThumbnailLoadTask(ItemView view, LibraryItem item, long imageId) {
        this.viewRef = new WeakReference<>(view);
        this.item = item;
        this.imageId = imageId;
        if (item != null) {
            item.setState(ItemViewTag.ItemState.Loading);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        ItemView view = viewRef.get();
        if (view == null || imageId < 0 || isCancelled()) {
            return null;
        }
        return MediaStore.Images.Thumbnails.getThumbnail(view.getContext().getContentResolver(),
                imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ItemView view = viewRef.get();
        if (view == null || view.getItem() != item) {
            return;
        }
        if (bitmap != null) {
            view.getImageView().setImageBitmap(bitmap);
        } else {
            view.getImageView().setImageDrawable(ItemView.badDrawable);
        }
        if (item != null) {
            item.setState(ItemViewTag.ItemState.Loaded);
        }
    }
}
