/*
 * Clips a RelativeLayout and its children to an oval or a rounded rectangle read from XML
 * attributes. initAttributes picks the route once, at construction. On Lollipop and later it uses
 * an outline provider with outline clipping. On earlier versions it uses a hardware layer and a
 * mask path. The mask path is rebuilt in onSizeChanged and drawn in dispatchDraw after the
 * children, so the chosen Porter-Duff mode composites against what they have drawn. The circular
 * flag wins over the corner radius, and with neither set nothing is clipped.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.PaintUtils;

/**
 * Below Lollipop the children are masked by drawing a path with an xfermode on a hardware layer;
 * from Lollipop on the view is clipped to its outline instead.
 */
public class RoundedRelativeLayout extends RelativeLayout {
    /**
     * Mask paint, used only below Lollipop, where initAttributes makes it opaque black with the
     * chosen xfermode.
     */
    private final Paint paint = PaintUtils.newPaint();

    /**
     * Created only below Lollipop and only for the shape in use, so the other path stays null.
     * dispatchDraw relies on this by checking the same flags in the same order.
     */
    private Path circlePath;
    private boolean circular;

    private Path roundRectPath;
    /**
     * In pixels, read with getDimensionPixelOffset, so a fractional dimension is truncated to an
     * int.
     */
    private float cornerRadius;

    /**
     * Raw attribute value, turned into a mode by toPorterDuffMode; the default of 5 gives DST_IN.
     */
    private int porterDuffMode;

    public RoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // With no attributes, circular stays false and cornerRadius stays 0, so no shape is
        // applied.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedColorView);
            circular = typedArray.getBoolean(R.styleable.RoundedColorView_circular, false);
            porterDuffMode = typedArray.getInteger(R.styleable.RoundedColorView_porter_duff_mode, 5);
            cornerRadius = typedArray.getDimensionPixelOffset(R.styleable.RoundedColorView_corner_radius, 0);

            typedArray.recycle();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The provider reads circular and cornerRadius when the outline is queried, and sizes
            // the shape from the view's current width and height.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void getOutline(View view, Outline outline) {
                    if (circular) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    } else {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                    }
                }
            });
            setClipToOutline(true);
        } else {
            // The hardware layer gives the xfermode an offscreen buffer that holds only this
            // view's drawing, so the mask cuts the children rather than the content behind the
            // view.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (circular) {
                circlePath = new Path();
            } else if (cornerRadius > 0) {
                roundRectPath = new Path();
            }
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.BLACK);
            // With DST_IN, the opaque black path keeps the children's pixels inside it and clears
            // those outside it.
            paint.setXfermode(new PorterDuffXfermode(toPorterDuffMode(porterDuffMode)));
        }
    }


    @Override
    public void setBackgroundDrawable(Drawable background) {
        // A background passed here is only logged and is not applied.
        Log.wtf("RoundedRelativeLayout", "setBackgroundDrawable", new UnsupportedOperationException("RTFM!!!"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The paths depend on size, so they are refilled whenever it changes; these checks mirror
        // the ones that created them.
        if (circular) {
            updateCirclePath();
        } else if (cornerRadius > 0) {
            updateRoundRectPath();
        }
    }

    private void updateCirclePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the outline does the clipping and circlePath was never created.
            return;
        }

        int w = getWidth();
        int h = getHeight();

        // rewind clears the previous oval before one is added for the new bounds; for example, a
        // 200x100 view gets an ellipse inscribed in 0,0 to 200,100.
        circlePath.rewind();
        RectF rect = new RectF(0, 0, w, h);
        circlePath.addOval(rect, Path.Direction.CW);
    }

    private void updateRoundRectPath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        roundRectPath.rewind();
        RectF rect = new RectF(0, 0, w, h);
        roundRectPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the mask path drawn afterwards composites over them.
        super.dispatchDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (circular) {
            canvas.drawPath(circlePath, paint);
        } else if (cornerRadius > 0) {
            canvas.drawPath(roundRectPath, paint);
        }
    }

    // Maps the porter_duff_mode attribute value to a mode; unknown values fall back to DST_IN.
    private static PorterDuff.Mode toPorterDuffMode(int porterDuffMode) {
        // The switch has no case for 2, 8 or 10, so those values also yield DST_IN.
        switch (porterDuffMode) {
            case 0:
                return PorterDuff.Mode.ADD;
            case 1:
                return PorterDuff.Mode.CLEAR;

            case 3:
                return PorterDuff.Mode.DST;
            case 4:
                return PorterDuff.Mode.DST_ATOP;
            case 5:
                return PorterDuff.Mode.DST_IN;
            case 6:
                return PorterDuff.Mode.DST_OUT;
            case 7:
                return PorterDuff.Mode.DST_OVER;

            case 9:
                return PorterDuff.Mode.MULTIPLY;

            case 11:
                return PorterDuff.Mode.SCREEN;
            case 12:
                return PorterDuff.Mode.SRC;
            case 13:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.SRC_IN;
            case 15:
                return PorterDuff.Mode.SRC_OUT;
            case 16:
                return PorterDuff.Mode.SRC_OVER;

            case 17:
                return PorterDuff.Mode.XOR;
            default:
                return PorterDuff.Mode.DST_IN;
        }
    }
}
