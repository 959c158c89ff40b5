/*
 * Android bound service whose onBind returns the binder of a new EyelinerPanel built around this
 * service.
 */
package com.torletro.beautycircle.controller.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new EyelinerPanel(this).getIBinder();
    }
}
