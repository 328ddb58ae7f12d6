// Stand-in for Minecraft 1.12.2's net.minecraft.block.state.BlockStateContainer (outside code, served by no registry): only what the mod calls.
package net.minecraft.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

/** Every combination of a block's property values, one shared state object per combination. */
public class BlockStateContainer {
    private final Block block;
    private final ImmutableList<IProperty<?>> properties;
    private final ImmutableList<IBlockState> validStates;
    private final Map<Map<IProperty<?>, Comparable<?>>, StateImplementation> byValues = new HashMap<>();

    /**
     * Minecraft checks each property's name and value count and throws on bad ones; this stub
     * checks neither.
     */
    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        // Minecraft sorts properties by name; this stub keeps argument order, which changes the
        // order of valid states and of state toString, though the first state still takes each
        // property's first value.
        this.properties = ImmutableList.copyOf(properties);
        List<Map<IProperty<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (IProperty<?> property : properties) {
            List<Map<IProperty<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<IProperty<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.func_177700_c()) {
                    Map<IProperty<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        ImmutableList.Builder<IBlockState> states = ImmutableList.builder();
        for (Map<IProperty<?>, Comparable<?>> combo : combos) {
            StateImplementation state = createState(block, ImmutableMap.copyOf(combo));
            byValues.put(combo, state);
            states.add(state);
        }
        this.validStates = states.build();
    }

    protected StateImplementation createState(Block block, ImmutableMap<IProperty<?>, Comparable<?>> values) {
        return new StateImplementation(block, values);
    }

    /** getValidStates */
    public ImmutableList<IBlockState> func_177619_a() {
        return validStates;
    }

    /** getBaseState: the first combination. */
    public IBlockState func_177621_b() {
        return validStates.get(0);
    }

    /** getBlock */
    public Block func_177622_c() {
        return block;
    }

    /** getProperties */
    public Collection<IProperty<?>> func_177623_d() {
        return properties;
    }

    /** getProperty by name */
    public IProperty<?> func_185920_a(String name) {
        for (IProperty<?> p : properties) {
            if (p.func_177701_a().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public class StateImplementation implements IBlockState {
        private final Block block;
        private final ImmutableMap<IProperty<?>, Comparable<?>> values;

        protected StateImplementation(Block block, ImmutableMap<IProperty<?>, Comparable<?>> values) {
            this.block = block;
            this.values = values;
        }

        @Override
        public Block func_177230_c() {
            return block;
        }

        @Override
        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block.func_176194_O());
            }
            if (!property.func_177700_c().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on block " + block + ", it is not an allowed value");
            }
            Map<IProperty<?>, Comparable<?>> m = new LinkedHashMap<>(values);
            m.put(property, value);
            return byValues.get(m);
        }

        @Override
        public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block.func_176194_O());
            }
            return property.func_177699_b().cast(value);
        }

        @Override
        public <T extends Comparable<T>> IBlockState func_177231_a(IProperty<T> property) {
            List<T> all = new ArrayList<>(property.func_177700_c());
            T current = func_177229_b(property);
            return func_177226_a(property, all.get((all.indexOf(current) + 1) % all.size()));
        }

        @Override
        public Collection<IProperty<?>> func_177227_a() {
            return values.keySet();
        }

        @Override
        public ImmutableMap<IProperty<?>, Comparable<?>> func_177228_b() {
            return values;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(String.valueOf(block.getRegistryName()));
            if (!values.isEmpty()) {
                b.append('[');
                boolean first = true;
                for (Map.Entry<IProperty<?>, Comparable<?>> e : values.entrySet()) {
                    b.append(first ? "" : ",").append(e.getKey().func_177701_a()).append('=').append(e.getValue());
                    first = false;
                }
                b.append(']');
            }
            return b.toString();
        }
    }

    @Override
    public String toString() {
        return block + "" + properties;
    }
}
