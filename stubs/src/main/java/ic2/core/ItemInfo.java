// Stand-in for IndustrialCraft 2's ic2.core.ItemInfo (outside code, served by no registry): a plain fuel-value table (IndustrialCraft reads furnace burn times; here whoever fills it sets them).
package ic2.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import ic2.api.info.IInfoProvider;

/** Fuel values per item and metadata, holding what is set. */
public final class ItemInfo implements IInfoProvider {

    private final Map<Key, Integer> fuel = new HashMap<>();
    private final Map<Key, Boolean> lava = new HashMap<>();

    public void setFuelValue(ItemStack stack, int ticks, boolean lavaContainer) {
        Key key = new Key(stack.func_77973_b(), stack.func_77960_j());
        fuel.put(key, ticks);
        lava.put(key, lavaContainer);
    }

    @Override
    public int getFuelValue(ItemStack stack, boolean allowLava) {
        if (stack == null || stack.func_190926_b()) {
            return 0;
        }
        Key key = new Key(stack.func_77973_b(), stack.func_77960_j());
        if (!allowLava && lava.getOrDefault(key, false)) {
            return 0;
        }
        return fuel.getOrDefault(key, 0);
    }

    private static final class Key {

        private final Item item;
        private final int meta;

        Key(Item item, int meta) {
            this.item = item;
            this.meta = meta;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && ((Key) other).item == item && ((Key) other).meta == meta;
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(item), meta);
        }
    }
}
