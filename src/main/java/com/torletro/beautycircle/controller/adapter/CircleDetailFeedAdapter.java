/*
 * Supplies pages of circle details for one circle to the paging logic of its base class, loading
 * each page synchronously. setCircleId sends later loads to another circle without building a new
 * adapter.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NotifyReferenceNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class CircleDetailFeedAdapter extends PfCircleDetailListAdapter {
    /**
     * This field starts as the constructor's circleId and changes when setCircleId is called.
     * loadRemotePage reads this field.
     */
    private Long circleId = null;

    public CircleDetailFeedAdapter(Activity activity, ViewGroup owner, long circleId, int itemLayout, PostListListener listener) {
        super(activity, owner, circleId, itemLayout, listener);
        this.circleId = circleId;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    @Override
    protected NetworkCommon.PageResult<CircleDetail> loadRemotePage(int offset, int pageSize, boolean forceRefresh) {
        NetworkCommon.PageResult<CircleDetail> page;
        try {
            // get() blocks until the request ends. The offset and page size come from the base
            // paging logic, and the user id is passed through Defaults.orZero.
            page = NotifyReferenceNetwork.getCircleDetails(this.circleId, Defaults.orZero(AccountManager.getUserId()), offset, pageSize)
                    .get();
        } catch (CancellationException|InterruptedException|PromisedTask.TaskError e) {
            // A cancellation, interruption or task error becomes a null page after the stack trace
            // is printed.
            page = null;
            e.printStackTrace();
        }
        return page;
    }
}
