// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceFamily (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import java.util.regex.Pattern;

/** Names of resource families; a family name is lower-case letters, digits and underscores. */
public final class QIOResourceFamily {
    public static final String ITEM = "item";
    public static final String FLUID = "fluid";
    public static final String GAS = "gas";

    private static final Pattern VALID = Pattern.compile("[a-z0-9_]+");

    private QIOResourceFamily() {
    }

    public static boolean isValid(String family) {
        return family != null && VALID.matcher(family).matches();
    }

    /** Returns the family unchanged, or throws IllegalArgumentException if it is not a valid name. */
    public static String requireValid(String family) {
        if (!isValid(family)) {
            throw new IllegalArgumentException("Invalid QIO resource family: " + family);
        }
        return family;
    }
}
