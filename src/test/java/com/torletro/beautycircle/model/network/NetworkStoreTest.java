package com.torletro.beautycircle.model.network;

import static org.junit.Assert.fail;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkStoreTest {

    /** A server whose init names no SKU query fails the query, so a caller waiting on it goes on. */
    @Test
    public void skuQueryFailsWhenTheServerNamesNoSkuEndpoint() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            NetworkStore.INSTANCE.queryProductBySkus(Collections.singletonList("sku-1")).get(20, TimeUnit.SECONDS);
            fail("no products without a SKU query");
        } catch (ExecutionException expected) {
            // the query failed: the caller is not left waiting
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
