// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.FarmOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.recipes.FarmChanceOutput;
import net.minecraft.item.ItemStack;

/** A guaranteed farm output plus any number of chance outputs. */
public class FarmOutput extends MachineOutput<FarmOutput> {
    private final ItemStack guaranteedOutput;
    private final List<FarmChanceOutput> chanceOutputs;

    public FarmOutput(ItemStack guaranteedOutput, List<FarmChanceOutput> chanceOutputs) {
        this.guaranteedOutput = guaranteedOutput == null ? ItemStack.field_190927_a : guaranteedOutput;
        this.chanceOutputs = new ArrayList<>(chanceOutputs == null ? Collections.emptyList() : chanceOutputs);
    }

    public FarmOutput(ItemStack guaranteedOutput) {
        this(guaranteedOutput, Collections.emptyList());
    }

    public ItemStack getGuaranteedOutput() {
        return guaranteedOutput.func_77946_l();
    }

    public List<FarmChanceOutput> getChanceOutputs() {
        return Collections.unmodifiableList(chanceOutputs);
    }

    @Override
    public FarmOutput copy() {
        List<FarmChanceOutput> copies = new ArrayList<>();
        for (FarmChanceOutput chance : chanceOutputs) {
            copies.add(chance.copy());
        }
        return new FarmOutput(guaranteedOutput.func_77946_l(), copies);
    }
}
