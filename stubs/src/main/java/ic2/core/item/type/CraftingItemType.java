// Stand-in for IndustrialCraft 2's ic2.core.item.type.CraftingItemType (outside code, served by no registry): only the variants the mod names (ids are the stand-in item's metadata).
package ic2.core.item.type;

import ic2.core.block.state.IIdProvider;

/** Variants of the ic2:crafting item. */
public enum CraftingItemType implements IIdProvider {
    scrap(0);

    private final int id;

    CraftingItemType(int id) {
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
