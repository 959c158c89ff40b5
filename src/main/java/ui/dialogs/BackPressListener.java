package ui.dialogs;

/**
 * Lets the dialog's owner consume back presses before the default handling.
 */
public interface BackPressListener {
    /**
     * @return true consume, false otherwise
     */
    boolean onBackPressed();
}
