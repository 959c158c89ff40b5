/*
 * Shows a horizontal strip of photo thumbnails and, when one is picked, moves the current makeup
 * onto that photo. A static, synchronized list of photos backs every adapter that is built. Each
 * rebuild copies that list and marks the item whose media id matches the current image. In an edit
 * view, a long press turns on selection mode with a barrier over the screen, and unlocked items
 * can then be deleted. Applying a photo is an Rx chain: storage permission, face detection, hair
 * detection, then a forced style apply. It yields an absent Optional on success, or the old makeup
 * state on failure, so the caller can fall back to the previous photo.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.SingleEmitter;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadAsserts;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.bumptech.glide.Glide;
import com.pf.common.rx.RxConverters;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;
import com.pf.ymk.engine.MakeupFaceData;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker.PhotoPickerDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.BarrierView;

/**
 * Holds only static helpers and nested types, and keeps no per-instance state.
 */
public final class PhotoChooser {
    /**
     * Shared across every adapter and screen. Adapter positions match indexes here because each
     * adapter is filled from an in-order snapshot, which lets deletion remove the same index from
     * both.
     */
    private static final List<PhotoItem> photos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Clears and refills the list under the list's own lock, so a concurrent snapshot sees either
     * the old contents or the new ones, never a mix.
     */
    public static void setPhotos(List<PhotoItem> items) {
        synchronized (photos) {
            photos.clear();
            photos.addAll(items);
        }
    }

    // Inserts the items at the front of the list, keeping their order.
    private static void prependPhotos(Iterable<PhotoItem> items) {
        // For example, with photos [C, D] and items [A, B], A goes in at 0 and B at 1, giving [A,
        // B, C, D].
        int index = 0;
        for (PhotoItem item : items) {
            photos.add(index, item);
            index++;
        }
    }

    /**
     * Adapters that were already built keep their own copies, so only later snapshots see the
     * emptied list.
     */
    public static void clearPhotos() {
        photos.clear();
    }

    /**
     * Does nothing if the activity's hangup filter does not pass. Otherwise it reveals the
     * container and wires the list and the add button.
     */
    static void init(Activity activity, View view) {
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        View container = view.findViewById(R.id.photoChooserContainer);
        container.setVisibility(View.VISIBLE);
        setupRecyclerView(activity, container);
        setupAddPhotoButton(activity, container);
    }

    /**
     * The spacing decoration is added only here, once per view. Later calls to refreshAdapter
     * replace only the adapter, so decorations do not pile up.
     */
    private static void setupRecyclerView(Activity activity, View view) {
        RecyclerView recyclerView = findRecyclerView(view);
        recyclerView.addItemDecoration(new SpacingDecoration());
        refreshAdapter(activity, recyclerView, StatusManager.getInstance().getImageId());
    }

    private static RecyclerView findRecyclerView(View view) {
        return (RecyclerView) view.findViewById(R.id.photoRecyclerView);
    }

    /**
     * Builds a new adapter each time rather than changing the old one. The selection comes from
     * the imageId passed in, and triggers are wired again on the new instance.
     */
    private static void refreshAdapter(Activity activity, RecyclerView recyclerView, long imageId) {
        PhotoAdapter photoAdapter = new PhotoAdapter(activity);
        // The pair is (copied items, index of the item whose media id equals imageId, or -1 when
        // none matches).
        Pair pair = snapshotPhotos(imageId);
        photoAdapter.replaceItems((List) pair.first);
        photoAdapter.selectSingle(((Integer) pair.second).intValue());
        // View type 0 (THUMBNAIL's ordinal) is the only type, so every tap on a thumbnail goes
        // through onThumbnailClicked.
        photoAdapter.setClickListener(PhotoAdapter.ViewType.THUMBNAIL.ordinal(),
                holder -> onThumbnailClicked(photoAdapter, activity, holder));
        // Long press, selection mode and delete work only inside an edit view. Elsewhere the
        // adapter keeps its no-op triggers, and a thumbnail tap only selects and applies.
        if (activity instanceof EditViewActivity) {
            EditViewGate gate = new EditViewGate((EditViewActivity) activity, recyclerView);
            // The delete trigger removes the item from the shared list and from the adapter first,
            // and only then calls onRemoved with whether the removed item was the selected one.
            setupTriggers(photoAdapter, gate, new SelectionTrigger(photoAdapter, gate) {
                @Override
                void onRemoved(boolean selectedRemoved) {
                    // When the selected photo was deleted, the selection has already moved to a
                    // neighbour, so that neighbour is applied if its file still exists.
                    if (selectedRemoved && photoAdapter.hasSelection()) {
                        PhotoItem item = (PhotoItem) photoAdapter.getFirstSelectedItem();
                        String path = item.editRecord.getFilePath();
                        if (new File(path).exists()) {
                            PhotoChooser.applyOnNewPhoto(activity, photoAdapter, item.mediaRecord.getId());
                        }
                    }
                }
            });
        }

        // The adapter is attached only after selection and triggers are set, so the first bind
        // already shows the right selection and trigger state.
        recyclerView.setAdapter(photoAdapter);
        RecyclerViewScrollUtils.scrollToPosition(recyclerView, ((Integer) pair.second).intValue());
    }

    /**
     * Returns true on every path, so the tap counts as handled even when it is ignored.
     */
    private static boolean onThumbnailClicked(PhotoAdapter adapter, Activity activity,
            SelectableAdapter.SelectableViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A negative position means the holder is no longer bound, and tapping the item that is
        // already selected does nothing.
        if (position >= 0 && position != adapter.getFirstSelectedPosition()) {
            PhotoItem item = adapter.getItem(position);
            String path = item.editRecord.getFilePath();
            // A photo whose file has gone is left unselected and is not applied, so the current
            // image stays.
            if (!new File(path).exists()) {
                return true;
            }
            // The new item is selected before the apply starts. If the apply fails, findItem later
            // moves the selection back.
            adapter.selectSingle(position);
            applyOnNewPhoto(activity, adapter, item.mediaRecord.getId());
            return true;
        }
        return true;
    }

    /**
     * Copies the list under its lock so that later changes to the shared list do not touch the
     * adapter's items.
     */
    private static Pair<List<PhotoItem>, Integer> snapshotPhotos(long imageId) {
        List<PhotoItem> items = new ArrayList<>();
        int selectedIndex;
        synchronized (photos) {
            int index = 0;
            selectedIndex = -1;
            for (PhotoItem item : photos) {
                items.add(item);
                // Does not stop at the first match, so with duplicate media ids the last matching
                // index wins.
                if (item.mediaRecord.getId() == imageId) {
                    selectedIndex = index;
                }
                index++;
            }
        }
        return Pair.create(items, selectedIndex);
    }

    /**
     * Wires the three gestures: a long press shows the barrier through the gate, a click in
     * selection mode releases it, and delete runs the given trigger.
     */
    private static void setupTriggers(PhotoAdapter adapter, SkuUnit.TouchGate gate,
            SelectableAdapter.Trigger deleteTrigger) {
        // The adapter's selectTrigger calls this only after selection mode has been turned on, and
        // only when photos can be deleted.
        adapter.setLongClickTrigger(new SelectableAdapter.Trigger() {
            private final BarrierView.BarrierTouchListener touchListener =
                    (view, event, handled) -> onBarrierTouch(gate, adapter, view, event, handled);

            private boolean onBarrierTouch(SkuUnit.TouchGate touchGate, PhotoAdapter photoAdapter, View view,
                    MotionEvent event, boolean handled) {
                // A touch that the barrier has already handled is passed over. Any other touch
                // releases the barrier and leaves selection mode, so tapping outside cancels
                // deletion.
                if (handled) {
                    return false;
                }
                touchGate.release();
                photoAdapter.exitSelectionMode();
                return true;
            }

            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                gate.addListener(touchListener);
                return true;
            }
        });
        // Runs from the adapter's normalTrigger after selection mode is turned off, so it only has
        // to hide the barrier.
        adapter.setClickTrigger(holder -> {
            return onGateTrigger(gate, holder);
        });
        adapter.setDeleteTrigger(deleteTrigger);
    }

    private static boolean onGateTrigger(SkuUnit.TouchGate gate, SelectableAdapter.SelectableViewHolder holder) {
        gate.release();
        return true;
    }

    /**
     * Captures the previous image id before applyEffectOnPhoto changes the current one, so that a
     * failure can go back to it.
     */
    private static void applyOnNewPhoto(Activity activity, PhotoAdapter adapter, long imageId) {
        // The raw Consumer receives the Optional; any error goes to rethrowOnFailure instead.
        long previousImageId = StatusManager.getInstance().getImageId();
        applyEffectOnPhoto(activity, imageId).subscribe(new Consumer() {
            @Override
            public void accept(Object result) throws Exception {
                handleResult((Optional) result);
            }

            // A present Optional means failure, because the applier returns the old makeup state
            // only from its error and permission paths.
            public void handleResult(Optional<MakeupState> result) {
                // On failure the previous photo is reselected and, if its file still exists, the
                // saved makeup is applied to it again.
                if (result.isPresent()) {
                    Log.e("PhotoChooser", "#applyOnNewPhoto() failed.");
                    PhotoItem lastItem = findItem(previousImageId);
                    if (lastItem != null) {
                        String path = lastItem.editRecord.getFilePath();
                        if (new File(path).exists()) {
                            applyOnPreviousPhoto(previousImageId);
                        }
                    } else {
                        Log.e("PhotoChooser", "There's no lastItem to apply effect on previous photo.");
                    }
                } else {
                    Log.d("PhotoChooser", "#applyOnNewPhoto() success.");
                }
            }

            // Despite its name, this also moves the adapter's selection to the matching position,
            // or to -1 when no item has that id. It then returns the selected item, or null.
            private PhotoItem findItem(long id) {
                int count = adapter.getItemCount();
                int position = -1;

                for (int index = 0; index < count; ++index) {
                    if (((PhotoItem) adapter.getItem(index)).mediaRecord.getId() == id) {
                        position = index;
                        break;
                    }
                }

                adapter.selectSingle(position);
                return adapter.hasSelection() ? (PhotoItem) adapter.getFirstSelectedItem() : null;
            }

            // This second apply has no further fallback; a present result is only logged.
            private void applyOnPreviousPhoto(long id) {
                PhotoChooser.applyEffectOnPhoto(activity, id).subscribe((Consumer<Optional>) result -> {
                    logPreviousResult(result);
                }, (Consumer<Throwable>) error -> {
                    logPreviousFailure(error);
                });
            }

            private void logPreviousResult(Optional result) throws Exception {
                if (result.isPresent()) {
                    Log.e("PhotoChooser", "#applyOnPreviousPhoto() failed.");
                } else {
                    Log.d("PhotoChooser", "#applyOnPreviousPhoto() success.");
                }
            }

            // Called only when the chain errors, which its own onErrorReturn normally turns into a
            // present Optional.
            private void logPreviousFailure(Throwable error) throws Exception {
                Log.e("PhotoChooser",
                        "There's a bug. Should not apply effect failed with exception. #applyOnPreviousPhoto() failed.");
                Exceptions.propagate(error);
            }
        }, error -> rethrowOnFailure(error));
    }

    /**
     * Logs the unexpected error and rethrows it from the subscriber's error handler.
     */
    private static void rethrowOnFailure(Throwable error) throws Exception {
        Log.e("PhotoChooser", "Shouldn't get exception!!!", error);
        throw Exceptions.propagate(error);
    }

    /**
     * Returns absent (read as success) without touching any state when the activity is not an edit
     * view or no session or edit data exists. Past those checks it switches the current image
     * before checking permission.
     */
    private static Single<Optional<MakeupState>> applyEffectOnPhoto(Activity activity, long imageId) {
        if (!(activity instanceof EditViewActivity)) {
            Log.e("PhotoChooser", "activity is NOT EditViewActivity.");
            return Single.just(Optional.absent());
        }
        // The makeup state is read from the session that is current before the switch, so it is
        // the look that gets carried onto the new photo.
        SessionState sessionState = StatusManager.getInstance().getCurrentImageState().getSessionState();
        if (sessionState == null) {
            Log.e("PhotoChooser", "sessionState is null.");
            return Single.just(Optional.absent());
        }
        MakeupState makeupState = sessionState.getEditData();
        if (makeupState == null) {
            Log.e("PhotoChooser", "makeupState is null.");
            return Single.just(Optional.absent());
        }
        // From here on the global image id points at the new photo. A later failure has to be
        // undone by applying the previous id again.
        StatusManager.getInstance().setImageId(imageId, (UUID) null);
        BeautifierEditCenter.getInstance().clear();
        BeautifierManager.getInstance().reloadImage(imageId);
        EditViewActivity editViewActivity = (EditViewActivity) activity;
        // A return of 0 is PERMISSION_GRANTED. Without read permission the image has already been
        // switched, so the old makeup state is returned to mark this as a failure.
        if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
            new Toasts.Builder().setShortDuration()
                    .setText(PfCommon.getContext().getResources().getText(R.string.permission_storage_fail)).show();
            return Single.just(Optional.of(makeupState));
        }
        // Resets the activity's edit state before the history base is set, so the reset cannot
        // clear the new base.
        editViewActivity.resetEditState();
        // Fetches the session again because reloadImage may have replaced it, and makes the
        // carried makeup state the starting point of the new photo's history.
        StatusManager.getInstance().getCurrentImageState().getSessionState().getEditData().getMakeupHistory()
                .setBase(makeupState);
        return new PhotoApplier(editViewActivity, makeupState).apply(imageId);
    }

    /**
     * The click goes through the activity's throttle when it has one, then through the hangup
     * filter, so a fast double tap or a dead activity does not open the picker.
     */
    private static void setupAddPhotoButton(Activity activity, View view) {
        View addButton = view.findViewById(R.id.addPhotoButton);
        ClickThrottler throttler;
        if (activity instanceof ClickThrottler.ThrottleHolder) {
            throttler = ((ClickThrottler.ThrottleHolder) activity).getThrottle();
        } else {
            throttler = null;
        }

        RecyclerView recyclerView = findRecyclerView(view);
        View.OnClickListener listener = new AddPhotoClickListener(activity, recyclerView);
        View.OnClickListener clickListener = throttler != null ? throttler.throttleClick(listener) : listener;

        addButton.setOnClickListener(HangupFilters.wrapClickListener(HangupFilters.forActivity(activity), clickListener));
    }

    /**
     * One thumbnail: the media record supplies the id that is compared with the current image, and
     * the edit record supplies the file path that is loaded and checked for existence.
     */
    public static final class PhotoItem implements BaseRecyclerAdapter.ListItem {
        final MediaRecord mediaRecord;
        final EditRecord editRecord;
        /**
         * Locked items show no delete button and are never counted as deletable.
         */
        final boolean locked;

        public PhotoItem(MediaRecord mediaRecord, EditRecord editRecord, boolean locked) {
            this.mediaRecord = mediaRecord;
            this.editRecord = editRecord;
            this.locked = locked;
        }

        public MediaRecord getMediaRecord() {
            return this.mediaRecord;
        }
    }

    /**
     * Opens the photo picker and merges what the user picks into the shared list and the visible
     * strip.
     */
    private static final class AddPhotoClickListener implements View.OnClickListener {
        private final Activity activity;
        private final RecyclerView recyclerView;

        private AddPhotoClickListener(Activity activity, RecyclerView recyclerView) {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(View view) {
            // The boolean passed to the picker comes from its own constructor; the callback
            // receives the list of selections.
            PhotoPickerDialog dialog = new PhotoPickerDialog(this.activity, true);
            dialog.setCallback(selections -> this.onPhotosPicked(selections));
            dialog.show();
        }

        /**
         * Runs after the picker returns. New photos go to the front and a fresh adapter is built.
         */
        private void onPhotosPicked(List selections) {
            Log.d("AddPhotoClickListener", "pickPhoto success.");
            // Only paths not already in the list are added, so picking an existing photo again
            // changes nothing.
            PhotoChooser.prependPhotos(toNewItems((Iterable) selections));
            PhotoAdapter adapter = (PhotoAdapter) this.recyclerView.getAdapter();
            // Keeps the current selection by media id across the rebuild, since prepending shifts
            // every old position. With no selection it passes -1, which matches no item.
            long imageId = adapter.hasSelection() ? ((PhotoItem) adapter.getFirstSelectedItem()).mediaRecord.getId() : -1L;
            PhotoChooser.refreshAdapter(this.activity, this.recyclerView, imageId);
        }

        /**
         * Each selection is compared only with items already in the shared list, not with earlier
         * selections in the same batch.
         */
        private static List<PhotoItem> toNewItems(Iterable<PhotoPickerDialog.PhotoSelection> selections) {
            List<PhotoItem> items = new ArrayList<>();
            for (PhotoPickerDialog.PhotoSelection selection : selections) {
                boolean isNew = true;
                for (PhotoItem item : PhotoChooser.photos) {
                    // Paths are compared with Preconditions2.equal on the edit record paths.
                    if (Preconditions2.equal(selection.source.getFilePath(), item.editRecord.getFilePath())) {
                        isNew = false;
                        break;
                    }
                }
                if (isNew) {
                    items.add(new PhotoItem(selection.photo, selection.source, false));
                }
            }
            return items;
        }
    }

    /**
     * Applies one makeup state to the photo that is now current. The state is required to be
     * non-null at construction and is kept for the failure result.
     */
    private static final class PhotoApplier {
        private final EditViewActivity activity;
        private final MakeupState makeupState;

        PhotoApplier(EditViewActivity activity, MakeupState makeupState) {
            this.activity = Preconditions2.checkNotNull(activity);
            this.makeupState = Preconditions2.checkNotNull(makeupState);
        }

        /**
         * Steps in order: permission on the activity's ready callback, busy session plus face
         * detection, face validation and hair detection, then the style apply on the main thread.
         * Every error ends as a present Optional holding the original makeup state.
         */
        Single<Optional<MakeupState>> apply(long imageId) {
            // Holds the busy session opened in one step so that the doFinally step can close it.
            // It stays null if the chain fails before the session is opened.
            AtomicReference<BusySession> reference = new AtomicReference<>();
            return Single.create((SingleOnSubscribe<Boolean>) this::checkPermissionOnMain)
                    .flatMap((Function<Boolean, SingleSource<List<MakeupFaceData>>>) granted -> {
                        return onPermissionGranted(reference, granted);
                    }).flatMap((Function<List<MakeupFaceData>, SingleSource<Boolean>>) faces -> {
                        return onFacesDetected(faces);
                    }).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                        releaseBusySession(reference);
                    }).flatMap((Function<Boolean, SingleSource<BeautifierTaskInfo>>) detected -> {
                        return onHairDetected(detected);
                    }).map(info -> {
                        return emptyResult(info);
                    }).onErrorReturn(error -> onDetectFailed(error));
        }

        /**
         * Waits for the activity to be ready before the permission check, so the emitter may fire
         * some time after subscription.
         */
        private void checkPermissionOnMain(SingleEmitter<Boolean> emitter) throws Exception {
            this.activity.runWhenReady((Runnable) () -> this.checkPermission(emitter));
        }

        /**
         * Emits true or an error, never false. The error becomes the failure result through
         * onErrorReturn in apply.
         */
        private void checkPermission(SingleEmitter<Boolean> emitter) {
            if (ActivityCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
                new Toasts.Builder().setShortDuration()
                        .setText(PfCommon.getContext().getResources().getText(R.string.permission_storage_fail)).show();
                emitter.onError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            } else {
                emitter.onSuccess(Boolean.valueOf(true));
            }
        }

        /**
         * Asserts the main thread because the busy session is opened on the activity. A false
         * value would break the emitter contract and is treated as a programming error.
         */
        private SingleSource<List<MakeupFaceData>> onPermissionGranted(AtomicReference<BusySession> reference, Boolean granted)
                throws Exception {
            ThreadAsserts.assertMainThread();
            if (!granted) {
                throw new AssertionError("Shouldn't get false.");
            }
            // Stores the session before face detection starts, so doFinally can close it even when
            // detection fails.
            reference.set(this.activity.openSession(0L, 0));
            return Single.create((SingleOnSubscribe<List<MakeupFaceData>>) this::detectFaces);
        }

        /**
         * Turns the face detection callback into a Single: a face list on completion, or a
         * CancellationException on failure.
         */
        private void detectFaces(SingleEmitter<List<MakeupFaceData>> emitter) throws Exception {
            StatusManager.getInstance().detectFaceAndUpdateFaceInfo(new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<MakeupFaceData> faces) {
                    Log.d("PhotoChooser", "detectFaceAndUpdateFaceInfo::faceList size=" + faces.size());
                    emitter.onSuccess(faces);
                }

                @Override
                public void onFailure() {
                    Log.e("PhotoChooser", "detectFaceAndUpdateFaceInfo::onCancel");
                    emitter.onError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });
        }

        /**
         * Asserts the main thread before touching the global face and stylist state.
         */
        private SingleSource<Boolean> onFacesDetected(List<MakeupFaceData> faces) throws Exception {
            ThreadAsserts.assertMainThread();
            // validateFaces returns true when the faces must be rejected, so this branch throws
            // and the chain ends in onErrorReturn.
            if (validateFaces(faces)) {
                Log.e("PhotoChooser", "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }
            // Only the first detected face is applied. Hair detection is then started with the
            // activity's hangup filter.
            applyFaceData(faces.get(0));
            return VenusHelper.getInstance().detectHair(HangupFilters.forActivity(this.activity), true);
        }

        /**
         * Closes the session if one was opened; with a null reference it does nothing.
         */
        private static void releaseBusySession(AtomicReference<BusySession> reference) throws Exception {
            BusySession session = reference.get();
            if (session != null) {
                session.close();
            }
        }

        /**
         * A false hair result becomes an error, so it ends as the failure result too. On success
         * the style future's result is delivered on the main thread.
         */
        private SingleSource<BeautifierTaskInfo> onHairDetected(Boolean detected) throws Exception {
            if (!detected) {
                throw new RuntimeException("Hair detect failed.");
            }
            return RxConverters.toSingle(this.applyStyle(), CallingThread.MAIN);
        }

        /**
         * Always yields absent, whatever task info arrives.
         */
        private static Optional<MakeupState> emptyResult(BeautifierTaskInfo info) throws Exception {
            return Optional.absent();
        }

        /**
         * Returns the makeup state that was carried over, so the caller can put it back on the
         * previous photo.
         */
        private Optional<MakeupState> onDetectFailed(Throwable error) throws Exception {
            Log.e("PhotoChooser", "Detect face or hair failed.", error);
            return Optional.of(this.makeupState);
        }

        /**
         * Replaces all face-related global state with this single face. It resets every stylist
         * model and cache first, and only then rebuilds the face model and refreshes the preview
         * from the new data.
         */
        private static void applyFaceData(MakeupFaceData face) {
            StatusManager.getInstance().addFace(face);
            // After addFace, the face set is narrowed to just this face.
            StatusManager.getInstance().setFaces((Collection) Collections.singletonList(face));
            BeautifierEditCenter.getInstance().setModified(false);
            BeautifierEditCenter.getInstance().setFaceData(face.getFaceRect(), face.getMakeupData(), face.getShapeOne(),
                    face.getShapeTwo(), false, BeautifierTaskInfo.newBuilder().withMakeup().build());
            VenusHelper.getInstance().resetFaceState();
            VenusHelper.getInstance().resetHairState();
            Stylist.getInstance().setPrimaryColor(face.getSettings().getPrimaryValue());
            Stylist.getInstance().setSecondaryColor(face.getSettings().getSecondaryValue());
            Stylist.getInstance().setFaceShape(face.getSettings().getFaceShape(), false);
            Stylist.getInstance().setEyeShapes(face.getSettings().getLeftEyeShape(),
                    face.getSettings().getRightEyeShape());
            Stylist.getInstance().resetEyeModel();
            Stylist.getInstance().resetEyebrow();
            Stylist.getInstance().resetLipModel();
            Stylist.getInstance().resetSkinModel();
            Stylist.clearCache();
            Stylist.getInstance().resetEffects();
            HairDyeCache.reset();
            FaceDataUnit.FeaturePointsCache.refreshFromImageState();
            FaceDataUnit.clear();
            // The face model and preview are updated last, after the caches are cleared, so they
            // are rebuilt from the new face's settings.
            Stylist.getInstance().updateFaceModel();
            Stylist.getInstance().updatePreview();
        }

        /**
         * Force-applies the carried makeup state with history, makeup and style. On success it
         * clears the applying-style flag and saves global history when the task has history.
         */
        private ListenableFuture<BeautifierTaskInfo> applyStyle() {
            BeautifierTaskInfo taskInfo = BeautifierTaskInfo.newBuilder().withHistory().withMakeup().withStyle().build();
            // Force apply makes the stylist run even if it sees the state as unchanged.
            Stylist.StylistApply request = new Stylist.StylistApply.ApplyBuilder(this.makeupState, taskInfo)
                    .setForceApply(true).build();
            return FutureUtils.attach(this.activity.applyStyle(request),
                    HangupFilters.wrapCallback(HangupFilters.forActivity(this.activity), new DefaultFutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            handleApplyResult((BeautifierTaskInfo) result);
                        }

                        public void handleApplyResult(BeautifierTaskInfo info) {
                            Log.d("PhotoChooser", "applyStyle success.");
                            // Turns off the activity's applying-style flag only on success; the
                            // failure branch only logs.
                            PhotoApplier.this.activity.setApplyingStyle(false);
                            // Checks the local taskInfo built above, not the result passed to the
                            // callback.
                            if (taskInfo.hasHistory()) {
                                FutureUtils.attachOn(PhotoApplier.this.activity.saveStateAsync(false,
                                        ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL)),
                                        HangupFilters.wrapCallback(HangupFilters.forActivity(PhotoApplier.this.activity),
                                                (FutureCallback) new DefaultFutureCallback() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        handleHistorySaved((ImageStateInfo) result);
                                                    }

                                                    public void handleHistorySaved(ImageStateInfo stateInfo) {
                                                        Log.d("SaveGlobalHistory", "save global history success");
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable error) {
                                                        Log.e("SaveGlobalHistory", "save global history failed", error);
                                                    }
                                                }), CallingThread.MAIN);
                            }
                            // Legacy mode is turned on only after a successful apply, whether or
                            // not the history save is still running.
                            KernelAccess.statusManager.setLegacyEnabled(true);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.e("PhotoChooser", "applyStyle failed.", error);
                        }
                    }));
        }

        /**
         * Returns true to reject: no faces, no image buffer for the current image at scale 1.0, or
         * an activity that fails its hangup filter. Only the first two show the no-face toast.
         */
        private boolean validateFaces(Collection<MakeupFaceData> faces) {
            if (faces.isEmpty()) {
                Log.e("PhotoChooser", "faceList is empty");
                showNoFaceWarning();
                return true;
            }
            // Checks the buffer of the image id that applyEffectOnPhoto just set, so a photo that
            // failed to load is rejected here.
            if (ViewEngine.getInstance().getImageBuffer(KernelAccess.statusManager.getImageId(), 1.0, null) == null) {
                Log.e("PhotoChooser", "srcBuffer is null");
                showNoFaceWarning();
                return true;
            }
            if (!HangupFilters.forActivity(this.activity).pass()) {
                Log.e("PhotoChooser", "Activity is dead.");
                return true;
            }
            return false;
        }

        private static void showNoFaceWarning() {
            new Toasts.Builder().setShortDuration()
                    .setText(PfCommon.getContext().getResources().getText(R.string.no_face_warning_picker)).show();
        }
    }

    /**
     * Connects the adapter's touch gate to the edit view's barrier: adding a listener shows the
     * barrier over the given view, and releasing hides it.
     */
    private static final class EditViewGate implements SkuUnit.TouchGate {
        private final EditViewActivity activity;
        private final View view;

        EditViewGate(EditViewActivity activity, View view) {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public boolean isActive() {
            return this.activity.isBarrierShown();
        }

        @Override
        public void addListener(BarrierView.BarrierTouchListener listener) {
            this.activity.showBarrier(this.view, listener);
        }

        @Override
        public void release() {
            this.activity.hideBarrier();
        }
    }

    /**
     * Thumbnail adapter with two modes. In normal mode a long press can start selection mode. In
     * selection mode a tap leaves it, and unlocked items show a delete button.
     */
    private static final class PhotoAdapter extends BaseRecyclerAdapter<PhotoItem, PhotoAdapter.ThumbnailHolder> {
        private boolean selectionMode;
        /**
         * Bound to holders in selection mode. It leaves selection mode before calling the outer
         * click trigger, so the barrier is released after the mode change.
         */
        private final SelectableAdapter.Trigger normalTrigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                PhotoAdapter.this.setSelectionMode(false);
                PhotoAdapter.this.clickTrigger.onTrigger(holder);
                return true;
            }
        };

        /**
         * Bound to holders in normal mode for long press. It returns false without changing the
         * mode when no photo can be deleted, so the long press falls through to the superclass
         * handling.
         */
        private final SelectableAdapter.Trigger selectTrigger = new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
                if (PhotoAdapter.this.hasSelectablePhotos()) {
                    PhotoAdapter.this.setSelectionMode(true);
                    PhotoAdapter.this.longClickTrigger.onTrigger(holder);
                    return true;
                }
                return false;
            }
        };
        /**
         * The three outer triggers start as no-ops and are replaced only by setupTriggers, which
         * runs for edit views alone.
         */
        private SelectableAdapter.Trigger clickTrigger = SelectableAdapter.Trigger.NONE;
        private SelectableAdapter.Trigger longClickTrigger = SelectableAdapter.Trigger.NONE;
        private SelectableAdapter.Trigger deleteTrigger = SelectableAdapter.Trigger.NONE;

        PhotoAdapter(Activity activity) {
            super(activity, Arrays.asList(PhotoAdapter.ViewType.values()));
        }

        @Override
        public void onBindViewHolder(PhotoAdapter.ThumbnailHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            PhotoItem item = this.getItem(position);
            holder.bindThumbnail(this.getActivity(), item);
            this.bindItemState(item, holder, position);
        }

        void setClickTrigger(SelectableAdapter.Trigger trigger) {
            this.clickTrigger = orNoOp(trigger);
        }

        void setLongClickTrigger(SelectableAdapter.Trigger trigger) {
            this.longClickTrigger = orNoOp(trigger);
        }

        boolean isSelectionMode() {
            return this.selectionMode;
        }

        /**
         * Does nothing when the mode is unchanged. Otherwise it rebinds every row so each holder
         * picks up the triggers for the new mode.
         */
        private void setSelectionMode(boolean selectionMode) {
            if (this.selectionMode == selectionMode) {
                return;
            }
            this.selectionMode = selectionMode;
            this.notifyDataSetChanged();
        }

        final void exitSelectionMode() {
            this.setSelectionMode(false);
        }

        void setDeleteTrigger(SelectableAdapter.Trigger trigger) {
            this.deleteTrigger = orNoOp(trigger);
        }

        /**
         * Sets the holder's triggers from the current mode. Normal mode wires long press to
         * selectTrigger; selection mode wires clicks to normalTrigger and delete only for unlocked
         * items.
         */
        private void bindItemState(PhotoItem item, ThumbnailHolder holder, int position) {
            if (this.isSelectionMode()) {
                holder.selectionTrigger = SelectableAdapter.Trigger.NONE;
                holder.normalTrigger = this.normalTrigger;
                holder.setDeleteAction(isSelectable(item) ? this.deleteTrigger : SelectableAdapter.Trigger.NONE);
            } else {
                holder.selectionTrigger = this.selectTrigger;
                holder.normalTrigger = SelectableAdapter.Trigger.NONE;
                holder.setDeleteAction(SelectableAdapter.Trigger.NONE);
            }
        }

        /**
         * With at most one item nothing can be deleted, so the last photo stays. Otherwise any
         * unlocked item is enough.
         */
        boolean hasSelectablePhotos() {
            if (this.listItems.size() <= 1) {
                return false;
            }
            for (PhotoItem item : this.listItems) {
                if (isSelectable(item)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isSelectable(PhotoItem item) {
            return !item.locked;
        }

        /**
         * Routes clicks and long presses through the triggers the adapter binds. A no-op delete
         * action hides the delete button.
         */
        static final class ThumbnailHolder extends SelectableAdapter.SelectableViewHolder {
            private final ImageView thumbnail;
            private final View deleteButton;
            private SelectableAdapter.Trigger deleteAction = SelectableAdapter.Trigger.NONE;
            private SelectableAdapter.Trigger selectionTrigger = SelectableAdapter.Trigger.NONE;
            private SelectableAdapter.Trigger normalTrigger = SelectableAdapter.Trigger.NONE;

            ThumbnailHolder(View view) {
                super(view);
                this.thumbnail = view.findViewById(R.id.thumbnail);
                this.deleteButton = this.findView(R.id.deletionButton);
                // The delete click runs whichever delete action is bound at the moment of the
                // click, so changing the mode changes what it does without setting a new listener.
                this.deleteButton.setOnClickListener(wrapClickListener(clicked -> {
                    this.onDeleteClicked(clicked);
                }));
            }

            private void onDeleteClicked(View view) {
                this.deleteAction.onTrigger(this);
            }

            void bindThumbnail(Activity activity, PhotoItem item) {
                Glide.with(activity).load(item.editRecord.getFilePath()).into(this.thumbnail);
            }

            /**
             * Any null trigger is replaced by a no-op first, so the visibility check and
             * onDeleteClicked always have a trigger to call.
             */
            void setDeleteAction(SelectableAdapter.Trigger trigger) {
                this.deleteAction = SelectableAdapter.orNoOp(trigger);
                // INVISIBLE, so the button keeps its space even when hidden.
                this.deleteButton.setVisibility(SelectableAdapter.isNoOp(this.deleteAction) ? View.INVISIBLE : View.VISIBLE);
            }

            /**
             * If the dispatch reports the click as handled, the superclass handling is skipped. In
             * normal mode normalTrigger is a no-op, so the tap reaches onThumbnailClicked.
             */
            @Override
            protected boolean fireClick() {
                return SelectableAdapter.dispatchTrigger(this, new SelectableAdapter.Trigger[]{this.normalTrigger})
                        || super.fireClick();
            }

            /**
             * Tries selectionTrigger and then normalTrigger. In each mode one of them is a no-op,
             * so only the one for the current mode can act.
             */
            @Override
            protected boolean fireLongClick() {
                return SelectableAdapter.dispatchTrigger(this,
                        new SelectableAdapter.Trigger[]{this.selectionTrigger, this.normalTrigger})
                        || super.fireLongClick();
            }
        }

        /**
         * The only view type. Its ordinal, 0, is the key the click listener is registered under.
         */
        enum ViewType implements SelectableAdapter.ViewHolderFactory<PhotoAdapter.ThumbnailHolder> {
            THUMBNAIL {
                public PhotoAdapter.ThumbnailHolder createThumbnailHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_color_picker_photo_view, parent, false);
                    return new PhotoAdapter.ThumbnailHolder(view);
                }

                @Override
                public PhotoAdapter.ThumbnailHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createThumbnailHolder(inflater, parent);
                }
            }
        }
    }

    /**
     * Delete trigger: moves the selection to fit the removal, removes the item from the shared
     * list and the adapter, and leaves selection mode once nothing else can be deleted.
     */
    private abstract static class SelectionTrigger implements SelectableAdapter.Trigger {
        private final PhotoAdapter adapter;
        private final SkuUnit.TouchGate gate;

        SelectionTrigger(PhotoAdapter adapter, SkuUnit.TouchGate gate) {
            this.adapter = adapter;
            this.gate = gate;
        }

        @Override
        public final boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            this.handleClick(holder.getAdapterPosition());
            return true;
        }

        /**
         * After the removal, if at most one item is left or only locked items remain, the barrier
         * is released and selection mode ends.
         */
        private void handleClick(int position) {
            this.updateSelection(position);
            if (this.adapter.isSelectionMode() && !this.adapter.hasSelectablePhotos()) {
                this.gate.release();
                this.adapter.exitSelectionMode();
            }
        }

        /**
         * Works out the selection index as it will be after the removal. For example, with the
         * selection at 3, removing 1 gives 2, the same photo; removing 3 gives 2, the previous
         * photo, with selectedRemoved true; with the selection at 0, removing 0 gives -1, which is
         * raised to 0.
         */
        private void updateSelection(int position) {
            int selected = this.adapter.getFirstSelectedPosition();
            boolean selectedRemoved = selected == position;
            // With nothing selected the selection is cleared and stays empty, and selectedRemoved
            // is false unless the position is also -1.
            if (selected == -1) {
                this.adapter.clearSelection();
            } else {
                if (position >= 0 && selected >= position) {
                    --selected;
                }

                this.adapter.selectSingle(selected < 0 ? 0 : selected);
            }

            // The removal happens after the selection is set, so the adjusted index points at the
            // right item once the list has shrunk.
            this.removeAt(position, selectedRemoved);
        }

        /**
         * Removes the same index from the shared list and from the adapter, which works only while
         * both hold the items in the same order.
         */
        private void removeAt(int position, boolean selectedRemoved) {
            PhotoChooser.photos.remove(position);
            this.adapter.removeItem(position);
            this.onRemoved(selectedRemoved);
        }

        abstract void onRemoved(boolean selectedRemoved);
    }

    /**
     * Puts a fixed left gap before every thumbnail except the first, so the strip starts flush
     * with its edge.
     */
    public static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing = DisplayUtils.getDimensionPixelSize(R.dimen.t2dp);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Views with no adapter position, which RecyclerView reports as -1, get no offset, the
            // same as the first item.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.set(this.spacing, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }
}
