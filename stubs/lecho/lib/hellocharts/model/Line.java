// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.List;

public class Line {
    private final List<PointValue> values;
    private int color = Color.DKGRAY;
    private int fillColor = Color.LTGRAY;
    private int pointColor = Color.DKGRAY;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic;
    private boolean filled;
    private boolean hasPoints = true;
    private int areaTransparency = 64; // 0..255, alpha of the fill
    private boolean hasLabels;
    private int strokeWidth = 3; // dp
    private int pointRadius = 6; // dp

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public Line setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public Line setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public int getAreaTransparency() {
        return areaTransparency;
    }

    public Line setAreaTransparency(int areaTransparency) {
        this.areaTransparency = areaTransparency;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }
}
