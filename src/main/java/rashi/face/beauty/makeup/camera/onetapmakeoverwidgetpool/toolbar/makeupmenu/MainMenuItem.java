/*
 * Builds a makeup-menu row with an icon, a title and a click handler, always with no beauty mode,
 * and decides for each row whether its ad label shows. The first constructor sets a makeup mode
 * and never marks the row as an ad. The second sets no makeup mode and takes the ad flag. Binding
 * lets the base class fill the row first, then sets the label.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * A top-level entry of the makeup menu that opens no group: Looks, or a promotion, whose ad label
 * is shown.
 */
public class MainMenuItem extends MenuItem2<MenuItem2.MenuItemViewHolder> {

    /**
     * Fixed at construction and read on every bind, so a reused holder shows this item's label
     * state, not the last row's.
     */
    private final boolean isAd;

    public MainMenuItem(int iconRes, int title, View.OnClickListener clickListener, MakeupMode mode) {
        super(iconRes, title, clickListener, mode, BeautyMode.UNDEFINED);
        this.isAd = false;
    }

    public MainMenuItem(int iconRes, int title, View.OnClickListener clickListener, boolean isAd) {
        super(iconRes, title, clickListener, MakeupMode.UNDEFINED, BeautyMode.UNDEFINED);
        this.isAd = isAd;
    }

    @Override
    public MenuItemViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        // No holder of its own: the ad label view already sits on MenuItemViewHolder.
        return new MenuItemViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, final MenuItemViewHolder holder, final int position, final List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // Both branches set visibility because holders are reused. For example, an ad row bound
        // and then a Looks row must go back to GONE.
        holder.adText.setVisibility(isAd ? View.VISIBLE : View.GONE);
    }
}
