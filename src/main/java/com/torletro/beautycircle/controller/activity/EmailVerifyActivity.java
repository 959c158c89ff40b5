/*
 * Shows the signed-in user's address and lets them request a verification email, closing itself
 * once the account is no longer in the unverified state. onCreate and sendVerifyEmail test
 * AccountManager's cached user info with isEmailUnverified, while onResume fetches fresh info from
 * the network and closes the page if that test fails. A send first requests an account token and
 * then calls NetworkUser.sendVerifyEmail, showing the busy indicator before and hiding it in each
 * callback. A static counter shared by all instances caps successful sends at five until
 * resetSendCount is called.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.BC_Email_Verify;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import ui.dialogs.AlertDialog;

/**
 * This email activity verify when user has not verified yet
 */
public class EmailVerifyActivity extends BaseActivity {

    /**
     * Static, so the count survives across instances of this screen; it rises only after a
     * successful send and goes back to zero only through resetSendCount.
     */
    private static int verifySendCount = 0;
    private TextView emailText;
    private View verifyButton;
    private String source;

    /**
     * Set while a user info refresh is running and cleared when it finishes.
     */
    boolean fetchStarted = false;

    /**
     * Clears the shared counter so that sendVerifyEmail stops refusing with the try-again-later
     * dialog.
     */
    public static void resetSendCount(){
        verifySendCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verfication);

        // Null when the launching intent lacks this extra; it is passed unchanged to each
        // BC_Email_Verify built on this page.
        source = getIntent().getStringExtra("source");

        setTopBarTitle(R.string.bc_user_profile_email_verify);
        getTopBar().resetButtons();

        UserInfo userInfo = AccountManager.getUserInfo();
        // If user not logged in or user already verify email, then close this activity.
        if (!isEmailUnverified(userInfo)) {
            finish();
            return;
        }
        emailText = (TextView) findViewById(R.id.titleVerifyEmail);
        verifyButton = findViewById(R.id.titleVerifyBtn);

        // The title template takes the address as its format argument and is rendered through
        // Html.fromHtml, so the string may carry markup.
        if (userInfo.email != null) {
            String text = String.format(DisplayUtils.getString(R.string.bc_user_profile_email_verify_title), userInfo.email);
            emailText.setText(Html.fromHtml(text));
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BC_Email_Verify(BC_Email_Verify.Operation.verify_email_button, BC_Email_Verify.PageType.send_email, source);
                sendVerifyEmail();
            }
        });
    }

    /**
     * Current Email Unverified means userInfo have email and subscribeMail.isEmailVerified == false
     */
    public static boolean isEmailUnverified(UserInfo userInfo){
        // True only when each link in the chain is present and the flag is false; a null user,
        // email, subscribeMail or flag all make it false, which makes the callers close the page.
        return userInfo != null && userInfo.email != null && userInfo.subscribeMail != null
                && userInfo.subscribeMail.isEmailVerified != null && !userInfo.subscribeMail.isEmailVerified;
    }

    /**
     * Checks the cached state again, since the email may have been verified after onCreate, then
     * enforces the five-send limit, and only then requests a token before calling the send
     * endpoint.
     */
    private void sendVerifyEmail(){
        UserInfo userInfo = AccountManager.getUserInfo();
        // Close this page when the email is already verified
        if (!isEmailUnverified(userInfo)) {
            finish();
            return;
        }

        // With five successful sends recorded, the count is 5, so this shows the dialog and makes
        // no request; a count of 4 still allows one more send.
        if(verifySendCount >= 5){
            // Let user try later after the email was sent 5 times
            new AlertDialog.StyledBuilder(this)
                                .useNoTitleStyle().setTitleRes(R.string.bc_user_profile_email_try_again_later)
                                .setPositiveButton(R.string.bc_dialog_button_ok, null).show();
            return;
        }

        // Each outcome below hides the indicator again: send done, send error, token failure and
        // token cancel.
        showBusyIndicator();
        AccountManager.requestAccountToken(this, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accessToken) {
                NetworkUser.sendVerifyEmail(accessToken).then(new PromisedTask.ResultCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // Counted only here, so failed or cancelled attempts do not use up the
                        // five-send allowance.
                        verifySendCount++;
                        hideBusyIndicator();
                        new AlertDialog.StyledBuilder(EmailVerifyActivity.this)
                                    .useNoTitleStyle().setTitleRes(R.string.bc_user_profile_email_email_sent)
                                    .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            EmailVerifyActivity.this.finish();
                                        }
                                    }).show();
                    }

                    @Override
                    protected void onError(int errCode) {
                        hideBusyIndicator();
                        Toasts.showResource(R.string.bc_user_profile_email_verify_fail);
                    }
                });
            }

            @Override
            public void onFail() {
                // Token failure and cancellation show the same failure toast as a failed send.
                hideBusyIndicator();
                Toasts.showResource(R.string.bc_user_profile_email_verify_fail);
            }

            @Override
            public void onCancel() {
                hideBusyIndicator();
                Toasts.showResource(R.string.bc_user_profile_email_verify_fail);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new BC_Email_Verify with the show operation is built on each resume, not only on the
        // first.
        new BC_Email_Verify(BC_Email_Verify.Operation.show, BC_Email_Verify.PageType.send_email, source);

		// Refresh user information. This will get the latest verified status after user get verify email.
        Long userId = AccountManager.getUserId();

        if (userId != null) {
            // Prevents overlapping queries when the page resumes again before the previous fetch
            // returns; both callbacks clear the flag.
            if(fetchStarted) {
                return;
            }
            fetchStarted = true;
            showBusyIndicator();
            NetworkUser.queryUserInfo(userId, userId, AccountManager.getAccountToken())
                .then(new PromisedTask.ResultCallback<UserInfo>() {
                    @Override
                    protected void onDone(UserInfo userInfo) {
                        fetchStarted = false;
                        // The flag was cleared before this check, so a later resume can fetch
                        // again even when this result is dropped.
                        if (!HangupFilters.isActivityAlive(EmailVerifyActivity.this)) {
                            return;
                        }
                        hideBusyIndicator();
                        // Close this page when the email is already verified
                        if (!isEmailUnverified(userInfo)) {
                            finish();
                        }
                        if (emailText != null) {
                            String text = String.format(DisplayUtils.getString(R.string.bc_user_profile_email_verify_title), userInfo.email);
                            emailText.setText(Html.fromHtml(text));
                        }
                    }

                    @Override
                    protected void onError(int errCode) {
                        fetchStarted = false;
                        hideBusyIndicator();
                    }
                });
        }
        else {
            // With no signed-in user id there is no account to verify, so the page closes.
            finish();
        }
    }

    @Override
    protected boolean handleBackPressed() {
        new BC_Email_Verify(BC_Email_Verify.Operation.back, BC_Email_Verify.PageType.send_email, source);
        return super.handleBackPressed();
    }
}
