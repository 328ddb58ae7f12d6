// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.ItemStackOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import net.minecraft.item.ItemStack;

public class ItemStackOutput extends MachineOutput<ItemStackOutput> {
    public ItemStack output;

    public ItemStackOutput(ItemStack output) {
        this.output = output;
    }

    @Override
    public ItemStackOutput copy() {
        return new ItemStackOutput(output == null ? null : output.func_77946_l());
    }
}
