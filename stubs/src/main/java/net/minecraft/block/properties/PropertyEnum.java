// Stand-in for Minecraft 1.12.2's net.minecraft.block.properties.PropertyEnum (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import net.minecraft.util.IStringSerializable;

public class PropertyEnum<T extends Enum<T> & IStringSerializable> extends PropertyHelper<T> {
    private final ImmutableSet<T> values;

    /**
     * Unlike Minecraft, which throws IllegalArgumentException when two allowed values share a
     * name, this stub keeps both; parsing then returns the first in order.
     */
    protected PropertyEnum(String name, Class<T> valueClass, Collection<T> allowed) {
        super(name, valueClass);
        values = ImmutableSet.copyOf(allowed);
    }

    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177709_a(String name, Class<T> clazz) {
        return new PropertyEnum<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177708_a(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> allowed = new ArrayList<>();
        for (T v : clazz.getEnumConstants()) {
            if (filter.apply(v)) {
                allowed.add(v);
            }
        }
        return new PropertyEnum<>(name, clazz, allowed);
    }

    @SafeVarargs
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177706_a(String name, Class<T> clazz, T... allowed) {
        return new PropertyEnum<>(name, clazz, Arrays.asList(allowed));
    }

    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177707_a(String name, Class<T> clazz, Collection<T> allowed) {
        return new PropertyEnum<>(name, clazz, allowed);
    }

    @Override
    public Collection<T> func_177700_c() {
        return values;
    }

    @Override
    public String func_177702_a(T value) {
        return value.func_176610_l();
    }
}
