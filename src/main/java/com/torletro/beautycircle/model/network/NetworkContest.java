/*
 * Fetches one contest's info. After NetworkService.ready(), it builds a request on the configured
 * contestInfo URL with the contest id and sends it through getWithRetry on the service executor.
 * The response text is then parsed with Model.fromJson.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Contest;
import com.renvivel.model.Model;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

/**
 * Network calls to BeautyCircle's contest API.
 */
public class NetworkContest {
    /**
     * GET of the contest's info (the init response's contest.contestInfo endpoint). It fails with
     * NOT_INITIALIZED until that endpoint is configured.
     */
    public static PromisedTask<?, ?, Contest.ContestInfoResult> queryContestInfo(final Long contestId) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.contest == null
                        || NetworkService.initResponse.contest.contestInfo == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest request = new HttpRequest(NetworkService.initResponse.contest.contestInfo);
                // contestId is a boxed Long and goes to addFormField as given, with no null check
                // here.
                request.addFormField("contestId", contestId);
                return request;
            }
        }).then(NetTask.getWithRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Contest.ContestInfoResult>() {
                    @Override
                    protected Contest.ContestInfoResult run(String data) {
                        // Model.fromJson maps the whole response body onto ContestInfoResult;
                        // unlike the list calls, no PageResult is built.
                        return Model.fromJson(Contest.ContestInfoResult.class, data);
                    }
                });
    }
}
