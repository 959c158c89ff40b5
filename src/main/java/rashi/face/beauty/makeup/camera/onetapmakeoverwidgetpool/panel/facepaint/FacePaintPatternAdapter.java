/*
 * Backs the face paint pattern list in a RecyclerView. reload builds the rows as a fixed default
 * item followed by one item per available face-art pattern id, and passes them to the superclass
 * through replaceItems. Selection state from the superclass drives each row's activated look and
 * the result of getSelectedIds. A separate set of names is filled and read only through the
 * unlisted-id methods. An edit-mode flag and a delete trigger decide at bind time which rows get a
 * delete action, so changing the mode rebinds every row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

final class FacePaintPatternAdapter extends FragmentListAdapter<BasePatternAdapter.PatternItem, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Names added through addUnlistedId and read or cleared through the unlisted-id methods;
     * binding and getSelectedIds never consult this set.
     */
    private final Set<String> selectedNames = new HashSet<>();
    /** Whether the deletable patterns show their delete icon (a long click starts it). */
    private boolean editMode;
    /**
     * Starts as NONE and is handed to deletable rows on bind; replacing it does not rebind, so
     * visible rows keep the old trigger until they are bound again.
     */
    private SelectableAdapter.Trigger deleteTrigger = SelectableAdapter.Trigger.NONE;

    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));

        // Called from the constructor so the list is filled as soon as the adapter exists.
        reload();
    }

    Set<String> getUnlistedIds() {
        return selectedNames;
    }

    void clearUnlistedIds() {
        selectedNames.clear();
    }

    void addUnlistedId(String patternName) {
        selectedNames.add(patternName);
    }

    public void reload() {
        // The default item is added first, and unavailable ids are dropped; for ids [a, b, c] with
        // b unavailable, the built list is [default, a, c].
        List<BasePatternAdapter.PatternItem> patternItems = new ArrayList<>();
        patternItems.add(defaultItem);

        List<String> patternNames = PanelDataCenter.getPatternIdsForBeautyMode(BeautyMode.FACE_ART, true);

        for (int i = 0; i < patternNames.size(); i++) {
            if (PanelDataCenter.isPatternAvailable(patternNames.get(i))) {
                // Each pattern is wrapped with SkuManager2.DEFAULT_SKU rather than a brand SKU.
                patternItems.add(new BasePatternAdapter.PatternItem(new SkuUnit2.Pattern2(SkuManager2.DEFAULT_SKU, patternNames.get(i))));
            }
        }
        replaceItems(patternItems);
    }

    public List<String> getSelectedIds() {
        List<String> fileNames = new ArrayList<String>();
        // Walks the superclass's selected positions and keeps only non-empty SKU keys, so a
        // selected row without a key adds nothing to the result.
        for (Integer position:getSelectedPositions()) {
            if (!TextUtils.isEmpty(getItem(position).getSkuKey())) {
                fileNames.add(getItem(position).getSkuKey());
            }
        }
        return fileNames;
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind because holders are recycled, so a reused row never keeps another
        // row's selected look.
        holder.itemView.setActivated(isSelected(position));

        holder.setLabel(getItem(position).getLabel());
        // In edit mode the deletable patterns show their delete icon, which runs the delete trigger.
        if (editMode && getItem(position).isDeletable()) {
            holder.setDeleteAction(deleteTrigger);
        }
    }

    boolean isEditMode() {
        return editMode;
    }

    void enterEditMode() {
        editMode = true;
        // The flag is read only in onBindViewHolder, so rebinding every row is what brings up the
        // delete icons.
        notifyDataSetChanged();
    }

    void leaveEditMode() {
        // Rebinds so every visible row is bound again under the cleared flag.
        editMode = false;
        notifyDataSetChanged();
    }

    void setDeleteTrigger(SelectableAdapter.Trigger trigger) {
        deleteTrigger = trigger;
    }

    boolean hasDeletableItem() {
        // Scans every item, the default one included, and stops at the first deletable one; an
        // empty list gives false.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).isDeletable()) {
                return true;
            }
        }
        return false;
    }

    /** The position of the pattern of the id, or -1. */
    int indexOf(String id) {
        for (int i = 0; i < getItemCount(); i++) {
            // Default positions are skipped before getSkuKey is read, so the default item is never
            // matched; the first matching position wins.
            if (!isDefaultPosition(i) && getItem(i).getSkuKey().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal selects the factory from the ViewType list given to the superclass, since
        // values() lists NONE then PATTERN in declaration order.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context instead of the passed inflater, with
                // attachToRoot false because RecyclerView attaches the view itself.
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
        private final TextView labelView;

        public PatternViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when the inflated layout has no patternLabel view, which
            // setLabel tolerates.
            labelView = itemView.findViewById(R.id.patternLabel);
        }

        /** The pattern's label, on the rows that show one. */
        void setLabel(String label) {
            if (labelView != null) {
                labelView.setText(label);
            }
        }

        void setDeleteAction(SelectableAdapter.Trigger action) {
            // Delete is routed through the inherited close action.
            setCloseAction(action);
        }
    }
}
