package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a post or notice that may hold HTML with links; a tap on a link opens it.
 */
public class PostContentTextView extends TextView {
    public PostContentTextView(Context context) {
        super(context);
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether a tapped link is opened inside the BeautyCircle session; with false (the callers'
     * choice) the text's links become tappable and open on their own.
     */
    public void setLinkBcSession(boolean linkBcSession) {
        if (!linkBcSession) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void setTextViewHTML(String html) {
        setText(html != null ? Html.fromHtml(html) : null);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
