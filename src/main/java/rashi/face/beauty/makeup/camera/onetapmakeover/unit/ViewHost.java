/*
 * A busy session that also hosts views, a window callback, a back-press dialog and an enabled
 * flag; its two default methods just route to showDialog and setEnabled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.view.View;
import android.view.Window;

import ui.dialogs.BackPressListener;

public interface ViewHost extends BusySession {

    /**
     * Ignores every call, close included, for callers that need a host but have none.
     */
    public static ViewHost NO_OP = new ViewHost() {
        @Override
        public void setLevel(int level) {

        }

        @Override
        public void attachView(View child) {

        }

        @Override
        public void setWindowCallback(Window.Callback callback) {

        }

        @Override
        public void attachViews(Iterable<View> views) {

        }

        @Override
        public void showDialog(BackPressListener listener) {

        }

        @Override
        public void setEnabled(boolean enable) {

        }

        @Override
        public void close() {

        }
    };

    void setLevel(int level);

    void attachView(View child);

    void setWindowCallback(Window.Callback callback);

    void attachViews(Iterable<View> views);

    void showDialog(BackPressListener task);

    void setEnabled(boolean enable);

    /** Back presses while busy go to the listener. */
    default void setBackPressListener(BackPressListener listener) {
        // This is the same as calling showDialog with the listener; no separate state is kept.
        showDialog(listener);
    }

    /** A blocking host cannot be cancelled. */
    default void setBlocking(boolean blocking) {
        // The value is inverted: setBlocking(true) calls setEnabled(false).
        setEnabled(!blocking);
    }


}
