/*
 * Tracks which views in a chain of views around a root view have come at least partly onto the
 * screen. A scroll listener on the view tree publishes the root view's window position and size,
 * and repeats of the same key are dropped before each check runs. Each check measures every
 * not-yet-visible, shown, non-empty view in the chain against the display size and records the
 * ones that overlap it. Once recorded, a view stays visible until refresh or recheck removes it,
 * and release detaches the listener and subscription.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pf.common.utility.Exceptions;
import com.pf.common.utility.ViewChain;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ViewVisibilityTracker {
    private final View view;
    /**
     * Grows only in checkAction; entries leave only through refresh or recheck.
     */
    private final Set<View> visibleViews = new HashSet<>();
    private final PublishSubject<int[]> scrollSubject = PublishSubject.create();
    /**
     * Reuses one bounds array for every event; the distinct filter reads it at once, so later
     * overwrites do not disturb it.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        private final int[] location = new int[2];
        private final int[] bounds = new int[4];

        @Override
        public void onScrollChanged() {
            view.getLocationInWindow(location);
            bounds[0] = location[0];
            bounds[1] = location[1];
            bounds[2] = view.getWidth();
            bounds[3] = view.getHeight();
            scrollSubject.onNext(bounds);
        }
    };
    private final Action checkAction = new Action() {
        private final int[] location = new int[2];

        @Override
        public void run() {
            for (View v : visibilityHelper) {
                if (visibleViews.contains(v)) {
                    continue;
                }

                // Hidden or zero-sized views are skipped and checked again on the next scroll.
                if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
                    continue;
                }

                v.getLocationInWindow(location);

                // Right and bottom are inclusive, so a 100-pixel-wide view at x = -50 spans -50 to
                // 49 and counts as on screen.
                if (overlapsScreen(location[0], location[1], location[0] + v.getWidth() - 1, location[1] + v.getHeight() - 1)) {
                    visibleViews.add(v);
                }
            }
        }

        private boolean overlapsScreen(int left, int top, int right, int bottom) {
            // Uses the display size from construction; the edges are inclusive, so a view starting
            // exactly at screenWidth still counts.
            return right >= 0 && left <= screenWidth && bottom >= 0 && top <= screenHeight;
        }
    };

    private final ViewTreeObserver viewTreeObserver;
    private final int screenHeight;
    private final int screenWidth;
    private final ViewChain visibilityHelper;
    private Disposable disposable = Disposables.disposed();

    public ViewVisibilityTracker(View view, Object... optionalVisibilityGroups) {
        this.view = view;

        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        this.viewTreeObserver = view.getViewTreeObserver();

        // With a dead observer no listener is added, the chain is empty and the disposable stays
        // disposed, so checks find nothing and release does no harm.
        if (!viewTreeObserver.isAlive()) {
            this.visibilityHelper = ViewChain.EMPTY;
            return;
        }

        this.visibilityHelper = ViewChain.withView(view, optionalVisibilityGroups);
        this.viewTreeObserver.addOnScrollChangedListener(scrollListener);
        // combines position and size into one key so only real changes trigger a check
        this.disposable = scrollSubject.distinctUntilChanged(new Function<int[], Long>() {
            @Override
            public Long apply(int[] bounds) {
                // Position goes into one long and size into another, XORed together.
                return ((long) bounds[0] << 32 | bounds[1]) ^ ((long) bounds[2] << 32 | bounds[3]);
            }
        }).subscribe(bounds -> checkAction.run());
    }

    /**
     * Forgets every recorded view and rechecks all of them against the current layout.
     */
    public void refresh() {
        visibleViews.clear();

        try {
            checkAction.run();
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Drops only the given view so it is measured again; other recorded views stay.
     */
    public void recheck(View optionalVisibilityGroup) {
        visibleViews.remove(optionalVisibilityGroup);

        try {
            checkAction.run();
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * Always rechecks before answering, so the result reflects the current position.
     */
    public boolean isViewVisible(View optionalVisibilityGroup) {
        recheck(optionalVisibilityGroup);
        return visibleViews.contains(optionalVisibilityGroup);
    }

    /**
     * A read-only live view, so it reflects later checks without being copied.
     */
    public Set<View> getVisibleViews() {
        return Collections.unmodifiableSet(visibleViews);
    }

    /**
     * Disposing stops checks coming from scroll events; refresh and recheck still run checkAction
     * directly.
     */
    public void release() {
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnScrollChangedListener(scrollListener);
        }

        disposable.dispose();
    }
}
