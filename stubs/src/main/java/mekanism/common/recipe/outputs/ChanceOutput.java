// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.ChanceOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import java.util.Random;
import net.minecraft.item.ItemStack;

public class ChanceOutput extends MachineOutput<ChanceOutput> {
    public ItemStack primaryOutput;
    public ItemStack secondaryOutput;
    public double secondaryChance;

    public ChanceOutput(ItemStack primaryOutput, ItemStack secondaryOutput, double secondaryChance) {
        this.primaryOutput = primaryOutput;
        this.secondaryOutput = secondaryOutput;
        this.secondaryChance = secondaryChance;
    }

    @Override
    public ChanceOutput copy() {
        return new ChanceOutput(primaryOutput == null ? null : primaryOutput.func_77946_l(), secondaryOutput == null ? null : secondaryOutput.func_77946_l(), secondaryChance);
    }

    public ChanceOutput(ItemStack primaryOutput) {
        this(primaryOutput, null, 0D);
    }

    public ChanceOutput(ItemStack secondaryOutput, double secondaryChance) {
        this(null, secondaryOutput, secondaryChance);
    }

    public boolean hasPrimary() {
        return primaryOutput != null && !primaryOutput.func_190926_b();
    }

    public boolean hasSecondary() {
        return secondaryOutput != null && !secondaryOutput.func_190926_b();
    }

    /** Whether the secondary output drops this time. */
    public boolean checkSecondary(Random random) {
        return hasSecondary() && random.nextDouble() <= secondaryChance;
    }

    /** The guaranteed output (empty when there is none). */
    public ItemStack getMainOutput() {
        return hasPrimary() ? primaryOutput.func_77946_l() : ItemStack.field_190927_a;
    }

    /** The secondary output at full size (empty when there is none). */
    public ItemStack getMaxSecondaryOutput() {
        return hasSecondary() ? secondaryOutput.func_77946_l() : ItemStack.field_190927_a;
    }
}
