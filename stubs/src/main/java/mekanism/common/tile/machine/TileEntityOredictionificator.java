// Stand-in for Mekanism 1.12.2's mekanism.common.tile.machine.TileEntityOredictionificator (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.machine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Oredictionificator; only its list of accepted ore dictionary prefixes is used. */
public final class TileEntityOredictionificator {
    public static final List<String> possibleFilters = Collections.unmodifiableList(Arrays.asList("ingot", "ore", "dust", "nugget"));

    private TileEntityOredictionificator() {
    }
}
