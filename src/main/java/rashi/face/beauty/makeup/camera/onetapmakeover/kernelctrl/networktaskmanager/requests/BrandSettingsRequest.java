/*
 * Builds the brand-settings request for a set of brand ids and parses the reply into a
 * ConsultationModeResponse. Each get() on the provider creates the request, adds the ids and the
 * lang field, and logs the full URL through ConsultationModeUnit before returning it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ConsultationModeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class BrandSettingsRequest {

    @NonNull
    public static ValueProvider createRequest(@NonNull final String brandIds) {

        return new ValueProvider() {

            @Override
            public HttpRequest get() {

                HttpRequest request = new HttpRequest(YMKNetworkAPI.getBrandSettingsUrl());
                // brandIds is sent as one string exactly as given, so the caller must join several
                // ids itself.
                request.addFormField("brandIds", brandIds);
                // The lang field takes the value of Value.getDeviceId().
                request.addFormField("lang", Value.getDeviceId());

                // buildUrl is called only to produce the log text; the request is returned as
                // built.
                ConsultationModeUnit.logTestMessage("GetBrandSettings", "get brand setting url=" + request.buildUrl());
                return request;
            }
        };
    }

    @NonNull
    public static Converter<ConsultationModeResponse> converter() {
        return new Converter<ConsultationModeResponse>() {
            @Override
            public ConsultationModeResponse convert(@NonNull String json) {
                // Any Throwable from the response constructor is routed through
                // Exceptions.propagate and the result is thrown, so a parse failure never yields a
                // response.
                try {
                    return new ConsultationModeResponse(json);
                } catch (Throwable tr) {
                    throw Objects.requireNonNull(Exceptions.propagate(tr));
                }
            }
        };
    }
}
