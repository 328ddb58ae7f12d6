/*
 * Runs item-to-energy generator recipes for a machine node. The adapter picks a recipe by matching
 * the node's input items and consumes that recipe's item count once per tick. It also reports how
 * much energy the stored items can yield. A frozen view can capture every recipe as an
 * item-to-energy batch, sorted by signature, but it gives up entirely if any recipe is invalid or
 * fails to freeze. Reservation, completion, cancel and restore do no work, and the frozen
 * generation plan is a constant 0.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.CloudworksGenerationContext;
import mekanism.cloudworks.api.CloudworksGenerationPlan;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.common.recipe.ItemStackToEnergyRecipe;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.EnergyOutput;

import net.minecraft.item.ItemStack;

public final class CloudworksItemGeneratorAdapter implements SpecialMachineAdapter,
      CloudworksEnergyGenerator,
      CloudworksAsyncRecipeAdmission.FreezableView {

    private final Map<ItemStackInput, ? extends ItemStackToEnergyRecipe> recipes;

    public CloudworksItemGeneratorAdapter(Map<ItemStackInput, ? extends ItemStackToEnergyRecipe> recipes) {
        this.recipes = Objects.requireNonNull(recipes);
    }

    @Override
    public Optional<CloudworksFrozenRecipeView> captureFrozenView() {
        return CloudworksFrozenRecipeView.capture(() -> {
            List<CloudworksFrozenRecipeView.Entry> captured = new ArrayList<>();
            for (ItemStackToEnergyRecipe recipe : recipes.values()) {
                ItemStack input = recipe.getInput().ingredient;
                double output = recipe.getOutput().energyOutput;
                // One recipe with no input, an empty input or a non-finite or non-positive output
                // makes the whole capture yield null, not a partial list.
                if (input == null || input.func_190926_b() || !Double.isFinite(output) || output <= 0.0) {
                    return null;
                }
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch().item(input).energy(output);
                Optional<CloudworksRecipeBatch.FrozenView> snapshot = batch.freeze();
                if (!snapshot.isPresent()) {
                    return null;
                }
                captured.add(new CloudworksFrozenRecipeView.Entry(snapshot.get(), 0));
            }
            if (captured.isEmpty()) {
                return null;
            }
            // Sorting by signature makes the captured order independent of the map's iteration
            // order.
            captured.sort(Comparator.comparing(CloudworksFrozenRecipeView::signature));
            return captured;
        });
    }

    @Override
    public CloudworksGenerationPlan freezeGeneration(MachineNodeData machine, int maxTicks, CloudworksGenerationContext context) {
        return CloudworksGenerationPlan.constant(0.0);
    }

    @Override
    public Object preview(MachineNodeData machine) {
        // Input stacks are walked in node order and recipes in map order, and the first match
        // wins; inputs that do not resolve to an item stack are skipped.
        for (CloudworksResourceStack resource : machine.inputs()) {
            ItemStack item = resource.descriptor().resolve(QIOResourceCodecs.ITEM_STACK);
            if (item == null) {
                continue;
            }
            for (ItemStackToEnergyRecipe recipe : recipes.values()) {
                if (ItemStackInput.inputContains(item, recipe.getInput().ingredient)) {
                    return recipe;
                }
            }
        }
        return null;
    }

    @Override
    public boolean canStart(MachineNodeData machine) {
        return preview(machine) != null;
    }

    @Override
    public boolean canStart(MachineNodeData machine, int operations) {
        Object preview = preview(machine);
        if (!(preview instanceof ItemStackToEnergyRecipe)) {
            return false;
        }
        ItemStackToEnergyRecipe recipe = (ItemStackToEnergyRecipe) preview;
        // The cast to long keeps count times operations from overflowing int; with a count of 2
        // and 5 operations, at least 10 matching items are needed.
        return operations > 0 && machine.inputAmountForItem(recipe.getInput().ingredient) >= (long) recipe.getInput().ingredient
              .func_190916_E() * operations;
    }

    @Override
    public boolean reserve(MachineNodeData machine) {
        return true;
    }

    @Override
    public void advance(MachineNodeData machine, int ticks) {
        Object preview = preview(machine);
        if (preview instanceof ItemStackToEnergyRecipe) {
            ItemStackToEnergyRecipe recipe = (ItemStackToEnergyRecipe) preview;
            // Consumes one recipe's worth of items per tick without checking stock first; canStart
            // is the check.
            machine.consumeItem(recipe.getInput().ingredient,
                  (long) recipe.getInput().ingredient.func_190916_E() * ticks);
        }
    }

    @Override
    public boolean complete(MachineNodeData machine) {
        return true;
    }

    @Override
    public void cancel(MachineNodeData machine) {
    }

    @Override
    public void restore(MachineNodeData machine) {
    }

    @Override
    public double generationPerTick(MachineNodeData machine, int maxTicks) {
        Object preview = preview(machine);
        if (preview instanceof ItemStackToEnergyRecipe) {
            ItemStackToEnergyRecipe recipe = (ItemStackToEnergyRecipe) preview;
            if (maxTicks > 0) {
                long available = machine.inputAmountForItem(recipe.getInput().ingredient);
                // Math.max(1, ...) avoids dividing by zero on a zero count; with maxTicks 20, 7
                // items and a count of 2, possible is min(20, 3) = 3.
                long possible = Math.min(maxTicks, available
                      / Math.max(1, recipe.getInput().ingredient.func_190916_E()));
                // The result is energyOutput times possible ticks, so an output of 50 in the
                // example above gives 150; Math.max keeps it from going negative.
                return Math.max(0.0, recipe.getOutput().energyOutput * possible);
            }
        }
        return 0.0;
    }

}
