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

    public void setTextViewHTML(String html) {
        setText(html != null ? Html.fromHtml(html) : null);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
