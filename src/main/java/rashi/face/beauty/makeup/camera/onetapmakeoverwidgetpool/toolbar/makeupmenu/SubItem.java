/*
 * The child row of a group, shown with the makeup_menu_sub_item layout. Its makeup mode is taken
 * from its beauty mode when it is built. The group assigns it a LayoutType through setLayoutType.
 * Each bind then sets the left and right border hider views to match that type and swaps the title
 * to the sub-item text style, bold when active.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Child row of an ExpandableGroupItem. The ISectionable methods getHeader() and setHeader(IHeader) read and write the group field.
 */
public class SubItem extends MenuItem2<SubItem.SubItemViewHolder> implements ISectionable<SubItem.SubItemViewHolder, eu.davidea.flexibleadapter.items.IHeader> {

    /**
     * Set by ExpandableGroupItem: ONLY_ONE for a single child, FIRST and LAST for the two ends,
     * and NORMAL for the rest.
     */
    enum LayoutType {
        ONLY_ONE,
        FIRST,
        NORMAL,
        LAST
    }

    /**
     * The owning group. The constructors set it, and setHeader writes it too.
     */
    private ExpandableGroupItem group;

    public ExpandableGroupItem getGroup() {
        return group;
    }
    public void setGroup(ExpandableGroupItem group){
        this.group = group;
    }

    @Override
    public eu.davidea.flexibleadapter.items.IHeader getHeader() {
        return getGroup();
    }

    @Override
    public void setHeader(eu.davidea.flexibleadapter.items.IHeader group) {
        // Any header passed in must be an ExpandableGroupItem, or the cast throws.
        setGroup((ExpandableGroupItem) group);
    }

    /**
     * NORMAL until a group sets it. An item never passed to ExpandableGroupItem.addSubItem keeps
     * NORMAL.
     */
    private LayoutType layoutType = LayoutType.NORMAL;

    public SubItem(int iconRes, int title, View.OnClickListener clickListener, final BeautyMode beautyMode, ExpandableGroupItem group) {
        // beautyMode must not be null, since its makeup mode is read here.
        super(iconRes, title, clickListener, beautyMode.getMakeupMode(), beautyMode);
        setGroup(group);
    }

    public SubItem(final int iconRes, final int title, final View.OnClickListener clickListener, final BeautyMode beautyMode, ExpandableGroupItem group, final ItemSubType subType) {
        super(iconRes, title, clickListener, beautyMode.getMakeupMode(), beautyMode, subType);
        setGroup(group);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_sub_item;
    }

    public SubItemViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return new SubItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SubItemViewHolder holder, int position, List payloads) {
        // The parent bind sets the icon, the title and the activated state first. The title style
        // set there is then replaced with the sub-item variant below.
        super.bindViewHolder(adapter, holder, position, payloads);
        holder.applyLayoutType(layoutType);

        holder.title.setTextAppearance(
                holder.title.getContext(),
                this.isActive()
                        ? R.style.EditBottomBarTextSubItemActivated // apply "bold" effect for activated text
                        : R.style.EditBottomBarTextSubItem);
    }

    void setLayoutType(final LayoutType type) {
        this.layoutType = type;
    }

    static final class SubItemViewHolder extends MenuItem2.MenuItemViewHolder {

        View borderLeftHider;

        View borderRightHider;

        SubItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            borderLeftHider = view.findViewById(R.id.makeup_menu_sub_item_border_left_hider);
            borderRightHider = view.findViewById(R.id.makeup_menu_sub_item_border_right_hider);
        }

        /**
         * Each case sets both hider views, so a recycled holder never keeps the visibility of a
         * previous row.
         */
        void applyLayoutType(final LayoutType type) {
            switch (type) {
                case ONLY_ONE:
                    // Hide both left and right sub-border
                    borderLeftHider.setVisibility(View.INVISIBLE);
                    borderRightHider.setVisibility(View.INVISIBLE);
                    break;
                case FIRST:
                    // Hide left sub-border
                    borderLeftHider.setVisibility(View.INVISIBLE);
                    borderRightHider.setVisibility(View.VISIBLE);
                    break;
                case LAST:
                    // Hide right sub-border
                    borderLeftHider.setVisibility(View.VISIBLE);
                    borderRightHider.setVisibility(View.INVISIBLE);
                    break;
                case NORMAL:
                    // Show both sub-borders
                    borderLeftHider.setVisibility(View.VISIBLE);
                    borderRightHider.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
