/*
 * Animates a look panel sliding in and out of the camera screen and moves the media buttons,
 * bottom bar and duration panel with it. enter() and leave() switch state between ENTERED and LEFT
 * and ignore a repeated call. Each then ends any running animator and starts a new one whose
 * fraction drives applyAnimationFraction. enter runs its interpolator backwards, so its fraction
 * falls from 1 to 0, while the fraction in leave rises from 0 to 1. Views in the "before" group
 * fade with the fraction and views in the "after" group fade against it. During each run every
 * view in both groups gets a hardware layer, and its earlier layer type is restored when the run
 * ends.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.ViewChain;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

public final class PanelAnimationUnit {

    /**
     * Pixel sizes read once when the class loads. baseOffset is subtracted from the offset when
     * translating the media button container, durationShift is how far the duration panel slides,
     * and topShift is subtracted from a top panel's travel.
     */
    private static final float baseOffset = DisplayUtils.sumDimensions(R.dimen.t15dp);
    private static final float durationShift = DisplayUtils.sumDimensions(R.dimen.t_8dp);
    private static final float topShift = DisplayUtils.sumDimensions(R.dimen.t118dp);

    private final boolean isTopPanel;
    /**
     * Starts as LEFT, so the first call that has any effect is enter().
     */
    private State state = State.LEFT;

    /**
     * Holds only the current animator. Its end listener compares itself against this field to
     * decide whether onDone may run.
     */
    private ValueAnimator animator;

    /**
     * One shared instance whose alpha is reset before each group it is applied to.
     */
    private final AlphaSetter alphaSetter = new AlphaSetter();

    private final View panelView;
    private final View mediaButtonContainer;
    private final View mediaButtons;
    private final View bottomContainer;
    private final View durationPanel;

    private final ViewChain bottomBarGroup;
    private final ViewChain beforeGroup;
    private final ViewChain afterGroup;
    private final boolean isPhotoMode;
    private final boolean isVideoMode;
    private final boolean isSeekBarHidden;

    private enum State {
        ENTERED, LEFT
    }

    /**
     * Mode flags come from the activity's intent, and the media views are looked up in the
     * activity, so these ids must already be in its layout. The seek bar container hidden here is
     * shown again by applyAnimationFraction at fraction 0.
     */
    public PanelAnimationUnit(Activity activity, View panelView) {
        this.panelView = panelView;
        isPhotoMode = CameraCtrl.isPhotoMode(activity.getIntent());
        isVideoMode = CameraCtrl.isVideoMode(activity.getIntent());
        isSeekBarHidden = CameraCtrl.isSeekBarHidden(activity.getIntent());
        isTopPanel = CameraCtrl.isTopPanel(activity.getIntent());
        if (isSeekBarHidden) {
            panelView.findViewById(R.id.seekBarContainer).setVisibility(View.GONE);
        }
        mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        mediaButtons = activity.findViewById(R.id.cameraMediaButtons);
        bottomContainer = activity.findViewById(R.id.bottomContainer);
        durationPanel = activity.findViewById(R.id.videoRecordingDurationPanel);

        bottomBarGroup = ViewChain.withActivity(activity, R.id.cameraBottomBarContainer, R.id.liveCameraCategoryContainer);

        View shotButton = mediaButtons.findViewById(R.id.cameraShotButton);

        ViewChain shotBefore = ViewChain.withView(shotButton, R.id.before);
        ViewChain shotAfter = ViewChain.withView(shotButton, R.id.after);
        View recButton = mediaButtons.findViewById(R.id.videoRecBtn);
        ViewChain recBefore = ViewChain.withView(recButton, R.id.before);
        ViewChain recAfter = ViewChain.withView(recButton, R.id.after);
        View pauseButton = mediaButtons.findViewById(R.id.videoRecPauseBtn);
        ViewChain pauseBefore = ViewChain.withView(pauseButton, R.id.before, R.id.recordingProgressView);
        ViewChain pauseAfter = ViewChain.withView(pauseButton, R.id.after);

        // beforeGroup also includes the bottom bar and the pause button's progress view, so they
        // fade with the fraction. afterGroup holds only the "after" children.
        beforeGroup = ViewChain.fromIterable(Iterables.concat(
                bottomBarGroup,
                shotBefore, recBefore, pauseBefore
        ));
        afterGroup = ViewChain.fromIterable(Iterables.concat(
                shotAfter, recAfter, pauseAfter
        ));
    }

    public void setPanelY(float y) {
        panelView.setY(y);
    }

    /**
     * The panel is shown by driving the fraction from 1 down to 0. A null onDone becomes a no-op
     * because the end listener calls it unconditionally. bottomContainer is hidden when the
     * animation starts rather than when it ends.
     */
    public void enter(float offset, Runnable onDone, Boolean isLeaveBottom) {
        if (state == State.ENTERED) {
            return;
        }

        state = State.ENTERED;
        cancelAnimation();
        updatePivot();
        animator = createAnimator(offset,
                new AccelerateDecelerateInterpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        return super.getInterpolation(1.0f - input);
                    }
                }, onDone == null ? Runnables.doNothing() : onDone);
        if (isLeaveBottom && bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        animator.start();
    }

    /**
     * Hides the panel with the fraction rising from 0 to 1. The bottom container's visibility is
     * decided only after the animation ends, in onAnimationFinished.
     */
    public void leave(float offset, Runnable onDone, Boolean isLeaveBottom) {
        if (state == State.LEFT) {
            return;
        }
        state = State.LEFT;
        cancelAnimation();
        updatePivot();
        animator = createAnimator(offset,
                new AccelerateDecelerateInterpolator(),
                () -> onAnimationFinished(onDone, isLeaveBottom));
        animator.start();
    }

    /**
     * In photo or video mode the bottom container is left unchanged; otherwise isLeaveBottom hides
     * it and false shows it.
     */
    private void onAnimationFinished(Runnable onDone, Boolean isLeaveBottom) {
        if (null != onDone) {
            onDone.run();
        }
        if (bottomContainer != null && !isPhotoMode && !isVideoMode) {
            if (isLeaveBottom) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                bottomContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            // The field is cleared before end() so the replaced animation's onDone never runs,
            // while its layer types are still restored.
            ValueAnimator replaced = animator;
            animator = null;
            replaced.end();
        }
    }

    /**
     * Pivots are taken from the current layout before each run: the container's pivot Y sits at
     * the buttons' bottom edge, and the buttons' pivot X at their horizontal middle, so scaling
     * mediaButtons stays centered.
     */
    private void updatePivot() {
        mediaButtonContainer.setPivotY(mediaButtons.getBottom());
        mediaButtons.setPivotX(mediaButtons.getWidth() * 0.5f);
    }

    private ValueAnimator createAnimator(float offset, TimeInterpolator interpolator, Runnable onDone) {
        // It always runs for 200. The offset argument only scales the distances in
        // applyAnimationFraction.
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(200);
        anim.setInterpolator(interpolator);
        anim.addUpdateListener((animator) -> onAnimationUpdate(offset, animator));
        // Layer types are captured when the animator is built, before onAnimationStart switches
        // the views to hardware layers, so restoreLayerType puts back the earlier values.
        final Map<View, Integer> layerTypes = new HashMap<>();
        final ViewChain chain = ViewChain.fromIterable(Iterables.concat(beforeGroup, afterGroup));
        for (View view : chain) {
            layerTypes.put(view, view.getLayerType());
        }
        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        chain.applyActions(view -> setHardwareLayer(view));
                    }


                    @Override
                    public void onAnimationEnd(Animator animation) {
                        chain.applyActions(view -> restoreLayerType(layerTypes, view));
                        // The identity check stops an animator that has already been replaced from
                        // clearing the field that now holds its successor.
                        if (animator != animation) {
                            return;
                        }
                        animator = null;
                        onDone.run();
                    }

                    private void setHardwareLayer(View view) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    private void restoreLayerType(Map<View, Integer> layerTypes, View view) {
                        // Every view in the chain was put in the map when the animator was
                        // created, so the lookup finds a value.
                        view.setLayerType(Preconditions2.checkNotNull(layerTypes.get(view)), null);
                    }
                }
        );
        return anim;
    }

    private void onAnimationUpdate(float offset, ValueAnimator animator) {
        final float fraction;
        // getAnimatedFraction returns the interpolated value, so for enter() it runs from 1 down
        // to 0.
        fraction = animator.getAnimatedFraction();
        applyAnimationFraction(offset, fraction);
    }

    /**
     * The offset is the travel distance. A top panel moves only itself: y = (offset -
     * topShift) * fraction.
     */
    private void applyAnimationFraction(float offset, float fraction) {
        if (isTopPanel) {
            panelView.setY((offset - topShift) * fraction);
            return;
        }
        // Example: with offset 300 the panel sits at y 0 at fraction 0 and at y 300 at fraction 1.
        panelView.setY(offset * fraction);
        // At fraction = 1 this is 0. At fraction = 0 the container rises by offset - baseOffset; for example,
        // 300 - 45 gives -255.
        mediaButtonContainer.setTranslationY((offset - baseOffset) * (fraction - 1));
        // The scale runs from 0.67 at fraction = 0 to 1.0 at fraction = 1.
        mediaButtons.setScaleX(0.67f + (1 - 0.67f) * fraction);
        mediaButtons.setScaleY(0.67f + (1 - 0.67f) * fraction);
        // The duration panel is shifted by durationShift at fraction 0 and back to 0 at fraction
        // 1.
        durationPanel.setTranslationX((1.0f - fraction) * durationShift);

        // In a meeting, a separate setter keeps the before group fully opaque and the bottom bar
        // visible through the whole run, and the shared setter is then used only for the after
        // group.
        if (VideoConsultationUtility.isInMeeting()) {
            final AlphaSetter alphaSetter = new AlphaSetter();
            alphaSetter.setAlphaValue(1);
            beforeGroup.applyActions(alphaSetter);
            bottomBarGroup.setVisibility(View.VISIBLE);
        } else {
            alphaSetter.setAlphaValue(fraction);
            beforeGroup.applyActions(alphaSetter);
        }
        alphaSetter.setAlphaValue(1 - fraction);
        afterGroup.applyActions(alphaSetter);

        // Fraction 0 is the end of enter() and the start of leave(). The bottom bar becomes
        // invisible after entering and visible when leaving, and the seek bar container hidden by
        // the constructor is shown.
        if (fraction == 0) {
            if (!VideoConsultationUtility.isInMeeting()) {
                bottomBarGroup.setVisibility(state == State.ENTERED ? View.INVISIBLE : View.VISIBLE);
            }
            if (isSeekBarHidden) {
                panelView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the media button container up by offset minus baseOffset, but only for a bottom panel
     * that is entered and shows its seek bar. While an animation runs, the move waits for its end,
     * so the frame updates do not overwrite it. Example: offset 200 with baseOffset 15 gives a
     * translation of -185.
     */
    public void setBottomOffset(final float offset) {
        if (isTopPanel) {
            return;
        }
        if (state != State.ENTERED || isSeekBarHidden) {
            return;
        }
        if (animator != null && animator.isRunning()) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mediaButtonContainer.setTranslationY(-(offset - baseOffset));
                }
            });
        } else {
            mediaButtonContainer.setTranslationY(-(offset - baseOffset));
        }
    }

    /**
     * A ViewAction that sets one stored alpha on each view it visits; the value must be set before
     * every applyActions call.
     */
    private static final class AlphaSetter implements ViewChain.ViewAction {
        private float alphaValue;

        public void setAlphaValue(float value) {
            alphaValue = value;
        }

        @Override
        public void set(View view) {
            view.setAlpha(alphaValue);
        }
    }

}
