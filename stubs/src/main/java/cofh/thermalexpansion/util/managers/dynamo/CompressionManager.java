// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.dynamo.CompressionManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.dynamo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fluids.FluidStack;

/** Compression Dynamo fuels (fluids), holding what is added. */
public final class CompressionManager {

    private static final Map<String, Integer> FUELS = new LinkedHashMap<>();

    private CompressionManager() {
    }

    /** energy = RF per 1000 mB of the fluid (by registry name). */
    public static boolean addFuel(String fluidName, int energy) {
        if (fluidName == null || energy <= 0) {
            return false;
        }
        FUELS.put(fluidName, energy);
        return true;
    }

    public static boolean removeFuel(String fluidName) {
        return FUELS.remove(fluidName) != null;
    }

    public static Set<String> getFuels() {
        return new LinkedHashSet<>(FUELS.keySet());
    }

    /** RF per 1000 mB of the stack's fluid, or 0 when it is no fuel. */
    public static int getFuelEnergy(FluidStack stack) {
        return stack == null || stack.getFluid() == null ? 0 : FUELS.getOrDefault(stack.getFluid().getName(), 0);
    }

    public static void clear() {
        FUELS.clear();
    }
}
