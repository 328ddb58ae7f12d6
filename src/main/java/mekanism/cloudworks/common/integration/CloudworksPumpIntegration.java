/*
 * Registers an electric-pump machine with Cloudworks and gives it a filter module. register sizes
 * the execution profile and the single fluid output port by the process count, then attaches a
 * pump recipe adapter built with that same count. When recipes are frozen, the filter finds that
 * adapter on the machine again to read the count back, and swaps the machine's recipe set for the
 * filtered pump recipes. The filter's onRecipes therefore relies on register having already run
 * for the same machine.
 */
package mekanism.cloudworks.common.integration;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.cloudworks.common.recipe.CloudworksPumpRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksPumpRecipes;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.common.Upgrade;
import mekanism.common.block.states.BlockStateMachine;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksPumpIntegration {

    public static final ResourceLocation FILTER = new ResourceLocation("cloudworks", "mek_filter");

    private CloudworksPumpIntegration() {
    }

    public static void register(ItemStack ioModel, int processes, MachineIdentityPolicy identityPolicy) {
        // Pump usage and storage both scale linearly with processes; for example, 4 processes give
        // four times the electric pump's usage and four times its storage.
        MachineExecutionProfile profile = new MachineExecutionProfile(
              1,
              BlockStateMachine.MachineType.ELECTRIC_PUMP.getUsage() * processes,
              BlockStateMachine.MachineType.ELECTRIC_PUMP.getStorage() * processes,
              20);
        // The one output port holds 10_000 per process, so 3 processes give a capacity of 30,000.
        MachineSlotLayout slots = new MachineSlotLayout()
              .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000 * processes);
        CloudworksAPI.registerMachine(ioModel, profile, slots, new CloudworksPumpRecipeAdapter(processes), identityPolicy);
        // filter() builds a new module type on every call, so this registers a freshly built
        // filter.
        CloudworksAPI.acceptMachineUpgrade(ioModel, filter(), 1);
    }

    public static MachineModuleType<Filter> filter() {
        // The module is always created; the upgrade item is attached only when the representative
        // stack passes the checks below.
        MachineModuleType<Filter> module = MachineModuleType.builtInModule(FILTER, 1, "upgrade.filter", new Filter());
        try {
            ItemStack representative = Upgrade.FILTER.getStack();
            // Falls back to the bare module when the stack passes func_190926_b or when its item
            // has no registry name.
            return representative.func_190926_b() || representative.func_77973_b().getRegistryName() == null
                  ? module
                  : module.withItem(representative);
        } catch (final LinkageError notYetAvailable) {
            // Fall back to the bare module when the upgrade item cannot be linked
            return module;
        }
    }

    public static final class Filter implements ICustomMachineModule<Filter> {

        @Override
        public RecipeContribution onRecipes(final IMachineModule<Filter> module, final RecipeFreezeContext context) {
            // Reads the process count from the first CloudworksPumpRecipeAdapter on the machine. A
            // machine without one, such as a machine not set up through register, makes this throw
            // instead of producing recipes.
            int processes = CloudworksMachineAdapters.getAll(context.machine().machine()).stream()
                  .filter(CloudworksPumpRecipeAdapter.class::isInstance)
                  .mapToInt(adapter -> ((CloudworksPumpRecipeAdapter) adapter).processes())
                  .findFirst()
                  .orElseThrow(() -> new IllegalArgumentException("FILTER has no pump contract"));
            // The contribution is per machine with an empty slot layout, so it adds no ports and
            // only replaces the recipe set with the count-matched pump recipes.
            return RecipeContribution.of(
                  RecipeContribution.Installation.PER_MACHINE,
                  1,
                  RecipeContribution.RecipeMode.REPLACE,
                  CloudworksPumpRecipes.recipes(processes, true),
                  new MachineSlotLayout());
        }
    }
}
