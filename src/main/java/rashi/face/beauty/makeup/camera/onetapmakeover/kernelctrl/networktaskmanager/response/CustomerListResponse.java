/*
 * Parses a JSON reply's "customerList" array into a set of SkuInfo2 records, built with
 * SkuInfo2.Builder from each entry's customer ID, image URL and last-modified time. The
 * constructor parses only when BaseResponse reports OK. parseCustomers is public and static, so it
 * works on any JSONObject holding that array.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;

public class CustomerListResponse extends BaseResponse {
    private final Collection<SkuInfo2> customers = new HashSet<>();

    public CustomerListResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        customers.addAll(parseCustomers(json));
    }

    public static Collection<SkuInfo2> parseCustomers(final JSONObject json) {
        final Collection<SkuInfo2> customers = new HashSet<>();

        // Any JSONException, including a missing key in a single entry, is logged and ends the
        // loop; entries added before it stay in the returned set.
        try {
            final JSONArray customerListJava = json.getJSONArray("customerList");
            for (int i = 0; i < customerListJava.length(); i++) {
                final JSONObject customer = ((JSONObject) customerListJava.get(i));

                // The image URL goes into setName, and customerId and lastModified must be
                // readable as long, or getLong throws and parsing stops at this entry.
                customers.add(new SkuInfo2.Builder()
                        .setId(customer.getLong("customerId"))
                        .setName(customer.getString("imageURL"))
                        .setUpdatedAt(customer.getLong("lastModified"))
                        .build()
                );
            }
        } catch (final JSONException e) {
            Log.e("GetCustomerInfoByAppResponse", "parse exception", e);
        }

        return customers;
    }

    public Collection<SkuInfo2> getCustomers() {
        return customers;
    }
}
