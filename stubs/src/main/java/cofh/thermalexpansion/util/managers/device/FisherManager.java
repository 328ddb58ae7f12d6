// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.device.FisherManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.device;

import java.util.ArrayList;
import java.util.List;

import cofh.core.inventory.ComparableItemStack;
import gnu.trove.map.hash.TObjectIntHashMap;

import net.minecraft.item.ItemStack;

/** Fisher tables: weighted fish and bait multipliers, holding what is added. */
public final class FisherManager {

    // The mod reads these three tables by reflection under these names.
    private static TObjectIntHashMap<ComparableItemStack> baitMap = new TObjectIntHashMap<>();
    private static List<ItemStack> fishList = new ArrayList<>();
    private static List<Integer> weightList = new ArrayList<>();

    private FisherManager() {
    }

    public static boolean addFish(ItemStack fish, int weight) {
        if (fish == null || fish.func_190926_b() || weight <= 0) {
            return false;
        }
        fishList.add(fish.func_77946_l());
        weightList.add(weight);
        return true;
    }

    public static boolean addBait(ItemStack bait, int multiplier) {
        if (bait == null || bait.func_190926_b() || multiplier <= 0) {
            return false;
        }
        baitMap.put(new ComparableItemStack(bait), multiplier);
        return true;
    }

    public static int getBaitMultiplier(ItemStack bait) {
        return bait == null || bait.func_190926_b() ? 0 : baitMap.get(new ComparableItemStack(bait));
    }

    public static void clear() {
        baitMap.clear();
        fishList.clear();
        weightList.clear();
    }
}
