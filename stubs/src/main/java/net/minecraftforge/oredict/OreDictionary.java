// Stand-in for Forge 1.12.2's net.minecraftforge.oredict.OreDictionary (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/** Ore names, their ids (in first-use order) and the stacks registered under each. */
public final class OreDictionary {
    /** A damage value matching every damage. */
    public static final int WILDCARD_VALUE = Short.MAX_VALUE;

    private static final List<String> ID_TO_NAME = new ArrayList<>();
    private static final Map<String, Integer> NAME_TO_ID = new HashMap<>();
    private static final List<NonNullList<ItemStack>> ID_TO_STACK = new ArrayList<>();

    private OreDictionary() {
    }

    public static synchronized int getOreID(String name) {
        Integer id = NAME_TO_ID.get(name);
        if (id == null) {
            id = ID_TO_NAME.size();
            ID_TO_NAME.add(name);
            NAME_TO_ID.put(name, id);
            ID_TO_STACK.add(NonNullList.func_191196_a());
        }
        return id;
    }

    public static synchronized String getOreName(int id) {
        return id >= 0 && id < ID_TO_NAME.size() ? ID_TO_NAME.get(id) : "Unknown";
    }

    public static synchronized boolean doesOreNameExist(String name) {
        return NAME_TO_ID.containsKey(name);
    }

    public static synchronized String[] getOreNames() {
        return ID_TO_NAME.toArray(new String[0]);
    }

    public static void registerOre(String name, Item ore) {
        registerOre(name, new ItemStack(ore));
    }

    public static synchronized void registerOre(String name, @Nonnull ItemStack ore) {
        if (name == null || name.isEmpty() || ore.func_190926_b()) {
            throw new IllegalArgumentException("Invalid ore dictionary registration: " + name + " -> " + ore);
        }
        ID_TO_STACK.get(getOreID(name)).add(ore.func_77946_l());
    }

    public static NonNullList<ItemStack> getOres(String name) {
        return getOres(name, true);
    }

    /** The stacks registered under the name (a copy); an unknown name gives an empty list, made an entry only if asked. */
    public static synchronized NonNullList<ItemStack> getOres(String name, boolean alwaysCreateEntry) {
        NonNullList<ItemStack> copy = NonNullList.func_191196_a();
        Integer id = alwaysCreateEntry ? Integer.valueOf(getOreID(name)) : NAME_TO_ID.get(name);
        if (id != null) {
            copy.addAll(ID_TO_STACK.get(id));
        }
        return copy;
    }

    /** The ids of every ore name the stack is registered under (wildcard entries match any damage). */
    public static synchronized int[] getOreIDs(@Nonnull ItemStack stack) {
        if (stack.func_190926_b()) {
            throw new IllegalArgumentException("Stack can not be invalid!");
        }
        List<Integer> ids = new ArrayList<>();
        for (int id = 0; id < ID_TO_STACK.size(); id++) {
            for (ItemStack ore : ID_TO_STACK.get(id)) {
                if (itemMatches(ore, stack, false)) {
                    ids.add(id);
                    break;
                }
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Same item, and same damage (or, unless strict, the target's damage is the wildcard). */
    public static boolean itemMatches(@Nonnull ItemStack target, @Nonnull ItemStack input, boolean strict) {
        if (input.func_190926_b() != target.func_190926_b()) {
            return false;
        }
        if (input.func_190926_b()) {
            return true;
        }
        return target.func_77973_b() == input.func_77973_b()
              && ((target.func_77960_j() == WILDCARD_VALUE && !strict) || target.func_77960_j() == input.func_77960_j());
    }
}
