/*
 * Fetches the subscription id list and packages the request and converter as a task builder
 * through MakeupApi.createTask. Both parts are private, so getSubscriptionIds is the only way in.
 * The request carries only the common params. The converter maps the JSON with Model.fromJson and
 * accepts a reply only when its status is OK in any letter case.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.renvivel.model.Model;
import com.pf.common.network.Converter;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public class SubscriptionIdsRequest
{
    private static ValueProvider requestSupplier()
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParams(request);
                return request;
            }
        };
    }

    private static Converter<GetSubscriptionIdsResponse> responseConverter()
    {
        return new Converter<GetSubscriptionIdsResponse>()
        {
            @Override
            public GetSubscriptionIdsResponse convert(String response)
            {
                return parse(response);
            }

            public GetSubscriptionIdsResponse parse(String response)
            {
                try
                {
                    GetSubscriptionIdsResponse parsed = Model.fromJson(GetSubscriptionIdsResponse.class, response);
                    // Calling equalsIgnoreCase on the literal means a null status counts as not
                    // OK. For example, "ok" passes and "FAIL" throws.
                    if (!"OK".equalsIgnoreCase(parsed.status))
                    {
                        // The Throwable thrown here is caught just below and goes through
                        // Exceptions.propagate, like any parse failure.
                        throw new Throwable("The status is not OK.");
                    }
                    return parsed;
                }
                catch (Throwable e)
                {
                    throw Exceptions.propagate(e);
                }
            }
        };
    }

    public static RequestTask.RequestTaskBuilder<GetSubscriptionIdsResponse> getSubscriptionIds()
    {
        // Each call returns a new builder made from a fresh supplier and converter.
        return MakeupApi.createTask(
                requestSupplier(), responseConverter());
    }
}
