// Stand-in for Mekanism 1.12.2's mekanism.api.infuse.InfuseRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.infuse;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

/** Holds the infuse types and the items that give them, as registered. */
public final class InfuseRegistry {
    private static final Map<String, InfuseType> INFUSE_TYPES = new LinkedHashMap<>();
    private static final Map<ItemStack, InfuseObject> INFUSE_OBJECTS = new LinkedHashMap<>();

    static {
        // the infuse types Mekanism itself registers at its start
        for (String name : new String[]{"CARBON", "TIN", "DIAMOND", "REDSTONE", "FUNGI", "OBSIDIAN", "BIO"}) {
            registerInfuseType(new InfuseType(name, new net.minecraft.util.ResourceLocation("mekanism", "blocks/infuse/" + name.toLowerCase())));
        }
    }

    private InfuseRegistry() {
    }

    /** Registers the type, or returns the one already registered under its name. */
    public static InfuseType registerInfuseType(InfuseType type) {
        InfuseType existing = INFUSE_TYPES.get(type.name);
        if (existing != null) {
            return existing;
        }
        INFUSE_TYPES.put(type.name, type);
        return type;
    }

    public static InfuseType get(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals("null")) {
            return null;
        }
        return INFUSE_TYPES.get(name);
    }

    public static boolean contains(String name) {
        return get(name) != null;
    }

    public static void registerInfuseObject(ItemStack stack, InfuseObject object) {
        if (getObject(stack) == null) {
            INFUSE_OBJECTS.put(stack, object);
        }
    }

    /** The infuse object whose item (and metadata, unless wildcard 32767) matches the stack. */
    public static InfuseObject getObject(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        for (Map.Entry<ItemStack, InfuseObject> entry : INFUSE_OBJECTS.entrySet()) {
            ItemStack key = entry.getKey();
            if (key.func_77973_b() == stack.func_77973_b()
                  && (key.func_77960_j() == 32767 || key.func_77960_j() == stack.func_77960_j())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static Map<ItemStack, InfuseObject> getObjectMap() {
        return INFUSE_OBJECTS;
    }

    public static Map<String, InfuseType> getInfuseMap() {
        return INFUSE_TYPES;
    }
}
