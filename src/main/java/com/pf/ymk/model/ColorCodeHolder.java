package com.pf.ymk.model;

/**
 * Holds the theme color code that the default config names (empty until it is fetched, or when
 * the fetch fails). ThemeSettings reads it as the button color.
 */
public final class ColorCodeHolder
{
    private static volatile String colorCode = "";

    private ColorCodeHolder() {}

    public static void setColorCode(String code)
    {
        colorCode = code != null ? code : "";
    }

    public static String getColorCode()
    {
        return colorCode;
    }
}
