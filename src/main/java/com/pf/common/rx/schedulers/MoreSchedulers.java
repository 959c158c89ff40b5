/*
 * Provides one shared, unchecked ObservableTransformer that moves both subscription and downstream
 * emissions onto the Android main thread, and getTransformer casts that single raw instance to
 * whatever element type the caller needs.
 */
package com.pf.common.rx.schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

public enum MoreSchedulers {
	;

	@SuppressWarnings("all")
	private static final ObservableTransformer transformer = new ObservableTransformer() {
		@Override
		public ObservableSource apply(final Observable upstream) {
			return upstream
					.subscribeOn(AndroidSchedulers.mainThread())
					.observeOn(AndroidSchedulers.mainThread());
		}
	};

	@SuppressWarnings("unchecked")
	public static <T> ObservableTransformer<T, T> getTransformer() {
		return transformer;
	}
}
