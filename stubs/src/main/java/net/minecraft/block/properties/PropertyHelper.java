// Stand-in for Minecraft 1.12.2's net.minecraft.block.properties.PropertyHelper (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Optional;

/**
 * Lacks Minecraft's equals and hashCode on value class and name; properties compare by identity.
 */
public abstract class PropertyHelper<T extends Comparable<T>> implements IProperty<T> {
    private final Class<T> valueClass;
    private final String name;

    protected PropertyHelper(String name, Class<T> valueClass) {
        this.valueClass = valueClass;
        this.name = name;
    }

    @Override
    public String func_177701_a() {
        return name;
    }

    @Override
    public Class<T> func_177699_b() {
        return valueClass;
    }

    @Override
    public Optional<T> func_185929_b(String value) {
        for (T v : func_177700_c()) {
            if (func_177702_a(v).equals(value)) {
                return Optional.of(v);
            }
        }
        return Optional.absent();
    }

    @Override
    public String toString() {
        return name;
    }
}
