/*
 * Covers in-app billing where purchases are unavailable: no purchase is ever started, and each
 * entry point reports that billing is not supported.
 */
package com.torletro.beautycircle.utility.iab;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.b_2;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.DialogUtils;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.billing.BillingCallbacks;
import com.pf.common.utility.Log;

public class ChinaIapStub {
    /**
     * The activity is not kept, so construction has no side effects.
     */
    public ChinaIapStub(Activity activity) {
    }

    public boolean handleActivityResult(int resultCode, int requestCode, Intent data) {
        // Always false, so callers never treat an activity result as handled by billing.
        return false;
    }

    public void showNotSupportedDialog(Activity context, String skuId, BillingCallbacks.PurchaseCallback callback) {
        DialogUtils.showMessage(context, context.getString(R.string.bc_live_coin_billing_not_support), R.drawable.bc_ico_ycl_emoji_oops);
        Log.d("IAPUtils", "IAP is not available in China build.");
    }

    public ListenableFuture<b_2> getBillingFuture() {
        // The future has already failed, so callbacks attached to it run their failure path at
        // once.
        return Futures.immediateFailedFuture(new Exception("IAP is not available in China build."));
    }

    public static b_2 getBillingHelper() {
        // Always null; callers must cope with having no helper.
        return null;
    }


}
