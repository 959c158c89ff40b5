/*
 * Turns download callbacks into analytics events. createListener gives look categories a new look
 * listener per download and every other category one shared base listener. Both send timeout
 * events from onSuccess. The look listener records its start time in onStart, adds elapsed
 * milliseconds to later events, and sends nothing from pause, resume or cancel if onStart never
 * ran. After onDone sets the cancelled flag, failures are no longer reported and the other events
 * are sent marked to be ignored.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.DownloadCallback;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.PartTimeoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDownloadLookEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDownloadTimeoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;

public final class DownloadListeners {

    /**
     * Holds no fields, so one instance can serve any number of downloads; every callback except
     * onSuccess does nothing.
     */
    private static class BaseDownloadListener implements DownloadCallback {

        @Override
        public void onSuccess(final MultiPartTaskManager.DownloadResult result) {
            // The look listener does not override onSuccess, so look downloads send these timeout
            // events too.
            new YMKDownloadTimeoutEvent.DownloadTimeoutEventBuilder(result).send();
            new PartTimeoutEvent.PartTimeoutBuilder(result).sendTimeouts();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(final Throwable t) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDone() {
        }
    }

    private static class LookDownloadListener extends BaseDownloadListener {

        private final String lookId;
        /**
         * Holds the value createLookListener passes as size; this is what setSize reports.
         */
        private final long modifiedTime;
        private final YMKDownloadLookEvent.Source source;
        /**
         * Volatile so that a value set by onDone on one thread is seen by callbacks running on
         * another; nothing resets it to false.
         */
        private volatile boolean cancelled = false;

        private LookDownloadListener(final String lookId, final long modifiedTime, final YMKDownloadLookEvent.Source source) {
            this.lookId = lookId;
            this.modifiedTime = modifiedTime;
            this.source = source;
        }

        /**
         * Stays 0 until onStart runs, and the pause, resume and cancel handlers read 0 as no start
         * seen.
         */
        private long startNanos;

        @Override
        public void onStart() {
            startNanos = System.nanoTime();

            // The cancelled flag is passed to setIgnore here and in each handler below except
            // onFailure, so events after onDone are still sent but flagged.
            new YMKDownloadLookEvent.DownloadLookEventBuilder(
                    YMKDownloadLookEvent.Status.CLICK_DOWNLOAD,
                    source)
                    .setSize(modifiedTime)
                    .setLookGuid(lookId)
                    .setIgnore(cancelled)
                    .send();
        }

        @Override
        public void onPause() {
            if (startNanos == 0) {
                return;
            }

            // The pause, resume and cancel handlers send START_DOWNLOAD, COMPLETE_DOWNLOAD and
            // LOOK_AVAILABLE respectively, with elapsed time since onStart truncated by toMillis;
            // a start at 5,000,000,000 ns and a call at 7,500,999,999 ns gives 2500.
            new YMKDownloadLookEvent.DownloadLookEventBuilder(
                    YMKDownloadLookEvent.Status.START_DOWNLOAD,
                    source)
                    .setSize(modifiedTime)
                    .setLookGuid(lookId)
                    .setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
                    .setIgnore(cancelled)
                    .send();
        }

        @Override
        public void onResume() {
            if (startNanos == 0) {
                return;
            }

            new YMKDownloadLookEvent.DownloadLookEventBuilder(
                    YMKDownloadLookEvent.Status.COMPLETE_DOWNLOAD,
                    source)
                    .setSize(modifiedTime)
                    .setLookGuid(lookId)
                    .setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
                    .setIgnore(cancelled)
                    .send();
        }

        @Override
        public void onCancel() {
            if (startNanos == 0) {
                return;
            }

            new YMKDownloadLookEvent.DownloadLookEventBuilder(
                    YMKDownloadLookEvent.Status.LOOK_AVAILABLE,
                    source)
                    .setSize(modifiedTime)
                    .setLookGuid(lookId)
                    .setElapsedMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
                    .setIgnore(cancelled)
                    .send();
        }

        @Override
        public void onFailure(Throwable t) {
            // A failure after onDone sends nothing at all. There is no startNanos check here, so a
            // failure before onStart is still reported, without elapsed time.
            if (cancelled) {
                return;
            }

            new YMKDownloadLookEvent.DownloadLookEventBuilder(
                    YMKDownloadLookEvent.Status.FAIL_DOWNLOAD,
                    source)
                    .setSize(modifiedTime)
                    .setLookGuid(lookId)
                    .setIgnore(cancelled)
                    .send();
        }

        @Override
        public void onDone() {
            cancelled = true;
        }
    }

    /**
     * Shared instance for non-look categories; it still sends timeout events on success.
     */
    public static final DownloadCallback NO_OP_LISTENER = new BaseDownloadListener();

    public static DownloadCallback createListener(final CategoryType categoryType, final MakeupItemMetadata metadata, final YMKDownloadLookEvent.Source source) {
        // Only these three categories get a look listener; metadata is read only on this branch.
        if (categoryType == CategoryType.LOOKS ||
                categoryType == CategoryType.COSTUME_LOOKS ||
                categoryType == CategoryType.NATURAL_LOOKS) {
            return createLookListener(source, metadata.getGuid(), metadata.getSize());
        } else {
            return NO_OP_LISTENER;
        }
    }

    public static DownloadCallback createLookListener(final YMKDownloadLookEvent.Source source, final String guid, final long size) {
        // A new instance on each call, since each keeps its own start time and cancelled flag.
        return new LookDownloadListener(guid, size, source);
    }
}
