/*
 * Parses customer labels from a JSON reply's "result" array into a set of SkuLabel objects, each
 * built from a customer ID and an icon URL. The string constructor checks the BaseResponse status
 * first and parses only on OK. createEmpty uses the private no-argument constructor to give an OK
 * reply with an empty set.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuLabel;

public class CustomerInfoResponse extends BaseResponse {
    /**
     * A HashSet, so labels that SkuLabel counts as equal are kept once.
     */
    private final Collection<SkuLabel> customerInfos = new HashSet<>();

    private CustomerInfoResponse() {
        super();
    }

    public CustomerInfoResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        customerInfos.addAll(parseCustomerInfos(json));
    }

    private static Collection<SkuLabel> parseCustomerInfos(final JSONObject json) {
        final Collection<SkuLabel> customerInfos = new HashSet<>();

        // A JSONException is logged, not thrown, and stops the loop: labels read before the bad
        // element are kept and the rest are dropped, and a missing "result" key gives an empty
        // set.
        try {
            final JSONArray result = json.getJSONArray("result");
            for(int i = 0; i < result.length(); i++) {
                final JSONObject customerInfo = ((JSONObject) result.get(i));
                customerInfos.add(new SkuLabel(customerInfo.getString("customerId"), customerInfo.getString("iconURL")));
            }
        } catch (final JSONException e) {
            Log.e("GetCustomerInfoResponse", "parse exception", e);
        }

        return customerInfos;
    }

    public Collection<SkuLabel> getCustomerInfos() {
        return customerInfos;
    }

    public static CustomerInfoResponse createEmpty() {
        return new CustomerInfoResponse();
    }
}
