// Stand-in for Minecraft 1.12.2's net.minecraft.entity.EntityList (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.util.ResourceLocation;

/** The entity type registry: names to entity classes, as registered by the host. */
public class EntityList {
    private static final Map<ResourceLocation, Class<? extends Entity>> BY_NAME = new HashMap<>();
    private static final Map<Class<? extends Entity>, ResourceLocation> BY_CLASS = new HashMap<>();

    static {
        // vanilla's living entity names (no classes of their own here: only the names are known)
        for (String name : new String[]{"zombie", "skeleton", "creeper", "spider", "enderman", "blaze", "ghast",
              "zombie_pigman", "wither_skeleton", "slime", "witch", "guardian", "squid", "cow", "pig", "sheep", "chicken"}) {
            BY_NAME.put(new ResourceLocation("minecraft", name), EntityLiving.class);
        }
    }

    public static void register(ResourceLocation name, Class<? extends Entity> type) {
        BY_NAME.put(name, type);
        BY_CLASS.put(type, name);
    }

    /** isRegistered */
    public static boolean func_180125_b(ResourceLocation name) {
        return BY_NAME.containsKey(name);
    }

    /** getKey of a class */
    @Nullable
    public static ResourceLocation func_191306_a(Class<? extends Entity> type) {
        return BY_CLASS.get(type);
    }

    /** getKey of an entity */
    @Nullable
    public static ResourceLocation func_191301_a(Entity entity) {
        return BY_CLASS.get(entity.getClass());
    }

    /** getClass */
    @Nullable
    public static Class<? extends Entity> func_192839_a(ResourceLocation name) {
        return BY_NAME.get(name);
    }
}
