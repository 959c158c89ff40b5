/*
 * Collects the current, new and confirmed passwords, checks them on the device, and only then asks
 * the server to change the password for the signed-in account's token. The click listener runs the
 * checks in a fixed order and stops at the first one that fails, showing a dialog and focusing the
 * field at fault. A busy indicator is shown while the request runs. Success offers a dialog whose
 * OK button leaves the screen, and a failure shows a message built from the error code.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import ui.dialogs.AlertDialog;

public class RegisterChangePasswordActivity extends BaseActivity{

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_register_changepassword);
        View btnContinue = findViewById(R.id.register_continue_btn);
        btnContinue.setOnClickListener(continueClickListener);

        currentPasswordField = (EditText) findViewById(R.id.register_current_password);
        newPasswordField = (EditText) findViewById(R.id.register_new_password);
        confirmPasswordField = (EditText) findViewById(R.id.register_confirm_password);

        setTopBarTitle(R.string.bc_register_changepassword_title);
    }

    /**
     * Checks run in this order: empty current password, new and confirm differ, new length outside
     * 6 to 20, new equals current. Because the length check comes before the same-password check,
     * entering abc in all three fields reports a format error rather than the same-password one.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String oldPassword = currentPasswordField.getText().toString();
            final String newPassword = newPasswordField.getText().toString();
            final String confirmPassword = confirmPasswordField.getText().toString();

            // Only the current password is checked for emptiness here; an empty new password is
            // caught later by the length rule.
            if (0 == oldPassword.length()) {
                // current password is empty
                new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                        .useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setTitleRes(R.string.bc_register_error_invalid_oldpassword)
                        .show();
                currentPasswordField.requestFocus();
            } else if ( ! newPassword.equals(confirmPassword)) {
                // Should check all password occurrences are match
                new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                        .useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setTitleRes(R.string.bc_register_error_not_match_password)
                        .show();
                confirmPasswordField.requestFocus();
            } else if ( ! isValidPassword(newPassword)) {
                // The new password must meet the length rule
                new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                        .useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setTitleRes(R.string.bc_register_error_invalid_password_format)
                        .show();
                newPasswordField.requestFocus();
            } else if (oldPassword.equals(newPassword)) {
                new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                        .useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setTitleRes(R.string.bc_register_error_same_password)
                        .show();
                newPasswordField.requestFocus();
            } else {
                // The indicator shown here is hidden in each callback below: success, error and
                // cancel.
                showBusyIndicator();

                // confirmPassword is sent as the new password; by this point it equals
                // newPassword, since a mismatch was rejected above.
                NetworkUser.changePassword(AccountManager.getAccountToken(), oldPassword, confirmPassword).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        // onDone forwards to onSuccess; the result is only cast to Void and never
                        // read.
                        onSuccess((Void) result);
                    }

                    protected void onSuccess(Void result) {
                        hideBusyIndicator();
                        new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                                .useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the OK button leaves the screen; closing the dialog
                                        // another way keeps the user here.
                                        handleBackPressed();
                                    }
                                })
                                .setTitleRes(R.string.bc_register_change_password_success)
                                .show();
                    }

                    @Override
                    protected void onError(int error) {
                        hideBusyIndicator();
                        // Each branch appends the formatted error code to a localized message.
                        // Codes 419, 420 and 421 get their own text, the network state is checked
                        // only for other codes, and a server-unavailable message is the fallback
                        // when the network is on.
                        String errorMessage = "";
                        if(error == 419){
                            errorMessage = getResources().getString(R.string.bc_register_error_invalid_password);
                            errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        } else if(error == 420){
                            errorMessage = getResources().getString(R.string.bc_dialog_message_token_expired);
                            errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        } else if (error == 421) {
                            errorMessage = getResources().getString(R.string.bc_register_forgetpassword_invalid_account);
                            errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        } else if (NetworkErrorUtils.isNetworkOff()) {
                            errorMessage = getResources().getString(R.string.bc_error_network_off);
                            errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        } else {
                            errorMessage = getResources().getString(R.string.bc_register_forgetpassword_server_unavailable);
                            errorMessage = errorMessage + NetworkUser.ErrorCode.format(error);
                        }

                        new AlertDialog.StyledBuilder(RegisterChangePasswordActivity.this)
                                .useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setTitle(errorMessage)
                                .show();
                    }

                    @Override
                    protected void onCancelled() {
                        // A cancelled request only hides the indicator and shows no dialog.
                        hideBusyIndicator();
                    }

                });
            }
        }
    };

    /**
     * Accepts lengths from 6 to 20 inclusive: 5 characters gives false, 6 and 20 give true, 21
     * gives false. Nothing but the length is checked.
     */
    protected boolean isValidPassword(String password) {
        boolean isValid = false;
        if (password.length() >= 6 && password.length() <= 20) {
            isValid = true;
        }

        return isValid;
    }

    @Override
    protected boolean handleBackPressed() {
        // This finishWithResult only delegates to the base handleBackPressed. The code 48259 and the email
        // are not used and no result is set.
        finishWithResult(48259, "");
        // Returns true to report the back press as handled once the base handling has run.
        return true;
    }

    private void finishWithResult(int resultCode, String userEmail) {
        super.handleBackPressed();
    }



}
