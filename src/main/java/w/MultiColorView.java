/*
 * Color swatch view that fills itself with one color, with two or three colors split by corner
 * triangles, or with four quadrant colors, and can be shown as a circle. The setters store colors
 * and a ColorCount mode. onDraw paints the one color as the background, then draws the triangles
 * or quadrants that the mode calls for. Triangle paths depend on the size and are rebuilt on each
 * set and on each size change. On API 21 and up the circle comes from the view outline; below it,
 * a path is drawn after the colors.
 */
package w;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.pf.common.utility.PaintUtils;

public class MultiColorView extends View {
	
	/**
	 * Selects what drawColors paints on top of the one color; TWO and THREE share the triangle
	 * paths.
	 */
	private enum ColorCount {
		ONE, TWO, THREE, FOUR
	}
	
	private ColorCount colorCount = ColorCount.ONE;
	
	private boolean circular;
	private final Path circlePath = new Path();
	private final Paint clipPaint = PaintUtils.newPaint();
	
	private int oneColor = Color.TRANSPARENT;

    /**
     * Fraction of the width and height that each triangle's legs span, measured from its corner.
     */
    private float ratio = 1.0f;
    private final Path leftTrianglePath = new Path();
	private final Path rightTrianglePath = new Path();
	private final Paint leftPaint = PaintUtils.newPaint();
	private final Paint rightPaint = PaintUtils.newPaint();
	
	private int topLeftColor = Color.TRANSPARENT;
    private int topRightColor = Color.TRANSPARENT;
    private int bottomLeftColor = Color.TRANSPARENT;
    private int bottomRightColor = Color.TRANSPARENT;

	public MultiColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public MultiColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}
	
	private void readAttributes(final AttributeSet attrs) {
		if(attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.RoundedColorView);
			circular = a.getBoolean(R.styleable.RoundedColorView_circular, false);
			a.recycle();
		}
		
		// The real background stays transparent; the colors are painted in onDraw instead.
		super.setBackgroundColor(Color.TRANSPARENT);
		leftPaint.setStyle(Style.FILL_AND_STROKE);
		rightPaint.setStyle(Style.FILL_AND_STROKE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(21)
                @Override
                public void getOutline(final View view, final Outline outline) {
                    if (circular) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                }
            });
            // Outline clipping shapes the view only when circular; otherwise the provider leaves
            // the outline unset.
            setClipToOutline(circular);
        } else {
            clipPaint.setStyle(Style.FILL_AND_STROKE);
            clipPaint.setColor(Color.BLACK);
            clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            if (circular) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
	}
	
	/**
	 * Note: links to {@link #setOneColor(int)}. Consider using {@link #setOneColor(int)} directly instead to avoid misunderstanding.
	 */
	@Deprecated
	@Override
	public void setBackgroundColor(final int color) {
		// Routing through setOneColor also drops any triangle or quadrant mode.
		super.setBackgroundColor(Color.TRANSPARENT);
		setOneColor(color);
	}
	
	public void setOneColor(final int color) {
		oneColor = color;
		colorCount = ColorCount.ONE;
		invalidate();
	}
	
	/**
	 * Set 2 colors in triangles
	 */
	public void setTwoColors(final int topLeftTriangleColor, final int bottomRightTriangleColor) {
		// With ratio 1 the two triangles meet on the diagonal from top-right to bottom-left and
		// cover the view, and the background color is set to the top-left color. The mode is
		// switched to TWO after the call, which has already invalidated.
		setThreeColors(topLeftTriangleColor, topLeftTriangleColor, bottomRightTriangleColor, 1.0f);
		colorCount = ColorCount.TWO;
	}

	/**
	 * Order matters: setOneColor resets the mode to ONE, so the mode is set to THREE after it.
	 */
	public void setThreeColors(final int topLeftTriangleColor, final int backgroundColor, final int bottomRightTriangleColor, final float ratio) {
		leftPaint.setColor(topLeftTriangleColor);
		setOneColor(backgroundColor);
		rightPaint.setColor(bottomRightTriangleColor);
		this.ratio = ratio;
		colorCount = ColorCount.THREE;
		updateTrianglePaths();
		invalidate();
	}
	
	public void setFourColors(final int topLeftColor, final int topRightColor, final int bottomLeftColor, final int bottomRightColor) {
		this.topLeftColor = topLeftColor;
		this.topRightColor = topRightColor;
		this.bottomLeftColor = bottomLeftColor;
		this.bottomRightColor = bottomRightColor;
		colorCount = ColorCount.FOUR;
		invalidate();
	}
	
	/**
	 * Paths depend on the current size, so they are rebuilt here; FOUR needs nothing because the
	 * quadrants are computed at draw time.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if(circular) {
			updateCirclePath();
		}
		
		switch(colorCount) {
			case TWO:
			case THREE:
				updateTrianglePaths();
				break;
				
			default:
				break;
		}
	}
	
	private void updateCirclePath() {
		final int w = getWidth();
		final int h = getHeight();
		
		circlePath.rewind();
		circlePath.addOval(new RectF(0, 0, w, h), Direction.CW);
	}
	
	/**
	 * Builds a top-left triangle and a bottom-right triangle whose legs run ratio*w across and
	 * ratio*h down. Example: w=100, h=60 and ratio 0.5 give (0,0),(50,0),(0,30) and
	 * (100,30),(100,60),(50,60), with the one color showing in the middle band.
	 */
	private void updateTrianglePaths() {
		final int w = getWidth();
		final int h = getHeight();
		
		final float ww = ratio * w;
		final float hh = ratio * h;
		
		leftTrianglePath.rewind();
		leftTrianglePath.moveTo(0, 0);
		leftTrianglePath.lineTo(ww, 0);
		leftTrianglePath.lineTo(0, hh);
		leftTrianglePath.close();
		
		rightTrianglePath.rewind();
		rightTrianglePath.moveTo(w, h - hh);
		rightTrianglePath.lineTo(w, h);
		rightTrianglePath.lineTo(w - ww, h);
		rightTrianglePath.close();
	}
	
	@Override
    protected void onDraw(final Canvas canvas) {
		drawColors(canvas);
		// Below API 21 the circle path is drawn with the DST_IN paint after the colors.
		if(circular && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			canvas.drawPath(circlePath, clipPaint);
		}
	}
	
	private void drawColors(final Canvas canvas) {
		canvas.drawColor(oneColor);

		switch(colorCount) {
			case TWO:
			case THREE:
				drawTriangles(canvas);
				break;
				
			case FOUR:
				drawQuadrants(canvas);
				break;
				
			default:
				break;
		}
	}

	private void drawTriangles(final Canvas canvas) {
		canvas.drawPath(leftTrianglePath, leftPaint);
		canvas.drawPath(rightTrianglePath, rightPaint);
	}
	
	/**
	 * Splits the view at the rounded half sizes, so a width of 101 gives a 51 px left column and a
	 * 50 px right column; each clip limits drawColor to one quadrant.
	 */
	private void drawQuadrants(final Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		final int hw = Math.round(0.5f * w);
		final int hh = Math.round(0.5f * h);
		
		canvas.save();
		canvas.clipRect(0, 0, hw, hh);
		canvas.drawColor(topLeftColor);
		canvas.restore();

		canvas.save();
		canvas.clipRect(hw, 0, w, hh);
		canvas.drawColor(topRightColor);
		canvas.restore();

		canvas.save();
		canvas.clipRect(0, hh, hw, h);
		canvas.drawColor(bottomLeftColor);
		canvas.restore();

		canvas.save();
		canvas.clipRect(hw, hh, w, h);
		canvas.drawColor(bottomRightColor);
		canvas.restore();
	}
}
