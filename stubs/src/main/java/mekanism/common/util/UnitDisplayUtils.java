// Stand-in for Mekanism 1.12.2's mekanism.common.util.UnitDisplayUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import java.util.Locale;

public final class UnitDisplayUtils {
    private static final String[] PREFIXES = {"", "k", "M", "G", "T", "P", "E", "Z", "Y"};

    private UnitDisplayUtils() {
    }

    /** A short number with a metric prefix, e.g. 12345 with one decimal gives "12.3k". */
    public static String getDisplay(double value, int decimalPlaces) {
        boolean negative = value < 0;
        double abs = Math.abs(value);
        int index = 0;
        while (abs >= 1000 && index < PREFIXES.length - 1) {
            abs /= 1000;
            index++;
        }
        double scale = Math.pow(10, decimalPlaces);
        double rounded = Math.floor(abs * scale) / scale;
        String text = decimalPlaces <= 0 ? Long.toString((long) rounded) : String.format(Locale.ROOT, "%." + decimalPlaces + "f", rounded);
        return (negative ? "-" : "") + text + PREFIXES[index];
    }

    public static String getDisplayShort(double value, String unit) {
        return getDisplay(value, 2) + " " + unit;
    }
}
