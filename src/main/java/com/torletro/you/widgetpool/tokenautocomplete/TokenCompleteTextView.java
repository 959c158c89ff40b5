/*
 * Extends the library's token field with a listener that also receives the field's full text after
 * each edit. A single TextWatcher is registered in every constructor. It forwards to whatever
 * listener setTokenListener last stored, and stays silent until one is set.
 */
package com.torletro.you.widgetpool.tokenautocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * The token field of the chat module: the library's token field, whose listener also hears every
 * change of the text (the tokens and what is being typed after them).
 */
public abstract class TokenCompleteTextView<T> extends com.tokenautocomplete.TokenCompleteTextView<T> {

    public interface TokenListener<T> extends com.tokenautocomplete.TokenCompleteTextView.TokenListener<T> {
        void onTextChanged(String text);
    }

    /**
     * Null until setTokenListener is called, so edits made before then are not reported.
     */
    private TokenListener<T> listener;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged passes the whole current text, not just the changed span, so the
            // listener needs no earlier state.
            if (listener != null) {
                listener.onTextChanged(s.toString());
            }
        }
    };

    public TokenCompleteTextView(Context context) {
        super(context);
        // Each constructor registers the same watcher once, so every edit is reported exactly once
        // whichever constructor built the view.
        addTextChangedListener(textWatcher);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(textWatcher);
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(textWatcher);
    }

    public void setTokenListener(TokenListener<T> listener) {
        // The library gets the same listener, so token events and text changes go to one object.
        super.setTokenListener(listener);
        this.listener = listener;
    }
}
