package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import androidx.annotation.NonNull;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;

public final class MailRequest
{
    public static ValueProvider requestSupplier(String sender, Collection<String> receivers, String subject, String text)
    {
        return () -> buildRequest(sender, receivers, subject, text);
    }

    private static HttpRequest buildRequest(String sender, Collection receivers, String subject, String text)
    {
        // No common or version params are added to this request.
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getSendMailUrl());
        instance.addFormField("sender", sender);
        // All receivers are joined into one field by ListJoiner.
        instance.addFormField("receviers", ListJoiner.join(receivers));
        instance.addFormField("subject", subject);
        instance.addFormField("text", text);
        return instance;
    }

    public static Converter<Object> responseConverter()
    {
        // Parsing into Object accepts any valid JSON, so the response content is not checked
        // beyond being parseable.
        return new Converter.GsonConverter<>(GsonHolder.GSON, new TypeToken<Object>()
        {
        });
    }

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
