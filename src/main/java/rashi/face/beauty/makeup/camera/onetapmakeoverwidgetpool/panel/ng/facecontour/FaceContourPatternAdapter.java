/*
 * Supplies the face contour pattern thumbnail list. `setPatterns` publishes a list holding only
 * the none entry right away, then returns a `Single` that builds the full list on
 * `YmkDatabase.scheduler` and replaces the items on the main thread. Nothing beyond the none entry
 * appears until a caller subscribes. The default position uses the none layout, and every other
 * row shows its pattern's thumbnail.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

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

final class FaceContourPatternAdapter extends FragmentListAdapter<FaceContourPatternAdapter.PatternItem, FaceContourPatternAdapter.PatternViewHolder> {

    FaceContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    protected BasePatternAdapter.PatternItem createPatternItem(SkuUnit2.Pattern2 pattern) {
        return createItem(pattern);
    }

    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The thumbnail loads after the base binding, for each row including the default one.
        holder.loadThumbnail(getItem(position).getThumbnail());
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on position: the default slot uses the none layout, and every
        // other slot uses the pattern layout.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    /**
     * Subscribing more than once rebuilds and republishes the list each time. The emitted list is
     * the same one passed to `replaceItems`.
     */
    public final Single<List<PatternItem>> setPatterns(final Iterable<SkuUnit2.Pattern2> patterns) {
        final List<PatternItem> items = new ArrayList<>();

        // Publishing the none entry at once lets the list show it while the rest loads. A copy
        // of that list is then filled and set on success.
        items.add(defaultItem);
        replaceItems(items);

        // Builds the items in the background and publishes them on the main thread.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> addItems(patterns, new ArrayList<>(items))).subscribeOn(YmkDatabase.scheduler).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(this::applyItems);
    }

    /**
     * Appends one item per pattern, in iteration order, after what the list already holds. Three
     * patterns plus the none entry give four items; an empty iterable leaves just the none entry.
     */
    private static List<PatternItem> addItems(Iterable<SkuUnit2.Pattern2> patterns, List<PatternItem> items) throws java.lang.Exception {

        for (SkuUnit2.Pattern2 p : patterns) {
            items.add(new PatternItem(p));
        }

        return items;
    }

    /**
     * Runs on the main thread through `observeOn`, so the adapter's list is replaced there.
     */
    private void applyItems(final List<PatternItem> items) throws Exception {
        replaceItems(items);
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new PatternViewHolder(itemView);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new PatternViewHolder(itemView);
            }
        }
    }

    static class PatternViewHolder extends BasePatternAdapter.InplaceViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static final class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        /**
         * Face contour patterns always report themselves as not deletable.
         */
        public boolean isDeletable() {
            return false;
        }
    }

}
