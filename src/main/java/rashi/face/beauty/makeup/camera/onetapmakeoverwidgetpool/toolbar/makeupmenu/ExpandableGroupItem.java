/*
 * The header row of an expandable menu group, showing an icon, a title and a back button. When the
 * group is expanded, the icon and title are hidden and the back button shows. A click then goes to
 * the holder's own click handling, which may collapse the group; a click on a collapsed row goes
 * to the GroupItemClickListener instead. Children added through addSubItem are also kept in a
 * local list, so each addition recomputes which child is FIRST, LAST or ONLY_ONE. The title turns
 * bold and the row is activated while the group's makeup mode is the current one in StatusManager.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.pf.common.utility.DisplayUtils;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

public final class ExpandableGroupItem extends eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem<ExpandableGroupItem.GroupViewHolder, SubItem> {

    /**
     * Every group header returns this single view type from getItemViewType, taken from the class
     * hash code rather than the layout.
     */
    public static final int VIEW_TYPE = ExpandableGroupItem.class.hashCode();

    public interface GroupItemClickListener {
        void onSubItemClick(final int position, final eu.davidea.viewholders.ExpandableViewHolder subItemHolder);
    }

    private final int title;
    private final int iconRes;

    private GroupItemClickListener expandListener;
    /**
     * Mirrors the children passed to addSubItem and is used only to compute their layout types.
     * The parent list is filled separately through super.addSubItem.
     */
    private final List<SubItem> subItems = new ArrayList<>();

    private final MakeupMode makeupMode;

    private final YMKSavingPageEvent.Operation operation; // Used for analytic event

    public ExpandableGroupItem(final int iconRes, final int title, final MakeupMode makeupMode, final YMKSavingPageEvent.Operation operation) {
        this.title = title;
        this.iconRes = iconRes;

        // Groups start expanded and cannot be dragged or selected.
        this.setDraggable(false);
        this.setExpanded(true);
        this.setSelectable(false);

        this.makeupMode = makeupMode;
        this.operation = operation;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_expandable_item;
    }

    @Override
    public int getItemViewType() {
        return VIEW_TYPE;
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ExpandableGroupItem) {
            ExpandableGroupItem other = (ExpandableGroupItem) obj;
            return this.title == other.title && this.iconRes == other.iconRes;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids that equals compares, so equal groups get equal hashes.
        return Objects.hashCode(title, iconRes);
    }

    public GroupViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return new GroupViewHolder(view, adapter);
    }

    public void bindViewHolder(final FlexibleAdapter adapter, final GroupViewHolder holder, final int position, final List payloads) {

        // An empty payload list means a full bind, so the icon and title are set. A bind with
        // payloads keeps them and refreshes only the state below.
        if (payloads.isEmpty()) {
            Log.d(getClass().getSimpleName(), "GroupItem NoPayload - " + title);

            holder.icon.setImageResource(iconRes);
            holder.title.setText(title);
        } else {
            Log.d(getClass().getSimpleName(), "GroupItem Payload " + payloads + " - " + title);
        }

        // The same isExpanded() result drives the back button's visibility and margin and the icon and
        // title visibility, so they always switch together.
        holder.backButton.setVisibility(
                isExpanded() ? View.VISIBLE : View.INVISIBLE);
        // back button margin set t6dp or 16dp
        ViewGroup.MarginLayoutParams backButtonParams = (ViewGroup.MarginLayoutParams) holder.backButton.getLayoutParams();
        // Expanded groups get t6dp on both sides of the back button; collapsed ones get t16dp.
        int backButtonMargin = DisplayUtils.getDimensionPixelSize(
                isExpanded() ? R.dimen.t6dp : R.dimen.t16dp);
        backButtonParams.setMargins(backButtonMargin, 0, backButtonMargin, 0);
        holder.backButton.setLayoutParams(backButtonParams);

        holder.icon.setVisibility(
                isExpanded() ? View.INVISIBLE : View.VISIBLE);
        holder.title.setVisibility(
                isExpanded() ? View.INVISIBLE : View.VISIBLE);

        // Read once per bind. The active look changes only when the adapter binds the row again,
        // for example through MenuAdapter.refresh.
        final boolean active = isModeActive();

        holder.title.setTextAppearance(
                holder.title.getContext(),
                active
                    ? R.style.EditBottomBarItemTextActivated // apply "bold" effect for activated text
                    : R.style.EditBottomBarItemText);
        holder.getContentView().setActivated(active);

        // A new listener is set on each bind and captures this bind's position and holder.
        holder.layout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While expanded, the whole row acts as the back button. Passing the click
                        // to the holder lets the expandable view holder handle it, and
                        // isViewCollapsibleOnClick returns true.
                        if (isExpanded()) {
                            // Back button is clicked
                            holder.onClick(holder.itemView);
                        } else {
                            if (expandListener != null) {
                                expandListener.onSubItemClick(position, holder);
                            }
                        }
                    }
                });
    }

    /**
     * Recomputes the layout types of every child before the parent list receives the new one. For
     * example, after adding A, B and C, A is FIRST, B is NORMAL and C is LAST.
     */
    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(SubItem subItem) {
        subItems.add(subItem);
        updateSubItemLayouts();
        return super.addSubItem(subItem);
    }

    private void updateSubItemLayouts() {
        if (this.subItems.isEmpty()) {
            return;
        }

        // 1. Initialize all states to NORMAL
        for (final SubItem item : this.subItems) {
            item.setLayoutType(SubItem.LayoutType.NORMAL);
        }

        final SubItem first = this.subItems.get(0);
        final SubItem last = this.subItems.get(this.subItems.size() - 1);
        // A reference comparison. With one child, for example a list of size 1, first and last are
        // the same object, so that child becomes ONLY_ONE.
        if (first == last) {
            // 2. If there exists only one item
            first.setLayoutType(SubItem.LayoutType.ONLY_ONE);
        } else {
            // 3. Need to update border states for first and last
            first.setLayoutType(SubItem.LayoutType.FIRST);
            last.setLayoutType(SubItem.LayoutType.LAST);
        }
    }

    public void setExpandListener(GroupItemClickListener listener) {
        this.expandListener = listener;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    private boolean isModeActive() {
        // Compares the makeup mode only; the beauty mode plays no part in the group's active
        // state.
        return this.makeupMode == StatusManager.getInstance().getMakeupMode();
    }

    public YMKSavingPageEvent.Operation getOperation() {
        return operation;
    }

    static class GroupViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {

        RelativeLayout layout;

        ImageView icon;

        View backButton;

        TextView title;

        GroupViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter, true);

            layout = itemView.findViewById(R.id.makeup_menu_layout);
            this.icon = itemView.findViewById(R.id.makeup_menu_expandable_image);
            this.backButton = itemView.findViewById(R.id.makeup_menu_expandable_back_btn);
            this.title = itemView.findViewById(R.id.makeup_menu_expandable_title);
        }

        /**
         * A click may both expand and collapse the group; a long click never collapses it.
         */
        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return false;
        }
    }
}
