/*
 * Slides a group of up to six views between a resting position and a slid-down position, using a
 * 500 ms set of translationY animations for each direction, and switches the chat window held by
 * the view holder between compact and full size to match. A Builder collects the views and the
 * holder, and show() and hide() then drive the animator. The hidden flag makes a repeated call in
 * the same state do nothing. Each AnimatorSet is built on its first use and reused after that.
 * Both builds fill the shared animators list through addAnimation, so each build replaces that
 * list before it adds to it.
 */
package ycl.daltarex.pages.live.slide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;
import ycl.daltarex.pages.live.LiveFreeTextViewHolder;

public class TrainingSlideAnimator {
    private final View imageView;
    private final View leaveMsgView;
    private final View hintView;
    private final View bottomView;
    private final View dividerView;
    private final View buttonView;

    private final int slideHeight = DisplayUtils.getDimensionPixelSize(R.dimen.f202dp);
    /**
     * Distance the button view travels: the slide height minus the panel's top margin plus a small
     * extra. With pixel sizes 600, 300 and 33 this gives 333, so the button peeks out less far
     * than the views that move by the full slideHeight.
     */
    private final int peekOffset = slideHeight
            - DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_sku_panel_margin_top) + DisplayUtils.getDimensionPixelSize(R.dimen.t11dp);
    /**
     * Starts true, so hide() does nothing until show() has run once.
     */
    private boolean hidden = true;
    private final LiveFreeTextViewHolder holder;

    private AnimatorSet showSet;
    private AnimatorSet hideSet;

    /**
     * Scratch list that addAnimation appends to; it is swapped for a new list just before each set
     * is assembled.
     */
    private List<Animator> animators;

    private TrainingSlideAnimator(Builder builder){
        imageView = builder.imageView;
        leaveMsgView = builder.leaveMsgView;
        hintView = builder.hintView;
        bottomView = builder.bottomView;
        dividerView = builder.dividerView;
        buttonView = builder.buttonView;
        holder = builder.holder;
    }

    public void show() {
        if (hidden) {
            hidden = false;
            if (showSet == null) {
                showSet = new AnimatorSet();
                animators = new ArrayList<>();
                // With a single value, ObjectAnimator starts from the view's current translationY,
                // so an interrupted hide continues smoothly from wherever it stopped.
                addAnimation(imageView, View.TRANSLATION_Y,
                        DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_train_slide_translateY));
                // An explicit start value makes the leave-message view always drop in from one
                // slide height above, whatever its current offset.
                addAnimation(leaveMsgView, View.TRANSLATION_Y, -slideHeight, 0);
                addAnimation(hintView, View.TRANSLATION_Y, slideHeight);
                addAnimation(dividerView, View.TRANSLATION_Y, slideHeight);
                addAnimation(bottomView, View.TRANSLATION_Y, slideHeight);
                addAnimation(buttonView, View.TRANSLATION_Y, peekOffset);
                showSet.setDuration(500);
                showSet.playTogether(animators);
            }
            // Cancelling an Animator also fires onAnimationEnd, which makes the hide listener set
            // leaveMsgView INVISIBLE; the VISIBLE call below must come after this cancel or it
            // would be undone.
            if (hideSet != null) {
                hideSet.cancel();
            }
            leaveMsgView.setVisibility(View.VISIBLE);
            showSet.start();
            // leaveMsgView and holder are dereferenced directly here and in hide(), so the builder
            // must set both.
            holder.setChatWindowCompact(true);
        }
    }

    public void hide() {
        if (!hidden) {
            hidden = true;
            if (hideSet == null) {
                hideSet = new AnimatorSet();
                animators = new ArrayList<>();
                // onAnimationEnd also runs when show() cancels this set, and show() then re-shows
                // the view.
                hideSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        leaveMsgView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // Single-value targets of 0 return each view to rest from whatever offset it has
                // reached.
                addAnimation(imageView, View.TRANSLATION_Y, 0f);
                // Unlike the others, the leave-message view is sent up by f203dp instead of back
                // to 0, moving it out of sight above.
                addAnimation(leaveMsgView, View.TRANSLATION_Y, 0f, -DisplayUtils.getDimensionPixelSize(R.dimen.f203dp));
                addAnimation(hintView, View.TRANSLATION_Y, 0f);
                addAnimation(dividerView, View.TRANSLATION_Y, 0f);
                addAnimation(bottomView, View.TRANSLATION_Y, 0f);
                addAnimation(buttonView, View.TRANSLATION_Y, 0f);
                hideSet.setDuration(500);
                hideSet.playTogether(animators);
            }
            hideSet.start();
            holder.setChatWindowCompact(false);
        }
    }

    /**
     * Skips null views, so any builder setter other than leaveMsgView and holder may be left out;
     * the animator is appended to whichever list is current.
     */
    private void addAnimation(View view, Property<View, Float> property, float... value) {
        if (view == null || value.length == 0) {
            return;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, property, value);
        animators.add(objectAnimator);
    }

    /**
     * Fields are package-private and are read directly by the private constructor. Nothing is
     * validated, and each build() returns an independent animator over the same views.
     */
    public static class Builder{
        View imageView;
        View leaveMsgView;
        View hintView;
        View bottomView;
        View dividerView;
        View buttonView;
        LiveFreeTextViewHolder holder;

        public Builder setImageView(View imageView) {
            this.imageView = imageView;
            return this;
        }

        public Builder setHintView(View hintView) {
            this.hintView = hintView;
            return this;
        }

        public Builder setLeaveMsgView(View leaveMsgView) {
            this.leaveMsgView = leaveMsgView;
            return this;
        }

        public Builder setBottomView(View bottomView) {
            this.bottomView = bottomView;
            return this;
        }

        public Builder setDividerView(View dividerView) {
            this.dividerView = dividerView;
            return this;
        }

        public Builder setButtonView(View buttonView) {
            this.buttonView = buttonView;
            return this;
        }

        public Builder setHolder(LiveFreeTextViewHolder holder) {
            this.holder = holder;
            return this;
        }

        public TrainingSlideAnimator build(){
            return new TrainingSlideAnimator(this);
        }
    }
}
