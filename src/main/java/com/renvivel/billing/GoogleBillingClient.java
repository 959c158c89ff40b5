package com.renvivel.billing;

import android.content.Context;

public class GoogleBillingClient extends BillingClient {
    /**
     * Both arguments are ignored, so this behaves exactly like the base BillingClient (the stand-in).
     */
    public GoogleBillingClient(Context context, String key) {
    }
}
