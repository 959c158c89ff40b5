/*
 * A FlexibleAdapter for the makeup menu. It can refuse to expand or collapse groups, and it
 * swallows touches on every bound row while the menu is disabled or the beautifier is running
 * tasks or exporting. Each setter returns the adapter so calls can be chained.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

public class MenuAdapter extends FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> {

    /**
     * One listener with no state of its own, shared by all rows.
     */
    private final View.OnTouchListener touchListener = new MenuTouchListener();
    /** Cleared while a sub item click is pending, so groups neither open nor close. */
    private boolean expandable = true;
    private boolean collapsible = true;
    private int maxItems = Integer.MAX_VALUE;

    public MenuAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> mItems, Object listeners) {
        super(mItems, listeners);
    }

    public MenuAdapter setExpandable(boolean expandable) {
        this.expandable = expandable;
        return this;
    }

    public MenuAdapter setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        return this;
    }

    public MenuAdapter setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        return this;
    }

    /** Binds every row again. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int expand(int position) {
        // When expanding is switched off, returns 0 rows added and leaves the list unchanged;
        // collapse below does the same when collapsing is off.
        return expandable ? super.expand(position) : 0;
    }

    @Override
    public int collapse(int position) {
        return collapsible ? super.collapse(position) : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);

        // Set after the parent bind, so it replaces any touch listener set earlier on the row
        // view.
        holder.itemView.setOnTouchListener(touchListener);
    }

    // Consumes touches while the menu is disabled or the beautifier is busy
    private static final class MenuTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch, so the row's click never fires. False lets the
            // event reach normal handling.
            return !StatusManager.getInstance().isMenuEnabled()
                    || BeautifierManager.getInstance().hasRunningTasks()
                    || BeautifierManager.getInstance().isExporting();
        }
    }

}
