// Stand-in for Mekanism 1.12.2's mekanism.common.OreDictCache (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/** The ore dictionary names of a stack, looked up through Forge's ore dictionary. */
public final class OreDictCache {
    private static final Map<String, List<String>> CACHE = new HashMap<>();

    private OreDictCache() {
    }

    public static List<String> getOreDictName(ItemStack check) {
        if (check == null || check.func_190926_b()) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (int id : OreDictionary.getOreIDs(check)) {
            names.add(OreDictionary.getOreName(id));
        }
        return names;
    }

    /** Forgets cached names (the ore dictionary changed). */
    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
