/*
 * Pages horoscope looks from the network into a vertical list, each row showing an image,
 * formatted engagement counts and a title. Tapping a row opens its post when it has one. A long
 * press calls onHoroscopeLoaded, an empty hook here that a subclass may override. Page loads block
 * on the network task and return null on failure.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Horoscope;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.CountFormatter;
import com.pf.common.utility.Defaults;

import java.util.concurrent.CancellationException;
import com.pf.common.utility.PromisedTask;

@SuppressLint("ViewConstructor")
public class PfHoroscopeLooksListAdapter extends PfPagingArrayAdapter<Horoscope, PfHoroscopeLooksListAdapter.ItemViewHolder> {

    private String source;
    private Activity activity;

    @Override
    protected void onItemClick(Horoscope o) {
        openHoroscope(o);
    }

    /**
     * Bridges the base class's SimpleViewHolder call to the typed overload; the cast relies on
     * every holder here being an ItemViewHolder.
     */
    protected void bindItem(Horoscope item, int position, SimpleViewHolder holder) {
        bindItem(item, position, (ItemViewHolder) holder);
    }

    @Override
    protected void onItemLongClick(Horoscope o) {
        onHoroscopeLoaded(o);
    }


    /**
     * Keeps its own reference to the activity, which it uses to open posts, format counts and
     * build the load task.
     */
    public PfHoroscopeLooksListAdapter(@NonNull Activity activity, @NonNull ViewGroup rootView, int itemLayoutId, @Nullable PostListListener listener, String source)
            throws NullPointerException {
        super(activity, rootView, itemLayoutId, 20, PfHoroscopeLooksListAdapter.class.getName(), listener, true);
        this.activity = activity;
        this.source = source;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    protected void openHoroscope(Horoscope o) {
        // A row without a post id does nothing on tap.
        if (o.postId != null) {
            Intents.openPost(activity, o.postId, true, 0, null, null, "Horoscope_Looks");
        }
    }

    @Override
    protected void bindItem(Horoscope item, int position, ItemViewHolder holder) {

        // A null item or holder leaves the row untouched, and each view below is set only when
        // both it and its field are present.
        if (null == item || null == holder) {
            return;
        }
        if (null != holder.image && null != item.imageUrl) {
            holder.image.setImageURI(item.imageUrl);
        }
        if (null != holder.count) {
            // Missing counts are treated as 0; CountFormatter reports whether anything is worth
            // showing, and the view is hidden when it reports nothing.
            boolean show = CountFormatter.bindCounts(activity, holder.count,
                    Defaults.orZero(item.likeCount),
                    Defaults.orZero(item.commentCount),
                    Defaults.orZero(item.circleInCount),
                    Defaults.orZero(item.lookDownloadCount),
                    0, 0L,
                    Defaults.orZero(item.videoViewCount));
            holder.count.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (null != holder.title && null!= item.title) {
            holder.title.setText(item.title);
        }
    }

    @Override
    protected NetworkCommon.PageResult<Horoscope> loadRemotePage(int cursor, int requestSize, boolean forceRefresh) {
        NetworkCommon.PageResult<Horoscope> page = null;
        try {
            // Blocks until the page arrives; a cancelled, interrupted or failed task is logged and
            // leaves page null.
            page = NetworkPost.listHoroscopeLooks(null, cursor, requestSize).then(createTask(activity)).get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return page;
    }

    protected void onHoroscopeLoaded(Horoscope o) {
    }

    /**
     * Looks up the three row views once, when the holder is created, so binding does not search
     * the layout again.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        ImageView image;
        TextView count;
        TextView title;

        public ItemViewHolder(@NonNull View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.bc_horoscope_item_image);
            count = (TextView) view.findViewById(R.id.bc_horoscope_item_count);
            title = (TextView) view.findViewById(R.id.bc_horoscope_item_title);
        }
    }
}
