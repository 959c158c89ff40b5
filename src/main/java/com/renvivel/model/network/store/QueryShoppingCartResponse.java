/*
 * Full cart listing: the base cart ID and count, plus products and a double total amount.
 */
package com.renvivel.model.network.store;

import java.util.List;

public class QueryShoppingCartResponse extends BaseQueryShoppingCartResponse
{
    public List<Product> products;
    public double amount;
}
