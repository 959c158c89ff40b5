// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.List;

public class Axis {
    private final List<AxisValue> values;
    private int textSize = 12; // sp
    private int maxLabelChars;
    private int textColor = Color.DKGRAY;
    private int lineColor = Color.LTGRAY;

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    public List<AxisValue> getValues() {
        return values;
    }

    public int getTextSize() {
        return textSize;
    }

    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public Axis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }
}
