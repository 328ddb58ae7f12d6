// Stand-in for IndustrialCraft 2's ic2.core.ref.ItemName (outside code, served by no registry): only what the mod uses.
package ic2.core.ref;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import ic2.core.block.state.IIdProvider;

/** IndustrialCraft's multi-variant items; whoever registers the item (the host) sets its instance. */
public enum ItemName {
    crafting,
    nuclear,
    upgrade;

    private Item instance;

    public boolean hasInstance() {
        return instance != null;
    }

    public Item getInstance() {
        return instance;
    }

    public void setInstance(Item item) {
        this.instance = item;
    }

    /** One item of the variant (metadata = variant id), or the empty stack when the item is not registered. */
    public ItemStack getItemStack(IIdProvider variant) {
        if (instance == null) {
            return ItemStack.field_190927_a;
        }
        return new ItemStack(instance, 1, variant.getId());
    }
}
