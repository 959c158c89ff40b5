// Stand-in for RxPermissions (the library is not served by Maven Central). It shows no system
// prompt: each permission is reported as the device holds it now.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * For each item upstream, one {@link Permission} per name, in order.
     */
    public <T> ObservableTransformer<T, Permission> ensureEach(final String... permissions) {
        return new ObservableTransformer<T, Permission>() {
            @Override
            public ObservableSource<Permission> apply(Observable<T> upstream) {
                return upstream.flatMap(new Function<T, ObservableSource<Permission>>() {
                    @Override
                    public ObservableSource<Permission> apply(T ignored) {
                        return Observable.fromArray(permissions).map(new Function<String, Permission>() {
                            @Override
                            public Permission apply(String name) {
                                return new Permission(name, ContextCompat.checkSelfPermission(activity, name)
                                        == PackageManager.PERMISSION_GRANTED);
                            }
                        });
                    }
                });
            }
        };
    }
}
