/*
 * Holds constant mod id and version strings; the class cannot be instantiated.
 */
package mekanism.cloudworks.cloudworks;

public class Tags {

    public static final String MOD_ID = "cloudworks";

    public static final String VERSION = "1.1.0";

    private Tags() {
    }
}
