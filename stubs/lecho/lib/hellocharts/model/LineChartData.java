// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.model;

import java.util.List;

public class LineChartData {
    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public void setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }

    public void setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
    }
}
