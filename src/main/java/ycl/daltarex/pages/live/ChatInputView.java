/*
 * Wires the chat bar's widgets under a root view and turns their events into hooks that subclasses
 * override. Text changes decide whether send is enabled and whether the length warning shows,
 * against a limit of 90 characters, or 30 while the type button is selected. A global layout
 * listener on the root compares the visible window frame with the root height to decide whether
 * the soft keyboard is up. It then calls onKeyboardShown or onKeyboardHidden on every layout pass,
 * so those hooks must tolerate repeated calls. The shared shown flag is left for subclasses to
 * maintain.
 */
package ycl.daltarex.pages.live;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import daltarex.R;

public class ChatInputView {
    /**
     * Never written in this class; subclasses set it in their keyboard hooks, and isShown reports
     * it.
     */
    protected boolean shown;
    private final View rootView;
    private final int maxLengthNormal = 90;
    private final int maxLengthSpecial = 30;
    private final EditText editText;
    private final TextView typeButton;
    private final TextView sendButton;
    private final TextView warningText;
    /**
     * The limit updateSendState checks against; it switches between the two constants when the
     * type button toggles.
     */
    private int maxLength = maxLengthNormal;

    protected ChatInputView(final View rootView) {
        this.rootView = rootView;
        this.typeButton = (TextView) this.rootView.findViewById(R.id.message_type_btn);
        this.typeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Selection flips first, so the layout, the hint and the limit all read the new
                // state, and onTypeChanged receives the view already toggled.
                v.setSelected(!v.isSelected());
                updateTypeButtonLayout(v.isSelected());
                updateHint(v.isSelected());
                onTypeToggled(v.isSelected());
                onTypeChanged(v);
            }
        });

        this.sendButton = (TextView) this.rootView.findViewById(R.id.send_message_btn);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                onSend();
            }
        });

        this.warningText = (TextView) this.rootView.findViewById(R.id.message_bar_warning);
        this.editText = (EditText) this.rootView.findViewById(R.id.message_edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                // Returns true to consume the editor action while send is disabled; otherwise it
                // returns the result of clicking send, which runs onSend.
                return !ChatInputView.this.sendButton.isEnabled() || ChatInputView.this.sendButton.performClick();
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                onEditTextClicked();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                ChatInputView.this.updateSendState(editable.toString());
            }

            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }
        });
        // A visible frame shrunk by more than 15% of the root height means the soft keyboard is up.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                final Rect rect = new Rect();
                ChatInputView.this.rootView.getWindowVisibleDisplayFrame(rect);
                final int height = ChatInputView.this.rootView.getRootView().getHeight();
                // Example: with a root height of 2000 and a visible bottom of 1600 the gap is 400
                // px, above the 300 px threshold, so the keyboard counts as shown; a 100 px gap
                // stays below it and counts as hidden.
                if (height - rect.bottom > 0.15 * height) {
                    ChatInputView.this.onKeyboardShown();
                } else {
                    ChatInputView.this.onKeyboardHidden();
                }
            }
        });
    }

    /**
     * When toggled, the label moves right with 9dp right padding; otherwise it sits left with 9dp
     * left padding.
     */
    private void updateTypeButtonLayout(final boolean toggled) {
        if (toggled) {
            typeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            typeButton.setPadding(0, 0, DisplayUtils.getDimensionPixelSize(R.dimen.t9dp), 0);
        } else {
            typeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            typeButton.setPadding(DisplayUtils.getDimensionPixelSize(R.dimen.t9dp), 0, 0, 0);
        }
    }

    private void updateHint(final boolean toggled) {
        if (toggled) {
            editText.setHint(R.string.daltarex_edit_message_text_hint);
        } else {
            editText.setHint(R.string.daltarex_edit_message_text_hint);
        }
    }

    private void onTypeToggled(final boolean toggled) {
        // Example: 40 characters are valid under the normal limit, but toggling to the 30 limit
        // shows the warning and disables send at once, with no new typing.
        maxLength = (toggled ? maxLengthSpecial : maxLengthNormal);
        updateSendState(editText.getText().toString());
    }

    /**
     * Whitespace-only text disables send and hides the warning. Length is counted on
     * untrimmed text, so 91 characters in normal mode show the warning and disable send.
     */
    private void updateSendState(final String text) {
        if (text.trim().isEmpty()) {
            warningText.setVisibility(View.INVISIBLE);
            sendButton.setEnabled(false);
        } else {
            final boolean exceed = text.length() > maxLength;
            warningText.setVisibility(exceed ? View.VISIBLE : View.INVISIBLE);
            sendButton.setEnabled(!exceed);
        }
    }

    public boolean isTypeSelected() {
        return typeButton.isSelected();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void clearText() {
        editText.setText("");
    }

    public void requestInputFocus() {
        this.editText.requestFocus();
    }

    public View getEditText() {
        return editText;
    }

    public CharSequence getHintText() {
        return editText.getHint();
    }

    /**
     * Shows or hides the whole root view, not just the text field.
     */
    public final void setVisibility(final int visibility) {
        this.rootView.setVisibility(visibility);
    }

    public final boolean isVisible() {
        return this.rootView.getVisibility() == View.VISIBLE;
    }

    public final boolean isShown() {
        return shown;
    }

    protected void onSend() {
    }

    protected void onTypeChanged(final View view) {
    }

    protected void onKeyboardShown() {
    }

    protected void onKeyboardHidden() {
    }

    protected void onEditTextClicked() {
    }
}
