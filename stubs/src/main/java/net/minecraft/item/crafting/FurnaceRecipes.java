// Stand-in for Minecraft 1.12.2's net.minecraft.item.crafting.FurnaceRecipes (outside code, served by no registry): only what the mod calls.
package net.minecraft.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.item.ItemStack;

/** The smelting list: holds exactly the recipes added to it. */
public class FurnaceRecipes {
    private static final FurnaceRecipes INSTANCE = new FurnaceRecipes();

    private final Map<ItemStack, ItemStack> smeltingList = new LinkedHashMap<>();
    private final Map<ItemStack, Float> experienceList = new LinkedHashMap<>();

    /** instance */
    public static FurnaceRecipes func_77602_a() {
        return INSTANCE;
    }

    /** addSmeltingRecipe */
    public void func_151394_a(ItemStack input, ItemStack output, float experience) {
        smeltingList.put(input, output);
        experienceList.put(output, experience);
    }

    /** getSmeltingResult: matches item and metadata (32767 = any). */
    public ItemStack func_151395_a(ItemStack input) {
        for (Map.Entry<ItemStack, ItemStack> e : smeltingList.entrySet()) {
            ItemStack key = e.getKey();
            if (key.func_77973_b() == input.func_77973_b() && (key.func_77960_j() == 32767 || key.func_77960_j() == input.func_77960_j())) {
                return e.getValue();
            }
        }
        return ItemStack.field_190927_a;
    }

    /** getSmeltingList */
    public Map<ItemStack, ItemStack> func_77599_b() {
        return smeltingList;
    }
}
