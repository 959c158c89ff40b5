/*
 * Shows a grid of local photos and videos, optionally preceded by a live camera tile at position 0
 * that shifts every photo index up by one. getPhoto, getItemId and getItemCount apply that offset,
 * and the camera holder creates the CameraPreviewFragment the adapter later binds. In selection
 * mode 1, every photo cell shares one click listener that reads the file path and video flag from
 * view tags set during binding. It then keeps an ordered list of selected paths, at most one video
 * and a capped photo count, and updates mask and checkmark views directly. Mode 0 just forwards
 * the clicked adapter position to the item click listener.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.CameraPreviewFragment;
import com.torletro.beautycircle.controller.beans.Photo;
import com.torletro.beautycircle.controller.storage.StorageChecker;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import w.PfImageView;

public class PhotoPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Photo> photos;
    private boolean hasCameraTile = false;
    private Activity activity;

    private int selectionMode = 0; // 0: no selection; 1:with selection drawable
    /**
     * Photo cap used only in selection mode; videos are limited separately to one.
     */
    private int maxSelectionCount = 10;
    /**
     * Insertion order matters: a path's index plus one is the number shown on a TextView
     * checkmark. Null until setSelectionMode(1) is called.
     */
    private List<String> selectedPaths;
    private OnSelectionChangedListener selectionListener;
    private OnItemClickListener itemClickListener = null;
    private View.OnClickListener selectionClickListener;
    private String limitMessage;
    private int selectedPhotoCount;
    private int selectedVideoCount;
    public CameraPreviewFragment cameraFragment;

    public PhotoPickerAdapter(Activity activity, List<Photo> dataSet) {
        photos = dataSet;
        this.activity = activity;
    }

    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        /**
         * Retrieve any offsets for the given item. Each field of <code>outRect</code> specifies
         * the number of pixels that the item view should be inset by, similar to padding or margin.
         * The default implementation sets the bounds of outRect to 0 and returns.
         * <p>
         * If this ItemDecoration does not affect the positioning of item views, it should set
         * all four fields of <code>outRect</code> (left, top, right, bottom) to zero
         * before returning.
         *
         * @param outRect Rect to receive the output.
         * @param view    The child view to decorate
         * @param parent  RecyclerView this ItemDecoration is decorating
         * @param state   The current state of RecyclerView.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each side gets half the spacing, so two neighbouring items are a full spacing apart
            // and the outer edges get half. With 8 px, each side is 4 px and gaps are 8 px;
            // integer division turns 7 px into 3 px per side and 6 px gaps.
            outRect.left = spacing / 2;
            outRect.right = spacing /2;
            outRect.bottom = spacing /2;
            outRect.top = spacing /2;
        }

        public SpacingItemDecoration(int spacing) {
            // The argument is converted to pixels by DisplayUtils.getDimensionPixelSize before
            // being stored.
            this.spacing = DisplayUtils.getDimensionPixelSize(spacing);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.item_camera_layout, parent, false);
            // The camera holder is built with the inflater and parent because its constructor
            // inflates the camera fragment's view into the tile.
            return new CameraViewHolder(view, inflater, parent);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_photo_layout, parent, false);
            return new PhotoViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the camera tile, and only when hasCameraTile is set; every other
        // position is a photo cell.
        return position == 0 && hasCameraTile ?  0 : 1;
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0 && holder instanceof CameraViewHolder ) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time rather than captured at bind time, so
                        // it stays correct after items move; it includes the camera tile offset.
                        itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
            // cameraFragment is assigned when the camera holder is created, which RecyclerView
            // always does before binding it.
            cameraFragment.bindActivity(activity);
        } else if (holder instanceof PhotoViewHolder) {
            final Photo photo = getPhoto(position);
            PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
            if (photo.isVideo())
                photoHolder.videoIcon.setVisibility(View.VISIBLE);
            else
                photoHolder.videoIcon.setVisibility(View.GONE);
    
            if (selectionMode == 1) {
                photoHolder.wrapLayout.setOnClickListener(selectionClickListener);
                // These tags are how the shared selectionClickListener learns the cell's file path
                // and whether it is a video, since that listener has no position.
                photoHolder.image.setTag(photo.getPath());
                photoHolder.videoIcon.setTag(photo.isVideo());
                // Selection is matched by file path, not position, so the state survives scrolling
                // and view recycling.
                if (selectedPaths != null && selectedPaths.contains(photo.getPath())) {
                    if (photoHolder.checkmark instanceof ImageView) {
                        ((ImageView)photoHolder.checkmark).setSelected(true);
                    } else if (photoHolder.checkmark instanceof TextView) {
                        ((TextView)photoHolder.checkmark).setText(String.valueOf(selectedPaths.indexOf(photo.getPath()) + 1));
                    }
                    photoHolder.checkmark.setVisibility(View.VISIBLE);
                    photoHolder.mask.setVisibility(View.VISIBLE);
                } else {
                    // An ImageView checkmark stays visible in both states and only its selected
                    // state changes; a numbered TextView checkmark is hidden when the photo is not
                    // selected.
                    if (photoHolder.checkmark instanceof ImageView) {
                        photoHolder.checkmark.setVisibility(View.VISIBLE);
                        ((ImageView) photoHolder.checkmark).setSelected(false);
                    } else if (photoHolder.checkmark instanceof TextView) {
                        ((TextView)photoHolder.checkmark).setVisibility(View.GONE);
                    }
                    photoHolder.mask.setVisibility(View.GONE);
                }
            } else {
                // A new listener is created on each bind so it captures the holder being bound.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
                photoHolder.checkmark.setVisibility(View.GONE);
            }
            try {
                // Photos are loaded straight from their file path; an IllegalStateException from
                // the image view is logged and the cell keeps its previous image.
                photoHolder.image.setImageURI(Uri.fromFile(new File(photo.getPath())));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public Photo getPhoto(int position){
        if (hasCameraTile)
            return position == 0 ? null : photos.get(position - 1);
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (hasCameraTile)
            return position == 0 ? 0 : photos.get(position - 1).getId();
        return photos.get(position).getId();
    }

    @Override
    public int getItemCount() {
        if (hasCameraTile)
            return photos.size()+1;
        return photos.size();
    }

    public void setHasCameraTile(boolean b) {
        hasCameraTile = b;
    }

    public boolean hasCameraTile() {
        return hasCameraTile;
    }

    public void setMaxSelectionCount(int c) {
        maxSelectionCount = c;
    }

    public void setSelectionListener(OnSelectionChangedListener l) {
        selectionListener = l;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }



    public List<String> getSelectedPaths() {
        // Returns the adapter's own list, not a copy, so later selections show up in it; it is
        // null before selection mode 1 is set.
        return selectedPaths;
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (selectionMode == 1) {
            // Each switch to mode 1 starts a fresh, empty selection with both counters reset.
            createSelectionClickListener();
        }
    }

    public void setLimitMessage(String message){
        limitMessage = message;
    }

    private void createSelectionClickListener() {
        selectedPaths = new ArrayList<String>();
        selectedPhotoCount = 0;
        selectedVideoCount = 0;

        selectionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filePath = v.findViewById(R.id.imageview_photo).getTag().toString();
                boolean isVideo = v.findViewById(R.id.video_play_icon).getTag().equals(Boolean.TRUE);
                // Clicking an already selected path deselects it, decrementing the counter that
                // matches its media type.
                if (selectedPaths.contains(filePath)) {
                    if (isVideo){
                        --selectedVideoCount;
                    } else {
                        --selectedPhotoCount;
                    }
                    selectedPaths.remove(filePath);
                    v.findViewById(R.id.mask).setVisibility(View.GONE);
                    View checkmark = v.findViewById(R.id.checkmark);
                    if (checkmark instanceof ImageView) {
                        ((ImageView)checkmark).setSelected(false);
                    } else if (checkmark instanceof TextView) {
                        checkmark.setVisibility(View.GONE);
                        // Removing a path shifts the index of every later path, so the numbers on
                        // visible siblings are rewritten. With [a, b, c] selected, removing a
                        // changes b from 2 to 1 and c from 3 to 2.
                        updateCheckmarks((ViewGroup)v.getParent());
                    }
                } else {
                    if (isVideo ) {
                        // StorageChecker decides whether this video may be selected; when it
                        // returns false, the click changes nothing.
                        if (!StorageChecker.check(activity, filePath, null)) {
                            return;
                        }
                        // Only one video can be selected at a time; a second one shows a toast and
                        // is refused.
                        if (selectedVideoCount >= 1) {
                            Toast.makeText(activity, R.string.bc_photo_picker_video_restriction, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            ++selectedVideoCount;
                        }
                    } else {
                        // The cap check runs only when limitMessage is set. With the default cap
                        // of 10 and a message set, the 11th photo is refused and the toast is
                        // shown.
                        if (selectedPhotoCount + 1 > maxSelectionCount && limitMessage != null) {
                            Toasts.showToast(activity, limitMessage, Toast.LENGTH_SHORT);
                            return;
                        }
                        ++selectedPhotoCount;
                    }
                    selectedPaths.add(filePath);
                    v.findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    View checkmark = v.findViewById(R.id.checkmark);
                    if (checkmark instanceof ImageView) {
                        ((ImageView)checkmark).setSelected(true);
                    } else if (checkmark instanceof TextView) {
                        checkmark.setVisibility(View.VISIBLE);
                        ((TextView)checkmark).setText(String.valueOf(selectedPaths.indexOf(filePath) + 1));
                    }
                }
                // The listener is notified after every accepted select or deselect, but not when a
                // click is refused.
                if(selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            }
        };
    }

    private void updateCheckmarks(ViewGroup parent) {
        // Only direct children of the RecyclerView whose id is wrap_layout are updated; off-screen
        // cells are renumbered later by onBindViewHolder.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View wrapLayout = parent.getChildAt(i);
            if (wrapLayout.getId() == R.id.wrap_layout) {
                String filePath = wrapLayout.findViewById(R.id.imageview_photo).getTag().toString();
                View checkmark = wrapLayout.findViewById(R.id.checkmark);
                if (selectedPaths.contains(filePath)) {
                    ((TextView)checkmark).setText(String.valueOf(selectedPaths.indexOf(filePath) + 1));
                }
            }
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged();
    }

    private class CameraViewHolder extends RecyclerView.ViewHolder {
        public CameraViewHolder(View itemView, LayoutInflater inflater, ViewGroup parent) {
            super(itemView);
            itemView.setTag(null);
            // Each new camera holder replaces the adapter's cameraFragment, so the adapter only
            // references the most recently created tile's fragment.
            cameraFragment = new CameraPreviewFragment();
            // The fragment's onCreateView is called directly, and the returned view is added into
            // the tile's container instead of going through a fragment transaction.
            View view = cameraFragment.onCreateView(inflater, parent, null);
            ((ViewGroup)itemView.findViewById(R.id.bc_camera_preview_tile)).addView(view);
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PfImageView image;
        private ImageView videoIcon;
        private FrameLayout wrapLayout;
        private View checkmark, mask;
        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (PfImageView) itemView.findViewById(R.id.imageview_photo);
            videoIcon = (ImageView) itemView.findViewById(R.id.video_play_icon);
            checkmark = itemView.findViewById(R.id.checkmark);
            mask = itemView.findViewById(R.id.mask);
            wrapLayout = (FrameLayout) itemView.findViewById(R.id.wrap_layout);
        }
    }
}
