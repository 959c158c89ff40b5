/*
 * Lists the accessory panel SKU's patterns as selectable thumbnails, with a none entry first that
 * uses its own layout. refresh loads the patterns from the panel's SKU controller on the database
 * scheduler and filters them by beauty mode only for the "Perfect" SKU. It then builds one
 * PatternItem per pattern, swaps the list in on the main thread and restores the earlier selection
 * by pattern id. Binding loads each thumbnail and shows the pattern name only under the rules in
 * onBindViewHolder. indexOf and isAvailable give the panel position lookups keyed by pattern id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.rx.LogErrorConsumer;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SkuItemFilter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class AccessoryPatternAdapter extends FragmentListAdapter<AccessoryPatternAdapter.PatternItem, AccessoryPatternAdapter.PatternViewHolder> {

    /** The panel whose SKU's patterns the list shows. */
    private final AccessoryPanel panel;

    AccessoryPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // The fragment must be an AccessoryPanel; any other fragment fails this cast at
        // construction.
        panel = (AccessoryPanel) fragment;
    }

    /**
     * Lists the panel SKU's patterns again, as the panel lists them (those downloaded meanwhile, e.g. on the
     * download page, join the list); the selected pattern stays selected.
     */
    void refresh() {
        // Captured before the reload, because the list is replaced before the selection is
        // restored; null when nothing was selected.
        final String selected = hasSelection() ? getFirstSelectedItem().getName() : null;
        panel.addDisposable(Single.fromCallable(panel.skuController::getPatterns)
                .subscribeOn(YmkDatabase.scheduler)
                .map(patterns -> "Perfect".equals(panel.skuController.getSelectedSku().getSkuGuid())
                        ? SkuItemFilter.filterForMode(panel.getBeautyMode(), patterns) : patterns)
                .flatMap(this::buildPatternList)
                .observeOn(AndroidSchedulers.mainThread()) // once the list holds them
                .subscribe(items -> {
                    // A pattern that is no longer in the list is not found, so nothing is selected
                    // in that case. The emitted items are not used, since the adapter already
                    // holds them.
                    if (selected != null && indexOf(selected) != -1) {
                        selectSingle(indexOf(selected));
                    }
                }, LogErrorConsumer.INSTANCE));
    }

    /**
     * Builds the items on the database scheduler, then replaces the adapter's list on the main
     * thread once the Single ends, after success or failure.
     */
    Single<List<AccessoryPatternAdapter.PatternItem>> buildPatternList(final List<SkuUnit2.Pattern2> resources) {
        // One list is shared by the build step and the later replaceItems call, so both work on
        // the same items.
        final List<AccessoryPatternAdapter.PatternItem> items = new ArrayList<>();
        return Single.fromCallable((Callable<List<AccessoryPatternAdapter.PatternItem>>) () -> collectItems(items, resources))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> notifyItems(items));
    }

    private List collectItems(List items, List patterns) throws Exception {
        // The none entry sits at position 0, followed by one item per pattern in the given order;
        // three patterns give four items.
        items.add(defaultItem);
        Iterator iterator = patterns.iterator();
        while(iterator.hasNext()) {
            SkuUnit2.Pattern2 pattern = (SkuUnit2.Pattern2)iterator.next();
            items.add(this.createPatternItem(pattern));
        }
        return items;
    }

    private void notifyItems(List items) throws Exception {
        this.replaceItems(items);
    }

    /**
     * Hook through which both buildPatternList and createItem make their items.
     */
    protected PatternItem createPatternItem(final SkuUnit2.Pattern2 resource) {
        return new PatternItem(resource);
    }

    @Override
    protected PatternItem createItem(SkuUnit2.Pattern2 item) { return createPatternItem(item); }

    @Override
    public void onBindViewHolder(PatternViewHolder viewHolder,
                                 int position) {
        super.onBindViewHolder(viewHolder, position);

        final PatternItem pattern = getItem(position);
        viewHolder.loadThumbnail(pattern.getThumbnail());
        viewHolder.setName(pattern.getName());
        // The name shows only when it is non-empty and either the row is not activated or the
        // pattern has no colours, intensity or styles. For example, an activated row for a pattern
        // with colours hides its name, while an activated plain pattern keeps it.
        viewHolder.setNameVisibility((!TextUtils.isEmpty(pattern.getName()) && (!viewHolder.itemView.isActivated() || (
                !pattern.getPattern().hasColors() && !pattern.getPattern().hasIntensity()
                        && !pattern.getPattern().hasStyles()))) ? View.VISIBLE : View.GONE);
    }

    /** The position of the item whose pattern has the id, or -1. */
    int indexOf(String patternId) {
        // Returns the first position whose item name equals the id, comparing through
        // TextUtils.equals so null values compare without throwing.
        for (int i = 0; i < getListItemCount(); i++) {
            if (TextUtils.equals(getItem(i).getName(), patternId)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the item at the position can be applied: the none item, or a pattern whose data is here. */
    boolean isAvailable(int position) {
        // The none entry counts as available; other positions ask PanelDataCenter with the pattern
        // id.
        return isDefaultPosition(position) || PanelDataCenter.isPatternAvailable(getItem(position).getName());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default position gets NONE, so only that row is built from the none layout.
        if (isDefaultPosition(position)) {
            // special handle for none item
            return ViewType.NONE.ordinal();
        } else {
            return ViewType.PATTERN.ordinal();
        }
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createNoneHolder(inflater, parent);
            }

            public PatternViewHolder createNoneHolder(LayoutInflater inflater, ViewGroup parent) {
                // A plain PatternViewHolder, whose name methods do nothing, so the none row never
                // shows a name.
                return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },

        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createPatternHolder(inflater, parent);
            }

            public PatternViewHolder createPatternHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_pattern_accessory, parent, false);
                // Pattern rows get the named holder, whose TextView shows the pattern id from
                // getName.
                return new PatternViewHolder.NamedPatternViewHolder(itemView);
            }
        };
    }

    static class PatternViewHolder extends BasePatternAdapter.InplaceViewHolder {
        PatternViewHolder(View view) {
            super(view);
        }

        public void setName(String text) {
            // does nothing by default, the named holder overrides it
        }

        public void setNameVisibility(int visibility) {
            // does nothing by default, the named holder overrides it
        }

        private static final class NamedPatternViewHolder extends PatternViewHolder {
            private final TextView nameView;

            NamedPatternViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setName(String text) {
                nameView.setText(text);
            }

            @Override
            public void setNameVisibility(int visibility) {
                // The visibility change is skipped when the layout has no name view.
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
        }
    }

    public static class PatternItem extends BasePatternAdapter.PatternItem {

       PatternItem(SkuUnit2.Pattern2 resource) {
            super(resource);
        }

        /** The pattern's id (its GUID), which the panel keys the pattern's colours and masks by. */
        public String getName() {
            return getPattern().getId();
        }
    }

}
