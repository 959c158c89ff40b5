/*
 * Shows a gift notice with the sender's avatar and name from ViewerHolder, plus the gift name,
 * image and count, and runs it through a chain of animations. bind fills the views; play then
 * either slides the notice in or, when the last matches call succeeded, celebrates by pulsing the
 * count and restarting the hide timer. When the slide-in ends, the count pulses and the gift image
 * slides in; when the image slide ends, hideRunnable is posted after displayDuration. hideRunnable
 * starts the exit animation, and when it ends the view is hidden, marked idle, reset and its
 * current gift cleared. The fields idle, matched, current and count carry this state between
 * calls, so matches must come before play.
 */
package ycl.daltarex.pages.live.holder;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ViewAnimationUtils;

import android.animation.Animator;
import daltarex.R;

public class GiftHolder extends ViewerHolder<GiftHolder.Gift> {
    /**
     * Scale keyframes for the count pulse, passed twice to animatePop.
     */
    private static final float[] SCALES = new float[]{1.3f, 0.50f, 1.5f, 1.0f};
    private View windowBackground;
    private TextView giftNameView;
    private TextView totalView;
    private ImageView giftImage;
    /**
     * Gift.EMPTY while nothing is shown; after an exit, matchesGift compares new gifts against its
     * id -1 and type 0.
     */
    private Gift current = Gift.EMPTY;
    private AnimationSet slideInAnimation;
    private AnimationSet exitAnimation;
    private Animator pulseAnimator;
    private AnimationSet imageShowAnimation;
    private long displayDuration;
    /**
     * Result of the last matches call; play reads it to choose between celebrating and sliding in.
     */
    private boolean matched;
    /**
     * Created on the constructing thread's Looper, so hideRunnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            getView().startAnimation(exitAnimation);
        }
    };

    /**
     * False from the start of a slide-in until the exit animation ends; isReady requires it to be
     * false.
     */
    private boolean idle = true;
    private int count = 1;

    public GiftHolder(@NonNull View view, @NonNull ViewerListener listener) {
        super(view, listener);
    }

    @Override
    protected void findViews() {
        windowBackground = getView().findViewById(R.id.window_background);
        giftNameView = (TextView) getView().findViewById(R.id.gift_name);
        totalView = (TextView) getView().findViewById(R.id.gift_total_text);
        giftImage = (ImageView) getView().findViewById(R.id.gift_image);
    }

    @Override
    protected void setUp() {
        // setUp runs from the ViewerHolder constructor, before this class's field initializers;
        // the animation fields have no initializers, so the values set here survive, and adding an
        // initializer to them would reset them to null.
        createExitAnimation();
        createPulseAnimation();
        createSlideAnimations();
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Relies on matches having been called for this gift first.
     */
    public void play() {
        if (matched) {
            celebrate();
        } else {
            // idle is cleared right away as well as in onAnimationStart, so isIdle reports busy
            // before the animation actually begins.
            idle = false;
            getView().startAnimation(slideInAnimation);
        }
    }

    public void bind(Gift gift) {
        super.bind(gift);
        current = gift;

        giftNameView.setText(gift.getName());
        // Needs a non-null image URL, since Uri.parse throws on null.
        giftImage.setImageURI(Uri.parse(gift.getImageUrl()));
        // getCount never returns less than 1.
        count = gift.getCount();
        totalView.setText("x " + count);
        windowBackground.setBackground(gift.getWindowBackground());
        displayDuration = gift.getDuration();
    }

    public boolean matches(Gift newGift) {
        // Matches only a gift from the same sender id with the same type, and only while this
        // holder is showing and not exiting.
        matched = matchesGift(newGift) && isReady();
        return matched;
    }

    private boolean matchesGift(Gift newGift) {
        return isSameSender(newGift.getId()) && isSameType(newGift.getType());
    }

    private boolean isSameSender(long id) {
        return id == current.getId();
    }

    private boolean isSameType(int type) {
        return type == current.getType();
    }

    private boolean isReady() {
        // Example: during the exit animation hasStarted is true and hasEnded is false, so this is
        // false; before any exit, or after it ends, the result depends only on idle.
        return (!exitAnimation.hasStarted() || exitAnimation.hasEnded()) && !idle;
    }

    private void createExitAnimation() {
        exitAnimation = new AnimationSet(true);
        exitAnimation.addAnimation(ViewAnimationUtils.fadeOut(400));
        exitAnimation.addAnimation(ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.UP_OUT, 400));
        exitAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //onExit
                setVisibility(View.INVISIBLE);
                // Setting idle and clearing current after the exit is what makes the holder free
                // for a new gift and stops matches from succeeding.
                idle = true;
                reset();
                clearCurrent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void createPulseAnimation() {
        //pulse view
        pulseAnimator = ViewAnimationUtils.animatePop(totalView, 125, SCALES, SCALES);
    }

    private void createSlideAnimations() {
        // A 50 ms fade and slide of the gift image from the parent's left edge, started after the
        // notice has slid in.
        imageShowAnimation = createSlideSet(ViewAnimationUtils.SlideDirection.LEFT_IN_FROM_PARENT, 50);
        imageShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //Gift image visible after slide-in animation
                giftImage.setVisibility(View.VISIBLE);
                // The hide timer starts only once the image is in place, so displayDuration counts
                // from this point.
                scheduleHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //slide in
        slideInAnimation = createSlideSet(ViewAnimationUtils.SlideDirection.LEFT_IN, 400);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                idle = false;
                //Gift image invisible during slide-in animation
                giftImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Makes the notice visible once the slide-in is done, then pulses the count and
                // slides in the image.
                setVisibility(View.VISIBLE);
                pulseAnimator.start();
                giftImage.startAnimation(imageShowAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Fade and slide share one duration and, with AnimationSet(true), one interpolator.
     */
    private static AnimationSet createSlideSet(ViewAnimationUtils.SlideDirection slideDirection, long duration) {
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(ViewAnimationUtils.fadeIn(duration));
        animationSet.addAnimation(ViewAnimationUtils.createSlideAnimation(slideDirection, duration));
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        return animationSet;
    }

    /**
     * count is not changed here; the text shows the value bind last set, and the hide timer
     * restarts so the notice stays a full displayDuration from now.
     */
    public void celebrate() {
        totalView.setText("X" + count);
        pulseAnimator.start();
        scheduleHide();
    }

    private void scheduleHide() {
        // Removing the pending runnable first keeps at most one hide scheduled.
        cancelHide();
        handler.postDelayed(hideRunnable, displayDuration);
    }

    private void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    private void reset() {
        count = 1;
        totalView.setText("X" + count);
        giftNameView.setText("");
        // Also clears the sender name view owned by ViewerHolder.
        getNameView().setText("");
    }

    private void clearCurrent() {
        current = Gift.EMPTY;
    }

    public static class Gift extends ViewerHolder.ViewerInfo {
        /**
         * Empty name and avatar, null image URL, type 0, count 0 (reported as 1), duration 2000
         * ms.
         */
        public static final Gift EMPTY = new GiftBuilder(-1L, "", "").build();
        private final int type;
        private final String imageUrl;
        private final String name;
        private final int count;
        private final long duration;
        private final Drawable windowBackground;

        private Gift(GiftBuilder builder) {
            super(builder.id, builder.displayName, builder.avatarUrl, builder.background);
            this.type = builder.type;
            this.imageUrl = builder.imageUrl;
            this.name = builder.name;
            this.count = builder.count;
            this.windowBackground = builder.windowBackground;
            this.duration = builder.duration;
        }

        public int getType() {
            return type;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Drawable getWindowBackground() {
            return windowBackground;
        }

        public String getName() {
            return name;
        }

        public long getDuration() {
            return duration;
        }

        public int getCount() {
            // Values below 1 are reported as 1; for example, 0 or -3 gives 1.
            return count < 1 ? 1 : count;
        }

        public static class GiftBuilder extends ViewerInfoBuilder {
            private int type;
            private String imageUrl;
            private String name;
            private int count;
            private Drawable windowBackground;
            /**
             * Default display time of 2000 ms, used when setDuration is not called.
             */
            private long duration = 2000;

            public GiftBuilder(long id, String displayName, String avatarUrl) {
                super(id, displayName, avatarUrl, null);
            }

            /**
             * The background here is the avatar background in ViewerInfo, separate from the window
             * background set by setBackground.
             */
            public GiftBuilder(long id, String displayName, String avatarUrl, Drawable background) {
                super(id, displayName, avatarUrl, background);
            }

            public GiftBuilder setImageUrl(String giftImageUrl) {
                this.imageUrl = giftImageUrl;
                return this;
            }

            public GiftBuilder setName(String giftName) {
                this.name = giftName;
                return this;
            }

            public GiftBuilder setCount(int combo) {
                this.count = combo;
                return this;
            }

            public GiftBuilder setBackground(Drawable giftWindowBackground) {
                this.windowBackground = giftWindowBackground;
                return this;
            }

            public GiftBuilder setDuration(long duration) {
                this.duration = duration;
                return this;
            }

            public Gift build() {
                return new Gift(this);
            }
        }
    }
}
