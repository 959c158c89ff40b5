/*
 * Loads one photo for a TouchImageView off the main thread. doInBackground looks up the stored
 * path for imageId through DatabaseHub and decodes it with BitmapDecoder, and onPostExecute hands
 * the result to applyResult on the main thread. applyResult sets the bitmap only if the view still
 * carries the same image id, so a view reused for another photo keeps its newer content. The
 * listener hears onFinish after each completed run, whether or not the bitmap was applied, and
 * onCancel on cancellation; this class never calls onStart.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.imageworker;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.LifecycleListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view.TouchImageView;

public class ImageLoadTask extends AsyncTask<Void, Void, Boolean>
{
    private static final PhotoDatabase database = DatabaseHub.getPhotoTable();
    private final long imageId;
    private final TouchImageView imageView;
    private final LifecycleListener listener;
    private Bitmap bitmap;
    /**
     * Supplies a listener whose callbacks do nothing, for callers that need no notice of
     * completion.
     */
    public ImageLoadTask(TouchImageView imageView, long imageId)
    {
        this(imageView, imageId, new LifecycleListener()
        {
            @Override
            public void onStart() {}
            @Override
            public void onFinish() {}
            @Override
            public void onCancel() {}
        });
    }

    public ImageLoadTask(TouchImageView imageView, long imageId, LifecycleListener listener)
    {
        this.imageView = imageView;
        this.imageId = imageId;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return decodeBitmap(params);
    }

    /**
     * Protected, so subclasses can override it. Returns false only when cancellation is seen
     * before the database lookup.
     */
    protected Boolean decodeBitmap(Void... params)
    {
        if (isCancelled())
            return false;
        long id = imageId;
        // A null path leaves bitmap null but still returns true, so applyResult sets a null bitmap
        // and reports onFinish.
        String fileName = DatabaseHub.getPhotoTable().getImagePath(id);
        if (fileName != null)
        {
            bitmap = BitmapDecoder.decode(fileName,false);
        }
        return true;
    }

    @Override
    protected void onCancelled()
    {
        listener.onCancel();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        applyResult(result);
    }

    protected void applyResult(Boolean result)
    {
        // The view may have been given another id since this task began, e.g. a task for id 7
        // finishing after the view switched to id 9; the decoded bitmap is then dropped.
        long controlId = imageView.getImageId();
        if (imageId != controlId)
        {
            listener.onFinish();
            return;
        }

        // A false result carries no bitmap, so the view is left as it is.
        if (!result)
        {
            listener.onFinish();
            return;
        }

        imageView.setImageBitmap(bitmap);
        // onFinish is reported only after the bitmap is set on the matching view.
        listener.onFinish();
    }
}
