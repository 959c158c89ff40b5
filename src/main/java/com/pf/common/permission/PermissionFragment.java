/*
 * Provides a headless fragment that opens this app's system details settings screen and reports
 * through a future when the user comes back. attach reuses the fragment found under a fixed tag or
 * adds a new one. openSettings stores a task and starts settings for a result. onActivityResult
 * runs that task, which completes the returned future with true.
 */
package com.pf.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.common.util.concurrent.Callables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

public final class PermissionFragment extends Fragment {

    /**
     * Replaced on each openSettings call, so only the latest caller's future completes when
     * settings returns.
     */
    private ListenableFutureTask<Boolean> resultTask;

    static PermissionFragment attach(Activity activity) {
        PermissionFragment fragment = findFragment(activity);
        if (fragment == null) {
            fragment = new PermissionFragment();
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction().add(fragment, "RuntimePermissionsFragment").commitAllowingStateLoss();
            // Runs the add immediately so the returned fragment is attached and getActivity is
            // non-null for an openSettings call that follows.
            fm.executePendingTransactions();
        }
        return fragment;
    }

    private static PermissionFragment findFragment(Activity activity) {
        return (PermissionFragment) activity.getFragmentManager().findFragmentByTag("RuntimePermissionsFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so resultTask survives configuration changes while the settings screen is open.
        setRetainInstance(true);
    }

    ListenableFuture<Boolean> openSettings() {
        Activity activity = getActivity();
        if (activity == null) {
            return Futures.immediateFuture(false);
        }

        // True means the user went to settings and came back, not that any permission was granted.
        this.resultTask = ListenableFutureTask.create(Callables.returning(true));
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null));

        try {
            startActivityForResult(intent, 3061536);
            return resultTask;
        } catch (Throwable t) {
            // Any failure to launch the intent yields false instead of throwing to the caller.
            return Futures.immediateFuture(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not inspected, so any return from settings with this request code
        // completes the future with true.
        if (requestCode == 3061536) {
            if (resultTask != null) {
                resultTask.run();
            }
        }
    }
}
