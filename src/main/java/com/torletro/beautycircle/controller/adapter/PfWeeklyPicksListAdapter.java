/*
 * Shows a paged vertical list of weekly picks fetched 20 at a time with
 * NetworkEvent.listBeautyBuzz. Each row shows the entry's image and description with the count
 * view hidden. The entry's metadata is parsed for a post id, which is logged as "post_show" each
 * time the row is bound and, on tap, used to open that post and log "post_click". Entries whose
 * metadata has no post id are still shown but are neither logged nor opened.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.WeeklyPicksLog;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class PfWeeklyPicksListAdapter extends PfPagingArrayAdapter<Event.BeautyBuzzInfo, PfWeeklyPicksListAdapter.ItemViewHolder> {

    static class ItemViewHolder extends SimpleViewHolder {
        ImageView pickImage;
        TextView countText;
        TextView titleText;

        public ItemViewHolder(View view) {
            super(view);
            pickImage = (ImageView) view.findViewById(R.id.bc_horoscope_item_image);
            countText = (TextView) view.findViewById(R.id.bc_horoscope_item_count);
            titleText = (TextView) view.findViewById(R.id.bc_horoscope_item_title);
        }
    }

    private Activity activity;

    /**
     * The null check can only follow the super call, so the base has already received the activity
     * before the exception is thrown.
     */
    public PfWeeklyPicksListAdapter(Activity activity, ViewGroup container, int resId, PostListListener postListener) throws NullPointerException {
        super(activity, container, resId, 20, PfWeeklyPicksListAdapter.class.getName(), postListener, true);
        if (activity == null) {
            throw new NullPointerException("The first parameter cannot be null");
        }
        this.activity = activity;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void onItemClick(Event.BeautyBuzzInfo beautyBuzzInfo) {
        openPost(beautyBuzzInfo);
    }

    protected void openPost(Event.BeautyBuzzInfo beautyBuzzInfo) {
        Event.Metadata metadata = beautyBuzzInfo.parseMetadata();
        if (metadata != null && metadata.postId != null) {
            // The post is opened with the source label "picks_mainpage", and the click is logged
            // only when a post id exists.
            Intents.openPostById(this.activity, metadata.postId.longValue(), true, 0, null, null, "picks_mainpage", metadata.postId.toString());
            new WeeklyPicksLog("post_click", metadata.postId.toString());
        }
    }

    @Override
    protected void bindItem(Event.BeautyBuzzInfo data, int position, ItemViewHolder holder) {
        bindPick(data, position, holder);
    }

    @Override
    protected void onItemShown(Event.BeautyBuzzInfo data) {
        onPickLoaded(data);
    }

    /**
     * Empty hook that subclasses can override; it runs from onItemShown for each shown entry.
     */
    protected void onPickLoaded(Event.BeautyBuzzInfo data) {
    }

    protected void bindPick(final Event.BeautyBuzzInfo beautyBuzzInfo, final int position, final ItemViewHolder holder) {
        if (beautyBuzzInfo == null || holder == null) {
            return;
        }
        // The image is cleared when imgUrl is null.
        if (holder.pickImage != null) {
            holder.pickImage.setImageURI(beautyBuzzInfo.imgUrl);
        }

        if (holder.countText != null) {
            // The count is never shown in this list, so the view is hidden on every bind,
            // including recycled rows.
            holder.countText.setVisibility(View.GONE);
        }

        // The title is set to the description, or cleared when the description is empty.
        if (holder.titleText != null) {
            // The empty string also replaces text left from a recycled row.
            holder.titleText.setText(!TextUtils.isEmpty(beautyBuzzInfo.description) ? beautyBuzzInfo.description : "");
        }

        // Metadata is parsed again on each bind, so scrolling a row back into view logs
        // "post_show" again.
        Event.Metadata metadata = beautyBuzzInfo.parseMetadata();
        if (metadata != null && metadata.postId != null) {
            new WeeklyPicksLog("post_show", metadata.postId.toString());
        }
    }

    @Override
    protected NetworkCommon.PageResult<Event.BeautyBuzzInfo> loadRemotePage(int offset, int count, boolean forceRefresh) {
        NetworkCommon.PageResult<Event.BeautyBuzzInfo> result = null;
        final PromisedTask<?, ?, NetworkCommon.PageResult<Event.BeautyBuzzInfo>> task = NetworkEvent.listBeautyBuzz(offset, count);
        try {
            // On cancellation, interruption or task error the trace is printed and null is
            // returned; the interrupt flag is not restored here.
            result = task.get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

}
