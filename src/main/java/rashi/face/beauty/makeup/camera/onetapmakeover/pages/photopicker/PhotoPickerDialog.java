/*
 * Lets the user pick photos by moving between an album list and a photo grid for the chosen album.
 * Choosing an album switches to the grid and starts an asynchronous photo load. Back returns from
 * the grid to the albums, and from the albums closes the dialog. In single-select mode, tapping a
 * photo hands it to the callback and closes the dialog. In multi-select mode, taps fill a selected
 * strip whose count is shown, and accept hands over the whole strip. While photos load, a busy
 * session from the host activity, when it offers one, stays open until the load future ends.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage.AlbumViewAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PhotoChooser;
import ui.dialogs.BaseDialog;

public final class PhotoPickerDialog extends BaseDialog {
    /**
     * Fixed at construction; decides which controls are shown and what a photo tap does.
     */
    private final boolean multiSelect;
    /**
     * Null until the first switch in onCreate, so that switch to ALBUM is never skipped.
     */
    private ViewType viewType;
    /**
     * Starts as a completed empty future, so the cancel in an ALBUM switch always has a target,
     * even before any photo load.
     */
    private ListenableFuture<List<PhotoItem>> photoLoadFuture = Futures.immediateFuture(Collections.emptyList());
    /**
     * Never null; setCallback substitutes EMPTY.
     */
    private PhotoPickerCallback callback = PhotoPickerCallback.EMPTY;
    /**
     * Set on album click and read by the PHOTO switch.
     */
    private AlbumEntry currentAlbum;

    private RecyclerView albumRecyclerView;
    private RecyclerView photoRecyclerView;
    private RecyclerView selectedRecyclerView;
    private AlbumViewAdapter albumAdapter;
    private PhotoViewAdapter photoAdapter;
    private PhotoPickerAdapter selectedAdapter;
    private TextView titleView;
    private TextView selectedTextView;
    private View backButton;
    private View acceptButton;

    public PhotoPickerDialog(Activity context, boolean multiSelect) {
        super(context, R.layout.dialog_photo_picker);
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton = findViewById(R.id.backButton);
        titleView = (TextView) findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);
        albumRecyclerView = (RecyclerView) findViewById(R.id.albumRecyclerView);
        photoRecyclerView = (RecyclerView) findViewById(R.id.photoRecyclerView);
        selectedTextView = (TextView) findViewById(R.id.selectedTextView);
        selectedRecyclerView = (RecyclerView) findViewById(R.id.selectedPhotoRecyclerView);
        // Single-select mode needs no accept button or selection strip.
        if (!multiSelect) {
            acceptButton.setVisibility(View.GONE);
            selectedTextView.setVisibility(View.GONE);
            selectedRecyclerView.setVisibility(View.GONE);
        }
        bindClickListeners();
        setupAlbumList();
        setupPhotoList();
        setupSelectedList();
        switchViewType(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true when a listener is set. The back button always has one after
        // bindClickListeners, so the back key is routed through onBackClicked.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    private void onBackClicked(View view) {
        // switchViewType returns false when already showing albums, so back closes the dialog from
        // the album list and otherwise returns to it.
        if (switchViewType(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClicked(View view) {
        // Copies the strip's items in their displayed order.
        List<PhotoSelection> result = new ArrayList<>();
        int n = selectedAdapter.getItemCount();
        for (int i = 0; i < n; i++) {
            result.add(selectedAdapter.getItem(i));
        }
        callback.onComplete(result);
        dismiss();
    }

    private void setupAlbumList() {
        albumRecyclerView.addItemDecoration(new AlbumViewAdapter.AlbumDivider(R.dimen.t1dp));
        albumAdapter = new AlbumViewAdapter(getActivity(), false);
        albumAdapter.setSelectionEnabled(true);
        albumRecyclerView.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(this::onAlbumSelected);
    }

    private void onAlbumSelected(int position) {
        // Stored before the switch because the PHOTO branch reads it.
        currentAlbum = albumAdapter.getAlbum(position).getAlbumEntry();
        switchViewType(ViewType.PHOTO);
    }

    private void setupPhotoList() {
        GridLayoutManager layout = (GridLayoutManager) photoRecyclerView.getLayoutManager();
        // The cast requires the grid's layout manager to be a GridLayoutManager; the grid uses 3
        // columns.
        layout.setSpanCount(3);
        photoRecyclerView.addItemDecoration(new PhotoViewAdapter.SpacingDecoration(R.dimen.t4dp));
        photoAdapter = new PhotoViewAdapter(getActivity());
        photoAdapter.setSelectionEnabled(true);
        photoRecyclerView.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(this::onPhotoSelected);
    }

    private void onPhotoSelected(int position) {
        if (multiSelect) {
            PhotoItem photoItem = photoAdapter.getItem(position);
            // A tap appends to the strip and leaves the dialog open.
            selectedAdapter.addItem(new PhotoSelection(photoItem.photoEntry, photoItem.photoDetail));
        } else {
            PhotoItem photoItem = photoAdapter.getItem(position);
            // Single-select hands a one-element list to the callback and closes the dialog.
            callback.onComplete(Collections.singletonList(new PhotoSelection(photoItem.photoEntry, photoItem.photoDetail)));
            dismiss();
        }
    }

    private void setupSelectedList() {
        selectedRecyclerView.addItemDecoration(new PhotoChooser.SpacingDecoration());
        selectedAdapter = new PhotoPickerAdapter(getActivity());
        selectedRecyclerView.setAdapter(selectedAdapter);
        // The count label updates on whole-data change notifications; the observer overrides only
        // onChanged.
        selectedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onChanged() {
                selectedTextView.setText("Selected (" + selectedAdapter.getItemCount() + ")");
            }
        });
    }

    /**
     * Returns false and changes nothing when the requested view is already showing; callers use
     * the result to decide on dismissal.
     */
    private boolean switchViewType(ViewType newViewType) {
        if (viewType == newViewType) {
            return false;
        }
        viewType = newViewType;
        switch (newViewType) {
            case ALBUM:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.INVISIBLE);
                updateTitle((AlbumEntry) null);
                // Reloads the albums, drops the grid's photos and cancels any photo load still
                // running.
                albumAdapter.loadAlbums();
                photoAdapter.clearPhotos();
                photoLoadFuture.cancel(true);
                break;
            case PHOTO:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.INVISIBLE);
                updateTitle(currentAlbum);
                // Old photos are cleared before a load for the current album begins; currentAlbum
                // must be set by then.
                photoAdapter.clearPhotos();
                photoLoadFuture = photoAdapter.loadPhotoList(currentAlbum.getId());
                attachPhotoLoader();
                break;
        }
        return true;
    }

    private void attachPhotoLoader() {
        Activity activity = getActivity();
        // Without a session-providing activity, nothing is attached to the load future and
        // failures go unlogged.
        if (activity instanceof SessionProvider) {
            BusySession session = ((SessionProvider) activity).openDefaultSession();
            if (session instanceof ViewHost) {
                ViewHost viewHost = (ViewHost) session;
                // The session host gets the back button, this dialog's window callback and a back
                // listener routed to onBackPressed.
                viewHost.attachViews(Collections.singleton(backButton));
                viewHost.setWindowCallback(this);
                viewHost.setEnabled(true);
                viewHost.setBackPressListener(this::onBackRequested);
            }
            FutureUtils.attach(photoLoadFuture, new DefaultFutureCallback<List<PhotoItem>>() {
                @Override
                public void onFailure(Throwable t) {
                    // A load cancelled by the ALBUM switch also reaches onFailure; only failures
                    // from other causes are logged.
                    if (!photoLoadFuture.isCancelled()) {
                        Log.e("PhotoPickerDialog", "loadPhotoListFuture failed", t);
                    }
                }

                @Override
                public void cleanup() {
                    // Closes the session opened above once the callback's cleanup runs.
                    session.close();
                }
            });
        }
    }

    /**
     * Returns true to mark the back press as handled after delegating to onBackPressed.
     */
    private boolean onBackRequested() {
        onBackPressed();
        return true;
    }

    private void updateTitle(AlbumEntry album) {
        // A null album, id -1 or an empty name all fall back to the default library title.
        if (album == null || album.getId() == -1L) {
            titleView.setText(PfCommon.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            String albumName = album.getName();
            if (!TextUtils.isEmpty(albumName)) {
                titleView.setText(albumName);
            } else {
                titleView.setText(PfCommon.getContext().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    public void setCallback(PhotoPickerCallback callback) {
        this.callback = callback == null ? PhotoPickerCallback.EMPTY : callback;
    }

    private enum ViewType {
        ALBUM,
        PHOTO
    }

    @FunctionalInterface
    public interface PhotoPickerCallback {
        /**
         * A no-op callback, used when none is set.
         */
        PhotoPickerCallback EMPTY = list -> {
        };

        void onComplete(List<PhotoSelection> photoEntry);
    }

    /**
     * Pairs a chosen media record with its edit record; both fields are final and set once.
     */
    public static final class PhotoSelection implements BaseRecyclerAdapter.ListItem {
        public final MediaRecord photo;
        public final EditRecord source;

        public PhotoSelection(MediaRecord photo, EditRecord source) {
            this.photo = photo;
            this.source = source;
        }
    }
}
