/*
 * Builds the product-info request and a converter that turns the reply into IbonSettingResponse.
 * Most of the form is fixed: product name, version, version type and platform are constants, and
 * only the "lang" field and the region vary between calls.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class ProductInfoRequests {

    static ValueProvider productInfoRequest() {

        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getProductInfoUrl());

                // These four values are literals, so changing what the server receives as product,
                // version or platform means editing them here.
                request.addFormField("product", "One Tap Makeover");
                request.addFormField("version", "1.0");
                request.addFormField("versiontype", "for Android");
                request.addFormField("platform", "Android");
                request.addFormField("lang", Value.getDeviceId());
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<IbonSettingResponse> productInfoParser() {
        return new Converter<IbonSettingResponse>() {
            @Override
            public IbonSettingResponse convert(String value) {
                // Constructor failures are rethrown through Exceptions.propagate, so convert
                // either returns a parsed response or throws.
                try {
                    return new IbonSettingResponse(value);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }
}
