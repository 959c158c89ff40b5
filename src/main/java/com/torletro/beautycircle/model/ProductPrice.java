/*
 * Holds a price range and renders it as a short label.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class ProductPrice extends Model {
    public long id;
    public double priceMin;
    public double priceMax;
    public String priceRangeName;

    public ProductPrice() {

    }

    public ProductPrice(double priceMin, double priceMax) {
        this.priceMin = priceMin;
        this.priceMax = priceMax;
    }

    @Override
    public String toString() {
        if (priceRangeName != null) {
            return priceRangeName;
        }
        // Without a range name, both bounds are truncated to int: 10.5 and 50 give 10-50, while a
        // max not above the min (100 and 0, or 100 and 100) gives 100+.
        return (priceMax > priceMin) ? (int) priceMin + "-" + (int) priceMax : (int) priceMin + "+";
    }
}
