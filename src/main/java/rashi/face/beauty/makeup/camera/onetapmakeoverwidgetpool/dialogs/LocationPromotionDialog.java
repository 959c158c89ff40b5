/*
 * A dialog assembled through its Builder that inflates a location promotion layout holding a
 * negative and a positive button. The Builder collects the activity, both listeners and the
 * cancelable flag, and create hands them to the private constructor. onCreate then wires each
 * button to forward its click to its listener along with the matching DialogInterface button
 * constant. The buttons do not dismiss the dialog themselves, so closing it is up to the
 * listeners.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

public class LocationPromotionDialog extends BaseDialog {

    /**
     * Default for both buttons, so a button with no listener, or one given null, does nothing when
     * clicked instead of failing.
     */
    private static final DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }
    };

    private final OnClickListener negativeListener;
    private final OnClickListener positiveListener;

    private LocationPromotionDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_location_promotion);

        negativeListener = builder.negativeListener;
        positiveListener = builder.positiveListener;
        // Applied in the constructor; the Builder's default of true leaves back and outside taps
        // able to cancel.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.locationDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog itself is passed as the DialogInterface so the listener can dismiss
                // or cancel it.
                negativeListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        findViewById(R.id.locationDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    public static class Builder {

        private final Activity activity;
        private OnClickListener positiveListener = noOpListener;
        private OnClickListener negativeListener = noOpListener;
        private boolean cancelable = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPositiveButton(OnClickListener listener) {
            // Null falls back to the no-op listener, so bindListeners never has to null-check.
            positiveListener = (listener == null) ? noOpListener : listener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            negativeListener = (listener == null) ? noOpListener : listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LocationPromotionDialog create() {
            return new LocationPromotionDialog(this);
        }
    }
}
