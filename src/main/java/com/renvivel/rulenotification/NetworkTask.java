/*
 * Fetches notification campaigns through a chain of promised tasks. The first step rewrites the
 * request's product form field. The request then goes to NetTask.getNoRetry(), BodyExtractTask
 * turns the result into body text, and a last step parses that text into GetCampaignsResult and
 * yields its campaign list. fetchCampaigns starts the chain with execute and returns the final
 * step.
 */
package com.renvivel.rulenotification;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class NetworkTask
{
    /**
     * Resolves to null, not an empty list, when parsing yields null or the result has no campaigns
     * list.
     */
    public static PromisedTask<String, Void, List<NotificationCampaign>> fetchCampaigns(HttpRequest request)
    {
        return new PromisedTask<Void, Void, HttpRequest>()
        {
            public final String productKey = "product";

            @Override
            protected HttpRequest run(Void param)
            {
                // A null request skips the rewrite and is passed on as null.
                if (request != null)
                {
                    String product = request.getFormField(productKey);
                    if (product != null)
                    {
                        // Replace the product field with its decoded value
                        request.removeFormField(productKey);
                        // Uri.decode turns percent escapes back into characters, so "a%20b" is
                        // sent as "a b".
                        request.addFormField(productKey, Uri.decode(product));
                    }
                }

                return request;
            }

        }
                .execute(null)
                .then(NetTask.getNoRetry())
                .then(new NetTask.BodyExtractTask())
                .then(new PromisedTask<String, Void, List<NotificationCampaign>>()
                {
                    @Override protected List<NotificationCampaign> run(String param)
                    {
                        GetCampaignsResult getCampaignsResult = Model.fromJson(GetCampaignsResult.class, param);
                        // The status field is not consulted; only the presence of a campaigns list
                        // decides the result.
                        if (getCampaignsResult != null && getCampaignsResult.campaigns != null)
                        {
                            return getCampaignsResult.campaigns;
                        }
                        return null;
                    }
                });
    }

    public static class GetCampaignsResult extends Model
    {
        public String status;
        public List<NotificationCampaign> campaigns;
    }
}
