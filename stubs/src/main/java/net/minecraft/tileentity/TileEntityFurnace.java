// Stand-in for Minecraft 1.12.2's net.minecraft.tileentity.TileEntityFurnace (outside code, served by no registry): only what the mod calls.
package net.minecraft.tileentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Only the fuel lookup is used. Burn times come from {@link #FUELS}, which the host fills. */
public class TileEntityFurnace extends TileEntity {
    public static final Map<Item, Integer> FUELS = new HashMap<>();

    /** getItemBurnTime: 0 for empty stacks and non-fuels. */
    public static int func_145952_a(ItemStack stack) {
        if (stack.func_190926_b()) {
            return 0;
        }
        Integer ticks = FUELS.get(stack.func_77973_b());
        return ticks == null ? 0 : ticks;
    }

    /** isItemFuel */
    public static boolean func_145954_b(ItemStack stack) {
        return func_145952_a(stack) > 0;
    }
}
