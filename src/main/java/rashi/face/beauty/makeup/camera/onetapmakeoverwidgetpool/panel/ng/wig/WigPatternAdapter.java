/*
 * Lists wig patterns with a "none" row at the default position and named pattern rows elsewhere.
 * The four base-typed onBindViewHolder overloads cast to WigPatternViewHolder and send every bind
 * to one method, which runs the base bind and then the holder's bindItem. Only the PATTERN holder
 * does anything in bindItem: it sets the badge and the name. createPatternItems puts the base's
 * defaultItem first, and indexOfId and getFirstNonColoredPattern search the items by GUID and by
 * wig model mode.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MakeupSkuHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class WigPatternAdapter extends FragmentListAdapter {

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return createPatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both ViewType factories build WigPatternViewHolder instances, so this cast holds for
        // holders this adapter creates.
        onBindViewHolder((WigPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.InplaceViewHolder holder, int position) {
        onBindViewHolder((WigPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(EditingSessionAdapter.ItemViewHolder holder, int position) {
        onBindViewHolder((WigPatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) {
        onBindViewHolder((WigPatternViewHolder) holder, position);
    }

    WigPatternAdapter(Fragment parent, RecyclerView recycler) {
        super(parent, recycler, Arrays.asList(ViewType.values()));
    }

    public final List<WigPatternItem> createPatternItems(List<SkuUnit2.Pattern2> patterns) {
        // Raw list so the base-typed defaultItem can sit beside WigPatternItems; for example,
        // three patterns give four items with defaultItem at index 0.
        List items = new ArrayList<>();
        items.add(defaultItem);
        for (SkuUnit2.Pattern2 pattern : patterns) {
            items.add(createPatternItem(pattern));
        }
        return items;
    }

    /** The position of the item whose pattern has the GUID, or -1. */
    int indexOfId(String patternGuid) {
        for (int i = 0; i < getListItemCount(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null GUID matches an item whose
            // pattern GUID is null.
            if (TextUtils.equals(((WigPatternItem) getItem(i)).getPattern().getGuid(), patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    protected WigPatternItem createPatternItem(SkuUnit2.Pattern2 pattern) {
        return new WigPatternItem(pattern);
    }

    public void onBindViewHolder(WigPatternViewHolder holder, int position) {
        // The base bind runs before bindItem, so the holder's badge and name are set last.
        super.onBindViewHolder(holder, position);
        holder.bindItem(this, (WigPatternItem) getItem(position));
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        return isDefaultPosition(position) ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }

    SkuUnit2.Pattern2 getFirstNonColoredPattern() {
        // Skips rows that are not PATTERN rows, such as the none row; for example, with items
        // [none, COLORED, plain] it returns the plain pattern, and with no such pattern it returns
        // Pattern2.EMPTY.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == getPatternViewType() && ((YMKPrimitiveData.PatternData) ((WigPatternItem) getItem(i)).getPattern().getData()).getWigModelMode() != YMKPrimitiveData.WigModelMode.COLORED) {
                return ((WigPatternItem) getItem(i)).getPattern();
            }
        }
        return SkuUnit2.Pattern2.EMPTY;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<WigPatternViewHolder> {
        NONE {
            @Override
            public WigPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new WigPatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PATTERN {
            @Override
            public WigPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new WigPatternNameViewHolder(inflater.inflate(R.layout.item_pattern_wig, parent, false));
            }
        }
    }

    static class WigPatternViewHolder extends BasePatternAdapter.InplaceViewHolder {

        WigPatternViewHolder(View view) {
            super(view);
        }

        /**
         * No-op for the none row; WigPatternNameViewHolder overrides it.
         */
        void bindItem(WigPatternAdapter adapter, WigPatternItem item) {}
    }

    private static class WigPatternNameViewHolder extends WigPatternViewHolder {

        /**
         * Field initializers run after super(view), so findView searches the already-inflated row.
         */
        private final TextView nameView = findView(R.id.panel_beautify_template_item_name);

        WigPatternNameViewHolder(View view) {
            super(view);
        }

        @Override
        void bindItem(WigPatternAdapter adapter, WigPatternItem item) {
            setNewIconState(item.getBadgeState());
            String name = setCloseAction(item);
            nameView.setText(name);
            // Shown when the name is non-empty and the row is either not activated or is neither
            // pending download, downloading nor holding an update; for example, an activated row
            // that is downloading hides its name.
            nameView.setVisibility(!TextUtils.isEmpty(name) && (!itemView.isActivated() || !item.isPendingDownload() && !item.getPattern().isDownloading() && !item.getPattern().hasUpdate()) ? View.VISIBLE : View.GONE);
        }

        /**
         * Uses the catalog entry's title when the pattern uses the SKU name, otherwise the item's
         * display name; any exception, including the NullPointerException from a missing catalog
         * entry, yields "".
         */
        static String setCloseAction(WigPatternItem item) {
            String name;
            try {
                name = ((YMKPrimitiveData.PatternData) item.getPattern().getData()).usesSkuName() ? Objects.requireNonNull(MakeupSkuHelper.findCatalogEntry(item.getSkuKey(), BeautyMode.WIG)).getTitle() : item.getDisplayName();
            } catch (Exception ignore) {
                name = "";
            }
            return name;
        }
    }

    static class WigPatternItem extends BasePatternAdapter.PatternItem {
        /**
         * Private, so outside this file items are built only through createPatternItem.
         */
        private WigPatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        /** The pattern's "new" mark (its enabled flag, see PanelDataCenter.setPatternFlag). */
        boolean getBadgeState() {
            return ((YMKPrimitiveData.PatternData) getPattern().getData()).isEnabled();
        }
    }
}
