package com.renvivel.model.network.store;

/**
 * This response is as same as QueryShoppingCartResponse
 */
public class AddProductResponse extends QueryShoppingCartResponse
{
}
