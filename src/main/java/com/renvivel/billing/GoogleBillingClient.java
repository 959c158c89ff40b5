package com.renvivel.billing;

import android.content.Context;

public class GoogleBillingClient extends BillingClient {
    /**
     * Both arguments are ignored, so this behaves exactly like the base BillingClient.
     */
    public GoogleBillingClient(Context context, String key) {
    }
}
