package com.pf.common.rx;

import java.util.ArrayList;
import java.util.Arrays;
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
     * The results of all the singles, in their order; the first failure fails the whole. No
     * single gives an empty list.
     */
    public static <T> Single<List<T>> allOf(List<? extends SingleSource<? extends T>> singles) {
        if (singles.isEmpty()) {
            return Single.just(Collections.<T>emptyList());
        }
        return Single.zip(singles, new Function<Object[], List<T>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<T> apply(Object[] results) {
                return new ArrayList<>((List<T>) Arrays.asList(results));
            }
        });
    }
}
