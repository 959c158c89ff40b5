/*
 * Subclasses w.discretescrollview.DiscreteScrollView. Its three standard view constructors each
 * pass straight to the parent, so layouts can inflate it under this package.
 */
package ui.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * w.discretescrollview.DiscreteScrollView under the package name the shop screen names.
 */
public class DiscreteScrollView extends w.discretescrollview.DiscreteScrollView {
    public DiscreteScrollView(Context context) {
        super(context);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
