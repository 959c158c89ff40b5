// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

/** The chart's value window: x from left to right, y from bottom (low) to top (high). */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Viewport(Viewport other) {
        this(other.left, other.top, other.right, other.bottom);
    }
}
