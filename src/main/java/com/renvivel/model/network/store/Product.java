/*
 * Minimal product reference holding only its product ID, as listed in cart responses.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

public class Product extends Model
{
    public String productId;
}
