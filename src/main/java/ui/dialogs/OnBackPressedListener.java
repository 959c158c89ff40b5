package ui.dialogs;

/**
 * BackPressListener under the name BusyIndicatorDialog.setOnBackPressedListener takes.
 */
public interface OnBackPressedListener extends BackPressListener {
}
