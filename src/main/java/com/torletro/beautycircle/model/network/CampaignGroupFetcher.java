/*
 * Fetches one page of campaign groups. Once NetworkService is ready, it builds a request to the
 * listGroup URL from NetworkService.initResponse with offset and limit fields, sends it with
 * NetTask.getNoRetry(), and parses the response string into a PageResult of CampaignGroup. Each
 * call builds and returns a new PromisedTask chain.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CampaignGroup;
import com.pf.common.cache.CachePolicies;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class CampaignGroupFetcher {
    public static PromisedTask<?,?, NetworkCommon.PageResult<CampaignGroup>> fetchCampaignGroups(final int off, final int limit) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // If initResponse, its campaign section or the listGroup URL is missing, the chain
                // is cancelled with NOT_INITIALIZED before any request is built.
                if (NetworkService.initResponse == null || NetworkService.initResponse.campaign == null || NetworkService.initResponse.campaign.listGroup == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.campaign.listGroup);
                request.addFormField("offset", off);
                request.addFormField("limit", limit);
                request.setAsync(true);
                // The time gap is 7 days: 7*24*60*60*1000L = 604,800,000 ms.
                request.setSuccessHandler(new CachePolicies.TimeGapPolicy(7*24*60*60*1000L));
                request.setCallback(new NetworkService.CacheSetting());
                return request;
            }
        }).then(NetTask.getNoRetry()).then(NetworkService.getExecutor()).
                then(new PromisedTask<String, Void, NetworkCommon.PageResult<CampaignGroup>>() {
                    @Override
                    protected NetworkCommon.PageResult<CampaignGroup> run(String response) {
                        // The response string and the CampaignGroup class go to PageResult, which
                        // does the parsing.
                        return new NetworkCommon.PageResult<>(CampaignGroup.class, response);
                    }
                });
    }
}
