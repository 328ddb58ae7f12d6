// Stand-in for Mekanism 1.12.2's mekanism.common.util.text.TextUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util.text;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

public final class TextUtils {
    private TextUtils() {
    }

    /** The number with grouping separators, e.g. 1234567 gives "1,234,567". */
    public static String format(BigInteger number) {
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(number);
    }

    public static String format(long number) {
        return NumberFormat.getIntegerInstance(Locale.ROOT).format(number);
    }

    public static String format(double number) {
        return NumberFormat.getNumberInstance(Locale.ROOT).format(number);
    }
}
