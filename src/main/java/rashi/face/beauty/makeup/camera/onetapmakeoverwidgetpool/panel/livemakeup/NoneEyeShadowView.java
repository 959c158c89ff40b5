/*
 * Placeholder item for the no-eye-shadow choice. It inflates a fixed button layout into itself and
 * ignores highlighting and colors. Its checked state comes only from the activated mapping in
 * CheckableItemView.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.pf.ymk.model.YMKPrimitiveData.ColorData;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class NoneEyeShadowView extends CheckableItemView {
    public NoneEyeShadowView(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
    }

    @Override
    public void setHighlighted(final boolean isHighlighted) {
        // do nothing
    }

    @Override
    public void setColors(final List<ColorData> colors){
        // do nothing
    }
}
