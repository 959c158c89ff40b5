// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

public class SelectedValue {
    private final int firstIndex;
    private final int secondIndex;
    private final SelectedValueType type;

    public SelectedValue(int firstIndex, int secondIndex, SelectedValueType type) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.type = type;
    }

    /** For a line chart: the line's index. */
    public int getFirstIndex() {
        return firstIndex;
    }

    /** For a line chart: the point's index in its line. */
    public int getSecondIndex() {
        return secondIndex;
    }

    public SelectedValueType getType() {
        return type;
    }

    public enum SelectedValueType {
        LINE
    }
}
