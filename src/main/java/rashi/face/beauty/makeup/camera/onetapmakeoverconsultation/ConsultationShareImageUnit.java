package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.NetworkErrorUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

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

    /** The emails of shared images still unsent, sent now as one job. */
    public static final class UnsentEmailUnit {
        private UnsentEmailUnit() {
        }

        /** A send of `total` queued emails; progress counts the ones sent (1..total), on a worker. */
        public static final class SendJob {
            public final int total;
            public final Observable<Integer> progress;

            SendJob(int total, Observable<Integer> progress) {
                this.total = total;
                this.progress = progress;
            }
        }
    }

    /** Takes the queued sends and sends them one by one when progress is subscribed to. */
    public static UnsentEmailUnit.SendJob sendUnsentEmails() {
        final List<Runnable> sends;
        synchronized (ConsultationShareImageUnit.class) {
            sends = new ArrayList<>(pendingSends);
            pendingSends.clear();
        }
        Observable<Integer> progress = Observable.range(1, sends.size())
                .doOnNext(sent -> sends.get(sent - 1).run())
                .subscribeOn(Schedulers.io());
        return new UnsentEmailUnit.SendJob(sends.size(), progress);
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
