/*
 * Works out how many items of a template stack an item handler will take, by a simulated insert in
 * accepted and a real one in insert; both share the same guard, which returns 0 for a null
 * handler, a null or empty template, or a non-positive request.
 */
package mekanism.cloudworks.common.content;

import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** Item-handler transfers of a template stack, simulated or executed. */
public final class CloudworksRecoveryInventoryTransfer {

    private CloudworksRecoveryInventoryTransfer() {
    }

    public static int accepted(IItemHandler inventory, ItemStack template, int requested) {
        if (inventory == null || template == null || template.func_190926_b() || requested <= 0) {
            return 0;
        }
        // A copy is offered so the caller's template keeps its count; the result is the request
        // minus what is left over, so requesting 64 with 16 left gives 48.
        ItemStack offered = template.func_77946_l();
        offered.func_190920_e(requested);
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(inventory, offered, true);
        return requested - (remainder.func_190926_b() ? 0 : remainder.func_190916_E());
    }

    public static int insert(IItemHandler inventory, ItemStack template, int requested) {
        if (inventory == null || template == null || template.func_190926_b() || requested <= 0) {
            return 0;
        }
        ItemStack offered = template.func_77946_l();
        offered.func_190920_e(requested);
        // Unlike accepted, this insert is not simulated, so the handler really changes.
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(inventory, offered, false);
        return requested - (remainder.func_190926_b() ? 0 : remainder.func_190916_E());
    }
}
