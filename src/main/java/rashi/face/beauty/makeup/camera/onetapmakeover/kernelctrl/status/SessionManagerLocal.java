package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.LifecycleListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

/**
 * Edit sessions of one kind kept apart from the global ones, one per image id, each with its own
 * folder of dump files.
 */
public final class SessionManagerLocal {

    public enum LocalSessionType {
        /** The fine-tune tool's sessions, in the working folder's "session_fine_tune". */
        FINE_TUNE("_fine_tune");

        final String tag;

        LocalSessionType(String tag) {
            this.tag = tag;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, EditSession> sessions = new ConcurrentHashMap<>();

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    /** The image's session, made on first use. */
    public EditSession getSession(long imageId) {
        EditSession session = sessions.get(imageId);
        if (session == null) {
            session = new EditSession(imageId, type.tag);
            final EditSession existing = ((ConcurrentHashMap<Long, EditSession>) sessions).putIfAbsent(imageId, session);
            if (existing != null) {
                session = existing;
            }
        }
        return session;
    }

    public boolean hasSession(long imageId) {
        return sessions.containsKey(imageId);
    }

    /** The current info of the image's session, or null when it has none. */
    public ImageStateInfo getInfo(long imageId) {
        final EditSession session = sessions.get(imageId);
        return session != null ? session.getCurrentInfo() : null;
    }

    /** Saves the state into the image's session on the calling thread. */
    public void store(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType) {
        getSession(info.imageId).save(info, image, tabType);
    }

    /** Saves the state into the image's session off the main thread, one save after another. */
    public void storeWithListener(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType,
                                  LifecycleListener listener) {
        new LegacyStateTask(getSession(info.imageId), info, image, tabType, listener)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Drops every session with its files. */
    public void clear() {
        for (EditSession session : sessions.values()) {
            session.dispose();
        }
        sessions.clear();
    }
}
