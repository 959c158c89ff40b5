package com.pf.ymk.model;

/**
 * The theme the server config picks: the button color is the color code that ColorCodeHolder
 * holds.
 */
public final class ThemeSettings
{
    private ThemeSettings() {}

    public static String getButtonColor()
    {
        return ColorCodeHolder.getColorCode();
    }
}
