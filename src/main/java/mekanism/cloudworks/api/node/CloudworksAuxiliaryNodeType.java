/*
 * Describes an auxiliary node definition: its id, translation key, targeting mode, display item,
 * range and target limits, a filter over machine stacks, the module it contributes and its ports.
 * Every instance is built through the one private constructor, and the static factories and
 * withItem all call it, so the null, source-acceptance and limit checks run for each. All fields
 * are final and the port list is an unmodifiable copy, so a definition does not change once built.
 */
package mekanism.cloudworks.api.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * An adjacent or linked Cloudworks auxiliary that depends on a primary Machine Node.
 *
 * <p>Targeted auxiliaries may declare additional ports.
 */
public final class CloudworksAuxiliaryNodeType {

    /**
     * The factory used picks this value: area sets AREA, lineWide sets LINE_WIDE and linked sets
     * LINKED.
     */
    public enum Targeting {
        LINKED,
        LINE_WIDE,
        AREA
    }

    /**
     * Narrows Predicate to ItemStack so that a lambda taking a machine stack can be passed as the
     * filter.
     */
    @FunctionalInterface
    public interface TargetFilter extends Predicate<ItemStack> {
        @Override
        boolean test(ItemStack machine);
    }

    private final ResourceLocation id;
    private final String translationKey;
    private final Targeting targeting;
    private final ItemStack item;
    private final int range;
    private final int maxTargets;
    private final TargetFilter targetFilter;
    private final MachineModuleType<?> module;
    private final List<CloudworksPortDefinition> ports;

    private CloudworksAuxiliaryNodeType(
            ResourceLocation id,
            String translationKey,
            Targeting targeting,
            ItemStack item,
            int range,
            int maxTargets,
            TargetFilter targetFilter,
            MachineModuleType<?> module,
            List<CloudworksPortDefinition> ports
    ) {
        this.id = Objects.requireNonNull(id);
        this.translationKey = Objects.requireNonNull(translationKey);
        this.targeting = Objects.requireNonNull(targeting);
        // A null item is replaced by ItemStack.field_190927_a, so the item field is never null and
        // item() can call func_77946_l on it without a check.
        this.item = item == null ? ItemStack.field_190927_a : item.func_77946_l();
        this.range = range;
        this.maxTargets = maxTargets;
        this.targetFilter = Objects.requireNonNull(targetFilter);
        // The module is null-checked before acceptsSource is called on it, so a missing module
        // fails here with an explicit NullPointerException.
        this.module = Objects.requireNonNull(module);
        // Only modules that accept MachineModuleSource.AUXILIARY_NODE may back an auxiliary. Any
        // other module is rejected before the limits are checked.
        if (!module.acceptsSource(MachineModuleSource.AUXILIARY_NODE)) {
            throw new IllegalArgumentException("Module does not accept auxiliary sources");
        }
        // Zero is allowed for both limits. lineWide and linked always pass a range of 0.
        if (range < 0 || maxTargets < 0) {
            throw new IllegalArgumentException("Invalid auxiliary limits");
        }
        // A null port list becomes an empty list. Otherwise the list is copied, so later edits to
        // the caller's list do not reach this definition.
        this.ports = ports == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ports));
    }

    /** Creates a range and target-limited auxiliary node definition. */
    public static CloudworksAuxiliaryNodeType area(
            ResourceLocation id,
            String translationKey,
            ItemStack item,
            int range,
            int maxTargets,
            TargetFilter targetFilter,
            MachineModuleType<?> module,
            List<CloudworksPortDefinition> ports
    ) {
        return new CloudworksAuxiliaryNodeType(id, translationKey, Targeting.AREA, item, range, maxTargets, targetFilter,
                module, ports);
    }

    /** Creates an area auxiliary definition with a max target count of zero and no ports. */
    public static CloudworksAuxiliaryNodeType area(
            ResourceLocation id,
            String translationKey,
            ItemStack item,
            int range,
            TargetFilter targetFilter,
            MachineModuleType<?> module
    ) {
        // Delegates with maxTargets 0 and an empty port list, so these values go through the same
        // checks as the full overload.
        return area(id, translationKey, item, range, 0, targetFilter, module, Collections.emptyList());
    }

    /** Creates a contiguous-host-line auxiliary definition. */
    public static CloudworksAuxiliaryNodeType lineWide(
            ResourceLocation id,
            String translationKey,
            ItemStack item,
            int maxTargets,
            TargetFilter targetFilter,
            MachineModuleType<?> module,
            List<CloudworksPortDefinition> ports
    ) {
        return new CloudworksAuxiliaryNodeType(id, translationKey, Targeting.LINE_WIDE, item, 0, maxTargets,
                targetFilter, module, ports);
    }

    /** Creates an explicitly linked auxiliary definition. */
    public static CloudworksAuxiliaryNodeType linked(
            ResourceLocation id,
            String translationKey,
            ItemStack item,
            int maxTargets,
            TargetFilter targetFilter,
            MachineModuleType<?> module,
            List<CloudworksPortDefinition> ports
    ) {
        return new CloudworksAuxiliaryNodeType(id, translationKey, Targeting.LINKED, item, 0,
                maxTargets, targetFilter, module, ports);
    }

    /** Returns a copy presented by another item variant of the same logical auxiliary. */
    public CloudworksAuxiliaryNodeType withItem(ItemStack stack) {
        // Reuses every other field, so the copy keeps this definition's id, targeting, limits,
        // filter, module and ports. The constructor checks them again.
        return new CloudworksAuxiliaryNodeType(id, translationKey, targeting, stack, range, maxTargets, targetFilter,
                module, ports);
    }

    public ResourceLocation id() {
        return id;
    }
    public String translationKey() {
        return translationKey;
    }
    public Targeting targeting() {
        return targeting;
    }
    public ItemStack item() {
        return item.func_77946_l();
    }
    public int range() {
        return range;
    }
    public int maxTargets() {
        return maxTargets;
    }
    public TargetFilter targetFilter() {
        return targetFilter;
    }
    public MachineModuleType<?> module() {
        return module;
    }
    public List<CloudworksPortDefinition> ports() {
        return ports;
    }
    public boolean accepts(ItemStack machine) {
        return targetFilter.test(machine);
    }
}
