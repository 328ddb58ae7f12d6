/*
 * Carries one machine module's state for a single machine as an immutable value: the module type,
 * installed and effective counts, source, node ids, machine stack and count, recipe id, per-module
 * installed counts, environment, machine context, and an optional line and branch. The public
 * constructor copies the caller's stack and map and starts with an empty context, no line and an
 * empty branch. The for and with methods each return a new handle that changes one group of fields
 * and reuses the rest. They pass frozen, so the stack and map this handle already owns are shared
 * rather than copied again.
 */
package mekanism.cloudworks.api.module;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class MachineModuleHandle<MODULE extends ICustomMachineModule<MODULE>> implements IMachineModule<MODULE> {

    private final MachineModuleType<MODULE> type;
    private final int installed;
    private final int effective;
    private final MachineModuleSource source;
    private final UUID sourceNode;
    private final UUID machineNode;
    private final ItemStack machine;
    private final long machineCount;
    private final String recipeId;
    private final Map<ResourceLocation, Long> installedModules;
    private final CloudworksGenerationContext environment;
    private final MachineContextSnapshot machineContext;
    private final UUID lineId;
    private final String branchId;

    public MachineModuleHandle(MachineModuleType<MODULE> type, int installed, int effective, MachineModuleSource source,
                               UUID sourceNode, UUID machineNode, ItemStack machine, long machineCount, String recipeId,
                               Map<ResourceLocation, Long> installedModules, CloudworksGenerationContext environment) {
        this(type, installed, effective, source, sourceNode, machineNode, machine, machineCount, recipeId, installedModules,
                environment, MachineContextSnapshot.empty(environment), null, "", false);
    }

    /**
     * frozen marks inputs that came from another handle and are already held privately, so they
     * are reused; unfrozen inputs are copied. When not frozen, a null installedModules map fails
     * on the copy with NullPointerException.
     */
    private MachineModuleHandle(MachineModuleType<MODULE> type, int installed, int effective, MachineModuleSource source,
                                UUID sourceNode, UUID machineNode, ItemStack machine, long machineCount, String recipeId,
                                Map<ResourceLocation, Long> installedModules, CloudworksGenerationContext environment,
                                MachineContextSnapshot machineContext, UUID lineId, String branchId, boolean frozen) {
        this.type = Objects.requireNonNull(type);
        // This check runs on every construction, withCounts included, so a negative count from any
        // path throws IllegalArgumentException.
        if (installed < 0 || effective < 0 || machineCount < 0L) {
            throw new IllegalArgumentException("Negative machine module snapshot value");
        }
        this.installed = installed;
        this.effective = effective;
        this.source = Objects.requireNonNull(source);
        // sourceNode, machineNode and lineId may be null. Only type, source, environment and
        // machineContext are required.
        this.sourceNode = sourceNode;
        this.machineNode = machineNode;
        this.machine = machine == null || machine.func_190926_b() ? ItemStack.field_190927_a
                : frozen ? machine : machine.func_77946_l();
        this.machineCount = machineCount;
        // Null recipe and branch ids become empty strings, so their getters never return null.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.installedModules = frozen ? installedModules
                : Collections.unmodifiableMap(new LinkedHashMap<>(installedModules));
        this.environment = Objects.requireNonNull(environment);
        this.machineContext = Objects.requireNonNull(machineContext);
        this.lineId = lineId;
        this.branchId = branchId == null ? "" : branchId;
    }

    @Override
    public MachineModuleType<MODULE> getData() {
        return this.type;
    }

    @Override
    public MODULE getCustomInstance() {
        // Delegates to the module type on each call; the handle stores no module instance of its
        // own.
        return this.type.module();
    }

    @Override
    public int getInstalledCount() {
        return this.installed;
    }

    @Override
    public int getEffectiveInstalledCount() {
        return this.effective;
    }

    @Override
    public MachineModuleSource getSource() {
        return this.source;
    }

    @Override
    public UUID getSourceNodeId() {
        return this.sourceNode;
    }

    @Override
    public UUID getMachineNodeId() {
        return this.machineNode;
    }

    @Override
    public UUID getLineId() {
        return this.lineId;
    }

    @Override
    public String getBranchId() {
        return this.branchId;
    }

    @Override
    public ItemStack getMachineIdentity() {
        return this.machine.func_190926_b() ? ItemStack.field_190927_a : this.machine.func_77946_l();
    }

    @Override
    public long getMachineCount() {
        return this.machineCount;
    }

    @Override
    public String getRecipeId() {
        return this.recipeId;
    }

    @Override
    public long getInstalledCount(ResourceLocation moduleId) {
        // Absent module ids read as 0 rather than null, and a null id throws before the lookup.
        return this.installedModules.getOrDefault(Objects.requireNonNull(moduleId), 0L);
    }

    @Override
    public Map<ResourceLocation, Long> getAllInstalledCounts() {
        // Returns the stored map itself. It is unmodifiable whether it was copied here or shared
        // from the handle this one was derived from.
        return this.installedModules;
    }

    @Override
    public CloudworksGenerationContext getEnvironment() {
        return this.environment;
    }

    @Override
    public MachineContextSnapshot getMachineContext() {
        return this.machineContext;
    }

    /**
     * Changes only the recipe id and keeps this handle's environment.
     */
    public MachineModuleHandle<MODULE> forRecipe(String recipe) {
        return forContext(recipe, this.environment);
    }

    /**
     * Replaces recipe and environment together. A null environment throws, and a null recipe
     * becomes an empty string.
     */
    public MachineModuleHandle<MODULE> forContext(String recipe, CloudworksGenerationContext environment) {
        return new MachineModuleHandle<>(this.type, this.installed, this.effective, this.source, this.sourceNode,
                this.machineNode, this.machine, this.machineCount, recipe, this.installedModules, environment,
                this.machineContext, this.lineId, this.branchId, true);
    }

    /**
     * Ties the handle to an execution line and branch. A null line is kept as null, while a null
     * branch becomes an empty string.
     */
    public MachineModuleHandle<MODULE> forExecution(UUID line, String branch) {
        return new MachineModuleHandle<>(this.type, this.installed, this.effective, this.source, this.sourceNode,
                this.machineNode, this.machine, this.machineCount, this.recipeId, this.installedModules,
                this.environment, this.machineContext, line, branch, true);
    }

    /**
     * Replaces both counts. For example, withCounts(4, 2) gives installed 4 and effective 2, while
     * any negative value throws.
     */
    public MachineModuleHandle<MODULE> withCounts(int actual, int effective) {
        return new MachineModuleHandle<>(this.type, actual, effective, this.source, this.sourceNode, this.machineNode,
                this.machine, this.machineCount, this.recipeId, this.installedModules, this.environment,
                this.machineContext, this.lineId, this.branchId, true);
    }

    /**
     * Swaps in a new machine context and keeps every other field. A null context throws before the
     * new handle is built.
     */
    public MachineModuleHandle<MODULE> withMachineContext(MachineContextSnapshot context) {
        return new MachineModuleHandle<>(this.type, this.installed, this.effective, this.source, this.sourceNode,
                this.machineNode, this.machine, this.machineCount, this.recipeId, this.installedModules, this.environment,
                Objects.requireNonNull(context), this.lineId, this.branchId, true);
    }
}
