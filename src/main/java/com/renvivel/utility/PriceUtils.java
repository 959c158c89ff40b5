package com.renvivel.utility;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Prices as posts show them.
 */
public final class PriceUtils {

    private PriceUtils() {
    }

    /**
     * A plain number ("12.5") is shown with two decimals in the device's number format ("12.50");
     * any other text (already formatted, with a currency) is shown as it is.
     */
    public static String formatPrice(String price) {
        if (price == null) {
            return "";
        }
        String text = price.trim();
        try {
            double value = NumberFormat.getNumberInstance(Locale.US).parse(text).doubleValue();
            if (!text.matches("[0-9.,]+")) {
                return price;
            }
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            return format.format(value);
        } catch (ParseException e) {
            return price;
        }
    }
}
