/*
 * Lets subclasses extend IntentService without giving a name; null is passed instead.
 */
package com.pf.common.android;

import android.app.IntentService;

public abstract class NonNullIntentService extends IntentService {

    protected NonNullIntentService() {
        super(null);
    }

}
