/*
 * Lists eye-contact patterns for a beauty mode, with a "none" entry placed ahead of the mode's own
 * items so position 0 means no pattern. getItemViewType separates position 0 from the rest.
 * getView builds the matching item view, loads the pattern image and shows the new icon according
 * to the item's enabled flag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class LiveEyeContactPatternAdapter extends BeautyModePanelAdapter {

    public LiveEyeContactPatternAdapter(Activity activity, BeautyMode mode) {
        super(activity, mode);
    }

    @Override
    protected void loadItems() {
        // The none entry is added before super.loadItems, so it sits at index 0, which
        // getItemViewType relies on.
        items.add(NullPatternView.defaultData);
        super.loadItems();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle the null view and the pattern views separately.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        final ViewType viewType;
        if (position == 0) {
            viewType = ViewType.NULL;
        } else
            viewType = ViewType.PATTERN;
        return viewType.ordinal();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int itemViewType = getItemViewType(position);
        final PatternItemView view;
        if (convertView != null) {
            // A recycled view is reused as it is; only its tag, image and new icon are refreshed
            // below.
            view = (PatternItemView) convertView;
        } else if (itemViewType == ViewType.NULL.ordinal()) {
            view = new NullPatternView(context);
        } else {
            view = new PatternView(context);
        }
        // The tag records the row's current position, so a view reused for row 3 is tagged 3.
        view.setTag(Integer.valueOf(position));
        // The image path is passed as the asset path to load.
        view.showImage(kernel, getItemAt(position).imagePath);
        // The new icon follows the item's enabled flag.
        view.setNewIconVisible(getItemAt(position).enabled);
        return view;
    }

    enum ViewType {
        NULL,
        PATTERN
    }

    private static class NullPatternView extends PatternItemView {

        public static final PatternItemView.PatternData defaultData;

        static {
            // Built once from PatternData.NONE and shared by every adapter instance.
            defaultData = new PatternItemView.PatternData(YMKPrimitiveData.PatternData.NONE);
        }

        public NullPatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }

    private static class PatternView extends PatternItemView {

        public PatternView(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_pattern;
        }
    }
}
