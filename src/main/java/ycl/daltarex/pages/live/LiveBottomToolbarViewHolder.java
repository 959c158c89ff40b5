/*
 * View holder for a bottom toolbar of ten buttons. The constructor looks up each button by the
 * view id carried in the Button enum, adjusts visibility for the given Mode, then attaches click
 * listeners that forward to empty protected hooks, which a subclass can override. getButtonView
 * returns the cached views, and animateButtonVisibility fades a button in or out and sets its
 * final visibility when the animation ends.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewAnimationUtils;

import daltarex.R;

public class LiveBottomToolbarViewHolder extends BaseViewHolder {

    /**
     * Screen roles; applyMode decides which buttons each one shows or hides.
     */
    public enum Mode {
        LIVE_AUDIENCE,
        LIVE_BROADCASTER,
        LIVE_MAKEUP,
        LIVE_AUDIENCE_NO_POINT,
        TRAINING_AUDIENCE,
        PRACTICE_AUDIENCE
    }

    /**
     * Each constant carries the layout id that the constructor and animateButtonVisibility use to
     * find its view.
     */
    public enum Button {
        PublicChat(R.id.live_public_chat),
        Share(R.id.live_share),
        Gift(R.id.live_gift),
        Edit(R.id.live_edit),
        Try(R.id.live_try),
        CameraSetting(R.id.live_camera_setting),
        TryLook(R.id.live_try_look_btn),
        Poll(R.id.live_vote_btn),
        Quiz(R.id.live_quiz_btn),
        Caption(R.id.live_caption);

        final int viewId;

        Button(int viewId) {
            this.viewId = viewId;
        }
    }

    private final static String TAG = LiveBottomToolbarViewHolder.class.getSimpleName();

    private final View publicChatButton;
    private final View shareButton;
    private final View giftButton;
    private final View editButton;
    private final View tryButton;
    private final View cameraSettingButton;
    private final View tryLookButton;
    private final View pollButton;
    private final View quizButton;
    private final View captionButton;

    /**
     * All fields are assigned before applyMode and bindClickListeners run, since
     * bindClickListeners dereferences all ten of them.
     */
    protected LiveBottomToolbarViewHolder(Context context, View view, Mode mode) {
        super(context, view);

        this.publicChatButton = this.findView(Button.PublicChat.viewId);
        this.shareButton = this.findView(Button.Share.viewId);
        this.giftButton = this.findView(Button.Gift.viewId);
        this.editButton = this.findView(Button.Edit.viewId);
        this.tryButton = this.findView(Button.Try.viewId);
        this.cameraSettingButton = this.findView(Button.CameraSetting.viewId);
        this.tryLookButton = this.findView(Button.TryLook.viewId);
        this.pollButton = this.findView(Button.Poll.viewId);
        this.captionButton = this.findView(Button.Caption.viewId);
        this.quizButton = this.findView(Button.Quiz.viewId);

        this.applyMode(mode);
        this.bindClickListeners();
    }

    /**
     * Shows or hides the notice view nested inside the try-look button, using GONE so it takes no
     * space when hidden.
     */
    public void setTryLookNoticeVisible(boolean isVisible){
        this.tryLookButton.findViewById(R.id.try_look_new_notice).setVisibility(isVisible?View.VISIBLE:View.GONE);
    }

    /**
     * Only the buttons named in a case change, and the rest keep the visibility they already had;
     * for example, PRACTICE_AUDIENCE shows gift and public chat and hides share.
     */
    private void applyMode(Mode mode) {
        switch (mode) {
            case LIVE_MAKEUP:
                this.publicChatButton.setVisibility(View.GONE);
                break;
            case LIVE_AUDIENCE:
                this.giftButton.setVisibility(View.VISIBLE);
                break;
            case LIVE_AUDIENCE_NO_POINT:
                this.giftButton.setVisibility(View.GONE);
                break;
            case LIVE_BROADCASTER:
                this.editButton.setVisibility(View.VISIBLE);
                this.cameraSettingButton.setVisibility(View.VISIBLE);
                break;
            case TRAINING_AUDIENCE:
                this.giftButton.setVisibility(View.GONE);
                this.shareButton.setVisibility(View.GONE);
                this.publicChatButton.setVisibility(View.VISIBLE);
                break;
            case PRACTICE_AUDIENCE:
                this.giftButton.setVisibility(View.VISIBLE);
                this.shareButton.setVisibility(View.GONE);
                this.publicChatButton.setVisibility(View.VISIBLE);
                break;
            // Every current Mode has a case, so this is reached only by a value added without one.
            default:
                throw new IllegalArgumentException("Mode:" + mode.name() + " not supported!");
        }
    }

    /**
     * Each listener forwards to the matching hook; the first six also log the click at verbose
     * level, the last four do not.
     */
    private void bindClickListeners() {
        this.publicChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onPublicChatClicked");
                onPublicChatClicked(v);
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onShareClicked");
                onShareClicked(v);
            }
        });
        this.giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onGiftClicked");
                onGiftClicked(v);
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onEditClicked");
                onEditClicked(v);
            }
        });
        this.tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onTryClicked");
                onTryClicked(v);
            }
        });
        this.cameraSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onCameraSettingClicked");
                onCameraSettingClicked(v);
            }
        });
        this.tryLookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTryLookClicked(view);
            }
        });
        this.pollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPollClicked(view);
            }
        });
        this.captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCaptionClicked(view);
            }
        });
        this.quizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQuizClicked(view);
            }
        });
    }

    /**
     * Hooks do nothing here; a subclass overrides the ones it handles.
     */
    protected void onPublicChatClicked(View view) {
    }

    protected void onEditClicked(View view) {
    }

    protected void onShareClicked(View view) {
    }

    protected void onGiftClicked(View view) {
    }

    protected void onTryClicked(View view) {
    }

    protected void onCameraSettingClicked(View view) {
    }

    protected void onTryLookClicked(View view) {
    }

    protected void onPollClicked(View view){
    }

    protected void onCaptionClicked(View view){
    }

    protected void onQuizClicked(View view) {
    }

    /**
     * Returns the view cached by the constructor; the default returns null only for a Button value
     * without a case.
     */
    public View getButtonView(Button button) {
        switch (button) {
            case PublicChat:
                return this.publicChatButton;
            case Share:
                return this.shareButton;
            case Gift:
                return this.giftButton;
            case Edit:
                return this.editButton;
            case Try:
                return this.tryButton;
            case CameraSetting:
                return this.cameraSettingButton;
            case TryLook:
                return this.tryLookButton;
            case Poll:
                return this.pollButton;
            case Caption:
                return this.captionButton;
            case Quiz:
                return this.quizButton;
            default:
                return null;
        }
    }

    /**
     * Looks the view up again by id and does nothing if it is not found.
     */
    public void animateButtonVisibility(Button button, boolean visible) {
        final View buttonView = this.findView(button.viewId);
        if (buttonView != null) {
            // A GONE view is not laid out or drawn, so it is made INVISIBLE first for the fade-in
            // to be seen.
            if (visible && buttonView.getVisibility() == View.GONE) {
                buttonView.setVisibility(View.INVISIBLE);
            }

            Animation animation = visible ? ViewAnimationUtils.fadeIn() : ViewAnimationUtils.fadeOut();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The final state is set only when the animation ends: VISIBLE after a
                    // fade-in, GONE after a fade-out, which frees the button's space.
                    buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });

            buttonView.startAnimation(animation);
        }
    }
}
