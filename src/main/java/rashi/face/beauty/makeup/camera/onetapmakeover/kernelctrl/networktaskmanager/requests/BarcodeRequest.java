/*
 * Builds the form request that sends a set of codes to the barcodes endpoint, and supplies a Gson
 * converter for BarcodesResponse. Building is deferred to the provider's get(), so each call
 * produces a fresh HttpRequest with the current URL and device id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

public final class BarcodeRequest {

    public static ValueProvider createBarcodeRequest(final Collection<String> skuTypes, final String customerid) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildBarcodeRequest(skuTypes, customerid);
            }
        };
    }

    /**
     * The collection goes out as a single JSON array string. Platform, product, version and
     * version type are fixed constants, so only the codes and the customer id vary per call.
     */
    private static HttpRequest buildBarcodeRequest(Collection skuTypes, String customerid) {
        HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getBarcodesUrl());
        httpRequest.addFormField("barcodes", JsonListUtil.toJsonArrayString(skuTypes));
        httpRequest.addFormField("lang", Value.getDeviceId());
        httpRequest.addFormField("platform", "all");
        httpRequest.addFormField("product", "Barcode");
        httpRequest.addFormField("version", "1.0");
        httpRequest.addFormField("versiontype", "all");
        httpRequest.addFormField("customerid", customerid);

        return httpRequest;
    }

    public static Converter<BarcodesResponse> barcodeParser() {
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson can build a
        // BarcodesResponse with the shared GsonBaseResponse.GSON instance.
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<BarcodesResponse>() {});
    }
}
