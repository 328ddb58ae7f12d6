// Stand-in for IndustrialCraft 2's ic2.core.util.ConfigUtil (outside code, served by no registry): only what the mod uses.
package ic2.core.util;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** The value at the path as a float; a missing or malformed value throws. */
    public static float getFloat(Config config, String path) {
        String value = config.get(path);
        if (value == null) {
            throw new IllegalArgumentException("Missing IndustrialCraft config value " + path);
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid IndustrialCraft config value " + path + ": " + value, invalid);
        }
    }
}
