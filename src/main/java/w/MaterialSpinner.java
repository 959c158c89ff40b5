/*
 * Reports the drop-down opening when the spinner is clicked, and its closing the next time the
 * window regains focus after that. The open flag links the two, so each close report follows an
 * open report.
 */
package w;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner that tells when its drop-down opens and when it closes again.
 */
public class MaterialSpinner extends AppCompatSpinner {
    public interface SpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private SpinnerEventsListener listener;
    private boolean open;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Set before super.performClick so the flag is already true when the popup takes window
        // focus.
        open = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        return super.performClick();
    }

    /** The drop-down has closed once the window has focus again. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The popup takes focus from this window, so focus returning while open means the popup
        // has closed; without the open check, any regain of focus, such as returning from another
        // screen, would report a close.
        if (open && hasFocus) {
            open = false;
            if (listener != null) {
                listener.onSpinnerClosed();
            }
        }
    }
}
