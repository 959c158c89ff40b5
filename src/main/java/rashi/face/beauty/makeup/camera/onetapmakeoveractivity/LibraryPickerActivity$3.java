package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecordDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PhotoChooser;

/**
 * Finds the sample album and hands its photos to PhotoChooser. It stores the first image id in
 * result, or null when the album has no usable photos.
 */
final class LibraryPickerActivity$3 implements CompletableOnSubscribe {
    final AtomicReference result;


    LibraryPickerActivity$3(AtomicReference atomicReference) {
        this.result = atomicReference;
    }

    @Override
    public void subscribe(CompletableEmitter emitter) throws Exception {
        if (SampleImageHelper.shouldDownloadSamples()) {
            // Blocks, ignoring interrupts, until the helper is ready. Loading then continues in
            // the listener after the sample check.
            Uninterruptibles.getUninterruptibly(SampleImageHelper.getReadyFuture());
            SampleImageHelper.startSampleCheck(new LibraryPickerActivity$3$1(this, emitter));
        } else {
            // No download is needed, so the database is read directly, still on the thread pool.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    loadSamplePhoto();
                    emitter.onComplete();
            });
        }
    }

    final void loadSamplePhoto() {
        Optional<AlbumEntry> optional = findSampleBook();
        // With no sample album, neither PhotoChooser nor result is touched.
        if (optional.isPresent()) {
            List<PhotoChooser.PhotoItem> list = listSamplePhotos(optional.get().getId());
            PhotoChooser.photos(list);
            // The default sample is placed at index 0, so its id becomes the result.
            result.set(list.isEmpty() ? null : list.get(0).getImageId());
        }
    }

    private Optional<AlbumEntry> findSampleBook() {
        for (AlbumEntry next : DatabaseHub.getPhotoTable().getAlbums(false)) {
            // Matches the name with case ignored. The first matching album wins.
            if (next.getName().equalsIgnoreCase("One Tap Makeover Sample")) {
                return Optional.of(next);
            }
        }
        return Optional.absent();
    }

    private List<PhotoChooser.PhotoItem> listSamplePhotos(long bookId) {
        long[] imageIds = DatabaseHub.getPhotoTable().getImageIds(bookId);
        PhotoDatabase settingTable = DatabaseHub.getPhotoTable();
        EditRecordDatabase scheduleTable = DatabaseHub.getScheduleTable();
        List<PhotoChooser.PhotoItem> list = new ArrayList<>();
        PhotoChooser.PhotoItem photoItem = null;
        // Images without a media record or an edit record are skipped. If several paths contain
        // the default sample name, only the last one is kept, at the front.
        for (long imageId : imageIds) {
            MediaRecord mediaRecord = settingTable.getMediaRecord(imageId);
            EditRecord editRecord = null;
            if (mediaRecord != null) {
                editRecord = scheduleTable.getRecord(mediaRecord.getFileId());
            }
            if (editRecord != null) {
                if (editRecord.getFilePath().contains(SampleImageHelper.getDefaultSampleName())) {
                    photoItem = new PhotoChooser.PhotoItem(mediaRecord, editRecord, true);
                } else {
                    list.add(new PhotoChooser.PhotoItem(mediaRecord, editRecord, true));
                }
            }
        }
        if (photoItem != null) {
            list.add(0, photoItem);
        }
        return list;
    }

}
