// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.common;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator whose remove and add animations come from the subclass: preAnimateRemoveImpl /
 * preAnimateAddImpl prepare the view, animateRemoveImpl / animateAddImpl start a
 * ViewPropertyAnimator (with DefaultRemoveVpaListener / DefaultAddVpaListener) for the row at the
 * given index of the batch. Removals run first, then moves, then additions. Changes are not
 * animated: both holders are finished at once.
 */
public abstract class FlexibleItemAnimator extends SimpleItemAnimator {

    protected Interpolator mInterpolator = new LinearInterpolator();

    private final List<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingMoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mRunning = new ArrayList<>();

    /** Called before the row's removal is queued; returns true when it will be animated. */
    protected boolean preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
        return true;
    }

    /** Called before the row's addition is queued; sets the view's starting state. */
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        return true;
    }

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder, int index);

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder, int index);

    private static void resetView(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateRemoveImpl(holder)) {
            dispatchRemoveFinished(holder);
            return false;
        }
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateAddImpl(holder)) {
            dispatchAddFinished(holder);
            return false;
        }
        mPendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        mPendingMoves.add(holder);
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // Unlike the library's animator, which fades the old row out and the new one in, this stub
        // ends a change at once, so changed rows swap without animation.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        List<RecyclerView.ViewHolder> removals = new ArrayList<>(mPendingRemovals);
        List<RecyclerView.ViewHolder> moves = new ArrayList<>(mPendingMoves);
        List<RecyclerView.ViewHolder> additions = new ArrayList<>(mPendingAdditions);
        mPendingRemovals.clear();
        mPendingMoves.clear();
        mPendingAdditions.clear();
        for (int i = 0; i < removals.size(); i++) {
            mRunning.add(removals.get(i));
            dispatchRemoveStarting(removals.get(i));
            animateRemoveImpl(removals.get(i), i);
        }
        long moveDelay = removals.isEmpty() ? 0 : getRemoveDuration();
        for (final RecyclerView.ViewHolder holder : moves) {
            mRunning.add(holder);
            dispatchMoveStarting(holder);
            ViewCompat.animate(holder.itemView).translationX(0).translationY(0)
                    .setDuration(getMoveDuration()).setStartDelay(moveDelay)
                    .setListener(new Listener(holder) {
                        @Override
                        void onFinished() {
                            dispatchMoveFinished(holder);
                        }
                    }).start();
        }
        // Additions start right away here, in the same pass as removals and moves; the library's
        // animator holds them back until the removals, moves and changes have had their time.
        for (int i = 0; i < additions.size(); i++) {
            mRunning.add(additions.get(i));
            dispatchAddStarting(additions.get(i));
            animateAddImpl(additions.get(i), i);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        if (mPendingRemovals.remove(holder)) {
            resetView(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (mPendingAdditions.remove(holder)) {
            resetView(holder.itemView);
            dispatchAddFinished(holder);
        }
        if (mPendingMoves.remove(holder)) {
            resetView(holder.itemView);
            dispatchMoveFinished(holder);
        }
        finishIfDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRunning)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingMoves)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdditions)) {
            endAnimation(holder);
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !mPendingRemovals.isEmpty() || !mPendingAdditions.isEmpty() || !mPendingMoves.isEmpty()
                || !mRunning.isEmpty();
    }

    private void finishIfDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    protected abstract class Listener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        Listener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        abstract void onFinished();

        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
            resetView(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            if (mRunning.remove(holder)) {
                onFinished();
                finishIfDone();
            }
        }
    }

    /** Ends a removal started by animateRemoveImpl: the view is put back and the removal reported. */
    protected class DefaultRemoveVpaListener extends Listener {
        private final RecyclerView.ViewHolder holder;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            super(holder);
            this.holder = holder;
        }

        @Override
        void onFinished() {
            resetView(holder.itemView);
            dispatchRemoveFinished(holder);
        }
    }

    /** Ends an addition started by animateAddImpl: the addition is reported. */
    protected class DefaultAddVpaListener extends Listener {
        private final RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            super(holder);
            this.holder = holder;
        }

        @Override
        void onFinished() {
            resetView(holder.itemView);
            dispatchAddFinished(holder);
        }
    }
}
