/*
 * A dialog fragment offering a "next time" button and a "go to store" button, and reporting the
 * choice to a listener once the dialog is dismissed. Each button records its choice in
 * goToStoreChosen and dismisses the dialog. The store button also logs an event and opens the
 * store through EventLogger. The listener is called from the dismiss callback using the recorded
 * flag, so a dismissal not caused by the store button reports false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;

public class PromotionDialog extends BaseDialogFragment {
    private View rootView;
    private View nextTimeButton;
    private View goToStoreButton;
    private OnChoiceListener listener;
    /**
     * Ensures the listener gets at most one onChoice call, even if the dismiss callback runs more
     * than once.
     */
    boolean dismissHandled = false;
    /**
     * Stays false unless the store button was tapped, which makes false the answer for back
     * presses and other dismissals.
     */
    boolean goToStoreChosen = false;

    public interface OnChoiceListener {
        public void onChoice(boolean goToStore);
    }

    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.promotion_youcam_perfect_dialog, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nextTimeButton = rootView.findViewById(R.id.nextTimeButton);
        goToStoreButton = rootView.findViewById(R.id.goToStoreButton);
        nextTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStoreChosen = false;
                PromotionDialog.this.dismiss();
            }
        });
        // The store button starts in the selected state, while the other button does not.
        goToStoreButton.setSelected(true);
        goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss, so the dismiss callback reads true even if it
                // runs during the dismiss call.
                goToStoreChosen = true;
                PromotionDialog.this.dismiss();
                EventLogger.logAndOpenStore(getActivity(),
                        "xxxxxxxxxxxxxx",
                        "ymk",
                        "downloadycpdialog");
            }
        });
        // The choice is reported from the dismiss callback rather than from the buttons, so button
        // presses and other ways of closing share one path.
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissHandled) {
                    dismissHandled = true;
                    if (PromotionDialog.this.listener != null) {
                        PromotionDialog.this.listener.onChoice(goToStoreChosen);
                    }
                }
            }
        });
    }
}
