/*
 * Shows circle types in a two-column grid taken from the public types list instead of a server
 * call, binds each name and image with Glide, and opens the circle-type screen on click.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.renvivel.model.Model;

import java.util.ArrayList;

public class PfCircleTypeListAdapter extends PfPagingArrayAdapter<CircleType, SimpleViewHolder> {
    static class ItemViewHolder extends SimpleViewHolder {
        TextView nameText;
        ImageView image;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.sharein_category_text);
            image = (ImageView) view.findViewById(R.id.search_category_img);
        }
    }

    protected Activity activity;
    /**
     * Filled by callers; loadRemotePage returns this list as the page contents.
     */
    public ArrayList<CircleType> types = new ArrayList<>();
    private final int spanCount = 2;

    @Override
    protected void onItemClick(CircleType model) {
        openType(model);
    }

    @Override
    protected void bindItem(CircleType model, int pos, SimpleViewHolder holder) {
        // The cast requires the holders this adapter creates to be ItemViewHolder.
        bindTypeHolder(model, pos, (ItemViewHolder) holder);
    }

    @Override
    protected void onItemShown(CircleType model) {
        onTypeBound(model);
    }

    public PfCircleTypeListAdapter(Activity activity, ViewGroup recyclerView, int itemLayoutId) {
        // Page size 20, with no listener.
        super(activity, recyclerView, itemLayoutId, 20, null,null, true);
        this.activity = activity;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Header (-200) and footer (-201) rows take the whole width
            private boolean isHeaderOrFooter(int viewType) {
                return viewType == -200
                        || viewType == -201;
            }

            @Override
            public int getSpanSize(int position) {
                // Example: with spanCount 2, a header row takes both columns and each type takes
                // one.
                return isHeaderOrFooter(PfCircleTypeListAdapter.this.getItemViewType(position))
                        ? spanCount : 1;
            }
        });
        return layoutManager;
    }

    protected void openType(final CircleType circleType) {
        if (circleType == null) {
            return;
        }
        // Passes the type's name, id and defaultType, with the three flags off and a null last
        // argument.
        Intents.goCircleType(
                activity,
                circleType.circleTypeName,
                circleType.id,
                circleType.defaultType,
                false,
                false,
                false,
                null);
    }

    protected void bindTypeHolder(final CircleType circleType, int pos, ItemViewHolder holder) {
        // The model is read again by position through getItemAt, and a null result leaves the
        // views unchanged.
        CircleType obj = getItemAt(pos);
        if (holder.nameText != null && obj != null) {
            holder.nameText.setText(obj.circleTypeName);
        }
        if (holder.image != null && obj != null) {
            Glide.with(holder.image).load(obj.imgUrl).into(holder.image);
        }
    }

    @Override
    protected NetworkCommon.PageResult<CircleType> loadRemotePage(int start, int limit, boolean forceRefresh) {
        NetworkCommon.PageResult<CircleType> networkResult = new NetworkCommon.PageResult<>();
        networkResult.results = types;
        networkResult.totalSize = items.size();
        return networkResult;
    }

    /**
     * Empty hook run from onItemShown for subclasses.
     */
    protected void onTypeBound(CircleType circleType) {
    }
}
