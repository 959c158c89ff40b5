/*
 * A closeable busy session. EMPTY closes as a no-op, and SessionHolder keeps at most one session
 * at a time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.common.utility.Log;

public interface BusySession extends AutoCloseable {
    public static BusySession EMPTY = new BusySession() {
        @Override
        public void close() {

        }
    };

    @Override
    void close();

    public final static class SessionHolder implements BusySession {

        private BusySession session;

        public void setSession(BusySession session) {
            // A session that is still open is logged and then replaced without being closed.
            if (hasSession()) {
                Log.wtf("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }
            this.session = session;
        }

        public boolean hasSession() {
            return this.session != null;
        }

        @Override
        public void close() {
            // Clearing the field after close makes a second close do nothing.
            if (hasSession()) {
                session.close();
                session = null;
            }
        }
    }
}
