/*
 * Shows beauty buzz entries as a vertically scrolling paged list that loads further pages
 * automatically. The base adapter is used as a raw type, so each item and holder are cast to
 * Event.BeautyBuzzInfo and ItemViewHolder before reaching the typed methods. A tap opens the
 * linked post when the entry's metadata carries a post id, and the event screen otherwise. Each
 * row shows only the entry's image.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

@SuppressLint("ViewConstructor")
public class PfBeautyBuzzListAdapter extends PfPagingArrayAdapter {
    private Activity activity;

    @Override
    protected void onItemClick(Model item) {
        // An item of any other type throws ClassCastException at this cast.
        openBuzz((Event.BeautyBuzzInfo) item);
    }

    @Override
    protected void bindItem(Model item, int position, SimpleViewHolder viewHolder) {
        bindBuzz((Event.BeautyBuzzInfo) item, position, (ItemViewHolder) viewHolder);
    }

    @Override
    protected void onItemShown(Model item) {
        onBuzzItemSelected((Event.BeautyBuzzInfo) item);
    }

    public PfBeautyBuzzListAdapter(final Activity activity,
                                   ViewGroup parent,
                                   int itemLayout,
                                   PostListListener listener) throws NullPointerException {
        // Pages hold twenty entries, and next pages load automatically. Java requires the super
        // call to come first, so the null check on activity runs only after it.
        super(activity, parent, itemLayout, 20, PfBeautyBuzzListAdapter.class.getName(), listener, true);

        if (activity == null) {
            throw new NullPointerException("The first parameter cannot be null");
        } else {
            this.activity = activity;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    protected void openBuzz(Event.BeautyBuzzInfo item) {
        // The metadata parsed from the entry decides where a tap leads; if it is null or has no
        // post id, the event activity opens instead.
        Event.Metadata metadata = item.parseMetadata();

        if(metadata != null && metadata.postId != null) {
            Intents.openPost(activity, metadata.postId,
                    true, 0, null, null, "Buzz");
            return;
        }

        Intents.startEventActivity(activity, item, null, false);
    }

    protected void onBuzzItemSelected(Event.BeautyBuzzInfo item) {
    }

    protected void bindBuzz(Event.BeautyBuzzInfo item, int position, ItemViewHolder viewHolder) {
        // A null item or holder makes binding a no-op.
        if (item == null || viewHolder == null) {
            return;
        }

        // bind picture
        if (viewHolder.image != null) {
            // A missing URL clears the image, so a recycled row does not keep an earlier
            // picture.
            viewHolder.image.setImageURI(item.imgUrl);
        }
    }

    @Override
    protected NetworkCommon.PageResult<Event.BeautyBuzzInfo> loadRemotePage(final int pageIndex, final int maxCount, final boolean isRefreshMode) {
        try {
            // The first argument goes to the service as given, and the call blocks until the page
            // arrives. Cancellation, interruption and task errors print their stack trace and
            // return null; other exceptions are not caught here.
            return NetworkEvent.listBeautyBuzz(pageIndex, maxCount).get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Holds a row's single image view, found once by id; it may be null if the layout lacks it,
     * which bindBuzz checks.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        ImageView image;

        public ItemViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.beauty_index_image);
        }
    }
}
