package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Date;

/**
 * The Boolean and Integer fields are boxed and may be null. Check isSoldOut and quantity before
 * unboxing them.
 */
public class BuyableTag extends Model
{
    public String productId;    // Product id.
    public String buyLink;      // Link to buy this product.

    public Boolean isSoldOut;   // true means out of stock for the product.
    public Integer quantity;        // number of quantity in stock.
    public Date startTime;          // start time of the sale.
    public Date endTime;            // end time of the sale.
    public String listPrice;        // list price for this product
    public String price;            // buy price for this product
    public String currency;
    public String description;
}
