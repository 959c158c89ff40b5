/*
 * A checkable pattern cell. It inflates the layout chosen by getLayoutId, finds its image and
 * new-icon views, and maps its checked state onto the view's selected state. Pattern images are
 * loaded through an asset loader. PatternData carries the title, image path, source type and
 * enabled flag read from a primitive pattern.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;

public class PatternItemView extends RelativeLayout implements Checkable {
    protected ImageView image;
    private View newIcon;

    public PatternItemView(Context context) {
        super(context);
        // initViews runs inside the constructor, so a subclass's getLayoutId runs before that
        // subclass's fields are set and must not depend on them.
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        image = findViewById(R.id.panel_beautify_template_button_image);
        newIcon = findViewById(R.id.panel_beautify_template_new_icon);
    }

    public void showImage(AssetImageLoader loader, String assetPath) {
        if (image != null) {
            // Clearing the image first stops a recycled cell from showing its previous picture
            // while the loader fetches the new one.
            image.setImageBitmap(null);
            loader.displayImage(assetPath, image);
        }
    }

    public void setNewIconVisible(boolean isNewIconVisible) {
        if (newIcon != null) {
            // GONE rather than INVISIBLE, so a hidden icon takes no space.
            int newIconVisibility = isNewIconVisible ? View.VISIBLE : View.GONE;
            newIcon.setVisibility(newIconVisibility);
        }
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The checked state is stored as the selected state, so selectors in the layout reflect
        // it.
        setSelected(isChecked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    protected int getLayoutId() {
        return R.layout.item_live_pattern;
    }

    public static class PatternData {
        /**
         * Unlike the other fields, this one is not final, so it can change after construction.
         */
        public boolean enabled;
        public final String imagePath;
        public final YMKPrimitiveData.SourceType sourceType;
        public final String title;

        public PatternData(YMKPrimitiveData.PatternData data) {
            title = data.getTitle().getLocalized();
            imagePath = data.getImagePath();
            sourceType = data.getSourceType();
            enabled = data.isEnabled();
        }
    }
}
