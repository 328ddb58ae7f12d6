/*
 * An IC2 overclocker module that, when recipes are frozen, replaces each base recipe with a
 * sped-up copy. It also swaps in a profile with higher energy per tick and a capacity resized to
 * match. Upgrade curves are read from a fresh snapshot on each call, and each installed
 * overclocker applies the time and energy factors once more. It uses the same ic2:upgrade_slots
 * group as the storage upgrade, with four slots of 64 per machine, and stays neutral on upgrade
 * axes.
 */
package mekanism.cloudworks.common.integration.ic2;

import java.util.ArrayList;
import java.util.List;

import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.AxisContribution;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.UpgradeAxis;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.cloudworks.common.integration.CloudworksUpgradeCurves;

/** IC2 overclocker module: speeds up work and multiplies energy demand/cap. */
public final class CloudworksIc2Overclocker implements ICustomMachineModule<CloudworksIc2Overclocker> {

    private final double euToJ;

    public CloudworksIc2Overclocker(double euToJoules) {
        this.euToJ = euToJoules;
    }

    @Override
    public String installationGroup() {
        return "ic2:upgrade_slots";
    }

    @Override
    public int installationSlotsPerMachine() {
        return 4;
    }

    @Override
    public int installationItemsPerSlot() {
        return 64;
    }

    @Override
    public AxisContribution onUpgradeAxis(IMachineModule<CloudworksIc2Overclocker> module, UpgradeAxis axis) {
        // Overclockers act through recipe speed and energy demand below, not through upgrade axes.
        return AxisContribution.NEUTRAL;
    }

    @Override
    public RecipeContribution onRecipes(IMachineModule<CloudworksIc2Overclocker> module, RecipeFreezeContext ctx) {
        int count = module.getEffectiveInstalledCount();
        CloudworksUpgradeCurves.Snapshot curves = CloudworksUpgradeCurves.snapshot();
        // The time factor compounds per overclocker: a curve factor of 0.7 with two installed
        // gives 0.49.
        double timeFactor = Math.pow(curves.ic2OverclockerTime(), count);
        MachineExecutionProfile base = ctx.machine().profile();
        double energy = base.energyPerTick() / euToJ * Math.pow(curves.ic2OverclockerEnergy(), count);
        // Energy is scaled in EU, rounded to whole EU and capped at Integer.MAX_VALUE EU before
        // being converted back to joules. A zero base energy stays zero.
        energy = Math.min((long) Integer.MAX_VALUE, Math.round(energy)) * euToJ;

        List<CloudworksRecipeSpec> replacements = new ArrayList<>();
        for (CloudworksRecipeSpec spec : ctx.baseRecipes()) {
            // Recipes without their own duration fall back to the machine's cycle length.
            int duration = spec.duration() > 0 ? spec.duration() : base.totalTicks();
            int operations = operations(duration, timeFactor);
            replacements.add(spec.toBuilder(spec.id())
                  .duration(length(duration, timeFactor, operations)).operationsPerCycle(operations).build());
        }

        int ambientDuration = length(base.totalTicks(), timeFactor,
              operations(base.totalTicks(), timeFactor));
        // Keeps whatever base capacity exceeds one base cycle's draw, adds one new cycle's draw,
        // and caps the total at Integer.MAX_VALUE EU in joules.
        double capacity = Math.max(0, base.energyCapacity()
              - base.totalTicks() * base.energyPerTick()) + ambientDuration * energy;
        capacity = Math.min(Integer.MAX_VALUE * euToJ, capacity);
        MachineExecutionProfile profile = new MachineExecutionProfile(base.threads(), energy, capacity,
              ambientDuration, base.upgradePolicy(), base.lineUpgradePolicy());
        return RecipeContribution.of(RecipeContribution.Installation.PER_MACHINE,
              1, RecipeContribution.RecipeMode.REPLACE, replacements, new MachineSlotLayout())
              .withProfile(profile);
    }

    /**
     * When a scaled cycle would last under one tick, several operations are packed into one cycle.
     * Duration 1 at factor 0.3 gives ceil(3.33) = 4 operations in round(1.2) = 1 tick, and
     * duration 100 at 0.7 gives 1 operation in 70 ticks.
     */
    static int operations(int duration, double timeFactor) {
        return (int) Math.min(Integer.MAX_VALUE,
              Math.max(1, Math.ceil(1.0 / (duration * timeFactor))));
    }

    static int length(int duration, double timeFactor, int operations) {
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(duration * timeFactor * operations)));
    }
}
