// Stand-in for Mekanism 1.12.2's mekanism.api.recipes.FarmChanceOutput (outside code, served by no registry): only what the mod calls.
package mekanism.api.recipes;

import java.util.Random;

import net.minecraft.item.ItemStack;

/** An extra farm output that drops with a given chance. */
public final class FarmChanceOutput {
    private final ItemStack output;
    private final double chance;

    public FarmChanceOutput(ItemStack output, double chance) {
        this.output = output;
        this.chance = chance;
    }

    public ItemStack getOutput() {
        return output.func_77946_l();
    }

    public double getChance() {
        return chance;
    }

    public boolean roll(Random random) {
        return random.nextDouble() <= chance;
    }

    public FarmChanceOutput copy() {
        return new FarmChanceOutput(output.func_77946_l(), chance);
    }
}
