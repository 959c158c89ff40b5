/*
 * Wraps each given lipstick pattern in a LipstickPatternItem when constructed and passes the list
 * to the base replaceItems, with subclasses supplying the view-holder factories. Generic gives
 * every position the single PATTERN type and labels each row with a localized style name taken
 * from the pattern's lipstick style. The holder and item classes add nothing to their bases and
 * only fix the generic types.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

abstract class LipstickPatternAdapter extends BasePatternAdapter<LipstickPatternAdapter.LipstickPatternItem, LipstickPatternAdapter.LipstickPatternViewHolder> {

    LipstickPatternAdapter(Fragment parent, RecyclerView recycler, List<? extends SelectableAdapter.ViewHolderFactory<LipstickPatternViewHolder>> factories, Iterable<SkuUnit2.Pattern2> patterns) {
        super(parent, recycler, factories);
        // Builds a new item list, so later changes to the passed iterable do not reach the
        // adapter.
        List<LipstickPatternItem> items = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns) {
            items.add(new LipstickPatternItem(pattern));
        }
        replaceItems(items);
    }

    static class Generic extends LipstickPatternAdapter {

        Generic(Fragment parent, RecyclerView recycler, Iterable<SkuUnit2.Pattern2> patterns) {
            super(parent, recycler, Arrays.asList(ViewType.values()), patterns);
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is a pattern row; this adapter has no "none" row.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(LipstickPatternViewHolder holder, int position) {
            // Base binding runs first, and the style label is then written over the row's text
            // view.
            super.onBindViewHolder(holder, position);
            LipstickPatternItem item = getItem(position);
            TextView textView = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The pattern data must be PatternData; any other type throws a ClassCastException
            // here.
            int res = PanelDataCenter.getStyleNameResId(((YMKPrimitiveData.PatternData) item.getPattern().getData()).getLipstickStyle().getStyleId());
            textView.setText(Globals.getInstance().getString(res));
        }

        enum ViewType implements SelectableAdapter.ViewHolderFactory<LipstickPatternViewHolder> {

            PATTERN {
                @Override
                public LipstickPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_lipstick, parent, false);
                    return new LipstickPatternViewHolder(view);
                }
            }
        }
    }

    public static class LipstickPatternViewHolder extends BasePatternAdapter.InplaceViewHolder {

        LipstickPatternViewHolder(View view) {
            super(view);
        }
    }

    public static final class LipstickPatternItem extends BasePatternAdapter.PatternItem {
        LipstickPatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }
}
