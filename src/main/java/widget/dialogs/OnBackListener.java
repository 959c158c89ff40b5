package widget.dialogs;

/**
 * Told when the user presses back while a dialog or a progress screen is shown.
 */
public interface OnBackListener {
    void onBack();
}
