// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.PointValue;

public interface LineChartOnValueSelectListener {

    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
