// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.device.CoolantManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.device;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/** Coolant fluids (by registry name) with their RF per 100 mB and factor, holding what is added. */
public final class CoolantManager {

    private static final Map<String, Integer> RF_100MB = new LinkedHashMap<>();
    private static final Map<String, Integer> FACTOR = new LinkedHashMap<>();

    private CoolantManager() {
    }

    public static boolean addCoolant(String fluidName, int rf100mB, int factor) {
        if (fluidName == null || rf100mB <= 0 || factor <= 0) {
            return false;
        }
        RF_100MB.put(fluidName, rf100mB);
        FACTOR.put(fluidName, factor);
        return true;
    }

    public static boolean removeCoolant(String fluidName) {
        FACTOR.remove(fluidName);
        return RF_100MB.remove(fluidName) != null;
    }

    public static Set<String> getCoolantFluids() {
        return new LinkedHashSet<>(RF_100MB.keySet());
    }

    public static boolean isValidCoolant(Fluid fluid) {
        return fluid != null && RF_100MB.containsKey(fluid.getName());
    }

    public static int getCoolantRF100mB(Fluid fluid) {
        return fluid == null ? 0 : RF_100MB.getOrDefault(fluid.getName(), 0);
    }

    public static int getCoolantRF100mB(FluidStack stack) {
        return stack == null ? 0 : getCoolantRF100mB(stack.getFluid());
    }

    public static int getCoolantFactor(Fluid fluid) {
        return fluid == null ? 0 : FACTOR.getOrDefault(fluid.getName(), 0);
    }

    public static int getCoolantFactor(FluidStack stack) {
        return stack == null ? 0 : getCoolantFactor(stack.getFluid());
    }

    public static void clear() {
        RF_100MB.clear();
        FACTOR.clear();
    }
}
