/*
 * Switches a training slide between a full-width portrait layout and a small floating window shown
 * in landscape. The switch can come from a toggle button, a tap on the window, or debounced
 * device-rotation readings. PipBuilder collects the views and the constructor wires the listeners.
 * Each switch goes through setLandscape, which flips the landscape flag, hides or restores tracked
 * views, resizes and restacks the slide, and adjusts captions. In the small-window state a
 * layout-change listener places the window, touches drag it within the parent and flings push it
 * off the top or left edge; the active flag, together with landscape, decides whether sensor
 * rotation is honoured.
 */
package ycl.daltarex.pages.live;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import java.util.HashMap;

import daltarex.R;
import ycl.daltarex.pages.live.flyingheart.FlyingHeartUnit;
import ycl.daltarex.pages.live.slide.TrainingSlideView;

/**
 * 小窗模式(Picture in picture),该类用于小窗模式
 */

public class PipController {
    private View contentView;
    private ImageView toggleButton;//切换按钮
    private Activity activity;

    //父容器的大小
    private int parentWidth;
    /**
     * parentWidth and parentHeight stay 0 until layoutChangeListener first records them; the drag
     * clamps and the window placement both read them.
     */
    private int parentHeight;
    /**
     * Parent height from the first layout pass that reports a nonzero height, captured once in
     * setupListeners and compared against in layoutChangeListener.
     */
    private int parentHeightAtLayout;
    /**
     * Finger raw position minus the window's translation at ACTION_DOWN, so each move sets
     * translation to raw minus this offset and the grab point stays under the finger.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Set by activate and cleared by deactivate; together with landscape it gates auto-rotation,
     * and taps on the slide image show the hint only while it is set.
     */
    private boolean active;
    /**
     * True while the slide is in the small-window state; setLandscape stores the inverse of its
     * argument, so passing true leaves this state.
     */
    private boolean landscape;

    //小窗尺寸
    private final int pipWidth;
    private final int pipHeight;

    private PipCallback callback;
    private ObservableFrameLayout pipLayout;
    private TrainingSlideView trainingSlide;
    private AutoHideHint hint;
    private AutoRotateListener orientationListener;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener flingListener = new FlingListener();
    private TextView titleText, subtitleText;

    private FlyingHeartUnit flyingHeart;
    private View parentLayout;

    /**
     * Visibility snapshot per tracked view, taken when trackVisibility is called; leaving the
     * small-window state restores these values, so later changes to a tracked view's visibility
     * are overwritten.
     */
    private HashMap<View, Integer> viewVisibilities = new HashMap<>();
    /**
     * Raw touch point at ACTION_DOWN, used at ACTION_UP to tell a tap from a drag.
     */
    private float startRawX;
    private float startRawY;

    public interface PipCallback {
        void onEnterPip();
        void onExitPip();
    }


    /**
     * Field initializers, including flingListener, pipIndex and layoutChangeListener declared
     * further down, run before this body, so they are ready when applyBuilder and setupListeners
     * use them. pipWidth and pipHeight are assigned afterwards but are only read from later
     * callbacks.
     */
    private PipController(PipBuilder builder) {
        applyBuilder(builder);
        setupListeners();
        pipWidth = DisplayUtils.getDimensionPixelSize(R.dimen.t70dp);
        pipHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t120dp);
    }

    /**
     * contentFrame must be an ObservableFrameLayout and toggleContainer an ImageView, or the casts
     * throw ClassCastException; activity is needed here because the rotation listener and gesture
     * detector are built from it.
     */
    private void applyBuilder(PipBuilder builder) {
        this.activity = builder.activity;
        this.trainingSlide = builder.trainingSlideView;
        this.pipLayout = (ObservableFrameLayout) builder.contentFrame;
        this.contentView = builder.hintContainer;
        this.toggleButton = (ImageView) builder.toggleContainer;
        this.callback = builder.pipCallback;
        this.titleText = builder.titleView;
        this.subtitleText = builder.subtitleView;
        this.parentLayout = builder.parentView;
        orientationListener = new AutoRotateListener(activity);
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    public void enableAutoRotate() {
        if (orientationListener != null) {
            orientationListener.enable();
        }

    }

    public void disableAutoRotate() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        hint.show();
        trainingSlide.hideLeaveMsg();
        active = true;
    }

    /**
     * Returns the landscape flag so the caller can tell which branch ran: in the small-window
     * state the slide's leave message is shown instead of the hint being hidden.
     */
    public boolean deactivate() {
        if (landscape) {
            trainingSlide.showLeaveMsg();
        } else {
            hint.hide();
        }
        active = false;
        return landscape;
    }

    /**
     * The global-layout listener removes itself once the parent reports a nonzero height, so
     * parentHeightAtLayout holds only that first measured height. The hint wraps the toggle
     * button's parent, so that parent must exist.
     */
    private void setupListeners() {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(parentLayout.getHeight() != 0) {
                    parentHeightAtLayout = parentLayout.getHeight();
                    parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        pipLayout.setPipCtrl(this);
        hint = new AutoHideHint((View)toggleButton.getParent());
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hint.show();
                // Pending is set to the orientation being left, so the sensor runnable ignores
                // readings of it while the device is still held that way; the new orientation
                // becomes current, and a later reading that matches it clears pending.
                orientationListener.savePending();
                final int orientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                // setLandscape takes the state being left, so it receives the current flag and
                // flips it.
                setLandscape(landscape);
                activity.setRequestedOrientation(orientation);
                orientationListener.setCurrentOrientation(orientation);
            }
        });

        trainingSlide.setImageViewOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    hint.show();
                }
            }
        });
    }

    /**
     * Called from setLandscape before the flag flips, so it acts only when leaving the
     * small-window state while inactive.
     */
    private void hideHintAndNotify() {
        if (landscape && !active) {
            hint.hide();
            if (callback != null) {
                callback.onEnterPip();
            }
        }
    }

    /**
     * The gesture detector sees every event first, and a consumed fling ends handling. ACTION_DOWN
     * and ACTION_MOVE return true; ACTION_UP and any other action return false after any tap
     * handling.
     */
    boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // When the user grabs the window after the parent has settled at its recorded height,
            // the layout listener is dropped so later layout passes do not snap the window back to
            // its default spot.
            if (landscape && parentLayout.getHeight() == parentHeight) {
                parentLayout.removeOnLayoutChangeListener(layoutChangeListener);
            }
            this.downRawX = event.getRawX() - v.getTranslationX();
            this.downRawY = event.getRawY() - v.getTranslationY();
            this.startRawX = event.getRawX();
            this.startRawY = event.getRawY();

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            v.setTranslationX(clampX(v, event.getRawX() - downRawX));
            v.setTranslationY(clampY(v, event.getRawY() - downRawY));
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            final float diffX = Math.abs(startRawX - event.getRawX());
            final float diffY = Math.abs(startRawY - event.getRawY());
            final double distance = Math.sqrt(diffX*diffX + diffY*diffY);
            // A release within 15 px of the press counts as a tap; a press at (100,100) and
            // release at (108,110) is about 12.8 px away and leaves the small-window state.
            if(distance < 15) {
                exitLandscape();
            }
        }
        return false;
    }

    /**
     * The lowest translation puts the view's top at the parent's top, the highest puts its bottom
     * at parentHeight; with top 0, height 360 and parentHeight 1080, y is held within 0 to 720.
     */
    private float clampY(View view, float y) {
        return Math.min(Math.max(-view.getTop(), y), parentHeight - view.getTop() - view.getHeight());
    }

    /**
     * Same bound horizontally: with left 0, width 210 and parentWidth 1920, x stays within 0 to
     * 1710.
     */
    private float clampX(View view, float x) {
        return Math.min(Math.max(-view.getLeft(), x), parentWidth - view.getLeft() - view.getWidth());
    }

    /**
     * The argument is the state being left: true restores the full-width layout, clears the
     * fullscreen flag and shows tracked views, while false enters the small window, sets the
     * fullscreen flag and hides tracked views. The keyboard is hidden in both cases.
     */
    private void setLandscape(boolean landscape) {
        hideKeyboard();
        if (landscape) {
            hideHintAndNotify();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            callback.onExitPip();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.landscape = !landscape;
        setViewsVisible(landscape);
        applyLayout(landscape);
    }

    //切换模式的时候layout位置也会发生变化
    public void exitLandscape() {
        // Does nothing unless in the small-window state; it requests portrait itself because
        // setLandscape does not change the requested orientation.
        if (!landscape) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setLandscape(true);
    }

    public void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    //横竖屏layout的设定
    private void applyLayout(boolean landscape) {
        // The layout listener only positions the small window, so in the full layout it is removed
        // and the slide's translation is reset to zero horizontally and a fixed vertical offset.
        if (landscape) {
            parentLayout.removeOnLayoutChangeListener(layoutChangeListener);
            resetSlidePosition();
        } else {
            parentLayout.addOnLayoutChangeListener(layoutChangeListener);
        }
        trainingSlide.applyHeight(landscape);
        applyElevation(landscape);
        applyLayoutParams(landscape);
        updateCaptions(landscape);
        this.toggleButton.setImageResource(landscape ? R.drawable.btn_ycl_fullscreen :
                R.drawable.daltarex_image_selector_live_close_btn);
    }

    private void resetSlidePosition() {
        pipLayout.setTranslationX(0);
        pipLayout.setTranslationY(DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_train_slide_translateY));
    }

    private void applyElevation(boolean landscape) {
        // Without elevation, stacking follows child order. The indices of pipLayout and
        // contentView are recorded on the first switch into the small window. They are then either
        // restored by re-adding the views there, with the toggle container appended last, or the
        // three views are brought to front in that order so the toggle container ends on top.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup viewParent = (ViewGroup) parentLayout;
            if(!landscape && (pipIndex == -1 || contentIndex == -1)) {
                pipIndex = viewParent.indexOfChild(this.pipLayout);
                contentIndex = viewParent.indexOfChild(this.contentView);
            }
            if(pipIndex != -1 && contentIndex != -1) {
                if(landscape) {
                    viewParent.removeView(pipLayout);
                    viewParent.removeView(contentView);
                    viewParent.removeView((View) toggleButton.getParent());
                    viewParent.addView(pipLayout, pipIndex);
                    viewParent.addView(contentView, contentIndex);
                    viewParent.addView((View) toggleButton.getParent());
                } else {
                    pipLayout.bringToFront();
                    contentView.bringToFront();
                    ((View)toggleButton.getParent()).bringToFront();
                    // requestLayout and invalidate follow bringToFront so the new child order is
                    // laid out and drawn.
                    parentLayout.requestLayout();
                    parentLayout.invalidate();
                }
            }
        } else {
            // With elevation available, the small window sits at 1 and the hint content at 2, both
            // drop to 0 in the full layout, and the toggle container stays at 2 in both.
            ViewCompat.setElevation(this.pipLayout, landscape ? 0.0f : 1.0f);
            if (this.contentView != null) {
                ViewCompat.setElevation(this.contentView, landscape ? 0.0f : 2.0f);
            }
            ViewCompat.setElevation((View)this.toggleButton.getParent(), 2.0f);
        }
    }

    /**
     * -1 means not yet recorded; the indices are captured only when switching into the small
     * window.
     */
    private int pipIndex = -1;
    private int contentIndex = -1;

    private void applyLayoutParams(boolean landscape) {
        android.view.ViewGroup.LayoutParams params = this.pipLayout.getLayoutParams();
        // Otherwise the window takes the fixed 70dp by 120dp size.
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : pipHeight;
        params.width = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : pipWidth;
        this.pipLayout.setLayoutParams(params);
    }

    private void updateCaptions(boolean landscape) {
        if (this.titleText != null) {
            updateCaption(this.titleText, landscape);
        }

        if (this.subtitleText != null) {
            updateCaption(this.subtitleText, landscape);
        }
    }

    /**
     * With true the caption fills the width, drops horizontal centring and takes separate left and
     * right padding; top and bottom padding are kept in both branches.
     */
    private void updateCaption(TextView captionText, boolean landscape) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captionText.getLayoutParams();
        // The other layout uses a fixed 250dp width, centred horizontally with
        // equal side padding.
        params.width = landscape ? RelativeLayout.LayoutParams.MATCH_PARENT : DisplayUtils.getDimensionPixelSize(R.dimen.t250dp);
        if (landscape) {
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            captionText.setPadding(DisplayUtils.getDimensionPixelSize(
                    R.dimen.daltarex_slide_caption_padding_left),
                    captionText.getPaddingTop(),
                    DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_slide_caption_padding_right),
                    captionText.getPaddingBottom()
            );
        } else {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            captionText.setPadding(DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_slide_caption_padding_landscape),
                    captionText.getPaddingTop(),
                    DisplayUtils.getDimensionPixelSize(R.dimen.daltarex_slide_caption_padding_landscape),
                    captionText.getPaddingBottom()
            );

        }

        captionText.setLayoutParams(params);

    }

    /**
     * Tracking a view again overwrites its stored snapshot with its visibility at that moment; a
     * null array is ignored.
     */
    public void trackVisibility(View... views) {
        if (views != null) {
            for (View view : views) {
                viewVisibilities.put(view, view.getVisibility());
            }
        }
    }

    public void untrackVisibility(View views) {
        if (views != null) {
            viewVisibilities.remove(views);
        }
    }

    //点击隐藏按钮（或者手动切换横竖屏的时候），会把一些Views隐藏
    private void setViewsVisible(boolean landscape) {
        // With true each tracked view returns to its snapshot visibility and becomes clickable;
        // with false it becomes INVISIBLE and non-clickable. The flying heart follows the same
        // flag when one has been set.
        for (View view : viewVisibilities.keySet()) {
            final Integer visibility = viewVisibilities.get(view);
            if (visibility != null) {
                view.setVisibility(landscape ? visibility : View.INVISIBLE);
                view.setClickable(landscape);
            }
        }

        if (flyingHeart != null) {
            flyingHeart.setVisible(landscape);
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    class AutoHideHint {
        private View hintView;
        private Runnable hideRunnable;
        private boolean autoHide = true;

        /**
         * scheduleHide only builds the fade runnable; nothing is posted until show is called.
         */
        AutoHideHint(View hintView) {
            this.hintView = hintView;
            scheduleHide();
        }

        private void scheduleHide() {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    // Fades alpha from 1 to 0 over 200 ms and sets GONE at the end, which is why
                    // show resets alpha to 1.
                    final ObjectAnimator objectAnimation = ObjectAnimator.ofFloat(hintView, View.ALPHA, 1.0f, 0.0f);
                    objectAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hintView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimation.setDuration(200).start();
                }
            };
        }

        void show() {
            hintView.setAlpha(1f);
            hintView.setVisibility(View.VISIBLE);
            if (autoHide) {
                // Removing first means repeated show calls restart the 3000 ms timer instead of
                // queueing several fades.
                hintView.removeCallbacks(hideRunnable);
                hintView.postDelayed(hideRunnable, 3000);
            }
        }

        void hide() {
            hintView.setVisibility(View.GONE);
        }
    }

    class AutoRotateListener extends OrientationEventListener {
        private int pendingOrientation = -1;
        private int currentOrientation = -1;
        private int lastOrientation;

        AutoRotateListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings are debounced: each one cancels the posted runnable and reposts it 30 ms
            // later, so only the last angle within that gap is acted on.
            if (activity == null || !isAutoRotateOn()) {
                return;
            }
            lastOrientation = orientation;
            PfCommon.removeFromMainThread(orientationRunnable);
            PfCommon.postToMainThreadDelayed(orientationRunnable, 30);
        }

        /**
         * Also drops a runnable still waiting, so no reading is applied after disabling.
         */
        @Override
        public void disable() {
            super.disable();
            PfCommon.removeFromMainThread(orientationRunnable);
        }

        Runnable orientationRunnable = new Runnable() {

            @Override
            public void run() {
                // The angle bands have dead zones between them. 0-19 or above 340 gives portrait,
                // 161-199 reverse portrait, 251-289 landscape and 71-109 reverse landscape; any
                // other angle, including the unknown value -1, returns without change. isLandScape
                // holds setLandscape's argument, the state being left, so it is true for the
                // portrait bands.
                int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                boolean isLandScape;
                boolean skip = false;
                if ((lastOrientation >= 0 && lastOrientation < 20) || lastOrientation > 340) {
                    isLandScape = true;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (lastOrientation > 160 && lastOrientation < 200) {
                    isLandScape = true;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    skip = true;
                } else if (lastOrientation > 250 && lastOrientation < 290) {
                    isLandScape = false;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (lastOrientation > 70 && lastOrientation < 110) {
                    isLandScape = false;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    return;
                }
                // A reading equal to pending or to current does nothing, and matching current also
                // clears pending. After a button tap in portrait, pending is portrait and current
                // is landscape, so upright readings are ignored until a landscape reading clears
                // pending.
                if (pendingOrientation == orientation || currentOrientation == orientation) {
                    if (currentOrientation == orientation) {
                        pendingOrientation = -1;
                    }
                    return;
                }
                pendingOrientation = -1;
                // Reverse portrait clears pending but is never applied, and current is not updated
                // for it.
                if (skip) {
                    return;
                }
                // The layout switches before the orientation request, and current is stored so
                // that repeated readings in the same band are skipped.
                setLandscape(isLandScape);
                activity.setRequestedOrientation(orientation);
                currentOrientation = orientation;
            }
        };

        void savePending() {
            pendingOrientation = currentOrientation;
        }

        void setCurrentOrientation(int orientation) {
            currentOrientation = orientation;
        }

        /**
         * True only when active or in the small window and the system auto-rotate setting reads 1,
         * with 0 used when the setting is absent.
         */
        private boolean isAutoRotateOn() {
            return (PipController.this.active || PipController.this.landscape)
                    && 1 == android.provider.Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("velocityX: " + velocityX + " velocityY: " + velocityY);
            // A fling with both components positive, down and to the right, is ignored, as is one
            // where both speeds are under 500 px/s.
            if (velocityX > 0 && velocityY > 0) {
                return false;
            }

            final float absX = Math.abs(velocityX);
            final float absY = Math.abs(velocityY);
            if (absX < 500 && absY < 500) {
                return false;
            }

            // Duration is the start position divided by speed, truncated, times 100, with a 150 ms
            // floor. rawY 1800 and velocityY -500 give 3.6, truncated to 3, so 300 ms; rawY 900
            // and velocityY -3000 give 0.3, truncated to 0, so 150 ms.
            final long durationX = Math.abs((long) (e1.getRawX() / velocityX)) * 100 < 150 ? 150 : Math.abs((long) (e1.getRawX() / velocityX)) * 100;
            final long durationY = Math.abs((long) (e1.getRawY() / velocityY)) * 100 < 150 ? 150 : Math.abs((long) (e1.getRawY() / velocityY)) * 100;
            Log.d("durationX: " + durationX + " durationY: " + durationY);

            // Upward moves need vertical speed to exceed horizontal by over 50, and leftward moves
            // the reverse; the window is translated by minus its own height or width.
            // Near-diagonal flings fall through and return false.
            if (velocityY < 0 && absY - absX > 50) {
                pipLayout.animate().translationY(-pipHeight).setInterpolator(new AccelerateInterpolator(2f)).setDuration(durationY);
                return true;
            } else if (velocityX < 0 && absX - absY > 50) {
                pipLayout.animate().translationX(-pipWidth).setInterpolator(new AccelerateInterpolator(2f)).setDuration(durationX);
                return true;
            }
            return false;
        }
    }


    /**
     * activity, parentView, contentFrame, toggleContainer and trainingSlideView are dereferenced
     * while building, while titleView and subtitleView are null-checked where they are used.
     */
    public static class PipBuilder {
        Activity activity;
        View contentFrame;
        View hintContainer;
        View toggleContainer;
        View parentView;
        PipCallback pipCallback;
        TrainingSlideView trainingSlideView;
        TextView titleView;
        TextView subtitleView;

        public PipBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public PipBuilder setParentView(View parent) {
            this.parentView = parent;
            return this;
        }

        public PipBuilder setContentFrame(View contentFrame) {
            this.contentFrame = contentFrame;
            return this;
        }


        public PipBuilder setHintContainer(View hintContainer) {
            this.hintContainer = hintContainer;
            return this;
        }

        public PipBuilder setToggleContainer(View toggleContainer) {
            this.toggleContainer = toggleContainer;
            return this;
        }

        public PipBuilder setPipCallback(PipCallback pipCallback) {
            this.pipCallback = pipCallback;
            return this;
        }

        public PipBuilder setTrainingSlideView(TrainingSlideView trainingSlideView) {
            this.trainingSlideView = trainingSlideView;
            return this;
        }

        public PipBuilder setTitleView(TextView titleView) {
            this.titleView = titleView;
            return this;
        }

        public PipBuilder setSubtitleView(TextView subtitleView) {
            this.subtitleView = subtitleView;
            return this;
        }

        public PipController build() {
            return new PipController(this);
        }

    }

    public void setFlyingHeart(FlyingHeartUnit flyingHeart) {
        this.flyingHeart = flyingHeart;
    }

    //当parent的layout发生变化的时候，判断是否转横竖屏了
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if((parentHeightAtLayout != (bottom - top))
                && (parentWidth != parentLayout.getWidth() || parentHeight != parentLayout.getHeight())) {
                parentWidth = parentLayout.getWidth();
                parentHeight = parentLayout.getHeight();
                updatePosition();
            } else if(parentHeight == (bottom - top)) {
                updatePosition();
            }
        }

        // Places the window pipWidth plus a 10dp margin in from the parent's right edge and
        // centres it vertically using integer halves. parentWidth 1920, pipWidth 210 and a 30 px
        // margin give x 1680; parentHeight 1080 and pipHeight 360 give y 360. The listener removes
        // itself once the small window is no longer shown.
        private void updatePosition() {
            pipLayout.setTranslationX(parentWidth - pipWidth - DisplayUtils.getDimensionPixelSize(R.dimen.t10dp));
            pipLayout.setTranslationY(parentHeight / 2 - pipHeight / 2);
            if(!landscape) {
                parentLayout.removeOnLayoutChangeListener(this);
            }
        }
    };
}
