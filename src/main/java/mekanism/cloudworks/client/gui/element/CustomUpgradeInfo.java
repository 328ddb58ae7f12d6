/*
 * Bundles what a GUI needs to show one upgrade id: a display key, an item, description keys and an
 * optional flattened view of its recipe mechanism. fromRegistry queries the module-type registry
 * and the mechanism-definition registry separately, so either half can be absent. A type lookup
 * that throws a RuntimeException yields an empty key, an empty stack and an empty list. An id with
 * no definition yields a null mechanism. All fields are final and set once in the constructor.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.Collections;
import java.util.List;

import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Presentation data for a custom upgrade.
 */
public final class CustomUpgradeInfo {

    public final String id;
    public final String displayKey;
    public final ItemStack item;
    public final List<String> descriptionKeys;
    /**
     * Null when the id has no mechanism definition, so readers must check it before use.
     */
    public final MachineSlotLayoutView mechanism;

    private CustomUpgradeInfo(String id, String displayKey, ItemStack item, List<String> descriptionKeys, MachineSlotLayoutView mechanism) {
        this.id = id;
        this.displayKey = displayKey;
        this.item = item;
        this.descriptionKeys = descriptionKeys;
        this.mechanism = mechanism;
    }

    static CustomUpgradeInfo create(String id, String displayKey, ItemStack item, List<String> descriptionKeys, MachineSlotLayoutView mechanism) {
        return new CustomUpgradeInfo(id, displayKey, item, descriptionKeys, mechanism);
    }

    public static CustomUpgradeInfo fromRegistry(String id) {
        MachineModuleType<?> type;
        try {
            type = CloudworksMachineModuleRegistry.type(new ResourceLocation(id));
        } catch (RuntimeException unknown) {
            type = null;
        }
        RecipeContribution definition = CloudworksNodeMechanisms.definition(new ResourceLocation(id));
        // Ports go through CloudworksThermalPlan.ports only when the definition has a thermal
        // plan. clearsThermal is true only for a mode other than PARALLEL that overrides thermal
        // while having no plan of its own. For example, a REPLACE definition with overridesThermal
        // and no plan gives true, and any PARALLEL definition gives false.
        MachineSlotLayoutView mechanism = definition == null ? null : new MachineSlotLayoutView(
              definition.thermal() == null ? definition.ports() : CloudworksThermalPlan.ports(definition.ports()), definition.required(),
              definition.installation() == RecipeContribution.Installation.PER_MACHINE, definition.mode() == RecipeContribution.RecipeMode.REPLACE,
              definition.mode() == RecipeContribution.RecipeMode.PARALLEL, definition.exclusiveGroup(),
              definition.mode() != RecipeContribution.RecipeMode.PARALLEL && definition.overridesThermal() && definition.thermal() == null);
        return new CustomUpgradeInfo(id, type == null ? "" : type.displayKey(), type == null ? ItemStack.field_190927_a : type.item(),
              type == null ? Collections.emptyList() : type.descriptionKeys(), mechanism);
    }

    public static final class MachineSlotLayoutView {

        public final MachineSlotLayout ports;
        public final int required;
        public final boolean perMachine;
        public final boolean replacesRecipes;
        public final boolean parallel;
        public final boolean clearsThermal;
        public final String exclusiveGroup;

        MachineSlotLayoutView(MachineSlotLayout ports, int required, boolean perMachine, boolean replacesRecipes, boolean parallel, String exclusiveGroup,
              boolean clearsThermal) {
            this.ports = ports;
            this.required = required;
            this.perMachine = perMachine;
            this.replacesRecipes = replacesRecipes;
            this.parallel = parallel;
            // A null group is stored as an empty string, so readers can compare groups without a
            // null check.
            this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup;
            this.clearsThermal = clearsThermal;
        }
    }
}
