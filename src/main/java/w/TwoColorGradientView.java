/*
 * Fills the whole view with a horizontal gradient from startColor at the left edge to endColor at
 * the right. setColors stores the pair and asks for a redraw, and onDraw rebuilds the shader each
 * time so it spans the current width.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a left-to-right gradient between two colors.
 */
public class TwoColorGradientView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colours are 0, fully transparent, until setColors is called.
     */
    private int startColor;
    private int endColor;

    public TwoColorGradientView(Context context) {
        super(context);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
