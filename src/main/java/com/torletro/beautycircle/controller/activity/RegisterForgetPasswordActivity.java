/*
 * Asks the server to send a password reset for an entered email and hands that email back to the
 * caller as the activity result. The field is prefilled from the UserEmail extra, and each tap on
 * Continue sends its text as is, with no local check. On success, the dialog's OK button finishes
 * with result code 48256 and the field's current text; pressing back finishes with 48259 and no
 * email. Errors show a dialog for code 421 and for an offline network, and a cancelled request
 * shows a server-unavailable dialog.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import java.util.UUID;

import ui.dialogs.AlertDialog;

public class RegisterForgetPasswordActivity extends BaseActivity {
    /**
     * Generated once when the class is loaded, so every instance in the same process sees the same
     * value.
     */
    public static final UUID sessionId = UUID.randomUUID();

    private EditText emailField;

    private String userEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_register_forgetpassword);

        // Null when the caller passes no email; the field is then left as the layout defines it.
        userEmail = getIntent().getStringExtra("UserEmail");

        final View btnContinue = findViewById(R.id.register_continue_btn);
        btnContinue.setOnClickListener(continueClickListener);

        emailField = (EditText) findViewById(R.id.register_email_id);
        if(userEmail != null) {
            emailField.setText(userEmail);
        }

        setTopBarTitle(R.string.bc_register_forgetpassword_title);
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String emailText = emailField.getText().toString();
            showBusyIndicator();

            NetworkUser.forgetPassword(emailText).then(new PromisedTask.ResultCallback() {
                @Override
                protected void onDone(Object result) {
                    onSuccess((Void) result);
                }

                protected void onSuccess(Void result) {
                    RegisterForgetPasswordActivity.this.hideBusyIndicator();
                    new AlertDialog.StyledBuilder(RegisterForgetPasswordActivity.this)
                            .useNoTitleStyle()
                            .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the OK button returns the email, and it reads the field
                                    // again at this moment instead of reusing the text sent to the
                                    // server.
                                    returnWithEmail.run();
                                }
                            })
                            .setTitleRes(R.string.bc_register_forgetpassword_alert_message)
                            .show();
                }

                @Override
                protected void onError(int error) {
                    RegisterForgetPasswordActivity.this.hideBusyIndicator();
                    // Only two cases show a dialog: code 421, and any code while the network is
                    // off. Other errors just hide the indicator.
                    if (error == 421) {
                        String errorMessage = getResources().getString(R.string.bc_register_forgetpassword_invalid_account);
                        errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        new AlertDialog.StyledBuilder(RegisterForgetPasswordActivity.this)
                                .useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setTitle(errorMessage)
                                .show();
                    } else if (NetworkErrorUtils.isNetworkOff()) {
                        String errorMessage = getResources().getString(R.string.bc_error_network_off);
                        errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        new AlertDialog.StyledBuilder(RegisterForgetPasswordActivity.this)
                                .useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setTitle(errorMessage)
                                .show();
                    }
                }

                @Override
                protected void onCancelled() {
                    RegisterForgetPasswordActivity.this.hideBusyIndicator();
                    new AlertDialog.StyledBuilder(RegisterForgetPasswordActivity.this)
                            .useNoTitleStyle()
                            .setPositiveButton(R.string.bc_dialog_button_ok, null)
                            .setTitleRes(R.string.bc_register_forgetpassword_server_unavailable)
                            .show();
                }
            });
        }
    };

    @Override
    protected boolean handleBackPressed() {
        // The empty email makes finishWithResult skip the UserEmail extra, so the caller gets code
        // 48259 with an intent that has no extras.
        finishWithResult(48259, "");
        return true;
    }

    private void finishWithResult(int resultCode, String userEmail) {
        Intent data = new Intent();
        // The extra is added only for a non-null, non-empty email, so an empty field also yields a
        // result without UserEmail.
        if (userEmail != null && !userEmail.isEmpty()) {
            data.putExtra("UserEmail", userEmail);
        }

        setResult(resultCode, data);
        super.handleBackPressed();
    }

    private Runnable returnWithEmail = new Runnable(){
        @Override
        public void run() {
            final String emailText = emailField.getText().toString();
            finishWithResult(48256, emailText);
        }
    };


}
