package widget.dialogs;

/**
 * Told when the user presses back while a dialog or a progress screen is shown (the busy
 * indicator's back press listener: true when consumed).
 */
public interface OnBackListener extends ui.dialogs.OnBackPressedListener {
}
