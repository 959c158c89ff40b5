package com.pf.heartbeat;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

final class ApiClient {
    interface InitApi {
        @retrofit2.http.GET("init?os=Android")
        Single<Response<String>> init(@retrofit2.http.QueryMap Map<String, String> params);
    }

    final InitApi api;
    final Retrofit retrofit;

    /**
     * Builds a new Retrofit instance on every call. PfWorkManager calls it once, for its static
     * api field.
     */
    static InitApi getApi() {
        ApiClient client = new ApiClient();
        return client.api;
    }

    static Retrofit.Builder newRetrofitBuilder() {
        return new Retrofit.Builder()
                .baseUrl("https://heartbeat.example/api/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create());
    }

    /**
     * Accepts any Retrofit, so a differently configured instance can supply the InitApi.
     */
    ApiClient(Retrofit retrofit) {
        this.retrofit = retrofit;
        this.api = retrofit.create(InitApi.class);
    }

    ApiClient() {
        this(newRetrofitBuilder().build());
    }
}
