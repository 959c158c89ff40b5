/*
 * Shows the viewers of one live stream as avatar items in a RecyclerView and keeps the list
 * current by polling. startRefresh stores the executor and starts the first load. Each load
 * fetches the viewer list from NetworkLive, replaces the whole list and notifies the adapter. It
 * then schedules the next load fifteen seconds later on the same executor, whether the request
 * succeeded or failed. Polling ends once the caller shuts the executor down, because no later load
 * is scheduled after that.
 */
package ycl.daltarex.pages.live;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;

public class AudienceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Live.Viewer> viewers = new ArrayList<>();
    /**
     * Set only by startRefresh, and loadViewers dereferences it when scheduling, so startRefresh
     * must run before any load.
     */
    private ScheduledExecutorService refreshExecutor;
    private final long liveId;

    public static AudienceAdapter create(Activity context, long liveId) {
        return new AudienceAdapter(context, liveId);
    }

    private AudienceAdapter(Context context, long liveId) {
        this.liveId = liveId;
    }

    /**
     * Each call sends one request, and both success and error end in scheduleNextRefresh, so each
     * finished request chains exactly one follow-up load.
     */
    private void loadViewers(long liveId) {
        NetworkLive.listLiveViewer(liveId).then(new PromisedTask.ResultCallback() {

            @Override
            protected void onDone(Object ret) {
                handleResponse((Live.ListLiveViewerResponse) ret);
            }

            // Reload the viewer list after a fixed delay unless the executor was shut down.
            private void scheduleNextRefresh() {
                if (!refreshExecutor.isShutdown()) {
                    refreshExecutor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            loadViewers(liveId);
                        }
                    }, 15, TimeUnit.SECONDS);
                }
            }

            @Override
            protected void onError(int t) {
                super.onError(t);
                scheduleNextRefresh();
            }

            protected void handleResponse(Live.ListLiveViewerResponse response) {
                // A null response keeps the previous list but still schedules the next poll.
                if (response != null) {
                    // Replaces the list reference rather than merging, so viewers who left drop
                    // out on the next successful poll.
                    viewers = response.results;
                    notifyDataSetChanged();
                }
                scheduleNextRefresh();
            }
        });
    }

    static private class AudienceViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView avatarView;
        public AudienceViewHolder(View view)
        {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.avatar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.daltarex_view_item_audience, parent, false);
        return new AudienceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudienceViewHolder viewHolder = (AudienceViewHolder) holder;
        Live.Viewer viewer = viewers.get(position);
        // A null or empty avatar URL falls back to the bundled mugshot drawable.
        if (TextUtils.isEmpty(viewer.avatarUrl)) {
            viewHolder.avatarView.setImageResource(R.drawable.daltarex_bc_avatar_mugshot);
        } else {
            viewHolder.avatarView.setImageURI(Uri.parse(viewer.avatarUrl));
        }
    }

    @Override
    public int getItemCount() {
        return viewers.size();
    }

    public Live.Viewer getViewer(int position) {
        return viewers.get(position);
    }

    /**
     * Entry point for polling: the executor given here carries every later reload until it is shut
     * down.
     */
    public void startRefresh(ScheduledExecutorService refreshExecutor) {
        this.refreshExecutor = refreshExecutor;
        loadViewers(liveId);
    }
}
