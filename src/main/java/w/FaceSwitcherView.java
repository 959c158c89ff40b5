/*
 * Draws one stroked rectangle for each face rectangle it holds, in view coordinates. The rectangle
 * whose index equals selected gets a thicker frame in a fixed highlight color. Callers push the
 * rectangles and the selection through the two setters, and each setter triggers a redraw.
 * findFaceAt maps a touch point back to a face index, which the caller can then pass to
 * setSelectedFacePosition.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames the faces found in a photo; the selected face in a bolder frame. Tapping a frame picks
 * that face.
 */
public class FaceSwitcherView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refilled from the caller's list on each setFaceRects call; the RectF objects themselves are
     * shared with the caller, not copied.
     */
    private final List<RectF> faces = new ArrayList<>();
    /**
     * -1 matches no index, so every frame is drawn thin until a selection is set.
     */
    private int selected = -1;

    public FaceSwitcherView(Context context) {
        this(context, null);
    }

    public FaceSwitcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceSwitcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setFaceRects(List<RectF> rects, int selectedIndex) {
        faces.clear();
        faces.addAll(rects);
        selected = selectedIndex;
        invalidate();
    }

    public void setSelectedFacePosition(int index) {
        selected = index;
        invalidate();
    }

    /** The index of the face frame at (x, y), or -1. */
    public int findFaceAt(float x, float y) {
        for (int i = 0; i < faces.size(); i++) {
            // The first hit wins, so where frames overlap the one earlier in the list is returned.
            if (faces.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke widths are in dp: 3 dp selected and 1.5 dp otherwise, so on a density-2 screen
        // they are 6 px and 3 px.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < faces.size(); i++) {
            boolean isSelected = i == selected;
            paint.setColor(isSelected ? 0xFFFF4081 : Color.WHITE);
            paint.setStrokeWidth((isSelected ? 3f : 1.5f) * density);
            canvas.drawRect(faces.get(i), paint);
        }
    }
}
