/*
 * Checks that custom modules sharing an installation group fit into the slots of a given number of
 * machines. The slots each module needs are summed per group. The total is compared with machines
 * times the smallest slots-per-machine that any member of the group declares.
 */
package mekanism.cloudworks.common.upgrade;

import java.util.HashMap;
import java.util.Map;

import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.MachineModuleType;

import net.minecraft.util.ResourceLocation;

/** Checks that modules sharing an installation group fit into the machines' shared slots. */
public final class CloudworksModuleInstallations {
    private CloudworksModuleInstallations() {}

    public static void validate(long machines, Map<ResourceLocation, Long> counts) {
        Map<String, Long> occupied = new HashMap<>();
        Map<String, Long> capacities = new HashMap<>();
        counts.forEach((id, amount) -> {
            MachineModuleType<?> type = CloudworksMachineModuleRegistry.type(id);
            // Unknown ids and zero or negative counts are skipped, not rejected.
            if (type == null || amount <= 0L) return;
            ICustomMachineModule<?> module = type.module();
            String group = module.installationGroup();
            if (group.isEmpty()) return;
            int stack = module.installationItemsPerSlot();
            int slots = module.installationSlotsPerMachine();
            if (stack < 1 || slots < 1)
                throw new IllegalArgumentException("Invalid shared installation contract");
            // Ceiling division: 10 items at 4 per slot give 1 + 9 / 4 = 3 slots.
            long required = 1L + (amount - 1L) / stack;
            // addExact and multiplyExact throw ArithmeticException on overflow instead of
            // wrapping.
            occupied.merge(group, required, Math::addExact);
            capacities.merge(group, Math.multiplyExact(machines, (long)slots), Math::min);
        });
        occupied.forEach((group, used) -> {
            // Example: 2 machines with 1 slot each give a capacity of 2, so needing 3 slots throws
            // this message key.
            if (used > capacities.get(group)) throw new IllegalArgumentException("cloudworks.error.upgrade_slots_full");
        });
    }
}
