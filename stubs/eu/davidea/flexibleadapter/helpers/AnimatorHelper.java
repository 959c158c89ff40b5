// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/** Animators that FlexibleViewHolder.scrollAnimators adds for a row scrolling in. */
public final class AnimatorHelper {

    private AnimatorHelper() {
    }

    /** The row slides in from the left, from percent of the list's width away. */
    public static void slideInFromLeftAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        int width = recyclerView != null ? recyclerView.getWidth() : view.getWidth();
        animators.add(ObjectAnimator.ofFloat(view, "translationX", -width * percent, 0f));
    }

    /** The row fades in from alphaFrom. */
    public static void alphaAnimator(List<Animator> animators, View view, float alphaFrom) {
        view.setAlpha(alphaFrom);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f));
    }
}
