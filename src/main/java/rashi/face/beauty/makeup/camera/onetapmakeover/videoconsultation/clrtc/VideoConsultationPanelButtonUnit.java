/*
 * Drives the action-button strip of a live makeup panel during a video consultation. The factory
 * returns a do-nothing unit when no button view is requested or the teaching-mode button is turned
 * off; otherwise it returns an active unit bound to the panel's views and a message channel. The
 * active unit reads meeting info and the teaching-mode flag from the hosting activity's intent,
 * and uses them to pick the action button and decide whether the teaching toggle appears. Tapping
 * the toggle asks for confirmation and sends an enter or leave message. The switch stays disabled
 * until a makeup-state reply updates the intent flag, or until the send fails. release must be
 * called to detach the channel listener registered at construction.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;

import com.pf.common.utility.ViewChain;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageChannel;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.reply.MakeupStateMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraBasePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

import ui.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {
    /**
     * Returns the shared NO_OP when type is NONE or the teaching button is not wanted. Otherwise
     * the new unit reads the panel's activity and view at once, so the panel must already be
     * attached and have created its view.
     */
    public static VideoConsultationPanelButtonUnit create(
            @NonNull final VideoConsultationPanelButtonUnit.Type type,
            final boolean showTeachingModeButton,
            @NonNull final LiveBaseFragment panel,
            @NonNull final MessageChannel messageBus) {
        if (type == Type.NONE || !showTeachingModeButton) {
            return NO_OP;
        }
        return new ActiveButtonUnit(panel, messageBus);
    }

    /**
     * Shared null object: every query reports false or null and every action does nothing, so
     * callers can use any unit without null checks.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        @Override
        public void setupButton(@NonNull Type type, @Nullable View.OnClickListener listener) {}

        @Override
        public boolean isInMeeting() {
            return false;
        }

        @Override
        @Nullable
        public MeetingInfo getMeetingInfo() {
            return null;
        }

        @Override
        public boolean isTeachingActive() {
            return false;
        }

        @Override
        public boolean isTeachingOutsideMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingMode() {
            return false;
        }

        @Override
        public void setVisibleByLookProduct(@NonNull String key) {}

        @Override
        public void setVisibleBySkuItemProduct(@NonNull String key) {}

        @Override
        public void setVisibleBySkinCareProduct(@NonNull String key) {}


        @Override
        public void show() {}

        @Override
        public void hide() {}

        @Override
        public void showTeachIndicatorIfPending() {}

        @Override
        public void release() {}
    };

    /**
     * NONE makes create return NO_OP, while NO_BUTTON reaches setupButton's default branch: no
     * action button is selected there, yet the teaching toggle can still be shown.
     */
    public enum Type {
        LOOK_DETAILS,
        ADD_TO_CART,
        NO_BUTTON,

        /**
         * No button view to setup.
         */
        NONE
    }

    public abstract void setupButton(@NonNull Type type, @Nullable View.OnClickListener listener);

    public abstract boolean isInMeeting();

    @Nullable
    public abstract MeetingInfo getMeetingInfo();

    public abstract boolean isTeachingActive();

    public abstract boolean isTeachingOutsideMeeting();

    public abstract boolean isTeachingMode();
    public abstract void setVisibleByLookProduct(@NonNull String key);

    public abstract void setVisibleBySkuItemProduct(@NonNull String key);

    public abstract void setVisibleBySkinCareProduct(@NonNull String key);

    public abstract void show();

    public abstract void hide();

    public abstract void showTeachIndicatorIfPending();

    public abstract void release();

    private static class ActiveButtonUnit extends VideoConsultationPanelButtonUnit {
        @NonNull
        private final Activity activity;
        @NonNull
        private final LiveBaseFragment panel;
        @NonNull
        private final ClickThrottler clickWrapper;
        @NonNull
        private final HangupFilters.HangupFilter passChecker;
        @NonNull
        private final MessageChannel messageBus;
        /**
         * A reply whose action equals the ENTER ack sets teaching mode and one equal to the LEAVE
         * ack clears it. Any reply, including an unrelated action, re-enables the switch that
         * sendTeachingAction disabled.
         */
        @NonNull
        private final MessageHelper.MessageListener<MakeupStateMessage> messageListener = new MessageHelper.MessageListener<MakeupStateMessage>() {
            @Override
            public void onReceive(final MakeupStateMessage msg) {
                if (MessageHelper.Action.ENTER.ack.equals(msg.action)) {
                    enableTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(msg.action)) {
                    disableTeachingMode();
                }
                teachingModeSwitch.setEnabled(true);
            }

            @Override
            public void onAck(final MakeupStateMessage msg) {
            }
        };

        @Nullable
        private final MeetingInfo meetingInfo;
        @NonNull
        private final View panelView;
        @NonNull
        private final View lookDetailsButton;
        @NonNull
        private final View addToCartButton;
        @NonNull
        private final View teachingModeArea;
        @NonNull
        private final View teachingModeSwitch;
        @NonNull
        private final View teachingIndicator;
        @NonNull
        private final ViewChain buttonGroup;
        private ObjectAnimator animator;
        private View selectedButton;

        private ActiveButtonUnit(@NonNull final LiveBaseFragment panel, @NonNull final MessageChannel messageBus) {
            this.panel = panel;
            this.activity = Preconditions2.checkNotNull(panel.getActivity());
            // Reuses the activity's throttle when it has one, so these clicks are throttled
            // together with the activity's other clicks; otherwise a private throttler is used.
            this.clickWrapper = (this.activity instanceof BaseFragmentActivity) ? ((BaseFragmentActivity) this.activity).getThrottle() : new ClickThrottler();
            this.passChecker = HangupFilters.forActivity(this.activity);
            this.messageBus = messageBus;
            // Registered for the unit's whole life; only release removes it, so a unit that is
            // dropped without release stays reachable from the channel.
            this.messageBus.addListener(MakeupStateMessage.class, messageListener);
            // Read once at construction and null when the intent has no such extra; later changes
            // to the extra are not seen by isInMeeting or isPrivateMeeting.
            this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
            this.panelView = Preconditions2.checkNotNull(panel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            this.lookDetailsButton = panelView.findViewById(R.id.look_details_button);
            this.addToCartButton = panelView.findViewById(R.id.add_to_cart_button);
            this.teachingModeArea = panelView.findViewById(R.id.teaching_mode_area);
            this.teachingModeSwitch = panelView.findViewById(R.id.teaching_mode_switch_button);
            this.teachingIndicator = panelView.findViewById(R.id.indicator_teach_mode);
            // Groups the three views so setupButton can reset them together before choosing what
            // to show.
            buttonGroup = ViewChain.of(lookDetailsButton, addToCartButton, teachingModeArea);
        }

        @Override
        public void showTeachIndicatorIfPending() {
            // Shows the indicator at most once per intent: removing the extra means later calls do
            // nothing. It also needs the panel view to be actually on screen, so calling this
            // while hidden leaves the extra pending.
            if (isInMeeting() && panelView.isShown() && activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                teachingIndicator.setVisibility(View.VISIBLE);
                startIndicatorAnimation();
            }
        }

        @Override
        public void setVisibleByLookProduct(@NonNull final String key) {
            final boolean visible;
            //check if there is look product or not
            visible = VideoConsultationUtility.getCurrentInstance().getLookProduct(key) != null;
            // Only affects the button chosen by setupButton; before setupButton, or when nothing
            // was selected, the lookup result is ignored.
            setButtonVisible(visible);
        }

        @Override
        public void setVisibleBySkuItemProduct(@NonNull String key) {
            setButtonVisible(VideoConsultationUtility.getCurrentInstance().getSkuItemProduct(key) != null);
        }

        @Override
        public void setVisibleBySkinCareProduct(@NonNull String key) {
            setButtonVisible(VideoConsultationUtility.getCurrentInstance().getSkinCareProduct(key) != null);
        }

        private void setButtonVisible(boolean visible) {
            if (selectedButton != null) {
                selectedButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setupButton(@NonNull final Type type, @Nullable final View.OnClickListener listener) {
            // Resets the group first. This method never makes selectedButton visible itself; that
            // is left to the setVisibleBy methods.
            buttonGroup.gone();

            switch (type) {
                case LOOK_DETAILS:
                    selectedButton = lookDetailsButton;
                    break;
                case ADD_TO_CART:
                    // The cart button is chosen only outside a business meeting or in a meeting
                    // whose callType is 2. In the other meeting case the cart button is not chosen
                    // and the teaching toggle is shown below instead.
                    if (!isInMeeting() || isPrivateMeeting()) {
                        selectedButton = addToCartButton;
                    }
                    break;
                default:
                    // Nothing.
            }

            // Only non-private business meetings get the toggle, and its activated look is synced
            // from the intent flag so a recreated panel shows the current mode.
            if (isInMeeting() && !isPrivateMeeting()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                teachingModeSwitch.setOnClickListener(clickWrapper.throttleClick(new TeachingModeClickListener()));
                setTeachingActivated(isTeachingMode());
            }

            // A null listener leaves the selected button without a click handler; each handler is
            // wrapped by the throttler.
            if (selectedButton != null && listener != null) {
                selectedButton.setOnClickListener(clickWrapper.throttleClick(listener));
            }
        }

        @Override
        public void show() {
            panelView.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the strip's layout space, so surrounding views do not shift when it
            // is hidden and shown again.
            panelView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isInMeeting() {
            MeetingInfo meetingInfo = getMeetingInfo();
            // Only meeting info flagged as a business account counts as a meeting; a missing extra
            // gives false.
            return meetingInfo != null && meetingInfo.isBusinessAccount;
        }

        @Override
        public void release() {
            messageBus.removeListener(MakeupStateMessage.class, messageListener);
        }

        @Override
        @Nullable
        public MeetingInfo getMeetingInfo() {
            return meetingInfo;
        }

        public boolean isPrivateMeeting() {
            MeetingInfo meetingInfo = getMeetingInfo();
            return meetingInfo != null && meetingInfo.callType == 2;
        }

        @Override
        public boolean isTeachingActive() {
            return isTeachingMode() && isInMeeting();
        }

        @Override
        public boolean isTeachingOutsideMeeting() {
            return isTeachingMode() && !isInMeeting();
        }

        @Override
        public boolean isTeachingMode() {
            // Teaching mode lives in the activity intent rather than in this object, so it is read
            // fresh on each call and survives as long as the intent does.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingActivated(boolean activated) {
            teachingModeArea.setActivated(activated);
        }

        private void enableTeachingMode() {
            // Called from the reply listener, not from the dialog: the local state changes only
            // after the other side acknowledges.
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingActivated(true);
        }

        private void disableTeachingMode() {
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingActivated(false);
        }

        private void cancelIndicatorAnimation() {
            if (animator != null) {
                animator.cancel();
                animator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            final float translationY = teachingIndicator.getTranslationY();
            // Bobs the indicator between its current offset and 2dp further down. At 500 ms per
            // pass, a repeat count of 6 gives 7 passes, or 3.5 s, reversing each time, before the
            // end listener hides it.
            final float offset = DisplayUtils.getDimensionPixelSize(R.dimen.t2dp);
            animator = ObjectAnimator.ofFloat(teachingIndicator, View.TRANSLATION_Y, translationY, translationY + offset);
            animator.setRepeatCount(6);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    teachingIndicator.setVisibility(View.GONE);
                    // Clears the listeners so this end callback is not kept on the animator; the
                    // animator field itself is left set.
                    cancelIndicatorAnimation();
                }
            });
            animator.start();
        }

        private class TeachingModeClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Two gates run before any dialog: the activity-level pass check, then a check
                // that the call has not ended.
                if (!passChecker.pass()) {
                    return;
                }
                if (!canToggleTeaching()) {
                    return;
                }

                // The direction is taken from the clicked view's activated state: not activated
                // means the dialog offers entering.
                final boolean entering = !view.isActivated();
                final AlertDialog.StyledBuilder dialog = new AlertDialog.StyledBuilder(activity).useNoTitleStyle();
                if (entering) {
                    // The positive buttons only send a message; the teaching flag and activated
                    // state change when the reply arrives.
                    dialog.setNegativeButton(R.string.common_Cancel, TeachingModeClickListener::dismissDialog)
                            .setPositiveButton(R.string.teaching_mode_enter, TeachingModeClickListener.this::enterTeachingMode)
                            .setMessageRes(R.string.teaching_mode_dialog_enter);
                } else {
                    dialog.setNegativeButton(R.string.common_Cancel, TeachingModeClickListener::cancelDialog)
                            .setPositiveButton(R.string.leave_app_hint, TeachingModeClickListener.this::leaveTeachingMode)
                            .setMessageRes(R.string.teaching_mode_dialog_exit);
                }
                dialog.create().show();
            }

            private static void dismissDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void enterTeachingMode(DialogInterface dialog, int which) {
                sendTeachingAction(MessageHelper.Action.ENTER);
            }

            private static void cancelDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void leaveTeachingMode(DialogInterface dialog, int which) {
                sendTeachingAction(MessageHelper.Action.LEAVE);
            }

            private boolean canToggleTeaching() {
                // With no UI control available, toggling is allowed; it is refused only once the
                // call is known to have ended.
                VideoConsultBaseUI uiControl = messageBus.getUiControl();
                return uiControl == null || !uiControl.isCallEnded();
            }

            private void sendTeachingAction(MessageHelper.Action action) {
                // Disabling blocks duplicate sends while a request is in flight; the reply
                // listener or onFailure turns the switch back on.
                teachingModeSwitch.setEnabled(false);

                final String liveTag = panel.getLiveTag();
                // The SKU name is sent as an empty string when the panel is not a camera panel.
                final String skuName = (panel instanceof CameraBasePanel) ? ((CameraBasePanel) panel).getSkuName() : "";

                FutureUtils.attach(messageBus.send(MessageHelper.newTeachModeMessage(action, liveTag, skuName)),
                        new DefaultFutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                teachingModeSwitch.setEnabled(true);
                            }
                        });
            }
        }
    }
}
