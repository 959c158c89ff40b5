/*
 * Lets top-bar fragments hand out a future that completes when a DoneCallback supplied by a
 * subclass fires. On completion, the TopToolBar fragment in the topToolBar container, if present,
 * is marked not busy and the future is set with null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;

public abstract class TopBarFragmentBase extends ToolbarFragment {
    protected final ListenableFuture<BeautifierTaskInfo> registerStatusListener() {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        addListener(new DoneCallback() {
            @Override
            public void onDone() {
                // This only looks up the top bar; nothing is removed here.
                final TopToolBar top = TopBarFragmentBase.this.unregisterStatusListener();
                if (null != top) {
                    top.setBusy(false);
                }

                // Completes with null, so listeners learn only that the work ended, not a
                // BeautifierTaskInfo.
                future.set(null);
            }
        });

        return future;
    }

    protected abstract void addListener(DoneCallback listener);

    protected final TopToolBar unregisterStatusListener() {
        final FragmentManager fm = getFragmentManager();
        // Returns null when the fragment has no manager or when another fragment type holds the
        // container.
        if (null != fm ) {
            final Fragment fragment = fm.findFragmentById(R.id.topToolBar);
            if (fragment instanceof TopToolBar) {
                return (TopToolBar) fragment;
            }
        }
        return null;
    }

    public interface DoneCallback {
        void onDone();
    }
}
