// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.ChanceOutput2 (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import java.util.Random;
import net.minecraft.item.ItemStack;

public class ChanceOutput2 extends MachineOutput<ChanceOutput2> {
    public ItemStack primaryOutput;
    public double primaryChance;

    public ChanceOutput2(ItemStack primaryOutput, double primaryChance) {
        this.primaryOutput = primaryOutput;
        this.primaryChance = primaryChance;
    }

    @Override
    public ChanceOutput2 copy() {
        return new ChanceOutput2(primaryOutput == null ? null : primaryOutput.func_77946_l(), primaryChance);
    }

    public boolean hasPrimary() {
        return primaryOutput != null && !primaryOutput.func_190926_b();
    }

    public boolean checkPrimary(Random random) {
        return hasPrimary() && random.nextDouble() <= primaryChance;
    }

    public ItemStack getMaxPrimaryOutput() {
        return hasPrimary() ? primaryOutput.func_77946_l() : ItemStack.field_190927_a;
    }
}
