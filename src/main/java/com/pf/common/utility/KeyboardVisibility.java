/*
 * Reports soft-keyboard show and hide transitions for an activity as an RxJava stream. observe
 * finds the content view and hooks a global layout listener onto it, either at once if it is
 * attached or else when it attaches. It also adds an attach-state listener and returns the
 * publisher's stream. Disposing a subscription makes ListenerReleaser remove both listeners. On
 * each layout pass the layout listener compares the window height with the visible display frame
 * and emits to a PublishSubject only when the visible state flips, so subscribers receive changes,
 * not the current state.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;

/**
 * Keyboard visibility callback.
 *
 * <h1>Important</h1>
 * This class calls Activity.findViewById(android.R.id.content) to find root view,
 * if activity's layout is set after Activity.onResume(),
 * e.g.: by Activity.setContentView() in Activity.onResume(),
 * then you must carefully assume and handle the case the root view is null!
 */
public final class KeyboardVisibility {

    /**
     * Each call builds a new publisher and listener set, so separate calls keep independent
     * visibility state. threshold is in pixels and is compared against the hidden height.
     */
    public static Observable<KeyboardState> observeKeyboardVisibility(
            Activity activity,
            int threshold) {
        final VisibilityPublisher visibilityPublisher = new VisibilityPublisher();

        return observe(activity, threshold, visibilityPublisher);
    }

    private static Observable<KeyboardState> observe(Activity activity, int threshold, VisibilityPublisher visibilityPublisher) {
        final View root = activity.findViewById(android.R.id.content);

        // Returned as an error stream instead of being thrown, so the caller sees the failure
        // through onError.
        if (root == null) {
            return Observable.error(new NullPointerException("root view not found, please call observeKeyboardVisibility after set activity layout"));
        }

        boolean viewAttached = true;

        // isAttachedToWindow exists from KitKat on; below that the root is taken as attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewAttached = root.isAttachedToWindow();
        }

        final KeyboardLayoutListener layoutListener = new KeyboardLayoutListener(activity, threshold, visibilityPublisher);

        if (viewAttached) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // addOnAttach is true only when the layout listener was not registered above, so it is
        // added on attach in that case; every detach removes it.
        final AttachStateListener attachStateListener = new AttachStateListener(root, !viewAttached, layoutListener);

        root.addOnAttachStateChangeListener(attachStateListener);

        final ListenerReleaser releaser = new ListenerReleaser(activity, layoutListener, attachStateListener);

        // Disposing any subscription to this stream runs release, which removes the listeners
        // shared by all of its subscribers.
        return visibilityPublisher.observable().doOnDispose(new Action() {
            @Override
            public void run() throws Exception {
                releaser.release();
            }
        });
    }

    public interface KeyboardState {
        boolean isKeyboardVisible();
    }

    /**
     * Holds only weak references, so a pending release does not itself keep the activity or the
     * listeners alive; anything already collected is skipped.
     */
    public static final class ListenerReleaser {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<KeyboardLayoutListener> layoutListenerRef;
        private final WeakReference<View.OnAttachStateChangeListener> attachListenerRef;

        private ListenerReleaser(Activity activity, KeyboardLayoutListener layoutListener, View.OnAttachStateChangeListener attachListener) {
            activityRef = new WeakReference<>(activity);
            layoutListenerRef = new WeakReference<>(layoutListener);
            attachListenerRef = new WeakReference<>(attachListener);
        }

        private void release() {
            final Activity activity = activityRef.get();
            final KeyboardLayoutListener layoutListener = layoutListenerRef.get();
            final View.OnAttachStateChangeListener attachListener = attachListenerRef.get();

            removeAttachListener(activity, attachListener);
            removeLayoutListener(activity, layoutListener);
        }

        private static void removeAttachListener(Activity activity, View.OnAttachStateChangeListener attachListener) {
            if (activity == null || attachListener == null) {
                return;
            }

            // The root is looked up again rather than held, so this acts on whatever content view
            // the activity has at release time.
            activity.findViewById(android.R.id.content).removeOnAttachStateChangeListener(attachListener);
        }

        private static void removeLayoutListener(Activity activity, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
            if (activity == null || layoutListener == null) {
                return;
            }

            final View root = activity.findViewById(android.R.id.content);

            KeyboardVisibility.removeLayoutListener(root, layoutListener);
        }
    }

    private static void removeLayoutListener(View root, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // removeOnGlobalLayoutListener arrived in Jelly Bean; older releases only have the
        // deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            root.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    private static final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final Activity activity;
        private final int threshold;
        private final VisibilityPublisher callback;
        private boolean keyboardVisible;

        private KeyboardLayoutListener(Activity activity, int threshold, VisibilityPublisher callback) {
            this.activity = activity;
            this.threshold = threshold;
            this.callback = callback;
        }

        @Override
        public void onGlobalLayout() {
            final View root = activity.findViewById(android.R.id.content);

            // Height hidden from the visible frame. For example, a 1920 px root view with a 1140
            // px visible frame gives 780, which exceeds a threshold of 200 and so counts as
            // visible.
            final int heightDiff = root.getRootView().getHeight() - getVisibleFrameHeight(root);

            boolean isVisible = heightDiff > threshold;

            // keyboardVisible starts false, so no event is sent until the keyboard first shows,
            // and repeated layouts in the same state emit nothing.
            if (isVisible && !keyboardVisible) {
                keyboardVisible = true;

                callback.emit(true);
            } else if (!isVisible && keyboardVisible) {
                keyboardVisible = false;

                callback.emit(false);
            }
        }

        private static int getVisibleFrameHeight(View view) {
            Rect rect = new Rect();

            view.getWindowVisibleDisplayFrame(rect);

            return rect.height();
        }
    }

    private static final class VisibilityPublisher {
        /**
         * PublishSubject replays nothing, so a late subscriber waits for the next transition.
         */
        private final PublishSubject<KeyboardState> subject = PublishSubject.create();

        private void emit(boolean value) {
            subject.onNext(new VisibilityEvent(value));
        }

        private Observable<KeyboardState> observable() {
            return subject;
        }
    }

    private static final class VisibilityEvent implements KeyboardState {
        private final boolean keyboardVisible;

        private VisibilityEvent(boolean keyboardVisible) {
            this.keyboardVisible = keyboardVisible;
        }

        @Override
        public boolean isKeyboardVisible() {
            return keyboardVisible;
        }
    }

    private static final class AttachStateListener implements View.OnAttachStateChangeListener {
        private final View view;
        /**
         * True when the root was detached at subscription time.
         */
        private final boolean addOnAttach;
        private final KeyboardLayoutListener layoutListener;

        private AttachStateListener(View view, boolean addOnAttach, KeyboardLayoutListener layoutListener) {
            this.view = view;
            this.addOnAttach = addOnAttach;
            this.layoutListener = layoutListener;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (addOnAttach) {
                this.view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            removeLayoutListener(this.view, layoutListener);
        }
    }
}
