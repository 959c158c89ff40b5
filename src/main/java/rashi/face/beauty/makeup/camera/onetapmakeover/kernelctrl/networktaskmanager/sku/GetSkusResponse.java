/*
 * Parses a get-SKUs reply into SkuRecord objects, each carrying its raw JSON entry and its
 * SkuMetadata. The base class reads status and json from the string, and the skus array is read
 * only when status is OK. Entries that fail to parse are logged and dropped, so the list can be
 * shorter than the array. Any other status gives an empty list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRecord;

public class GetSkusResponse extends BaseResponse {

    /**
     * Never null after construction: it holds either a list built from the reply or the immutable
     * empty list.
     */
    private final Collection<SkuRecord> skus;

    GetSkusResponse(String responseString, String requestType) throws IOException, JSONException {
        super(responseString);
        if(this.status == YMKNetworkAPI.ResponseStatus.OK){
            // A missing or non-array skus key throws JSONException out of the constructor.
            JSONArray skusJsonArray = this.json.getJSONArray("skus");
            final int numOfSkus = skusJsonArray.length();
            skus = new ArrayList<>(numOfSkus);;
            //parse skuMetadata from json Array.
            for (int i = 0; i < numOfSkus; i++) {
                try {
                    JSONObject skuJsonObj = skusJsonArray.getJSONObject(i);
                    // requestType is handed to each SkuMetadata along with its JSON entry.
                    SkuMetadata skuMetadata = new SkuMetadata(skuJsonObj, requestType);
                    skus.add(new SkuRecord(skuJsonObj, skuMetadata));
                } catch (final Throwable t) {
                    Log.wtf("GetSkusResponse", "", t);
                }
            }
        } else {
            skus = Collections.emptyList();
        }
    }

    /**
     * Collections2.transform returns a lazy view over skus, so getMetadata is called again on each
     * access and the view does not accept additions.
     */
    public Collection<SkuMetadata> getSkuMetadatas() {
        return Collections2.transform(skus, new Function<SkuRecord, SkuMetadata>() {
            @Override
            public SkuMetadata apply(SkuRecord input) {
                return Objects.requireNonNull(input).getMetadata();
            }
        });
    }

    /**
     * Returns the internal collection itself, not a copy.
     */
    public Collection<SkuRecord>  getSkus() {
        return skus;
    }
}
