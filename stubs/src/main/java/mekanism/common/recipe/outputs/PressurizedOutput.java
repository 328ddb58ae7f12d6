// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.PressurizedOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import mekanism.api.gas.GasStack;
import net.minecraft.item.ItemStack;

public class PressurizedOutput extends MachineOutput<PressurizedOutput> {
    public ItemStack itemOutput;
    public GasStack gasOutput;

    public PressurizedOutput(ItemStack itemOutput, GasStack gasOutput) {
        this.itemOutput = itemOutput;
        this.gasOutput = gasOutput;
    }

    @Override
    public PressurizedOutput copy() {
        return new PressurizedOutput(itemOutput == null ? null : itemOutput.func_77946_l(), gasOutput == null ? null : gasOutput.copy());
    }

    public ItemStack getItemOutput() {
        return itemOutput;
    }

    public GasStack getGasOutput() {
        return gasOutput;
    }
}
