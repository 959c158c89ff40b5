// Stand-in for the hellocharts line chart library (lecho.lib.hellocharts): the skin diary charts call
// Line.setFillColor and AxesRenderer.setSelectedLabelIndex, which the only served build (1.5.8) lacks.
// Only the members the app calls; the chart is drawn plainly on a Canvas.
package lecho.lib.hellocharts.renderer;

/** The axes' renderer: keeps which bottom-axis label is drawn as selected (-1: none). */
public class AxesRenderer {
    private int selectedLabelIndex = -1;

    public int getSelectedLabelIndex() {
        return selectedLabelIndex;
    }

    public void setSelectedLabelIndex(int selectedLabelIndex) {
        this.selectedLabelIndex = selectedLabelIndex;
    }
}
