/*
 * Look query result: its own product fields plus a list of per-SKU product entries.
 */
package com.renvivel.model.network.store;

import java.util.List;

public class QueryProductByLookResponse extends QueryProductBySkuResponse
{
    public List<QueryProductBySkuResponse> productRefs;
}
