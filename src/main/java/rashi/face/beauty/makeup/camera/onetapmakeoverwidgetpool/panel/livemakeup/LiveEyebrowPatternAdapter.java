/*
 * Lists eyebrow patterns for the live panel. loadItems walks the mode's panel names and keeps each
 * pattern that PanelDataCenter resolves and reports as supported. getView shows each item's image
 * and new-icon state. Every position reports the PATTERN type, out of two declared view types.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

class LiveEyebrowPatternAdapter extends BeautyModePanelAdapter {

    public LiveEyebrowPatternAdapter(Activity activity) {
        // The adapter is fixed to the eyebrow beauty mode.
        super(activity, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int itemViewType = getItemViewType(position);
        final PatternItemView view;
        if (convertView != null) {
            // A reused view keeps its class; only its tag, image and new icon are refreshed.
            view = (PatternItemView) convertView;
        } else if (itemViewType == ViewType.ORIGINAL.ordinal()) {
            view = new OriginalPatternView(context);
        } else {
            view = new PatternView(context);
        }
        view.setTag(Integer.valueOf(position));
        view.showImage(kernel, getItemAt(position).imagePath);
        view.setNewIconVisible(getItemAt(position).enabled);
        return view;
    }

    enum ViewType {
        ORIGINAL,
        PATTERN
    }

    @Override
    protected void loadItems() {
        // Panel names are scanned in order, so items keep that order. For example, names a, b, c
        // where b has no pattern yield items for a and c only.
        List<String> panelNames = getPanelNames(mode);
        for(int i=0; i<panelNames.size(); ++i){
            YMKPrimitiveData.PatternData originalPattern = PanelDataCenter.getPattern(panelNames.get(i));
            // Missing patterns and patterns whose support info says unsupported are skipped
            // instead of shown.
            if (originalPattern != null && originalPattern.getSupportInfo().isSupported()) {
                items.add(new PatternItemView.PatternData(originalPattern));
            }
        }
    }

    private static class PatternView extends PatternItemView {

        public PatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_pattern;
        }
    }

    private static class OriginalPatternView extends PatternItemView {
        public OriginalPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eyebrow_original_pattern;
        }
    }
}
