package ui.dialogs;

/**
 * BackPressListener under the name the busy sessions take.
 */
public interface BackPressedHandler extends BackPressListener {
}
