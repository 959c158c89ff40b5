/*
 * A menu row that shows the makeup_menu_divider layout and binds no data. All DividerItems are
 * equal and share one hash code, and shouldNotifyChange returns false. The adapter therefore
 * treats dividers as interchangeable and never rebinds one because of an update. Its holder adds
 * an alpha animator starting from 0 to the adapter's scroll animations.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class DividerItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<DividerItem.DividerViewHolder> {

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_divider;
    }

    public DividerViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return new DividerViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, DividerItem.DividerViewHolder holder, int position, List payloads) {

    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DividerItem;
    }

    @Override
    public int hashCode() {
        return DividerItem.class.hashCode();
    }

    @Override
    public String toString() {
        return "Divider[" + super.toString() + "]";
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible item) {
        // Dividers carry no data, so an update never needs to rebind one.
        return false;
    }


    static final class DividerViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        DividerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void scrollAnimators(List<Animator> anims, int position, boolean forward) {
            // Starts the row at alpha 0 for the adapter's scroll-in animation.
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.alphaAnimator(anims, itemView, 0f);
        }
    }
}
