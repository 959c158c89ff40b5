/*
 * A RecyclerView of polls that slides up from below the screen and back down, with its height
 * capped according to the item count. The screen height is read once at construction and used as
 * the slide distance. showPolls scrolls to the first active poll, picks the height cap, and runs a
 * show set built on first use whose start listener makes the view visible. hidePolls runs the
 * matching hide set, whose end listener sets GONE. Both sets are dropped on detach and rebuilt the
 * next time they are used.
 */
package ycl.daltarex.pages.live.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;

import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.pages.live.adapter.PollAdapter;

public class PollRecyclerView extends RecyclerView {

    /**
     * Stays 0 if the context or window manager is null, in which case both slides cover no
     * distance.
     */
    private int screenHeight;
    private final int animDuration = 500;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    /**
     * Making the view visible at start, not before, means it first appears already placed below
     * the screen.
     */
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Because Animator.cancel also fires onAnimationEnd, re-running hidePolls while a hide is in
     * progress sets GONE at the moment of the cancel.
     */
    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    /**
     * Set by showPolls and read by onMeasure: true selects the t210dp cap, false the t267dp cap.
     */
    private boolean useLargeHeight;

    public PollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize(context);
    }

    public PollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readScreenSize(context);

    }

    private void readScreenSize(Context context) {
        if (context == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenHeight = screenSize.y;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void showPolls(boolean isInEditMode) {
        scrollToStarted();
        // The adapter is not null-checked here, so it must be set first. In edit mode, 4 items
        // give true and 3 give false.
        useLargeHeight = isInEditMode && getAdapter().getItemCount() > 3;

        if (showAnimator == null) {
            showAnimator = new AnimatorSet();
            showAnimator.setDuration(animDuration);
            // Always starts from a full screen height below, regardless of the view's current
            // offset.
            ObjectAnimator show = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, screenHeight, 0.f);
            showAnimator.play(show);
            showAnimator.addListener(showListener);
        } else {
            // Cancel resets the running set so start() replays it from its start values.
            showAnimator.cancel();
        }
        showAnimator.start();
    }

    // Scrolls to the first started poll that is not done, otherwise to the top
    private void scrollToStarted() {
        if (getLayoutManager() == null) {
            return;
        }
        // The layout manager must be a LinearLayoutManager and the adapter a PollAdapter, or these
        // casts throw.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        boolean isScrollToTop = true;
        ArrayList<Live.Poll> polls = null;
        if (getAdapter() != null) {
            polls = ((PollAdapter) getAdapter()).getPolls();
        }
        if (!CollectionUtils.isEmpty(polls)) {
            int pollPos = 0;
            for (Live.Poll poll : polls) {
                // A null done counts as not done, and the status match is case-sensitive. For
                // polls [done Started, open Ended, open Started] the loop stops at position 2.
                if (!Defaults.orFalse(poll.done) && "Started".equals(poll.status)) {
                    isScrollToTop = false;
                    // Offset 0 aligns the found poll with the top edge of the list.
                    layoutManager.scrollToPositionWithOffset(pollPos, 0);
                    break;
                } else {
                    pollPos++;
                }
            }
        }
        // Also covers a null or empty list and the case where no poll matched.
        if (isScrollToTop) {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    public void hidePolls() {
        if (hideAnimator == null) {
            hideAnimator = new AnimatorSet();
            hideAnimator.setDuration(animDuration);
            // Starts from 0 even if a show slide has not finished, so the view jumps to rest
            // first.
            ObjectAnimator hide = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0.f, screenHeight);
            hideAnimator.play(hide);
            hideAnimator.addListener(hideListener);

        } else {
            hideAnimator.cancel();
        }
        hideAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed and the sets are nulled, so the next showPolls or hidePolls builds
        // fresh sets with their listeners attached.
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            hideAnimator = null;
        }
        if (showAnimator != null) {
            showAnimator.removeAllListeners();
            showAnimator = null;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Adapter adapter = getAdapter();
        if (adapter != null) {

            int maxHeight = DisplayUtils.getDimensionPixelSize(useLargeHeight ? R.dimen.t210dp : R.dimen.t267dp);
            // Estimates the height at t69dp per item. With pixel sizes of 150 per item and a cap
            // of 600, 3 items measure 450 and 5 items are capped at 600.
            int height = DisplayUtils.getDimensionPixelSize(R.dimen.t69dp) * adapter.getItemCount();
            int measureHeightSpec = (height < maxHeight ? height : maxHeight);
            // The parent's height spec is replaced entirely, and AT_MOST still lets the list
            // measure shorter; with no adapter the parent's spec is used as is.
            heightSpec = MeasureSpec.makeMeasureSpec(measureHeightSpec, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
