package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;

/**
 * Reports a look item's download back to its list.
 */
final class LookDownloadHelper {
    private LookDownloadHelper() {
    }

    /**
     * One download of a look item. The list is held weakly, so a running download does not keep a
     * closed panel alive; once it is gone the results are dropped.
     */
    static final class Session {
        private final WeakReference<LookAdapter<?>> adapterRef;

        Session(LookAdapter<?> adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        void onDownloaded(MakeupItemMetadata metadata) {
            final LookAdapter<?> adapter = adapterRef.get();
            if (adapter != null && metadata != null) {
                adapter.onDownloadFinished(metadata.getGuid());
            }
        }

        void onDownloadFailed(MakeupItemMetadata metadata) {
            Log.e("LookDownloadHelper", "download failed: " + (metadata != null ? metadata.getGuid() : null));
            final LookAdapter<?> adapter = adapterRef.get();
            if (adapter != null && metadata != null) {
                adapter.onDownloadFinished(metadata.getGuid());
            }
        }
    }
}
