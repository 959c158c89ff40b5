/*
 * Checkout result carrying only the URL to continue to.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

public class CheckoutResponse extends Model
{
    public String targetUrl;
}
