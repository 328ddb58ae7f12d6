/*
 * Turns the multiblock thread upgrade into a Cloudworks module whose installed count multiplies a
 * machine's capacity. type builds a fresh built-in module type capped at the thread upgrade's
 * maximum installed count, attaching the upgrade item only when its stack is non-empty and its
 * item has a registry name. When recipes are frozen, onRecipes takes a factor of one plus the
 * effective installed count and either swaps the void mineral generator's recipes for scaled
 * copies or, for other machines, multiplies threads and energy capacity.
 */
package mekanism.cloudworks.common.integration.multiblockmachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.multiblockmachine.common.MultiblockMachineUpgrades;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksThreadModule implements ICustomMachineModule<CloudworksThreadModule> {

    public static final ResourceLocation ID = new ResourceLocation("cloudworks", "mek_thread");

    public static MachineModuleType<CloudworksThreadModule> type() {
        MachineModuleType<CloudworksThreadModule> module = MachineModuleType.builtInModule(
                ID,
                MultiblockMachineUpgrades.THREAD.getMaxInstalled(),
                "upgrade.thread",
                new CloudworksThreadModule()
        );
        ItemStack stack = MultiblockMachineUpgrades.THREAD.getStack();
        return stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null ? module : module.withItem(stack);
    }

    @Override
    public RecipeContribution onRecipes(IMachineModule<CloudworksThreadModule> context, RecipeFreezeContext recipes) {
        MachineExecutionProfile base = recipes.machine().profile();
        // addExact throws ArithmeticException on overflow rather than wrapping; e.g. 3 installed
        // give a factor of 4.
        int factor = Math.addExact(1, context.getEffectiveInstalledCount());
        ResourceLocation machine = recipes.machine().machine().func_77973_b().getRegistryName();
        // The void mineral generator scales its output amounts instead of its thread count.
        if (machine != null && "mekceumoremachine".equals(machine.func_110624_b())
                && "voidmineralgenerator".equals(machine.func_110623_a())) {
            // Each copy gets the base id plus _thread and its choice amount times the factor, e.g.
            // 2 with factor 4 becomes 8; REPLACE puts these in place of the base recipes.
            List<CloudworksRecipeSpec> scaled = new ArrayList<>();
            for (CloudworksRecipeSpec recipe : recipes.baseRecipes()) {
                scaled.add(recipe.editor(recipe.id() + "_thread")
                        .replaceChoiceOutputs(recipe.choiceOutputs(),
                                Math.multiplyExact(recipe.choiceAmount(), factor))
                        .build());
            }
            return RecipeContribution.of(
                    RecipeContribution.Installation.PER_MACHINE,
                    1,
                    RecipeContribution.RecipeMode.REPLACE,
                    scaled,
                    new MachineSlotLayout()
            );
        }
        // Threads and capacity scale by the factor while energy per tick, total ticks and both
        // upgrade policies stay as in the base; e.g. 4 threads and 10000 capacity with factor 4
        // give 16 and 40000.
        MachineExecutionProfile profile = new MachineExecutionProfile(
                Math.multiplyExact(base.threads(), factor),
                base.energyPerTick(),
                base.energyCapacity() * factor,
                base.totalTicks(),
                base.upgradePolicy(),
                base.lineUpgradePolicy()
        );
        // NONE with an empty list leaves recipes as they are, so only the replacement profile
        // applies.
        return RecipeContribution.of(
                RecipeContribution.Installation.PER_MACHINE,
                1,
                RecipeContribution.RecipeMode.NONE,
                Collections.emptyList(),
                new MachineSlotLayout()
        ).withProfile(profile);
    }
}
