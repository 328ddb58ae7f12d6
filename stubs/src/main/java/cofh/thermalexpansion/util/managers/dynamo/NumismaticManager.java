// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.dynamo.NumismaticManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.dynamo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;

/** Numismatic Dynamo fuels (coins) and gem fuels (the gem augment), holding what is added. */
public final class NumismaticManager {

    private static final Map<ComparableItemStack, Integer> FUELS = new LinkedHashMap<>();
    private static final Map<ComparableItemStack, Integer> GEM_FUELS = new LinkedHashMap<>();

    private NumismaticManager() {
    }

    public static boolean addFuel(ItemStack stack, int energy) {
        if (stack == null || stack.func_190926_b() || energy <= 0) {
            return false;
        }
        FUELS.put(new ComparableItemStack(stack), energy);
        return true;
    }

    public static boolean removeFuel(ItemStack stack) {
        return stack != null && FUELS.remove(new ComparableItemStack(stack)) != null;
    }

    public static Set<ComparableItemStack> getFuels() {
        return new LinkedHashSet<>(FUELS.keySet());
    }

    /** RF one item gives, or 0 when it is no fuel. */
    public static int getFuelEnergy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? 0 : FUELS.getOrDefault(new ComparableItemStack(stack), 0);
    }

    public static boolean addGemFuel(ItemStack stack, int energy) {
        if (stack == null || stack.func_190926_b() || energy <= 0) {
            return false;
        }
        GEM_FUELS.put(new ComparableItemStack(stack), energy);
        return true;
    }

    public static Set<ComparableItemStack> getGemFuels() {
        return new LinkedHashSet<>(GEM_FUELS.keySet());
    }

    public static int getGemFuelEnergy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? 0 : GEM_FUELS.getOrDefault(new ComparableItemStack(stack), 0);
    }

    public static void clear() {
        FUELS.clear();
        GEM_FUELS.clear();
    }
}
