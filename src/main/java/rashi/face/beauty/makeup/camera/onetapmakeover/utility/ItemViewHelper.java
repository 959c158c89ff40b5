/*
 * Binds shared settings-row layouts. A switch row gets its checked state, label and listener; a
 * goto row gets its label and click action and returns its right-side text view for the caller to
 * fill.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pf.common.base.Preconditions2;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class ItemViewHelper {
    // Shared between swith_item layout ,goto_item layout
    public static View bindSwitchItem(View switchItem, int leftTextId
                                    , CompoundButton.OnCheckedChangeListener switchChangeListener
                                    , boolean isCheked) {
        if(switchItem == null) {
            return null;
        }
        CompoundButton itemSwitch = (CompoundButton) switchItem.findViewById(R.id.item_switch);
        Preconditions2.checkNotNull(itemSwitch); // layout id are wrong
        // The checked state is set before the new listener is attached, so this call does not
        // notify that listener.
        itemSwitch.setChecked(isCheked);

        TextView leftText = (TextView) switchItem.findViewById(R.id.bc_selector_left_text);
        if(null != leftText) {
            leftText.setText(leftTextId);
        }

        // A null listener leaves any listener already on the switch in place.
        if(null != switchChangeListener) {
            itemSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        return switchItem;
    }
    public static TextView bindGotoItem(View gotoItemSecond, int leftTextId, View.OnClickListener itemClickListener) {
        if (gotoItemSecond == null) {
            return null;
        }
        if (null != itemClickListener) {
            gotoItemSecond.setOnClickListener(itemClickListener);
        } else {
            // With no click action the goto image is hidden, but because it is INVISIBLE rather
            // than GONE it still keeps its space.
            gotoItemSecond.findViewById(R.id.bc_goto_image).setVisibility(View.INVISIBLE);
        }

        // Unlike the switch row's label, this view is not null-checked, so the layout must contain
        // it.
        TextView tvLeft = (TextView) gotoItemSecond.findViewById(R.id.bc_goto_left_text);
        tvLeft.setText(leftTextId);

        return (TextView) gotoItemSecond.findViewById(R.id.bc_goto_right_text);
    }
}
