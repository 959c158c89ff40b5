/*
 * A brand's id and name, printed as its name.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class ProductBrand extends Model {
    public long id;
    public String brandName;
    @Override
    public String toString() {
        // With no name this returns the text null, not a null reference.
        if (brandName == null) return "null";
        return brandName;
    }

}
