// Stand-in for IndustrialCraft 2's ic2.api.recipe.ISemiFluidFuelManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import java.util.Map;

/** Semifluid generator fuels keyed by fluid name. */
public interface ISemiFluidFuelManager {

    void addFluid(String fluidName, long energyPerMb, long energyPerTick);

    FuelProperty getFuelProperty(String fluidName);

    Map<String, FuelProperty> getFuelProperties();

    final class FuelProperty {

        public final long energyPerMb;
        public final long energyPerTick;

        public FuelProperty(long energyPerMb, long energyPerTick) {
            this.energyPerMb = energyPerMb;
            this.energyPerTick = energyPerTick;
        }
    }
}
