// Stand-in for IndustrialCraft 2's ic2.core.item.type.NuclearResourceType (outside code, served by no registry): only the variants the mod names (ids are the stand-in item's metadata).
package ic2.core.item.type;

import ic2.core.block.state.IIdProvider;

/** Variants of the ic2:nuclear item. */
public enum NuclearResourceType implements IIdProvider {
    rtg_pellet(0);

    private final int id;

    NuclearResourceType(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getId() {
        return id;
    }
}
