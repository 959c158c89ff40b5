/*
 * Builds the brand-activation request from a brand id, the Android id and the advertising id, and
 * parses the reply into a BrandActivationResponse. The provider assembles the form each time get()
 * is called, so vendor and model are read from android.os.Build at that moment. The converter
 * delegates to parse, which rethrows any failure instead of returning a response.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import androidx.annotation.NonNull;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Base64Utils;
import com.pf.common.utility.HttpRequest;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;

/**
 * Requests the activation of a brand on this device.
 */
public final class BrandActivationRequest {

    public static ValueProvider createRequest(@NonNull final String brandId,
                                                         @NonNull final String androidId,
                                                         @NonNull final String advertisingId) {
        // The ids are captured now, but the request, including the Base64 encoding of the
        // advertising id, is built only when get() runs.
        return () -> buildRequest(brandId, androidId, advertisingId);
    }

    private static HttpRequest buildRequest(@NonNull final String brandId,
                                                @NonNull final String androidId,
                                                @NonNull final String advertisingId) {

        // Only the fields below are sent; no basic or common params are appended to this request.
        final HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandActivationUrl());

        // Brand Id
        request.addFormField("brandId", brandId);

        // Device Id
        request.addFormField("deviceId", androidId);

        // Advertising Id
        request.addFormField("advertisingid", Base64Utils.encodeBase64(advertisingId));

        // Device Vendor
        request.addFormField("vendorName", Build.MANUFACTURER);

        // Device Model
        request.addFormField("modelName", Build.MODEL);

        // Decrypt fields
        request.addFormField("decrypt", true);

        return request;
    }

    public static Converter<BrandActivationResponse> converter() {
        // parse does the work; the lambda only adapts it to the Converter interface.
        return json -> parse(json);
    }

    private static BrandActivationResponse parse(@NonNull final String json) {
        try {
            return new BrandActivationResponse(json);
        } catch (Throwable tr) {
            // Any Throwable from the BrandActivationResponse constructor goes through
            // Exceptions.propagate and the returned value is thrown, so no response comes back
            // from a failed parse.
            throw Objects.requireNonNull(Exceptions.propagate(tr));
        }
    }
}
