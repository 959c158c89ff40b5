/*
 * Base item view that maps Checkable onto the view's activated state: setChecked, isChecked and
 * toggle all go through setActivated. Subclasses supply highlighting and color binding.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData.ColorData;

import java.util.List;

@Deprecated
public abstract class CheckableItemView extends FrameLayout implements Checkable {
    public CheckableItemView(final Context context) {
        super(context);
    }

    public abstract void setHighlighted(boolean isHighlighted);

    @Override
    public void setChecked(final boolean checked) {
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }

    @Override
    public void toggle() {
        setActivated(!isActivated());
    }

    public abstract void setColors(final List<ColorData> colors);
}
