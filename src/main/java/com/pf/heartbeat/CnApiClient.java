package com.pf.heartbeat;

import android.util.SparseArray;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Calls the same init endpoint as ApiClient on its own base URL, using a longer timeout on each
 * retry.
 */
public class CnApiClient {

    interface InitApi {
        @retrofit2.http.GET("init?os=Android")
        Single<Response<String>> init(@retrofit2.http.QueryMap Map<String, String> params);
    }

    /**
     * Timeouts in seconds, one client per value; each attempt uses the next one.
     */
    private static final List<Integer> RETRY_CODES = ImmutableList.of(3, 6, 21);

    /**
     * Keyed by timeout in seconds. Each value in RETRY_CODES gets its own OkHttp client and
     * InitApi.
     */
    private final SparseArray<InitApi> services = new SparseArray<>();

    private CnApiClient() {
        for (Integer code : RETRY_CODES) {
            OkHttpClient client = createOkHttp(code);
            Retrofit retrofit = createRetrofitBuilder(client).build();
            services.put(code, retrofit.create(InitApi.class));
        }
    }

    private static Retrofit.Builder createRetrofitBuilder(OkHttpClient client) {
       return new Retrofit.Builder()
            .client(client)
            .baseUrl("https://heartbeat-cn.example/api/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create());
    }

    /**
     * The same seconds value is passed to both builder settings.
     */
    private static OkHttpClient createOkHttp(final long timeoutS) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutS, TimeUnit.SECONDS)
                .readTimeout(timeoutS, TimeUnit.SECONDS)
                .build();
    }

    private static final class InstanceHolder {
        static final CnApiClient instance = new CnApiClient();
    }

    public static Single<Response<String>> fetchInit(final Map<String, String> data) {
        // A fresh queue per call, so every fetchInit starts at the 3-second client and has at most
        // three timeouts: 3, 6, then 21 seconds.
        final Queue<Integer> retryCodes = new ArrayDeque<>(RETRY_CODES);
        Preconditions.checkNotNull(data, "data can't be null");
        return Single
                .defer(new Callable<SingleSource<? extends Response<String>>>()
                    {
                        @Override
                        public SingleSource<Response<String>> call() throws Exception
                        {
                            return initRequest();
                        }

                        private SingleSource<Response<String>> initRequest() throws Exception
                        {
                            // Each attempt removes one timeout from the queue.
                            int code = retryCodes.poll();
                            InitApi api = InstanceHolder.instance.services.get(code);
                            return api.init(data);
                        }
                    })
                .map(new Function<Response<String>, Response<String>>()
                {
                    @Override
                    public Response<String> apply(Response<String> response) throws Exception
                    {
                        return checkResponse(response);
                    }
                })
                .retry(new Predicate<Throwable>()
                    {
                        @Override
                        public boolean test(Throwable throwable) throws Exception
                        {
                            return shouldRetry(retryCodes, throwable);
                        }
                    });
    }

    private static Response<String> checkResponse(final Response<String> response) throws PfWorkManager.BadResponseTextException {
        String text = response.body();
        // The body must equal "success", ignoring case. A null body is reported as empty text.
        if(!"success".equalsIgnoreCase(text)) {
            throw new PfWorkManager.BadResponseTextException(text == null ? "" : text);
        }
        return response;
    }

    private static boolean shouldRetry(final Queue<Integer> retryCodes, final Throwable throwable) throws Exception {
        // The throwable is not inspected, so any error allows a retry while timeouts remain in the
        // queue.
        return !retryCodes.isEmpty();
    }
}
