/*
 * A relative layout whose background is replaced by a rounded or circular colour fill. The corner,
 * circle and colour settings are passed to a RoundedColorView.RoundedDelegate built in the
 * constructor from the same XML attributes.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Rounded corner (or circular) Color Layout.
 */
public final class RoundedColorLayout extends RelativeLayout {
    private final RoundedColorView.RoundedDelegate delegate;

    public RoundedColorLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The delegate swaps the background during construction, keeping the colour of a plain
        // colour background set in XML.
        delegate = new RoundedColorView.RoundedDelegate(this, attrs, defStyle);
    }

    /**
     * Sets the corner radius.
     */
    public void setCornerRadius(final float radius) {
        if (delegate != null) {
            delegate.setCornerRadius(radius);
        }
    }

    /**
     * Set whether or not to render the layout in a circle
     */
    public void setCircular(final boolean circular) {
        if (delegate != null) {
            delegate.setCircular(circular);
        }
    }

    public void setColor(int color) {
        if (delegate != null) {
            delegate.setColor(color);
        }
    }
}
