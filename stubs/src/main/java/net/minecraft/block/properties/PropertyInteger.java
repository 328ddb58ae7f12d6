// Stand-in for Minecraft 1.12.2's net.minecraft.block.properties.PropertyInteger (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.collect.ImmutableSet;
import java.util.Collection;

public class PropertyInteger extends PropertyHelper<Integer> {
    private final ImmutableSet<Integer> values;

    /**
     * Minecraft throws for negative min or max not above min; this stub accepts both.
     */
    protected PropertyInteger(String name, int min, int max) {
        super(name, Integer.class);
        ImmutableSet.Builder<Integer> b = ImmutableSet.builder();
        for (int i = min; i <= max; i++) {
            b.add(i);
        }
        values = b.build();
    }

    /** create */
    public static PropertyInteger func_177719_a(String name, int min, int max) {
        return new PropertyInteger(name, min, max);
    }

    @Override
    public Collection<Integer> func_177700_c() {
        return values;
    }

    @Override
    public String func_177702_a(Integer value) {
        return value.toString();
    }
}
