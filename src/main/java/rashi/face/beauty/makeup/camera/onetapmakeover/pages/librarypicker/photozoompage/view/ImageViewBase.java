package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that TouchImageView draws and pans its image in.
 */
public class ImageViewBase extends ImageView
{
    public ImageViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
