/*
 * Asks the user to upgrade in order to try a look, and reports the choice to an UpgradeListener
 * once per dismissal. Each button sets buttonReported, calls the listener, dismisses, then calls
 * meraAD.ADD_Chalao(). The internal dismiss listener reports onCancel only when no button did,
 * then resets the flag. setUpgradeListener must be called before any dismissal. The public
 * setOnDismissListener is blocked so the internal listener cannot be replaced.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

public class NeedUpgradeDialog extends BaseDialog {
    private UpgradeListener upgradeListener;
    Meri_Add_Wali_Class meraAD;
    /**
     * Set by either button and cleared by the dismiss listener, so each new showing starts
     * unreported.
     */
    private boolean buttonReported;
    /**
     * Runs on every dismiss, including those from the buttons. Buttons report their own event,
     * so onCancel is reported here only for other dismisses.
     */
    private final OnDismissListener dismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!buttonReported) {
                upgradeListener.onCancel();
            }
            buttonReported = false;
        }
    };

    public NeedUpgradeDialog(Activity activity) {
        super(activity, R.layout.need_upgrade_dialog);
    }

    public void setUpgradeListener(UpgradeListener listener) {
        this.upgradeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView textView = findViewById(R.id.MessageDialogText);
        // A new instance is made with the dialog's context each time onCreate runs.
        meraAD = new Meri_Add_Wali_Class(getContext());
        final TextView cancelButton = findViewById(R.id.MessageDialogButton2);
        final TextView okButton = findViewById(R.id.MessageDialogButton1);
        textView.setText(getContext().getString(R.string.Need_Upgrade_To_Try_This_Look));
        cancelButton.setText(getContext().getString(R.string.dialog_Cancel));
        okButton.setText(getContext().getString(R.string.dialog_Upgrade_Now));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss() so the dismiss listener skips its own onCancel and the
                // cancel is reported only once.
                buttonReported = true;
                upgradeListener.onCancel();
                dismiss();
                meraAD.ADD_Chalao();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonReported = true;
                // The listener learns of the upgrade before the dialog closes.
                upgradeListener.onUpgrade();
                dismiss();
                meraAD.ADD_Chalao();

            }
        });
        // Goes through super because this class's own setOnDismissListener always throws.
        super.setOnDismissListener(dismissListener);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Any outside call throws, which keeps dismissListener as the only listener and keeps its
        // report-once rule intact.
        throw new UnsupportedOperationException("Cannot override the listener.");
    }

    public interface UpgradeListener {
        void onCancel();

        void onUpgrade();
    }
}
