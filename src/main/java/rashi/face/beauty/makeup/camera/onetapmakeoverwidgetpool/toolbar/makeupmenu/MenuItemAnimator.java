/*
 * Animates menu rows by alpha only, with the interpolator given at construction and the animator's
 * add and remove durations. An added row is first set fully transparent, then fades to opaque. A
 * removed row fades to transparent. Each time a holder finishes and no animation is still running,
 * the one registered listener is told.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

import eu.davidea.flexibleadapter.common.FlexibleItemAnimator;

/**
 * The makeup menu's item animator: opened group entries fade in, closed ones fade out, with the
 * given interpolator. The finished listener hears when all running animations have ended.
 */
public class MenuItemAnimator extends FlexibleItemAnimator {

    public interface FinishedListener {
        void onAnimationsFinished();
    }

    /**
     * At most one listener; only onAnimationFinished calls it.
     */
    private FinishedListener finishedListener;

    public MenuItemAnimator(Interpolator interpolator) {
        // mInterpolator is the superclass field that both fade animations below read.
        mInterpolator = interpolator;
    }

    /** Replaces the listener; null removes it. */
    public void setFinishedListener(FinishedListener listener) {
        finishedListener = listener;
    }

    @Override
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // Hides the row at once so animateAddImpl has a zero alpha to fade up from.
        holder.itemView.setAlpha(0f);
        return true;
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder, int index) {
        // Changes only alpha; position and size stay as they are.
        ViewCompat.animate(holder.itemView)
                .alpha(0f)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .start();
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView)
                .alpha(1f)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .start();
    }

    @Override
    public void onAnimationFinished(RecyclerView.ViewHolder holder) {
        super.onAnimationFinished(holder);
        // isRunning is checked after super has finished this holder, so for a batch of rows the
        // listener waits until the last one ends.
        if (!isRunning() && finishedListener != null) {
            finishedListener.onAnimationsFinished();
        }
    }
}
