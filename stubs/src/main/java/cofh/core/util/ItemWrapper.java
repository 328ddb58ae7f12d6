// Stand-in for CoFH Core's cofh.core.util.ItemWrapper (outside code, served by no registry): only what the mod uses.
package cofh.core.util;

import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** A map key for an item and metadata. */
public final class ItemWrapper {

    public Item item;
    public int metadata;

    public ItemWrapper(Item item, int metadata) {
        this.item = item;
        this.metadata = metadata;
    }

    public ItemWrapper(ItemStack stack) {
        this(stack.func_77973_b(), stack.func_77960_j());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemWrapper)) {
            return false;
        }
        ItemWrapper that = (ItemWrapper) other;
        return item == that.item && metadata == that.metadata;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(item), metadata);
    }
}
