package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

final class MailRequest {

    static ValueProvider createRequest(
            @NonNull final String brandId, @NonNull final String email, @NonNull final String json) {
        return () -> buildRequest(brandId, email, json);
    }

    private static HttpRequest buildRequest(
            @NonNull String brandId, @NonNull String email, @NonNull String json) {

        HttpRequest request = new HttpRequest(YMKNetworkAPI.getSendMailUrl());
        YMKNetworkAPI.appendBasicParams(request);

        request.addFormField("brandId", brandId);
        request.addFormField("email", email);
        request.addFormField("payload", json);

        return request;
    }

    static Converter<String> converter() {
        return new Converter.StringConverter();
    }
}
