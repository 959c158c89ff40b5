/*
 * Color panel without a "none" slot. Positions map directly to indexes in colors and names, and
 * every row shares one view type. getView builds a fresh item view on every call and does not
 * reuse convertView.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;

public class ColorPanelAdapter extends BeautyToolPanelAdapter {
    public Object getItem(int position) {
        return getColorAt(position);
    }
    public ColorPanelAdapter(Context ctx, final BeautyMode mode) {
        super(ctx, mode);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ColorPaletteItemView picv = new ColorPaletteItemView(context);
        ColorData data = getColorAt(position);
        picv.setColor(data);
        return picv;
    }

    public int getCount() {
        return colors == null || colors.isEmpty() ? 0 : colors.size();
    }

    public ColorData getColorAt(int position) {
        // Any position outside 0..size-1 yields null.
        if (colors != null && colors.size() > position && position >= 0) {
            return colors.get(position);
        } else {
            return null;
        }
    }

    String getItemName(int position) {
        // Only negative positions are guarded. A position at or past names.size() throws.
        if (names != null && position >= 0) {
            return names.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
