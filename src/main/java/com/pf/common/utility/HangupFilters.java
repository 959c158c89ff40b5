package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.CleanupFutureCallback;
import com.pf.common.rx.hangup.HangupConditions;

import java.lang.ref.WeakReference;
import java.util.List;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * Collection of filters that can be used to block notifications when an Activity or Fragment is destroyed.
 */
public class HangupFilters {

    /**
     * A CleanupFutureCallback arriving under the plain type is sent to the overload that keeps
     * cleanup(). A plain FilteredFutureCallback does not implement CleanupFutureCallback, so the
     * cleanup interface would otherwise be lost.
     */
    public static <V> FutureCallback<V> wrapCallback(HangupFilter condition, FutureCallback<V> callback) {
        if (callback instanceof CleanupFutureCallback) {
            @SuppressWarnings({"unchecked"})
            CleanupFutureCallback<V> cleanupCallback = (CleanupFutureCallback<V>) callback;
            return wrapCallback(condition, cleanupCallback);
        } else {
            return new FilteredFutureCallback<>(condition, callback);
        }
    }

    /**
     * The returned object also implements CleanupFutureCallback, even though it is declared as
     * FutureCallback.
     */
    public static <V> FutureCallback<V> wrapCallback(HangupFilter condition, CleanupFutureCallback<V> callback) {
        return new FilteredCompletionCallback<>(condition, callback);
    }

    public static Runnable wrapRunnable(HangupFilter condition, Runnable runnable) {
        return new FilteredRunnable(condition, runnable);
    }

    public static View.OnClickListener wrapClickListener(HangupFilter condition, View.OnClickListener listener) {
        return new FilteredViewClickListener(condition, listener);
    }

    public static DialogInterface.OnClickListener wrapClickListener(HangupFilter condition, DialogInterface.OnClickListener listener) {
        return new FilteredClickListener(condition, listener);
    }

    public static DialogInterface.OnDismissListener wrapDismissListener(HangupFilter condition, DialogInterface.OnDismissListener listener) {
        return new FilteredDismissListener(condition, listener);
    }

    public static Action wrapAction(HangupFilter condition, Action action) {
        return new FilteredAction(condition, action);
    }

    public static <T> Consumer<T> wrapConsumer(HangupFilter condition, Consumer<T> consumer) {
        return new FilteredConsumer<>(condition, consumer);
    }

    public static HangupFilter forActivity(Activity activity) {
        return new ActivityHangupFilter(activity);
    }

    public static HangupFilter forFragment(Fragment fragment) {
        return new FragmentHangupFilter(fragment, false);
    }

    public static HangupFilter forFragmentAndActivity(Fragment fragment) {
        return new FragmentHangupFilter(fragment, true);
    }

    /**
     * Combines several HangupFilters together.
     *
     * @param hangupFilters conditions
     * @return a condition that is true if all hangupFilters are true
     */
    public static HangupFilter allOf(HangupFilter... hangupFilters) {
        // The varargs array is copied here, so later changes to it do not alter the combined
        // filter. With no filters it always passes. Evaluation stops at the first filter that
        // fails.
        final List<HangupFilter> filters = ImmutableList.copyOf(hangupFilters);
        return new HangupFilter() {
            @Override
            public boolean pass() {
                for (HangupFilter condition : filters) {
                    if (!condition.pass()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * The condition is evaluated once, at this call, not each time the chain is used.
     */
    public static ViewChain applyCondition(HangupConditions.HangupCondition condition, ViewChain chain) {
        return !condition.pass() ? ViewChain.EMPTY : chain;
    }

    /**
     * Holds the fragment weakly so the filter does not keep it alive. It passes only while the
     * fragment is added and not being removed. With mWithActivity set, the host activity must also
     * be alive.
     */
    private static final class FragmentHangupFilter implements HangupFilter {

        private final WeakReference<Fragment> mFragmentRef;
        private final boolean mWithActivity;

        FragmentHangupFilter(Fragment fragment, boolean withActivity) {
            mFragmentRef = new WeakReference<>(fragment);
            mWithActivity = withActivity;
        }

        @Override
        public final boolean pass() {
            final Fragment fragment = mFragmentRef.get();
            boolean ret = isFragmentUsable(fragment);

            if (ret && mWithActivity) {
                // The fragment is non-null here because isFragmentUsable returned true. The local
                // reference keeps it reachable for this check.
                ret = isAlive(fragment.getActivity());
            }
            return ret;
        }

        private static boolean isFragmentUsable(Fragment fragment) {
            return fragment != null && fragment.isAdded() && !fragment.isRemoving();
        }
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !isDestroyed(activity);
    }

    /**
     * Holds the activity weakly. It passes while the activity is reachable and not finishing.
     * Below API 17 the destroyed state is not checked.
     */
    public static class ActivityHangupFilter implements HangupFilter {

        private final WeakReference<Activity> mActivity;

        ActivityHangupFilter(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public final boolean pass() {
            final Activity a = mActivity.get();
            return a != null && !a.isFinishing() && !isDestroyedCompat(a);
        }

        /**
         * @param a activity
         * @return same as {@link Activity#isDestroyed()} on API 17+, else false
         */
        @Deprecated
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        boolean isDestroyedCompat(Activity a) {
            // Short-circuit evaluation keeps isDestroyed, an API 17 call, from running on older
            // releases.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed(a);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isDestroyed(Activity a) {
        return a.isDestroyed();
    }

    /**
     * A null activity returns false without building a filter.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && forActivity(activity).pass();
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        return fragment != null && forFragment(fragment).pass();
    }

    /**
     * pass() is evaluated each time a wrapped callback fires. True means the callback may be
     * delivered. ALWAYS_PASS is for callers with no lifecycle to guard.
     */
    public interface HangupFilter extends HangupConditions.HangupCondition {
        HangupFilter ALWAYS_PASS = new HangupFilter() {
            @Override
            public boolean pass() {
                return true;
            }
        };
    }

    public static class FilteredWrapper<T> {
        protected final HangupFilter filter;
        protected final T target;

        /**
         * Both arguments are rejected when null at construction, so subclasses call them without
         * null checks.
         */
        protected FilteredWrapper(HangupFilter filter, T callback) {
            this.filter = Preconditions2.checkNotNull(filter, "filter can't be null");
            this.target = Preconditions2.checkNotNull(callback, "callback can't be null");
        }
    }

    /**
     * The filter is checked at delivery time, not at wrap time. When it fails, the result or
     * failure is silently dropped.
     */
    private static class FilteredFutureCallback<V> extends FilteredWrapper<FutureCallback<V>> implements FutureCallback<V> {
        FilteredFutureCallback(HangupFilter filter, FutureCallback<V> callback) {
            super(filter, callback);
        }

        @Override
        public void onSuccess(V result) {
            if (filter.pass()) {
                target.onSuccess(result);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            if (filter.pass()) {
                target.onFailure(t);
            }
        }
    }

    private static final class FilteredCompletionCallback<V> extends FilteredFutureCallback<V> implements CleanupFutureCallback<V> {

        FilteredCompletionCallback(HangupFilter filter, CleanupFutureCallback<V> callback) {
            super(filter, callback);
        }

        /**
         * Cleanup is gated by the same filter, so it never runs once the filter fails.
         */
        @Override
        public void cleanup() {
            if (filter.pass()) {
                ((CleanupFutureCallback<V>) target).cleanup();
            }
        }
    }

    private static final class FilteredRunnable extends FilteredWrapper<Runnable> implements Runnable {

        FilteredRunnable(HangupFilter filter, Runnable runnable) {
            super(filter, runnable);
        }

        @Override
        public void run() {
            if (filter.pass()) {
                target.run();
            }
        }
    }

    private static final class FilteredDismissListener extends FilteredWrapper<DialogInterface.OnDismissListener> implements DialogInterface.OnDismissListener {

        FilteredDismissListener(HangupFilter filter, DialogInterface.OnDismissListener listener) {
            super(filter, listener);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (filter.pass()) {
                target.onDismiss(dialog);
            }
        }
    }

    private static final class FilteredViewClickListener extends FilteredWrapper<View.OnClickListener> implements View.OnClickListener {

        FilteredViewClickListener(HangupFilter filter, View.OnClickListener listener) {
            super(filter, listener);
        }

        @Override
        public void onClick(View v) {
            if (filter.pass()) {
                target.onClick(v);
            }
        }
    }

    private static final class FilteredClickListener extends FilteredWrapper<DialogInterface.OnClickListener> implements DialogInterface.OnClickListener {

        FilteredClickListener(HangupFilter filter, DialogInterface.OnClickListener listener) {
            super(filter, listener);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (filter.pass()) {
                target.onClick(dialog, which);
            }
        }
    }

    private static final class FilteredAction extends FilteredWrapper<Action> implements Action {

        FilteredAction(HangupFilter filter, Action action) {
            super(filter, action);
        }

        /**
         * Exceptions from the target propagate to the caller. Nothing runs when the filter fails.
         */
        @Override
        public void run() throws Exception {
            if (filter.pass()) {
                target.run();
            }
        }
    }

    private static final class FilteredConsumer<T> extends FilteredWrapper<Consumer<T>> implements Consumer<T> {

        FilteredConsumer(HangupFilter filter, Consumer<T> consumer) {
            super(filter, consumer);
        }

        @Override
        public void accept(T t) throws Exception {
            if (filter.pass()) {
                target.accept(t);
            }
        }
    }
}
