// Stand-in for Mekanism 1.12.2's mekanism.api.TileNetworkList (outside code, served by no registry): only what the mod calls.
package mekanism.api;

import java.util.ArrayList;
import java.util.Collection;

/** The ordered values a tile sends in its update packet. */
public class TileNetworkList extends ArrayList<Object> {
    public TileNetworkList() {
    }

    public TileNetworkList(Collection<?> values) {
        super(values);
    }
}
