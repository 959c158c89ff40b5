package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.NetworkErrorUtils;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * The consultation's shared images whose sending waits for the network. Nothing queues a send yet,
 * so the pending queue stays empty.
 */
public final class ConsultationShareImageUnit {
    private static final List<Runnable> pendingSends = new ArrayList<>();
    private static BroadcastReceiver networkReceiver;

    private ConsultationShareImageUnit() {
    }

    /**
     * Watches the network from now on (once per process): whenever it is available, the pending
     * sends run.
     */
    public static synchronized void startMonitorNetworkCondition() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkErrorUtils.isNetworkAvailable(context)) {
                    runPendingSends();
                }
            }
        };
        NetworkErrorUtils.registerNetworkReceiver(Globals.getInstance(), networkReceiver);
    }

    private static void runPendingSends() {
        List<Runnable> sends;
        synchronized (ConsultationShareImageUnit.class) {
            sends = new ArrayList<>(pendingSends);
            pendingSends.clear();
        }
        for (Runnable send : sends) {
            send.run();
        }
    }
}
