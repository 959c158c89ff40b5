/*
 * Shows the eye colour pattern choices: a FragmentListAdapter whose list is a leading default item
 * followed by one PatternItem per Pattern2. Position 0 always uses the ORIGINAL cell, which
 * inflates the "none" colour layout, and every other position uses PATTERN. loadItems builds the
 * list on YmkDatabase.scheduler and swaps it in on the main thread once it succeeds.
 * getSelectedSkuKey and getDefaultPosition read back the selection and the layout choice. Each
 * bind entry point funnels into bindPatternHolder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class EyeColorPatternAdapter extends FragmentListAdapter {
    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    String getSelectedSkuKey() {
        // This stays null when no position is selected, and null is then returned.
        String palette = null;

        // Every selected position is visited and the key of the last one overwrites the earlier
        // ones, so with several selections the result depends on the iteration order of
        // getSelectedPositions.
        for (int position : (Iterable<Integer>) getSelectedPositions()) {
            palette = ((PatternItem) getItem(position)).getSkuKey();
        }
        return palette;
    }

    public void bindPatternHolder(PatternViewHolder holder, int position) {
        // Calling the superclass version directly avoids re-entering the overrides below, which
        // all call back here.
        super.onBindViewHolder(holder, position);
        holder.loadThumbnail(((BasePatternAdapter.PatternItem) getItem(position)).getThumbnail());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        final ViewType cellType;
        // The choice depends only on the position, not on the item. Position 0 gives ORIGINAL
        // (ordinal 0) and any other position gives PATTERN (ordinal 1).
        switch (position) {
            case 0:
                cellType = ViewType.ORIGINAL;
                break;
            default:
                cellType = ViewType.PATTERN;
                break;
        }

        return cellType.ordinal();
    }

    int getDefaultPosition() {
        int position = 0;

        // Returns the first PATTERN position. Since the type depends only on position, this is 1
        // whenever there are at least two items, and 0 when the list is empty or holds only the
        // default item.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == ViewType.PATTERN.ordinal()) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * The callable fills dataList, and on success that same instance is passed to setItems.
     */
    final Single<List<PatternItem>> loadItems(List<SkuUnit2.Pattern2> patterns) {
        final List<PatternItem> dataList = new ArrayList<>();

        // Nothing runs until subscription. The build runs on YmkDatabase.scheduler, and observeOn
        // makes setItems run on the main thread.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(dataList, patterns))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::setItems);
    }

    private List<PatternItem> buildItems(List result, List<SkuUnit2.Pattern2> patterns) throws Exception {
        // The default item is placed first so that position 0 matches the ORIGINAL cell that
        // getItemViewType assigns there.
        result.add(defaultItem);

        for (SkuUnit2.Pattern2 pattern : patterns) {
            result.add(newItem(pattern));
        }

        return result;
    }

    private void setItems(List<PatternItem> items) throws Exception {
        replaceItems(items);
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 data) {
        return newItem(data);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPatternHolder((PatternViewHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(InplaceViewHolder holder, int position) {
        bindPatternHolder((PatternViewHolder)holder, position);
    }

    public void bindViewHolder(ItemViewHolder holder, int position) {
        bindPatternHolder((PatternViewHolder) holder, position);
    }

    public void updateItemState(SelectableViewHolder holder, int position) {
        bindPatternHolder((PatternViewHolder)holder, position);
    }

    protected PatternItem newItem(SkuUnit2.Pattern2 data) {
        return new PatternItem(data);
    }

    /**
     * The two nested subclasses differ only in type; they add no behaviour to PatternViewHolder.
     */
    static class PatternViewHolder extends InplaceViewHolder {
        private static final class PatternCellViewHolder extends PatternViewHolder {
            PatternCellViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static final class OriginalCellViewHolder extends PatternViewHolder {
            OriginalCellViewHolder(View itemView) {
                super(itemView);
            }
        }

        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.Pattern2 data) {
            super(data);
        }
    }

    /**
     * The declaration order fixes the ordinals: ORIGINAL is 0 and PATTERN is 1, matching
     * getItemViewType and getPatternViewType.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The original slot reuses the "none" colour cell layout rather than a pattern
                // layout.
                final View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder.OriginalCellViewHolder(cell);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new PatternViewHolder.PatternCellViewHolder(cell);
            }
        }
    }
}
