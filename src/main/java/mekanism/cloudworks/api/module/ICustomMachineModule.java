package mekanism.cloudworks.api.module;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.MachineOutput;
import mekanism.cloudworks.api.recipe.RecipeCandidateContext;
import mekanism.cloudworks.api.recipe.RecipeCandidateDecision;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.cloudworks.api.work.PostWorkContext;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkCancelledContext;
import mekanism.cloudworks.api.work.WorkCommittedContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.api.work.WorkStartedContext;

/**
 * The self-referencing type parameter makes every hook receive an IMachineModule of this same
 * module type.
 */
public interface ICustomMachineModule<MODULE extends ICustomMachineModule<MODULE>> {

    /** Resources this module may produce as machine output. */
    default Collection<QIOResourceDescriptor> outputResources() {
        return Collections.emptyList();
    }

    /** Whether this module affects capacity. */
    default boolean affectsCapacity() {
        return false;
    }

    /** Empty unless this module requires an installation group. */
    default String installationGroup() {
        // An empty string means no installation group, so installationSlotsPerMachine only matters
        // when this is non-empty.
        return "";
    }

    /** Installation slots required per machine for a non-empty installation group. */
    default int installationSlotsPerMachine() {
        return 0;
    }

    /** Items this module may contribute to each installation slot. */
    default int installationItemsPerSlot() {
        return 1;
    }

    /** Ordering priority of the post-work hook. */
    default int postWorkPriority() {
        return 0;
    }

    default void onAdded(IMachineModule<MODULE> module, ModuleChangeContext change) {
    }

    default void onRemoved(IMachineModule<MODULE> module, ModuleChangeContext change) {
    }

    /** Called while recipes are frozen. */
    default RecipeContribution onRecipes(IMachineModule<MODULE> module, RecipeFreezeContext context) {
        // By default contributes nothing to recipes.
        return RecipeContribution.none();
    }

    /** Lets the module accept or reject one recipe candidate. */
    default RecipeCandidateDecision onRecipeCandidate(IMachineModule<MODULE> module, RecipeCandidateContext context) {
        // By default every candidate is accepted.
        return RecipeCandidateDecision.accept();
    }

    /** Called before work starts. */
    default WorkContribution onPreWork(IMachineModule<MODULE> module, PreWorkContext context) {
        // By default work is left unchanged.
        return WorkContribution.neutral();
    }

    /** Returns this module's contribution to an upgrade axis, or null for none. */
    default AxisContribution onUpgradeAxis(IMachineModule<MODULE> module, UpgradeAxis axis) {
        // By default a module contributes to no axis.
        return null;
    }

    /** Transforms the outputs after work. */
    default List<MachineOutput> onPostWork(IMachineModule<MODULE> module, PostWorkContext context,
          List<MachineOutput> outputs) {
        // By default the given list is returned as it is.
        return outputs;
    }

    /** Whether chance output is discarded on overflow. */
    default boolean discardsChanceOnOverflow() {
        return false;
    }

    default void onWorkStarted(IMachineModule<MODULE> module, WorkStartedContext context) {
    }

    default void onWorkCommitted(IMachineModule<MODULE> module, WorkCommittedContext context) {
    }

    default void onWorkCancelled(IMachineModule<MODULE> module, WorkCancelledContext context) {
    }
}
