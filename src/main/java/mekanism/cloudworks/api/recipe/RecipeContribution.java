/*
 * Describes what a module adds to a machine: recipes with a mode, extra port slots, an optional
 * exclusive group, optional generator, thermal, execution-profile and generation-transformer
 * settings, and the installed count that switches it on. All factories and with-methods build
 * instances through the private constructor, which validates and copies its inputs, so every
 * instance passes the same checks. The with-methods leave the receiver unchanged and return a new
 * instance through copy with one setting replaced. active decides from an installed count and a
 * machine count whether the contribution applies, and PER_MACHINE scales the requirement by the
 * number of machines.
 */
package mekanism.cloudworks.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.CloudworksMachineContext;

/** Immutable recipe, slot and runtime contribution of a module. */
public final class RecipeContribution {

    /**
     * Upper bound on the number of slots in the port layout; the constructor throws for a layout
     * with more, such as 65.
     */
    public static final int MAX_PORTS = 64;

    /**
     * PER_MACHINE makes active multiply required by the machine count; PER_NODE compares the
     * installed count with required alone.
     */
    public enum Installation { PER_NODE, PER_MACHINE }
    /**
     * Only REPLACE is treated specially here: of gives it the exclusive group cloudworks:primary,
     * while the other modes start with no group.
     */
    public enum RecipeMode { NONE, REPLACE, APPEND, PARALLEL }

    /**
     * Stored as given and returned by generationTransformer(); nothing in this class calls it, so
     * when it runs and with which tick is decided by its caller.
     */
    @FunctionalInterface
    public interface GenerationTransformer {
        CloudworksGenerationPlan transform(
              CloudworksGenerationPlan plan,
              CloudworksMachineContext context,
              int fromTick,
              CloudworksGenerationContext generation
        );
    }

    private final Installation installation;
    private final int required;
    private final RecipeMode mode;
    private final List<CloudworksRecipeSpec> recipes;
    private final MachineSlotLayout ports;
    private final String exclusiveGroup;
    /**
     * The override flags separate "not set" from "set to nothing": withoutGenerator and
     * withoutThermal set the flag with a null value, while an untouched contribution has the flag
     * false and also a null value, so callers must read the flag before the value.
     */
    private final boolean generatorOverride;
    private final boolean thermalOverride;
    private final CloudworksEnergyGenerator generator;
    private final CloudworksThermalPlan thermal;
    /**
     * profile and generationTransformer have no override flag, so null here only means that none
     * was supplied.
     */
    private final MachineExecutionProfile profile;
    private final GenerationTransformer generationTransformer;

    private RecipeContribution(
          Installation installation,
          int required,
          RecipeMode mode,
          List<CloudworksRecipeSpec> recipes,
          MachineSlotLayout ports,
          String exclusiveGroup,
          boolean generatorOverride,
          CloudworksEnergyGenerator generator,
          boolean thermalOverride,
          CloudworksThermalPlan thermal,
          MachineExecutionProfile profile,
          GenerationTransformer generationTransformer
    ) {
        this.installation = Objects.requireNonNull(installation);
        // Checked here as well as in active, so a non-positive count fails when the contribution
        // is built rather than later.
        if (required < 1) {
            throw new IllegalArgumentException("Module activation count must be positive");
        }
        this.required = required;
        this.mode = Objects.requireNonNull(mode);
        // Recipes are copied before the null-entry check, so later edits to the caller's list do
        // not reach this instance; a null list throws NullPointerException from the ArrayList
        // constructor.
        List<CloudworksRecipeSpec> copy = new ArrayList<>(recipes);
        if (copy.contains(null)) {
            throw new IllegalArgumentException("Null recipe contribution");
        }
        this.recipes = Collections.unmodifiableList(copy);
        // The layout is frozen via frozenCopy first, and the size and identifier checks then run
        // on the frozen layout that is stored.
        this.ports = Objects.requireNonNull(ports).frozenCopy();
        if (this.ports.slots().size() > MAX_PORTS) {
            throw new IllegalArgumentException("Too many module ports");
        }
        for (MachineSlotLayout.Slot port : this.ports.slots()) {
            // Each slot's id and the string form of its codecId may have at most 128 characters; a
            // single slot over the limit rejects the whole contribution.
            if (port.id().length() > 128 || port.codecId().toString().length() > 128) {
                throw new IllegalArgumentException("Module port identifier is too long");
            }
        }
        // Null or empty means no group and skips validation; otherwise the group must have at most
        // 128 characters and match namespace:path built from lowercase letters, digits, _ . -
        // (plus / in the path), so cloudworks:primary passes and Cloudworks:Primary fails.
        if (exclusiveGroup != null && !exclusiveGroup.isEmpty()
            && (exclusiveGroup.length() > 128 || !exclusiveGroup.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
            throw new IllegalArgumentException("Invalid module exclusive group");
        }
        // Null is stored as the empty string, so exclusiveGroup() never returns null.
        this.exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup;
        this.generatorOverride = generatorOverride;
        this.generator = generator;
        this.thermalOverride = thermalOverride;
        this.thermal = thermal;
        this.profile = profile;
        this.generationTransformer = generationTransformer;
    }

    /**
     * Neutral contribution with mode NONE, no recipes, an empty port layout, no group and no
     * overrides; it is active once there is at least one machine and one installed module.
     */
    public static RecipeContribution none() {
        return new RecipeContribution(
              Installation.PER_NODE,
              1,
              RecipeMode.NONE,
              Collections.emptyList(),
              new MachineSlotLayout(),
              "",
              false,
              null,
              false,
              null,
              null,
              null
        );
    }

    /**
     * Builds a contribution with no generator, thermal plan, profile or transformer; those are
     * added afterwards through the with-methods, which keep every other field.
     */
    public static RecipeContribution of(
          Installation installation,
          int required,
          RecipeMode mode,
          List<CloudworksRecipeSpec> recipes,
          MachineSlotLayout ports
    ) {
        String group = mode == RecipeMode.REPLACE ? "cloudworks:primary" : "";
        return new RecipeContribution(installation, required, mode, recipes, ports, group, false, null, false,
              null, null, null);
    }

    public static RecipeContribution perNode(
          int required,
          RecipeMode mode,
          List<CloudworksRecipeSpec> recipes,
          MachineSlotLayout ports
    ) {
        return of(Installation.PER_NODE, required, mode, recipes, ports);
    }

    public static RecipeContribution perMachine(
          int required,
          RecipeMode mode,
          List<CloudworksRecipeSpec> recipes,
          MachineSlotLayout ports
    ) {
        return of(Installation.PER_MACHINE, required, mode, recipes, ports);
    }

    /**
     * Rebuilds through the constructor, so recipes, ports and the group are validated and copied
     * again on every with-call.
     */
    private RecipeContribution copy(
          String group,
          boolean generatorOverride,
          CloudworksEnergyGenerator generator,
          boolean thermalOverride,
          CloudworksThermalPlan thermal,
          MachineExecutionProfile profile,
          GenerationTransformer generationTransformer
    ) {
        return new RecipeContribution(
              installation,
              required,
              mode,
              recipes,
              ports,
              group,
              generatorOverride,
              generator,
              thermalOverride,
              thermal,
              profile,
              generationTransformer
        );
    }

    public Installation installation() { return installation; }
    public int required() { return required; }
    public RecipeMode mode() { return mode; }
    public List<CloudworksRecipeSpec> recipes() { return recipes; }
    public MachineSlotLayout ports() { return ports; }
    public String exclusiveGroup() { return exclusiveGroup; }
    public boolean overridesGenerator() { return generatorOverride; }
    public CloudworksEnergyGenerator generator() { return generator; }
    public boolean overridesThermal() { return thermalOverride; }
    public CloudworksThermalPlan thermal() { return thermal; }
    public MachineExecutionProfile profile() { return profile; }
    public GenerationTransformer generationTransformer() { return generationTransformer; }

    /**
     * Null or the empty string clears the group; any other value must pass the constructor's
     * pattern check or an IllegalArgumentException is thrown.
     */
    public RecipeContribution withExclusiveGroup(String group) {
        return copy(group, generatorOverride, generator, thermalOverride, thermal, profile, generationTransformer);
    }

    /**
     * Sets the generator override flag together with a non-null generator; withoutGenerator below
     * sets the same flag but stores null, recording an override with no generator.
     */
    public RecipeContribution withGenerator(CloudworksEnergyGenerator generator) {
        return copy(exclusiveGroup, true, Objects.requireNonNull(generator), thermalOverride, thermal, profile,
              generationTransformer);
    }

    public RecipeContribution withoutGenerator() {
        return copy(exclusiveGroup, true, null, thermalOverride, thermal, profile, generationTransformer);
    }

    /**
     * Same pattern as withGenerator and withoutGenerator, applied to the thermal plan.
     */
    public RecipeContribution withThermal(CloudworksThermalPlan thermal) {
        return copy(exclusiveGroup, generatorOverride, generator, true, Objects.requireNonNull(thermal), profile,
              generationTransformer);
    }

    public RecipeContribution withoutThermal() {
        return copy(exclusiveGroup, generatorOverride, generator, true, null, profile, generationTransformer);
    }

    /**
     * Once set, the profile and the transformer cannot be cleared, because these methods reject
     * null and copy otherwise keeps the current values.
     */
    public RecipeContribution withProfile(MachineExecutionProfile profile) {
        return copy(exclusiveGroup, generatorOverride, generator, thermalOverride, thermal,
              Objects.requireNonNull(profile),
              generationTransformer);
    }

    public RecipeContribution withGenerationTransformer(GenerationTransformer transformer) {
        return copy(exclusiveGroup, generatorOverride, generator, thermalOverride, thermal, profile,
              Objects.requireNonNull(transformer));
    }

    /**
     * Applies this contribution's own required count and installation mode.
     */
    public boolean active(long installed, long machines) {
        return active(installed, machines, required, installation == Installation.PER_MACHINE);
    }

    /**
     * Example: with required 2 and 3 machines, PER_MACHINE needs at least 6 installed, so 5 gives
     * false, while PER_NODE already gives true with 2 installed for any positive machine count.
     * Zero or negative machines always give false, even for PER_NODE.
     */
    public static boolean active(long installed, long machines, int required, boolean perMachine) {
        if (required < 1) {
            throw new IllegalArgumentException("Module activation count must be positive");
        }
        if (machines <= 0L) {
            return false;
        }
        // For per-machine contributions, a machine count above Long.MAX_VALUE / required cannot be
        // multiplied and yields false; with required 2 that starts at 4,611,686,018,427,387,904
        // machines.
        if (!perMachine) {
            return installed >= required;
        }
        // Guard the multiplication against overflow.
        return machines <= Long.MAX_VALUE / required && installed >= machines * required;
    }
}
