package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * Lists the face paint patterns behind a leading none item and tracks the pattern names selected.
 */
final class FacePaintPatternAdapter extends FragmentListAdapter<BasePatternAdapter.PatternItem, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * getPrimaryAction returns this set itself, not a copy, so callers see later changes. getLabel
     * clears it.
     */
    private final Set<String> selectedNames = new HashSet<>();

    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        // The ViewType order defines view types: getItemViewType returns ordinals that index this
        // list.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        // The item list is filled while constructing, so the adapter is never empty; it always has
        // at least the none item.
        isSelected();
    }

    Set<String> getPrimaryAction() {
        return selectedNames;
    }

    void getLabel() {
        selectedNames.clear();
    }

    void addSelection(String patternName) {
        selectedNames.add(patternName);
    }

    public void isSelected() {
        // The none item is always at position 0, followed by each face art pattern that is
        // available. Unavailable ids are skipped.
        List<BasePatternAdapter.PatternItem> patternItems = new ArrayList<>();
        patternItems.add(noneItem);

        List<String> patternNames = PanelDataCenter.getPatternIdsForBeautyMode(BeautyMode.FACE_ART, true);

        for (int i = 0; i < patternNames.size(); i++) {
            if (PanelDataCenter.isPatternAvailable(patternNames.get(i))) {
                patternItems.add(new BasePatternAdapter.PatternItem(new SkuUnit2.Pattern2(SkuManager2.FACE_PAINT_SKU, patternNames.get(i))));
            }
        }
        setItems(patternItems);
    }

    public List<String> getPatternNames() {
        List<String> fileNames = new ArrayList<String>();
        // Names are collected in the order of getSelectedPositions. Items whose name is null or
        // empty are left out.
        for (Integer position:getSelectedPositions()) {
            if (!TextUtils.isEmpty(getItem(position).getName())) {
                fileNames.add(getItem(position).getName());
            }
        }
        return fileNames;
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    @Override
    public void updateItemState(PatternViewHolder holder, int position) {
        super.updateItemState(holder, position);
        // The row's activated state mirrors its selection.
        holder.itemView.setActivated(isSelected(position));

        holder.setLabel(getItem(position).getLabel());
    }

    @Override
    protected int getSecondaryAction() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the none item uses the NONE layout; every other row uses the PATTERN thumbnail
        // layout.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature_none, parent, false);

                return new PatternViewHolder(itemView);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_thumbnail_face_paint, parent, false);

                return new PatternViewHolder(itemView);
            }
        };
    }

    static class PatternViewHolder extends BasePatternAdapter.InplaceViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
