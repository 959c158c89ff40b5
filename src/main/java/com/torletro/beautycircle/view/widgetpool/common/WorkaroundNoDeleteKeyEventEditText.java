/*
 * EditText whose input connection keeps a buffer of dummy characters so an input method always has
 * text to delete. The connection hands out a DummyEditable seeded with DUMMY, the DUMMY_LEN copies
 * of DUMMY_CHAR built at construction. Any deletion resets it to the full dummy text, while any
 * insertion replaces the whole buffer with the inserted text. removeDummy strips those characters
 * from text taken from the field.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class WorkaroundNoDeleteKeyEventEditText extends EditText {

    private static final String DUMMY_CHAR = "\000";
    private static final int DUMMY_LEN = 10;
    private String DUMMY;

    /*
        The editable is kept filled with dummy characters so that a delete key press
        can be detected, while pasting into the EditText still works.
    */
	public static String removeDummy(final String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // The backslash escapes the character inside the regex class and the trailing + removes
        // whole runs; null or empty input is returned unchanged.
        return text.replaceAll("[\\" + DUMMY_CHAR + "]+", "");
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context) {
        super(context, null);
        init(context);
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorkaroundNoDeleteKeyEventEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Concatenates DUMMY_CHAR DUMMY_LEN times, giving a 10-character string.
     */
    private void fillDummy() {
        DUMMY = "";
        for (int i = 0; i < DUMMY_LEN; i++) {
            DUMMY += DUMMY_CHAR;
        }
    }

    private void init(Context context) {
        fillDummy();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        DummyInputConnection dummyInputConnection = new DummyInputConnection(this, false);
        // Every call builds a fresh connection, so its editable starts again from the dummy text.
        outAttrs.inputType = InputType.TYPE_NULL;
        return dummyInputConnection;
    }

    // Input connection whose editable always holds the dummy text.
    private class DummyInputConnection extends BaseInputConnection {

        public DummyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        private DummyEditable editable;

        @Override
        public Editable getEditable() {
            // Created lazily with the cursor at the end; if the buffer has been emptied it is
            // refilled with the dummy so the next delete still has text to act on.
            if (editable == null) {
                editable = new DummyEditable(DUMMY);
                Selection.setSelection(editable, DUMMY.length());
            }
            else {
                if (editable.length() == 0) {
                    editable.append(DUMMY);
                    Selection.setSelection(editable, DUMMY.length());
                }
            }
            return editable;
        }

        private class DummyEditable extends SpannableStringBuilder {

            DummyEditable(CharSequence source) {
                super(source);
            }

            @Override
            public SpannableStringBuilder replace(final int st, final int en, CharSequence source, final int start, final int end) {
                // With the 10-character dummy, typing "a" arrives as replace(10,10,"a",0,1), which
                // clears the buffer and leaves just "a"; deleting one character arrives as
                // replace(9,10,"",0,0), which resets the buffer to all 10 dummy characters.
                if (end > start) {
                    //Emulate "paste into EditText".
                    super.replace(0, this.length(), "", 0, 0);
                    return super.replace(0, 0, source, start, end);
                }
                else if (en > st) {
                    //Emulate back key.
                    super.replace(0, this.length(), "", 0, 0);
                    return super.replace(0, 0, DUMMY, 0, DUMMY.length());
                }
                else {
                    // An empty source over an empty range changes no text and passes through
                    // unchanged.
                    return super.replace(st, en, source, start, end);
                }
            }
        }
    }
}
