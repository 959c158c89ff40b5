/*
 * Names a product type; toString falls back to the literal text null when typeName is unset.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class ProductType extends Model {
    public long typeId;
    public String typeName;

    @Override
    public String toString() {
        return typeName == null ? "null" : typeName;
    }
}
