// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

public class AxisValue {
    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
