/*
 * Shows the eyebrow pattern choices: a FragmentListAdapter whose list is a leading default item
 * followed by one PatternItem per Pattern2. loadItems builds that list on YmkDatabase.scheduler
 * and replaces the adapter's items on the main thread once the Single succeeds. Nothing is built
 * until something subscribes. Position 0 uses the NONE layout, an item whose sku key equals
 * "Eyebrow_general" ignoring case uses ORIGINAL, and every other item uses PATTERN. All four bind
 * entry points route to bindPatternHolder, which runs the base binding and then loads the item's
 * thumbnail.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows;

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

public class EyebrowsPatternAdapter extends FragmentListAdapter {
    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(EyebrowsPatternAdapter.ViewType.values()));
    }

    protected EyebrowsPatternAdapter.PatternItem newItem(SkuUnit2.Pattern2 data){
        return new EyebrowsPatternAdapter.PatternItem(data);
    }

    public void bindPatternHolder(final EyebrowsPatternAdapter.PatternViewHolder holder, int position) {
        // Calling the superclass version directly keeps this from re-entering the overrides below,
        // since each of them calls back into this method.
        super.onBindViewHolder(holder, position);

        holder.loadThumbnail(((EyebrowsPatternAdapter.PatternItem) this.getItem(position)).getThumbnail());

    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Ordinals follow the enum order NONE 0, ORIGINAL 1, PATTERN 2. For example, position
            // 0 gives 0 and an item keyed "eyebrow_GENERAL" gives 1. The literal is the receiver,
            // so a null sku key simply compares false.
            return position == 0 ? ViewType.NONE.ordinal() : (("Eyebrow_general".equalsIgnoreCase(((EyebrowsPatternAdapter.PatternItem) this.getItem(position)).getSkuKey()))?ViewType.ORIGINAL:ViewType.PATTERN).ordinal();
        } catch (Exception e) {
            // Any exception from getItem or the cast falls back to the ordinary pattern cell
            // instead of failing the layout pass.
            return ViewType.PATTERN.ordinal();
        }
    }

    public final Single<List<EyebrowsPatternAdapter.PatternItem>> loadItems(
            Iterable<SkuUnit2.Pattern2> patterns) {

        // The list is created when loadItems is called and is filled later by the callable, off
        // the main thread.
        List<EyebrowsPatternAdapter.PatternItem> dataList = new ArrayList<>();
        // The callable runs on YmkDatabase.scheduler. Because doOnSuccess comes after observeOn,
        // replaceItems touches the adapter only on the main thread.
        return Single.fromCallable((Callable<List<EyebrowsPatternAdapter.PatternItem>>) () -> {return buildItems(dataList, patterns);}).subscribeOn(YmkDatabase.scheduler).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(items -> {
            setItems(items);
        });
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 data) {
        return newItem(data);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every ViewType creates a PatternViewHolder, so this cast holds for holders this adapter
        // created; the same applies to the three entry points below.
        bindPatternHolder((EyebrowsPatternAdapter.PatternViewHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.InplaceViewHolder holder, int position) {
        bindPatternHolder((EyebrowsPatternAdapter.PatternViewHolder)holder, position);
    }

    public void bindViewHolder(ItemViewHolder holder, int position) {
        bindPatternHolder((EyebrowsPatternAdapter.PatternViewHolder) holder, position);
    }

    public void updateItemState(SelectableViewHolder holder, int position) {
        bindPatternHolder((EyebrowsPatternAdapter.PatternViewHolder)holder, position);
    }

    private List<EyebrowsPatternAdapter.PatternItem> buildItems(
            List result, Iterable<SkuUnit2.Pattern2> patterns) throws Exception{

        // The default item goes first so that position 0 lines up with the NONE cell chosen in
        // getItemViewType.
        result.add(defaultItem);

        for (SkuUnit2.Pattern2 pattern : patterns) {
            result.add(newItem(pattern));
        }
        return result;
    }

    private void setItems(List<EyebrowsPatternAdapter.PatternItem> items) throws Exception {
        replaceItems(items);
    }

    public static class PatternViewHolder extends InplaceViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The declaration order sets the ordinals that getItemViewType and getPatternViewType return,
     * so reordering these changes which layout each position gets.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<EyebrowsPatternAdapter.PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(cell);
            }
        },
        ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(cell);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(cell);
            }
        }
    }

    /**
     * It adds nothing to the base item; the casts in this adapter rely on this type.
     */
    public static final class PatternItem extends BasePatternAdapter.PatternItem {

        public PatternItem(SkuUnit2.Pattern2 data) {
            super(data);
        }
    }
}
