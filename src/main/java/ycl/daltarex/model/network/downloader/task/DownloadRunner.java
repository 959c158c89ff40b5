/*
 * Background job that performs one BaseFutureTask's download through ObservableAsyncTask. It
 * checks connectivity first and, with no network, stores a NoConnectionException as the task's
 * error instead of downloading. Any exception the download throws is stored through setError in
 * the same way, so download failures reach the task rather than the async framework.
 */
package ycl.daltarex.model.network.downloader.task;

import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.ObservableAsyncTask;

import ycl.daltarex.model.network.NetworkManager;

public class DownloadRunner extends ObservableAsyncTask<Void, Void, Void> {

    private final BaseFutureTask task;

    public DownloadRunner(final BaseFutureTask task) {
        this.task = task;
    }

    @Override
    protected Void doInBackgroundWork(Void... params) throws Throwable {
        try {
            if (NetworkErrorUtils.isNetworkAvailable()) {
                task.download();
            } else {
                task.setError(new ResponseError(null, new NetworkManager.NoConnectionException()));
            }
        } catch (Exception e) {
            task.setError(new ResponseError(null, e));
        }

        return null;
    }

}
