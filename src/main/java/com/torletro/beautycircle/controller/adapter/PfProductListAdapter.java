/*
 * Shows Sku products as a paged two-column grid and loads each page from either the product list
 * or the product search request, depending on whether a search keyword is set. The setters store
 * query parameters that loadRemotePage reads on every page request, so they need to be set before
 * paging starts. Binding fills each cell's thumbnail, brand, name, tried count and star rating,
 * and wires a try-it button that opens the sku's try link. Tapping a cell opens its detail link,
 * tagged with the source given to the constructor.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.ClflurryEvent;
import com.torletro.beautycircle.controller.clflurry.ProfileEvent;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;

public class PfProductListAdapter extends PfPagingArrayAdapter<Sku, PfProductListAdapter.ItemViewHolder> {
    private Activity activity;
    private String sourceTag;

    public PfProductListAdapter(Activity activity, ViewGroup pagedView, int emptyViewResId, PostListListener parentListener, String sourceTag) {
        // Each page requests 20 items.
        super(activity, pagedView, emptyViewResId, 20, PfProductListAdapter.class.getName(), parentListener, true);
        if (activity == null) {
            throw new NullPointerException("The first parameter cannot be null");
        }
        this.activity = activity;
        this.sourceTag = sourceTag;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A span of 2 fills the whole row, while an ordinary product takes 1 of the 2
                // spans, so two products sit side by side.
                return isFullSpanViewType(getItemViewType(position)) ? 2 : 1;
            }

            // Footer-type rows span the whole grid width
            private boolean isFullSpanViewType(int viewType) {
                return viewType == -200 || viewType == -201;
            }
        });
        return gridLayoutManager;
    }

    // ========== Network API Parameters ==========
    private String brandId;
    /**
     * loadRemotePage reads these fields on each request; the search request ignores sortType and
     * filterTag.
     */
    private String categoryId;
    private String sortType;
    private String filterTag;
    private String searchKeyword;

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    // ========== Event Handlers ==========

    @Override
    protected void onItemClick(Sku item) {
        openDetailPage(item);
    }

    @Override
    protected void onItemShown(Sku item) {
        onSkuBound(item);
    }

    protected void openDetailPage(Sku sku) {
        // A missing sku or detail link makes the tap do nothing.
        if (sku == null || sku.detailLink == null) {
            return;
        }

        // When the constructor got no source tag, the tag from ProfileEvent.source is used
        // instead.
        String srcTag = (sourceTag == null) ? ProfileEvent.source : sourceTag;
        Intents.openDetailLink(activity, sku.detailLink, srcTag);
    }

    /**
     * Does nothing here and is reached only through onItemShown, so a subclass can override it to
     * act when a product is shown.
     */
    protected void onSkuBound(Sku sku) {

    }

    // ========== View Binding ==========

    @Override
    protected void bindItem(final Sku sku, int viewType, ItemViewHolder holder) {

        if (holder == null) {
            return;
        }
        ImageView thumbView = holder.thumbView;
        TextView brandView = holder.brandView;

        final TextView nameView = holder.nameView;
        final TextView triedCountView = holder.triedCountView;
        final RatingBar ratingView = holder.ratingView;

        // The listener is set before the empty-row check, so placeholder rows also get one; a tap
        // on them returns early because the sku or its try link is missing.
        holder.tryItView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sku == null || sku.tryLink == null) {
                    return;
                }

                new ClflurryEvent(
                        "click",
                        "waterfall",
                        null,
                        "profile",
                        null,
                        null,
                        false,
                        null,
                        null
                );

                // The suffix is joined as plain text, so it only forms a proper extra parameter
                // when tryLink already carries a query string.
                Intents.openUri(
                        activity,
                        Uri.parse(sku.tryLink + "&SourceType=brand_page_try"),
                        null,
                        null
                );

            }
        });

        // Rows with no sku or an id of 0 get empty views and skip the rest of the
        // binding.
        if (sku == null || sku.id == 0) {
            thumbView.setImageDrawable(null);
            brandView.setText("");
            nameView.setText("");
            triedCountView.setText("");
            ratingView.setRating(0f);
            return;
        }

        // Both counts must be present and reviewerCount nonzero, or the rating shows 0. Otherwise
        // it is the average score, e.g. ratingCount 45 over reviewerCount 10 gives 4.5 stars.
        float rating = (sku.ratingCount == null || sku.reviewerCount == null
                || sku.reviewerCount.longValue() == 0) ?
                0f : sku.ratingCount.longValue() / (float)sku.reviewerCount.longValue();

        thumbView.setImageURI(sku.imgOri);
        brandView.setText(sku.brandName);
        nameView.setText(sku.skuName);
        // The tried-count text is built with the application context rather than the activity.
        triedCountView.setText(sku.getTriedCountText(activity.getApplicationContext()));
        ratingView.setRating(rating);
    }

    static class ItemViewHolder extends SimpleViewHolder {
        ImageView thumbView;
        TextView brandView;

        TextView nameView;
        TextView triedCountView;
        RatingBar ratingView;

        View tryItView;

        /**
         * Each view is looked up once when the holder is made, so binding reuses these references
         * and does no lookups.
         */
        public ItemViewHolder(View v) {
            super(v);
            thumbView = (ImageView) v.findViewById(R.id.product_thumb);
            brandView = (TextView) v.findViewById(R.id.product_brand);
            nameView = (TextView) v.findViewById(R.id.product_name);
            triedCountView = (TextView) v.findViewById(R.id.tried_count);
            ratingView = (RatingBar) v.findViewById(R.id.product_rating);
            tryItView = v.findViewById(R.id.try_it_icon);
        }
    }

    @Override
    protected NetworkCommon.PageResult<Sku> loadRemotePage(int offset, int limit, boolean forceRefresh) {
        // Stays null when the request fails in one of the caught ways, and that null is what the
        // paging base class gets back.
        NetworkCommon.PageResult result = null;
        // Each request is waited on with get(), so this method returns only after the page has
        // arrived or the wait has failed.
        try {
            // A keyword of null selects the plain list; any non-null keyword switches to search,
            // which also filters by category and brand.
            if (searchKeyword == null) {
                // Load Sku list
                result = (NetworkCommon.PageResult) NetworkProduct.
                        getSkuList(categoryId, sortType, filterTag, brandId, offset, limit).get();

            } else {
                // Load Search-Sku list
                result = (NetworkCommon.PageResult) NetworkSearch.
                        searchSkus(searchKeyword, categoryId, brandId, offset, limit).get();
            }
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            // Cancellation, interruption and task errors are only printed here, and exceptions of
            // other types are not caught by this block.
            e.printStackTrace();
        }
        return result;
    }

}
