/*
 * Deprecated product list response; each entry is a ProductDetail, which adds nothing to
 * QueryProductBySkuResponse and so carries the same fields.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

import java.util.List;

/**
 * @see QueryProductBySkuResponse
 * @deprecated
 */
@Deprecated
public class QueryProductResponse extends Model
{
    /**
     * @see QueryProductBySkuResponse
     */
    @Deprecated
    public static class ProductDetail extends QueryProductBySkuResponse
    {
    }

    public List<ProductDetail> products;
}
