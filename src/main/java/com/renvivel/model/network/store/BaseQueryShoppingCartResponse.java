/*
 * Cart identity and item count shared by the shopping cart responses; totalQuantity defaults to 0.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

public class BaseQueryShoppingCartResponse extends Model
{
    public String cartId;
    public int    totalQuantity;
}
