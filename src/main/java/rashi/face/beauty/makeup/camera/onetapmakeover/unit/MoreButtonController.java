/*
 * Drives a "more" button and its "new" badge icon. The constructor reads NetworkManager2's badge
 * state for the mode's category and shows the icon when new items exist. A click then runs the
 * optional listener and clears the flag, which hides the icon.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.view.View;

import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.MoreMakeupActivity;

public class MoreButtonController {
    private final View moreButton;
    private final View newIconView;
    private boolean panelVisible;
    private View.OnClickListener clickListener;

    public MoreButtonController(View container, BeautyMode beautyMode) {
        moreButton = container.findViewById(R.id.moreButtonView);
        newIconView = moreButton.findViewById(R.id.panel_beautify_template_new_icon);
        refreshFor(beautyMode);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                // The flag is cleared after the listener runs. refreshFor is called only from the
                // constructor, so the icon stays hidden for the rest of this controller's life.
                panelVisible = false;
                updateNewIconVisibility();

            }
        });
    }

    private void refreshFor(BeautyMode beautyMode) {
        panelVisible = NetworkManager2.getInstance().getNewBadgeState().hasNewItems(MoreMakeupActivity.BADGE_TYPE,
                CategoryType.getId(CategoryType.fromBeautyMode(beautyMode)));
        updateNewIconVisibility();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setVisibility(int visibility) {
        moreButton.setVisibility(visibility);
    }

    public void updateNewIconVisibility() {
        // INVISIBLE keeps the icon's space in the layout, so the button does not shift when the
        // badge disappears.
        newIconView.setVisibility(panelVisible ? View.VISIBLE : View.INVISIBLE);
    }
}
