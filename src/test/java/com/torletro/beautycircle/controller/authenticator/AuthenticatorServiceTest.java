/*
 * Starts the authenticator service under Robolectric and binds it with the account manager's
 * authenticator action. It then checks that the returned binder reports the platform's account
 * authenticator interface descriptor, which is the interface the account manager calls on an
 * authenticator.
 */
package com.torletro.beautycircle.controller.authenticator;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    /** A bind for the app's account type answers with an account authenticator. */
    @Test
    public void bindAnswersWithAnAccountAuthenticator() throws Exception {
        IBinder binder = Robolectric.setupService(AuthenticatorService.class)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
