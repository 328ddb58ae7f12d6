// Stand-in for IndustrialCraft 2's ic2.core.recipe.SemiFluidFuelManager (outside code, served by no registry): a plain fuel table.
package ic2.core.recipe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ic2.api.recipe.ISemiFluidFuelManager;

public class SemiFluidFuelManager implements ISemiFluidFuelManager {

    private final Map<String, FuelProperty> fuels = new LinkedHashMap<>();

    @Override
    public void addFluid(String fluidName, long energyPerMb, long energyPerTick) {
        if (fluidName == null || fuels.containsKey(fluidName)) {
            throw new IllegalArgumentException("Semifluid fuel " + fluidName + " is invalid or already present");
        }
        fuels.put(fluidName, new FuelProperty(energyPerMb, energyPerTick));
    }

    @Override
    public FuelProperty getFuelProperty(String fluidName) {
        return fuels.get(fluidName);
    }

    @Override
    public Map<String, FuelProperty> getFuelProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(fuels));
    }

    public void clear() {
        fuels.clear();
    }
}
