/*
 * Wraps a cancelable runnable with its SKU metadata and a scheduling priority, and running the
 * task just runs that delegate. Equality and hashing use only the SKU GUID, so two tasks for the
 * same GUID count as equal whatever their priority or delegate. copyWithPriority re-wraps the same
 * delegate and metadata under a new priority.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.text.TextUtils;

import com.pf.common.network.NetworkTaskManager;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

final class SkuDownloadTask extends PrioritizedTask implements Runnable
{
    private final CancelableTask delegate;
    private final SkuMetadata metadata;

    SkuDownloadTask(CancelableTask delegate, SkuMetadata metadata, NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.delegate = delegate;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        delegate.run();
    }

    SkuMetadata getMetadata() {
        return metadata;
    }

    /**
     * Compares only the GUIDs through TextUtils.equals, so two null GUIDs are equal; priority and
     * delegate play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SkuDownloadTask)) {
            return false;
        } else {
            return TextUtils.equals(metadata.getSkuGuid(), ((SkuDownloadTask) obj).metadata.getSkuGuid());
        }
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null GUID, which keeps it consistent with equals.
        return java.util.Objects.hashCode(metadata.getSkuGuid());
    }

    /**
     * Sets the delegate's cancel flag and swallows any exception thrown by cancel.
     */
    void runSafely()
    {
        try
        {
            delegate.cancel();
        }
        catch (Exception ignored)
        {
        }
    }

    abstract static class CancelableTask implements CancelableSku ,Runnable
    {
        /**
         * volatile so a cancel made on one thread is seen by isCanceled on another.
         */
        private volatile boolean cancelled = false;

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public boolean isCanceled() {
            return cancelled;
        }
    }

    /**
     * The copy shares the same delegate, so cancelling through either task cancels both.
     */
    static SkuDownloadTask copyWithPriority(SkuDownloadTask task, NetworkTaskManager.TaskPriority priority )
    {
        return new SkuDownloadTask(task.delegate, task.metadata, priority);
    }
}
