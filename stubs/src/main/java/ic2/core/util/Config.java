// Stand-in for IndustrialCraft 2's ic2.core.util.Config (outside code, served by no registry): a plain key/value configuration.
package ic2.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values by slash-separated path, e.g. "balance/uuEnergyFactor". */
public final class Config {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String path, String value) {
        values.put(path, value);
    }

    /** The stored value, or null. */
    public String get(String path) {
        return values.get(path);
    }
}
