package android.support.v4.app;

import android.util.Log;

/**
 * A JobIntentService that survives the platform's failures around finished work: taking the next
 * piece of work, or telling the job scheduler that one is done, can throw a SecurityException or
 * an IllegalArgumentException when the job was already stopped. Those are logged, and the service
 * goes on. It sits in this package to reach JobIntentService's package-private work queue.
 */
public abstract class PfSafeJobIntentService extends JobIntentService {

    private static final String TAG = "PfSafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        try {
            final GenericWorkItem item = super.dequeueWork();
            return item == null ? null : new SafeWorkItem(item);
        } catch (SecurityException e) {
            Log.w(TAG, "dequeueWork", e);
            return null;
        }
    }

    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem item;

        SafeWorkItem(GenericWorkItem item) {
            this.item = item;
        }

        @Override
        public android.content.Intent getIntent() {
            return item.getIntent();
        }

        @Override
        public void complete() {
            try {
                item.complete();
            } catch (IllegalArgumentException | SecurityException e) {
                Log.w(TAG, "complete", e);
            }
        }
    }
}
