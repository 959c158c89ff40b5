/*
 * Checks that the bubble inflaters fill a ChatItemHolder with the views of the layout they return,
 * both for a received text bubble and for a sent animated sticker.
 */
package com.torletro.you.activity.chatdialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.you.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatBubbleViewsTest {

    @Test
    public void bubblesBindTheViewsOfTheirLayoutIntoTheHolder() {
        // A plain activity gives a context for the inflater and for the parent layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);

        ChatBubbleViews.ChatItemHolder received = new ChatBubbleViews.ChatItemHolder();
        View text = ChatBubbleViews.ReceiveViews.inflateRecvText(received, inflater, parent);
        // assertSame proves the holder field is the very view inside the returned layout, not some
        // other instance.
        assertSame(text.findViewById(R.id.ChatMessageContentTextView), received.contentText);
        assertNotNull(received.avatarImage);
        assertNotNull(received.timeText);

        ChatBubbleViews.ChatItemHolder sent = new ChatBubbleViews.ChatItemHolder();
        View gif = ChatBubbleViews.SendViews.inflateSendAnimSticker(sent, inflater, parent);
        // The sent sticker's gif field must likewise be the gif view found in its own inflated
        // layout.
        assertSame(gif.findViewById(R.id.ChatMessageContentGifView), sent.gifImage);
        assertNotNull(sent.sendingProgressView);
    }
}
