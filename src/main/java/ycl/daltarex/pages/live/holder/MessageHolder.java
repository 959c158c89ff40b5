/*
 * Shows one viewer message, with the sender info from ViewerHolder and the message text, and moves
 * it across the screen with a single slide animation. startSlide runs a 10-second linear slide
 * from the parent's right side out to the left. isReady lets a caller tell whether the holder is
 * free to take a new message.
 */
package ycl.daltarex.pages.live.holder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.pf.common.utility.ViewAnimationUtils;

import daltarex.R;

public class MessageHolder extends ViewerHolder<MessageHolder.MessageData> {
    private TextView messageView;
    private Animation slideAnimation;

    public MessageHolder(View view, ViewerListener listener) {
        super(view, listener);
    }

    @Override
    protected void findViews() {
        messageView = (TextView) getView().findViewById(R.id.user_message);
    }

    @Override
    protected void setUp() {
        setUpAnimation();
    }

    /**
     * True before the first slide and after a slide ends; false while a slide is running.
     */
    public boolean isReady() {
        return !slideAnimation.hasStarted() || slideAnimation.hasEnded();
    }

    public void startSlide() {
        getView().startAnimation(slideAnimation);
    }

    public void bind(MessageData message) {
        super.bind(message);
        messageView.setText(message.getText());
    }

    private void setUpAnimation() {
        // Runs for 10 s with a linear interpolator, so the message moves at constant speed.
        slideAnimation = ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.RIGHT_IN_LEFT_OUT_FROM_PARENT, 10L*1000L);
        slideAnimation.setInterpolator(new LinearInterpolator());
    }

    public static class MessageData extends ViewerHolder.ViewerInfo {
        private final String text;

        private MessageData(MessageBuilder builder) {
            // Uses the three-argument constructor, so a message never carries an avatar
            // background.
            super(builder.id, builder.displayName, builder.avatarUrl);
            this.text = builder.text;
        }

        public String getText() {
            return text;
        }

        public static class MessageBuilder extends ViewerInfoBuilder {
            private String text;

            public MessageBuilder(long id, String displayName, String avatarUrl) {
                super(id, displayName, avatarUrl, null);
            }

            public MessageBuilder setText(String text) {
                this.text = text;
                return this;
            }

            public MessageData build() {
                return new MessageData(this);
            }
        }
    }
}
