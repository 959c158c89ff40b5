/*
 * Base for FlexibleAdapter menu items that hold an icon resource id and a title resource id.
 * Equality and the hash code use only these two ids, so items with the same pair count as equal
 * whatever else differs. bindViewHolder does nothing here, and subclasses bind the views.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

abstract class AbstractMenuItem<VH extends eu.davidea.viewholders.FlexibleViewHolder> extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH> {

    private final int title;
    private final int iconRes;


    AbstractMenuItem(int iconRes, int title) {
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractMenuItem) {
            AbstractMenuItem other = (AbstractMenuItem) obj;
            return this.title == other.title && this.iconRes == other.iconRes;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR keeps equal items at equal hashes. Swapped ids, such as icon 1 with title 2 and icon
        // 2 with title 1, give the same hash but are not equal.
        return title ^ iconRes;
    }


    public int getIconRes() {
        return iconRes;
    }

    public int getTitle() {
        return title;
    }


    @Override
    public void bindViewHolder(FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, VH holder, int position, List<Object> payloads) {
    }

}
