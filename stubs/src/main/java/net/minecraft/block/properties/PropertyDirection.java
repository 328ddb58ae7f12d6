// Stand-in for Minecraft 1.12.2's net.minecraft.block.properties.PropertyDirection (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Predicate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import net.minecraft.util.EnumFacing;

public class PropertyDirection extends PropertyEnum<EnumFacing> {
    protected PropertyDirection(String name, Collection<EnumFacing> values) {
        super(name, EnumFacing.class, values);
    }

    /** create: all six facings */
    public static PropertyDirection func_177714_a(String name) {
        return new PropertyDirection(name, Arrays.asList(EnumFacing.values()));
    }

    public static PropertyDirection func_177712_a(String name, Predicate<EnumFacing> filter) {
        List<EnumFacing> allowed = new ArrayList<>();
        for (EnumFacing f : EnumFacing.values()) {
            if (filter.apply(f)) {
                allowed.add(f);
            }
        }
        return new PropertyDirection(name, allowed);
    }

    public static PropertyDirection func_177713_a(String name, Collection<EnumFacing> values) {
        return new PropertyDirection(name, values);
    }
}
