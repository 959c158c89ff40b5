/*
 * A menu row with an icon, a title and a click action, whose activated look follows the editor
 * state held by StatusManager. isActive decides that state from the item's beauty mode or its
 * makeup mode, and from its sub type for face contour. bindViewHolder applies the state to the row
 * and the title style and restarts an animated icon. performClick runs the stored click action
 * directly.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

public abstract class MenuItem2<VH extends MenuItem2.MenuItemViewHolder> extends AbstractMenuItem<VH> {

    private final View.OnClickListener clickListener;
    private final MakeupMode makeupMode;
    private final BeautyMode beautyMode;

    /**
     * Stays NONE unless the six-argument constructor is used.
     */
    private ItemSubType subType = ItemSubType.NONE;

    MenuItem2(int iconRes, int title, final View.OnClickListener clickListener, final MakeupMode mode, final BeautyMode beautyMode) {
        super(iconRes, title);
        this.clickListener = clickListener;
        this.makeupMode = mode;
        this.beautyMode = beautyMode;
    }

    MenuItem2(int iconRes, int title, final View.OnClickListener clickListener, final MakeupMode mode, final BeautyMode beautyMode, final ItemSubType subType) {
        super(iconRes, title);
        this.clickListener = clickListener;
        this.makeupMode =  mode;
        this.beautyMode =  beautyMode;
        this.subType = subType;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    @Override
    public boolean shouldNotifyChange(final eu.davidea.flexibleadapter.items.IFlexible item) {
        // Unchecked cast. The adapter must pass another MenuItem2 here, or a ClassCastException
        // follows.
        final MenuItem2<VH> other = (MenuItem2<VH>) item;
        // Items are told apart by their title
        return this.getTitle() != other.getTitle();
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, final VH holder, final int position, final List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        // Computed once, so the activated row and the title style always agree.
        final boolean active = this.isActive();

        holder.itemView.setActivated(active);
        holder.icon.setImageResource(getIconRes());
        holder.title.setText(getTitle());
        holder.title.setTextAppearance(
                holder.title.getContext(),
                active
                        ? R.style.EditBottomBarItemTextActivated // apply "bold" effect for activated text
                        : R.style.EditBottomBarItemText);

        // Restart the icon animation if it is not running
        final Drawable icon = holder.icon.getDrawable();
        // Only AnimationDrawable icons are animated. setVisible(true, true) resets the frames to
        // the first one before start.
        if (icon instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) icon;
            if (!animation.isRunning()) {
                animation.setVisible(true, true);
                animation.start();
            }
        }
    }

    /**
     * Getter that define whether this item is current selected or not
     *
     * @return true if this item is selected
     */
    boolean isActive() {
        // Face contour items match on sub type alone, so contour items with different sub types
        // are never active together, and the checks below are skipped for them.
        if(beautyMode == BeautyMode.FACE_CONTOUR ){
          return subType ==  StatusManager.getInstance().getItemSubType();
        }
        // A defined beauty mode equal to the current one makes the item active. UNDEFINED never
        // matches, even when the current beauty mode is also UNDEFINED.
        if (this.beautyMode != BeautyMode.UNDEFINED
                && this.beautyMode == StatusManager.getInstance().getBeautyMode()) {
            // Beauty mode is currently in action
            return true;
        }

        // Failing that, the item is active when both it and the current state are in LOOKS mode.
        if (this.makeupMode == MakeupMode.LOOKS
                && MakeupMode.LOOKS == StatusManager.getInstance().getMakeupMode()) {
            // Makeup mode is currently in action
            return true;
        }
        return false;
    }

    public void performClick() {
        // The listener receives a null view, so it must not depend on its argument.
        clickListener.onClick(null);
    }
    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getSubType(){
        return subType;
}

    static class MenuItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        ImageView icon;

        TextView title;

        TextView adText;

        MenuItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.icon = view.findViewById(R.id.makeup_menu_item_icon);
            this.title = view.findViewById(R.id.makeup_menu_item_title);
            this.adText = view.findViewById(R.id.makeup_menu_item_ad);
        }
    }
}
