/*
 * Extends SpannableStringBuilder so that the editing methods overridden here return this builder
 * for chaining. It also adds helpers that append text and mark exactly the appended range with one
 * or more spans.
 */
package com.pf.common.android.span;

import android.text.SpannableStringBuilder;

public final class SpannableBuilder extends SpannableStringBuilder {
    public static final class SpanEntry {
        private final Object span;
        private final int flags;
        public SpanEntry(Object span) {
            // The default SPAN_EXCLUSIVE_EXCLUSIVE flags keep the span from growing when text is
            // inserted at either of its edges.
            this(span, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        public SpanEntry(Object span, int flags) {
            this.span = span;
            this.flags = flags;
        }
    }

    @Override
    public SpannableStringBuilder append(CharSequence text, Object what, int flags) {
        // Routed through appendSpan so the platform overload uses the same range logic.
        return appendSpan(text, what, flags);
    }

    public SpannableBuilder appendSpan(CharSequence text, Object what, int flags) {
        // Example: on a builder holding "ab", appending "cd" records start 2 and sets the span
        // over 2 to 4, leaving the earlier text unmarked.
        int start = length();
        append(text);
        setSpan(what, start, length(), flags);
        return this;
    }

    public SpannableBuilder appendSpans(CharSequence text, SpanEntry... spans) {
        int start = length();
        append(text);
        int end = length();
        // Every entry covers the same start-to-end range; with no entries the text is only
        // appended.
        for (SpanEntry entry : spans) {
            setSpan(entry.span, start, end, entry.flags);
        }
        return this;
    }

    @Override
    public SpannableBuilder append(CharSequence text) {
        super.append(text);
        return this;
    }

    @Override
    public SpannableBuilder append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        return this;
    }

    @Override
    public SpannableBuilder append(char text) {
        super.append(text);
        return this;
    }

    @Override
    public SpannableBuilder insert(int where, CharSequence tb, int start, int end) {
        super.insert(where, tb, start, end);
        return this;
    }

    @Override
    public SpannableBuilder insert(int where, CharSequence tb) {
        super.insert(where, tb);
        return this;
    }

    @Override
    public SpannableBuilder delete(int st, int en) {
        super.delete(st, en);
        return this;
    }

    @Override
    public SpannableBuilder replace(int st, int en, CharSequence tb) {
        super.replace(st, en, tb);
        return this;
    }

    @Override
    public SpannableBuilder replace(int st, int en, CharSequence tb, int start, int end) {
        super.replace(st, en, tb, start, end);
        return this;
    }
}
