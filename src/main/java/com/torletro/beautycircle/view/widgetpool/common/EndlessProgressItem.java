/*
 * A list item with no data that a FlexibleAdapter shows as a loading row: it gives the progress
 * layout and a plain view holder, and binding does nothing because the row has nothing to fill in.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.view.View;

import com.torletro.beautycircle.R;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * The loading row that a flexible adapter shows after its items while the next page loads.
 */
public class EndlessProgressItem extends AbstractFlexibleItem<EndlessProgressItem.ProgressViewHolder> {

    /**
     * Equality is by identity, so two separate progress items are never equal and the adapter can
     * tell each instance apart.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.bc_view_endless_progress;
    }

    @Override
    public ProgressViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ProgressViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ProgressViewHolder holder, int position, List payloads) {
    }

    static class ProgressViewHolder extends FlexibleViewHolder {
        ProgressViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
