/*
 * Backs a RecyclerView whose rows can be selected. It keeps the selected positions in an
 * insertion-ordered set guarded by a lock and refreshes the affected rows whenever that set
 * changes. Each view type indexes a factory in the items list, and createHolder builds the holder
 * from that factory and hands it the click and long-click Triggers registered under the same
 * index. Holders route taps through an inner handler that drops events for unbound positions and
 * then calls their current Trigger, whose return value says whether the event was consumed.
 * Binding marks only the first selected position, and attaching a holder may announce that
 * selection to a screen reader.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.IterableConcat;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final Activity activity;
    /**
     * Indexed by view type, not by adapter position: createHolder calls items.get(viewType).
     */
    private final List<? extends ViewHolderFactory<VH>> items;
    private final Object lock = new Object();
    /**
     * LinkedHashSet keeps insertion order, so the first element is the earliest-added position
     * still selected; every read and write of it holds lock.
     */
    private final LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>();
    /**
     * Keyed by the same index as items; a missing key yields null from get, which the holder turns
     * into Trigger.NONE.
     */
    private final SparseArray<Trigger> clickListeners = new SparseArray<>();
    private final SparseArray<Trigger> longClickListeners = new SparseArray<>();

    // Used for screen reader purpose.
    private final AtomicInteger accessibilityPosition = new AtomicInteger();

    /**
     * Both arguments are checked for null; the view types this adapter can create follow the items
     * list passed here.
     */
    public SelectableAdapter(Activity activity, List<? extends ViewHolderFactory<VH>> items) {
        this.activity = Preconditions2.checkNotNull(activity);
        this.items = Preconditions2.checkNotNull(items);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public VH createHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid index into items, or List.get throws IndexOutOfBoundsException;
        // RecyclerView's default getItemViewType returns 0, which picks the first factory.
        VH holder = items.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        // Triggers are read from the maps once, here, so setting a listener later affects only
        // holders created afterwards; existing holders keep their Trigger.
        holder.setClickTrigger(getClickListener(viewType));
        holder.setLongClickTrigger(getLongClickListener(viewType));
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Only the first selected position gets the activated and selected states: with selection
        // {4, 1}, row 4 is marked and row 1 is not, although isSelected(1) is true.
        holder.itemView.setActivated(position == getFirstSelectedPosition());
        holder.itemView.setSelected(position == getFirstSelectedPosition());
    }

    /**
     * The number of list items; subclasses that hold a list answer it, others answer getItemCount.
     */
    public int getListItemCount() {
        return getItemCount();
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        // Runs on every attach, so scrolling a row back into view can announce it if the pending
        // accessibility position still matches.
        announceSelectedItem(holder);
    }

    public final Activity getActivity() {
        return activity;
    }

    public final void setClickListener(int position, Trigger listener) {
        // Passing null or Trigger.NONE removes the entry instead of storing it, so the map only
        // holds real listeners.
        if (isNoOp(listener)) {
            clickListeners.remove(position);
        } else {
            clickListeners.put(position, listener);
        }
    }

    public final void setAllClickListeners(Trigger listener) {
        // Covers indices 0 to items.size() - 1, one per factory, regardless of getItemCount.
        for (int ii = 0; ii < items.size(); ++ii) {
            setClickListener(ii, listener);
        }
    }

    protected final Trigger getClickListener(int position) {
        return clickListeners.get(position);
    }

    public final void setLongClickListener(int position, Trigger listener) {
        if (isNoOp(listener)) {
            longClickListeners.remove(position);
        } else {
            longClickListeners.put(position, listener);
        }
    }

    protected final Trigger getLongClickListener(int position) {
        return longClickListeners.get(position);
    }

    public final int getFirstSelectedPosition() {
        synchronized (lock) {
            // Returns -1 when empty; otherwise the oldest entry still in the set, not the smallest
            // number.
            return selectedPositions.isEmpty() ? -1 : selectedPositions.iterator().next();
        }
    }

    public final boolean hasSelection() {
        return getFirstSelectedPosition() != -1;
    }

    /** Even if nothing is selected, this will return false. */
    public final boolean areAllSelected() {
        synchronized (lock) {
            if (selectedPositions.isEmpty()) {
                return false;
            }
            // True when every selected position lies in 0..getItemCount()-1: with 5 items,
            // selection {0} gives true and selection {7} gives false.
            for (Integer i : selectedPositions) {
                if (!isValidPosition(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public final boolean selectSingle(int pos) {
        // -1 clears; any other value, including other negatives or positions past the end, is
        // stored without a range check.
        return (pos == -1) ? clearSelection() : setSelectedPositions(Collections.singleton(pos));
    }

    public final boolean setSelectedPositions(Collection<Integer> ids) {
        // do nothing if same.
        synchronized (lock) {
            // Uses the argument's own equals, so a Set argument matches when it holds the same
            // members in any order.
            if (ids.equals(selectedPositions)) {
                return false;
            }
            // refresh both the previously and the newly selected positions
            List<Integer> copy = ImmutableList.copyOf(IterableConcat.concat(selectedPositions, ids));
            // The copy above was built before this clear, so old positions are still refreshed
            // below.
            selectedPositions.clear();
            selectedPositions.addAll(ids);
            // A position that is both old and new appears twice in copy and is refreshed twice.
            for (Integer i : copy) {
                notifyItemChanged(i);
            }
            return true;
        }
    }

    /**
     * Clears the selection.
     *
     * @return true if something was cleared.
     */
    public final boolean clearSelection() {
        synchronized (lock) {
            if (selectedPositions.isEmpty()) {
                return false;
            }
            selectedPositions.clear();
            // Refreshes every row; the cleared positions are not tracked separately.
            notifyDataSetChanged();
            return true;
        }
    }

    public void setAccessibilityPosition(int position) {
        // Pass -1 to cancel a pending announcement; the field starts at 0, so position 0 is
        // announced once if it is selected when first attached.
        accessibilityPosition.set(position);
    }

    public void announceSelectedItem(VH holder) {
        int position = accessibilityPosition.get();
        // All four must hold: a pending position, the holder bound to exactly that position, a
        // view, and the view already marked selected by onBindViewHolder.
        if (position >= 0
           && holder.getAdapterPosition() == position
           && holder.itemView != null
           && holder.itemView.isSelected()) {
            // Resetting to -1 before announcing makes each request fire at most once.
            accessibilityPosition.set(-1);
            AccessibilityUtils.sendFocusEvent(holder.itemView);
            // The spoken text is the selected-state string followed directly by the row's content
            // description, with no separator added here.
            AccessibilityUtils.announce(holder.itemView, PfCommon.getContext().getResources().getString(R.string.accessibility_selected) + holder.itemView.getContentDescription());
        }
    }

    /**
     * Selects the position.
     *
     * @return true if something was selected.
     */
    public final boolean select(final int pos) {
        synchronized (lock) {
            // Rejects positions outside 0..getItemCount()-1 and positions already selected; add
            // returns false for a duplicate, so nothing is refreshed.
            if (pos < 0 || pos >= getItemCount() || !selectedPositions.add(pos)) {
                return false;
            }
            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Deselects the position.
     *
     * @return true if something was deselected.
     */
    public final boolean deselect(final int pos) {
        synchronized (lock) {
            // No range check is needed: remove returns false for any position not in the set.
            if (!selectedPositions.remove(pos)) {
                return false;
            }
            notifyDataSetChanged();
            return true;
        }
    }

    public final boolean isSelected(final int pos) {
        synchronized (lock) {
            return selectedPositions.contains(pos);
        }
    }

    /**
     * @return an unmodifiable set that contains selected position.
     */
    public final Set<Integer> getSelectedPositions() {
        synchronized (lock) {
            // The result is a read-only view over the live set, so it reflects later selection
            // changes rather than being a snapshot.
            return Collections.unmodifiableSet(selectedPositions);
        }
    }

    public final int getSelectedCount() {
        synchronized (lock) {
            return selectedPositions.size();
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    /// Trigger

    public static boolean dispatchTrigger(SelectableViewHolder origin, Iterable<Trigger> triggers) {
        // Triggers are tried in order and the first returning true ends the loop; null and NONE
        // are skipped. For (NONE, a, b) where a returns false and b true, b consumes and the
        // result is true.
        for (Trigger trigger : triggers) {
            if (!isNoOp(trigger) && trigger.onTrigger(origin)) {
                return true;
            }
        }
        return false;
    }

    public static boolean dispatchTrigger(SelectableViewHolder origin, Trigger... listeners) {
        return dispatchTrigger(origin, Arrays.asList(listeners));
    }

    public static Trigger orNoOp(Trigger listener) {
        // Maps null to NONE so holders can call onTrigger without a null check.
        return listener == null ? Trigger.NONE : listener;
    }

    public static boolean isNoOp(Trigger listener) {
        return listener == null || listener == Trigger.NONE;
    }

    public static Trigger resolveForConsultation(Trigger listener) {
        // With quick launch off the listener passes through unchanged; with it on, the listener
        // survives only if the consultation brand setting is enabled, otherwise NONE disables the
        // action.
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return listener;
        }
        return !ConsultationModeUnit.getBrandSetting().isEnabled()
                ? Trigger.NONE
                : listener;
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        private Trigger clickTrigger = Trigger.NONE;
        private Trigger longClickTrigger = Trigger.NONE;

        /**
         * One handler serves both click and long click and reads the holder's current Triggers
         * when each event arrives.
         */
        private final ClickHandler clickHandler = new ClickHandler();

        public SelectableViewHolder(View view) {
            this(view, true);
        }

        /**
         * Passing false leaves the row without listeners so a subclass can call
         * setupClickListeners later with a child view id.
         */
        public SelectableViewHolder(View view, boolean setupClickListeners) {
            super(view);
            if (setupClickListeners) {
                setupClickListeners(0);
            }
        }

        public final void setContentDescription(String contentDescription) {
            itemView.setContentDescription(contentDescription);
        }

        protected void setupClickListeners(int itemId) {
            // 0 and -1 both mean the whole item view; any other id must name a child in the item
            // layout.
            View view = (itemId == -1 || itemId == 0) ? itemView : findView(itemId);
            // Wrapping happens once, at setup, using the throttle the item view's context provides
            // at that moment.
            view.setOnClickListener(wrapClickListener(clickHandler));
            view.setOnLongClickListener(wrapLongClickListener(clickHandler));
        }

        private ClickThrottler getThrottle() {
            Context c = itemView.getContext();
            // Only contexts implementing ThrottleHolder supply a throttle; otherwise null is
            // returned and listeners are used unwrapped.
            return c instanceof ClickThrottler.ThrottleHolder ? ((ClickThrottler.ThrottleHolder) c).getThrottle() : null;
        }

        protected final View.OnClickListener wrapClickListener(final View.OnClickListener delegate) {
            ClickThrottler throttle = getThrottle();
            if (throttle != null) {
                return throttle.throttleClick(delegate);
            }
            return delegate;
        }

        protected final View.OnLongClickListener wrapLongClickListener(final View.OnLongClickListener listener) {
            ClickThrottler throttle = getThrottle();
            if (throttle != null) {
                return throttle.throttleLongClick(listener);
            }
            return listener;
        }

        protected final <V extends View> V findView(int id) {
            return itemView.findViewById(id);
        }

        public final void setClickTrigger(Trigger listener) {
            clickTrigger = orNoOp(listener);
        }

        public final void setLongClickTrigger(Trigger listener) {
            longClickTrigger = orNoOp(listener);
        }

        protected boolean fireClick() {
            // Reads the field at call time, so a Trigger swapped in after setup takes effect on
            // the next click.
            return clickTrigger.onTrigger(this);
        }

        protected boolean fireLongClick() {
            return longClickTrigger.onTrigger(this);
        }

        private class ClickHandler implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View view) {
                // Clicks are dropped while the adapter position is negative.
                if (getAdapterPosition() < 0) {
                    return;
                }
                fireClick();
            }

            @Override
            public boolean onLongClick(View view) {
                // Reports the long click as not consumed when the adapter position is negative.
                if (getAdapterPosition() < 0) {
                    return false;
                }
                // The Trigger's return value decides whether the long click is consumed; NONE
                // returns false.
                return fireLongClick();
            }
        }
    }

    public interface ViewHolderFactory<VH> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    public interface Trigger {
        boolean onTrigger(SelectableViewHolder origin);

        /**
         * Shared no-op Trigger; it never consumes an event, so long clicks fall through to other
         * handlers.
         */
        Trigger NONE = new Trigger() {
            @Override
            public boolean onTrigger(SelectableViewHolder origin) {
                return false;
            }
        };
    }
}
