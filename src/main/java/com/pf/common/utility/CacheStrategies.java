package com.pf.common.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.CacheProviders2.CacheConfig;
import com.pf.common.base.Preconditions2;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public final class CacheStrategies {

  public static abstract class AbstractCacheSource<Result, NetworkResponse> implements CacheSource<Result, NetworkResponse> {
  }

  public interface CacheSource<Result, NetworkResponse> {
    ListenableFuture<Result> loadCached();
    Result convert(NetworkResponse response);
    CacheConfig getMetadata();
  }

  /**
   * Load the result from cache, and load the network result when either missed in cache or expired in cache.
   * @return Single object to return
   */
  private static <Result, NetworkResponse> Single<Result> requestDelayOne(final CacheSource<Result, NetworkResponse> source, final Single<NetworkResponse> network) {
    // Blocks on the cache future. A failure or a null result (an error in fromCallable) falls back
    // to satisfy.
    return Single
        .fromCallable((Callable<Result>) () -> source.loadCached().get())
        .doOnSuccess(result -> {
          // When the metadata's enabled flag is true, the cached result is still emitted and a
          // network request runs separately. Its converted result is discarded and its errors are
          // dropped. That request is not cancelled when the returned Single is disposed.
          final boolean isExpired = source.getMetadata().enabled;
          Log.d("CacheStrategies","requestDelayOne, doOnSuccess, isExpired:" + isExpired + ", handler:" + source);
          if (isExpired) {
            network.observeOn(Schedulers.io()).subscribe(nr -> {
              Log.d("CacheStrategies","requestDelayOne, network success, handler:" + source);
              source.convert(nr);
            }, e -> {
              // Errors of the background refresh are ignored.
            });
          }
        }).onErrorResumeNext(error -> satisfy(source, network))
        .subscribeOn(Schedulers.io());
  }

  private static <Result, NetworkResponse> SingleSource<? extends Result> satisfy(final CacheSource<Result, NetworkResponse> source, final Single<NetworkResponse> network) {
    return Single
        .create((SingleOnSubscribe<Result>) emitter -> network
            .observeOn(Schedulers.io())
            .subscribe(
                nr -> {
                  Log.d("CacheStrategies","requestDelayOne, onErrorResumeNext, network success. handler:" + source);
                  // convert runs inside fromCallable, so an exception or null from it reaches the
                  // emitter as an error instead of escaping the callback.
                  Single
                      .fromCallable((Callable<Result>) () -> source.convert(nr))
                      .subscribe(emitter::onSuccess, emitter::onError);
                }, e -> {
                  Log.d("CacheStrategies","requestDelayOne, onErrorResumeNext, network error, handler:" + source);
                  emitter.onError(e);
                }));
  }

  /**
   * Always request network result
   * @return Single object to return
   */
  private static <Result, NetworkResponse> Single<Result> requestAlwaysNetwork(final CacheSource<Result, NetworkResponse> source, final Single<NetworkResponse> network) {
    // Never reads the cache; convert runs on every network result.
    return Single
                .create((SingleOnSubscribe<Result>) emitter -> network.observeOn(Schedulers.io()).subscribe(
                    nr -> {
                      Log.d("CacheStrategies","requestAlwaysNetwork, onErrorResumeNext, network success. handler:" + source);
                      Single
                          .fromCallable((Callable<Result>) () -> source.convert(nr))
                          .subscribe(emitter::onSuccess, emitter::onError);
                    }, e -> {
                      Log.d("CacheStrategies","requestAlwaysNetwork, onErrorResumeNext, network error, handler:" + source);
                      emitter.onError(e);
                    }))
        .subscribeOn(Schedulers.io());
  }

  /**
   * Load the result from cache directly, request from network when missed in cache or expired in cache
   * @return Single object to return
   */
  private static <Result, NetworkResponse> Single<Result> requestRefreshWhenExpired(final CacheSource<Result, NetworkResponse> source, final Single<NetworkResponse> network) {
    return Single
        .fromCallable((Callable<Result>) () -> {
          // The cache is used only when offline or when the enabled flag is false. A null cached
          // value fails checkNotNull and goes to the network.
          if (!NetworkErrorUtils.isNetworkAvailable() || !source.getMetadata().enabled) {
            return Preconditions2.checkNotNull(source.loadCached().get());
          }
          // Thrown only to route into the network fallback below. Any cache failure takes the same
          // path, even offline.
          throw new RuntimeException("Cache expired");
        })
        .subscribeOn(Schedulers.io())
        .onErrorResumeNext(
            e -> network.map(source::convert));
  }

  /**
   * Handles the process of real response data load which can only be either from cache or from network.
   */
  public enum Strategy {
    /**
     * Load the result from cache, and load the network result when either missed in cache or expired in cache.
     */
    DELAY_ONE,

    /**
     * Always load the network result
     */
    ALWAYS_NETWORK,

    /**
     * Load the result from cache directly, request from network when missed in cache or expired in cache
     */
    REFRESH_WHEN_EXPIRED;

    public <Result, NetworkResponse> Single<Result> load(final CacheSource<Result, NetworkResponse> source, final Single<NetworkResponse> network) {
      switch (this) {
        case DELAY_ONE:
          return requestDelayOne(source, network);
        case ALWAYS_NETWORK:
          return requestAlwaysNetwork(source, network);
        case REFRESH_WHEN_EXPIRED:
          return requestRefreshWhenExpired(source, network);
        // Unreachable for the current constants. A new constant needs its own case.
        default:
          throw new UnsupportedOperationException("Not supported");
      }
    }

  }
}
