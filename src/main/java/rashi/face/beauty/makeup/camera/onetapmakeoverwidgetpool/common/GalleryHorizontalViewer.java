/*
 * Shows up to ten of the newest device images as thumbnails in a horizontal strip. loadImages
 * drops any load still running, then queries MediaStore images on a background PromisedTask and
 * collects mini thumbnails. Its result callback resizes the inflated image container to one child
 * per bitmap and binds each one with the shared click listener. totalCount is written by the
 * background query and read later by the callback for onPrepared. The prepare and click listeners
 * are read only when the result arrives, not when loadImages is called.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.HorizontalScrollView;

public class GalleryHorizontalViewer extends HorizontalScrollView {
    private LinearLayout imageContainer;
    private OnPrepareListener prepareListener;
    private View.OnClickListener imageClickListener;
    private PromisedTask<Void, Void, ArrayList<Bitmap>> loadTask;
    private int totalCount;

    public GalleryHorizontalViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates view_gallery_container with this scroll view as parent and keeps its
        // image_container, which showThumbnails later fills; requireNonNull throws if the inflater
        // service is unavailable.
        imageContainer = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_gallery_container, this)
                .findViewById(R.id.image_container);
    }

    public interface OnPrepareListener {
        void onInsufficientImages();
        void onPrepared(int count);
    }

    public void setOnPrepareListener(OnPrepareListener prepareListener) {
        this.prepareListener = prepareListener;
    }

    public void setOnImageClickListener(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void loadImages() {
        // A second call cancels and forgets the earlier task, so each call starts a fresh query.
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new PromisedTask<Void, Void, ArrayList<Bitmap>>() {

            @Override
            protected ArrayList<Bitmap> run(Void aVoid) {
                ArrayList<Bitmap> thumbnails = new ArrayList<>();
                ContentResolver cr = Globals.getAppContext().getContentResolver();
                String[] projection = new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                };

                // Newest first, so the ten thumbnails kept are the most recently added images that
                // load.
                String orderBy = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null, null, orderBy);
                if (null != cursor) {
                    // totalCount is the full row count, not the thumbnail count: 40 images give
                    // onPrepared(40) even though at most ten are shown.
                    totalCount = cursor.getCount();
                    // With fewer than five rows no thumbnail is loaded, so the callback receives
                    // an empty list and reports insufficient images.
                    if (cursor.getCount() >= 5) {
                        while (cursor.moveToNext()) {
                            try {
                                int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                File imgFile = new File(cursor.getString(dataIndex));
                                // A row whose path has no parent directory is skipped and does not
                                // count toward the ten.
                                if (null != imgFile.getParent()) {
                                    long image_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                                    try {
                                        // A StackOverflowError while reading a thumbnail is logged
                                        // and that image is left out; any other exception in the
                                        // row skips the row through the outer catch.
                                        Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(Globals.getAppContext().getContentResolver(), image_id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                        thumbnails.add(thumb);
                                    } catch (StackOverflowError e) {
                                        Log.e("GalleryHorizontalViewer", "android.media.ExifInterface stack overflow");
                                    }
                                    // At most ten thumbnails are shown
                                    if (thumbnails.size() == 10) {
                                        break;
                                    }
                                }
                            } catch (Exception e){}
                        }
                    }
                    // Reached after the loop ends or after the break at ten thumbnails.
                    cursor.close();
                }
                return thumbnails;
            }
        }.execute(null);

        loadTask.then(new PromisedTask.ResultCallback<ArrayList<Bitmap>>() {
            @Override
            protected void onDone(ArrayList<Bitmap> result) {
                showThumbnails(result);
            }

            protected void showThumbnails(ArrayList<Bitmap> bitmaps) {
                // Without a container nothing is bound and neither listener method is called.
                if (null == imageContainer) return;
                // At least six bitmaps are needed, so the strip shows six to ten thumbnails;
                // exactly five counts as insufficient.
                if (null != bitmaps && bitmaps.size() > 5) {
                    if (prepareListener != null) {
                        prepareListener.onPrepared(totalCount);
                    }

                    // Grow or shrink the container so it holds one item view per bitmap
                    int readyCount = imageContainer.getChildCount();
                    // Example: 8 existing children and 6 bitmaps give -2, and removeViews(6, 2)
                    // drops the last two so indexes 0 to 5 remain for binding; 0 children and 10
                    // bitmaps inflate ten item views.
                    int requiredCount = bitmaps.size() - readyCount;
                    if (requiredCount > 0) {
                        for (int i = 0; i < requiredCount; i++) {
                            View newView = Objects.requireNonNull((LayoutInflater) imageContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.view_item_gallery_image, imageContainer, false);
                            imageContainer.addView(newView);
                        }
                    } else if (requiredCount < 0) {
                        int startIndex = bitmaps.size();
                        imageContainer.removeViews(startIndex, Math.abs(requiredCount));
                    }
                    // Each item view must contain display_image, or findViewById returns null
                    // here.
                    for (int i = 0; i < bitmaps.size(); i++) {
                        View viewAtIndex = imageContainer.getChildAt(i);
                        ImageView displayImage = viewAtIndex.findViewById(R.id.display_image);
                        displayImage.setImageBitmap(bitmaps.get(i));
                        displayImage.setOnClickListener(imageClickListener);
                    }
                } else {
                    if (prepareListener != null) {
                        prepareListener.onInsufficientImages();
                    }
                    Log.d("GalleryHorizontalViewer", "Query result is less than 3 and don't show Gallery view");
                }
            }
        });
    }
}
