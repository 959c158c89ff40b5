/*
 * Ties network tasks to an activity's lifetime through a headless fragment that cancels every task
 * it tracks when it is destroyed. bindTask moves to the main thread, finds or creates the fragment
 * for the activity's FragmentManager and registers the task, and each task leaves the pending set
 * when its future settles. A static map covers the gap between adding the fragment and its
 * transaction running, and onDestroy drops that map entry.
 */
package com.pf.common.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;

import com.github.collections.map.SimpleMap;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A fragment with no view that watches the lifecycle of an activity and binds to the activity of
 * short and long running network tasks and cancels them when the activity is destroyed.
 */
public final class NetworkLifecycleFragment extends Fragment {

    /**
     * Holds fragments whose add transaction may not have run yet, since commitAllowingStateLoss
     * only schedules the add and findFragmentByTag cannot see the fragment until then.
     */
    private final static Map<FragmentManager, NetworkLifecycleFragment> fragmentsByManager =
            new SimpleMap<FragmentManager, NetworkLifecycleFragment>();
    private final Collection<NetworkTask<?>> pendingTasks = new HashSet<>();
    private boolean destroyed;

    private boolean isActive() {
        return !isRemoving() && !destroyed;
    }

    @Override
    public void onDestroy() {
        // Set before cancelling so trackTask refuses new tasks from this point on.
        destroyed = true;
        cancelTasks();
        unregister(this);
        super.onDestroy();
    }

    /**
     * Cancel all pending tasks that are bound to this fragment. This
     * fragment will no longer track these canceled tasks.
     */
    private void cancelTasks() {
        // Iterates over a copy because cancelling settles each future, and the cleanup callback
        // attached in trackTask removes that task from pendingTasks.
        Set<NetworkTask<?>> tasks = new HashSet<NetworkTask<?>>(pendingTasks);

        for (NetworkTask<?> task : tasks) {
            task.cancel(false);
        }

        pendingTasks.clear();
    }

    private void trackTask(final NetworkTask<?> task) {
        Preconditions2.checkNotNull(task, "networkTask must not be null");

        // A fragment being removed or already destroyed would never cancel the task, so tracking
        // is refused and bindTask cancels the task instead.
        if (!isActive()) {
            throw new LifecycleException("Fragment has been destroyed");
        }

        FutureUtils.attach(task.getFuture(), new DefaultFutureCallback<Object>() {
            @Override
            public void onSuccess(Object value) { }

            @Override
            public void onFailure(Throwable throwable) { }

            @Override
            public void cleanup() {
                pendingTasks.remove(task);
            }
        });

        pendingTasks.add(task);
    }

    private static void checkMainThread() {
        if (!PfCommon.isMainThread()) {
            throw new IllegalStateException("Must run on main thread");
        }
    }

    private static void unregister(NetworkLifecycleFragment fragment) {
        FragmentManager fragmentManager = null;

        for (Map.Entry<FragmentManager, NetworkLifecycleFragment> entry :
                fragmentsByManager.entrySet()) {
            if (entry.getValue() == fragment) {
                fragmentManager = entry.getKey();
                break;
            }
        }

        fragmentsByManager.remove(fragmentManager);
    }

    private static NetworkLifecycleFragment fragmentFor(Activity activity) {
        checkMainThread();

        if (!isAlive(activity)) {
            throw new LifecycleException("Activity has been destroyed");
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        NetworkLifecycleFragment fragment =
                (NetworkLifecycleFragment) fragmentManager.findFragmentByTag("NetworkLifecycleFragment");

        // Falls back to the static map when the tag lookup misses, so two bindTask calls made
        // before the first add transaction runs share one fragment instead of adding two.
        if (fragment == null) {
            fragment = fragmentsByManager.get(fragmentManager);

            if (fragment == null) {
                fragment = new NetworkLifecycleFragment();
                fragmentManager.beginTransaction().add(fragment, "NetworkLifecycleFragment")
                        .commitAllowingStateLoss();
                fragmentsByManager.put(fragmentManager, fragment);
            }
        }

        return fragment;
    }

    private static boolean isAlive(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !isActivityDestroyed(activity);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isActivityDestroyed(Activity activity) {
        // Before API 17 Activity.isDestroyed is unavailable, so only isFinishing can reject the
        // activity there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed();
    }

    static void bindTask(final NetworkTask<?> networkTask, final Activity activity) {
        Preconditions2.checkNotNull(networkTask, "networkTask must not be null");
        Preconditions2.checkNotNull(activity, "activity must not be null");

        // Binding is posted to the main thread and may complete after the caller returns. A
        // LifecycleException means the activity or fragment is gone, so the task is cancelled at
        // once; any other failure leaves the task running unbound.
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fragmentFor(activity).trackTask(networkTask);
                } catch (LifecycleException e) {
                    networkTask.cancel(false);
                } catch (Throwable ignore) {}
            }
        });
    }

    private static class LifecycleException extends IllegalStateException {

        LifecycleException(String message) {
            super(message);
        }
    }
}
