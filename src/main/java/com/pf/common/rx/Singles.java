package com.pf.common.rx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

/**
 * Operators over several Singles.
 */
public final class Singles {

    private Singles() {
    }

    /**
     * The results of all the singles, in their order, as Guava's Futures.successfulAsList gives
     * them: a single that fails leaves null in its place instead of failing the whole. No single
     * gives an empty list.
     */
    public static <T> Single<List<T>> successfulAsList(List<? extends SingleSource<? extends T>> singles) {
        if (singles.isEmpty()) {
            return Single.just(Collections.<T>emptyList());
        }
        List<Single<Object[]>> boxed = new ArrayList<>(singles.size());
        for (SingleSource<? extends T> single : singles) {
            boxed.add(Single.wrap(single).map(new Function<T, Object[]>() {
                @Override
                public Object[] apply(T value) {
                    return new Object[] {value};
                }
            }).onErrorReturn(new Function<Throwable, Object[]>() {
                @Override
                public Object[] apply(Throwable error) {
                    return new Object[] {null};
                }
            }));
        }
        return Single.zip(boxed, new Function<Object[], List<T>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<T> apply(Object[] results) {
                List<T> list = new ArrayList<>(results.length);
                for (Object result : results) {
                    list.add((T) ((Object[]) result)[0]);
                }
                return list;
            }
        });
    }
}
