/*
 * Keeps the registry of machine module types, keyed by id in insertion order, that the other
 * upgrade code reads. freezeAndRegister fills it in one pass. Types drained from the API go in
 * first. Built-in speed, energy, environment and Mekanism module types follow and take only ids
 * that are still free. A final check ensures no two types share an item template. If any step
 * fails, the map goes back to its earlier contents. typeForItem, type, isKnown and snapshot all
 * read the same static map, so they see built-ins only after freezeAndRegister has run.
 */
package mekanism.cloudworks.common.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.UpgradeAxis;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.common.Upgrade;
import mekanism.common.util.UpgradeUtils;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksMachineModuleRegistry {
    /**
     * Shared mutable state for every static method here. Insertion order decides which custom
     * template typeForItem tries first and the order that snapshot returns.
     */
    private static final Map<ResourceLocation, MachineModuleType> TYPES = new LinkedHashMap<>();

    private CloudworksMachineModuleRegistry() {}

    public static void freezeAndRegister() {
        // Copy taken before any change, so a failed pass can restore the map exactly as it was.
        Map<ResourceLocation, MachineModuleType> checkpoint = new LinkedHashMap<>(TYPES);
        try {
            CloudworksAPI.freezeAndDrainMachineModules(type -> {
                // An id already in the map is rejected rather than overwritten, whether it came
                // from an earlier call or from earlier in this drain.
                if (TYPES.containsKey(type.id())) {
                    throw new IllegalArgumentException("Duplicate machine module type: " + type.id());
                }
                TYPES.put(type.id(), type);
            });
            // putIfAbsent lets a drained type with the same id take precedence over the built-in
            // default.
            TYPES.putIfAbsent(MachineModuleType.SPEED_ID, MachineModuleType.speed());
            TYPES.putIfAbsent(MachineModuleType.ENERGY_ID, MachineModuleType.energy());
            seedEnvironment(MachineModuleType.lavaHeat(), "cloud_lava_heat_simulation_card");
            seedEnvironment(MachineModuleType.height(), "cloud_height_simulation_card");
            TYPES.putIfAbsent(MachineModuleType.MEK_SPEED_MODULE_ID, bindModuleItem(MachineModuleType.builtInAxisModule(
                    MachineModuleType.MEK_SPEED_MODULE_ID, 8,
                    "upgrade.cloudworks.mekanism_speed_upgrade", UpgradeAxis.SPEED), Upgrade.SPEED));
            TYPES.putIfAbsent(MachineModuleType.MEK_ENERGY_MODULE_ID, bindModuleItem(MachineModuleType.builtInAxisModule(
                    MachineModuleType.MEK_ENERGY_MODULE_ID, 8,
                    "upgrade.cloudworks.mekanism_energy_upgrade", UpgradeAxis.ENERGY), Upgrade.ENERGY));
            for (MachineModuleType environment : MachineModuleType.environmentSources())
                TYPES.putIfAbsent(environment.id(), environment);
            // Runs last, so API types and built-ins are checked together.
            validateBindings();
        } catch (RuntimeException failure) {
            // Rolls back on any RuntimeException, including the duplicate and binding checks,
            // before rethrowing it to the caller.
            TYPES.clear();
            TYPES.putAll(checkpoint);
            throw failure;
        }
    }

    private static void validateBindings() {
        List<MachineModuleType> bound = new ArrayList<>();
        for (MachineModuleType type : TYPES.values())
            if (type.slot() == MachineModuleType.Slot.CUSTOM && !type.item().func_190926_b()) bound.add(type);
        // Compares every pair once, so n bound types need n(n-1)/2 checks. The first matching pair
        // throws.
        for (int first = 0; first < bound.size(); first++) {
            for (int second = first + 1; second < bound.size(); second++) {
                if (same(bound.get(first).item(), bound.get(second).item()))
                    throw new IllegalArgumentException("Custom module item identifies two types: "
                            + bound.get(first).id() + " and " + bound.get(second).id());
            }
        }
        validateUpgradeItemBindings();
    }

    public static void validateUpgradeItemBindings() {
        for (MachineModuleType type : TYPES.values()) {
            // Uses the same filter as validateBindings: only custom types with a bound template
            // are checked against the native upgrade items.
            if (type.slot() != MachineModuleType.Slot.CUSTOM || type.item().func_190926_b()) continue;
            if (CloudworksUpgradeItems.local().typeOf(type.item()) != null)
                throw new IllegalArgumentException("Custom module item already identifies a native slot: " + type.id());
        }
    }

    /** Resolves the module type of a stack: untagged simulation cards first, then custom module templates; null if none. */
    public static ResourceLocation typeForItem(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return null;
        ResourceLocation itemId = stack.func_77973_b().getRegistryName();
        // Simulation cards are recognised by registry name alone. This applies only when the stack
        // is untagged and the card's type has been registered.
        if (itemId != null && "cloudworks".equals(itemId.func_110624_b()) && !stack.func_77942_o()) {
            String path = itemId.func_110623_a();
            if (path.equals("cloud_lava_heat_simulation_card") && TYPES.containsKey(MachineModuleType.LAVA_HEAT_ID))
                return MachineModuleType.LAVA_HEAT_ID;
            if (path.equals("cloud_height_simulation_card") && TYPES.containsKey(MachineModuleType.HEIGHT_ID))
                return MachineModuleType.HEIGHT_ID;
        }
        // validateBindings rejects custom templates that compare equal under these same two
        // checks, so after a successful freeze at most one type can match.
        for (MachineModuleType type : TYPES.values()) {
            if (type.slot() != MachineModuleType.Slot.CUSTOM) continue;
            ItemStack template = type.item();
            if (!template.func_190926_b() && ItemStack.func_179545_c(stack, template)
                    && ItemStack.func_77970_a(stack, template)) return type.id();
        }
        return null;
    }

    private static void seedEnvironment(MachineModuleType type, String path) {
        // The card is looked up in the item registry. If it is missing, the type is still
        // registered, just without a template.
        Item card = Item.field_150901_e.func_82594_a(new ResourceLocation("cloudworks", path));
        if (card != null && card != Items.field_190931_a) type = type.withItem(new ItemStack(card));
        TYPES.putIfAbsent(type.id(), type);
    }

    private static boolean same(ItemStack first, ItemStack second) {
        // Returns false when either stack passes the func_190926_b test, so unbound templates
        // never count as equal.
        return !first.func_190926_b() && !second.func_190926_b() && ItemStack.func_179545_c(first, second)
                && ItemStack.func_77970_a(first, second);
    }

    public static MachineModuleType type(ResourceLocation id) { return TYPES.get(id); }

    private static MachineModuleType<MachineModuleType.EmptyModule> bindModuleItem(
            MachineModuleType<MachineModuleType.EmptyModule> module, Upgrade upgrade) {
        // Any Throwable from UpgradeUtils.getStack, not only exceptions, leaves the module
        // registered without an item.
        try {
            ItemStack stack = UpgradeUtils.getStack(upgrade);
            return stack.func_190926_b() ? module : module.withItem(stack);
        } catch (Throwable unavailable) {
            return module;
        }
    }

    public static boolean isKnown(ResourceLocation id) { return TYPES.containsKey(id); }
    public static Map<ResourceLocation, MachineModuleType> snapshot() {
        // Because this is a copy, later registry changes do not show up in an earlier snapshot.
        return Collections.unmodifiableMap(new LinkedHashMap<>(TYPES));
    }

    public static void resetForTests() {
        // Also resets CloudworksNodeMechanisms, so both registries are cleared together.
        TYPES.clear();
        CloudworksNodeMechanisms.resetForTests();
    }
}
