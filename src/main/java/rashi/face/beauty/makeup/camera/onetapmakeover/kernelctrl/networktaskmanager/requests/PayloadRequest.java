/*
 * Posts a payload and an env value to the check payload URL and wraps the reply body in a
 * BaseResponse. The supplier and converter are lambdas over private helpers. Any error while
 * building the BaseResponse is rethrown through Exceptions.propagate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;

public final class PayloadRequest
{
    public static ValueProvider requestSupplier(String payload, String env)
    {
        return () -> buildRequest(payload, env);
    }

    private static HttpRequest buildRequest(String payload, String env)
    {
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getCheckPayloadUrl());
        instance.addFormField("payload", payload);
        instance.addFormField("env", env);
        return instance;
    }

    public static Converter<BaseResponse> responseConverter()
    {
        // The lambda implements Converter's single method by handing the raw body to
        // parseResponse.
        return s -> parseResponse(s);
    }

    private static BaseResponse parseResponse(String s)
    {
        try
        {
            return new BaseResponse(s);
        }
        catch (Throwable e)
        {
            throw Objects.requireNonNull(Exceptions.propagate(e));
        }
    }

}
