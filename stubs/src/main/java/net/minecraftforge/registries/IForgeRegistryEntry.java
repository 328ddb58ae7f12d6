// Stand-in for Forge 1.12.2's net.minecraftforge.registries.IForgeRegistryEntry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.registries;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Registry entry interface whose base class keeps one name and throws on a second; a name without
 * a colon gets the active mod's id, or minecraft, as namespace, and the entry type comes from the
 * Impl type argument found by walking superclasses.
 */
public interface IForgeRegistryEntry<V> {
    V setRegistryName(ResourceLocation name);

    @Nullable
    ResourceLocation getRegistryName();

    Class<V> getRegistryType();

    /** Plain base for registry entries: keeps the name given once. */
    @SuppressWarnings("unchecked")
    abstract class Impl<T extends IForgeRegistryEntry<T>> implements IForgeRegistryEntry<T> {
        private ResourceLocation registryName;

        public final T setRegistryName(String name) {
            if (name.indexOf(':') < 0) {
                ModContainer active = Loader.instance().activeModContainer();
                name = (active == null ? "minecraft" : active.getModId()) + ":" + name;
            }
            return setRegistryName(new ResourceLocation(name));
        }

        @Override
        public final T setRegistryName(ResourceLocation name) {
            if (registryName != null) {
                throw new IllegalStateException("Attempted to set registry name with existing registry name! New: " + name
                      + " Old: " + registryName);
            }
            registryName = name;
            return (T) this;
        }

        public final T setRegistryName(String modID, String name) {
            return setRegistryName(new ResourceLocation(modID, name));
        }

        @Override
        @Nullable
        public final ResourceLocation getRegistryName() {
            return registryName;
        }

        /** The entry type named in the {@code Impl<...>} the class hierarchy extends (Item, Block, ...). */
        @Override
        public Class<T> getRegistryType() {
            for (Class<?> c = getClass(); c != null && c != Impl.class; c = c.getSuperclass()) {
                Type sup = c.getGenericSuperclass();
                if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == Impl.class) {
                    Type arg = ((ParameterizedType) sup).getActualTypeArguments()[0];
                    if (arg instanceof Class) {
                        return (Class<T>) arg;
                    }
                    if (arg instanceof ParameterizedType) {
                        return (Class<T>) ((ParameterizedType) arg).getRawType();
                    }
                }
            }
            return (Class<T>) getClass();
        }
    }
}
