package ui.drawable;

/**
 * ui.drawables.EmptyDrawable under the package name some callers import.
 */
public class EmptyDrawable extends ui.drawables.EmptyDrawable {
}
