/*
 * Checks runtime permission state and builds requests that prompt for permissions, falling back to
 * dialogs that lead to settings. On Android M and later, build returns the dialog variant, which
 * attaches PermissionFragment when constructed; below M it returns a no-op variant, since runtime
 * permissions start at M. Results come back as ListenableFuture<Boolean> or Observable<Boolean>.
 * The nested callbacks consume these results and decide whether to call onGranted or onDenied or
 * to ask again. A true settings result only means the user visited settings, so callbacks recheck
 * areAllGranted before treating it as granted.
 */
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static com.pf.common.base.Preconditions2.checkNotNull;

public abstract class PermissionRequest {

    /**
     * @param permissions 需要判断的list
     * @return 如果允许返回true， 不允许返回false
     */
    @Deprecated
    public static boolean hasAllPermissions(Context context, Iterable<String> permissions) {
        return hasAllGranted(context, permissions);
    }

    /**
     * @param permissions 需要判断的可变长参数
     * @return 如果允许返回true， 不允许返回false
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        return hasAllGranted(context, Arrays.asList(permissions));
    }

    /**
     * Stops at the first permission that is not granted; an empty iterable gives true. A null
     * context or null iterable throws with the given message.
     */
    public static boolean hasAllGranted(Context context, Iterable<String> permissions) {
        checkNotNull(context, "context == null");
        checkNotNull(permissions, "permissions == null");

        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isGranted(Context context, String permission) {
        try {
            // A RuntimeException from the check counts as not granted rather than propagating.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns true as soon as one permission is both ungranted and has no rationale to show. That
     * matches "don't ask again", but the rationale call also returns false before a permission was
     * ever requested. An empty iterable returns false.
     */
    public static boolean isPermanentlyDenied(Activity activity, Iterable<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Builder newRequest(Activity activity) {
        return new Builder(activity);
    }

    final Context context;
    /**
     * Both lists come from the Builder as ImmutableList copies and default to empty.
     */
    public final List<String> permissions;
    public final List<String> extraPermissions;

    private PermissionRequest(Builder builder) {
        // Keeps only the application context for permission checks; the activity itself is kept
        // only by the dialog variant.
        context = checkNotNull(builder.activity.getApplicationContext(), "applicationContext == null");
        permissions = builder.permissions;
        extraPermissions = builder.extraPermissions;
    }

    /**
     * @see {@link #hasAllGranted(Context, Iterable)}
     */
    public final boolean areAllGranted() {
        return hasAllGranted(context, permissions);
    }

    final String[] getDeniedPermissions() {
        // Main permissions come first, then extras, with duplicates kept. For example, permissions
        // [A,B] and extras [C] with only B and C ungranted give ["B","C"].
        Iterable<String> all = FluentIterable.concat(permissions, extraPermissions);
        return FluentIterable.from(all).filter(new Predicate<String>() {
            @Override
            public boolean apply(String permission) {
                return isDenied(permission);
            }

            public boolean isDenied(String permission) {
                return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
            }
        }).toArray(String.class);
    }

    /**
     * 没有权限时弹窗，可跳转到Setting
     *
     * @return 用户允许/尝试设置权限返回true， 用户不允许返回false
     * @see {@link #hasAllGranted(Context, Iterable)}
     */
    public abstract ListenableFuture<Boolean> requestOnce();

    /**
     * 没有权限时弹窗，可跳转到Setting或重新请求
     *
     * @return 用户允许/尝试设置权限返回true， 用户不允许返回false
     * @see {@link #hasAllGranted(Context, Iterable)}
     */
    public abstract ListenableFuture<Boolean> requestWithCallbacks(Consumer<Boolean> onNext, Consumer<Throwable> onError);

    /**
     * 请求尚未授予的权限
     *
     * @return 请求结束后是否全部授予
     * @see {@link #hasAllGranted(Context, Iterable)}
     */
    public abstract Observable<Boolean> requestObservable();

    /**
     * 不判断是否有权限，直接尝试跳转设置
     *
     * @return 用户允许/尝试设置权限返回true， 用户不允许返回false
     */
    public abstract ListenableFuture<Boolean> requestFromSettings();

    /**
     * Collects request options. Text setters reject null. On M and later, the dialog variant
     * throws from build unless hint, go-to-settings and leave texts were all set. The permission
     * setters copy into immutable lists and treat a null collection as empty.
     */
    public static final class Builder {

        private final Activity activity;
        private String hintText, goToSettingsText, leaveText;
        private List<String> permissions = ImmutableList.of();
        private List<String> extraPermissions = ImmutableList.of();
        private Class<?> settingsActivity;
        private boolean finishOnDeny;

        private boolean allowRetry;
        private String positiveText;
        private MessageProvider messageProvider;

        private Builder(Activity activity) {
            this.activity = checkNotNull(activity, "activity == null");
        }

        public Builder setHint(String hintString) {
            hintText = checkNotNull(hintString, "hintString == null");
            return this;
        }

        public Builder setGoToSettingsText(String goToSettingString) {
            goToSettingsText = checkNotNull(goToSettingString, "goToSettingString == null");
            return this;
        }

        public Builder setLeaveText(String leaveString) {
            leaveText = checkNotNull(leaveString, "leaveString == null");
            return this;
        }

        public Builder setPermissions(Collection<String> permissions) {
            // ImmutableList.copyOf throws if the collection contains a null element.
            this.permissions = permissions != null ? ImmutableList.copyOf(permissions) : ImmutableList.<String>of();
            return this;
        }

        public Builder setExtraPermissions(Collection<String> extraPermissions) {
            this.extraPermissions = extraPermissions != null ? ImmutableList.copyOf(extraPermissions) : ImmutableList.<String>of();
            return this;
        }

        // 无权限时跳转settings的activity
        public Builder setSettingsActivity(Class<?> settingsActivity) {
            this.settingsActivity = settingsActivity;
            return this;
        }

        public Builder finishOnDeny() {
            finishOnDeny = true;
            return this;
        }

        public Builder allowRetry() {
            allowRetry = true;
            return this;
        }

        public Builder setPositiveText(String string) {
            positiveText = string;
            return this;
        }

        public PermissionRequest build() {
            // API 23 (M) is where runtime permissions begin; older versions grant at install, so
            // nothing is prompted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return new DialogPermissionRequest(this);
            } else {
                return new NoopPermissionRequest(this);
            }
        }
    }

    /**
     * 不需要请求权限的request
     */
    private final static class NoopPermissionRequest extends PermissionRequest {

        NoopPermissionRequest(Builder builder) {
            super(builder);
        }

        @Override
        public ListenableFuture<Boolean> requestOnce() {
            // With no dialog or settings step, the future is false, so ResultCallback.onComplete
            // goes to onDenied.
            return Futures.immediateFuture(false);
        }

        @Override
        public ListenableFuture<Boolean> requestWithCallbacks(Consumer<Boolean> onNext, Consumer<Throwable> onError) {
            return Futures.immediateFuture(false);
        }

        @Override
        public Observable<Boolean> requestObservable() {
            // Emits true only when nothing in either list is currently denied, without prompting.
            return Observable.just(getDeniedPermissions().length == 0);
        }

        @Override
        public ListenableFuture<Boolean> requestFromSettings() {
            return Futures.immediateFuture(false);
        }
    }

    /**
     * android M 没有permission的request
     */
    private final static class DialogPermissionRequest extends PermissionRequest {

        private final Activity activity;
        private final String hintMessage;
        private final Class<?> settingsActivity;
        private final boolean finishOnDeny;
        private final PermissionFragment fragment;
        private final String goToSettingsText;
        private final String leaveText;

        private final boolean allowRetry;
        private final String positiveText;
        private final MessageProvider messageProvider;

        /**
         * hint, go-to-settings and leave texts must be non-null, while positiveText,
         * settingsActivity and messageProvider may stay null.
         */
        private DialogPermissionRequest(Builder builder) {
            super(builder);
            activity = checkNotNull(builder.activity, "activity == null");
            hintMessage = checkNotNull(builder.hintText, "hintString == null");
            goToSettingsText = checkNotNull(builder.goToSettingsText, "goToSettingString == null");
            leaveText = checkNotNull(builder.leaveText, "leaveString == null");
            positiveText = builder.positiveText;
            settingsActivity = builder.settingsActivity;
            finishOnDeny = builder.finishOnDeny;
            allowRetry = builder.allowRetry;
            messageProvider = builder.messageProvider;
            // attach commits and executes a fragment transaction here, so building must happen on
            // the main thread with an activity that can host fragments.
            fragment = PermissionFragment.attach(activity);
        }

        @Override
        public Observable<Boolean> requestObservable() {
            // The empty string is only a trigger item; the transformer never reads upstream
            // contents.
            return Observable.just("").compose(createPermissionTransformer());
        }

        private ObservableTransformer<Object, Boolean> createPermissionTransformer() {
            // The denied set is captured when requestObservable is called. If nothing is denied,
            // the observable emits true without any system prompt.
            final String[] deniedPermissions = getDeniedPermissions();
            if (deniedPermissions.length <= 0) {
                return new ObservableTransformer<Object, Boolean>() {
                    @Override
                    public ObservableSource<Boolean> apply(Observable<Object> upstream) {
                        return Observable.just(true);
                    }
                };
            }

            return new ObservableTransformer<Object, Boolean>() {
                @Override
                public ObservableSource<Boolean> apply(Observable<Object> observable) {
                    // ensureEach emits one Permission per denied name, and buffer groups them into
                    // one list so the flatMap answers once per batch. The answer rechecks only the
                    // main permissions through areAllGranted, so a denied extra permission does
                    // not make it false. Example: denied [A,C] with C extra; if the user grants A
                    // and refuses C, the result is true.
                    return Observable.just(observable)
                            .compose(new RxPermissions(activity).ensureEach(deniedPermissions))
                            .buffer(deniedPermissions.length)
                            .flatMap(new Function<List<Permission>, ObservableSource<Boolean>>() {
                                @Override
                                public ObservableSource<Boolean> apply(List<Permission> permissionList) throws Exception {
                                    // An empty batch produces no emission instead of a false
                                    // value.
                                    if (permissionList.isEmpty()) {
                                        return Observable.empty();
                                    } else {
                                        return Observable.just(areAllGranted());
                                    }
                                }
                            });
                }
            };
        }

        @Override
        public ListenableFuture<Boolean> requestOnce() {
            // With no permanent denial and no allowRetry, nothing is shown: finishActivity runs
            // and false is returned. A permanent denial or allowRetry leads to the settings dialog
            // below.
            if (!isPermanentlyDenied(activity, permissions) && !allowRetry) {
                finishActivity();
                return Futures.immediateFuture(false);
            }

            final SettableFuture<Boolean> future = SettableFuture.create();
            // The dialog is not cancelable, so the future completes only through a button. The
            // positive button chains the settings result and the negative one sets false after
            // finishActivity.
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).
                    setMessage((messageProvider != null) ? messageProvider.getMessage() : hintMessage)
                    .setPositiveButton(goToSettingsText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The outer future takes the openSettings result: true after returning
                            // from settings, false if the fragment lost its activity or the launch
                            // failed.
                            future.setFuture(requestFromSettings());
                        }
                    })
                    .setNegativeButton(leaveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                            future.set(false);
                        }
                    })
                    .setCancelable(false)
                    .show();
            return future;
        }

        @Override
        public ListenableFuture<Boolean> requestWithCallbacks(final Consumer<Boolean> onNext, final Consumer<Throwable> onError) {
            // A permanent denial shows the same settings dialog as requestOnce, and its future
            // carries the real outcome.
            if (isPermanentlyDenied(activity, permissions)) {
                final SettableFuture<Boolean> future = SettableFuture.create();
                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).
                        setMessage((messageProvider != null) ? messageProvider.getMessage() : hintMessage)
                        .setPositiveButton(goToSettingsText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                future.setFuture(requestFromSettings());
                            }
                        })
                        .setNegativeButton(leaveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishActivity();
                                future.set(false);
                            }
                        })
                        .setCancelable(false)
                        .show();
                return future;
            }

            // Otherwise the returned future is false at once, whatever the user picks. With
            // allowRetry, the positive button asks the system again and reports through onNext and
            // onError. Without allowRetry, only finishActivity runs.
            if (allowRetry) {
                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setMessage((messageProvider != null) ? messageProvider.getMessage() : hintMessage)
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // The subscription is not kept; the outcome reaches the caller
                                // only through onNext or onError.
                                requestObservable().subscribe(onNext, onError);
                            }
                        }).setNegativeButton(leaveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        finishActivity();
                    }
                }).setCancelable(false).show();
            } else {
                finishActivity();
            }
            return Futures.immediateFuture(false);
        }

        /**
         * finishOnDeny closes the activity. Otherwise goToSettings runs, which does nothing when
         * no settings activity was set.
         */
        private void finishActivity() {
            if (finishOnDeny) {
                activity.finish();
            } else {
                goToSettings();
            }
        }

        private void goToSettings() {
            if (settingsActivity != null) {
                // Opens the configured in-app activity, not the system settings screen, and
                // finishes the current one.
                Intent intent = new Intent(context, settingsActivity);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public ListenableFuture<Boolean> requestFromSettings() {
            return fragment.openSettings();
        }
    }

    /**
     * Receives results from futures through onSuccess and from observables through accept.
     * onComplete treats true as possibly only a settings visit and rechecks the main permissions:
     * if all are granted it calls onGranted, otherwise it retries with requestOnce. false calls
     * onDenied.
     */
    public static class ResultCallback implements FutureCallback<Boolean>, Consumer<Boolean> {

        protected final PermissionRequest request;

        public ResultCallback(PermissionRequest request) {
            this.request = request;
        }

        public void retryRequest() {
            // Passes this same callback along with the new future, so a retry can lead to further
            // retries until a result is granted or false.
            FutureUtils.attach(request.requestOnce(), this);
        }

        @Override
        public void onSuccess(Boolean result) {
            onComplete(result);
        }

        public void onGranted() {
        }

        /** The user turned the request down (a false result). */
        public void onDenied() {
        }

        @Override
        public final void onFailure(Throwable t) {
        }

        @Override
        public void accept(Boolean result) throws Exception {
            onResult(result);
        }

        /**
         * On the observable path, false starts a requestOnce retry instead of calling onDenied.
         */
        public void onResult(Boolean granted) throws Exception {
            if (granted) {
                onGranted();
            } else {
                retryRequest();
            }
        }

        public final void onComplete(Boolean result) {
            if (result) {
                if (request.areAllGranted()) {
                    onGranted();
                } else {
                    retryRequest();
                }
            } else {
                onDenied();
            }
        }
    }

    /**
     * Retries through requestWithCallbacks instead of requestOnce, passing itself as onNext so a
     * later observable result re-enters onResult; errors go to LogErrorConsumer.
     */
    public static class RationaleCallback extends ResultCallback {

        private final Consumer<Throwable> errorHandler = LogErrorConsumer.INSTANCE;

        public RationaleCallback(PermissionRequest request) {
            super(request);
        }

        public void requestAgain() {
            // This object is registered both as onNext and as the future callback. When
            // requestWithCallbacks returns its immediate false, onSuccess leads to
            // onComplete(false) and onDenied, even while the retry dialog is still showing.
            FutureUtils.attach(request.requestWithCallbacks(this, errorHandler), this);
        }

        @Override
        public void onResult(Boolean granted) throws Exception {
            if (granted) {
                onGranted();
            } else {
                requestAgain();
            }
        }
    }

    /**
     * Caps retryRequest at maxDeniedTimes calls per instance, and the count is never reset. With a
     * cap of 2, the third retry does nothing and neither onGranted nor onDenied is called; a cap
     * of 0 never retries.
     */
    public static class DeniedRetryCallback extends ResultCallback {

        private final int maxDeniedTimes;
        private int deniedCount;

        public DeniedRetryCallback(PermissionRequest request, int maxDeniedTimes) {
            super(request);
            // A negative cap throws IllegalArgumentException.
            Preconditions.checkArgument(maxDeniedTimes >= 0, "deniedCallbackMaxTimes=" + maxDeniedTimes + " must greater than or equal to 0.");
            this.maxDeniedTimes = maxDeniedTimes;
        }

        @Override
        public void retryRequest() {
            if (deniedCount < maxDeniedTimes) {
                ++deniedCount;
                super.retryRequest();
            }
        }
    }

    /**
     * When present, its message replaces the hint text and is read each time a dialog is built.
     */
    public interface MessageProvider {
        String getMessage();
    }
}
