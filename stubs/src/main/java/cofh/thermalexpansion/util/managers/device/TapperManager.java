// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.device.TapperManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.device;

import java.util.LinkedHashMap;
import java.util.Map;

import cofh.core.inventory.ComparableItemStack;
import cofh.core.util.ItemWrapper;
import gnu.trove.map.hash.TObjectIntHashMap;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Arboreal Extractor tables: log -> fluid per cycle, and fertilizer -> multiplier, holding what is added. */
public final class TapperManager {

    // The mod reads these two tables by reflection under these names.
    private static Map<ItemWrapper, FluidStack> itemMap = new LinkedHashMap<>();
    private static TObjectIntHashMap<ComparableItemStack> fertilizerMap = new TObjectIntHashMap<>();

    private TapperManager() {
    }

    public static boolean addStandardMapping(ItemStack log, FluidStack fluid) {
        if (log == null || log.func_190926_b() || fluid == null) {
            return false;
        }
        itemMap.put(new ItemWrapper(log), fluid.copy());
        return true;
    }

    public static boolean addFertilizer(ItemStack fertilizer, int multiplier) {
        if (fertilizer == null || fertilizer.func_190926_b() || multiplier <= 0) {
            return false;
        }
        fertilizerMap.put(new ComparableItemStack(fertilizer), multiplier);
        return true;
    }

    public static boolean mappingExists(ItemStack log) {
        return log != null && !log.func_190926_b() && itemMap.containsKey(new ItemWrapper(log));
    }

    /** A copy of the fluid one cycle on this log gives, or null. */
    public static FluidStack getFluid(ItemStack log) {
        if (log == null || log.func_190926_b()) {
            return null;
        }
        FluidStack fluid = itemMap.get(new ItemWrapper(log));
        return fluid == null ? null : fluid.copy();
    }

    public static int getFertilizerMultiplier(ItemStack fertilizer) {
        return fertilizer == null || fertilizer.func_190926_b() ? 0 : fertilizerMap.get(new ComparableItemStack(fertilizer));
    }

    public static void clear() {
        itemMap.clear();
        fertilizerMap.clear();
    }
}
