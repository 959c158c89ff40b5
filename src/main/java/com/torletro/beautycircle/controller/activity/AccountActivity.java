/*
 * Signs in to or creates an e-mail account from an address and password field, and hands off to a
 * password-reset screen. Sign-up first creates the account, then runs the same sign-in call with
 * the same e-mail and password. A successful sign-in stores the token and user info in
 * AccountManager before the screen returns its result and closes. Failures from either call go
 * through onSignInError, which picks a message and shows it in a dialog.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.WeChatUtils;
import com.torletro.beautycircle.utility.WeiboAuthManager;

import ui.dialogs.AlertDialog;

/**
 * The account screen that the sign-up page opens (Intents.startLogin, startAccountActivity): an
 * e-mail address and a password that sign in to an account or sign up a new one. Once signed in,
 * the account is kept by AccountManager and the screen answers 48256. "LoginMode" 0 opens it to
 * sign up, 1 to log in, 2 to sign in through another service ("AccountSource": 1 Facebook,
 * 2 Weibo, 5 WeChat), which the e-mail form stays for when that service gives no account.
 */
public class AccountActivity extends BaseActivity {

    /**
     * Both fields are read only on button taps; the e-mail is trimmed on every read and the
     * password never is, so spaces in a password count.
     */
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_account);
        emailField = (EditText) findViewById(R.id.account_email);
        passwordField = (EditText) findViewById(R.id.account_password);
        findViewById(R.id.account_sign_in).setOnClickListener(signInListener);
        findViewById(R.id.account_sign_up).setOnClickListener(signUpListener);
        findViewById(R.id.account_forgot_password).setOnClickListener(forgotPasswordListener);

        // A missing extra reads as 0, the sign-up title; any other value, 2 included, gets the
        // log-in title.
        int loginMode = getIntent().getIntExtra("LoginMode", 0);
        setTopBarTitle(loginMode == 0 ? R.string.bc_register_email : R.string.bc_account_log_in);
        if (loginMode == 2) {
            // A missing AccountSource reads as 0, which matches no branch, so the form just stays
            // open.
            signInWithService(getIntent().getIntExtra("AccountSource", 0));
        }
    }

    /** Asks the service for its account; none of them gives one here, so the user hears so. */
    private void signInWithService(int source) {
        // Weibo reports failure both on success and on failure; only a cancel stays silent.
        if (source == 2) {
            new WeiboAuthManager(this).login(new WeiboAuthManager.AuthCallback() {
                @Override
                public void onSuccess() {
                    showError(getString(R.string.bc_account_service_failed, getString(R.string.bc_register_weibo)));
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFailure() {
                    showError(getString(R.string.bc_account_service_failed, getString(R.string.bc_register_weibo)));
                }
            });
        } else if (source == 5 && !WeChatUtils.isAvailable()) {
            showError(getString(R.string.bc_account_service_failed, getString(R.string.bc_register_wechat)));
        } else if (source == 1 && AccessToken.getCurrentAccessToken() == null) {
            showError(getString(R.string.bc_account_service_failed, getString(R.string.bc_register_fb)));
        }
    }

    private final View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sign-in sends the password without the 6-to-20 check that sign-up applies.
            signIn(emailField.getText().toString().trim(), passwordField.getText().toString());
        }
    };

    private final View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = emailField.getText().toString().trim();
            final String password = passwordField.getText().toString();
            // The password rule of the change password page: 6 to 20 characters.
            if (password.length() < 6 || password.length() > 20) {
                showError(getString(R.string.bc_register_error_invalid_password_format));
                return;
            }
            // The indicator stays up through both calls; signIn shows it again and hides it on
            // success, and onSignInError hides it on failure.
            showBusyIndicator();
            NetworkUser.createAccount(email, password).then(new PromisedTask.ResultCallback<String>() {
                @Override
                protected void onDone(String result) {
                    // Passing the captured values rather than rereading the fields signs in with
                    // exactly what was registered, even if the user edits a field meanwhile.
                    signIn(email, password);
                }

                @Override
                protected void onError(int errorCode) {
                    onSignInError(errorCode);
                }
            });
        }
    };

    private final View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request code 48145 is what onActivityResult matches to fill the e-mail back in.
            startActivityForResult(new Intent(AccountActivity.this, RegisterForgetPasswordActivity.class)
                    .putExtra("UserEmail", emailField.getText().toString().trim()), 48145);
        }
    };

    private void signIn(String email, String password) {
        showBusyIndicator();
        NetworkUser.signIn(email, password).then(new PromisedTask.ResultCallback<NetworkUser.SignInResult>() {
            @Override
            protected void onDone(NetworkUser.SignInResult result) {
                hideBusyIndicator();
                // The account is stored before setResult and finish, so it is already signed in
                // when the caller gets 48256. The source is always EMAIL here, even when the
                // screen was opened for another service.
                AccountManager.signIn(result.token, result.userInfo, AccountManager.AccountSource.EMAIL);
                setResult(48256, new Intent());
                finish();
            }

            @Override
            protected void onError(int errorCode) {
                onSignInError(errorCode);
            }
        });
    }

    /** 419: the password is wrong; 421: no account has the e-mail; 422: an account has it already. */
    private void onSignInError(int errorCode) {
        hideBusyIndicator();
        int message;
        // Server codes are checked before network state, so a 419 shows the password message even
        // when offline; for example, an unknown code with the network on ends in the
        // server-unavailable message.
        if (errorCode == 419) {
            message = R.string.bc_register_error_invalid_password;
        } else if (errorCode == 421) {
            message = R.string.bc_register_forgetpassword_invalid_account;
        } else if (errorCode == 422) {
            message = R.string.bc_register_error_account_exists;
        } else if (NetworkErrorUtils.isNetworkOff()) {
            message = R.string.bc_error_network_off;
        } else {
            message = R.string.bc_register_forgetpassword_server_unavailable;
        }
        // The formatted code is appended to the text, so the same message with different codes can
        // be told apart.
        showError(getString(message) + NetworkUser.ErrorCode.format(errorCode));
    }

    private void showError(String message) {
        // Network answers can arrive after the screen has closed; without this, a dialog would be
        // shown on an activity that is going away.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.StyledBuilder(this)
                .useNoTitleStyle()
                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                .setTitle(message)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The password mail was sent: the e-mail it went to is filled in.
        if (requestCode == 48145 && resultCode == 48256 && data != null && data.hasExtra("UserEmail")) {
            // This replaces whatever the user had typed with the address the reset mail went to.
            emailField.setText(data.getStringExtra("UserEmail"));
        }
    }
}
