/*
 * Decides whether a list of stacks fits into a player inventory by simulating placement on a
 * separate list, then inserts them only after that check passes.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public final class CloudworksInventoryUtil {

    private CloudworksInventoryUtil() {}

    public static boolean canFit(InventoryPlayer inventory, List<ItemStack> stacks) {
        // Placements are recorded in this list as each stack is handled, so later stacks see the
        // space used by earlier ones.
        List<ItemStack> simulated = new ArrayList<>();
        for (ItemStack existing : inventory.field_70462_a) {
            simulated.add(existing.func_77946_l());
        }
        for (ItemStack source : stacks) {
            int remaining = source.func_190916_E();
            for (ItemStack existing : simulated) {
                if (remaining <= 0 || existing.func_190926_b()
                        || !ItemStack.func_179545_c(existing, source)
                        || !ItemStack.func_77970_a(existing, source)) {
                    continue;
                }
                // With both limits at 64, an existing value of 60 and 10 left to place, room is 4,
                // so 4 move and 6 remain; a negative room is clamped to zero.
                int room = Math.min(existing.func_77976_d(), inventory.func_70297_j_()) - existing.func_190916_E();
                int moved = Math.min(Math.max(0, room), remaining);
                existing.func_190917_f(moved);
                remaining -= moved;
            }
            // Fills entries for which func_190926_b holds, in chunks up to the smaller limit; 150
            // left with a limit of 64 takes three such entries, holding 64, 64 and 22.
            for (int i = 0; i < simulated.size() && remaining > 0; i++) {
                if (!simulated.get(i).func_190926_b()) {
                    continue;
                }
                int moved = Math.min(Math.min(source.func_77976_d(), inventory.func_70297_j_()), remaining);
                ItemStack placed = source.func_77946_l();
                placed.func_190920_e(moved);
                simulated.set(i, placed);
                remaining -= moved;
            }
            // Stops at the first stack that cannot be placed in full.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the simulation first, then adds each stack in turn, returning false at the first one
     * that func_70441_a reports as not added.
     */
    public static boolean insertAll(InventoryPlayer inventory, List<ItemStack> stacks) {
        if (!canFit(inventory, stacks)) {
            return false;
        }
        for (ItemStack stack : stacks) {
            if (!inventory.func_70441_a(stack.func_77946_l())) {
                return false;
            }
        }
        return true;
    }
}
