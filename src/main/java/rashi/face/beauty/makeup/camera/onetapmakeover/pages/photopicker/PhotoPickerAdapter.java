/*
 * Shows the photos picked in the picker dialog as a list, each row loading its thumbnail from the
 * selection's source URI and carrying a delete button. A delete tap travels from the holder's
 * button to the adapter's shared trigger, onDeleteEvent, which moves the single selection to keep
 * it in range. New selections come in through addItem, which skips any photo whose URI is already
 * listed and then refreshes the whole list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class PhotoPickerAdapter extends BaseRecyclerAdapter<PhotoPickerDialog.PhotoSelection, PhotoPickerAdapter.PhotoPickerViewHolder> {

    @NonNull
    private final SelectableAdapter.Trigger clickListener;

    PhotoPickerAdapter(@NonNull Activity activity) {
        // One view-type factory is registered, so every row is built by inflateItem.
        super(activity, Collections.singletonList(PhotoPickerAdapter::inflateItem));
        // Created once and handed to every holder on bind, so each row's delete button reports
        // back to this adapter.
        this.clickListener = this::onDeleteEvent;
    }

    @NonNull
    private static PhotoPickerViewHolder inflateItem(@NonNull LayoutInflater inflater, @NonNull ViewGroup parentView) {
        final View content = inflater.inflate(R.layout.item_color_picker_photo_view, parentView, false);
        return new PhotoPickerViewHolder(content);
    }

    private boolean onDeleteEvent(@NonNull SelectableAdapter.SelectableViewHolder clickedHolder) {
        final int clickedItemPos = clickedHolder.getAdapterPosition();
        // Delete event
        final int oldSelectedPos = getFirstSelectedPosition();
        // A position of -1 means nothing is selected, so the selection is simply cleared rather
        // than shifted.
        if (oldSelectedPos == -1) {
            clearSelection();
        } else {
            // Shift the selection back by one when the deleted item is at or before it, never below the first item
            final int newSelectedPos = (clickedItemPos >= 0 && oldSelectedPos >= clickedItemPos) ? oldSelectedPos - 1 : oldSelectedPos;
            // For example, with the selection at 3, a click on item 1 moves it to 2, and a click
            // on item 5 leaves it at 3; a selection at 0 with item 0 clicked gives -1, which max
            // lifts back to 0.
            selectSingle(Math.max(newSelectedPos, 0));
        }
        // The clicked position is passed on even when no selection existed.
        setAccessibilityPosition(clickedItemPos);
        return true;
    }

    @Override
    public void onBindViewHolder(PhotoPickerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final PhotoPickerDialog.PhotoSelection photo = getItem(position);
        holder.loadThumbnail(getActivity(), photo);
        // Set again on every bind, so a recycled holder always reports to this adapter's trigger.
        holder.setDeleteListener(clickListener);
    }

    /**
     * Photos are de-duplicated by source URI, and a duplicate is ignored without notice. A new
     * list is assigned rather than appending in place, so an earlier reference to listItems keeps its
     * old contents.
     */
    void addItem(@NonNull PhotoPickerDialog.PhotoSelection selection) {
        // Linear scan: the first entry whose source URI equals the new one ends the call with the
        // list and the UI unchanged.
        for (PhotoPickerDialog.PhotoSelection item : listItems) {
            if (com.pf.common.base.Preconditions2.equal(item.source.getUri(), selection.source.getUri())) {
                return;
            }
        }
        List<PhotoPickerDialog.PhotoSelection> photoSelections = new ArrayList<>(listItems);
        photoSelections.add(selection);
        listItems = photoSelections;
        // A full refresh, not an insert notification, because the whole list object was swapped.
        notifyDataSetChanged();
    }



    /**
     * Row holder: keeps the thumbnail view and the delete button, and forwards delete taps to
     * whatever trigger the adapter last set.
     */
    static final class PhotoPickerViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final ImageView thumbnail;
        private final View deleteButton;
        @NonNull
        private SelectableAdapter.Trigger deleteListener = SelectableAdapter.Trigger.NONE;

        PhotoPickerViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            deleteButton = findView(R.id.deletionButton);
            // The wrapped listener ends in onDeleteClick, which passes this holder to the current
            // trigger.
            deleteButton.setOnClickListener(wrapClickListener(this::onDeleteClick));
        }

        private void onDeleteClick(@NonNull View v) {
            deleteListener.onTrigger(this);
        }

        void loadThumbnail(@NonNull Activity activity,
                                  @NonNull PhotoPickerDialog.PhotoSelection photo) {
            // Glide.with(activity) ties the request to that activity's lifecycle and loads the
            // image from the URI into this row's ImageView.
            com.bumptech.glide.Glide.with(activity).load(photo.source.getUri()).into(thumbnail);
        }

        void setDeleteListener(@Nullable SelectableAdapter.Trigger trigger) {
            // A null trigger is passed through orNoOp, so the @NonNull field keeps a usable value
            // for onDeleteClick.
            deleteListener = SelectableAdapter.orNoOp(trigger);
        }
    }

}
