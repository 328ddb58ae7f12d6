// Stand-in for IndustrialCraft 2's ic2.api.recipe.IElectrolyzerRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import java.util.Map;

import net.minecraft.util.EnumFacing;

/** Fluid electrolyzer recipes keyed by input fluid name. */
public interface IElectrolyzerRecipeManager {

    void addRecipe(String input, int inputAmount, int EUaTick, int ticksNeeded, ElectrolyzerOutput... outputs);

    ElectrolyzerRecipe getElectrolysisInformation(String fluidName);

    Map<String, ElectrolyzerRecipe> getRecipeMap();

    final class ElectrolyzerOutput {

        public final String fluidName;
        public final int fluidAmount;
        public final EnumFacing tankDirection;

        public ElectrolyzerOutput(String fluidName, int fluidAmount, EnumFacing tankDirection) {
            this.fluidName = fluidName;
            this.fluidAmount = fluidAmount;
            this.tankDirection = tankDirection;
        }
    }

    final class ElectrolyzerRecipe {

        public final int inputAmount;
        public final int EUaTick;
        public final int ticksNeeded;
        public final ElectrolyzerOutput[] outputs;

        public ElectrolyzerRecipe(int inputAmount, int EUaTick, int ticksNeeded, ElectrolyzerOutput... outputs) {
            this.inputAmount = inputAmount;
            this.EUaTick = EUaTick;
            this.ticksNeeded = ticksNeeded;
            this.outputs = outputs.clone();
        }
    }
}
