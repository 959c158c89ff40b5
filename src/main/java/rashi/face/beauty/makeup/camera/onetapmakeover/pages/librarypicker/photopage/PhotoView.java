/*
 * A three-column grid of photos from one album that handles taps, long presses and drag gestures.
 * A tap either opens the zoom view, toggles selection in SELECT mode, opens a new post with the
 * photo, or reports the photo's album to LibraryPickerActivity. A long press starts gesture
 * selection: it sets an anchor position and the touch listener then selects or deselects every
 * cell between the anchor and the finger. Selection state lives in PhotoViewAdapter, and each
 * change is also mirrored onto the cell's icon; the toggle listener hears about every change.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PhotoPickerAdapter;

import java.io.File;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.CursorUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.IntentExtras;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LibraryPickerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

public final class PhotoView extends RecyclerView {
    /**
     * Created in init and used by every public method, so none of them may be called before init
     * has run.
     */
    private PhotoViewAdapter adapter;

    private boolean gotoZoomView;
    private boolean zoomEnabled;
    private Mode mode;

    // States that use when extends selection with gesture
    public enum GestureSelectMode {NONE, SELECT, DESELECT}

    private OnToggleItemSelectionListener toggleListener;
    private OnEnableGestureSelectionListener gestureListener;
    /**
     * gestureAnchor is where the long press began, and lastGestureIndex is the cell the finger was
     * over at the last processed move.
     */
    private int gestureAnchor, lastGestureIndex;
    private GestureSelectMode gestureSelectMode;

    /**
     * Adapter position of the last tapped or long-pressed photo; getSelectedItemPosition reports
     * it only while the selection is not empty.
     */
    private int selectedIndex;

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        mode = Mode.NORMAL;
        gestureSelectMode = GestureSelectMode.NONE;

        // In the layout editor only the modes are set; the activity cast and the adapter setup are
        // skipped.
        if (isInEditMode())
            return;

        final LibraryPickerActivity activity = (LibraryPickerActivity) context;

        GridLayoutManager mGridLayoutManager;
        mGridLayoutManager = new GridLayoutManager(context, 3);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take all three columns, so each header sits on its own row above its
                // photos.
                return adapter.isHeaderPosition(position) ? 3 : 1;
            }
        });
        mGridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(mGridLayoutManager);

        int itemDecorationSpacing = R.dimen.t4dp;

        addItemDecoration(new PhotoPickerAdapter.SpacingItemDecoration(itemDecorationSpacing));
        adapter = new PhotoViewAdapter(activity, this, CameraCtrl.CameraConfig.get());
        // Stable ids let RecyclerView match rows by id across data changes.
        adapter.setHasStableIds(true);

        setAdapter(adapter);

        // Handles taps on photo items.
        adapter.setOnItemClickListener(new PhotoViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tap is ignored when the activity's hangup filter does not pass.
                if (!com.pf.common.utility.HangupFilters.forActivity(activity).pass()) {
                    return;
                }
                ViewHolder vh = PhotoView.this.findViewHolderForAdapterPosition(position);
                // Cells of view type 0 are ignored; only other view types are treated as
                // PhotoViewHolder.
                if (vh != null && vh.getItemViewType() != 0) {
                    selectedIndex = position;
                    PhotoItemView itemView = ((PhotoViewAdapter.PhotoViewHolder) vh).getPhotoItemView();

                    long itemId = itemView.getItem().getImageId();
                    // With zoom disabled and NORMAL mode, a tap opens the zoom view, using the
                    // StatusManager image stamp as the album id.
                    if (!zoomEnabled && mode == Mode.NORMAL) {
                        LibraryViewFragment libraryFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                        libraryFragment.showPhotoZoomView(StatusManager.getInstance().getImageStamp(), itemId, true);
                    } else {
                        // Stops if the photo no longer exists according to CursorUtils.
                        if (!CursorUtils.checkPhotoExists(activity, itemId)) {
                            return;
                        }

                        // Stores the first visible position through setFaceIndex before the
                        // selection or pick is handled.
                        StatusManager.getInstance().setFaceIndex(getFirstVisiblePosition());

                        if (mode == Mode.SELECT) {
                            // If in select mode, update the selection
                            boolean select;
                            List<Long> selectedIds = adapter.getSelectedIds();
                            // Toggles the photo: if it is already selected it is deselected,
                            // otherwise selected, and the cell icon follows.
                            if (selectedIds.contains(itemId)) {
                                select = false;
                                adapter.deselectPhoto(itemId);
                            } else {
                                select = true;
                                adapter.selectPhoto(itemId);
                            }
                            itemView.setSelected(select);
                            if (toggleListener != null) {
                                toggleListener.onItemToggled();
                            }
                        } else if (activity.getString(R.string.target_BCPost).equalsIgnoreCase(IntentExtras.getActivityString(activity, "target", null))) {
                            openPhotoAndFinish(activity, itemId);
                        } else {
                            // Otherwise pass the record's album id to the activity
                            MediaRecord mediaRecord = DatabaseHub.getPhotoTable().getMediaRecord(itemId);
                            if (mediaRecord == null)
                                return;

                            long albumId = mediaRecord.getAlbumId();
                            // Only the album id of the record reaches the activity, not the photo
                            // id.
                            activity.onPhotoPicked(albumId);
                        }
                    }
                }
            }
        });


        // When user long press an item, start to select multiple items
        adapter.setOnItemLongClickListener(new PhotoViewAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {

                ViewHolder vh = PhotoView.this.findViewHolderForAdapterPosition(position);
                if (vh != null && vh.getItemViewType() != 0) {
                    gestureAnchor = position;
                    lastGestureIndex = position;
                    selectedIndex = position;

                    if (gestureListener != null) {
                        gestureListener.onGestureSelectionEnabled();
                    }
                    PhotoItemView itemView = ((PhotoViewAdapter.PhotoViewHolder) vh).getPhotoItemView();
                    long imageId = itemView.getItem().getImageId();
                    // The state of the pressed photo fixes the whole gesture: a selected photo
                    // starts a DESELECT drag, an unselected one a SELECT drag.
                    gestureSelectMode = adapter.getSelectedIds().contains(imageId) ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                    if (gestureSelectMode == GestureSelectMode.SELECT) {
                        adapter.selectPhoto(imageId);
                        itemView.setSelected(true);
                    } else {
                        adapter.deselectPhoto(imageId);
                        itemView.setSelected(false);
                    }
                    if (toggleListener != null) {
                        toggleListener.onItemToggled();
                    }
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // No gesture is active
                if (gestureSelectMode == GestureSelectMode.NONE) {
                    // Returning false when no gesture is active leaves normal scrolling and clicks
                    // untouched.
                    return false;
                }

                int action = event.getActionMasked();
                // Lifting or cancelling the finger ends the gesture; later moves pass through
                // again until the next long press.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gestureSelectMode = GestureSelectMode.NONE;
                    return false;
                }

                // Get item position that under finger
                int curX = (int) event.getX();
                int curY = (int) event.getY();
                View itemUnderFinger = findChildViewUnder(curX, curY);
                int currentSelectedIndex = getChildAdapterPosition(itemUnderFinger);

                List<Long> selectedList = adapter.getSelectedIds();
                int firstVisiblePosition = getFirstVisiblePosition();

                // Returning true here still consumes the move, so the grid does not scroll during
                // a gesture.
                if (currentSelectedIndex == lastGestureIndex || currentSelectedIndex == NO_POSITION) {
                    // finger is still in the same item or invalid item
                    return true;
                }

                // Check if multiple selection.
                int minIndex = Math.min(currentSelectedIndex, lastGestureIndex);
                int maxIndex = Math.max(currentSelectedIndex, lastGestureIndex);
                for (int i = minIndex; i <= maxIndex; ++i) {
                    GestureSelectMode currentSelectMode = gestureSelectMode;
                    // Cells farther from the anchor than the finger, but no farther than the last
                    // position, get the opposite mode. Example: anchor 5, last 9, finger now on 7,
                    // mode SELECT; the loop runs 7 to 9, and 8 and 9 (distances 3 and 4, above 2
                    // and at most 4) are deselected while 7 stays selected. Moving on from 9 to 11
                    // gives distances 4 to 6, none above 6, so all three are selected.
                    if ((Math.abs(i - gestureAnchor) > Math.abs(currentSelectedIndex - gestureAnchor)) &&
                            Math.abs(i - gestureAnchor) <= Math.abs(lastGestureIndex - gestureAnchor)) {
                        // If the item is out of the new selected range (index from anchor to finger),
                        // invert its selected state.
                        currentSelectMode = (currentSelectMode == GestureSelectMode.SELECT) ? GestureSelectMode.DESELECT : GestureSelectMode.SELECT;
                    }

                    // The child index is found by subtracting the first visible position; cells
                    // that are not on screen give no CardView and are skipped.
                    if (!(getChildAt(i - firstVisiblePosition) instanceof CardView))
                        continue;
                    CardView cardUnderFinger = (CardView) getChildAt(i - firstVisiblePosition);
                    if (cardUnderFinger == null) {
                        continue;
                    }

                    // Only a card whose first child is a PhotoItemView counts, which leaves out
                    // headers and other card content.
                    View viewUnderFinger = cardUnderFinger.getChildAt(0);
                    if (!(viewUnderFinger instanceof PhotoItemView)) {
                        continue;
                    }
                    PhotoItemView item = (PhotoItemView) viewUnderFinger;
                    long imageId = item.getItem().getImageId();

                    boolean isSelected = selectedList.contains(imageId);
                    // A cell already in the target state is left alone, so going over the same
                    // cell twice changes nothing.
                    if (currentSelectMode == GestureSelectMode.SELECT && !isSelected) {
                        adapter.selectPhoto(imageId);
                        item.setSelected(true);
                    } else if (currentSelectMode == GestureSelectMode.DESELECT && isSelected) {
                        adapter.deselectPhoto(imageId);
                        item.setSelected(false);
                    }
                }

                // Saved only after the whole range is handled, so the next move compares against
                // this cell.
                lastGestureIndex = currentSelectedIndex;

                if (toggleListener != null) {
                    toggleListener.onItemToggled();
                }
                return true;
            }
        });
    }


    public int getFirstVisiblePosition() {
        // Assumes the layout manager is the GridLayoutManager set in init.
        return ((GridLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition() {
        // With nothing selected it returns NO_POSITION, even when selectedIndex still holds an old
        // position.
        if (adapter.getSelectedIds().size() == 0)
            return NO_POSITION;

        return selectedIndex;
    }


    private static void openPhotoAndFinish(Activity activity, long photoId) {
        PhotoDatabase hub = DatabaseHub.getPhotoTable();
        String photoPath = hub.getImagePath(photoId);
        // The image path from the photo table is turned into a file URI string for the create-post
        // intent.
        Intents.openCreatePostWithImage(activity, new File(photoPath).toURI().toString());
        activity.finish();
    }

    public void loadAlbum(long albumId, int orientation) {
        adapter.loadPhotos(albumId, orientation);
    }

    public void clearSelection() {
        // Hands off to the adapter's reset.
        adapter.reset();
    }

    public void refresh() {
        // Only pauses the adapter's ad; nothing else is reloaded.
        adapter.pauseAd();
    }

    public void setEnableTileAD(boolean enable) {
        adapter.setAdEnabled(enable);
    }

    public void reload() {
        // Calls the adapter's onDestroy.
        adapter.onDestroy();
    }

    public void setMode(Mode m) {
        mode = m;
        // The adapter gets the matching selection flag, true only for SELECT.
        adapter.setSelectionMode(mode == Mode.SELECT);
    }

    public void setOnToggleItemSelectionListener(OnToggleItemSelectionListener listener) {
        toggleListener = listener;
    }

    public void setOnEnableGestureSelectionListener(OnEnableGestureSelectionListener listener) {
        gestureListener = listener;
    }

    public void setIsGotoZoomView(boolean gotoZoomView) {
        this.gotoZoomView = gotoZoomView;
    }

    public void setIsZoomEnabled(boolean enable) {
        zoomEnabled = enable;
        // While zoom is enabled, taps skip the zoom view and go to the select, post or pick
        // branch, and the adapter is told the cells are selectable.
        adapter.setSelectable(enable);
    }

    public interface OnToggleItemSelectionListener {
        void onItemToggled();
    }

    public interface OnEnableGestureSelectionListener {
        void onGestureSelectionEnabled();
    }

    public enum Mode {
        NORMAL, SELECT
    }
}
