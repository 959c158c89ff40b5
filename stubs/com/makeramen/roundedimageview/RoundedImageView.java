// Stand-in for the RoundedImageView widget library (com.makeramen:roundedimageview, not served by
// Maven Central). Nothing in the app sets a corner radius or an oval shape on it, and the widget's
// default is no rounding, so it draws as the plain ImageView it extends.
package com.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
