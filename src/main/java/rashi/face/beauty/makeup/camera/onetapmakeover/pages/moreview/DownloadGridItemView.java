/*
 * Builds one row of a download grid: a title plus a horizontal menu of image frames, inflated from
 * the layout that the given layout type names. addItemWithImage decodes each image file on a
 * background thread and, back on the main thread, fills a frame and appends it to the menu. Tasks
 * share AsyncTask's serial executor, so frames land in the menu in the order they were requested.
 * How a frame is built and filled depends on the layout type fixed in the constructor: LOOK frames
 * come from a child layout with a lock icon and name, EYE_SHADOW images are added bare at a fixed
 * size, and other types use aspect-ratio frames with a shadow background.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.FixedAspectRatioFrameLayout;

public class DownloadGridItemView extends FrameLayout 
{
    private final TextView titleView;
    private final LinearLayout menuContainer;
    /**
     * Fixed by the constructor and read again by every later call to choose how frames are built
     * and filled.
     */
    DownloadGridItem.LayoutType layoutType;


    public DownloadGridItemView(Context context, DownloadGridItem.LayoutType type)
    {
        super(context);

        // A missing inflater service fails here with a NullPointerException instead of failing
        // later inside inflate.
        LayoutInflater layoutInflater = Objects.requireNonNull((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // The layout is attached to this view, so the title and menu lookups below find views
        // inside that layout.
        layoutInflater.inflate(type.getLayoutResId(), this);

        layoutType = type;

        titleView = (TextView)findViewById(R.id.DownloadItemChildTitle);
        menuContainer = (LinearLayout)findViewById(R.id.DownloadItemChildMenu);

    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void clearMenu()
    {
        menuContainer.removeAllViews();
    }
    
    /**
     * Adds the image frame and then, only when the size and file are usable, a placeholder frame;
     * for example addItem(100, 200, path) queues a 100:200 frame followed by a 26:186 empty one,
     * in that order because both tasks share the serial executor.
     */
    public void addItem(final int width, final int height, final String file)
    {
        addItemWithImage(width, height, file, null, false);
        if (width > 0 && height > 0 && file != null) {
            addPlaceholder();
        }
    }

    /**
     * Returns at once; the frame is appended to menuContainer later on the main thread once the
     * file has been decoded, and width and height matter only for non-LOOK layouts.
     */
    public void addItemWithImage(final int width, final int height, final String file, String lookName, boolean unlock)
    {
        final FixedAspectRatioFrameLayout frame;

        // LOOK frames are inflated without attaching so the task can fill in the image, name and
        // lock icon before the frame is added.
        if(layoutType == DownloadGridItem.LayoutType.LOOK)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            frame = (FixedAspectRatioFrameLayout)inflater.inflate(R.layout.view_item_download_look_child_child, menuContainer, false);
        }
        else
        {
            // Other layouts get a bare frame sized by the width:height ratio, with zero width and
            // full height in the parent.
            FixedAspectRatioFrameLayout frame1 = new FixedAspectRatioFrameLayout(getContext());
            frame1.setAspectRatio(width, height);
            frame1.setLayoutParams(new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            frame = frame1;
        }


        // Decoding happens in doInBackground off the main thread; onPostExecute runs on the main
        // thread, where touching views is allowed.
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // A null file yields a null bitmap, so onPostExecute skips all filling and appends
                // the empty frame, which is how placeholders are made.
                if (file == null) {
                    return null;
                }
                return BitmapFactory.decodeFile(file);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap, from a null file or a failed decode, leaves the frame empty but
                // it is still appended below.
                if (bitmap != null) {
                    if(layoutType == DownloadGridItem.LayoutType.LOOK)
                    {
                        ImageView imageView1 = (ImageView)frame.findViewById(R.id.imageContainer);
                        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView1.setImageBitmap(bitmap);
                        TextView textView = frame.findViewById(R.id.unlock_name);
                        // Without a look name the text view keeps whatever the inflated layout
                        // holds.
                        if (lookName != null) {
                            textView.setText(lookName);
                        }
                        // The lock icon is hidden only for unlocked items; locked ones keep the
                        // layout's default visibility.
                        if (unlock)
                        {
                          frame.findViewById(R.id.lock_icon).setVisibility(INVISIBLE);
                        }

                    }
                    else
                    {
                        // Eye shadow images skip the frame entirely and go straight into the menu
                        // at a fixed size.
                        if(layoutType == DownloadGridItem.LayoutType.EYE_SHADOW)
                        {
                            ImageView imageView1 = new ImageView(getContext());
                            imageView1.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtils.getDimensionPixelSize(R.dimen.t71dp), DisplayUtils.getDimensionPixelSize(R.dimen.t60dp)));
                            imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView1.setImageBitmap(bitmap);
                            menuContainer.addView(imageView1);
                            // The early return stops the unused frame from also being appended
                            // below.
                            return;
                        }
                        ImageView imageView = new ImageView(getContext());
                        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(bitmap);
                        frame.setBackgroundResource(R.drawable.shadow);
                        frame.addView(imageView);
                    }
                }

                // Reached for LOOK frames, filled non-LOOK frames and any frame whose bitmap is
                // null.
                menuContainer.addView(frame);
            }
        };

        // The serial executor runs decodes one at a time, so completion order and menu order
        // follow call order.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void addPlaceholder()
    {
        // Calls with a null file, so only an empty frame with a 26:186 ratio is added, or in LOOK
        // layouts an empty inflated child.
        addItemWithImage(26, 186, null, null, false);
    }
}
