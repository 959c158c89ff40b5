/*
 * A full-window dialog fragment that shows a hint, a text field and two buttons, all set up
 * through the setters before it is shown. Each button, and a tap outside the dialog body, passes
 * the field's current text to the listener. The dialog then closes unless the listener returns
 * false, and with no listener it always closes. The typed text is saved on pause and put back,
 * fully selected, on resume, so it survives the fragment going into the background.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.StatusBar;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class HintInputTextDialog extends BaseDialogFragment {
    /**
     * Each callback gets the tapped view and the current text; returning false keeps the dialog
     * open, returning true lets it dismiss.
     */
    public interface InputListener {
        public boolean onOutsideClick(View v, String inputResult);

        public boolean onButton1Click(View v, String inputResult);

        public boolean onButton2Click(View v, String inputResult);
    }

    /**
     * Passed straight to setText in onActivityCreated, so it must be set before the dialog is
     * created.
     */
    private int hintTextResId;
    /**
     * Written into the field on every resume and refreshed from the field on every pause.
     */
    private String text;
    private EditText inputEditText;
    /**
     * Zero or a negative value means no length limit is applied.
     */
    private int maxLength;
    private int button1TextResId;
    private int button2TextResId;
    private InputListener listener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = Preconditions2.checkNotNull(dialog.getWindow());
        // The title is removed and the window background made transparent, so only the inflated
        // layout is visible.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    protected void applyWindowStyle() {
        if (HangupFilters.isActivityAlive(getActivity())) {
            // The full-screen style is chosen only when the host activity's status bar is
            // translucent; if the activity is not alive, no style is set at all.
            int theme = StatusBar.isTranslucent(getActivity().getWindow()) ? R.style.FullScreenHintInputTextDialog : R.style.NonFullScreenWindow;
            setStyle(STYLE_NO_FRAME, theme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hint_input_text_dialog, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Preconditions2.checkNotNull(getDialog().getWindow()).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View parent = Preconditions2.checkNotNull(getView());
        final TextView hintTextView = parent.findViewById(R.id.hintTextView);
        hintTextView.setText(hintTextResId);
        inputEditText = parent.findViewById(R.id.inputEditText);
        // The length filter cuts off typed or pasted input beyond maxLength characters, and it
        // replaces any filters the layout declared.
        if (maxLength > 0) {
            inputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
        final TextView dialogButtonText1 = parent.findViewById(R.id.dialogButtonText1);
        dialogButtonText1.setText(button1TextResId);
        dialogButtonText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A false return leaves the dialog open, for example so the listener can
                    // reject the input and let the user keep editing.
                    if (!listener.onButton1Click(v, inputEditText.getText().toString())) {
                        return;
                    }
                }
                HintInputTextDialog.this.dismiss();
            }
        });
        final TextView dialogButtonText2 = parent.findViewById(R.id.dialogButtonText2);
        dialogButtonText2.setText(button2TextResId);
        dialogButtonText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (!listener.onButton2Click(v, inputEditText.getText().toString())) {
                        return;
                    }
                }
                HintInputTextDialog.this.dismiss();
            }
        });
        View dialogBody = parent.findViewById(R.id.dialogBody);
        // Consuming every touch on the body keeps taps inside it from reaching the parent's click
        // listener, so only taps outside the body count as outside clicks.
        dialogBody.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The root view fills the whole window (see onStart), so any tap that is not absorbed by
        // the body lands here.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (!listener.onOutsideClick(v, inputEditText.getText().toString())) {
                        return;
                    }
                }
                HintInputTextDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            // The window is stretched to match the screen so the root view covers the whole area;
            // the keyboard is asked to stay visible, and the layout is not resized for it.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        inputEditText.setText(text);
        // Selecting everything means the first keystroke replaces the initial text.
        inputEditText.selectAll();
    }
    @Override
    public void onPause() {
        // Captured before super.onPause so the next onResume puts back what the user typed rather
        // than the initial text.
        text = inputEditText.getText().toString();
        super.onPause();
    }

    public void setHintTextResId(int hintTextResId) {
        this.hintTextResId = hintTextResId;
    }
    public void setInitialText(String text) {
        // Null is stored as an empty string.
        this.text = (text == null) ? "" : text;
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
    public void setButton1TextResId(int button1TextResId) {
        this.button1TextResId = button1TextResId;
    }
    public void setButton2TextResId(int button2TextResId) {
        this.button2TextResId = button2TextResId;
    }
    public void setListener(InputListener listener) {
        this.listener = listener;
    }
}
