package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget;

/**
 * Told of every value a ScrollableNumberPicker takes, and once more when a drag ends.
 */
public interface OnValueChangeListener {
    OnValueChangeListener NOOP = new OnValueChangeListener() {
        @Override
        public void onValueChanged(int newVal, boolean byUser) {
        }

        @Override
        public void onValueChangeFinished() {
        }
    };

    /**
     * @param byUser true when the user dragged the picker, false when the code set the value.
     */
    void onValueChanged(int newVal, boolean byUser);

    void onValueChangeFinished();
}
